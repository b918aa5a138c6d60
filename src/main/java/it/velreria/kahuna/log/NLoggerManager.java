/*
 * Wraps one shared log4j Logger in static helpers that log at debug, info, warning, error,
 * SQL-error and fatal levels. When no logger is set, they fall back to log4j's internal LogLog
 * with a timestamp. autoconfig reads a Properties object and writes its defaults back into it. It
 * then clears the root logger's appenders and installs a dated or rolling file appender, plus an
 * optional console appender, all sharing one PatternLayout. The error and fatal paths can build a
 * Ticket, put its text in front of the message and return it. All state is static, so constructors
 * and setters affect every caller, and setBase only counts if it runs before autoconfig.
 */
package it.velreria.kahuna.log;

import it.velreria.kahuna.io.File;
import it.velreria.kahuna.lang.exception.ConfigurationException;
import it.velreria.kahuna.sql.AbstractSql;
import it.velreria.kahuna.util.Properties;
import it.velreria.kahuna.util.CalendarUTC;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.LogLog;

public class NLoggerManager {

	
	/**
	 * Appender kinds that autoconfig chooses between: log.cycle greater than zero selects
	 * ROLLING_FILE, otherwise DATED_FILE.
	 */
	static final int ROLLING_FILE = 1;
	static final int DATED_FILE = 2;
	
	public static final String LOG_LEVEL = "log.level"; // DEBUG OFF INFO WARN ERROR FATAL
	public static final String LOG_QUERY = "log.query"; // Logga le query di sql.Database;
	public static final String LOG_REALM = "log.realm"; // Identificaqtivo dell'oggetto NLoggerManager
	// File
	public static final String LOG_FILENAME = "log.filename";
	public static final String LOG_EXT = "log.ext";
	public static final String LOG_PATH = "log.path";
	public static final String LOG_FLUSH = "log.flush"; // numero giorni trascorsi
	public static final String LOG_CONSOLE = "log.console";
	// Layout
	public static final String LOG_LAYOUT = "log.layout";
	public static final String LOG_LAYOUT_CONVERSIONE_PATTERN = "log.layout.conversion-pattern";
	// RollingFile & File -> file flusher
	public static final String LOG_CYCLE = "log.cycle"; // ROLLING FILE
	public static final String LOG_SIZE = "log.size"; // RF max dim file
	
	/**
	 * Logger shared by every overload that takes no Logger argument. It is null until autoconfig
	 * or setLogger sets it, and null sends messages to LogLog instead.
	 */
	private static Logger logger;
	/**
	 * Set from log.query by autoconfig and read through isQuery; nothing in this class logs
	 * queries itself.
	 */
	private static boolean query = false;
	/**
	 * base is the optional prefix from setBase. path, filename and ext hold the normalised values
	 * autoconfig resolves, with path already carrying the base prefix.
	 */
	private static String base, path, filename, ext;
	/**
	 * Names both the logger autoconfig creates and the file appender it attaches, which lets
	 * getAppenderFile find that appender by name.
	 */
	private static String realm = "kahuna-debug";
	private static Layout layout;
	/**
	 * Default for the overloads that take no boolean, so error and fatal calls build a Ticket
	 * unless setTicket(false) has run.
	 */
	private static boolean bTicket = true;

	
	public NLoggerManager() {
		
	}
	
	/**
	 * Changes the level of the shared logger, not of an instance: true gives DEBUG, false gives
	 * OFF. It does nothing if no logger has been set yet.
	 */
	public NLoggerManager(boolean valore) {
		
		if (logger != null) {
			if (valore)
				logger.setLevel(Level.DEBUG);
			else 
				logger.setLevel(Level.OFF);
		}
		
	}
	
	/**
	 * Replaces the shared static logger, so every static helper uses the given logger from then
	 * on.
	 */
	public NLoggerManager(Logger valore) {
		
		logger = valore;
		
	}
	
	public static void livelloDebug(String commento) {
		
		NLoggerManager.livelloDebug(logger, commento);
		
	}
	
	public static void livelloDebug(Logger logger, String commento) {
		
		if (logger != null)
			logger.debug(commento);
		
	}
	
