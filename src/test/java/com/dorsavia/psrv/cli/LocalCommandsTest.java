/*
 * Checks the command-line client against a temporary home folder through Cli.exec, which returns a
 * command's output, and Cli.run, which runs a whole session and keeps its output, error text and
 * exit status. The first test covers host and config settings that are stored per profile,
 * switching profiles, the -profile option, command prefixes, rejected input and a login against a
 * local HTTP stub that answers 503. The second test covers how scripts are parsed (quotes,
 * escapes, continuation lines, here-documents, comments), how errors stop an exec'd script, and
 * the exit statuses.
 */
package com.dorsavia.psrv.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.psrv.cli.tool.ConfigException;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;

import com.dorsavia.fmk2.util.rest.HttpException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void profileHostAndConfig() throws Exception {
        File home = tmp.newFolder();
        Cli.exec(home, "host", "127.0.0.1");
        Cli.exec(home, "config", "port", "1234");
        // "ho" is a prefix of host that names only one command, so it runs host and prints the
        // stored value.
        assertEquals("127.0.0.1", Cli.exec(home, "ho").trim());
        assertEquals("1234", Cli.exec(home, "config", "port").trim());
        // Settings made before any profile is chosen go to the default profile's session file.
        assertTrue(new File(home, "CLI/default/session.xml").isFile());

        // another profile keeps its own settings
        Cli.exec(home, "profile", "other");
        assertEquals("other", Cli.exec(home, "profile").trim());
        // The new profile starts empty, so its host prints as "null".
        assertEquals("null", Cli.exec(home, "host").trim());
        // The -profile option picks the profile for this call, so the default profile's host is
        // still there.
        assertEquals("127.0.0.1", Cli.exec(home, "-profile", "default", "host").trim());

        try {
            Cli.exec(home, "host", "a_b");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Cli.exec(home, "config", "color", "red");
            fail();
        } catch (InvalidUsageException e) {
            assertEquals("Unknown parameter: color", e.getMessage());
        }
        try {
            // "p" is a prefix of three commands, so it is refused as ambiguous instead of picking
            // one.
            Cli.exec(home, "p");
            fail();
        } catch (InvalidUsageException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Found 3 matching commands"));
        }

        // a login the server fails with another status than 403 is an error, not a silent success
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", ex -> {
            byte[] b = "{\"message\":\"starting\"}".getBytes();
            ex.sendResponseHeaders(503, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        down.start();
        try {
            // Points the default profile at the stub, so the login goes to the stub and gets its
            // 503.
            Cli.exec(home, "-profile", "default", "config", "port", String.valueOf(down.getAddress().getPort()));
            Cli.exec(home, "-profile", "default", "login", "admin", "admin");
            fail();
        } catch (HttpException e) {
            assertEquals(503, e.getResponseCode());
        } finally {
            // stop(0) shuts the stub down at once, whether the login failed as expected or not.
            down.stop(0);
        }
    }

    @Test
    public void mainLoopScriptsAndExitCodes() throws Exception {
        File home = tmp.newFolder();
        String script = "# comment\necho \"a  b\" 'c d' e\\ f a#b\n"
                + "echo one \\\n two\n"
                + "echo <<EOF\nline 1\nline 2\nEOF\n"
                + "profile x y\n"
                + "help\n"
                + "echo after\n"
                + "exit\n"
                + "echo never\n";
        Cli c = Cli.run(home, script);
        assertEquals(c.toString(), 0, c.exit);
        String nl = System.lineSeparator();
        // Double and single quotes keep inner blanks, a backslash joins words, "#" inside a word
        // is no comment, and a trailing backslash joins two lines.
        assertTrue(c.out, c.out.startsWith("a  b c d e f a#b" + nl + "one two" + nl + "line 1" + nl + "line 2" + nl + nl));
        assertTrue(c.err, c.err.contains("Invalid Command at line 9") && c.err.contains("Too many arguments in command 'profile'"));
        assertTrue(c.out, c.out.contains("Usage: profile [name]") && c.out.contains("Available commands:") && c.out.contains("after"));
        // exit ends the session, so the last echo never runs.
        assertTrue(c.out, !c.out.contains("never"));

        // an escape at either end of a word, trailing blanks and a comment after the arguments leave each command on its line
        c = Cli.run(home, "echo \\ab\necho a  \necho b # note\necho x\\y\necho \"q\\\"\nr\"\necho z\n");
        // Expected output: one line per echo, with the quoted string that holds an escaped quote
        // running over two lines.
        assertEquals(c.toString(), String.join(nl, "ab", "a", "b", "xy", "q\"", "r", "z", ""), c.out);

        // a script stops at its first error and passes the loop's status on
        File pcs = new File(home, "s.pcs");
        Files.writeString(pcs.toPath(), "echo first\nprofile x y\necho second\n");
        // Given as arguments with no standard input, exec runs the file, stops at its error and
        // exits with that error's status 64.
        c = Cli.run(home, null, "exec", pcs.getPath());
        assertEquals(64, c.exit);
        assertEquals("first", c.out.lines().findFirst().get());
        assertTrue(c.out, !c.out.contains("second"));
        // With -echo, each command is printed before it runs.
        assertTrue(Cli.run(home, null, "-echo", "exec", pcs.getPath()).out.contains(" executing \"echo first\""));

        // a session on standard input ends with its loop's status
        assertEquals(3, Cli.run(home, "exit 3\n").exit);
        // The exit status is the value given to exit, or 64 after an invalid command.
        assertEquals(64, Cli.run(home, "profile x y\n").exit);

        c = Cli.run(home, null, "bogus");
        // An unknown command given as an argument exits with 1 and prints the general usage.
        assertEquals(1, c.exit);
        assertTrue(c.err, c.err.contains("Unknown command: bogus") && c.out.contains("Usage: psrv-cli"));
        c = Cli.run(home, null, "config", "color");
        // The unknown parameter given as an argument exits with 2.
        assertEquals(2, c.exit);
    }
}
