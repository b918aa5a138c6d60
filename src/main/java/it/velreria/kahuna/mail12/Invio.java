package it.velreria.kahuna.mail12;

import it.velreria.kahuna.lang.XString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

/**
 * Permette di inviare messaggi di posta elettronica agli utenti oppure agli altri host. E' possibile spedire
 * messaggi a più destinatari per volta.
 */
public class Invio extends Servente {

	/** Valore per l'opzione di spedire tutta la posta */
	public static final boolean TUTTA_LA_POSTA = true;

	/** Valore per l'opzione di spedire la posta che non è già stata spedita */
	public static final boolean POSTA_DA_SPEDIRE = false;

	/** Flag indicante se il server SMTP necessita di autenticazione. */
	private boolean bAutenticazione = false;

	/** Lista delle mail non spedite */
	private List<Lettera> lettere_non_spedite = new ArrayList<Lettera>();
	
	/**
	 * Costruttore di default.
	 */
	public Invio() {
		this("Invio");
	}

	/**
	 * Costruttore che consente di specificare il nome della casella di posta.
	 * 
	 * @param nome
	 *            Il nome della casella di posta
	 */
	public Invio(String nome) {
		super(nome);
	}

	/**
	 * Funzione per la configurazione del server SMTP/mittente con l'autenticazione attiva.
	 * 
	 * @param host
	 *            Il nome del server SMTP/mittente.
	 * @param user
	 *            L'utente da utilizzare per l'autenticazione.
	 * @param password
	 *            La password per l'utente specificato.
	 * @param localhost
	 *            il nome logico con cui vi si puo' accedere.
	 */
	public void setConfigurazione(String host, String user, String password, String localhost) {
		super.setHost(host);
		super.setLocalhost(localhost);

		// Blank or whitespace-only credentials are treated as absent.
		if (XString.isBlankNullTrim(user))
			user = null;

		if (XString.isBlankNullTrim(password))
			password = null;

		// Autenticazione attiva solo se user e password sono entrambi impostati
		if ((user != null) && (password != null)) {
			super.setUser(user);
			super.setPassword(password);
			bAutenticazione = true;
		} else
			bAutenticazione = false;

		return;
	}

	/**
	 * Funzione per la configurazione del server SMTP/mittente con l'autenticazione attiva.
	 * 
	 * @param host
	 *            Il nome del server SMTP/mittente.
	 * @param user
	 *            L'utente da utilizzare per l'autenticazione.
	 * @param password
	 *            La password per l'utente specificato.
	 */
	public void setConfigurazione(String host, String user, String password) {
		setConfigurazione(host, user, password, null);
	} // Fine setConfigurazione

	/**
	 * Funzione per la configurazione del server SMTP da utilizzare per la spedizione delle mail.
	 * 
	 * @param host
	 *            Il nome del server SMTP.
	 */
	public void setConfigurazione(String host) {
		// Authentication is switched off here, but any user and password stored earlier are kept.
		// esegui() turns authentication back on if both are still set.
		super.setHost(host);
		bAutenticazione = false;

		return;
	}

	/**
	 * Funzione per la configurazione del server SMTP da utilizzare per la spedizione delle mail. Specificando anche il
	 * nome Logico con cui fare colloquio.
	 * 
	 * @param host
	 *            Il nome fisico dell'host che contiene il server di posta da utilizzare.
	 * @param localhost
	 *            il nome logico con cui vi si puo' accedere.
	 */
	public void setConfigurazione(String host, String localhost) {
		super.setHost(host);
		super.setLocalhost(localhost);
		bAutenticazione = false;

		return;
	}

	/**
	 * Aggiunge una mail alla lista di lettere da inviare.
	 * 
	 * @param lettera
	 *            La lettera da aggiungere alla lista.
	 * 
	 * @throws MailException
	 *             Eccezione in caso di problemi con la lettera.
	 */
	@Override
	public int addLettera(Lettera lettera) throws MailException {

		return super.addLettera(lettera);
	} // Fine addLettera

