/*
 * Checked exception for mail errors; its package-private constructors take a message, a cause, or
 * both.
 */
package it.velreria.kahuna.mail12;

public class MailException extends Exception{

	MailException(String messaggio, Throwable e){
		super(messaggio, e);
	}
	
	MailException(Throwable e){
		super(e);
	}
	
	MailException(String messaggio){
		super(messaggio);
	}
	
}
