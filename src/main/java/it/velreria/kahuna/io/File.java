package it.velreria.kahuna.io;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.util.CalendarUTC;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Overload della classe File di default disponibile in java.io
 */
public class File extends java.io.File {
	
	/**
	 * Wrapper of java.io.File superclass constructor
	 * 
	 * @param file
	 */
	public File(java.io.File file) {
		super(file, "");
	}

	/**
	 * Wrapper of java.io.File superclass constructor
	 * 
	 * @param pathname
	 * @see {@link java.io.File}
	 */
	public File(String pathname) {
		super(pathname);
	}

	/**
	 * Wrapper of java.io.File superclass constructor
	 * 
	 * @param parent
	 * @param child
	 * @see {@link java.io.File}
	 */
	public File(String parent, String child) {
		super(parent, child);
	}

	/**
	 * Wrapper of java.io.File superclass constructor
	 * 
	 * @param parent
	 * @param child
	 * @see {@link java.io.File}
	 */
	public File(java.io.File parent, String child) {
		super(parent, child);
	}

	/**
	 * Wrapper of java.io.File superclass constructor
	 * 
	 * @param uri
	 * @see {@link java.io.File}
	 */
	public File(URI uri) {
		super(uri);
	}

	
	/**
	 * Questa funzione cancella i file più vecchi di un tot di giorni
	 * @param percorso
	 * @param giorni
	 */
	public static List<String> flush(String percorso, int giorni, String filtro)
	{
		// giorni<=0 non serve a nulla
		if (giorni <= 0)
			return null;
		
		// se c'e' un filtro lo creo
		FilenameFilter filter = null;
		if (filtro != null)
			filter = new FilenameFilter(filtro);

		// Apro il direttorio
		File dirLettura = new File(percorso);
		java.io.File[] fileLettura = filter == null ? dirLettura.listFiles() : dirLettura.listFiles(filter);
		if (fileLettura == null)
			return null;
		
		// Stabilisco la data limite sottraendo i giorni corrispondenti
		CalendarUTC limite = new CalendarUTC();
		// The cut-off is the same time of day, giorni calendar days back.
		limite.add(Calendar.DATE, -giorni);
		List<String> cancellati = new ArrayList<String>();
		
		if (fileLettura != null) 
		{
			// Sorts by java.io.File's natural order, so files are handled in path order.
			Arrays.sort(fileLettura);
			for (int i=0; i < fileLettura.length; i++)
			{
				File elementoFile = new File(fileLettura[i]);
				
				// Se si tratta di un direttorio lo ignoro
				if (elementoFile.isFile())
				{
					java.util.Date data = new java.util.Date(elementoFile.lastModified());
					if (data.before(limite.getTime()))
					{
						// Only a file that is really deleted is reported.
						if (elementoFile.delete())
							cancellati.add(elementoFile.getName());
					}
				}
			}
			return cancellati;
		}
		else
			return cancellati;
	}

	/**
	 * Copy the file to the dest by using FileChannel
	 * @param dest
	 * @return true when the copy completes
	 * @throws IOException 
	 */
	public boolean copyTo(File dest) throws IOException
	{
		return copy(this, dest);
	}
	
	/**
	 * Copy the file to the dest copying by FileChannel
	 * @param pathTarget pathCompleto destinazione
	 * @return il file di destinazione
	 * @throws IOException
	 */
	public File copyTo(String pathTarget) throws IOException
	{
		File dest = new File(pathTarget);
		// copy either returns true or throws, so this returns dest or throws.
		return copy(this, dest) ? dest : null;
	}
	
	/**
	 * Copy the file src to the dest copying by FileChannel
	 * @param src
	 * @param dest
	 * @return true when the copy completes
	 * @throws IOException 
	 */
	public static boolean copy(File src, File dest) throws IOException
	{
		
		// if file exists, delete it
		if (dest.exists()) {
			// An existing target is removed first. If it cannot be removed, nothing is copied.
			if (!dest.delete())
				throw new IOException("Errore in cancellazione file '" + dest.getAbsolutePath()+"'");
		}
		
		// Create channel on the source
		FileChannel srcChannel = null;

		// Create channel on the destination
		FileChannel dstChannel = null;
		
		try
		{
			srcChannel = new FileInputStream(src).getChannel();
			dstChannel = new FileOutputStream(dest).getChannel();
			
			// Copy file contents from source to destination: one call may move fewer bytes than
			// asked (about 2 GB at most), so it goes on from where the last one stopped
			long copiati = 0;
			while (copiati < srcChannel.size())
				copiati += srcChannel.transferTo(copiati, srcChannel.size() - copiati, dstChannel);
		}
		finally
		{
			// The nested finally closes the destination channel even if closing the source throws.
			try
			{
				if (srcChannel != null)
					srcChannel.close();
			}
			finally
			{
				if (dstChannel != null)
					dstChannel.close();
			}
		}
		return true;
	}
	
