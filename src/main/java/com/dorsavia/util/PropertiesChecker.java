package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the declared properties of one provider, indexed by name and by alias, and checks
 * connection Properties against them.
 */
public class PropertiesChecker {
	private static final Log log = Logging.get(PropertiesChecker.class);
	private final HashSet<String> ignored = new HashSet<String>();
	private final Map<String, PropertyInfo> declared = new HashMap<String, PropertyInfo>();
	private final HasPropertyInfo provider;
	private final String providerName;
	// prefixes for suffixable properties.
	private HashSet<String> prefixes = new HashSet<String>();
	
	public PropertiesChecker(Class<?> ...piClass) {
		this(null, piClass);
	}

	public PropertiesChecker(String providerName, Class<?> ...piClass) {
		this(providerName, new PIWrapper(piClass));		
	}
	
	public PropertiesChecker(HasPropertyInfo provider) {
		this(null, provider);
	}
	
	/**
	 * The provider must not be null, since its properties are read right away. It also names the
	 * owner in errors when providerName is null.
	 */
	public PropertiesChecker(String providerName, HasPropertyInfo provider) {
		this.provider = provider;
		this.providerName = providerName;
		addDeclaredProperties(provider);
	}
	
	/**
	 * Adds the properties declared in the given classes under the given namespace.
	 * 
	 * @param nameSpace
	 * @param piClass
	 */
	public void addDeclaredProperties(String nameSpace, Class<?>...piClass) {
		addDeclaredProperties(new PIWrapper(nameSpace, piClass));
	}
	
	public void addDeclaredProperties(HasPropertyInfo provider) {
		addDeclaredProperties(provider.getPropertyInfo());
	}

	public void addDeclaredProperties(PropertyInfo[] info) {
		if (info != null) {
			for (PropertyInfo p : info) {
				// A later declaration with the same name or alias replaces the earlier one. A
				// property with aliases appears several times in declared.values(), so its checks
				// and warnings repeat.
				declared.put(p.getName(), p);
				for (String alias: p.getAliases()) {
					declared.put(alias, p);
				}
				if (p.isSuffixable()) {
					prefixes.add(p.getName());
				}
			}
		}
	}

	public void ignore(PropertyInfo...pi) {
		for (PropertyInfo p : pi) {
			ignored.add(p.getName());
		}
	} 
	
	public void ignore(Iterable<? extends PropertyInfo> pi) {
		for (PropertyInfo p : pi) {
			ignored.add(p.getName());
		}
	} 

	public void ignorePropertyNames(Iterable<String> pi) {
		for (String p : pi) {
			ignored.add(p);
		}
	} 
	
	public void ignorePropertyNames(String...pi) {
		for (String p : pi) {
			ignored.add(p);
		} 
	} 
	
	public Collection<String> checkProperties(String conName, Properties info, boolean verbose) {
		ArrayList<String> problems = new ArrayList<String>();
		// The first missing required property throws and ends the whole check. Bad choices are
		// only logged and never reach the returned list.
		for (PropertyInfo pty: declared.values()) {
			checkMandatoryProperty(conName, info, pty);
			checkPossibleValue(conName, info, pty);
			checkValue(conName, info, pty);
		}
		// propertyNames also yields keys from the defaults of info, so those keys are checked too.
		for (String pty: getPropertyNames(info)) {
			if (checkUnknownProperty(pty, conName, info, verbose) 
					|| checkDeprecatedProperty(pty, conName)) {
				problems.add(pty);
			}
		}
		return problems;
	}
	
	private boolean checkDeprecatedProperty(String pty, String conName) {
		PropertyInfo pi = declared.get(pty);
		if (pi != null && pi.isDeprecated()) {
			log.warn("Deprecated property '%s' set in %s", pty, conName);
			return true;
		}
		return false;
	}

	/**
	 * Checks wether all required parameters are set in the given connection 
	 * and throw an exception if it is not the case.
	 * 
	 * @param conName
	 * @param info
	 */
	public void checkMandatoryProperties(String conName, Properties info) {
		for (PropertyInfo pty: declared.values()) {
			checkMandatoryProperty(conName, info, pty);
		}
	}
	
	private void checkMandatoryProperty(String conName, Properties info, PropertyInfo pty) {
		// Only the primary name is matched against ignored; ignoring an alias has no effect here.
		// A required property with a default never throws.
		if ((! ignored.contains(pty.getName()))
				&& (pty.isRequired(info)) 
				&& (! pty.isSet(info))
				&& (pty.getDefaultValue(info) == null)) {
			log.error("Property '"+pty+"' must be set:\n\nDescription of property: " + pty 
					+ "\n  " + pty.getDescription()+ "\n");
			String requiredBy = providerName != null ? providerName : provider.toString();
			throw new IllegalArgumentException("Property '" + pty.name + "' is required by " 
					+ requiredBy + " but not set in " + conName);
		}
	}

	public void checkPossibleValues(String conName, Properties info) {
		for (PropertyInfo pty: declared.values()) {
			checkPossibleValue(conName, info, pty);
		}
	}
	
