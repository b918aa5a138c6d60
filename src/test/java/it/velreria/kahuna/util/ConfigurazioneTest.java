/*
 * Exercises the Properties wrapper and its companions. Properties loads a file by path, picking
 * XML or plain text, and its typed getters write defaults back. It can store to its file or to a
 * caller's stream, merge another instance and reload from disk. PropertiesCheck re-checks
 * mandatory keys on each reload. C007 ciphers values that Properties can store and read back.
 * Version reads a version file, and Semaforo is a one-shot flag.
 */
package it.velreria.kahuna.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Property files, ciphered values, versions, Semaforo.
 */
public class ConfigurazioneTest {

	/**
	 * A new temporary folder for each test, removed afterwards, so written files never leak
	 * between tests.
	 */
	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	private File scrivi(String nome, String testo) throws Exception {
		File file = new File(cartella.getRoot(), nome);
		// Written and read in ISO-8859-1, the traditional charset of property files, so content
		// compares byte for byte.
		Files.write(file.toPath(), testo.getBytes("ISO-8859-1"));
		return file;
	}

	private static String leggi(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	@Test
	public void fileDiTestoGetterTipizzatiStoreMergeReload() throws Exception {
		File file = scrivi("app.properties", "nome=kahuna\nporta=21\nattivo=yes\nvuoto=  \n");
		Properties prop = new Properties();
		prop.load(file.getPath());

		assertEquals("kahuna", prop.get("nome"));
		assertEquals(21, prop.getInt("porta", 0));
		assertTrue(prop.getBoolean("attivo"));
		// defaults are written back, a blank value counts as absent, an unparsable one is replaced
		assertEquals(7L, prop.getLong("timeout", 7));
		assertEquals("7", prop.get("timeout"));
		assertEquals("x", prop.get("vuoto", "x"));
		// "kahuna" cannot be read as a double, so the default 1.5 is returned and stored over it.
		assertEquals(1.5, prop.getDouble("nome", 1.5), 0);
		assertEquals("1.5", prop.get("nome"));

		prop.put("nome", "nuovo");
		prop.store();
		assertTrue(leggi(file).contains("nome=nuovo"));
		// a stream of the caller's gets the properties, and the file stays as it is
		ByteArrayOutputStream copia = new ByteArrayOutputStream();
		prop.put("nome", "copia");
		prop.store(new PrintStream(copia));
		assertTrue(copia.toString("ISO-8859-1").contains("nome=copia"));
		assertTrue(leggi(file).contains("nome=nuovo"));
		Properties riletta = new Properties();
		riletta.load(file.getPath());
		// The timeout default written back by getLong was saved by the earlier store, so a fresh
		// load sees it.
		assertEquals("7", riletta.get("timeout"));

		Properties vincente = new Properties();
		vincente.put("porta", "2121");
		vincente.put("host", "localhost");
		vincente.put("timeout", " ");
		// Non-blank values of the argument override or add keys; the blank timeout does not
		// replace "7".
		riletta.merge(vincente);
		assertEquals("2121", riletta.get("porta"));
		assertEquals("localhost", riletta.get("host"));
		assertEquals("7", riletta.get("timeout"));

		// reload drops what was never stored
		riletta.reload();
		// Only the file's content survives: porta returns to the stored 21.
		assertEquals("21", riletta.get("porta"));
		assertNull(riletta.get("host"));
	}

	@Test
	public void fileXmlPerMetodoEPerEstensione() throws Exception {
		File file = new File(cartella.getRoot(), "conf.xml");
		java.util.Properties origine = new java.util.Properties();
		origine.setProperty("chiave", "valore");
		try (OutputStream out = new FileOutputStream(file)) {
			origine.storeToXML(out, null);
		}

		Properties perMetodo = new Properties();
		perMetodo.loadFromXML(file.getPath());
		assertEquals("valore", perMetodo.get("chiave"));

		Properties perEstensione = new Properties();
		// The .xml extension alone makes load read XML, and store then keeps the XML format.
		perEstensione.load(file.getPath());
		assertEquals("valore", perEstensione.get("chiave"));
		perEstensione.put("altra", "x");
		perEstensione.store();
		assertTrue(leggi(file).contains("<entry key=\"altra\">x</entry>"));
	}

	@Test
	public void chiaviObbligatorieRiverificateAlReload() throws Exception {
		File file = scrivi("check.properties", "host=localhost\n");
		PropertiesCheck check = new PropertiesCheck();
		check.add("host");
		check.add("utente");
		check.add("password");
		Properties prop = new Properties();
		// The check is kept with the properties and run on load.
		prop.load(file.getPath(), check);

		assertFalse(prop.checked());
		ByteArrayOutputStream elenco = new ByteArrayOutputStream();
		check.list(new PrintStream(elenco, true));
		// One line per missing key, in the order the keys were added; host is present so it is not
		// listed.
		assertEquals("- Mandatory parameter absent: utente" + System.lineSeparator()
				+ "- Mandatory parameter absent: password" + System.lineSeparator(), elenco.toString());

		scrivi("check.properties", "host=localhost\nutente=u\npassword=p\n");
		// The file was rewritten above, and reload runs the check again on the new content.
		prop.reload();
		assertTrue(prop.checked());
		elenco.reset();
		check.list(new PrintStream(elenco, true));
		// list reports only the latest check, so nothing is printed once all keys are present.
		assertEquals("", elenco.toString());
	}

	@Test
	public void cifraturaC007ConChiaveECicli() {
		C007 cifra = new C007("chiave-segreta", 3);
		String scuro = cifra.codifica("utente:Password1");
		assertNotEquals("utente:Password1", scuro);
		// A new instance with the same key and cycles decodes the text, so the cipher keeps no
		// state between calls.
		assertEquals("utente:Password1", new C007("chiave-segreta", 3).decodifica(scuro));
		// The cycle count changes the cipher text, so values must be read with the cycles they
		// were written with.
		assertNotEquals(scuro, new C007("chiave-segreta", 1).codifica("utente:Password1"));
		// one cycle gives the cipher text of the first release, so stored values still read back
		assertEquals("1+w,y{", new C007().codifica("utente", "chiave-di-prova", 1));
		assertEquals("mario.rossi", new C007().decodifica(")t('tDd*)et", "chiave-di-prova", 1));

		// a key of five characters or fewer falls back to the base key
		C007 corta = new C007("abcde");
		assertEquals(new C007().getChiave(), corta.getChiave());
		assertEquals(new C007().codifica("testo"), corta.codifica("testo"));

		Properties prop = new Properties();
		prop.put("password", "segreta", cifra);
		// put with a cipher stores the cipher text, and a plain get returns it unchanged.
		assertEquals(cifra.codifica("segreta"), prop.get("password"));
		assertEquals("segreta", prop.get("password", null, cifra));
		assertEquals("def", prop.get("assente", "def", cifra));
		// A missing key with a cipher returns the plain default but writes back its cipher text.
		assertEquals(cifra.codifica("def"), prop.get("assente"));
	}

	@Test
	public void versioni() throws Exception {
		File file = scrivi("version.properties", "version=2.3.1\nbuild=7\n");
		// The version is read from the file passed in, not from the library's own.
		assertEquals("2.3.1", Version.getInstance(file).getVersion());
		// the library's own, filled in by the build
		assertTrue(new it.velreria.kahuna.Version().getVersion().matches("\\d+\\.\\d+\\.\\d+.*"));
	}

	@Test
	public void semaforo() {
		Semaforo semaforo = new Semaforo();
		assertTrue(semaforo.isGreen());
		// The first check returns false and turns the light red; later checks return true until
		// reset.
		assertFalse(semaforo.check());
		assertTrue(semaforo.isRed());
		assertTrue(semaforo.check());
		semaforo.reset();
		assertTrue(semaforo.isGreen());
		assertFalse(semaforo.check());
	}
}
