package it.velreria.kahuna.mail12;

import it.velreria.kahuna.lang.XString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * classe contenitore che modella ogni mail in arrivo o da spedire
 *
 */
public class Lettera extends MailCommon{

	/**
	 * This separator is used for splitting and joining address lists. splitAndCheck turns ';' into
	 * it first.
	 */
	public final static String ADDRESS_SEPARATOR=",";
	/** intestazione x-mailer interno  */
	private final String SENDER = "Kahuna 1.2.4";
	// lista valori possibili per intestazione X-Priority 
	private static final String[] XPRIORITY = {"Highest", "High", "Normal", "Low", "Lowest"} ;
	/**
	 * costante per XPRIORITY pari a "1" - messaggio importantissimo <br>
	 * viene utilizzato per settare l'intestazione X-Priority e tradotto in X-MSMail-Priority = High</br>
	 */
	public static final String XPRIORITY_HIGHEST = "1" ;
	/** 
	 * costante per XPRIORITY pari a "2" - messaggio importante <br>
	 * viene utilizzato per settare l'intestazione X-Priority e tradotto in X-MSMail-Priority = High</br>
	 */
	public static final String XPRIORITY_HIGH = "2" ;
	/** 
	 * costante per XPRIORITY pari a "3" - messaggio normale <br>
	 * viene utilizzato per settare l'intestazione X-Priority e tradotto in X-MSMail-Priority = Normal</br>
	 */
	public static final String XPRIORITY_NORMAL = "3" ; 
	public static final String XPRIORITY_LOW = "4" ;  // messaggio poco importante
	public static final String XPRIORITY_LOWEST = "5" ;  // messaggio non importante
	private static final String XMSMAIL_PRIORITY_HIGH = "High" ; // valore per X-MSMail-Priority = high
	private static final String XMSMAIL_PRIORITY_NORMAL = "Normal" ; // valore per X-MSMail-Priority = normal
	private static final String XMSMAIL_PRIORITY_LOW = "Low" ; // valore per X-MSMail-Priority = low
	private static final String PRIORITY_URGENT="urgent"; // valore per Priority = urgent
	private static final String PRIORITY_NORMAL="normal"; // valore per Priority = normal
	private static final String PRIORITY_NON_URGENT="non-urgent"; // valore per Priority = low
	// tipi di messaggio
	/**
	 * costante che identifica il content-type di messaggi SMTP di tipo HTML 
	 */
	public static final String CONTENT_TYPE_HTML="text/html";
	/**
	 * costante che identifica il content-type di messaggi SMTP di tipo TESTO 
	 */
	public static final String CONTENT_TYPE_TEXT="text/plain";


	/** informazione mittente */
	private String sFrom ;
	/** informazione destinatario */
	private String sTo ;
	/** informazioni per CC */
	private String sCC ;
	/** informazioni per CCN */
	private String sBCC ;
	/** informazioni per la reply quando l'indirizzo di risposta è differente da quello nel form from*/
	private String sReply ; 
	/** oggetto della mail */
	private String sSubject ;
	/** testo della mail */
	private String sText ;
	/** XMailer */
	private String sXMailer ;
	/** X-Priority, valore per impostare X-Priority di SMTP - valori permessi 1-5 */
	private String sXPriority ;
	/** Content-Type della mail SMTP, valori permessi text/plain (default) text/html */
	private String sContetType ;
	/**  data spedizione */
	private Date sendDate ;
	/**  flags messaggio */
	public Flags flags ;
	/** array allegati */
	protected  List<Allegato> listaAllegati;
	/** contatore allegati di tipo "attachment" */
	private int nAllegatiValidi ;
	/** flag che identifica il messaggio come spedito */
	private boolean bSpedita ;
	/** flag che identifica il messaggio come errato */
	private boolean bErrata ;
	/** indica l'errore generato nella lettura del MIME particellare */
	private String sErrore ;
	/** tag da utilizzare send utente per specifici scopi applicativi */
	private Object tag;


	/**
	 * This is true while the next text/plain part is to become the body, and is cleared once the
	 * body is taken.
	 */
	private boolean primoGiro =true;

	/**
	 * Depth of the part being read: only the message at depth 0 gives the letter's headers, and
	 * a forwarded message/rfc822 part inside it does not.
	 */
	private int level = 0;

