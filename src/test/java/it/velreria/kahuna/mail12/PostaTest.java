/*
 * Runs GreenMail with SMTP, IMAP and POP3 on free loopback ports before each test, with one
 * mailbox user, mario. Invio sends Lettera objects and Ricezione reads them back by IMAP or POP3.
 * Assertions check both the Lettera fields and the raw MimeMessages that GreenMail stored. Helpers
 * build a letter, an attachment file and a configured Invio or Ricezione, so each test only varies
 * what it checks. The SMTP port reaches Invio through a system property set in avvia, after the
 * server has started and its port is known.
 */
package it.velreria.kahuna.mail12;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sending, receiving, removing on the server, Cassetta, against GreenMail on loopback.
 */
public class PostaTest {

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	private GreenMail server;

	@Before
	public void avvia() {
		// Port 0 in each setup makes GreenMail pick free ports, which getSmtp, getImap and getPop3
		// then report.
		server = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3)}));
		server.start();
		// Creates the mailbox that receives every letter, with login mario and password segreta.
		server.setUser("mario@kahuna.it", "mario", "segreta");
		// Invio reads the JVM's system properties
		System.setProperty("mail.smtp.port", Integer.toString(server.getSmtp().getPort()));
	}

	@After
	public void ferma() {
		server.stop();
	}

	private static Lettera lettera(String oggetto, String testo) throws AddressException {
		// Sender and one recipient are fixed, and only the subject and text vary.
		Lettera lettera = new Lettera();
		lettera.setMittente("mittente@kahuna.it");
		lettera.addDestinatario("mario@kahuna.it");
		lettera.setOggetto(oggetto);
		lettera.setTesto(testo);
		return lettera;
	}

	private File allegato(String testo) throws Exception {
		// The fixed name dati.txt is the attachment file name the assertions expect, and newFile
		// refuses a second file with the same name in one test.
		File file = cartella.newFile("dati.txt");
		Files.write(file.toPath(), testo.getBytes("UTF-8"));
		return file;
	}

	private Ricezione ricezione(Protocollo protocollo) {
		Ricezione ricezione = new Ricezione("casella");
		ricezione.setProtocollo(protocollo);
		ricezione.setConfigurazione("127.0.0.1", "mario", "segreta");
		// IMAP gets the IMAP port, and any other protocol gets the POP3 port.
		ricezione.setPorta(protocollo == Protocollo.IMAP ? server.getImap().getPort() : server.getPop3().getPort());
		return ricezione;
	}

	private Invio invio(Lettera... lettere) throws MailException {
		Invio invio = new Invio("casella");
		invio.setProtocollo(Protocollo.SMTP);
		// Host only, with no user or password.
		invio.setConfigurazione("127.0.0.1");
		for (Lettera lettera : lettere)
			invio.addLettera(lettera);
		return invio;
	}

	@Test
	public void invioConIntestazioniAllegatiERinvio() throws Exception {
		Lettera html = lettera("Avviso", "<b>Ciao, \u00e0\u00e8\u00ec</b>");
		// Two addresses in one string split on ";" count as two recipients, giving three TO
		// addresses.
		html.addDestinatario("anna@kahuna.it; luca@kahuna.it");
		html.addCC("cc@kahuna.it");
		// The BCC address receives a copy, but no Bcc header is left in the message.
		html.addBCC("nascosto@kahuna.it");
		html.addReply("risposte@kahuna.it");
		// Highest priority becomes X-Priority "1 (Highest)" and X-MSMail-Priority "High", while
		// the second letter keeps "3 (Normal)".
		html.setXPriority(Lettera.XPRIORITY_HIGHEST);
		html.setContetType(Lettera.CONTENT_TYPE_HTML);
		Lettera conAllegato = lettera("Con allegato", "vedi <i>allegato</i>");
		conAllegato.setContetType(Lettera.CONTENT_TYPE_HTML);
		conAllegato.addAllegato(new Allegato(allegato("riga 1, riga 2").getPath()));
		Invio invio = invio(html, conAllegato);

		assertTrue(invio.esegui());
		MimeMessage[] ricevuti = server.getReceivedMessages();
		// one copy for each of the five recipients of the first letter, one for the second
		assertEquals(6, ricevuti.length);
		MimeMessage primo = null, secondo = null;
		// Copies are told apart by subject, so the test does not depend on the order GreenMail
		// stores them.
		for (MimeMessage ricevuto : ricevuti)
			if (ricevuto.getSubject().equals("Avviso"))
				primo = ricevuto;
			else
				secondo = ricevuto;
		assertEquals("Avviso", primo.getSubject());
		assertEquals("mittente@kahuna.it", primo.getFrom()[0].toString());
		assertEquals(3, primo.getRecipients(Message.RecipientType.TO).length);
		assertEquals("cc@kahuna.it", primo.getRecipients(Message.RecipientType.CC)[0].toString());
		assertNull(primo.getHeader("Bcc"));
		assertEquals("risposte@kahuna.it", primo.getReplyTo()[0].toString());
		assertEquals("1 (Highest)", primo.getHeader("X-Priority")[0]);
		assertEquals("High", primo.getHeader("X-MSMail-Priority")[0]);
		assertTrue(primo.getContentType().startsWith("text/html"));
		assertEquals("<b>Ciao, \u00e0\u00e8\u00ec</b>", primo.getContent());

		assertEquals("3 (Normal)", secondo.getHeader("X-Priority")[0]);
		assertEquals("Normal", secondo.getHeader("X-MSMail-Priority")[0]);
		// With an attachment the content is multipart: part 0 is the HTML text, and part 1 is the
		// file, named after its source file.
		Multipart parti = (Multipart) secondo.getContent();
		assertTrue(parti.getBodyPart(0).isMimeType("text/html"));
		assertEquals("vedi <i>allegato</i>", parti.getBodyPart(0).getContent());
		Part parte = parti.getBodyPart(1);
		assertEquals("dati.txt", parte.getFileName());
		assertEquals("riga 1, riga 2", parte.getContent());

		// letters already sent are skipped, unless all are asked for
		assertTrue(invio.esegui());
		assertEquals(6, server.getReceivedMessages().length);
		// TUTTA_LA_POSTA sends both letters again, six more copies, making 12.
		assertTrue(invio.esegui(Invio.TUTTA_LA_POSTA));
		assertEquals(12, server.getReceivedMessages().length);

		// A letter with a null subject fails while the other is sent, going from 12 to 13. esegui
		// then returns false, lists the failed letter and marks it as errata.
		Lettera senzaOggetto = lettera(null, "testo");
		Invio autenticato = invio(senzaOggetto, lettera("Autenticata", "testo"));
		autenticato.setConfigurazione("127.0.0.1", "mario", "segreta");
		assertFalse(autenticato.esegui());
		assertEquals(13, server.getReceivedMessages().length);
		assertEquals(1, autenticato.getLettereNonSpedite().size());
		assertSame(senzaOggetto, autenticato.getLettereNonSpedite().get(0));
		assertTrue(senzaOggetto.isErrata());

		// only an address already in the list is a duplicate
		Lettera simili = new Lettera();
		// "marianna" contains "anna" but is not a duplicate; only the second exact "anna" is
		// dropped.
		simili.addDestinatario("marianna@kahuna.it");
		simili.addDestinatario("anna@kahuna.it");
		simili.addDestinatario("anna@kahuna.it");
		assertEquals("marianna@kahuna.it,anna@kahuna.it", simili.getDestinatario());

		Invio senzaPassword = invio(lettera("Utente", "testo"));
		// A user without a password is refused before sending, with the fixed message below.
		senzaPassword.setUser("mario");
		try {
			senzaPassword.esegui();
			fail("a user without password accepted");
		} catch (MailException e) {
			assertEquals("Se indicati i parametri USER e PASSWORD devono andare in coppia", e.getMessage());
		}

		try {
			// An address with no "@" is refused.
			new Lettera().setMittente("mittente.localhost");
			fail("malformed address accepted");
		} catch (AddressException e) {
			// refused
		}
	}

	/** connections the IMAP server holds, from /proc/net/tcp and tcp6: its port, state 01 (established) */
	private long connessioniImap() throws Exception {
		// /proc/net lists each local address as hex ip:port with a four-digit uppercase port, so
		// ":%04X" matches the end of field 1.
		String porta = String.format(":%04X", server.getImap().getPort());
		long aperte = 0;
		// Up to ten reads 20 ms apart give the server time to see the close, and the last count is
		// returned, 0 as soon as none remain.
		for (int i = 0; i < 10; i++) {
			aperte = 0;
			for (String file : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
				aperte += Files.readAllLines(Paths.get(file)).stream().map(riga -> riga.trim().split("\\s+"))
						.filter(campi -> campi[1].endsWith(porta) && campi[3].equals("01")).count();
			if (aperte == 0)
				break;
			Thread.sleep(20);
		}
		return aperte;
	}

	private void verificaRicezione(Protocollo protocollo) throws Exception {
		Ricezione ricezione = ricezione(protocollo);
		// no_mark downloads without removing anything, so the same two messages stay for the POP3
		// read that follows.
		ricezione.esegui(FlagEsegui.no_mark());
		List<Lettera> lettere = ricezione.getLettere();
		// Letters come back in the order they were sent.
		assertEquals(2, lettere.size());
		Lettera prima = lettere.get(0);
		assertEquals("mittente@kahuna.it", prima.getMittente());
		assertEquals("mario@kahuna.it", prima.getDestinatario());
		assertEquals("Prima", prima.getOggetto());
		assertEquals("testo uno", prima.getTesto());
		Lettera seconda = lettere.get(1);
		assertEquals("testo due", seconda.getTesto());
		assertEquals(2, seconda.numeroAllegati());

		File destinazione = cartella.newFolder(protocollo.toString());
		Allegato dati = seconda.getAllegato(0);
		assertEquals("dati.txt", dati.getFileName());
		assertTrue(dati.salvaSuDisco(destinazione.getPath()));
		assertEquals("contenuto", new String(Files.readAllBytes(new File(destinazione, "dati.txt").toPath()), "UTF-8"));
		try {
			// The second attachment is named "../fuori.txt", so saving must throw and write
			// nothing in the parent folder.
			seconda.getAllegato(1).salvaSuDisco(destinazione.getPath());
			fail("a name that climbs out of the folder accepted");
		} catch (MailException e) {
			assertFalse(new File(destinazione.getParentFile(), "fuori.txt").exists());
		}
		// the mail stays on the server
		assertEquals(2, server.getReceivedMessages().length);
	}

	@Test
	public void ricezioneImapEPop3() throws Exception {
		Lettera seconda = lettera("Seconda", "testo due");
		File file = allegato("contenuto");
		seconda.addAllegato(new Allegato(file.getPath()));
		// The second argument gives the attachment a name different from its source file.
		seconda.addAllegato(new Allegato(file.getPath(), "../fuori.txt"));
		invio(lettera("Prima", "testo uno"), seconda).esegui();

		verificaRicezione(Protocollo.IMAP);
		Ricezione pop3 = ricezione(Protocollo.POP3);
		pop3.esegui(FlagEsegui.no_mark());
		assertEquals("Prima", pop3.getLettere().get(0).getOggetto());
		assertEquals(2, pop3.getLettere().get(1).numeroAllegati());

		// With remove_from_server and true the letters are still returned, and the server is left
		// empty.
		pop3.esegui(FlagEsegui.remove_from_server(), true);
		assertEquals(2, pop3.getLettere().size());
		assertEquals(0, server.getReceivedMessages().length);

		Ricezione senzaPassword = new Ricezione();
		senzaPassword.setProtocollo(Protocollo.IMAP);
		senzaPassword.setHost("127.0.0.1");
		senzaPassword.setUser("mario");
		try {
			// With only a user and no password, the call fails with the fixed message below.
			senzaPassword.esegui(FlagEsegui.no_mark());
			fail("no password accepted");
		} catch (MailException e) {
			assertEquals("Manca un parametro fondamentale: USER e PASSWORD", e.getMessage());
		}

		// a message that cannot be read: the download fails and the connection is closed
		Session sessione = Session.getInstance(new java.util.Properties());
		// The charset name is not a known charset, so reading the text fails during download.
		server.getUserManager().getUser("mario").deliver(new MimeMessage(sessione, new ByteArrayInputStream(
				"From: mittente@kahuna.it\r\nContent-Type: text/plain; charset=nessuno\r\n\r\ntesto\r\n".getBytes("UTF-8"))));
		try {
			ricezione(Protocollo.IMAP).esegui(FlagEsegui.no_mark());
			fail("an unreadable message accepted");
		} catch (MailException e) {
			// Zero established connections shows that Ricezione closed the IMAP connection even
			// though the download failed.
			assertEquals(0, connessioniImap());
		}

		// saving an attachment closes the stream it reads
		boolean[] chiuso = {false};
		Allegato salvato = new Allegato(new DataHandler(new ByteArrayDataSource("x", "text/plain") {
			@Override
			public InputStream getInputStream() throws IOException {
				return new FilterInputStream(super.getInputStream()) {
					@Override
					public void close() {
						chiuso[0] = true;
					}
				};
			}
		}), "x.txt");
		assertTrue(salvato.salvaSuDisco(cartella.newFolder("copia").getPath()));
		assertTrue(chiuso[0]);

		// a forwarded message keeps the letter's own sender, subject and text
		MimeMessage inoltrata = new MimeMessage(sessione);
		inoltrata.setFrom("altro@kahuna.it");
		inoltrata.setSubject("Interna");
		inoltrata.setText("testo interno");
		MimeMultipart parti = new MimeMultipart();
		MimeBodyPart testo = new MimeBodyPart();
		testo.setText("testo esterno");
		parti.addBodyPart(testo);
		MimeBodyPart inoltro = new MimeBodyPart();
		inoltro.setContent(inoltrata, "message/rfc822");
		parti.addBodyPart(inoltro);
		MimeMessage esterna = new MimeMessage(sessione);
		esterna.setFrom("mittente@kahuna.it");
		esterna.setRecipients(Message.RecipientType.TO, "\"Rossi, Mario\" <mario@kahuna.it>, anna@kahuna.it");
		esterna.setSubject("Esterna");
		esterna.setContent(parti);
		esterna.saveChanges();
		Lettera ricevuta = new Lettera();
		ricevuta.recuperaMultipart(esterna);
		assertEquals("mittente@kahuna.it", ricevuta.getMittente());
		assertEquals("Esterna", ricevuta.getOggetto());
		assertEquals("testo esterno", ricevuta.getTesto());
		// a comma inside a quoted name does not split the address
		assertEquals("\"Rossi, Mario\" <mario@kahuna.it>,anna@kahuna.it", ricevuta.getDestinatario());
	}

	@Test
	public void rimozioneSulServerSenzaScaricare() throws Exception {
		invio(lettera("1", "a"), lettera("2", "b"), lettera("3", "c")).esegui();
		Ricezione ricezione = ricezione(Protocollo.IMAP);
		// first_email(2) deletes the first two messages over IMAP, leaving only subject "3".
		ricezione.rimuoviPostaDalServer(FlagRimuovi.first_email(2));
		ricezione.esegui(FlagEsegui.no_mark());
		assertEquals(1, ricezione.getLettere().size());
		assertEquals("3", ricezione.getLettere().get(0).getOggetto());

		// With no flag, every message is removed.
		ricezione.rimuoviPostaDalServer();
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test
	public void cassettaConUnSoloNome() throws Exception {
		// One name serves both Invio and Ricezione, with IMAP and SMTP by default.
		Cassetta cassetta = new Cassetta("ufficio");
		assertEquals("ufficio", cassetta.getNome());
		assertEquals("ufficio", cassetta.invio.getNome());
		assertEquals(Protocollo.IMAP, cassetta.ricezione.getProtocollo());
		assertEquals(Protocollo.SMTP, cassetta.invio.getProtocollo());
		assertEquals(Protocollo.POP3, new Cassetta("ufficio", Protocollo.POP3, Protocollo.SMTP).ricezione.getProtocollo());
		// SMTP for receiving or IMAP for sending is refused with MailException.
		for (Protocollo[] errati : new Protocollo[][] {{Protocollo.SMTP, Protocollo.SMTP}, {Protocollo.IMAP, Protocollo.IMAP}}) {
			try {
				new Cassetta("ufficio", errati[0], errati[1]);
				fail(errati[0] + "/" + errati[1]);
			} catch (MailException e) {
				// refused
			}
		}
	}
}
