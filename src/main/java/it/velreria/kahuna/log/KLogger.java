package it.velreria.kahuna.log;

import org.apache.log4j.Logger;

/**
 * Involucro di un Logger log4j: i livelli e gli appender sono quelli impostati
 * da NLoggerManager.autoconfig sul root logger.
 */
public class KLogger {

	private Logger logger;

	private KLogger(Logger logger) {
		this.logger = logger;
	}

	public static KLogger getLogger(String nome) {
		return new KLogger(Logger.getLogger(nome));
	}

	public static KLogger getLogger(Class<?> classe) {
		return new KLogger(Logger.getLogger(classe));
	}

	public Logger getLogger() {
		return logger;
	}

	public void trace(String messaggio) {
		logger.trace(messaggio);
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public void debug(String messaggio) {
		logger.debug(messaggio);
	}

	public void info(String messaggio) {
		logger.info(messaggio);
	}

	public void warn(String messaggio) {
		logger.warn(messaggio);
	}

	public void warn(String messaggio, Throwable e) {
		logger.warn(messaggio, e);
	}

	/**
	 * Con Throwable null viene scritto il solo messaggio.
	 */
	public void error(String messaggio, Throwable e) {
		if (e == null)
			logger.error(messaggio);
		else
			logger.error(messaggio, e);
	}
}
