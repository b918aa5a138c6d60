package it.velreria.kahuna.mail12;

import it.velreria.kahuna.lang.XString;

import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * Receives mail from a single server folder, INBOX unless changed with setINBOX, and adds each
 * message as a Lettera to the inherited list.
 */
public class Ricezione extends Servente {
	
	private String inbox = "INBOX";

	
	public Ricezione() {
		this("Ricezione");
	}
	
	public Ricezione(String nome) {
		super(nome);
	}
	
	public void setINBOX(String inbox) {
		this.inbox = inbox;
	}
	
	public String getINBOX() {
		return this.inbox;
	}
	

	/**
	 * Imposta le informazioni di configurazione da usare nella ricezione.
	 * 
	 * @param host l'indirizzo IP o il nome del server
	 * @param user l'username per l'autenticazione
	 * @param password la password per l'autenticazione
	 */
	public void setConfigurazione(String host, String user, String password) {
		super.setHost(host);
		super.setUser(user);
		super.setPassword(password);
	}
	
	/**
	 * Returns the first missing-parameter message, or null if the mailbox can be contacted. Either
	 * HOST or URL is enough, but USER and PASSWORD are both required.
	 */
	private String verificaParametriFondamentali() {
		if (getHost() == null && getUrl() == null) {
			return "Manca un parametro fondamentale: HOST o URL";
		}
		if (getProtocollo() == null) {
			return "Manca un parametro fondamentale: PROTOCOLLO";
		}
		if (getUser() == null || getPassword() == null) {
			return "Manca un parametro fondamentale: USER e PASSWORD";
		}
		return null;
	}
	
	public void esegui(FlagEsegui flagRicezione) throws MailException {
		esegui(flagRicezione, false);
	}
	
	/**
	 * Inizia lo scaricamento. Se il flag ripulisci è impostato a true, la lista
	 * dei messaggi presenti in locale viene ripulita.
	 * 
	 * @param flagRicezione un flag per indicare se cancellare i messaggi dal server
	 *        oppure no dopo averli scaricati
	 * @param ripulisci un flag per indicare se la lista dei messaggi deve essere
	 *        ripulita prima di scaricare la posta nuova
	 * @throws MailException Si sono verificati errori nello scaricamento della posta
	 */
	public void esegui(FlagEsegui flagRicezione, boolean ripulisci) throws MailException {
		this.log.debug("Casella '" + super.getNome() + "', " + this.getProtocollo() + ", in ricezione...");
		String messaggio = this.verificaParametriFondamentali();
        if (messaggio != null) {
        	throw new MailException(messaggio);
        }
        
        // Pulisce la lista delle email precedentemente scaricate in locale
        if (ripulisci) {
        	// Clearing happens before connecting, so a later connection failure still leaves the
        	// local list empty.
        	try {
        		if (this.log.isTraceEnabled()) this.log.trace("Svuota cartella 'Posta in Arrivo' precedentemente scaricata");
        		super.removeAllLettera();
        	} catch (Exception e) {
        		throw new MailException(e);
        	}
        }
        
        Store store = null;
        Folder folder = null;
        try {
        	// Collegamento al server
        	store = this.connectSession();
			
        	folder = this.openDefaultFolder(store);
			
			// Controlla il numero di messaggi da scaricare e stampa alcune informazioni
			int totalMessages = folder.getMessageCount();
			
			// An empty folder is closed without expunging, and the method returns without touching
			// the local list.
			if (totalMessages == 0) {
				if (this.log.isTraceEnabled()) this.log.trace("Nessun messaggio da scaricare");
				folder.close(false);
		        store.close();
		        return;
			}

			// The guard checks TRACE but the lines are logged at DEBUG. getNewMessageCount is
			// queried only when TRACE is on.
			if (this.log.isTraceEnabled()) {
				this.log.debug("Numero messaggi da scaricare: " + totalMessages);
				int newMessages = folder.getNewMessageCount();
				this.log.debug("Numero nuovi messaggi: " + newMessages);
			}
			
			// Recupera le email dalla cartella
			Message[] msgs = this.recuperaMail(folder);
			
			// Inizia a scorrere i messaggi
			for (int i = 0; i < msgs.length; i++) {
				this.log.debug(XString.fillerLeft("-", "-", 20) + " Messaggio n. " + (i + 1));
				try {
					// The DELETED flag is set before the message is parsed, but removal happens
					// only at close(true) below. That close is not reached if any message fails.
					if (flagRicezione.isRemoveFromServer()) {
						msgs[i].setFlag(Flags.Flag.DELETED, true);
					}
					
					// Recupera i messaggi
					Lettera lettera = new Lettera();
					lettera.recuperaMultipart(msgs[i]);
					// Messages are appended in folder order after any existing entries, unless
					// ripulisci emptied the list first.
					lista.add(lettera);
					
					if (this.log.isTraceEnabled()){
						this.log.debug("*-----------------------------------------------------------*");
						this.log.debug(lettera.toString());
						this.log.debug("*-----------------------------------------------------------*");
					}
				} catch (Exception e) {
					throw new MailException(e);
				}
			}

			// Chiude la connessione al server
			if (flagRicezione.isRemoveFromServer()) {
				// close(true) expunges every message flagged DELETED in this session.
				folder.close(true);
				this.log.debug("Email eliminate dal server");
			} else {
				this.log.debug("Email non cancellate dal server");
				folder.close(false);
			}
			if (this.log.isTraceEnabled()) this.log.trace("Chiusura della connessione al server!");
	        store.close();
		} catch (Exception e) {
			// Every failure, including a MailException from inside the loop, is wrapped again
			// here.
			throw new MailException(e);
		} finally {
			chiudi(folder, store);
		}
	}

