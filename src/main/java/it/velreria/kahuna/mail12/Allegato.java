package it.velreria.kahuna.mail12;

import it.velreria.kahuna.io.File;
import it.velreria.kahuna.lang.XString;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

/**
 * Permette il trattamento degli allegati dei messaggi di posta elettronica. Permette di scrivere un allegato su disco o
 * di creare un nuovo allegato da inserire in un messaggio da spedire.
 */
public class Allegato extends MailCommon {

	/** Constante per allegato. */
	public static final String ATTACHMENT = "attachment";

	/** Constante per tipo testo html. */
	public static final String TEXT_HTML = "text/html";

	/** Constante per tipo sconosciuto. */
	public static final String ALTRO = "unknown";

	/** Tipo di allegato presente nel messaggio. */
	private String tipo = ATTACHMENT;

	/** Oggetto per gestire il contenuto dell'allegato. */
	private DataHandler oggetto;

	/** Nome dell'allegato. */
	private String nomefile;

	/** Percorso dell'allegato. */
	private String percorso;

	/** Nome dell'allegato alternativo. */
	private String altronome;

	/**
	 * Utilizzato per la creazione di un oggetto allegato relativo ad un file da allegare ad un messaggio di posta
	 * elettronica.
	 * 
	 * @param nomefile
	 *            Il nome del file relativo all'allegato.
	 * 
	 * @throws MailException
	 *             Eccezione in caso di errori nell'oggetto.
	 */
	public Allegato(String nomefile) throws MailException {
		// Without an alternative name, getNome() falls back to the name reported by the data
		// handler.
		this(nomefile, null);
	}

	/**
	 * versione File class di allegato
	 * 
	 * @param file
	 *            oggetto allegato
	 * @throws MailException
	 */
	public Allegato(File file) throws MailException {
		this(file.getAbsolutePath(), null);
	}

	/**
	 * Utilizzato per la creazione di un oggetto allegato relativo ad un file da allegare ad un messaggio di posta
	 * elettronica.
	 * 
	 * @param nomefile
	 *            Il nome del file relativo all'allegato.
	 * @param altronome
	 *            il nome da attribuire all'allegato.
	 * 
	 * @throws MailException
	 *             Eccezione in caso di errori nell'oggetto.
	 */
	public Allegato(String nomefile, String altronome) throws MailException {
		// Any failure while building the data source or handler is rethrown as MailException, so
		// callers see one exception type.
		tipo = ATTACHMENT;
		this.nomefile = nomefile;
		this.altronome = altronome;
		try {
			FileDataSource fds = new FileDataSource(nomefile);
			oggetto = new DataHandler(fds);
		} catch (Exception e) {
			throw new MailException(e);
		}
	}

	/**
	 * Utilizzato per scrivere su disco allegati ricevuti con un messaggio. Si presuppone che il file da scrivere
	 * esistesse nel messaggio originale.
	 * 
	 * @param oggetto
	 *            Oggetto interno che contiene l'allegato.
	 * @param filename
	 *            nome del file dell'allegato.
	 */
	protected Allegato(DataHandler oggetto, String filename) {
		// Received attachments default to the ATTACHMENT type, which is the only type salvaSuDisco
		// will write.
		this(ATTACHMENT, oggetto, filename);
	}

	/**
	 * Utilizzato per scrivere su disco allegati ricevuti con un messaggio. Si presuppone che il file da scrivere
	 * esistesse nel messaggio originale.
	 * 
	 * @param tipo
	 *            tipo di contenuto dell'allegato.
	 * @param oggetto
	 *            Oggetto interno che contiene l'allegato.
	 * @param filename
	 *            nome del file dell'allegato.
	 */
	protected Allegato(String tipo, DataHandler oggetto, String filename) {
		this.oggetto = oggetto;
		this.tipo = tipo;
		this.nomefile = filename;
		// A null name is stored as empty, so getFileName() never returns null for a received
		// attachment built here.
		if (nomefile == null)
			nomefile = "";
	}

