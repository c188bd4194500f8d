/*
 * Tests typed property descriptors, the checker that validates Properties against them, name
 * suggestions, $(var) substitution, command-line option parsing and password masking. Pty declares
 * descriptors as static fields, which PropertiesChecker and PIWrapper pick up from the class.
 * Durations are read in milliseconds and sizes in bytes, with unit suffixes parsed from strings.
 * The parser tests trace options, positional arguments and sub-commands, along with inputs they
 * reject.
 */
package com.dorsavia.util;

import com.dorsavia.util.argparse.ArgumentException;
import com.dorsavia.util.argparse.CmdOptionParser;
import com.dorsavia.util.argparse.OptionParser;
import com.dorsavia.util.argparse.ParsingResult;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.*;

/** Property descriptors, their checker and suggestions, $(var) substitution and command-line parsing. */
public class PropertiesTest {

    /**
     * Holder of declared descriptors, found by class in the checker and suggestion tests;
     * app.hosts accepts the alias app.servers, app.mode allows only two values and app.name is
     * required with at most 8 characters.
     */
    public static class Pty {
        public static final PropertyInfo PORT = PropertyInfo.PIB.integer("app.port").def("80");
        public static final PropertyInfo TIMEOUT = PropertyInfo.PIB.duration("app.timeout").def("1m30s");
        public static final PropertyInfo BUFFER = PropertyInfo.PIB.size("app.buffer").def("64kB");
        public static final PropertyInfo HOSTS = PropertyInfo.PIB.strlist("app.hosts").aliases("app.servers");
        public static final PropertyInfo IDS = PropertyInfo.PIB.intlist("app.ids");
        public static final PropertyInfo TYPE = PropertyInfo.PIB.classn("app.type");
        public static final PropertyInfo MODE = PropertyInfo.PIB.str("app.mode").choice("fast", "slow");
        public static final PropertyInfo NAME = PropertyInfo.PIB.str("app.name").reqd().maxLength(8);
    }

    @Test
    public void descriptorsAndChecker() {
        Properties p = new Properties();
        // Unset properties fall back to their defaults: 1m30s is 90,000 ms and 64kB is 65,536
        // bytes.
        assertEquals(80, Pty.PORT.getInt(p));
        assertEquals(90_000, Pty.TIMEOUT.getDuration(p));
        assertEquals(64 << 10, Pty.BUFFER.getSize(p));
        p.setProperty("app.timeout", "2h5s");
        p.setProperty("app.buffer", "1.5m");
        p.setProperty("app.hosts", " a, b ,,c");
        p.setProperty("app.ids", "3, 1,2");
        p.setProperty("app.type", "java.util.List");
        // 2h5s is 7,200,000 + 5,000 = 7,205,000 ms.
        assertEquals(7_205_000, Pty.TIMEOUT.getDuration(p));
        // 1.5m is 1.5 × 1,048,576 = 1,572,864 bytes, written as 3 << 19.
        assertEquals(3 << 19, Pty.BUFFER.getSize(p));
        // List items are trimmed and empty items between commas are dropped.
        assertArrayEquals(new String[]{"a", "b", "c"}, Pty.HOSTS.getList(p));
        assertArrayEquals(new int[]{3, 1, 2}, Pty.IDS.getIntList(p));
        assertEquals(List.class, Pty.TYPE.getClazz(p));
        // Primitive type names resolve to their primitive classes.
        p.setProperty("app.type", "int");
        assertEquals(int.class, Pty.TYPE.getClazz(p));
        // A unit separated by a space, with a long unit name, is rejected.
        p.setProperty("app.timeout", "5 min");
        try {
            Pty.TIMEOUT.getDuration(p);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        PropertiesChecker checker = new PropertiesChecker("test", Pty.class);
        Properties info = new Properties();
        info.setProperty("app.mode", "medium");
        try {
            // The exception names the missing required property, the source label cfg and the
            // checker's name test.
            checker.checkProperties("cfg", info, true);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Property 'app.name' is required by test but not set in cfg", e.getMessage());
        }
        info.setProperty("app.name", "too long a name");
        try {
            // checkValues enforces maxLength: the name is longer than 8 characters.
            checker.checkValues("cfg", info);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Value too long for property 'app.name'"));
        }
        info.setProperty("app.name", "ok");
        info.setProperty("app.prot", "81");
        info.setProperty("app.servers", "x");
        // Registering the declarations again under the ns prefix makes ns.app.name known, and the
        // alias app.servers is accepted, so only the unknown app.prot is returned.
        checker.addDeclaredProperties("ns", Pty.class);
        info.setProperty("ns.app.name", "n");
        assertEquals(Arrays.asList("app.prot"), checker.checkProperties("cfg", info, true));

        PropertyInfo[] declared = new PIWrapper(Pty.class).getPropertyInfo();
        // Suggestions are case-insensitive and tolerate a near miss: APP.PROT matches app.port and
        // app.server matches the alias app.servers.
        assertEquals(Arrays.asList("app.port"), PropertiesUtils.findPossibleMatches("APP.PROT", declared));
        assertEquals(Arrays.asList("app.servers"), PropertiesUtils.findPossibleMatches("app.server", declared));
        assertTrue(PropertiesUtils.findPossibleMatches("something.else", declared).isEmpty());
    }

    @Test
    public void substitution() {
        Properties p = new Properties();
        // Substitution is applied to whole values and to keys.
        p.setProperty("host", "$(server.host)");
        p.setProperty("$(key)", "value");
        p.setProperty("plain", "no $(var) alone");
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("server.host", "127.0.0.1");
        ctx.put("key", "k1");
        Properties res = PropertiesUtils.substitute(p, ctx);
        assertEquals("127.0.0.1", res.getProperty("host"));
        assertEquals("value", res.getProperty("k1"));
        // A reference embedded in longer text is left as it is, and no error is raised even though
        // var is missing from the context.
        assertEquals("no $(var) alone", res.getProperty("plain"));
        // The input Properties are not modified; substitute returns a new object.
        assertEquals("$(server.host)", p.getProperty("host"));
        // Once key is missing from the context, the key reference cannot be resolved and the error
        // quotes the name.
        ctx.remove("key");
        try {
            PropertiesUtils.substitute(p, ctx);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("'key'"));
        }
    }