	/**
	 * Address and text fields start as empty strings, not null, so appending and the getters work
	 * before any set.
	 */
	public Lettera(){
		super();
		this.sFrom ="";
		this.sTo ="";
		this.sCC ="";
		this.sBCC ="";
		this.sReply ="";
		this.sSubject ="";
		this.sText ="";
		this.sXMailer ="";
		setXPriority(XPRIORITY_NORMAL);
		this.sContetType =CONTENT_TYPE_TEXT;
		this.nAllegatiValidi = 0 ;
		this.sErrore ="nessuno";
		primoGiro = true;
	}

	//***********************************
	// CONTROLLI
	//***********************************
	
	/**
	 * setta il messaggio come spedito
	 * @param b true - setta il messaggio come spedito
	 */
	protected void setSpedita(boolean b){
		bSpedita=b;
	}

	/**
	 * setta l'errore ed lo imposta come errato
	 * @param errore valore da mettere nel campo errore
	 */
	protected void setErrata(String errore){
		bErrata=true;
		sErrore=errore;
	}

	/**
	 * ritorna true se la mail è stata spedita
	 * @return true se la mail è stata spedita
	 */
	public boolean isSpedita(){
		return bSpedita;
	}

	/**
	 * ritorna true se la mail è stata impostata come errata
	 * @return true se la mail è errata
	 */
	public boolean isErrata(){
		return bErrata;
	}

	/**
	 * Testa se l'indirizzo email passato è correto
	 * @param valore stringa da controllare
	 * @throws AddressException eccezione lanciata in caso di indirizzo errato
	 */
	public static void controllaIndirizzo(String valore) throws AddressException{
		int p1;
		int p2 ;

		if (valore.indexOf("\"")>0){ // contiene i doppi apici - indirizzo errato
			throw new AddressException();
		}
		// CONTROLLO ESISTENZA "@"
		p1 = valore.indexOf("@");
		if(p1<0){ // indirizzo errato
			throw new AddressException();
		}
		// CONTROLLO ESISTENZA "."
		p2 = valore.substring(p1).indexOf(".")  ;
		if(p2<0){ // indirizzo errato
			throw new AddressException();
		}
		// controllo SOLO PUNTE MATCHING
		p1 =valore.indexOf("<");
		p2 = valore.indexOf(">");
		if ( (p1<0 && p2 >=0) || (p1 >= 0 && p2<0) ){
			throw new AddressException();
		}
		if( (p1>=0) && (p2>=0) && (p1>p2) ){
			throw new AddressException();
		}

		// The constructor throws AddressException on a syntax error; the object itself is
		// discarded.
		new InternetAddress(valore);
	}

