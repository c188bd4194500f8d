/*
 * Tests credential hashers, RSA key files and codecs, DOM helpers, CSV parsing, zip and tar
 * extraction, and sandboxed path resolution. The hasher test hashes with each implementation and
 * then lets the factory pick a hasher from the hash string alone before verifying. The archive
 * test builds zips in memory, extracts them into a temporary folder and creates a gzip tar with
 * the system tar command. The CSV tests trace comments, typed headers, empty cells and an
 * unterminated last line.
 */
package com.dorsavia.util;

import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;
import com.dorsavia.util.csv.CSVParser;
import com.dorsavia.util.csv.Row;
import com.dorsavia.util.dom.DOMUtils;
import com.dorsavia.util.pwd.CredentialsHasher;
import com.dorsavia.util.pwd.CredentialsHasherFactory;
import com.dorsavia.util.pwd.LegacyCredentialsHasher;
import com.dorsavia.util.pwd.PBKDF2CredentialsHasher;
import com.dorsavia.util.pwd.SCryptCredentialsHasher;
import com.dorsavia.util.zip.FileUtil;
import com.dorsavia.util.zip.SandBoxedFiles;
import com.dorsavia.util.zip.TarUtil;
import com.dorsavia.util.zip.ZipUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** Credential hashers, RSA codecs, DOM helpers, CSV parsing, zip/tar extraction and sandboxed paths. */
public class SecurityAndFormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hashersAndRsa() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes();
        // The factory's boolean picks SCrypt for false and PBKDF2 for true, as the expected array
        // shows; the legacy hasher uses SHA-256 with UTF-8.
        CredentialsHasher[] hashers = {CredentialsHasherFactory.getDefaultCredentialsHasher(false, null),
                CredentialsHasherFactory.getDefaultCredentialsHasher(true, null),
                new LegacyCredentialsHasher(LegacyCredentialsHasher.SHA_256_ALGORITHM, "UTF-8")};
        Class<?>[] expected = {SCryptCredentialsHasher.class, PBKDF2CredentialsHasher.class, LegacyCredentialsHasher.class};
        for (int i = 0; i < hashers.length; i++) {
            String hash = hashers[i].hashCredentials(null, "s3cret".toCharArray(), salt);
            String saltStr = hashers[i].bytesToString(salt);
            // The factory recognises the hasher from the hash string, and verification uses the
            // salt in that hasher's own string form; a password differing by case must fail.
            CredentialsHasher found = CredentialsHasherFactory.getCredentialsHasher(hash, null);
            assertEquals(hash, expected[i], found.getClass());
            assertTrue(hash, found.checkCredentials("s3cret".toCharArray(), hash, saltStr));
            assertFalse(hash, found.checkCredentials("S3cret".toCharArray(), hash, saltStr));
        }
        // Default SCrypt hashes carry this exact prefix.
        assertTrue(hashers[0].hashCredentials(null, "x".toCharArray(), salt).startsWith("{ALGO[$7$]}"));

        // Keys are saved to files, encodeString encrypts using the public key file path and
        // decodeString decrypts using the private key file path.
        KeyPair pair = AsymetricUtils.generateKeyPair(1024, "RSA");
        File prv = tmp.newFile("key.prv"), pub = tmp.newFile("key.pub");
        AsymetricUtils.savePrivateKey(pair.getPrivate(), prv);
        AsymetricUtils.savePublicKey(pair.getPublic(), pub);
        String enc = AsymetricUtils.encodeString(pub.getPath(), "my password");
        // The encoded string itself marks that it is encoded and names its algorithm.
        assertTrue(enc, AsymetricUtils.isEncoded(enc));
        assertEquals("RSA", AsymetricUtils.getAlgorithm(enc));
        assertEquals("my password", AsymetricUtils.decodeString(prv.getPath(), enc));
        // A 100-byte buffer must survive an encode/decode round trip with the matching pair.
        AsymetricCodec codec = new AsymetricCodec(pair.getPrivate(), pair.getPublic());
        byte[] data = new byte[100];
        Arrays.fill(data, (byte) 7);
        assertArrayEquals(data, codec.decode(codec.encode(data)));
        // A codec holding an unrelated private key must fail to decode; the exact exception type
        // is not checked.
        AsymetricCodec other = new AsymetricCodec(AsymetricUtils.generateKeyPair(1024, "RSA").getPrivate(), null);
        try {
            other.decodeString(codec.encodeString("x"));
            fail();
        } catch (Exception expectedFailure) {
        }
    }

    @Test
    public void domAndCsv() throws Exception {
        Document doc = DOMUtils.parseXML("<root><a k='1'/><b><a k='2'/></b></root>");
        // The XPath expression finds both a elements, including the nested one, in document order,
        // so the second is the one with k=2.
        Element[] as = DOMUtils.findElements(doc, "//a");
        assertEquals(2, as.length);
        assertEquals("2", DOMUtils.getAttr(as[1], "k"));
        DOMUtils.add(doc.getDocumentElement(), "c", "name", "v");
        assertEquals("v", DOMUtils.getAttr(DOMUtils.getChild(doc.getDocumentElement(), "c"), "name"));
        // Serialising and reparsing keeps the added element, so the root has a, b and c.
        Document back = DOMUtils.parseXML(DOMUtils.toXMLString(doc));
        assertEquals(3, DOMUtils.getChildElements(back.getDocumentElement()).size());

        // The input holds a comment line, a header with type suffixes, a blank line, a row of
        // empty cells and a row whose qty is empty.
        String csv = "# comment\nname;qty(i);price(d)\napple;3;1.5\n\n;;\npear;;2\n";
        Properties p = new Properties();
        p.setProperty("separator", ";");
        p.setProperty("ignoreRegex", "#.*");
        p.setProperty("hasMetaData", "true");
        p.setProperty("mustHaveSameColumnsAsHeader", "false");
        CSVParser parser = new CSVParser(p);
        List<Row> rows = parser.parseAll(new BufferedReader(new StringReader(csv)));
        assertArrayEquals(new String[]{"name", "qty", "price"}, parser.getHeader().getColumnNames());
        // The suffixes (i) and (d) become Integer and Double column types and are removed from the
        // column names.
        assertArrayEquals(new Class<?>[]{String.class, Integer.class, Double.class}, parser.getHeader().getColumnTypes());
        assertEquals("apple", rows.get(0).getString("name"));
        assertEquals(3, rows.get(0).getInt(1, -1));
        Row pear = rows.get(rows.size() - 1);
        assertEquals("pear", pear.get(0));
        // An empty qty cell gives the default -1, and an unknown column name gives null.
        assertEquals(-1, pear.getInt(1, -1));
        assertNull(pear.getString("nosuch"));
    }

    @Test
    public void archivesAndSandbox() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("dir/"));
            z.putNextEntry(new ZipEntry("dir/a.txt"));
            z.write("hello".getBytes());
            z.putNextEntry(new ZipEntry("b.txt"));
            z.write("bee".getBytes());
        }
        byte[] zip = bytes.toByteArray();
        // Entries are listed in archive order, including the directory entry.
        assertEquals(Arrays.asList("dir/", "dir/a.txt", "b.txt"), FileUtil.readZipEntries(zip));
        assertEquals("bee", FileUtil.getZipEntryAsString(zip, "b.txt"));
        Path out = tmp.newFolder("out").toPath();
        ZipUtil.unzip(new java.io.ByteArrayInputStream(zip), out);
        assertEquals("hello", new String(Files.readAllBytes(out.resolve("dir/a.txt"))));
        // Unzipping again into the same folder does not overwrite and throws
        // FileAlreadyExistsException.
        try {
            ZipUtil.unzip(new java.io.ByteArrayInputStream(zip), out);
            fail();
        } catch (java.nio.file.FileAlreadyExistsException expected) {
        }

        bytes.reset();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write("x".getBytes());
        }
        try {
            // With the extra flag, an entry whose path leaves the target folder is rejected with
            // this message, and nothing is written beside the folder.
            ZipUtil.unzip(new java.io.ByteArrayInputStream(bytes.toByteArray()), out, true);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid path: ../evil.txt", e.getMessage());
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        // safeAccess normalises x/../x/y to out/x/y and returns it as an absolute path.
        assertEquals(out.resolve("x/y").toAbsolutePath(), SandBoxedFiles.safeAccess(out, "x/../x/y"));

        File tgz = new File(tmp.getRoot(), "t.tgz");
        // The archive is made by the system tar command, so this test needs tar on the PATH.
        Process tar = new ProcessBuilder("tar", "czf", tgz.getPath(), "-C", out.toString(), "dir").start();
        assertEquals(0, tar.waitFor());
        Path untar = tmp.newFolder("untar").toPath();
        TarUtil.unzip(tgz.toPath(), untar);
        assertEquals("hello", new String(Files.readAllBytes(untar.resolve("dir/a.txt"))));
        try {
            // A plain text file is not a valid gzip tar and raises IOException.
            TarUtil.unzip(out.resolve("b.txt"), untar);
            fail();
        } catch (java.io.IOException expected) {
        }
        FileUtil.deleteRecursively(untar.toFile(), null, true);
        assertFalse(untar.toFile().exists());
    }

    @Test
    public void csvEmptyQuotedCellUnterminatedLastLineAndEmptyInput() throws Exception {
        CSVParser parser = new CSVParser(";");
        // The input is a header, bob, an empty quoted cell and ann with no final newline: 3 rows,
        // the quoted empty cell reads as null, and the last line is still parsed.
        List<Row> rows = parser.parseAll(new BufferedReader(new StringReader("name\nbob\n\"\"\nann")));
        assertEquals(3, rows.size());
        assertNull(rows.get(1).get(0));
        assertEquals("ann", rows.get(2).getString("name"));
        // Empty input yields an empty list, not an error.
        assertTrue(parser.parseAll(new BufferedReader(new StringReader(""))).isEmpty());
    }

    @Test
    public void scryptStringPasswordHashesLikeTheCharArray() throws Exception {
        SCryptCredentialsHasher hasher = new SCryptCredentialsHasher(16, 1, 1, 32);
        String salt = hasher.generateSalt();
        // Hashing a String password must verify against the same password given as a char array.
        String hash = hasher.hashCredentials("bob", "my s3cret!", salt);
        assertTrue(hash, hasher.checkCredentials("my s3cret!".toCharArray(), hash, salt));
    }
}
