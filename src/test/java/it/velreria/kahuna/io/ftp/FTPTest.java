package it.velreria.kahuna.io.ftp;

import static org.junit.Assert.*;

import it.velreria.kahuna.io.ftp.remoteFile.RemoteFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Session and folders, transfers, listing, against Apache FtpServer on loopback.
 */
public class FTPTest {

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	private FtpServer server;
	private int porta;
	private File home;
	/** the PORT arguments the server received; with rifiutaPort it refuses them */
	private List<String> porte = new ArrayList<String>();
	private boolean rifiutaPort;
	private UserManager userManager;

	@Before
	public void avvia() throws Exception {
		home = cartella.newFolder("home");
		PropertiesUserManagerFactory utenti = new PropertiesUserManagerFactory();
		// Passwords are stored and compared as given.
		utenti.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		userManager = utenti.createUserManager();
		BaseUser utente = new BaseUser();
		utente.setName("kahuna");
		utente.setPassword("segreta");
		utente.setHomeDirectory(home.getPath());
		utente.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		userManager.save(utente);

		FtpServerFactory fabbrica = new FtpServerFactory();
		fabbrica.setUserManager(userManager);
		// The map is set first so the ftplet can be put into it through getFtplets.
		fabbrica.setFtplets(new HashMap<String, Ftplet>());
		fabbrica.getFtplets().put("porte", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession sessione, FtpRequest richiesta) throws org.apache.ftpserver.ftplet.FtpException {
				// Only PORT is intercepted; every other command goes on as usual.
				if (!richiesta.getCommand().equals("PORT"))
					return FtpletResult.DEFAULT;
				porte.add(richiesta.getArgument());
				if (!rifiutaPort)
					return FtpletResult.DEFAULT;
				// SKIP stops the server from handling the PORT after the 500 reply has been
				// written.
				sessione.write(new DefaultFtpReply(500, "PORT rifiutato"));
				return FtpletResult.SKIP;
			}
		});
		ListenerFactory ascolto = new ListenerFactory();
		ascolto.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back once the server has started.
		ascolto.setPort(0);
		fabbrica.addListener("default", ascolto.createListener());
		server = fabbrica.createServer();
		server.start();
		porta = fabbrica.getListener("default").getPort();
	}

	@After
	public void ferma() {
		server.stop();
	}

	private FTP connetti() throws Exception {
		FTP ftp = new FTP();
		assertTrue(ftp.openConnection("127.0.0.1", porta, "kahuna", "segreta"));
		return ftp;
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	private static byte[] leggi(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void sessioneECartelle() throws Exception {
		// A wrong password makes openConnection return false rather than throw.
		assertFalse(new FTP().openConnection("127.0.0.1", porta, "kahuna", "sbagliata"));

		FTP ftp = connetti();
		assertTrue(ftp.isTypeUnix());
		assertEquals("", ftp.getWelcome());
		assertEquals("/", ftp.pwd());
		assertTrue(ftp.mkdir("dati"));
		assertTrue(new File(home, "dati").isDirectory());
		assertTrue(ftp.cd("dati"));
		assertEquals("/dati", ftp.pwd());
		// A missing folder gives false, and the session stays in /dati.
		assertFalse(ftp.cd("assente"));
		assertTrue(ftp.typeBINARY());
		assertTrue(ftp.put(new ByteArrayInputStream("x".getBytes()), "a.txt"));
		assertTrue(ftp.renameTo("a.txt", "b.txt"));
		assertTrue(new File(home, "dati/b.txt").exists());
		// a.txt no longer exists after the first rename.
		assertFalse(ftp.renameTo("a.txt", "c.txt"));
		assertTrue(ftp.delete("b.txt"));
		assertTrue(ftp.cd(".."));
		assertTrue(ftp.rmdir("dati"));
		assertFalse(new File(home, "dati").exists());

		// The copy logs in anew and starts at "/".
		FTP seconda = ftp.duplicateConnection();
		assertNotNull(seconda);
		assertEquals("/", seconda.pwd());
		seconda.close();
		// a copy that cannot log in is closed and not handed out
		userManager.delete("kahuna");
		// With the user deleted, the copy cannot log in and null is returned.
		assertNull(ftp.duplicateConnection());
		ftp.close();
		assertTrue(ftp.isClosed());
	}

	@Test
	public void trasferimentiAttiviEPassivi() throws Exception {
		// 70,000 bytes cycling through all 256 values, so a dropped or reordered block changes the
		// content.
		byte[] dati = new byte[70000];
		for (int i = 0; i < dati.length; i++)
			dati[i] = (byte) i;
		FTP ftp = connetti();
		ftp.typeBINARY();
		assertTrue(ftp.put(new ByteArrayInputStream(dati), "attivo.bin"));
		assertArrayEquals(dati, Files.readAllBytes(new File(home, "attivo.bin").toPath()));
		assertArrayEquals(dati, leggi(ftp.get("attivo.bin")));
		assertTrue(ftp.isOk());
		// A missing remote file gives null instead of a stream.
		assertNull(ftp.get("assente.bin"));
		rifiutaPort = true;
		// Once the PORT is refused, list returns null.
		assertNull(ftp.list());
		// every socket opened for an active transfer is closed, the refused ones too
		assertEquals(4, porte.size());
		for (String porta : porte) {
			String[] parti = porta.split(",");
			// The last two PORT numbers give the port, high byte first: 195,80 means 195 * 256 +
			// 80 = 50,000.
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(parti[4]) * 256 + Integer.parseInt(parti[5]))) {
				fail("socket still listening: " + porta);
			} catch (ConnectException e) {
				// closed
			}
		}

		// switchMode toggles the mode and returns the new one.
		assertEquals(FTPConnection.PASV_MODE, ftp.switchMode());
		assertTrue(ftp.put(new ByteArrayInputStream(dati), "passivo.bin"));
		assertArrayEquals(dati, leggi(ftp.get("passivo.bin")));
		assertTrue(ftp.isOk());
		// 226 is the reply that closes a completed transfer.
		assertTrue(ftp.getLastMessage().startsWith("226"));
		// a failed transfer is reported: only a 2xx completion means success
		assertFalse(ftp.put(new ByteArrayInputStream("x".getBytes()), "nodir/x.txt"));
		assertFalse(new File(home, "nodir/x.txt").exists());
		ftp.close();
	}

	@Test
	public void elencoEsistenzaEListingMicrosoft() throws Exception {
		new File(home, "sotto").mkdir();
		Files.write(new File(home, "a.txt").toPath(), new byte[1234]);
		Files.write(new File(home, ".nascosto").toPath(), new byte[1]);
		FTP ftp = connetti();

		List<RemoteFile> elenco = ftp.list();
		// The dot file is left out by default, and since the order is not fixed the entries are
		// picked by name.
		assertEquals(2, elenco.size());
		RemoteFile file = elenco.get(0).getName().equals("a.txt") ? elenco.get(0) : elenco.get(1);
		RemoteFile sotto = elenco.get(0) == file ? elenco.get(1) : elenco.get(0);
		assertEquals("a.txt", file.getName());
		// The path is the listed folder joined with the name.
		assertEquals("/a.txt", file.getPath());
		assertEquals(1234, file.getAttrs().getSize());
		assertFalse(file.getAttrs().isDirectory());
		assertEquals("sotto", sotto.getName());
		assertTrue(sotto.getAttrs().isDirectory());
		// An empty folder gives an empty list, not null.
		assertTrue(ftp.list("/sotto").isEmpty());

		// With hidden entries shown, the dot file appears with its hidden flag set.
		ftp.showHidden(true);
		List<RemoteFile> tutti = ftp.list("/");
		boolean nascosto = false;
		for (RemoteFile voce : tutti)
			nascosto |= voce.getName().equals(".nascosto") && voce.getAttrs().isHidden();
		assertTrue(nascosto);

		assertTrue(ftp.exists("a.txt"));
		assertTrue(ftp.exists("/sotto"));
		assertFalse(ftp.exists("b.txt"));
		// an absolute name is looked up in its own folder; "" names nothing
		assertTrue(ftp.cd("sotto"));
		assertTrue(ftp.exists("/a.txt"));
		assertFalse(ftp.exists(""));
		ftp.close();

		RemoteFile cartellaDos = RemoteFile.parse("12-17-26  10:33PM       <DIR>          dati", FTPConnection.MICROSOFT);
		assertEquals("dati", cartellaDos.getName());
		assertTrue(cartellaDos.getAttrs().isDirectory());
		// The name may hold spaces because the line is split into at most 4 parts.
		RemoteFile fileDos = RemoteFile.parse("12-17-26  10:33PM                 1234 a b.txt", FTPConnection.MICROSOFT);
		assertEquals("a b.txt", fileDos.getName());
		assertEquals(1234, fileDos.getAttrs().getSize());
		assertFalse(fileDos.getAttrs().isDirectory());
		// 10:33PM on 12-17-26 reads as 22:33 on 17 December 2026 in the default time zone.
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 22, 33).getTimeInMillis(), fileDos.getAttrs().getTime());
		assertEquals(0, fileDos.compareTo("a b.txt"));
		// "total 8" has only two parts, so the Microsoft parser finds no name; the Unix parser
		// rejects it too.
		assertNull(RemoteFile.parse("total 8", FTPConnection.MICROSOFT));
		assertNull(RemoteFile.parse("total 8", FTPConnection.UNIX));

		// The name stops before the arrow and its target.
		RemoteFile link = RemoteFile.parse("lrwxrwxrwx   1 user group   4 Dec 17 10:33 collegamento -> a.txt", FTPConnection.UNIX);
		assertEquals("collegamento", link.getName());
		assertTrue(link.getAttrs().isSymLink());

		// listing dates are English in any locale
		Locale locale = Locale.getDefault();
		// Month names must be read as English; the finally block restores the locale for the tests
		// that follow.
		Locale.setDefault(Locale.ITALY);
		try {
			RemoteFile vecchio = RemoteFile.parse("-rw-r--r--   1 user group   4 Dec 17  2025 vecchio.txt", FTPConnection.UNIX);
			// A year in place of the time gives midnight of that day.
			assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 17).getTimeInMillis(), vecchio.getAttrs().getTime());
			RemoteFile recente = RemoteFile.parse("-rw-r--r--   1 user group   4 Jun 17 10:33 recente.txt", FTPConnection.UNIX);
			int anno = new GregorianCalendar().get(Calendar.YEAR);
			// A time with no year takes the current year.
			assertEquals(new GregorianCalendar(anno, Calendar.JUNE, 17, 10, 33).getTimeInMillis(), recente.getAttrs().getTime());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