	public static void livelloInfo(String commento) {
		
		NLoggerManager.livelloInfo(logger, commento);
		
	}
	
	public static void livelloInfo(Logger logger, String commento) {
		
		if (logger != null)
			logger.info(commento);
		
	}
	
	public static void livelloWarning(String commento) {
		
		NLoggerManager.livelloWarning(logger, commento, null);
		
	}
	
	public static void livelloWarning(Logger logger, String commento) {
		
		NLoggerManager.livelloWarning(logger, commento, null);
		
	}
	
	public static void livelloWarning(String commento, Throwable e) {
		
		NLoggerManager.livelloWarning(logger, commento, e);
		
	}
	
	/**
	 * A null Throwable picks the overload without a stack trace. The LogLog fallback adds
	 * getTimestamp() because LogLog output carries no time.
	 */
	public static void livelloWarning(Logger logger, String commento, Throwable e) {
		
		if (e != null) {
			
			if (logger != null)
				logger.warn(commento, e);
			else
				LogLog.warn(NLoggerManager.getTimestamp() + " " + commento, e);
		
		} else {
			
			if (logger != null)
				logger.warn(commento);
			else
				LogLog.warn(NLoggerManager.getTimestamp() + " " + commento);
		}
		
	}
	
	public static Ticket livelloError(String commento) {
		
		return NLoggerManager.livelloError(logger, commento, null);
		
	}
	
	public static Ticket livelloError(Logger logger, String commento) {
		
		return NLoggerManager.livelloError(logger, commento, null, bTicket);
		
	}
	
	protected static Ticket livelloError(Logger logger, String commento, boolean bTicket) {
		
		return NLoggerManager.livelloError(logger, commento, null, bTicket);
		
	}
	
	public static Ticket livelloError(String commento, Throwable e) {
		
		return NLoggerManager.livelloError(logger, commento, e);
		
	}
	
	public static Ticket livelloError(Logger logger, String commento, Throwable e) {
		
		return NLoggerManager.livelloError(logger, commento, e, bTicket);
	}
	
	/**
	 * Common end point of the livelloError overloads. With bTicket true, a Ticket is built from
	 * the throwable and message, and its string form is put in front of the message as "[ticket
	 * #...] ". The method returns that Ticket, or null when bTicket is false.
	 */
	public static Ticket livelloError(Logger logger, String commento, Throwable e, boolean bTicket) {
		
		Ticket ticket = null;
		// Ticketing attivato
		if (bTicket) {
			ticket = new Ticket(e, commento, Level.ERROR);
			commento = "[ticket #" + ticket + "] " + commento;
		}
		
		if (e != null) {
			if (logger != null) {
				logger.error(commento, e);
			} else {
				LogLog.error(NLoggerManager.getTimestamp() + " " + commento, e);
			}
		} else {
			if (logger != null) {
				logger.error(commento);
			} else {
				LogLog.error(NLoggerManager.getTimestamp() + " " + commento);
			}
		}
		
		return ticket;
		
	}
	
	public static Ticket livelloSQLError(SQLException e) {
		
		return NLoggerManager.livelloSQLError(logger, e, (String) null);
		
	}
	
	public static Ticket livelloSQLError(Logger logger, SQLException e) {
		
		return NLoggerManager.livelloSQLError(logger, e, (String) null, bTicket);
		
	}
	
	protected static Ticket livelloSQLError(Logger logger, SQLException e, boolean bTicket) {
		
		return NLoggerManager.livelloSQLError(logger, e, (String) null, bTicket);
		
	}
	
	public static Ticket livelloSQLError(SQLException e, AbstractSql sql) {
		
		return NLoggerManager.livelloSQLError(logger, e, sql);
	}
	
	public static Ticket livelloSQLError(Logger logger, SQLException e, AbstractSql sql) {
		
		return NLoggerManager.livelloSQLError(logger, e, sql, bTicket);
	}
	
