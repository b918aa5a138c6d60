package it.velreria.kahuna.mail12;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Session;

/**
 * Configurazione comune a Invio e Ricezione: server, protocollo, credenziali e lista
 * delle lettere.
 */
public class Servente extends MailCommon {

	private String nome;
	private Protocollo protocollo;
	private String host;
	private String localhost;
	private String user;
	private String password;
	/** URLName testuale, ad es. imap://user@host:3143/INBOX, usato se impostato */
	private String url;
	/** -1 per la porta di default del protocollo */
	private int porta = -1;

	protected List<Lettera> lista = new ArrayList<Lettera>();

	public Servente(String nome) {
		this.nome = nome;
	}

	public String getNome() {
		return nome;
	}

	public Protocollo getProtocollo() {
		return protocollo;
	}

	public void setProtocollo(Protocollo protocollo) {
		this.protocollo = protocollo;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLocalhost() {
		return localhost;
	}

	public void setLocalhost(String localhost) {
		this.localhost = localhost;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public List<Lettera> getLettere() {
		return lista;
	}

	/**
	 * Aggiunge la lettera e restituisce il numero di lettere in lista.
	 */
	public int addLettera(Lettera lettera) throws MailException {
		if (lettera == null)
			throw new MailException("Lettera nulla");
		lista.add(lettera);
		return lista.size();
	}

	public boolean removeAllLettera() {
		lista.clear();
		return true;
	}

	/**
	 * Il debug della sessione e' attivo mentre il log e' a livello trace.
	 */
	protected void setSessionDebugLevel(Session session) {
		session.setDebug(log.isTraceEnabled());
	}
}
