/*
 * Starts an in-process SSH server with an SFTP subsystem on a free loopback port before each test,
 * rooted in a fresh temporary folder, and stops it after each test. The tests drive SFTP against
 * that server. One test checks navigation, listing, stat and host-key checking with generated
 * known_hosts files. The other checks upload, append, resume, rename, move, copy and delete by
 * reading the results straight from the server's root folder on disk. The server, its host-key
 * provider and the root folder are shared fields that avvia sets before every test.
 */
package it.velreria.kahuna.io.sftp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Session and listing, transfers, against Apache MINA SSHD on loopback.
 */
public class SFTPTest {

	/**
	 * A new temporary folder per test means files written by one test never show up in another.
	 */
	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	private SshServer server;
	/**
	 * Kept so the tests can read the server's own public key and write it into known_hosts files.
	 */
	private KeyPairProvider chiavi;
	private File radice;

	@Before
	public void avvia() throws Exception {
		radice = cartella.newFolder("radice");
		// The host key is generated inside the temporary folder, so each run gets a new key and
		// every known_hosts entry has to be built from chiavi at run time.
		chiavi = new SimpleGeneratorHostKeyProvider(cartella.getRoot().toPath().resolve("host.ser"));
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the OS choose a free port, which is why every connection asks
		// server.getPort() instead of using a constant.
		server.setPort(0);
		server.setKeyPairProvider(chiavi);
		// Only the user kahuna with password segreta is let in, and the wrong-password check in
		// sessioneEdElenco relies on this.
		server.setPasswordAuthenticator((utente, password, sessione) -> "kahuna".equals(utente) && "segreta".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual file system makes radice the client's "/", so the on-disk file
		// radice/dati/a.txt is /dati/a.txt over SFTP, and tests can check results with
		// java.io.File.
		server.setFileSystemFactory(new VirtualFileSystemFactory(radice.toPath()));
		server.start();
	}

	@After
	public void ferma() throws Exception {
		// stop(true) stops at once instead of waiting for open sessions to end.
		server.stop(true);
	}

	/**
	 * No known_hosts is set here, and the assertion makes a failed connect fail the test at this
	 * point.
	 */
	private SFTP connetti() throws Exception {
		SFTP sftp = new SFTP();
		assertTrue(sftp.openConnection("127.0.0.1", server.getPort(), "kahuna", "segreta", 10000));
		return sftp;
	}

	/** known_hosts with the key given; jsch looks up [host]:port for a port other than 22 */
	private String knownHosts(String nome, java.security.PublicKey chiave) throws Exception {
		// Each call writes one "name key" line in OpenSSH format. The name may be a plain
		// [host]:port, a hashed name or a comma-separated alias list, and the returned path goes
		// to setKnowHosts.
		File file = cartella.newFile();
		Files.write(file.toPath(), (nome + " " + PublicKeyEntry.toString(chiave) + "\n").getBytes("UTF-8"));
		return file.getPath();
	}

	/** the name in OpenSSH's hashed form: |1|salt|HMAC-SHA1(salt, name) */
	private String hashed() throws Exception {
		// The salt is 20 random bytes, so every call gives a different string for the same host,
		// and a match can only come from hashing the host name, not from comparing text.
		byte[] sale = new byte[20];
		new SecureRandom().nextBytes(sale);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(sale, "HmacSHA1"));
		byte[] nome = mac.doFinal(("[127.0.0.1]:" + server.getPort()).getBytes("UTF-8"));
		return "|1|" + Base64.getEncoder().encodeToString(sale) + "|" + Base64.getEncoder().encodeToString(nome);
	}

	/**
	 * Downloads into memory and decodes the bytes as UTF-8, so contents can be compared as
	 * strings.
	 */
	private static String testo(String nome, SFTP sftp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sftp.get(nome, out);
		return out.toString("UTF-8");
	}

