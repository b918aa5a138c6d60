package it.velreria.kahuna.mail12;

import it.velreria.kahuna.log.KLogger;

public class MailCommon {
	
	/**
	 * Each instance starts with the shared "kahuna.mail" logger until setLog replaces it.
	 */
	KLogger log=KLogger.getLogger("kahuna.mail");

	public KLogger getLog() {
		return log;
	}

	/**
	 * setta un KLogger specifico dell'applicativo che utilizza Kahuna - 
	 * se non viene inizializzato viene utilizzato "kahuna.mail" 
	 * @param log valore logger
	 */
	public void setLog(KLogger log) {
		this.log = log;
	}
}