	/**
	 * ripulisce da caratteri di default e spezza l'indirizzo passato e controlla se corretto
	 * @param indirizzo indirizzo da spezzare
	 * @param verifica se true controlla l'indirizzo, altrimenti solo lo spezza
	 * @throws AddressException eccezione lanciata in caso di indirizzo errato
	 * @return l'elenco degli indirizzi
	 */
	private String[] splitAndCheck(String indirizzo, boolean verifica) throws AddressException{
		String[] indirizzi=null;

		//***********************************
		// sostituisco il ";" con la virgola
		//***********************************
		indirizzo=XString.replaceAll(indirizzo, ";", ",");
		//**********************************************
		// split della stringa per identificare indirizzi
		//**********************************************
		try{
			// a comma between double quotes is part of a name: "Rossi, Mario" <m@x.it> is one address
			indirizzi=indirizzo.split(ADDRESS_SEPARATOR + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		}catch(NoSuchMethodError e){
			StringTokenizer st = new StringTokenizer(indirizzo, ADDRESS_SEPARATOR);
			indirizzi = new String[st.countTokens()];
			int i =0;
			while(st.hasMoreTokens()){
				indirizzi[i++]=st.nextToken();
			}
		}
		// the quotes are dropped, but kept around a name that holds the separator
		for(int i=0; i<indirizzi.length; i++){
			if(indirizzi[i].indexOf(ADDRESS_SEPARATOR)<0)
				indirizzi[i]=XString.replaceAll(indirizzi[i], "\"" ,"");
		}

		//*********************************************
		// controllo degli indirizzi
		//*********************************************
		if(verifica){
			for(int i=0; i<indirizzi.length;i++){
				controllaIndirizzo(indirizzi[i]);
			}
			return indirizzi;
		}else{
			return indirizzi;
		}
	}

	/**
	 * aggiunge una serie di indirizzi nel caso non siano gia' presenti
	 * @param base elenco di indirizzi separati da "," 
	 * @param indirizzo serie di indirizzi da aggiungere
	 */
	private String aggiungiIndirizzo(String base, String[] indirizzo ) {
		for ( int i = 0 ; i < indirizzo.length ; i++ ) {
			// only an address already in the list is a duplicate, not one that holds the new one
			if( (","+base+",").indexOf(","+indirizzo[i]+",")<0 ) {
				base += ( base.length()>0 ? "," : "" ) + indirizzo[i] ;
			}
		}
		return base ;
	}

	//***********************************
	// FORM FROM
	//***********************************
	/**
	 * Setta l'indirizzo del mittente, lanciando un'eccezione se l'indirizzo non è corretto
	 * @param indirizzo indirizzo email del mittente
	 * @throws AddressException eccezione lanciata in caso di indirizzo errato 
	 */
	public void setMittente(String indirizzo) throws AddressException{
		setMittente(indirizzo, true);
	}

	/**
	 * Setta l'indirizzo del mittente, lanciando un'eccezione se l'indirizzo non è corretto
	 * o se &egrave; specificato di verificarlo
	 * @param indirizzo indirizzo email del mittente
	 * @param verifica se true controlla se l'indirizzo &egrave; un indirizzo corretto
	 * @throws AddressException eccezione lanciata in caso di indirizzo errato 
	 */
	public void setMittente(String indirizzo, boolean verifica) throws AddressException{
		// Blank or null input leaves the current sender unchanged. Unlike addMittente, a valid
		// value replaces the sender rather than appending to it.
		if (XString.isBlankNullTrim(indirizzo))
			return ;
		if(verifica)controllaIndirizzo(indirizzo);
		sFrom = indirizzo;
	}

	/**
	 * Controlla la validit&agrave; dell'indirizzo e lo aggiunge al from se non gi&agrave; presente
	 * @param indirizzo indirizzo email del mittente
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	protected void addMittente(String indirizzo) throws AddressException{
		addMittente(indirizzo, true);
	}

	/**
	 * Se viene specificato, controlla la validit&agrave; dell'indirizzo e lo aggiunge al from 
	 * se non gi&agrave; presente
	 * @param indirizzo indirizzo email del mittente
	 * @param verifica se true controlla se l'indirizzo &egrave; un indirizzo corretto
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	protected void addMittente(String indirizzo, boolean verifica) throws AddressException{
		if (indirizzo==null || indirizzo.trim().equals(""))
			return;
		sFrom= aggiungiIndirizzo(sFrom, splitAndCheck(indirizzo, verifica));
	}

	/**
	 * Recupera l'indirizzo del mittente
	 * @return indrizzo del mittente, stringa vuota se non valorizzato
	 */
	public String getMittente(){
		return sFrom ;
	}
	//***********************************
	// FORM TO
	//***********************************
	/**
	 * Controlla la validit&agrave; dell'indirizzo e lo aggiunge al to se non gi&agrave; presente
	 * @param indirizzo indirizzo email dell'acquirente
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	public void addDestinatario(String indirizzo) throws AddressException{
		addDestinatario(indirizzo, true);
	}

	/**
	 * Se viene specificato, controlla la validit&agrave; dell'indirizzo e lo aggiunge al to 
	 * se non gi&agrave; presente
	 * @param indirizzo indirizzo email dell'acquirente
	 * @param verifica se true controlla se l'indirizzo &egrave; un indirizzo corretto
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	public void addDestinatario(String indirizzo, boolean verifica) throws AddressException{
		if (XString.isBlankNullTrim(indirizzo))
			return ;
		sTo= aggiungiIndirizzo(sTo, splitAndCheck(indirizzo, verifica));
	}

	/**
	 * Recupera l'elenco degli indirizzi del to
	 * @return elenco degli indirizzi, stringa vuota se non valorizzato
	 */
	public String getDestinatario(){
		return sTo ;
	}
	//***********************************
	// FORM CC
	//***********************************
	/**
	 * Controlla la validit&agrave; dell'indirizzo e lo aggiunge al cc se non gi&agrave; presente
	 * @param indirizzo indirizzo email dell'acquirente
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	public void addCC(String indirizzo) throws AddressException{
		addCC(indirizzo, true);
	}

	/**
	 * Se viene specificato, controlla la validit&agrave; dell'indirizzo e lo aggiunge al cc 
	 * se non gi&agrave; presente
	 * @param indirizzo indirizzo email dell'acquirente
	 * @param verifica se true controlla se l'indirizzo &egrave; un indirizzo corretto
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	public void addCC(String indirizzo, boolean verifica) throws AddressException{
		if (XString.isBlankNullTrim(indirizzo))
			return ;
		sCC= aggiungiIndirizzo(sCC, splitAndCheck(indirizzo, verifica));
	}

	/**
	 * Recupera l'elenco degli indirizzi del cc
	 * @return elenco degli indirizzi, stringa vuota se non valorizzato
	 */
	public String getCC(){
		return sCC ;
	}
	//***********************************
	// FORM CCN - BCC
	//***********************************
	/**
	 * Controlla la validit&agrave; dell'indirizzo e lo aggiunge al bcc se non gi&agrave; presente
	 * @param indirizzo indirizzo email dell'acquirente
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	public void addBCC(String indirizzo) throws AddressException{
		addBCC(indirizzo, true);
	}

	/**
	 * Se viene specificato, controlla la validit&agrave; dell'indirizzo e lo aggiunge al bcc 
	 * se non gi&agrave; presente
	 * @param indirizzo indirizzo email dell'acquirente
	 * @param verifica se true controlla se l'indirizzo &egrave; un indirizzo corretto
	 * @throws AddressException se l'indirizzo non &egrave; valido
	 */
	public void addBCC(String indirizzo, boolean verifica) throws AddressException{
		if (XString.isBlankNullTrim(indirizzo))
			return ;
		sBCC= aggiungiIndirizzo(sBCC, splitAndCheck(indirizzo, verifica));
	}

	/**
	 * Recupera l'elenco degli indirizzi del bcc
	 * @return elenco degli indirizzi, stringa vuota se non valorizzato
	 */
	public String getBCC(){
		return sBCC ;
	}
	//***********************************
	// FORM Reply
	//***********************************
	public void addReply(String indirizzo) throws AddressException{
		addReply(indirizzo, true);
	}
	protected void addReply(String indirizzo, boolean verifica) throws AddressException{
		if (XString.isBlankNullTrim(indirizzo))
			return ;
		sReply= aggiungiIndirizzo(sReply, splitAndCheck(indirizzo, verifica));
	}
	public String getReply(){
		return sReply ;
	}
	//***********************************
	// FORM SUBJECT
	//***********************************
	/**
	 * setta l'oggetto della mail 
	 * @param testo oggetto della mail
	 */
	public void setOggetto( String testo ){
		sSubject = testo ;
	}

	/**
	 * restituisce l'oggetto della mail
	 * @return String l'oggetto della mail
	 */
	public String getOggetto(){
		// setOggetto accepts null; the getter returns an empty string instead.
		return (sSubject!=null?sSubject:"") ;
	}
	//***********************************
	// FORM TEXT
	//***********************************
	/**
	 * setta il testo della mail
	 * @param testo testo della mail
	 */
	public void setTesto( String testo ){
		sText = testo ;
	}

	/**
	 * aggiunge il testo specificato alla mail
	 * @param valore stringa di testo da aggiungere
	 */
	public void addTesto( String valore ){
		if( valore == null ) 
			return ;
		// Text is appended with no separator: "a" then "b" gives "ab".
		sText += valore ;
	}

	/**
	 * restituisce il contenuto del testo
	 * @return String contentente il testo della mail
	 */
	public String getTesto(){
		return (sText!=null?sText:"") ;
	}
	//***********************************
	// FORM XMAILER
	//***********************************
	/**
	 * setta il mailer della mail
	 * @param valore nome da visualizzare
	 */
	protected void setXMailer( String valore ){
		this.sXMailer = valore ;
	}

	/**
	 * recupera il mailer della mail
	 * @return String valore tipo X-Mailer
	 */
	public String getXMailer(){
		return this.sXMailer ;
	}
	//***********************************
	// X-PRIORITY
	//***********************************
	/**
	 * Recupera nel formato "n (descrizione)" il valore di X-Priority
	 * @return il valore di X-Priority
	 */
	public String getXPriority(){
		return sXPriority;
	}

	/**
	 * Setta la priorit&agrave; X-Priority
	 * @param valore compreso tra 1 e 5
	 */
	public void setXPriority( String valore ){
		// Null or non-numeric input falls back to 3, normal.
		int i = 3 ;
		try{
			i = Integer.parseInt(valore) ;
		}catch(NumberFormatException e){
			i = 3 ;
		}
		setXPriority(i) ;
	}

	/**
	 * Setta la priorit&agrave; X-Priority
	 * @param i compreso tra 1 e 5
	 */
	public void setXPriority( int i ){
		// Out-of-range values are clamped: 0 gives 1, and 7 gives 5.
		if ( i < 1 ) i = 1 ;
		else if( i > 5 ) i = 5 ;
		// The value is stored as "n (description)", so 2 becomes "2 (High)". The priority getters
		// read only the first character.
		sXPriority = i+" ("+XPRIORITY[i-1]+")" ;
	}

	public String getXMSMailPriority(){
		if(sXPriority==null){
			return XMSMAIL_PRIORITY_NORMAL;}
		// 1 and 2 map to High, 3 to Normal, and anything else to Low. Null gives Normal.
		String c=sXPriority.substring(0,1);
		if(c.equals(XPRIORITY_NORMAL)){
			return XMSMAIL_PRIORITY_NORMAL;
		}else{
			if( c.equals(XPRIORITY_HIGH) ||  c.equals(XPRIORITY_HIGHEST) ){
				return XMSMAIL_PRIORITY_HIGH;
			}else{
				return XMSMAIL_PRIORITY_LOW;
			}
		}

	}
	public String getPriority(){
		if(sXPriority==null){
			return XMSMAIL_PRIORITY_NORMAL;}
		// il valore e' nel formato "n (descrizione)"
		String c=sXPriority.substring(0,1);
		// This uses the same mapping as getXMSMailPriority, with the Priority header words urgent,
		// normal and non-urgent.
		if(c.equals(XPRIORITY_NORMAL)){
			return PRIORITY_NORMAL;
		}else{
			if( c.equals(XPRIORITY_HIGH) ||  c.equals(XPRIORITY_HIGHEST) ){
				return PRIORITY_URGENT;
			}else{
				return PRIORITY_NON_URGENT;
			}
		}

	}
	//***********************************
	// SEND DATA
	//***********************************
	/**
	 * 
	 * @param valore
	 */
	protected void setSendDate(Date valore){this.sendDate = valore ;}
	/**
	 * 
	 * @return Date
	 */
	public Date getSendDate(){return this.sendDate;}
	//***********************************
	// FORM ALLEGATI
	//***********************************
	/**
	 * ritorna il numero di allegati del messaggio <br>
	 * NB - all'interno del conteggio sono ricompresi anche i file corrotti
	 * @return il numero di allegati del messaggio 
	 */
	public int numeroAllegati(){
		// This counts every stored part, not only those typed attachment.
		return ( listaAllegati == null ) ? 0 : listaAllegati.size() ;
	}

	/**
	 * aggiunge l'allegato specificato al messaggio
	 * @param allegato l'allegato da aggiungere al messaggio
	 * @return il numero di allegati nel messaggio
	 */
	public int addAllegato(Allegato allegato){
		// The list is created on the first add, so getAllegati returns null until then.
		if( listaAllegati == null ) {
			listaAllegati = new ArrayList<Allegato>() ;
		}

		listaAllegati.add(allegato) ;
		if ( allegato.getTipo() == "attachment" ) {

			this.nAllegatiValidi++ ;
		}
		return numeroAllegati() ;
	}

	/**
	 * Restituisce l'allegato individuato dalla posizione passata
	 * @param numero la posizione dell'allegato all'interno dell'array
	 * @return l'allegato se esiste
	 * @throws MailException se l'allegato non esiste o in caso di errore
	 */
	public Allegato getAllegato(int numero) throws MailException{
		try{
			// The MailException thrown here is caught below and wrapped again, so its message
			// reaches callers as the cause.
			if (numero < 0 || numero>=numeroAllegati())
				throw new MailException("L'allegato n. "+numero+" ricercato non è presente");
			return listaAllegati.get(numero);
		}catch(Exception e){
			throw new MailException(e);
		}
	}

	/**
	 * restituisce l'array degli allegati
	 * @return l'array degli allegati
	 */
	public List<Allegato> getAllegati(){
		return listaAllegati;
	}
	/**
	 * rimuove l'allegato nella posizione indicata
	 * @param posizione posizione dell'allegato da rimuovere
	 * @return il numero dei file ancora presenti
	 * @throws MailException eccezione generata
	 */
	public int removeAllegato(int posizione) throws MailException{
		// An out-of-range position returns 0 without throwing, the same result as removing the
		// only attachment.
		if( posizione < 0 || posizione >= numeroAllegati() ) {
			return 0 ;
		}
		try{
			listaAllegati.remove(posizione) ;
			return numeroAllegati() ;
		}catch(Exception e){
			throw new MailException(e);
		}
	}
	//***********************************
	// FORM PER RECUPERARE I MESSAGGI
	//***********************************
	/**
	 * estrae i dati del messaggio dall'oggetto <code>Message</code>
	 * @param m <code>javax.mail</code> che sarà processato per estrarre i dati
	 * @throws Exception eccezione lanciata
	 */
	private void estraiDati(Message m) throws Exception{
		String[] hdrs;
		Address[] a=null;

		// Only the first X-Mailer value is kept.
		hdrs = m.getHeader( "X-Mailer" );
		if ( hdrs != null ){
			setXMailer( hdrs[0] );
		}else{
			setXMailer("non disponibile");
		}
		setSendDate(m.getSentDate());

		// questo TRY mi serve per intercettare AddressException nel caso di 
		// caratteri sbagliati nell'indirizzo
		try{
			a= m.getFrom();
		}catch(AddressException ae){
			a=null;
		}
		// Received addresses are added without verification and appended to any addresses already
		// held. A field whose header cannot be parsed gets nothing added.
		if(a!=null) for(int i=0; i<a.length;i++) addMittente(a[i].toString(), false);

		try{
			a= m.getRecipients(Message.RecipientType.TO);
		}catch(AddressException ae){
			a=null;
		}
		if(a!=null)for(int i=0; i<a.length;i++) addDestinatario(a[i].toString(), false);

		try{
			a= m.getRecipients(Message.RecipientType.CC);
		}catch(AddressException ae){
			a=null;
		}
		if ( a != null ) {
			for ( int i=0 ; i< a.length ; i++ ) {addCC(a[i].toString(), false);}
		}

		try{
			a= m.getRecipients(Message.RecipientType.BCC);
		}catch(AddressException ae){
			a=null;
		}
		if( a!= null ) {
			for( int i=0 ; i<a.length ; i++ ){addBCC(a[i].toString(), false);}
		}

		// A missing subject is stored as null; getOggetto returns it as an empty string.
		setOggetto(m.getSubject());
		// Flags are set only on received messages. When they are null, toString prints none.
		this.flags=m.getFlags();
	}
	
	
	
	/**
	 * recupera ricorsivamente il messaggio intero.<br>
	 * Il primo testo trovato viene salvato in sText<br>
	 * Le altre parti sono salvate come <code>Allegato</code>
	 * @param p messaggio completo o particellare da cui recuperare le informazioni
	 * @throws MailException eccezione lanciata nel caso di errori nella gestione del MIME particellare
	 */
	protected void recuperaMultipart(Part p) throws MailException{
		Multipart mp ;
		int count=0;
		try{
			// ESTRAZIONE DATI DA PASSARE ALL'OGGETTO MAIL
			// SE ESISTE
			if (p instanceof Message && level == 0){
				estraiDati((Message)p);
				primoGiro = true ;
			}

			if(log.isTraceEnabled())log.trace("CONTENT-TYPE: "+p.getContentType());
			// se il messaggio è particellare e contiene testo - recupero testo e viene ricaricato come attributo
			if (p.isMimeType(CONTENT_TYPE_TEXT) ) {
				// Only the first text/plain part met in depth-first order becomes the body. Later
				// text/plain parts are stored as attachments.
				if( primoGiro ) {
					primoGiro = false ;
					this.setTesto((String)p.getContent());
					if(log.isTraceEnabled())log.trace("Recuperato testo della mail");
				} else {
					recuperaAllegato( p ) ;
				}
			} else if (p.isMimeType("multipart/*")) {
				if(log.isTraceEnabled())log.trace("Recuperato messaggio tipo 'multipart/*'");
				mp = (Multipart)p.getContent() ;

				// conteggio contenuto particellare
				level++;
				// If the part count cannot be read, count is -1 and the loop reads no parts
				// instead of failing.
				try{count=mp.getCount();}catch(Exception ex){count = -1;}
				// rivisitazione pacchetto MIME ricorsivamente
				for (int i = 0; i < count; i++){
					recuperaMultipart(mp.getBodyPart(i)); 
				}
				level--;
				return;
			} else if (p.isMimeType("message/rfc822")) {
				if(log.isTraceEnabled())log.trace("Recuperato messaggio tipo 'message/rfc822'");
				level++;
				// riparsa ricorsivamente l'oggetto pero di tipo "Part"
				recuperaMultipart((Part)p.getContent()) ;
				level--;
			} else {
				if(log.isTraceEnabled())log.trace("Recuperato messaggio tipo non conosciuto");
				level++ ;
				// A part that cannot be turned into an attachment is dropped so the remaining
				// parts still load. The warning is logged only when trace is enabled.
				try{
					recuperaAllegato( p );
				} catch(Exception e){
					if(log.getLogger().isTraceEnabled()) log.warn("Errore - ??????????????????????????????????", e);
				}
				level--;
			}
		}catch(Exception e){
			// Any other failure aborts the parse. Fields and attachments read before it stay set.
			throw new MailException(e);
		}
	}

	/**
	 * Recupera l'allegato e lo aggiunge in <code>Allegato</code>, lo utilizza nel metodo
	 * <code>recuperaMultipart</code> per recuperare l'allegato a tutti gli effetti
	 * @param p oggetto <code>javax.mail.Part</code> che contiene l'allegato
	 * @throws Exception eccezione generata 
	 */
	private void recuperaAllegato(Part p) throws Exception {


			// recupero l'allegato come oggetto DataHandler, letto ora: dopo la ricezione la
			// cartella sul server e' chiusa
			Allegato allegato = new Allegato(new DataHandler(new ByteArrayDataSource(p.getInputStream(), p.getContentType())),p.getFileName()) ;
			// Only a disposition exactly equal to "attachment" is typed as attachment. Inline
			// parts and parts with no disposition become unknown.
			if ( p.getDisposition() != null && Part.ATTACHMENT.equals(p.getDisposition()) ) {
				// è un allegato
				allegato.setTipo("attachment") ;
			} else {
				// è un elemento sconosciuto
				allegato.setTipo("unknown") ;
			}
			this.addAllegato(allegato) ;
	}
	//***********************************
	// FORM PER SPEDIRE
	//***********************************
	/**
	 * <p>
	 * recupera <code>javax.mail.Message</code> completo da spedire.<br> 
	 * NB - se mancano i dati obbligatori viene sollevata una MailException
	 * </p>
	 * @param session javax.mail.Session che fornisce l'autenticazione
	 * @return javax.mail.Message correttamente configurato per la spedizione
	 * @throws MailException eccezione generata
	 */
	protected Message getMessage(Session session) throws MailException{

		Message msg = new MimeMessage(session );
		String stato = "?";

		// Fields are checked in a fixed order, and stato names the current field in the exception
		// message. From, To and Subject are mandatory; Cc, Bcc and Reply-To are optional.
		try{
			stato = "FROM";
			if (XString.isBlankNull(getMittente()))
				throw new MailException("Manca un parametro fondamentale: "+stato);
			msg.setFrom(new InternetAddress(getMittente()));

			stato = "TO";
			if (XString.isBlankNull(getDestinatario()))
				throw new MailException("Manca un parametro fondamentale: "+stato);
			// This is a lenient parse of the comma-separated list built by addDestinatario.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(getDestinatario(), false));

			stato = "CC";
			if (XString.isNotBlankNull(getCC()))
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getCC(), false));

			stato = "BCC";
			if (XString.isNotBlankNull(getBCC()))
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getBCC(), false));
			
			if (XString.isNotBlankNull(getReply()))
				msg.setReplyTo(InternetAddress.parse(getReply(), false));
				
			stato = "SUBJECT";
			if (XString.isBlankNull(getOggetto()))
				throw new MailException("Manca un parametro fondamentale: "+stato);
			msg.setSubject(getOggetto());
		}catch (AddressException e){
			throw new MailException("Indirizzo non valido per "+stato, e);
		}catch (Exception e) {
			// MailExceptions for missing fields are also caught here and wrapped again, so their
			// message becomes the cause.
			throw new MailException("Eccezione non gestita per "+stato, e);
		}
		
		// The text check is outside the try, so its MailException reaches the caller unwrapped.
		stato = "TEXT";
		if(XString.isBlankNull(getTesto()))
			throw new MailException("Manca un parametro fondamentale: "+stato);
		try{
			// X-Mailer is always overwritten with SENDER, including a value read from a received
			// message.
			setXMailer(SENDER);
			msg.setHeader( "X-Mailer", getXMailer());

			// msg is new on every call, so addHeader adds each priority header once.
			msg.addHeader( "X-Priority", getXPriority());
			msg.addHeader( "X-MSMail-Priority", getXMSMailPriority());

			//setta la data di spedizione
			setSendDate(new Date());
			msg.setSentDate(getSendDate());

			// setta il contenuto del messaggio
			// The text is sent with sContetType, e.g. text/html, in UTF-8 unless it names a
			// charset, so that the bytes match the charset in the header. A blank content type
			// falls back to plain text.
			String tipo = XString.isNotBlankNull(getContetType()) ? getContetType() : CONTENT_TYPE_TEXT;
			if (tipo.toLowerCase().indexOf("charset") < 0)
				tipo += "; charset=UTF-8";
			if( numeroAllegati() > 0 ) {
				// With attachments, the body is the first part. Each attachment follows in list
				// order with its DataHandler and name.
				Multipart mp = new MimeMultipart() ;
				MimeBodyPart mpTesto = new MimeBodyPart() ;
				mpTesto.setContent(getTesto(), tipo) ;
				mp.addBodyPart(mpTesto) ;
				msg.setText(getTesto()) ;

				// aggiunge gli allegati                
				for(int i=0;i<numeroAllegati();i++) {
					MimeBodyPart mbAllegato = new MimeBodyPart() ;
					Allegato allegato = listaAllegati.get(i) ;
					mbAllegato.setDataHandler(allegato.getDataHandler()) ;
					mbAllegato.setFileName(allegato.getNome()) ;
					mp.addBodyPart(mbAllegato) ;
				}
				msg.setContent(mp) ;
			} else {
				msg.setContent(this.getTesto(), tipo) ;
			}

			return msg ;            
		}catch(Exception e){
			throw new MailException(e);
		}

	}
	/**
	 * Restituisce l'oggetto Lettera in formato tabellare
	 */
	@Override
	public String toString(){
		String out = "from: "+getMittente()+"\n";
		out+="to: "+getDestinatario()+"\n";
		out+="cc: "+getCC()+"\n";
		out+="bcc: "+getBCC()+"\n";
		out+="data: "+((getSendDate()!=null)?getSendDate().toString():"sconosciuta")+"\n";
		out+="flag: ";

		boolean first=true;

		// i flag sono presenti solo per i messaggi recuperati
		Flags.Flag[] sf= (this.flags!=null) ? this.flags.getSystemFlags() : new Flags.Flag[0] ;
		for(int i=0; i<sf.length;i++){
			String nome;
			if(sf[i]==Flags.Flag.ANSWERED) nome="Answered";
			else if(sf[i]==Flags.Flag.DELETED) nome="Deleted";
			else if(sf[i]==Flags.Flag.DRAFT) nome="Draft";
			else if(sf[i]==Flags.Flag.FLAGGED) nome="Flagged";
			else if(sf[i]==Flags.Flag.RECENT) nome="Recent";
			else if(sf[i]==Flags.Flag.SEEN) nome="Seen";
			else continue;
			// the comma goes before every name but the first
			if(first) first=false; else out+=",";
			out+=nome;
		}
		out+="\n";

		out+="n. allegati: "+this.numeroAllegati()+"\n";
		out+="oggetto: "+getOggetto()+"\n";
		out+=XString.fillerRight("-", "-", 60)+"\n";
		out+=getTesto()+"\n";
		out+=XString.fillerRight("-", "-", 60)+"\n";
		out+="x-mailer: "+getXMailer();

		return out;
	}

	/**
	 * recupera il contentType del messaggio
	 * @return String contiene il contentType impostato
	 */
	public String getContetType() {
		return sContetType;
	}
	/**
	 * setta il contentType per la spedizione del messaggio
	 * @param valore contentType che vuole essere impostato sul messaggio SMTP
	 */
	public void setContetType(String valore) {
		this.sContetType = valore;
	}
	/**
	 * recupera il tag fornito dall'utente
	 * @return Object
	 */
	public Object getTAG() {
		return tag;
	}
	/**
	 * setta un tag utente 
	 * @param tag Object
	 */
	public void setTAG(Object tag) {
		this.tag = tag;
	}
}