	@Test
	public void sessioneEdElenco() throws Exception {
		// The folder and file are made on disk before connecting, so listing and stat must reflect
		// what is really there.
		new File(radice, "dati").mkdir();
		Files.write(new File(radice, "dati/a.txt").toPath(), "12345".getBytes());

		SFTP sftp = connetti();
		// The virtual root is both the starting directory and the home.
		assertEquals("/", sftp.pwd());
		assertEquals("/", sftp.getHome());
		assertTrue(sftp.cd("dati"));
		// A missing folder gives false instead of throwing, and the working directory stays /dati,
		// as the next assertion checks.
		assertFalse(sftp.cd("assente"));
		assertEquals("/dati", sftp.pwd());
		List<String> nomi = sftp.ls(".");
		assertTrue(nomi.contains("a.txt"));
		// Entries must be bare names, not long-listing lines with permissions and sizes, which
		// would contain spaces.
		for (String nome : sftp.ls("."))
			assertFalse(nome.contains(" "));
		assertTrue(sftp.exists("a.txt"));
		assertFalse(sftp.exists("b.txt"));
		// An absolute path works after cd, and the size 5 is the five bytes of "12345".
		assertEquals(5, sftp.stat("/dati/a.txt").getSize());
		assertTrue(sftp.getServerVersion().matches("SFTP server version \\d+"));
		sftp.quit();

		// with known_hosts holding the server's key, under a plain, hashed or aliased name, the
		// key is checked
		java.security.PublicKey chiave = chiavi.loadKeys(null).iterator().next().getPublic();
		// The three spellings are a bracketed host:port, the hashed form, and an alias list whose
		// second entry matches, and each must be accepted.
		for (String nome : new String[] {"[127.0.0.1]:" + server.getPort(), hashed(), "server,[127.0.0.1]:" + server.getPort()}) {
			SFTP verificata = new SFTP();
			verificata.setKnowHosts(knownHosts(nome, chiave));
			assertTrue(verificata.openConnection("127.0.0.1", server.getPort(), "kahuna", "segreta", 10000));
			assertNotNull(verificata.getHostKey());
			assertEquals("/", verificata.pwd());
			// close ends the session too
			verificata.close();
			// getSession still returns the session after close, and it reports itself as not
			// connected.
			assertFalse(verificata.getSession().isConnected());
		}

		// A fresh RSA key unrelated to the server's, so an entry for the right host with this key
		// must be refused as a changed key.
		KeyPairGenerator generatore = KeyPairGenerator.getInstance("RSA");
		generatore.initialize(2048);
		KeyPair altra = generatore.generateKeyPair();
		for (String nome : new String[] {"[127.0.0.1]:" + server.getPort(), hashed()}) {
			SFTP rifiutata = new SFTP();
			rifiutata.setKnowHosts(knownHosts(nome, altra.getPublic()));
			try {
				rifiutata.openConnection("127.0.0.1", server.getPort(), "kahuna", "segreta", 10000);
				fail("a host key other than the known one accepted");
			} catch (SFTPException e) {
				// rejected
			}
		}
		// a known_hosts file that does not hold this host: the server is not taken on trust
		SFTP sconosciuta = new SFTP();
		// The right key under a different host name, so the connection must fail instead of the
		// host being added.
		sconosciuta.setKnowHosts(knownHosts("altrohost", chiave));
		try {
			sconosciuta.openConnection("127.0.0.1", server.getPort(), "kahuna", "segreta", 10000);
			fail("a host missing from known_hosts accepted");
		} catch (SFTPException e) {
			// rejected
		}

		try {
			// For a failed login the exception's cause carries the SSH session's message, which
			// the test expects to begin with "Auth ".
			new SFTP().openConnection("127.0.0.1", server.getPort(), "kahuna", "sbagliata", 10000);
			fail("wrong password accepted");
		} catch (SFTPException e) {
			assertTrue(e.getCause().getMessage().startsWith("Auth "));
		}
	}

	@Test
	public void trasferimenti() throws Exception {
		SFTP sftp = connetti();
		// The second put replaces the content, so the file holds "abc", not "primoabc".
		sftp.put(new ByteArrayInputStream("primo".getBytes()), "a.txt");
		sftp.put(new ByteArrayInputStream("abc".getBytes()), "a.txt");
		assertEquals("abc", testo("a.txt", sftp));
		// put_append adds at the end: "abc" then "def" gives "abcdef".
		sftp.put_append(new ByteArrayInputStream("def".getBytes()), "a.txt");
		assertEquals("abcdef", testo("a.txt", sftp));
		sftp.put(new ByteArrayInputStream("123".getBytes()), "parziale.txt");
		// The remote file already holds the 3 bytes "123", and the 6-byte stream leaves "123456"
		// on disk, so resume sends only "456" after the existing bytes.
		sftp.put_resume(new ByteArrayInputStream("123456".getBytes()), "parziale.txt");
		assertEquals("123456", new String(Files.readAllBytes(new File(radice, "parziale.txt").toPath())));

		sftp.rename("a.txt", "b.txt");
		assertFalse(sftp.exists("a.txt"));
		// move into dati needs the folder to exist, so it is made on disk first.
		new File(radice, "dati").mkdir();
		sftp.move("b.txt", "dati/b.txt");
		// copy leaves the source in place: both files are then read back with the same content.
		sftp.copy("dati/b.txt", "c.txt");
		assertEquals("abcdef", new String(Files.readAllBytes(new File(radice, "c.txt").toPath())));
		assertEquals("abcdef", testo("dati/b.txt", sftp));
		// after cd the copy lands in the current folder
		sftp.cd("dati");
		// A relative target is resolved against the current directory /dati, so the copy appears
		// in radice/dati on disk.
		sftp.copy("b.txt", "copia.txt");
		assertEquals("abcdef", new String(Files.readAllBytes(new File(radice, "dati/copia.txt").toPath())));
		sftp.cd("/");
		sftp.delete("c.txt");
		assertFalse(new File(radice, "c.txt").exists());
		try {
			// The file is already gone, so a second delete must raise SFTPException.
			sftp.delete("c.txt");
			fail("deleted twice");
		} catch (SFTPException e) {
			// no such file
		}
		sftp.close();
	}
}
