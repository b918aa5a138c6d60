/*
 * Reads fixed-width text lines and extracts or overwrites fields whose column positions are looked
 * up by key in a ParserMap. The constructor copies the given Riga: the reader is shared, but the
 * current line text here is separate. So next advances that shared reader and refreshes only this
 * copy's text. valueOf checks a key's positions against the current line and maps them to string
 * columns; valueOfTrim and replace build on it, and replace edits only this copy's line.
 */
package it.velreria.kahuna.batch.file;

import it.velreria.kahuna.lang.XString;

import java.io.IOException;

public class ParserRiga
{
	Riga riga = null;
	ParserMap parserMap = null;

	public ParserRiga(Riga riga, ParserMap parserMap)
	{
		this.riga = new Riga(riga);
		this.parserMap = parserMap;
	}

	public boolean next() throws IOException
	{
		return riga.next();
	}

	public Riga getRiga()
	{
		return riga;
	}

	public ParserMap getParserMap()
	{
		return parserMap;
	}

	/**
	 * Positions are counted from the map's base, and the end is exclusive. With base 1, start 5
	 * and end 9, the result is substring(4, 8), which is four characters. A start equal to the end
	 * is rejected. A start just past the last character passes only when the end is null, and then
	 * yields an empty string. A null end takes everything up to the end of the line.
	 */
	public String valueOf(String chiave) throws ParserException 
	{
		Integer inizio = parserMap.getInizio(chiave);
		Integer fine = parserMap.getFine(chiave);

		// indice di inizio nullo
		if (inizio == null)
			throw new ParserException("Inizio nullo", chiave);
		
		if (inizio.equals(fine))
			throw new ParserException("Inizio uguale a fine: "+inizio+"="+fine, chiave);
		
		if (inizio < parserMap.getBase())
			throw new ParserException("Inizio non valido: "+inizio+">"+parserMap.getBase(), chiave);
		
		// indice di inizio dopo la fine del record
		int colonnaInizio = inizio - parserMap.getBase();
		if (colonnaInizio > riga.getRecord().length())
			throw new ParserException("Inizio oltre lunghezza record: "+inizio+"<"+riga.getRecord().length(), chiave);

		// se l'indice di fine e' presente
		int colonnaFine;
		if (fine != null)
		{
			if (inizio.compareTo(fine) > 0)
				throw new ParserException("Inizio e fine invertiti: "+inizio+"<"+fine, chiave);
			
			colonnaFine = fine - parserMap.getBase();
			if (colonnaFine > riga.getRecord().length())
				throw new ParserException("Fine oltre lunghezza record: "+fine+"<"+riga.getRecord().length(), chiave);
			
			if (fine < parserMap.getBase())
				throw new ParserException("Fine non valida: "+fine+">"+parserMap.getBase(), chiave);
			
			return riga.getRecord().substring(colonnaInizio, colonnaFine);
		}
		else
			return riga.getRecord().substring(colonnaInizio);
	}

	public String valueOfTrim(String chiave) throws ParserException 
	{
		if (valueOf(chiave) != null)
		{
			String s = valueOf(chiave).trim();
			// A field holding only spaces counts as absent and comes back as null.
			return s.equals("") ? null : s;
		}
		return null;
	}

	public boolean replace(String chiave, String valore) throws ParserException
	{
		if (valore == null)
			return false;
		
		String result = valueOf(chiave);

		if (result == null)
			return false;
		
		// A value longer than the field is refused. A value identical to the field leaves the line
		// untouched but still returns true.
		if (valore.length() > result.length())
			return false;
		
		if (!valore.equals(result))
		{
			if (valore.length() < result.length())
				valore = XString.fillerSpaceRight(valore, result.length());
			
			// Same columns as valueOf: map positions less the base.
			int inizio = parserMap.getInizio(chiave) - parserMap.getBase();
			Integer fine = parserMap.getFine(chiave);
	
			// Keeps the text before the field and, when there is an end, the text after it around
			// the new value. With no end, the value becomes the rest of the line.
			if (fine != null)
				riga.setRecord(riga.getRecord().substring(0, inizio) + valore + riga.getRecord().substring(fine - parserMap.getBase()));
			else
				riga.setRecord(riga.getRecord().substring(0, inizio) + valore);
		}
		
		return true;
	}

	
	/**
	 * restituisce false se la lunghezza della riga è inferiore alla lunghezza del tracciato 
	 * 
	 * @return
	 */
	public boolean isLengthEnough()
	{
		// A line exactly as long as the map's getLength passes.
		if (riga.length() >= parserMap.getLength())
			return true;
		
		return false;
	}
}