	/**
	 * Legge il contenuto del direttorio iniziale
	 * @return elenco di fila file
	 */
	public static List<File> dir(String percorso, boolean solofile)
	{
		return dir(percorso, null, null, solofile);
	}

	
	/**
	 * Legge il contenuto del direttorio iniziale
	 * @return elenco di fila file
	 */
	public static List<File> dir(String percorso, java.io.FilenameFilter filtro, boolean solofile)
	{
		return dir(percorso, null, filtro, solofile);
	}

	public static List<File> dir(String percorso, FilenameFilter filtro, boolean solofile)
	{
		return dir(percorso, filtro, null, solofile);
	}

	public List<File> dir(java.io.FilenameFilter filtro, boolean solofile)
	{
		return dir(getAbsolutePath(), null, filtro, solofile);
	}

	public List<File> dir(FilenameFilter filtro, boolean solofile)
	{
		return dir(getAbsolutePath(), filtro, null, solofile);
	}

	public List<File> dir(boolean solofile)
	{
		return dir(getAbsolutePath(), null, null, solofile);
	}

	/**
	 * Returns null when the directory is missing or cannot be listed. filtroN wins over filtroJ.
	 * Entries are sorted by path. When solofile is true, directories are dropped.
	 */
	private static List<File> dir(String percorso, FilenameFilter filtroN, java.io.FilenameFilter filtroJ, boolean solofile)
	{
		// Apro il direttorio
		File dirLettura = new File(percorso);
		if (!dirLettura.exists())
			return null;
		
		java.io.File[] fileLettura = null;
		if (filtroN != null)
			fileLettura = dirLettura.listFiles(filtroN);
		else if (filtroJ != null)
			fileLettura = dirLettura.listFiles(filtroJ);
		else 
			fileLettura = dirLettura.listFiles();
		
		if (fileLettura == null)
			return null;

		List<File> lista = new ArrayList<File>();
		Arrays.sort(fileLettura);
		for (int i=0; i < fileLettura.length; i++)
		{
			// Wraps each entry so callers get this File subclass.
			File elemento = new File(fileLettura[i]);
			if ((elemento.isFile()) || (solofile==false))
				lista.add(elemento);
		}
		return lista;
	}

	/**
	 * Verifica se il path indicato esiste ed eventualmente lo crea
	 * @return
	 */
	public boolean existsCreate()
	{
		// verifico se esiste un file con il path indicato
		if (super.exists())
			return true;
		
		// senza parent provo a creare direttamente l'oggetto
		if (this.getParent() == null)
			return super.mkdir();
		
		File padre = new File(this.getParent());

		if (padre.existsCreate())
		{
			// se esiste il parent (padre) provo a creare l'oggetto
			return super.mkdir();
		}
		else
			return false;
	}
	
	/**
	 * Same as getExtension: the lowercased text after the last dot, e.g. "x.TAR.GZ" gives "gz".
	 * With no dot it returns "".
	 */
	public static String getEstenzione(String nomefile)
	{
		int i = nomefile.lastIndexOf(".");
		if (i >= 0)
			return nomefile.substring(i + 1).toLowerCase();
		return "";
	}
	
	/**
	 * Restituisce l'estenzione del file (minuscola)
	 * @param filename
	 * @return l'estenzione del file fornito
	 */
	public static String getExtension(String filename)
	{
		int i = filename.lastIndexOf(".");
		if (i >= 0)
			return filename.substring(i + 1).toLowerCase();
		return "";
	}

	/**
	 * Restituisce l'estenzione dell'oggetto file (minuscola)
	 * @return l'estenzione del file dell'oggetto istanziato
	 */
	public String getExtension()
	{
		return File.getExtension(getName());
	}
	
	/**
	 * Estrae il nome del file dell'oggetto istanziato senza path ed estenzione
	 * @return
	 */
	public String getNameAlone()
	{
		return File.getNameAlone(getName());
	}
	
	/**
	 * Estrae dal nome file il nome del file senza path ed estenzione
	 * @param filename
	 * @return
	 */
	public static String getNameAlone(String filename)
	{
		// With no dot this returns the name itself. "a.b.txt" gives "a.b".
		int i = filename.lastIndexOf(".");
		if (i >= 0)
			return filename.substring(0, i);
		return filename;
	}
	