	/**
	 * This check runs for ignored properties as well.
	 */
	private void checkPossibleValue(String conName, Properties info, PropertyInfo pty) {
		String[] choices = pty.getChoices();
		if (choices != null) {
			boolean indicative = pty.isIndicativeChoices();
			String[] values;
			if (pty.getType().isList()) {
				// For list types, a missing value becomes "", and each element of the split is
				// checked on its own.
				values = ParseUtils.splitParams(info.getProperty(pty.getName(), ""));
			} else {
				// A missing single value gives {null}, which the loop skips.
				values = new String[] { info.getProperty(pty.getName()) };
			}
			for (String prop : values) {
				if (prop != null) {
					boolean found = false;
					for (String choice : choices) {
						if (Compare.equals(choice, prop)) {
							found = true;
							break;
						}
					}
					if (!found) {
						if (indicative) {
							log.info("Unknown choice '%s' for property %s in %s. It is probably normal as " +
									"declared choices are not exhaustive for this property.", prop, pty, conName);
						} else {
							log.warn("Invalid choice '%s' for property %s in %s.", prop, pty, conName);
						}
					}
				}
			}
		}
	}
	
	public void checkValues(String conName, Properties info) {
		for (PropertyInfo pty: declared.values()) {
			checkValue(conName, info, pty);
		}
	}
	
	private void checkValue(String conName, Properties info, PropertyInfo pty) {
		PropertyType type = pty.getType();
		// Only string and password values carry a length limit.
		if ( (! ignored.contains(pty.getName())) 
				&& ((type == PropertyType.STRING) || (type == PropertyType.PASSWORD)) ) {
			checkStringValue(conName, info, pty);
		}
	}
	
	private void checkStringValue(String conName, Properties info, PropertyInfo pty) {
		Object value = pty.get(info);
		if (value == null) {
			return;
		} 
		int maxLength = pty.getMaxLength();
		// -1 means no limit. A limit of 0 rejects any non-empty value.
		if (maxLength == -1) {
			return;
		}
		String val = value.toString();
		if (val.length() > maxLength) {
			String msg;
			// The password message leaves out the value, so it reaches neither the log nor the
			// exception.
			if (pty.getType() == PropertyType.PASSWORD) {
				msg = "Value too long for property '" + pty.name + "' (length: " 
					+ val.length() + " > " + maxLength + ") in " + conName;
			} else {
				msg = "Value too long for property '" + pty.name + "': '" + val + "' (length: " 
					+ val.length() + " > " + maxLength + ") in " + conName;
			}
			log.error(msg + ":\n\nDescription:\n  " + pty
					.getDescription() + "\n");
			throw new IllegalArgumentException(msg);
		}
	}
	
	/**
	 * Returns the property names that are strings.
	 * 
	 * @param p
	 * @return
	 */
	private Collection<String> getPropertyNames(Properties p) {
		ArrayList<String> res = new ArrayList<String>();
		Enumeration<?> e = p.propertyNames();
		while (e.hasMoreElements()) {
			Object n = e.nextElement();
			if (n instanceof String) {
				res.add((String)n);
			}
		}
		return res;
	}

	/**
	 * Checks if all given properties are known to this driver. Emit
	 * a warning for each unknown property.
	 * 
	 * @param conName Name of the connection used in message
	 * @param info Propertie of the connection
	 * @param verbose Emit warning if true else log on debug
	 */
	public void checkUnknownProperties(String conName, Properties info, boolean verbose) {
		for (String pty : getPropertyNames(info)) {
			checkUnknownProperty(pty, conName, info, verbose);
		}
	}
	
	/**
	 * Check if property pty is known, that is, is declared, ignored or starts with
	 * the name of a suffixable property.
	 * 
	 * @param pty property name to check
	 * @param obj Name of the owner of the property (used in message) 
	 * @param info properties of the connection owning the property 
	 * @param verbose Emit warning if true else log on debug
	 * @return <tt>true</tt> if it is not known.
	 */
	private boolean checkUnknownProperty(String pty, String obj, Properties info, boolean verbose) {
		// Aliases are keys of declared, so an alias is known too.
		if (declared.containsKey(pty) || ignored.contains(pty)) {
			return false; 
		}
		for (String prefix : prefixes) {
			if (pty.startsWith(prefix)) return false;
		}
		PropertyInfo[] infos = declared.values().toArray(new PropertyInfo[0]);
		Collection<String> candidates = PropertiesUtils.findPossibleMatches(pty, infos);
		// A near match is always warned about, whatever the verbose flag says.
		if (candidates.size() > 0) {
			log.warn("Unknown property '%s' set in %s. Did you mean %s'%s'?",
					pty, obj, candidates.size() == 1 ? "" :  "one of: ", StringUtils.join(", ", candidates));
		} else {
			String msg = String.format("Unknown property '%s' set in %s (value='%s')", pty, obj, info.get(pty));
			if (verbose) {
				// but we do not include this too common info to the log
				// except if it is in verbose mode.
				log.warn(msg);
			} else if (log.isDebugEnabled()) {
				log.debug(msg);
			}
		}
		// An unknown name is reported as a problem even when it was only logged at debug.
		return true;
	}
}