	/**
	 * Rimuove tutte le lettere da spedire che sono già state spedite.
	 * 
	 * @return false se si è verificato un errore grave durante l'esecuzione del metodo, true altrimenti.
	 */
	public boolean removeAllLettereSpedite() {
		try {
			// The loop runs backwards so that removing by index does not shift the entries not yet
			// visited.
			for (int i = super.getLettere().size() - 1; i >= 0; i--) {
				Lettera lettera = super.getLettere().get(i);
				if (lettera.isSpedita())
					super.getLettere().remove(i);
			} // Fine for
			return true;
		} catch (Exception e) {
			return false;
		}
	} // Fine removeAllLettereSpedite

	/**
	 * Rimuove tutte le lettere dalla lista di posta da spedire.
	 * 
	 * @return true se l'operazione è andata a buon fine, false altrimenti.
	 */
	@Override
	public boolean removeAllLettera() {
		// The list of unsent letters is cleared only if clearing the main list succeeded.
		if (super.removeAllLettera())
			return removeAllLetteraNonSpedite();

		return false;
	} // Fine removeAllLettera

	/**
	 * Rimuove tutte le lettere dalla lista di posta non spedita.
	 * 
	 * @return true se l'operazione è andata a buon fine, false altrimenti.
	 */
	public boolean removeAllLetteraNonSpedite() {
		try {
			lettere_non_spedite.clear();
			return true;
		} catch(Exception e) {
		}
		return false;		
	} // Fine removeAllLetteraNonSpedite
	
	/**
	 * Invia le lettere della lista che non sono ancora state spedite. Nel caso in cui una lettera non possa andare a
	 * buon fine, verrà saltata eccetto per casi in cui creino problemi di autenticazione e
	 * connessione. E' possibile ottenere una lista delle lettere non spedite.
	 * 
	 * @return true se l'invio della lettera è andato a buon fine in ogni caso.
	 * 
	 * @throws MailException
	 *             Eccezione MailException in caso di errori nella connessione al server o altri problemi generali.
	 */
	public boolean esegui() throws MailException	 {
		return esegui(POSTA_DA_SPEDIRE);
	} // Fine esegui

