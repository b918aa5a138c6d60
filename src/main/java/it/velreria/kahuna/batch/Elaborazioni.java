package it.velreria.kahuna.batch;

import it.velreria.kahuna.io.File;
import it.velreria.kahuna.io.FilenameFilter;
import it.velreria.kahuna.log.KLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Classe che gestisce l'elenco di file gestiti dalla procedura<br><br>
 *
 *
 */
public class Elaborazioni {
	/**
	 * One logger per concrete class, so subclasses log under their own name.
	 */
	KLogger log = KLogger.getLogger(getClass());
	
	/**
	 * Joined to file names by plain concatenation, so it must end with a separator, e.g. "/in/" +
	 * "a.txt".
	 */
	String pathLettura;
	/**
	 * Also joined by concatenation, e.g. "/out/" + "a.txt" gives "/out/a.txt".
	 */
	String pathScrittura;

	/** Lista di file da elaborare */
	List<File> listaElaborazioni = new ArrayList<File>();

	/** Puntatore di elemento all'interno della lista di file da elaborare */
	int prg = -1;
	
	/**
	 * Once true, the directory is never read again, so later getList calls return the cached list
	 * whatever filter they pass.
	 */
	boolean bCaricato = false;


	/**
	 * Costruttore, richiede il path di lettura (dove si trovano i file da elaborare
	 * il path di scrittura (dove verrannno spostati i file elaborati)
 	 * @param pathLettura
	 * @param pathScrittura
	 */
	public Elaborazioni(String pathLettura, String pathScrittura)
	{
		this.pathLettura = pathLettura;
		this.pathScrittura = pathScrittura;
	}


	/**
	 * Restituisce in elenco di file da trattare, effettuando una lettura del
	 * contenuto del direttorio
	 * 
	 * @return lista di elementi di tipo it.velreria.kahuna.io.File
	 */
	public List<File> getList()
	{
		return getList(null, null);
	}

	/**
	 * Restituisce in elenco di file da trattare che rispettano il filtro, effettuando una lettura del
	 * contenuto del direttorio, applicando il filtro richiesto  
	 * @return List di elementi di tipo <code>File</code> (estensione di java.io.File)
	 */
	public List<File> getList(FilenameFilter filtroN)
	{
		return getList(filtroN, null);
	}

	/**
	 * Restituisce in elenco di file da trattare che rispettano il filtro, effettuando una lettura del
	 * contenuto del direttorio, applicando il filtro richiesto  
	 * @return List di elementi di tipo it.velreria.kahuna.io.File
	 */
	public List<File> getList(java.io.FilenameFilter filtroJ)
	{
		return getList(null, filtroJ);
	}

	/**
	 * Reads the directory only until a load succeeds. filtroN wins over filtroJ when both are
	 * given. Only regular files are listed, sorted by path.
	 */
	private List<File> getList(FilenameFilter filtroN, java.io.FilenameFilter filtroJ)
	{
		if (!bCaricato)
		{
			if (filtroN != null)
				listaElaborazioni = File.dir(pathLettura, filtroN, true);
			else if (filtroJ != null)
				listaElaborazioni = File.dir(pathLettura, filtroJ, true);
			else 
				listaElaborazioni = File.dir(pathLettura, true);
						
			// Stays false when the directory is missing or cannot be listed, so the next call
			// reads it again.
			bCaricato = (listaElaborazioni != null);
			if (!bCaricato)
				listaElaborazioni = new ArrayList<File>();

			if (listaElaborazioni.size() == 0)
				log.info("> Nessun file da elaborare");
			if (listaElaborazioni.size() > 0)
				log.info("> "+listaElaborazioni.size()+" file da elaborare");
		}
		return listaElaborazioni;
	}


	/**
	 * restituisce l'elemento <code>File</code> relativo all'elemento the sta
	 * in elaborazione in quel momento
	 * 
	 * @return it.velreria.kahuna.io.File
	 */
	public File getFile()
	{
		// lista vuota
		if (this.listaElaborazioni.isEmpty())
			return null;
		
		// indice non esistente
		if (this.listaElaborazioni.size() <= this.prg)
			return null;

		// indice non valido
		if (this.prg < 0)
			return null;
		
		// Reached only when 0 <= prg < size.
		return this.listaElaborazioni.get(this.prg);
	}

	/**
	 * Passa all'elemento successivo da elaborare
	 * 
	 * @return true se c'e' un ulteriore file da elaborare, altrimenti viene
	 *         restituito false
	 */
	public boolean next()
	{
		// Advances before the checks, so every call moves on by one, even on an empty list or past
		// the end. Once past the end, getFile and getName return null.
		this.prg++;

		// lista vuota
		if (this.listaElaborazioni.isEmpty())
			return false;
		
		// indice non esistente
		if (this.listaElaborazioni.size() <= this.prg)
			return false;

		// The position is logged 1-based, while getIndex is 0-based.
		log.info("Elaborazione del file "+ this.getPathName() + " - n."+(this.getIndex()+1));

		return true;
	}