	protected static Ticket livelloSQLError(Logger logger, SQLException e, AbstractSql sql, boolean bTicket) {
		
		// A null AbstractSql becomes a null statement, so only the error code and exception are
		// logged.
		return NLoggerManager.livelloSQLError(logger, e, (sql != null) ? sql.getSql() : null, bTicket);
	}
	
	public static Ticket livelloSQLError(SQLException e, String sql) {
		
		return NLoggerManager.livelloSQLError(logger, e, sql);
		
	}
	
	public static Ticket livelloSQLError(Logger logger, SQLException e, String sql) {
		
		return NLoggerManager.livelloSQLError(logger, e, sql, bTicket);
	}
	
	/**
	 * A null exception logs nothing and returns null, even when sql is given. Otherwise the
	 * message is built from the vendor error code, for example "ErrorCode = 942". If sql is not
	 * null, the statement text follows as a second error entry.
	 */
	protected static Ticket livelloSQLError(Logger logger, SQLException e, String sql, boolean bTicket) {
		
		Ticket ticket = null;
		
		if (e != null) {
			String commento = "ErrorCode = " + e.getErrorCode();
			// Ticketing attivato
			if (bTicket) {
				ticket = new Ticket(e, commento, Level.ERROR);
				commento = "[ticket #" + ticket + "] " + commento;
			}
			if (logger != null) {
				logger.error(NLoggerManager.getTimestamp() + " " + commento, e);
				if (sql != null)
					logger.error("Statement SQL: \n\n" + sql);
				
			} else {
				LogLog.error(NLoggerManager.getTimestamp() + " " + commento, e);
				if (sql != null)
					LogLog.error("Statement SQL: \n\n" + sql);
			}
		}
		
		return ticket;
	}

	
	public static Ticket livelloFatal(String commento) {
		
		return NLoggerManager.livelloFatal(logger, commento, null);
		
	}
	
	public static Ticket livelloFatal(Logger logger, String commento) {
		
		return NLoggerManager.livelloFatal(logger, commento, bTicket);
		
	}
	
	protected static Ticket livelloFatal(Logger logger, String commento, boolean bTicket) {
		
		return NLoggerManager.livelloFatal(logger, commento, null, bTicket);
		
	}
	
	public static Ticket livelloFatal(String commento, Throwable e) {
		
		return NLoggerManager.livelloFatal(logger, commento, e);
		
	}
	
	public static Ticket livelloFatal(Logger logger, String commento, Throwable e) {
		
		return NLoggerManager.livelloFatal(logger, commento, e, bTicket);
		
	}
	
	/**
	 * Without a logger this goes through LogLog.error, since LogLog has no fatal method; the
	 * "FATAL: " prefix keeps the level visible.
	 */
	protected static Ticket livelloFatal(Logger logger, String commento, Throwable e, boolean bTicket) {
		
		Ticket ticket = null;
		
		// Errore FATAL gestito attraverso un ticket
		if (bTicket) {
			ticket = new Ticket(e, commento, Level.FATAL);
			commento = "[ticket #" + ticket + "] " + commento;
		}

		if (e != null) {
			if (logger != null) {
				logger.fatal(commento, e);
			} else {
				LogLog.error("FATAL: " + NLoggerManager.getTimestamp() + " " + commento, e);
			}
		} else {
			if (logger != null) {
				logger.fatal(commento);
			} else {
				LogLog.error("FATAL: " + NLoggerManager.getTimestamp() + " " + commento);
			}
		}
		
		return ticket;
		
	}
	
	/**
	 * Used only to give LogLog fallback messages a time, with millisecond precision.
	 */
	public static String getTimestamp() {
		
		return CalendarUTC.now().format("yyyy-MM-dd HH:mm:ss,SSS");
		
	}
	
	public static Logger getLogger() {
		
		return logger;
		
	}
	
	public static void setLogger(Logger valore) {
		
		logger = valore;
		
	}
	
	/**
	 * Removes every appender on the root logger, including any added outside this class, and
	 * clears the shared logger. Calling autoconfig again therefore rebuilds everything instead of
	 * stacking appenders.
	 */
	private static void resetRootLogger() {
		
		org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
		
		logger = null;
		
	}
	public static boolean isQuery() {
		
		return query;
		
	}