	/**
	 * imposta il tipo di allegato.
	 * 
	 * <ul>
	 * <li>importante per gli allegati ricevuti.</li>
	 * <li>attachment: tipo di file come allegato</li>
	 * <li>text/html: tipo di file composto di testo e html</li>
	 * <li>unknown: tipo di file sconosciuto</li>
	 * </ul>
	 * 
	 * @param tipo
	 *            contenuto dell'allegato
	 */
	protected void setTipo(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * ritorna il tipo di contenuto dell'allegato: attachment,text/html,...
	 * 
	 * @return tipo di contenuto dell'allegato
	 * @see #setTipo(String)
	 */
	public String getTipo() {
		return tipo;
	}

	/**
	 * imposta il nome del file relativo all'allegato.
	 * 
	 * @param nomefile
	 *            nome dell'allegato
	 */
	protected void setFileName(String nomefile) {
		this.nomefile = nomefile;
	}

	/**
	 * Ritorna il nome del file relativo a questo allegato. Essendo fruibile per messaggi ricevuti significa impostarne
	 * il nome prima di recuperarlo.
	 * 
	 * @return Il nome del file.
	 * 
	 * @see #setFileName(String)
	 */
	public String getFileName() {
		return nomefile;
	}

	/**
	 * Permette di salvare su disco un allegato ricevuto da un messaggio di posta elettronica. Se non indicato, viene
	 * usato il percorso impostato in precedenza.
	 * 
	 * @param percorso
	 *            path del file sul file system
	 * @return true se il salvataggio ha avuto successo, false se l'allegato non e' di tipo attachment.
	 * 
	 * @throws MailException
	 *             Eccezione in caso di inconsistenze nei dati.
	 */
	public boolean salvaSuDisco(String percorso) throws MailException {
		boolean eof = false;
		// Parts typed text/html or unknown are not written, and the caller gets false rather than
		// an exception.
		if (!tipo.equals(ATTACHMENT))
			return false;

		if (XString.isBlankNull(nomefile))
			throw new MailException("Nome file non indicato o non valido");

		// A blank argument keeps the path set by an earlier call, so repeated saves can reuse one
		// directory.
		if (XString.isNotBlankNull(percorso))
			this.percorso = percorso;

		// Composizione del path
		this.percorso = XString.isNotBlankNull(this.percorso) ? File.rationalizePath(this.percorso)
				: "";
		
		// The file name is appended directly to the directory, so a name holding separators or
		// ".." could point elsewhere. The containment check below rejects that.
		String scaricaFile = this.percorso + nomefile;
		boolean interno;
		try {
			// Canonical paths resolve ".." and links before comparing. With base "/tmp/" and name
			// "../etc/x", the target becomes "/etc/x", which lies outside the base, so the save is
			// refused.
			interno = isDentroPercorso(this.percorso, scaricaFile);
		} catch (IOException e) {
			throw new MailException(e);
		}
		if (!interno)
			throw new MailException("Nome file non indicato o non valido");

		FileOutputStream fileOut = null;
		InputStream inStream = null;
		int byteRead = 0;
		try {
			fileOut = new FileOutputStream(scaricaFile);
			inStream = oggetto.getInputStream();
			// Copies one byte at a time until read() returns -1.
			while (!eof) {
				int c = inStream.read();
				if (c == -1)
					eof = true;
				else {
					fileOut.write(c);
					// The counter only feeds the trace message, so it is updated only when trace
					// is enabled.
					if (log.isTraceEnabled())
						byteRead++;
				}
			}
			fileOut.close();
			if (log.isTraceEnabled())
				log.trace("Scritti su disco " + byteRead + " bytes");
		} catch (Exception e) {
			throw new MailException(e);
		} finally {
			// Both streams are released, whether the copy succeeds or fails.
			try {
				if (fileOut != null)
					fileOut.close();
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Verifica che il file indicato si trovi all'interno del percorso base.
	 * 
	 * @param base
	 *            percorso base (vuoto per la cartella corrente)
	 * @param file
	 *            percorso completo del file
	 * @return true se il file e' contenuto nel percorso base
	 * @throws IOException
	 *             in caso di errori nella risoluzione dei percorsi
	 */
	private static boolean isDentroPercorso(String base, String file) throws IOException {
		// An empty base stands for the current working directory.
		String dir = new java.io.File(base.length() == 0 ? "." : base).getCanonicalFile().getPath();
		// The trailing separator stops sibling prefixes from matching. Without it, base "/tmp/a"
		// would accept "/tmp/ab/x".
		if (!dir.endsWith(java.io.File.separator))
			dir = dir + java.io.File.separator;
		String target = new java.io.File(file).getCanonicalFile().getPath();
		return target.startsWith(dir);
	}

	/**
	 * Ritorna il contenuto dell'allegato.
	 * 
	 * @return Il contenuto dell'allegato.
	 */
	protected DataHandler getDataHandler() {
		return oggetto;
	}

	/**
	 * Ritorna il nome dell'allegato: il nome alternativo se impostato, altrimenti il nome del contenuto.
	 * 
	 * @return Il nome dell'allegato.
	 * 
	 * @see #altronome
	 */
	protected String getNome() {
		// The alternative name, when set, wins over the name held by the data handler.
		return (altronome != null ? altronome : oggetto.getName());
	}

}
