package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.util.delta.cli.ConfigCliGenerator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfigDeltaCliTest {

	private static Config cfg(Object[] props, String... tags) {
		Config c = Configs.create(props);
		for (String t : tags) c.addNode("tag", Configs.create("k", t));
		return c;
	}

	private static String gen(ConfigDelta d, Object... opts) {
		StringBuilder out = new StringBuilder();
		new ConfigCliGenerator(d, out, "cmd", new GenOptions(opts)).generate();
		return out.toString();
	}

	@Test
	public void configChangesBecomeCliCommands() {
		Config before = cfg(new Object[]{"a", "1", "b", "2", "d", "x"}, "1", "2");
		Config after = cfg(new Object[]{"a", "1", "b", "3", "c", "new val"}, "1", "5", "6");
		assertEquals("cmd -d d\n"
				+ "cmd b=3 c='new val'\n"
				+ "cmd -updateNode tag[1] k=5\n"
				+ "cmd -addNode tag k=6\n", gen(new ConfigDelta(before, after)));

		// a removed config is a reset; a new one lists all its properties; equal configs give nothing
		assertEquals("cmd -R\n", gen(new ConfigDelta(before, null), "singleLineProps", true));
		assertEquals("cmd a=1 b=2 d=x\ncmd -addNode tag k=1\ncmd -addNode tag k=2\n", gen(new ConfigDelta(null, before)));
		ConfigDelta same = new ConfigDelta(before, before.clone());
		assertEquals("", gen(same));
		// ignored properties are neither updated nor deleted
		assertEquals("cmd -updateNode tag[1] k=5\ncmd -addNode tag k=6\n",
				gen(new ConfigDelta(before, after, java.util.Arrays.asList("b", "c", "d"))));

		// a new node lists its whole list value, whatever the parent holds under the same name
		Config parent = Configs.create("l", "a,b,c,d,e");
		parent.setSchema(Schemas.parseXMLString("<schema name=\"s\"><property name=\"l\" type=\"list\"/>"
				+ "<node name=\"tag\"><property name=\"l\" type=\"list\"/></node></schema>"));
		Config withTag = parent.clone();
		withTag.addNode("tag", Configs.create("l", "a,b,c,d,e,f"));
		assertEquals("cmd -addNode tag l=a,b,c,d,e,f\n", gen(new ConfigDelta(parent, withTag)));
	}
}
