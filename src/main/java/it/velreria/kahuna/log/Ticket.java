package it.velreria.kahuna.log;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;

/**
 * Numero univoco con cui viene registrato un errore, da citare nelle segnalazioni.
 */
public class Ticket {

	private static final AtomicInteger contatore = new AtomicInteger();

	private Integer numero;
	private Throwable errore;
	private String commento;
	private Level livello;

	public Ticket(Throwable errore, String commento, Level livello) {
		this.numero = generaTicket();
		this.errore = errore;
		this.commento = commento;
		this.livello = livello;
	}

	/**
	 * Nuovo numero positivo, mai lo stesso due volte nella stessa esecuzione.
	 */
	public static Integer generaTicket() {
		return Integer.valueOf(contatore.incrementAndGet());
	}

	@Override
	public String toString() {
		return numero.toString();
	}
}
