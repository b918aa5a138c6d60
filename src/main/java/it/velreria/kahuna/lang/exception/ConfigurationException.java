package it.velreria.kahuna.lang.exception;

import java.util.List;

/**
 * Errore di configurazione: il messaggio elenca ogni errore riscontrato.
 */
public class ConfigurationException extends Exception {

	public ConfigurationException(List<String> errori) {
		super(String.join("; ", errori));
	}
}
