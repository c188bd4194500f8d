/*
 * Parses, advances and prints build version strings. A version is made of dotted numbers, an
 * optional release marker with a counter such as RC2, and an optional upper-case flavor suffix.
 * The next methods work on a clone, so the receiver stays unchanged. Each step depends on the
 * current release type and on whether the first number exceeds 2020, which lowers the expected
 * count of numbers by one.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildVersion implements Cloneable {
	
	private ReleaseType type;
	
	private int devNumber;
	private final String flavor;
	private List<Integer> numbers;

	private static final Pattern DEV = Pattern.compile("^([A-Z]+)(\\d+)$");
	private static final Pattern FLAVOR = Pattern.compile(".*-([A-Z]+)$");

	public BuildVersion(List<Integer> numbers, ReleaseType releaseType, int devNumber, String flavor) {
		this.numbers = numbers;
		this.type = releaseType;
		this.devNumber = devNumber;
		this.flavor = flavor;
	}

	public ReleaseType getType() {
		return type;
	}
	
	public static BuildVersion parse(String version) {
		List<Integer> numbers = new ArrayList<>();
		ReleaseType releaseType = ReleaseType.GA;
		String flavor = null;
		int devNumber = 0;

		// Everything from the first hyphen on is dropped before splitting, and number collection
		// stops at the first non-numeric token. For "2023.1.RC2-LTS" this gives numbers [2023, 1],
		// type RC, counter 2 and flavor LTS.
		String[] tok = version.replaceAll("-.*", "").split("\\.");
		for (String i : tok) {
			try {
				numbers.add(Integer.parseInt(i));
			} catch (NumberFormatException ignore) {
				break;
			}
		}
		for (String i : tok) {
			final Matcher m = DEV.matcher(i);
			if (m.matches()) {
				// A marker whose letters are not a ReleaseType constant makes valueOf throw an
				// IllegalArgumentException.
				releaseType = ReleaseType.valueOf(m.group(1));
				devNumber = Integer.parseInt(m.group(2));
			}
		}
		{
			final Matcher m = FLAVOR.matcher(version);
			if (m.matches()) {
				flavor = m.group(1);
			}
		}
		return new BuildVersion(numbers, releaseType, devNumber, flavor);
	}

	@Override public BuildVersion clone() {
		try {
			BuildVersion c = (BuildVersion) super.clone();
			c.numbers = new ArrayList<>(numbers);
			return c;
		}
		catch (CloneNotSupportedException e) {
			throw ExceptUtils.rethrow(e);
		}
	}

	public BuildVersion next(ReleaseType type) {
		switch (type) {
		case DEV: return nextDev();
		case RC: return nextRC();
		case GA: return nextGA();
		default: throw new IllegalStateException();
		}
	}
	
	public BuildVersion nextGA() {
		BuildVersion c = clone();
		c.type = ReleaseType.GA;
		switch (type) {
			case DEV:
			case RC:
				c.devNumber = 0;
				break;
			case GA:
				int maxAppend = !c.numbers.isEmpty() && c.numbers.get(0) > 2020 ? 2 : 3;
				if (c.numbers.size() <= maxAppend) {
					c.numbers.add(1);
				} else {
					int pos = c.numbers.size() - 1;
					c.numbers.set(pos, c.numbers.get(pos) + 1);
				}
				break;
			default: throw new IllegalStateException("Unexpected type: " + c.type);
			}
			return c;
	}
	
	public BuildVersion nextRC() {
		BuildVersion next = nextDev();
		next.type = ReleaseType.RC;
		// nextDev has already incremented the counter, so a DEV build restarts its RC series at 1:
		// "2023.1.1.DEV5" gives "2023.1.1.RC1". An RC build just counts up.
		if (type == ReleaseType.DEV) {
			next.devNumber = 1;
		}
		return next;
	}
	
	public BuildVersion nextDev() {
		BuildVersion c = clone();
		switch (type) {
		case DEV:
		case RC:
			c.devNumber++;
			c.type = type;
			break;
		case GA:
			c.devNumber = 1;
			if (c.numbers.get(0) > 2020) {
				if (c.numbers.size() == 2) {
					c.numbers.add(1);
				} else if (c.numbers.size() == 3) {
					c.numbers.set(2, c.numbers.get(2) + 1);
				} else {
					throw new IllegalStateException("Unexpected version format: " + c);
				}
			} else {
				if (c.numbers.size() == 3) {
					c.numbers.add(1);
				} else if (c.numbers.size() == 4){
					c.numbers.set(3, c.numbers.get(3) + 1);
				} else {
					throw new IllegalStateException("Unexpected version format: " + c);
				}
			}
			c.type = ReleaseType.DEV;
			break;
		default: throw new IllegalStateException("Unexpected type: " + c.type);
		}
		return c;
	}

	@Override
	public String toString() {
		String s = StringUtils.join(".", numbers);
		if (type == ReleaseType.RC || type == ReleaseType.DEV) {
			s += '.' + type.toString() + devNumber;
		}
		if (flavor != null)
			s += '-' + flavor;
		return s;
	}
}
