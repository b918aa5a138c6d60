/*
 * Checked exception whose message starts with the key in square brackets, for example "[CODICE]
 * Inizio nullo".
 */
package it.velreria.kahuna.batch.file;

public class ParserException extends Exception
{
	public ParserException(String messaggio, String chiave)
	{
		super("["+chiave+"] "+messaggio);
	}

	public ParserException(String messaggio, String chiave, Throwable e)
	{
		super("["+chiave+"] "+messaggio, e);
	}

}
