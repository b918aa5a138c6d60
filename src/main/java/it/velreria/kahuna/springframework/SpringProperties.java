package it.velreria.kahuna.springframework;

import it.velreria.kahuna.util.Properties;

import java.io.IOException;

/**
 * File di proprietà dichiarato come bean in kahuna.spring.xml: lo stesso bean può
 * alimentare il PropertyPlaceholderConfigurer e la config del bootmanager.
 */
public class SpringProperties extends Properties {

	/**
	 * Carica il file, di testo o XML secondo l'estensione.
	 */
	public SpringProperties(String filename) throws IOException {
		load(filename);
	}
}