	/**
	 * After a failure the folder, if still open, is closed without expunging, and the connection
	 * is closed; after a normal end both are closed already.
	 */
	private void chiudi(Folder folder, Store store) {
		try {
			if (folder != null && folder.isOpen())
				folder.close(false);
			if (store != null && store.isConnected())
				store.close();
		} catch (MessagingException e) {
			// the failure that brought here is the one reported
		}
	}
	
	/**
	 * Tries read-write first and falls back to read-only with only a warning, so callers may
	 * receive a read-only folder.
	 */
	private Folder openDefaultFolder(Store store) throws MessagingException, MailException {
		// Primo punto di rottura - verifica la presenza della inbox
		Folder folder = store.getDefaultFolder();
        if (folder == null) throw new MailException("Non esiste alcuna cartella di default sul server");
		folder = folder.getFolder(getINBOX());
		if (folder == null) throw new MailException("La cartella '" + getINBOX() + " non esiste sul server");
		try {
			folder.open(Folder.READ_WRITE);
			if (this.log.isTraceEnabled()) this.log.trace("Cartella aperta in LETTURA/SCRITTURA: " + getINBOX());
		} catch (MessagingException ex) {
			folder.open(Folder.READ_ONLY);
			this.log.warn("Cartella aperta in SOLA LETTURA: " + getINBOX());
		}
		return folder;
	}
	
	private Store connectSession() throws MessagingException {
		// Ottiene le proprietà di sistema e le informazioni per la sessione
		Properties props = System.getProperties();
		// getDefaultInstance returns a JVM-wide shared session, so properties from the first call
		// are reused by later ones.
		Session session = Session.getDefaultInstance(props, null);
		
		// Imposta il flag di DEBUG in base all'impostazione del log
		super.setSessionDebugLevel(session);
		
		// Ottiene il riferimento al servizio di posta
		Store store = null;

		// Il seguente codice permette di usare due costruttori diversi
		// attraverso l'uso del flag "URL". Il primo costruttore, usato
		// quando URL è definito, è basato sull'url, mentre il secondo è 
		// basato sul protocollo
		if (getUrl() != null) {
			// When URL is set it takes precedence over PROTOCOLLO. Host, port and credentials are
			// still passed to connect.
			URLName urln = new URLName(getUrl());
			store = session.getStore(urln);
		} else {
			// JavaMail names its providers in lower case: imap, pop3
			store = session.getStore(this.getProtocollo().toString().toLowerCase());
		}
		
		// Connessione allo store del server di posta specificato
		store.connect(getHost(), getPorta(), getUser(), getPassword());
		
		return store;
	}
	