    @Test
    public void optionParser() throws Exception {
        PropertyInfo verbose = PropertyInfo.PIB.bool("verbose", false);
        PropertyInfo size = PropertyInfo.PIB.size("size");
        PropertyInfo tags = PropertyInfo.PIB.strlist("tag");
        PropertyInfo file = PropertyInfo.PIB.str("file").reqd();
        PropertyInfo rest = PropertyInfo.PIB.strlist("rest");
        OptionParser op = new OptionParser("tool", false);
        op.addOption("v", verbose);
        op.addOption("s", size);
        op.addOptions(tags);
        op.addArguments(file, rest);
        // Traced: -v sets verbose, --size=2k gives 2048, --tag appears twice and accumulates,
        // f.txt fills file, and the rest list takes x and also -y, which comes after the
        // positionals.
        ParsingResult r = op.parse(new String[]{"-v", "--size=2k", "--tag", "a", "--tag=b", "f.txt", "x", "-y"});
        assertTrue(verbose.getBoolean(r.getProperties()));
        assertEquals(2048, size.getSize(r.getProperties()));
        assertArrayEquals(new String[]{"a", "b"}, tags.getList(r.getProperties()));
        assertEquals("f.txt", file.getString(r.getProperties()));
        assertArrayEquals(new String[]{"x", "-y"}, rest.getList(r.getProperties()));
        // With no sub-command, the result carries a null command.
        assertNull(r.getCommand());

        // Rejected, in order: no arguments (file is required), only -v, -s without a value, an
        // unknown long option, a repeated flag, and an option with an empty name.
        for (String[] bad : new String[][]{{}, {"-v"}, {"-s"}, {"--nope", "f"}, {"-v", "-v", "f"}, {"-=x"}}) {
            try {
                op.parse(bad);
                fail(Arrays.toString(bad));
            } catch (ArgumentException expected) {
            }
        }

        OptionParser cmds = new OptionParser("cli", false);
        CmdOptionParser run = cmds.addSubCommand("run");
        run.addOption("s", size);
        String[] ran = new String[1];
        // The command callback runs during parse and receives the parse result, which is how ran
        // gets the raw size string.
        run.setCommand(res -> ran[0] = size.getString(res.getProperties()));
        r = cmds.parse(new String[]{"run", "-s", "3m"});
        assertEquals("run", r.getCommand());
        assertEquals("3m", ran[0]);
        try {
            cmds.parse(new String[]{"walk"});
            fail();
        } catch (ArgumentException e) {
            assertEquals("Unknown command walk", e.getMessage());
        }
        // op already has positional arguments, and adding a sub-command to it is refused.
        try {
            op.addSubCommand("x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hidePasswordsWithAdditionalPattern() {
        // The added pattern is global state, so it is reset in finally to keep other tests
        // unaffected.
        PropUtils.addPasswordPattern("secret\\w*");
        try {
            assertEquals("{db.password=<hidden>, secretKey=<hidden>, user=u}",
                    PropUtils.hidePasswords("{db.password=x1, secretKey=abc, user=u}"));
        } finally {
            PropUtils.resetPasswordPattern();
        }
    }

    @Test
    public void substituteAndFilterWithDefaultsAndBackslashes() {
        Properties defaults = new Properties();
        defaults.setProperty("app.dir", "$(base)");
        Properties p = new Properties(defaults);
        p.setProperty("app.name", "n");
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("base", "C:\\apps\\$1");
        // Values inherited from defaults are substituted too, and backslashes and $1 in the
        // replacement are copied as plain text.
        assertEquals("C:\\apps\\$1", PropertiesUtils.substitute(p, ctx).getProperty("app.dir"));
        // The prefix is stripped from the keys, inherited defaults are included, and values are
        // not substituted.
        Properties app = PropUtils.filterProps(p, "app.", true);
        assertEquals("$(base)", app.getProperty("dir"));
        assertEquals("n", app.getProperty("name"));
    }
}
