package it.velreria.kahuna.batch.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a text file one line at a time and counts the read attempts.
 */
public class Riga
{
	private BufferedReader br = null;
	private String bufferRecord = null;
	long progressivo = 0;
	File file = null;
	
	public Riga()
	{
		
	}

	/**
	 * Copies the current text and counter, and shares the reader and file, so the copy reads on
	 * through the same file.
	 */
	public Riga(Riga riga)
	{
		super();
		bufferRecord = riga.getRecord();
		progressivo = riga.index();
		br = riga.br;
		file = riga.file;
	}
	
	public void open(File file) throws FileNotFoundException, IOException
	{
		this.file = file;
		FileInputStream inputStream = new FileInputStream(file);
		// No charset is passed, so bytes are decoded with the platform default.
		br = new BufferedReader(new InputStreamReader(inputStream));
		progressivo = 0;
	}

	public boolean next() throws IOException
	{
		// At end of file the record becomes null. length() and substring() then fail until another
		// line is set.
		boolean trovata = (bufferRecord = br.readLine()) != null;
		
		// Counts every read, including the one that hits end of file. The first line has index 1;
		// after the last one, index is lines + 1.
		progressivo++;
		
		return trovata;
	}

	public void close()
	{
		// Errors while closing are swallowed, so close() can always be called in cleanup.
		try
		{
			if (br != null)
				br.close();
		}
		catch (Exception e)
		{
			// Nothing to do
		}
	}

	public int length()
	{
		return bufferRecord.length();
	}

	/**
	 * Restituisce il valore del record che indica la posizione del record corrente.
	 * 
	 * @return Indice o progressivo del record
	 */
	public long index()
	{
		return progressivo;
	}

	/**
	 * Restituisce il numero di record, utile in caso di intestazione.
	 * 
	 * @return Numero dei record
	 */
	public long posizione()
	{
		// One ahead of index(), e.g. the first line gives 2.
		return progressivo + 1;
	}

	public String getRecord()
	{
		return bufferRecord;
	}
	
	public void setRecord(String valore)
	{
		bufferRecord = valore;
	}
	
	public String substring(int inizio)
	{
		return bufferRecord.substring(inizio);
	}

	public String substring(int inizio, int fine)
	{
		return bufferRecord.substring(inizio, fine);
	}

	/**
	 * recupera l'oggetto File usato per leggere il file in input
	 * @return
	 */
	public File getFile()
	{
		return file;
	}
	
}
