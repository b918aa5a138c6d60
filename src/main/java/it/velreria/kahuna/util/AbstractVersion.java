package it.velreria.kahuna.util;

import it.velreria.kahuna.log.NLoggerManager;

import java.io.File;
import java.io.InputStream;

/**
 * Legge un file di versione di righe chiave=valore: il file indicato oppure, senza
 * argomenti, la risorsa version.properties accanto alla classe concreta.
 */
public abstract class AbstractVersion {

	private Properties versione = new Properties();

	protected AbstractVersion() {
		try (InputStream input = getClass().getResourceAsStream("version.properties")) {
			versione.getProperties().load(input);
		} catch (Exception e) {
			NLoggerManager.livelloWarning("Risorsa version.properties non leggibile per " + getClass().getName(), e);
		}
	}

	protected AbstractVersion(File risorsa) {
		try {
			versione.load(new it.velreria.kahuna.io.File(risorsa));
		} catch (Exception e) {
			NLoggerManager.livelloWarning("File di versione non leggibile: " + risorsa, e);
		}
	}

	public String getVersion() {
		return versione.get("version");
	}
}
