/*
 * Configures NLoggerManager through autoconfig with Properties from configurazione, and checks the
 * files it writes under a temporary logs folder. The cases are a daily dated file, a size-rolled
 * file with numbered backups, ticket lines for error, fatal and SQL error, missing or bad keys,
 * and deleting old logs by age and name pattern. NLoggerManager is used only through static
 * methods, so each test calls autoconfig again to replace what the previous test left. The new
 * temporary folder per test keeps the files apart.
 */
package it.velreria.kahuna.log;

import static org.junit.Assert.*;

import it.velreria.kahuna.lang.exception.ConfigurationException;
import it.velreria.kahuna.sql.SqlWriter;
import it.velreria.kahuna.util.Properties;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dated log file, rolling file, tickets, deleting old logs.
 */
public class NLoggerManagerTest {

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	private String percorso() {
		// Ends with a slash because the tests build file names by concatenation.
		return cartella.getRoot().getPath() + "/logs/";
	}

	/**
	 * Always sets the three base keys. Extra arguments must come in key-then-value pairs, and
	 * later pairs can overwrite the base keys.
	 */
	private Properties configurazione(String... coppie) {
		Properties prop = new Properties();
		prop.put("log.path", percorso());
		prop.put("log.filename", "app");
		// This layout yields lines like "INFO prova text", which the assertions match literally.
		prop.put("log.layout.conversion-pattern", "%p %c %m%n");
		for (int i = 0; i < coppie.length; i += 2)
			prop.put(coppie[i], coppie[i + 1]);
		return prop;
	}

	private static String leggi(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	private static String oggi() {
		// Today's date in the default time zone, in the same pattern as the dated file name.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void fileDatatoConLivelloSuTuttiILogger() throws Exception {
		// Without log.cycle and log.size the file is dated, app.yyyy-MM-dd.log.
		NLoggerManager.autoconfig(configurazione("log.level", "INFO"));
		NLoggerManager.livelloInfo("riga del manager");
		KLogger log = KLogger.getLogger("prova");
		log.info("riga del klogger");
		log.debug("riga di debug");

		String file = percorso() + "app." + oggi() + ".log";
		assertEquals(file, NLoggerManager.getAppenderFile());
		String testo = leggi(file);
		// The manager's own methods log under the name kahuna-log.
		assertTrue(testo.contains("INFO kahuna-log riga del manager"));
		assertTrue(testo.contains("INFO prova riga del klogger"));
		// log.level governs the root logger too
		assertFalse(testo.contains("riga di debug"));
		assertEquals(Level.INFO, NLoggerManager.getLevel());
		assertFalse(NLoggerManager.isDebugLevel());
		// With log.level set this is false, while at the isEnable check in
		// ticketSuErroriFatalEdErroriSql, with no log.level, it is true.
		assertFalse(NLoggerManager.isEnable());
	}

	@Test
	public void parametriObbligatoriMancanti() {
		Properties prop = new Properties();
		prop.put("log.layout.conversion-pattern", "%m%n");
		try {
			// Both missing required keys are named in one message.
			NLoggerManager.autoconfig(prop);
			fail("configuration accepted");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage().contains("log.path"));
			assertTrue(e.getMessage().contains("log.filename"));
		}
		try {
			// "big" is not a size, so the error names log.size.
			NLoggerManager.autoconfig(configurazione("log.cycle", "3", "log.size", "big"));
			fail("log.size accepted");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage().contains("log.size"));
		}
	}

	@Test
	public void fileRollingConDimensioneECicli() throws Exception {
		// A 1K limit with two backups.
		NLoggerManager.autoconfig(configurazione("log.cycle", "2", "log.size", "1K"));
		// 100 'x' characters, made by replacing the nulls of a fresh char array.
		String riga = new String(new char[100]).replace('\0', 'x');
		// 50 lines of about 110 bytes is about 5.5 KB, several times the limit, so the file rolls
		// more than twice and the oldest backups are dropped.
		for (int i = 0; i < 50; i++)
			NLoggerManager.livelloInfo(i + " " + riga);

		File file = new File(percorso() + "app.log");
		// The current file stays below 1K plus about one line of slack.
		assertTrue(file.length() > 0 && file.length() < 1300);
		assertTrue(new File(file.getPath() + ".1").exists());
		assertTrue(new File(file.getPath() + ".2").exists());
		assertFalse(new File(file.getPath() + ".3").exists());
		// The last line written lands in the current file.
		assertTrue(leggi(file.getPath()).contains("49 " + riga));
	}

	@Test
	public void ticketSuErroriFatalEdErroriSql() throws Exception {
		NLoggerManager.autoconfig(configurazione());
		assertTrue(NLoggerManager.isEnable());
		// The returned Ticket is the number written as "[ticket #n]" in the line.
		Ticket errore = NLoggerManager.livelloError("errore grave", new Exception("causa"));
		Ticket fatale = NLoggerManager.livelloFatal("errore fatale");
		SqlWriter sql = new SqlWriter();
		sql.costruisciSelect("codice", "clienti", "codice = 1", "");
		// Vendor code 1062 shows up as "ErrorCode = 1062", followed by the SQL from SqlWriter with
		// CRLF between clauses.
		Ticket errSql = NLoggerManager.livelloSQLError(new SQLException("duplicato", "23000", 1062), sql);
		assertNotEquals(errore.toString(), fatale.toString());

		// With tickets off, livelloError returns null and the line has no ticket prefix.
		NLoggerManager.setTicket(false);
		assertNull(NLoggerManager.livelloError("senza ticket"));

		String testo = leggi(NLoggerManager.getAppenderFile());
		assertTrue(testo.contains("ERROR kahuna-log [ticket #" + errore + "] errore grave"));
		assertTrue(testo.contains("java.lang.Exception: causa"));
		assertTrue(testo.contains("FATAL kahuna-log [ticket #" + fatale + "] errore fatale"));
		assertTrue(testo.contains("[ticket #" + errSql + "] ErrorCode = 1062"));
		assertTrue(testo.contains("select codice\r\nfrom clienti\r\nwhere codice = 1"));
		assertTrue(testo.contains("ERROR kahuna-log senza ticket"));
	}

	private File vecchio(String nome) throws Exception {
		File file = new File(percorso(), nome);
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Backdates the file ten days, beyond the five-day limit used below.
		file.setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
		return file;
	}

	@Test
	public void cancellazioneDeiLogVecchi() throws Exception {
		File vecchioLog = vecchio("app.2020-01-01.log");
		File altro = vecchio("altro.txt");
		// This name matches the pattern but has a current timestamp, so it must survive.
		File recente = new File(percorso(), "app.2020-01-02.log");
		recente.createNewFile();

		// Deletes files in the folder that match the glob and are older than 5 days; altro.txt is
		// old but does not match.
		NLoggerManager.flush(percorso(), 5, "app.*.log");
		assertFalse(vecchioLog.exists());
		assertTrue(altro.exists());
		assertTrue(recente.exists());

		// log.flush: the dated file deletes the old ones of its log when it opens
		vecchioLog = vecchio("app.2020-01-01.log");
		NLoggerManager.autoconfig(configurazione("log.flush", "5"));
		// Writing a line opens the dated file, which performs the deletion checked next.
		NLoggerManager.livelloInfo("apertura");
		assertFalse(vecchioLog.exists());
		assertTrue(altro.exists());
	}
}
