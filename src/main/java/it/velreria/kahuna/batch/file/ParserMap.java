package it.velreria.kahuna.batch.file;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracciato di un record a lunghezza fissa: per ogni chiave la posizione di inizio e di
 * fine (esclusa, null fino a fine record), contate a partire da base.
 */
public class ParserMap
{
	private int base;
	private Map<String, Integer[]> campi = new HashMap<String, Integer[]>();

	public ParserMap(int base)
	{
		this.base = base;
	}

	public void add(String chiave, Integer inizio, Integer fine)
	{
		campi.put(chiave, new Integer[] {inizio, fine});
	}

	public Integer getInizio(String chiave)
	{
		Integer[] campo = campi.get(chiave);
		return (campo != null) ? campo[0] : null;
	}

	public Integer getFine(String chiave)
	{
		Integer[] campo = campi.get(chiave);
		return (campo != null) ? campo[1] : null;
	}

	public int getBase()
	{
		return base;
	}

	/**
	 * Lunghezza del record richiesta dal tracciato: la posizione maggiore, meno la base.
	 */
	public int getLength()
	{
		int massimo = base;
		for (Integer[] campo : campi.values())
			for (Integer posizione : campo)
				if (posizione != null && posizione > massimo)
					massimo = posizione;
		return massimo - base;
	}
}
