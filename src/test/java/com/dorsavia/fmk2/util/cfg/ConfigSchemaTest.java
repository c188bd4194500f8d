/*
 * Tests the config schema support. A schema is parsed from XML, and properties are read with types
 * from a Config bound to it, with defaults filling in absent values. The tests also cover schema
 * validation, Jackson serialization through ConfigSerializer, JSON parsing against a schema and
 * XML output. Further tests cover negated enabledIf conditions, password storage through a
 * PropertyCodec and re-encoding with CodecMigrator, and command-line parsing with ArgParser.
 */
package com.dorsavia.fmk2.util.cfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.fmk2.config.util.ConfigSerializer;
import com.dorsavia.fmk2.util.cfg.argparse.ArgParser;
import com.dorsavia.fmk2.util.cfg.argparse.ParseResult;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;

public class ConfigSchemaTest {
	public enum Color { RED, GREEN }

	/**
	 * Three tests share this schema. It makes host required, gives defaults to port, timeout, buf
	 * and color, and allows at most one db child node.
	 */
	private static final String SCHEMA = "<schema name='app'>"
			+ "<property name='host' type='string' required='true'/>"
			+ "<property name='port' type='int' default='8080'/>"
			+ "<property name='timeout' type='duration' default='1m30s'/>"
			+ "<property name='buf' type='size' default='1kb'/>"
			+ "<property name='color' type='enum' enumClass='" + Color.class.getName() + "' default='RED'/>"
			+ "<property name='tags' type='list'/>"
			+ "<property name='debug' type='bool'/>"
			+ "<property name='secret' type='password'/>"
			+ "<node name='db' maxCardinality='1'><property name='url'/></node>"
			+ "</schema>";

	@Test
	public void xmlSchemaTypesXmlAndJsonTrees() throws Exception {
		Schema s = Schemas.parseXMLString(SCHEMA);
		assertEquals("app", s.getName());
		assertTrue(s.get("timeout") instanceof DurationPty);
		assertEquals(PtyType.PASSWORD, s.get("secret").getType());
		// A bool property declared without a default is expected to report "false" as its default.
		assertEquals("false", s.get("debug").getDefaultValue());

		Config c = Configs.parseXmlString("<app host='h1' timeout='2s' buf='2MB' color='GREEN' tags='a, b,c'><db url='jdbc:x'/></app>");
		c.setSchema(s);
		// The duration '2s' is read in milliseconds as 2000. The size '2MB' is read as 2 << 20 =
		// 2097152 bytes.
		assertEquals(2000, c.get((DurationPty) s.get("timeout")));
		assertEquals(2 << 20, c.get((SizePty) s.get("buf")));
		// The XML has no port, so the value comes from the schema default.
		assertEquals(8080, c.get((IntPty) s.get("port")));
		assertEquals(Color.GREEN, ((EnumPty<?>) s.get("color")).get(c));
		// The list value 'a, b,c' is split on commas, with the surrounding spaces dropped.
		assertArrayEquals(new String[] { "a", "b", "c" }, c.get((ListPty) s.get("tags")));
		assertFalse(c.get((BoolPty) s.get("debug")));
		assertEquals("jdbc:x", c.getNode("db").getString("url"));
		s.validate(c);
		try {
			// Only port is given, so validation must name the required 'host' in the
			// MissingPropertyException.
			s.validate(Configs.parseXmlString("<app port='1'/>"));
			fail();
		} catch (MissingPropertyException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'host'"));
		}

		ObjectMapper m = new ObjectMapper().registerModule(new SimpleModule().addSerializer(Config.class, new ConfigSerializer()));
		// Only the attributes present in the XML are written, as their raw strings. Defaults such
		// as port are left out, and the db node becomes a nested object.
		assertEquals("{\"host\":\"h1\",\"timeout\":\"2s\",\"buf\":\"2MB\",\"color\":\"GREEN\",\"tags\":\"a, b,c\",\"db\":{\"url\":\"jdbc:x\"}}",
				m.writeValueAsString(c));
		// Values in JSON arrive as strings, and "99" is still read back as the int 99. toXML puts
		// the child node on its own line, indented by a tab.
		Config j = Configs.parseJson(s, "{\"host\":\"h2\",\"port\":\"99\",\"db\":{\"url\":\"u\"}}");
		assertEquals(99, j.getInt("port"));
		assertEquals("u", j.getNode("db").getString("url"));
		assertEquals("<app host=\"h2\" port=\"99\">\n\t<db url=\"u\"/>\n</app>", j.toXML("app"));
	}

	@Test
	public void negatedEnabledIfComparesTheValue() {
		Schema s = Schemas.parseXMLString("<schema name='app'><property name='mode'/>"
				+ "<property name='url' required='true' enabledIf='!mode=local'/></schema>");
		s.validate(Configs.parseXmlString("<app mode='local'/>"));
		try {
			s.validate(Configs.parseXmlString("<app mode='remote'/>"));
			fail();
		} catch (MissingPropertyException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'url'"));
		}
	}

	@Test
	public void passwordsThroughCodecAndMigration() throws Exception {
		Schema s = Schemas.parseXMLString(SCHEMA);
		PropertyCodec a = codec(), b = codec();
		ConfigImpl c = new ConfigImpl();
		c.setSchema(s);
		c.setCodec(a);
		PasswordPty pw = (PasswordPty) s.get("secret");
		// Setting through the codec stores the encoded text, which AsymetricUtils recognises.
		// Reading through the PasswordPty decodes it back.
		pw.set(c, "s3cret");
		String stored = c.getString("secret");
		assertTrue(stored, AsymetricUtils.isEncoded(stored));
		assertEquals("s3cret", pw.get(c));

		// The migrator re-encodes with codec b, which uses a different key pair. The stored text
		// therefore changes but still decodes to the same password.
		CodecMigrator mig = new CodecMigrator(c, b);
		Config moved = mig.migrate();
		assertTrue(mig.isUpdated());
		assertNotEquals(stored, moved.getString("secret"));
		assertEquals("s3cret", pw.get(moved));
	}

	/**
	 * Builds a codec on a new 1024-bit RSA key pair. The decoder base64-decodes only the text
	 * after the first '}', and the encoder delegates to AsymetricUtils.encodeString.
	 */
	private static PropertyCodec codec() throws Exception {
		KeyPair kp = AsymetricUtils.generateKeyPair(1024, "RSA");
		AsymetricCodec rsa = new AsymetricCodec(kp.getPrivate(), kp.getPublic());
		return new PropertyCodecImpl((n, v) -> rsa.decodeString(AsymetricUtils.base64Decode(v.substring(v.indexOf('}') + 1))),
				(n, v) -> AsymetricUtils.encodeString(rsa, v));
	}

	@Test
	public void argParser() {
		ArgParser p = new ArgParser("app [options] files", Schemas.parseXMLString(SCHEMA));
		// Options and positional arguments may be mixed. The positionals are kept in their order,
		// and option values go into the config.
		ParseResult r = p.parse(new String[] { "-host", "h", "f1", "-port", "7", "f2" });
		assertEquals(Arrays.asList("f1", "f2"), r.getArgs());
		assertEquals("h", r.getConfig().getString("host"));
		assertEquals(7, r.getConfig().getInt("port"));
		// The first input leaves out the required host and the second is a bare -h. Both must
		// throw UsageException with the usage line and the option list, where -host appears.
		for (String[] bad : new String[][] { { "-port", "7" }, { "-h" } }) {
			try {
				p.parse(bad);
				fail();
			} catch (ArgParser.UsageException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Usage: app [options] files") && e.getMessage().contains(" -host"));
			}
		}
	}
}
