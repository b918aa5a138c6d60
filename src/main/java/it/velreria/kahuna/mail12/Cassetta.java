package it.velreria.kahuna.mail12;

/**
 * Libreria generica per l'invio e la ricezione di messaggi di posta elettronica.
 */
public class Cassetta extends MailCommon {
	
	public Invio invio=null;
	public Ricezione ricezione=null;

	/**
	 * Costruttore per l'impostazione della configurazione di posta in entrata (IMAP) ed in uscita (SMTP).
	 * 
	 * @param nome
	 *            L'identificativo della cassetta di posta elettronica.
	 * @throws MailException
	 *             Eccezione in caso di inconsistenze nei dati di configurazione.
	 */
	public Cassetta(String nome) throws MailException {
		// Defaults to IMAP for incoming mail and SMTP for outgoing mail.
		this(nome, Protocollo.IMAP, Protocollo.SMTP);
	}

	/**
	 * Costruttore per l'impostazione della configurazione di posta in entrata ed in uscita.
	 * 
	 * Per l'invio di posta deve essere impostato il protocollo SMTP in quanto non sono previsti altri protocolli da utilizzare.
	 * Per quanto riguarda la ricezione i protocolli utilizzabili sono imap e pop3.
	 * 
	 * 
	 * @param nome
	 *            L'identificativo della cassetta di posta elettronica.
	 * @param protRicezione
	 *            Il protocollo per la posta in arrivo.
	 * @param protInvio
	 *            Il protocollo per la posta in uscita.
	 * 
	 * @throws MailException
	 *             Eccezione in caso di inconsistenze nei dati di configurazione.
	 */
	public Cassetta(String nome, Protocollo protRicezione, Protocollo protInvio) throws MailException {
		
		// Only IMAP or POP3 are accepted for incoming mail. A null protocol throws
		// NullPointerException here, not MailException.
		if(!protRicezione.equals(Protocollo.IMAP) & !protRicezione.equals(Protocollo.POP3)) 
			throw new MailException("Protocollo di posta in ARRIVO non valido: " + protRicezione);
				
		// SMTP is the only protocol accepted for outgoing mail.
		if(!protInvio.equals(Protocollo.SMTP))
			throw new MailException("Protocollo di posta in USCITA non valido: " + protInvio);
					
		// Both sides are built with the same name, so getNome() can read it from the receiving
		// side alone.
		invio = new Invio(nome);
		ricezione = new Ricezione(nome);
		invio.setProtocollo(protInvio);
		ricezione.setProtocollo(protRicezione);
	}

	/**
	 * Ritorna il nome identificativo della cassetta di posta elettronica.
	 * 
	 * @return Il nome della cassetta di posta elettronica.
	 */
	public String getNome() {
		return ricezione.getNome();
	}

}