	/**
	 * Restituisce il nome del file che e' in elaborazione in quel momento
	 * 
	 * @return Name of the file
	 */
	public String getName()
	{
		// lista vuota
		if (this.listaElaborazioni.isEmpty())
			return null;
		
		// indice non esistente
		if (this.listaElaborazioni.size() <= this.prg)
			return null;

		// indice non valido
		if (this.prg < 0)
			return null;
		
		return this.listaElaborazioni.get(this.prg).getName();
	}

	/**
	 * Restituisce il path del file in elaborazione
	 * 
	 * @return Path-Name of the file
	 */
	public String getPathName()
	{
		// Assumes pathLettura ends with a separator.
		return pathLettura+getName();
	}

	/**
	 * Sposta il file di cui è in corso l'elaborazione dalla cartella di lettura alla cartella di scrittura
	 *  
	 * @return true se il file è stato spostato, altrimenti viene restituito false
	 */
	public boolean renameTo()
	{
		// lista vuota
		if (this.listaElaborazioni.isEmpty())
			return false;
		
		// indice non esistente
		if (this.listaElaborazioni.size() <= this.prg)
			return false;

		// indice non valido
		if (this.prg < 0)
			return false;
		
		
		// After the rename attempt this entry is replaced by the destination path, whether or not
		// the rename succeeded. The return value tells which.
		File oldFile = listaElaborazioni.get(prg);
		boolean bOk = false;
		
		try
		{
			File newFile = new File(this.pathScrittura + oldFile.getName());
			// java.io.File.renameTo reports most failures by returning false, not by throwing.
			bOk = oldFile.renameTo(newFile);
			listaElaborazioni.remove(prg);
			listaElaborazioni.add(prg, newFile);
			if (bOk)
				log.debug("File spostato in " + newFile.getPath());
			else
				log.error("Errore in spostamento file "+oldFile.getName(), null);
		}
		catch (Exception e)
		{
			log.error("Errore in spostamento file "+oldFile.getName(), e);
			return false;
		}
		return bOk;
	}

	/**
	 * Restituisce l'indice del file in elaborazione
	 * 
	 * @return indice dell'elemento corrente
	 */
	public int getIndex()
	{
		// Starts at -1 before the first next(). Equals size() once next() has returned false.
		return this.prg;
	}

	/**
	 * Sposta il file di cui è in corso l'elaborazione dalla cartella di lettura alla cartella di scrittura
	 * ma crea una dataTime di Protezione (per evitare doppioni )
	 * @return true se lo spostamento non ha generato eccezioni, altrimenti viene restituito false
	 */
	public boolean renameToProtected()
	{
		// The suffix is a dot followed by 14 digits, year down to seconds. It is appended after
		// the full file name.
		SimpleDateFormat df = new SimpleDateFormat(".yyyyMMddHHmmss");
		return renameToProtected(df);
	}
	
	/**
	 * Sposta il file di cui è in corso l'elaborazione dalla cartella di lettura alla cartella di scrittura
	 * ma crea una dataTime di Protezione (per evitare doppioni )
	 * con il formato dato dall'oggetto {@link SimpleDateFormat}
	 * @return true se lo spostamento non ha generato eccezioni, altrimenti viene restituito false
	 */
	public boolean renameToProtected(SimpleDateFormat df)
	{
		// lista vuota
		if (this.listaElaborazioni.isEmpty())
			return false;
		
		// indice non esistente
		if (this.listaElaborazioni.size() <= this.prg)
			return false;

		// indice non valido
		if (this.prg < 0)
			return false;
		
		
		File oldFile = listaElaborazioni.get(prg);
		
		try
		{
			// A null format falls back to the same default pattern.
			if (df == null)
				df = new SimpleDateFormat(".yyyyMMddHHmmss");
			// Only the current instant is taken from the calendar. Digits follow df's own time
			// zone.
			String protezione = df.format(Calendar.getInstance(Locale.ITALY).getTime());
			// For example "a.txt" becomes "/out/a.txt" plus the suffix. Two moves of the same name
			// within one second produce the same target.
			File newFile = new File(this.pathScrittura + oldFile.getName() + protezione);
			// The boolean result is not checked. True only means no exception was thrown, as the
			// method's doc says.
			oldFile.renameTo(newFile);
			this.listaElaborazioni.remove(prg);
			this.listaElaborazioni.add(prg, newFile);
			log.debug("File rinominato/spostato in " + newFile.getPath());
			return true;
		}
		catch (Exception e)
		{
			log.error("Errore in spostamento file "+oldFile.getName(), e);
			return false;
		}
		
	}
	
}