	public static void setQuery(boolean valore) {
		
		query = valore;
		
	}
	
	/**
	 * Reads the root logger's level rather than the shared logger's. autoconfig gives both the
	 * same level, but a logger installed with setLogger may differ from the root.
	 */
	public static Level getLevel() {
		
		return (logger != null) ? org.apache.log4j.Logger.getRootLogger().getLevel() : Level.OFF;
	
	}
	
	public static boolean isEnable() {
		
		// Debug messages pass at DEBUG and below: false while no logger is set (OFF) and at INFO
		// and above.
		return Level.DEBUG.isGreaterOrEqual(getLevel());
		
	}
	
	/**
	 * Exact match only: a root level of TRACE or ALL counts as not debug here, and flush uses the
	 * same test.
	 */
	public static boolean isDebugLevel() {
		
		return getLevel().equals(Level.DEBUG);
		
	}
	
	
	/**
	 * Se non valorizzato, il default del livello di log è DEBUG, l'altra impostazione
	 * è OFF
	 * 
	 * @param prop
	 */
	public static synchronized void autoconfig(Properties prop) throws ConfigurationException {
		
		List<String> errori = new ArrayList<String>();
		
		// LEGGO IL LIVELLO DI DEBUG
		String livello = prop.get(LOG_LEVEL);
		
		if (livello == null) {
			
			String msg = "Optional parameter absent: " + LOG_LEVEL + ", default = DEBUG";
			livello = "debug";
			prop.put(LOG_LEVEL, livello);
			
			LogLog.warn(msg);
		}
		
		// supporto OFF
		if (Level.OFF.toString().equalsIgnoreCase(livello)) {
			// OFF is mapped to FATAL, so fatal messages are still written when logging is "off".
			livello = Level.FATAL.toString();		
			prop.put(LOG_LEVEL, livello);	
		}

		// LEGGO IL FLAG QUERY PER L'EVENTUALE LOGGING DELLE SELECT/INSERT/UPDATE/DELETE
		query = prop.getBoolean(LOG_QUERY, false);
		
		// RESET DEL ROOT LOGGER
		NLoggerManager.resetRootLogger();
		
		// Always true after resetRootLogger, so the whole set-up runs on every call.
		if (logger == null) {
			
			path = prop.get(LOG_PATH);
			if (path == null) {
				String msg = "Mandatory parameter absent: " + LOG_PATH;
				LogLog.error(msg);
				errori.add(msg);
			}
			
			filename = prop.get(LOG_FILENAME);
			if (filename == null) {
				String msg = "Mandatory parameter absent: " + LOG_FILENAME;
				LogLog.error(msg);
				errori.add(msg);
			}
			
			ext = prop.get(LOG_EXT);
			if (ext == null) {
				String msg = "Optional parameter absent: " + LOG_EXT + ", default = '.log'";
				LogLog.warn(msg);
				ext = "log";
				prop.put(LOG_EXT, ext);
			}
			
			String pattern_string = prop.get(LOG_LAYOUT_CONVERSIONE_PATTERN);
			if (pattern_string == null) {
				String msg = "Mandatory parameter absent: " + LOG_LAYOUT_CONVERSIONE_PATTERN;
				LogLog.error(msg);
				errori.add(msg);
			}
			
			// The missing mandatory parameters are collected first, so a single
			// ConfigurationException lists all of them, not just the first.
			if (errori.size() > 0) {
				throw new ConfigurationException(errori);
			}
			
			// AGGIUNGO /
			path = File.rationalizePath(path);
			// The stored log.path is the value before the base prefix is added below; getPath
			// returns the prefixed one.
			prop.put(LOG_PATH, path);
			
			// AGGIUNGO .
			if (!filename.endsWith("."))
				filename += ".";
			// Normalises the extension to start with a dot, for example "txt" becomes ".txt" and
			// "." becomes ".log".
			if (ext.endsWith("."))
				ext += "log";
			if (ext.indexOf(".") < 0)
				ext = "." + ext;
			
			// base already ends in "/" (see setBase), so a base of "/srv/app/" and a path of
			// "logs/" give "/srv/app/logs/".
			if (base != null)
				path = base + path;
			
			
			realm = prop.get(LOG_REALM);
			if (realm == null) {
				realm = "kahuna-log";
				String msg = "Optional parameter absent: " + LOG_REALM + ", default = '" + realm + "'";
				LogLog.warn(msg);
				prop.put(LOG_REALM, realm);
			}
			
			// -1 marks an absent value. In the dated-file case an absent flush becomes 0 and is
			// passed to DatedFileAppender.
			int autoflush = prop.getInt(LOG_FLUSH, -1);
			
			int cycle = prop.getInt(LOG_CYCLE, -1);
			String size = prop.get(LOG_SIZE);
			int bufferSize = 0;
			
			int type = DATED_FILE;

			
			if (cycle <= 0) {	// FILE
				type = DATED_FILE;
				if (autoflush < 0) {
					// default 0
					String msg = "Optional parameter absent: " + LOG_FLUSH + ", default = 0";
					LogLog.warn(msg);
					autoflush = 0;
					prop.put(LOG_FLUSH, autoflush);
				} 
				
			} else {			// ROLLING FILE
				type = ROLLING_FILE;
				if (size == null) {
					// default 100K
					size = "100K";
					prop.put(LOG_SIZE, size);
				}
				try {
					// The last character is the unit and the rest must be an integer. For example,
					// "100K" gives 100 × 1024 = 102400 bytes and "2M" gives 2 × 1024 × 1024 =
					// 2097152. A non-numeric or empty value throws, and the error is reported as a
					// ConfigurationException.
					bufferSize = Integer.parseInt(size.substring(0, size.length() - 1));
					String b = size.substring(size.length()-1);
					if (b.equalsIgnoreCase("K"))
						bufferSize = bufferSize * 1024;
					else if (b.equalsIgnoreCase("M"))
						bufferSize = bufferSize * 1024 * 1024;
					else 
						bufferSize = bufferSize * 1024;
						
				} catch (Exception e) {
					errori.add("Value is not valid for parameter: " + LOG_SIZE + " (K,M)");
					// errori is empty at this point, since any earlier missing parameter already
					// threw, so the exception carries only this message.
					throw new ConfigurationException(errori);
				}
			}
	
			Logger root_logger = org.apache.log4j.Logger.getRootLogger();
			
			// Appenders are attached to the root logger, not to this named logger, so output from
			// any logger that inherits from root reaches the same file.
			logger = org.apache.log4j.Logger.getLogger(realm);
	
			// log4j turns an unrecognised level name into DEBUG. The root logger, which every
			// KLogger inherits from, takes the same level.
			logger.setLevel(Level.toLevel(livello)); // DEBUG INFO WARN ERROR FATAL
			root_logger.setLevel(logger.getLevel());
			
			// LAYOUT DEFAULT
			layout = new PatternLayout(pattern_string);
			
			if (type == DATED_FILE) {
				DatedFileAppender dfAppender = new DatedFileAppender(path, filename, ext, autoflush);
				dfAppender.setLayout(layout);
				dfAppender.setName(realm);
				
				root_logger.addAppender(dfAppender);
			} else if (type == ROLLING_FILE) {
				RollingFileAppender rfAppender = new RollingFileAppender();
				// filename ends with "." and ext may start with one: a single dot between them
				rfAppender.setFile(path + filename + ext.substring(ext.startsWith(".") ? 1 : 0));
				rfAppender.setLayout(layout);
				rfAppender.setName(realm);
				rfAppender.setMaximumFileSize(bufferSize);
				rfAppender.setMaxBackupIndex(cycle);
				// RollingFileAppender opens its file only after activateOptions, so this must
				// follow the setters.
				rfAppender.activateOptions();
				root_logger.addAppender(rfAppender);
			}

			// LOGGING SU CONSOLE
			if (prop.getBoolean(LOG_CONSOLE)) {
	
				ConsoleAppender cAppender = new ConsoleAppender(layout);
				root_logger.addAppender(cAppender);
				
			}
	
		}
		
	}
	
