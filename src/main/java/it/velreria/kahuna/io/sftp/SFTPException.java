/*
 * Checked exception for SFTP failures, carrying a message, a wrapped cause, or both.
 */
package it.velreria.kahuna.io.sftp;

public class SFTPException extends Exception {

	public SFTPException(String messaggio) {
		super(messaggio);
	}
	
	public SFTPException(Throwable e) {
		super(e);
	}
	
	public SFTPException(String message, Throwable e) {
		super(message, e);
	}
}