	/**
	 * Invia le lettere della lista. Nel caso in cui una lettera non possa andare a buon
	 * fine, verrà saltata eccetto per casi in cui creino problemi di
	 * autenticazione e connessione. E' possibile ottenere una lista delle
	 * lettere non spedite. E' possibile scegliere se inviare tutte le email
	 * della lista o solo i messaggi non ancora spediti.
	 * 
	 * @param inviaTutto
	 *            true per inviare tutte le lettere, false per saltare quelle già spedite.
	 * @return true se l'invio della lettera è andato a buon fine in ogni caso.
	 * 
	 * @see #TUTTA_LA_POSTA
	 * @see #POSTA_DA_SPEDIRE
	 *
	 * @throws MailException
	 *             Eccezione MailException in caso di errori nella connessione al server o altri problemi generali.
	 */
	public boolean esegui(boolean inviaTutto) throws MailException	 {
		int n = 0;
		boolean bOk = true;	 // Diventa falso se una qualsiasi lettera non e' spedita in modo ineccepibile
		Transport transport = null;
		Message msg;

		log.debug("Casella '" + super.getNome() + "', " + getProtocollo() + ", in spedizione...");

		// Controllo la configurazione
		if (getHost() == null && getUrl() == null)
			throw new MailException("Manca un parametro fondamentale: HOST o URL");
		if (getProtocollo() == null)
			throw new MailException("Manca un parametro fondamentale: PROTOCOLLO");
		// The XOR is true when exactly one of user and password is missing.
		if (getUser() == null ^ getPassword() == null)
			throw new MailException("Se indicati i parametri USER e PASSWORD devono andare in coppia");

		// An empty list returns true without opening any connection.
		if (lista.isEmpty()) {
			if (log.isTraceEnabled())
				log.trace("Nessun messaggio da inviare");
			return bOk;
		}

		// Stored credentials re-enable authentication even after a host-only configuration.
		if (getUser() != null && getPassword() != null)
			bAutenticazione = true;

		// These properties are written into the JVM-wide system properties, so every other user of
		// them in the process sees these values.
		Properties props = System.getProperties();
		// With only a URL there is no host: the transport takes it from the URL
		if (getHost() != null)
			props.put("mail.smtp.host", getHost());
		if (XString.isNotBlankNull(getLocalhost()))
			props.put("mail.smtp.localhost", getLocalhost());

		// The password is published only together with a user.
		if (getUser() != null) {
			props.put("mail.user", getUser());
			props.put("mail.password", getPassword());
		}
		props.put("mail.smtp.auth", bAutenticazione ? "true" : "false");
		Session session = Session.getDefaultInstance(props, null);
		setSessionDebugLevel(session);

		try {
			// Si connette al server e inizia l'invio di tutta la posta da spedire
			Iterator<Lettera> elemento;
			transport = (getUrl() != null) ? session.getTransport(new URLName(getUrl())) : session.getTransport("smtp");
			if (bAutenticazione) {
				transport.connect(getHost(), getUser(), getPassword());

			} else
				transport.connect();

			// n counts every letter, including skipped ones, so the logged numbers match 1-based
			// positions in the list.
			for (elemento = lista.iterator(); elemento.hasNext();) {
				n += 1;
				Lettera lettera = elemento.next();

				try {
					// With POSTA_DA_SPEDIRE, letters already marked as sent are skipped.
					// TUTTA_LA_POSTA sends them again.
					if (inviaTutto == POSTA_DA_SPEDIRE) {
						if (lettera.isSpedita()) {
							log.debug("Invio mail n. " + n + " - " + "[saltato] - '" + lettera.getOggetto() +  "'");
							continue;	// Saltare quelle gia' inviate
						}
					} 
					log.debug("Invio mail n. " + n + " - " + "'" + lettera.getOggetto() +  "'");
					msg = lettera.getMessage(session);
					msg.saveChanges();

					transport.sendMessage(msg, msg.getAllRecipients());
					// Marking the letter as sent lets a later esegui() with POSTA_DA_SPEDIRE skip
					// it.
					lettera.setSpedita(true);	// Argomento fondamentale per il riinvio di quelle "qualsiasi"

				} catch (SendFailedException e) {	// Sbattuta da sendMessage in caso di errore di sintassi
					log.warn("Mail non inviata: " + e.getMessage(), e);
					lettera.setErrata(e.getMessage());
					// The list keeps growing across calls until removeAllLetteraNonSpedite(). A
					// letter that fails twice is added twice.
					lettere_non_spedite.add(lettera);
					bOk = false;

				} catch (MailException e) {	// Sbattuta da getMessage (Lettera)
					log.warn("Mail non inviata: " + e.getMessage(), e);
					lettera.setErrata(e.getMessage());
					lettere_non_spedite.add(lettera);
					bOk = false;
				}
			}	// Fine for

			// Fine spedizione
			transport.close();

		} catch (Exception e) {	// Eccezioni "gravi"
			// Any other exception, including connection or authentication errors, stops the
			// remaining letters from being sent, and the connection is closed.
			try {
				if (transport != null)
					transport.close();
			} catch (MessagingException ce) {
				// the failure that brought here is the one reported
			}
			throw new MailException("Errore durante il dialogo con il server", e);
		}	// Fine try-catch esterno

		return bOk;
	} // Fine esegui

	/**
	 * Fornisce la lista dei messaggi non riusciti a fare il percorso di spedizione dalla sorgente al mittente.
	 * 
	 * @return La lista delle lettere elettroniche non spedite alla fine dell'operazione di spedizione.
	 */
	public List<Lettera> getLettereNonSpedite() {
		// Returns the live internal list, not a copy.
		return lettere_non_spedite;
	} // Fine getLettereNonSpedite

}