	public static String getPath() {
		
		return path;
		
	}

	public static String getFilename() {
		
		return filename;
		
	}
	
	public static String getExt() {
		
		return ext;
		
	}
	
	
	/**
	 * Torna il nome del file su cui sta loggando al momento
	 */
	public static String getAppenderFile() {
		
		if (logger == null)
			return null;
		
		// Looks up the appender named after the realm on the root logger, where autoconfig adds
		// it; anything other than a DatedFileAppender gives null.
		Appender appender = org.apache.log4j.Logger.getRootLogger().getAppender(realm);

		if (appender instanceof DatedFileAppender) {
			
			return ((DatedFileAppender) appender).getFile();
			
		}
		
		return null;
	}

	
	/**
	 * Cancella i file di log in base ad una data di tempestivita'
	 * 
	 * @param percorso path contenente i file di log
	 * @param giorni gg di tempestivita'
	 */
	public static void flush(String percorso, int giorni) {
	
		flush(percorso, giorni, null);
	
	}
	
	/**
	 * Cancella i file di log in base ad una data di tempestivita'
	 * 
	 * @param percorso path contenente i file di log
	 * @param giorni gg di tempestivita'
	 * @param filtro filtro applicato ai file di log
	 */
	public static void flush(String percorso, int giorni, String filtro) {
	
		// Zero or negative days means nothing is deleted.
		if (giorni <= 0)
			return;
			
		if (NLoggerManager.getLevel().equals(Level.DEBUG)) {
			
			if (filtro != null)
				NLoggerManager.livelloDebug("Applicato filtro '" + filtro + "' al flush dei file di log");
			
			// The cut-off, for example now minus 7 days when giorni is 7, is computed here only
			// for the log message. The deletion itself is done by File.flush.
			CalendarUTC limite = new CalendarUTC();
			limite.add(Calendar.DATE, -giorni);
			NLoggerManager.livelloInfo("Verifica e cancellazione file log anteriori al " + limite.format("dd/MM/yyyy HH:mm.ss"));
		
		} 
		
		List<String> cancellati = File.flush(percorso, giorni, filtro);
		
		// Deleted file names are listed only at DEBUG level; at other levels the files are removed
		// without a trace in the log.
		if (cancellati != null && NLoggerManager.getLevel().equals(Level.DEBUG)) {
			
			for (int i=0; i<cancellati.size(); i++)
				NLoggerManager.livelloDebug(" - Cancellato file '" + cancellati.get(i) + "'");
			
		} 
		
	}
	