	private Message[] recuperaMail(Folder folder) throws MessagingException {
		Message[] msgs = folder.getMessages();
		
		// Fetch messages (Message Download)
		FetchProfile fp = new FetchProfile();
		// Prefetches envelope, flags and the X-Mailer header for all messages in one batch rather
		// than per message.
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);
		fp.add("X-Mailer");
		folder.fetch(msgs, fp);
		
		// Stampa il totale recuperato
		this.log.debug("Email recuperate: " + msgs.length);
		
		return msgs;
	}
	
	/**
	 * Deletes every message in the folder without downloading it.
	 */
	public void rimuoviPostaDalServer() throws MailException {
		this.rimuoviPostaDalServer(FlagRimuovi.all_email());
	}
	
	/**
	 * Permette di cancellare direttamente dal server di posta le mail senza
	 * prima scaricarle in locale.
	 * 
	 * @param flagRimuovi un flag per indicare quali messaggi cancellare
	 *        (tutti oppure solo i primi n)
	 * @throws MailException Si sono verificati errori nella cancellazione della posta
	 */
	public void rimuoviPostaDalServer(FlagRimuovi flagRimuovi) throws MailException {
		this.log.debug("Casella '" + super.getNome() + "', " + this.getProtocollo() + ", cancellazione...");
		String messaggio = this.verificaParametriFondamentali();
        if (messaggio != null) {
        	throw new MailException(messaggio);
        }
        Store store = null;
        Folder folder = null;
        try {
        	// Collegamento al server
        	store = this.connectSession();
			
        	folder = this.openDefaultFolder(store);
			
			// Controlla il numero di messaggi presenti e stampa alcune informazioni
			int totalMessages = folder.getMessageCount();
			
			if (totalMessages == 0) {
				if (this.log.isTraceEnabled()) this.log.trace("Nessun messaggio da cancellare");
				folder.close(false);
		        store.close();
		        return;
			}

			if (this.log.isTraceEnabled()) {
				this.log.debug("Numero messaggi presenti: " + totalMessages);
				int newMessages = folder.getNewMessageCount();
				this.log.debug("Numero nuovi messaggi: " + newMessages);
			}
			
			// Recupera le email dalla cartella
			Message[] msgs = this.recuperaMail(folder);
			
			// Numero di email da cancellare
			int numero = msgs.length;
			// With FirstEmail the requested count is capped at the folder size. For example, 10
			// requested with 4 present deletes 4. A count of zero or less deletes none.
			if (flagRimuovi.isAllEmail()) {
				numero = msgs.length;
			} else if (flagRimuovi.isFirstEmail()) {
				numero = flagRimuovi.getNumeroEmailDaCancellare();
				if (numero > msgs.length) {
					numero = msgs.length;
				}
			}
			this.log.debug("Email da cancellare: " + numero);
			
			// Inizia a scorrere i messaggi
			for (int i = 0; i < numero; i++) {
				if (this.log.isTraceEnabled()) this.log.trace(XString.fillerLeft("-", "-", 20) + " Messaggio n. " + (i + 1));
				try {
					// Only flags the message; the folder is expunged at close(true) below.
					msgs[i].setFlag(Flags.Flag.DELETED, true);
				} catch (Exception e) {
					throw new MailException(e);
				}
			}

			// Chiude la connessione al server
			folder.close(true);
			this.log.debug("Email eliminate dal server");
			if (this.log.isTraceEnabled()) this.log.trace("Chiusura della connessione al server!");
	        store.close();
		} catch (Exception e) {
			throw new MailException(e);
		} finally {
			chiudi(folder, store);
		}
	}
}
