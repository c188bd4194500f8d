/*
 * Builds an Ivy module with a "dist" configuration holding two zips in the test server's
 * repository, installs a GUI process from a distribution, and runs the launcher through
 * RemoteLauncherTest.launch. It then checks the files unpacked into the process's work directory,
 * the rewritten Gradle wrapper URL, and that a second launch leaves local edits in place. Xvfb is
 * started and stopped through RemoteLauncherTest's static methods, which keep the display in
 * shared static state that launch reads.
 */
package com.dorsavia.launcher;

import static com.dorsavia.launcher.RemoteLauncherTest.launch;
import static com.dorsavia.launcher.RemoteLauncherTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsavia.psrv.http.WebServerRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The GUI launcher unpacks the "dist" files of the modules its process hosts, installed from a distribution. */
public class DistFilesTest {
    @ClassRule
    public static final WebServerRule psrv = new WebServerRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startXvfb() throws Exception {
        // launch forks JVMs with DISPLAY set from the display this starts, so it must run before
        // any test.
        RemoteLauncherTest.startXvfb();
    }

    @AfterClass
    public static void stopXvfb() throws Exception {
        RemoteLauncherTest.stopXvfb();
    }

    /**
     * Entries come as name and content pairs, so their count must be even; a null content writes
     * an entry with no bytes, used here with names ending in "/" for directories. Content bytes
     * use the platform default charset.
     */
    static void zip(File f, String... entries) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) z.write(entries[i + 1].getBytes());
            }
        }
    }

    @Test
    public void unpacksTheDistFilesOfItsModulesOnceAndPatchesTheGradleWrapper() throws Exception {
        // a module com.acme:desk:1.0 whose "dist" conf holds two zips, in an Ivy repository of the server
        File repo = new File(psrv.home, "fake-modules-ivy"), dir = new File(repo, "com.acme/desk/1.0");
        Files.createDirectories(dir.toPath());
        Files.writeString(new File(dir, "ivy-1.0.xml").toPath(), "<ivy-module version=\"2.0\"><info organisation=\"com.acme\" module=\"desk\" revision=\"1.0\"/>"
                + "<configurations><conf name=\"default\"/><conf name=\"dist\"/></configurations><publications>"
                + "<artifact name=\"desk\" type=\"jar\" ext=\"jar\" conf=\"default\"/><artifact name=\"desk-res\" type=\"zip\" ext=\"zip\" conf=\"dist\"/>"
                + "<artifact name=\"hmm-client\" type=\"zip\" ext=\"zip\" conf=\"dist\"/></publications></ivy-module>");
        // The module descriptor in the jar names "dist" as an extra configuration.
        zip(new File(dir, "jars/desk-1.0.jar"), "META-INF/module.xml", "<module org=\"com.acme\" name=\"desk\" extraConfs=\"dist\"/>");
        String wrapper = "ext-builder/global/gradle/wrapper/";
        // The wrapper properties escape the colon with a backslash, as properties files allow; the
        // directory entries come before the files inside them.
        zip(new File(dir, "zips/desk-res-1.0.zip"), "conf/", null, "conf/app.properties", "from=res", "conf/res.txt", "res",
                "ext-builder/", null, "ext-builder/global/", null, "ext-builder/global/gradle/", null, wrapper, null,
                wrapper + "gradle-wrapper.properties", "distributionUrl=https\\://services.gradle.org/distributions/gradle-6.8.3-bin.zip");
        // Both zips carry conf/app.properties with different values, so the assertion below shows
        // which one is unpacked last.
        zip(new File(dir, "zips/hmm-client-1.0.zip"), "conf/", null, "conf/app.properties", "from=client");
        // a GUI process hosting it, installed from a distribution
        psrv.installModuleFromDistribution(repo, "desk", "DPKG", "{\"name\":\"Desk\",\"type\":\"GUI_CONTAINER_TEMPLATE\",\"schedulingType\":\"OFF\"}", "ddist", true);
        WebServerRule.Client c = psrv.admin();
        // With this setting on, the test expects the wrapper's distributionUrl to point at the
        // server's own download path.
        c.ok(c.method("PATCH", "/api/env/settings", "{\"extbuilder.redirectDownload\":true}"));

        File home = new File(tmp.getRoot(), "launcher");
        String port = String.valueOf(psrv.opt.getHttpPort());
        // Status 1 is the expected outcome here as in RemoteLauncherTest, where the forked
        // client's main class is not on the path.
        assertEquals(1, launch(home, "-port", port, "-processId", "DESK"));
        // artifacts first, then the distribution file over them
        File work = new File(home, "DESK");
        assertEquals("from=client", Files.readString(new File(work, "conf/app.properties").toPath()));
        assertEquals("res", Files.readString(new File(work, "conf/res.txt").toPath()));
        Properties w = new Properties();
        try (InputStream in = new FileInputStream(new File(work, wrapper + "gradle-wrapper.properties"))) {
            w.load(in);
        }
        // The host and port become the test server's, while the distribution file name is kept.
        assertEquals("http://127.0.0.1:" + port + "/api/download/gradle/gradle-6.8.3-bin.zip", w.getProperty("distributionUrl"));
        // the same files are not unpacked again over local changes
        Files.writeString(new File(work, "conf/res.txt").toPath(), "edited");
        assertEquals(1, launch(home, "-port", port, "-processId", "DESK"));
        assertEquals("edited", Files.readString(new File(work, "conf/res.txt").toPath()));
        // The GUI logs accumulate over both launches, so this line comes from the second one.
        assertTrue(read(new File(home, "GUI/logs"), ".log").contains("No changes detected in the dist configuration"));
    }
}