	/**
	* Creates and instantiate class
	*/
	public static Object instantiateByClassName(String className, Class<?> superClass, Object defaultValue) {
		
		if(className != null) {
			try {
				Class<?> classObj = Loader.loadClass(className);
				if(!superClass.isAssignableFrom(classObj)) {
					LogLog.error("A \"" + className + "\" object is not assignable to a \"" + superClass.getName() + "\" variable.");
					LogLog.error("The class \"" + superClass.getName() + "\" was loaded by ");
					LogLog.error("[" + superClass.getClassLoader() + "] whereas object of type ");
					LogLog.error("\"" + classObj.getName() + "\" was loaded by [" + classObj.getClassLoader() + "].");
					
					return defaultValue;
				}
				
				return classObj.newInstance();
			
			} catch (Exception e) {
			
				LogLog.error("Could not instantiate class ["+className+"].", e);
				return defaultValue;
			}
		}
		
		return defaultValue;

	}
	
	public static Layout getLayout() {
		
		return layout;
		
	}
	
	public static void setTicket(boolean ticket) {
		
		bTicket = ticket;
		
	}
	
	/**
	 * Trims the value, turns a blank value into null and adds a trailing "/", so " /srv/app "
	 * becomes "/srv/app/". It only affects autoconfig calls made afterwards.
	 */
	public static void setBase(String valore) {
		
		if (valore != null)
			valore = valore.trim();
		if (valore != null && valore.equals("")) 
			valore = null;
		if (valore != null)
			valore += "/";
		
		base = valore;
		
	}
	
	public static String getBase() {
		
		return base;
		
	}
}
