package it.velreria.kahuna.mail12;

/**
 * specifica il tipo di protocollo da utilizzare
 *
 */
public enum Protocollo {
	/**
	 * protocol Internet Message Access Protocol
	 */
	IMAP,
	/**
	 * Post Office Protocol Version 3
	 */
	POP3,
	/**
	 * Simple Mail Transfer Protocol tipicamente utilizzato per la spedizione
	 */
	SMTP
}
