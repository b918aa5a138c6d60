package it.velreria.kahuna.util;

/** Cifratore di stringhe, per l'occultamento di nomi di utente e password.
 */
public
class C007 implements Codec {

	/// FINAL ATTRIBUTES
	// Numeri fissi che determinano il metodo del metodo loopCript
	// Indirizzo scuro->chiaro o chiaro->scuro
	private static final int OPE_Chiaro2Scuro = 0;
  
	private static final int OPE_Scuro2Chiaro = 1;

	private static final int MAX_MATRICE = 92; // Non modificare !!

	// STATIC ATTRIBUTES
	// Array di base
	private static char VETTORE_BASE[];


	// Matrice di cifratura
	private static char MATRICE_BASE[][] = new char[ MAX_MATRICE ][ MAX_MATRICE ];
	private static final char GAP_INIZIALE = 33;
	private static boolean bgCaricato;

	// Stringa che compone la chiave base.
	private static final String CRIPTA_BASE = "PLACEHOLDER_CHIAVE_BASE";

	// Stringa che compone la chiave
	private String      sParolaBase = CRIPTA_BASE;

	// Numero di ripetizioni della cifratura
	private int         nCiclo = 1;



	// FINAL METHODS
	// PUBLIC

	/** Costruttore
	 */
	public
	C007() {
		if (! bgCaricato)
		{
			VETTORE_BASE = new char[MAX_MATRICE];
			VETTORE_BASE[0] = GAP_INIZIALE;

			for (int i=1; i< VETTORE_BASE.length; i++)
			{
				char carattere = (char) ( VETTORE_BASE[i-1] + 1 );
				if ( carattere == (char)32 || carattere == (char)34 ||
					carattere == (char)39 )
					carattere++;
				VETTORE_BASE[i] = carattere;             
			}

			for (int i = 0; i < MAX_MATRICE; i++   )
			{
				System.arraycopy( VETTORE_BASE, i, MATRICE_BASE[i], 0,
					MAX_MATRICE - i      );
				System.arraycopy( VETTORE_BASE, 0, MATRICE_BASE[i], MAX_MATRICE - i,
					i                    );
			}
			bgCaricato = true;
		}

	}


	/** Overload del costruttore di default per impostare inmmediatamente la chiave.
	 */
	public
	C007(String chiave) {
		this();
		setChiave(chiave);
	}

  
	/** Overload del costruttore di default per impostare inmmediatamente la chiave e il ciclo.
	 */
	public
	C007(String chiave, int ciclo) {
		this();
		setChiave(chiave);    
		setCiclo(ciclo);    
	}

  
	/** Inserisce la chiave, se il valore passato e' lungo 5 o meno rimette quella d'origine.
	 */
	public
	void setChiave(String valore) {    
		if (valore.length() <= 5) 
			this.sParolaBase = CRIPTA_BASE;
		else
			this.sParolaBase = valore;
	}


	/** Restuisce la chiave impostata.
	 */
	public String getChiave() {    
		return this.sParolaBase;
	}


	/** Inserisce il ciclo, se il valore passato e' zero o minore rimette il valore di default 1
	 */
	public
	void setCiclo(int valore) {    
		if (valore <= 0) 
			this.nCiclo = 1;
		else
			this.nCiclo = valore;
	}


	/** Restuisce il ciclo impostato.
	 */
	public
	int getCiclo() {    
		return this.nCiclo;
	}


	/** Metodo per cifrare una striga.
	 * inChiaro = stringa non cifrata
	 */
	public String codifica(String inChiaro) {
		if (inChiaro == null) 
			return null;

		String sAppoggio = inChiaro;
		for (int i = 0; i < this.nCiclo; i++) 
		{
			sAppoggio = this.loopCript(C007.OPE_Chiaro2Scuro, i, sAppoggio);
		}
	    return sAppoggio;
	}


	/** Metodo per cifrare una striga con la chiave.
	 * inChiaro = stringa non cifrata
	 * chiave   = chiave di cifratura
	 */
	public String codifica(String inChiaro, String chiave) {
		this.setChiave(chiave);
		return codifica(inChiaro);
	}


