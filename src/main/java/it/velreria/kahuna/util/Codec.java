package it.velreria.kahuna.util;

/**
 * Codifica e decodifica dei valori, ad es. C007.
 */
public interface Codec {

	String codifica(String valore);

	String decodifica(String valore);
}
