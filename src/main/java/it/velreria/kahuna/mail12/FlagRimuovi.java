package it.velreria.kahuna.mail12;

/**
 * classe flag di cancellazione email dal server di posta:
 * 
 * <ul>
 * 	<li>FIRST_EMAIL: cancella solo le prime 'n' email</li>
 *  <li>ALL_EMAIL: cancella tutte le email</li>
 * </ul>
 */
public class FlagRimuovi {
	/** Valore per l'opzione di cancellare le prime N email */
	private static final int FIRST_EMAIL = 0;
	/** Valore per l'opzione di cancellare tutta l'email */
	private static final int ALL_EMAIL = 1;

	private int flag = ALL_EMAIL;
	
	/**
	 * Only first_email sets this value. For all_email it stays 0, and no range check is made on
	 * the count passed in.
	 */
	private int numero=0;

	/**
	 * cancella solo le prime 'n' mail
	 * 
	 * @param valore numero di email da cancellare
	 * @return flag per cancellare le prime 'n' mail
	 */
	public static FlagRimuovi first_email(int valore) {
		// The count is stored as given; zero or negative values are not rejected.
		FlagRimuovi flagRimuovi=new FlagRimuovi(FIRST_EMAIL);
		flagRimuovi.setNumeroEmailDaCancellare(valore);
		return flagRimuovi;
	}

	/**
	 * cancella tutte le mail
	 * 
	 * @return flag per cancellare tutte le mail
	 */
	public static FlagRimuovi all_email() {
		return new FlagRimuovi(ALL_EMAIL);
	}

	/**
	 * costruttore completo per flag
	 * 
	 * @param valore valore flag
	 */
	private FlagRimuovi(int valore) {
		flag = valore;
	}

	protected boolean isFirstEmail() {
		if (flag == FIRST_EMAIL) {
			return true;
		}
		return false;
	}
	
	protected boolean isAllEmail() {
		if (flag == ALL_EMAIL) {
			return true;
		}
		return false;
	}
	
	protected int getNumeroEmailDaCancellare(){
		return numero;
	}
	
	private void setNumeroEmailDaCancellare(int valore){
		numero=valore;
	}
}