	/**
	 * cambia l'estenzione del file inserendo il nuovo suffisso
	 * @param file
	 * @param formato
	 * @return
	 */
	public static File changeExtension(File file, String formato)
	{
		// Cuts the extension but keeps the dot: "/d/a.txt" becomes "/d/a." + "zip". Without a dot,
		// formato is appended directly, e.g. "/d/readme" becomes "/d/readmezip".
		int lunghezza = file.getPath().length()-file.getExtension().length();
		return new File(file.getPath().substring(0, lunghezza)+formato);
	}

	/**
	 * Converte i backslash in slash (se il separatore di sistema è \), elimina i doppi slash
	 * e aggiunge lo slash finale
	 * @param valore
	 * @return
	 */
	public static String rationalizePath(String valore)
	{
		// Null gives null. Otherwise, on Windows for example, " C:\dati\in " becomes
		// "C:/dati/in/".
		if (valore==null)
			return null;
		
		// Elimino gli spazi a sinistra e a destra
		valore = valore.trim();
		
		// Se il separatore è \ viene sostituito da /
		if (java.io.File.separator.equals("\\"))
			valore = XString.replaceAll(valore, "\\", "/");
		// viene sostituito di doppio slash con uno singolo
		valore = XString.replaceAll(valore, "//", "/");
		// Aggiungo il finale slash se non ce l'ha
		return (valore.endsWith("/")) ? valore : valore+"/";
	}
	
	public static void checkMkdirs(String cartella)
	{
		File cerca = new File(cartella);
		// The result of mkdirs is not checked.
		if (!cerca.exists())
			cerca.mkdirs();
	}
	
	public static List<String> archive(String percorso, int giorni, String filtro) throws Exception
	{
		// giorni<=0 non serve a nulla
		if (giorni <= 0)
			return null;

		// se c'e' un filtro lo creo
		FilenameFilter filter = null;
		if (filtro != null)
			filter = new FilenameFilter(filtro);

		// Apro il direttorio
		File dirLettura = new File(percorso);
		java.io.File[] fileLettura = filter == null ? dirLettura.listFiles() : dirLettura.listFiles(filter);
		if (fileLettura == null)
			return null;

		// Stabilisco la data limite sottraendo i giorni corrispondenti
		CalendarUTC giorno = new CalendarUTC();
		giorno.add(Calendar.DATE, -giorni);
		List<String> archiviati = new ArrayList<String>();

		if (fileLettura != null) 
		{
			Arrays.sort(fileLettura);
			for (int i=0; i < fileLettura.length; i++)
			{
				File elementoFile = new File(fileLettura[i]);

				// Se si tratta di un direttorio lo ignoro; un file il cui zip c'e' gia' (un archivio
				// precedente, o un file con lo stesso nome e altra estensione) resta com'e'
				if (elementoFile.isFile() && !File.changeExtension(elementoFile, "zip").exists())
				{
					java.util.Date data = new java.util.Date(elementoFile.lastModified());
					if (data.before(giorno.getTime()))
					{
						archiviati.add(elementoFile.getName());
						elementoFile.zip(true);
					}
				}
			}
			return archiviati;
		}
		else
			return archiviati;
	}

	public void zip(boolean deletesource) throws Exception
	{
		// The zip sits beside the source with the extension replaced. "a.log" and "a.txt" both map
		// to "a.zip", so the later one replaces the earlier.
		File outputFile = File.changeExtension(this, "zip");
		if (outputFile.exists())
			outputFile.delete();

		byte[] buf = new byte[1024];
		int len;
		ZipOutputStream out = null;
		FileInputStream in = null;
		
        try {
            out = new ZipOutputStream(new FileOutputStream(outputFile));
            in = new FileInputStream(this);
            // The entry holds only the file name, without directories.
            out.putNextEntry(new ZipEntry(this.getName()));
            while ((len = in.read(buf)) > 0) 
                out.write(buf, 0, len);
            out.closeEntry();
        } catch (Exception e) {
			// Any failure is rethrown with the zip path for context.
			throw new Exception("Error compacting file '" + outputFile.getAbsolutePath()+"'", e);
        } finally {
        	if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					throw new Exception("Error closing file '" + outputFile.getAbsolutePath()+"'", e);
				}

			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					throw new Exception("Error closing file '" + this.getAbsolutePath()+"'", e);
				}
        } 

        // The source is deleted only once a zip file exists.
        if (deletesource)
        	if (outputFile.exists())
        		if (exists())
        			delete();
	}
	
}