	/** Metodo per cifrare una striga con la chiave e il ciclo.
	 * inChiaro = stringa non cifrata
	 * chiave   = chiave di cifratura
	 * ciclo    = ciclo di ripetizione
	 */
	public String codifica(String inChiaro, String chiave, int ciclo) {
		this.setChiave(chiave);
		this.setCiclo(ciclo);
		return codifica(inChiaro);
	}

  
	/**
	 * Metodo per decifrare una striga.
	 * inScuro = stringa cifrata
	 */
	public String decodifica(String inScuro) {
		if (inScuro == null) 
			return null;

		String sAppoggio = inScuro;
		for (int i = 0; i < this.nCiclo; i++) 
		{
			sAppoggio = this.loopCript(C007.OPE_Scuro2Chiaro, i, sAppoggio);
		}
	    return sAppoggio;
	}

	/**
	 * Metodo per decifrare una striga con la chiave.
	 * inScuro  = stringa cifrata
	 * chiave   = chiave di cifratura
	 */
	public String decodifica(String inScuro, String chiave) {
		this.setChiave(chiave);
		return decodifica(inScuro);
	}
  
	/**
	 * Metodo per decifrare una striga con la chiave e il ciclo.
	 * inScuro  = stringa cifrata
	 * chiave   = chiave di cifratura
	 * ciclo    = ciclo di ripetizione
	 */
	public String decodifica(String inScuro, String chiave, int ciclo) {
		this.setChiave(chiave);
		this.setCiclo(ciclo);
		return decodifica(inScuro);
	}

  
	/**
	* Metodo che cifra e decifra, eseguendo un passo del loop di cifratura.
	*/
	private
	String loopCript(int azione, int ciclo, String messaggio) {
		String sParolaChiara = "";
		String sParolaScura = "";
		if (azione == OPE_Chiaro2Scuro)
			sParolaChiara = messaggio;
		else if (azione == OPE_Scuro2Chiaro)
			sParolaScura = messaggio;
		
		// Chiave ripetuta fino a coprire la lunghezza del messaggio
		String parola = "";
		while (parola.length() < messaggio.length())
			parola += sParolaBase + Integer.toString(ciclo).trim();

		// Cifrazione
		if (azione == OPE_Chiaro2Scuro)
			for (int i = 0; i < messaggio.length(); i++)
			{
				int colonna = parola.charAt(i) - GAP_INIZIALE;
				int riga = 0;
				char chiaro = sParolaChiara.charAt(i);
				// a pass after the first reads the previous dark text by position (character - GAP_INIZIALE)
				if (ciclo > 0)
					chiaro = VETTORE_BASE[chiaro - GAP_INIZIALE];
				while (MATRICE_BASE[riga][colonna] != chiaro)
					riga++;
				sParolaScura += (char) (GAP_INIZIALE + riga);
			}

			// Decifrazione
		else if (azione == OPE_Scuro2Chiaro)
		{
			String vettore = getVettoreBase();
			for (int i = 0; i < messaggio.length(); i++)
			{
				int colonna = parola.charAt(i) - GAP_INIZIALE;
				int riga = sParolaScura.charAt(i) - GAP_INIZIALE;
				try {
					char chiaro = MATRICE_BASE[riga][colonna];
					// every pass but the last gives back positions, as the encoding pass wrote them
					sParolaChiara += (ciclo < nCiclo - 1) ? (char) (GAP_INIZIALE + vettore.indexOf(chiaro)) : chiaro;
				} catch(Exception e) {
					return "";
				}
			}
		}

		// Chiusura
		if (azione == OPE_Chiaro2Scuro)
			return sParolaScura;
		else if (azione == OPE_Scuro2Chiaro)
			return sParolaChiara;
		else
			return "";
	}

  
	/** Restutuisce il VETTORE_BASE in formato stringa
	*/
	public
	String getVettoreBase() {
		return new String(VETTORE_BASE);
	}
}
