/*
 * Exercises the IXS reader through a small builder pair that turns a servers element into a list
 * of "name:port" strings. ServersBuilder creates the list in init, hands each child element to
 * ServerBuilder or PropertyBuilder, and collects every built object in objectCreated. The tests
 * feed it XML with variables, loops and conditions, the indented ATX text form, a declared
 * non-ASCII encoding, and XML written by IXSWriter, then compare the resulting lists.
 */
package com.dorsavia.ixs.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.ixs.generate.IXSArraySerializer;
import com.dorsavia.ixs.generate.IXSSerializer;
import com.dorsavia.ixs.generate.IXSWriter;
import com.dorsavia.ixs.parse.builders.PropertyBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class IXSParseTest {

	/**
	 * Builds "name:port" from the element's attributes, with the port defaulting to "80" when the
	 * attribute is absent.
	 */
	static class ServerBuilder extends LightBuilder<String> {
		ServerBuilder() {
			// Turns on variable evaluation so that attribute values such as ${host} are replaced
			// from the variables passed to parseStr; the first test's expected "h1:80" depends on
			// it.
			setEvaluateVariables(true);
		}

		@Override
		public String getInstance(IXSReadContext ctx) {
			return ctx.getAttribute("name") + ":" + ctx.getAttribute("port", "80");
		}
	}

	static class ServersBuilder extends LightBuilder<List<String>> {
		@Override
		public List<String> init(IXSReadContext ctx) {
			return new ArrayList<>();
		}

		@Override
		public IXSBuilder<?> getSubBuilder(IXSReadContext ctx, String name) {
			// Dispatches child elements by name; any other name goes to the parent's handling.
			return name.equals("server") ? new ServerBuilder() : name.equals("property") ? PropertyBuilder.INSTANCE : super.getSubBuilder(ctx, name);
		}

		@Override
		public void objectCreated(IXSReadContext ctx, String name, Object o) {
			get(ctx).add(o instanceof String[] ? String.join("=", (String[]) o) : (String) o);
		}
	}

	@Test
	public void variablesLoopsConditionsAndAtx() throws Exception {
		Properties vars = new Properties();
		vars.setProperty("host", "h1");
		vars.setProperty("debug", "true");
		// The expected list shows range(2) giving i = 1 and 2, the if branch kept because debug is
		// set, the ifnot branch dropped, and ${missing=dflt} falling back to dflt.
		String xml = "<servers><server name='${host}'/>"
				+ "<ixs:for var='i' in='range(2)'><server name='s${i}' port='${i}'/></ixs:for>"
				+ "<ixs:if isset='debug'><server name='dbg'/></ixs:if>"
				+ "<ixs:ifnot isset='debug'><server name='nodbg'/></ixs:ifnot>"
				+ "<server name='${missing=dflt}'/></servers>";
		assertEquals(Arrays.asList("h1:80", "s1:1", "s2:2", "dbg:80", "dflt:80"), IXS.parseStr(xml, new ServersBuilder(), vars));
		// With isset true, the property element keeps its inner server and adds "p=v" after it;
		// with isfalse on a true variable, the whole element and its content are dropped.
		assertEquals(Arrays.asList("in:80", "p=v"), IXS.parseStr("<servers><ixs:property isset='debug' name='p' value='v'>"
				+ "<server name='in'/></ixs:property><ixs:property isfalse='debug' name='q' value='w'><server name='out'/></ixs:property></servers>", new ServersBuilder(), vars));
		// ATX form: the root name first, then one tab-indented line per child with unquoted
		// key=value attributes.
		assertEquals(Arrays.asList("a:1", "b:80"), IXS.parseATX(new ServersBuilder(), "servers", "\tserver name=a port=1", "\tserver name=b"));
		try {
			// A variable with no value and no default must fail, with a message naming the
			// variable.
			IXS.parseStr("<servers><server name='${nope}'/></servers>", new ServersBuilder(), vars);
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("${nope}"));
		}
	}

	@Test
	public void stringWithDeclaredEncodingKeepsNonAsciiText() throws Exception {
		// The declared ISO-8859-1 encoding must not garble the é held in the Java string, with or
		// without a variables argument.
		String xml = "<?xml version='1.0' encoding='ISO-8859-1'?><servers><server name='caf\u00e9'/></servers>";
		assertEquals(Arrays.asList("caf\u00e9:80"), IXS.parseStr(xml, new ServersBuilder()));
		assertEquals(Arrays.asList("caf\u00e9:80"), IXS.parseStr(xml, new ServersBuilder(), new Properties()));
	}

	@Test
	public void generatedXmlParsesBack() throws Exception {
		// The third argument 80 acts as a default, so the port is left out when it equals 80, as
		// the expected XML shows for b.
		IXSSerializer<String> server = (ctx, s) -> {
			ctx.addAttribute("name", s.split(":")[0]);
			ctx.addAttribute("port", Integer.parseInt(s.split(":")[1]), 80);
		};
		String xml = IXSWriter.toXML("servers", new String[] { "a:81", "b:80" }, new IXSArraySerializer<>("server", server));
		assertEquals("<servers>\n\t<server name=\"a\" port=\"81\"/>\n\t<server name=\"b\"/>\n</servers>\n", xml);
		assertEquals(Arrays.asList("a:81", "b:80"), IXS.parseStr(xml, new ServersBuilder()));
		try {
			// A null serializer is expected to raise IllegalArgumentException.
			IXSWriter.toXML("x", new Object(), null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
