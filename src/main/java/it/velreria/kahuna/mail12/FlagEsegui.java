package it.velreria.kahuna.mail12;

/**
 * classe flag di cancellazione email dal server di posta:
 * 
 * <ul>
 * <li>NO_MARK: non cancella la posta dal server</li>
 * <li>REMOVE_FROM_SERVER: cancella tutte le mail dal server</li>
 * </ul>
 */
public class FlagEsegui {
	/** Valore per l'opzione di non apportare modifiche alle email sul server */
	private static final int NO_MARK = 1;
	/** Valore per l'opzione di cancellare le email dal server */
	private static final int REMOVE_FROM_SERVER = 2;

	/**
	 * Instances come only from the two factories, so flag is always one of the two constants and
	 * the two tests are mutually exclusive.
	 */
	private int flag = NO_MARK;

	/**
	 * crea un flag per richiedere di lasciare la posta sul server,
	 * 
	 * @return flag per richiedere di lasciare la posta sul server
	 */
	public static FlagEsegui no_mark() {
		return new FlagEsegui(NO_MARK);
	}

	/**
	 * crea un flag per richiedere di cancellare la posta sul server,
	 * 
	 * @return flag per richiedere di cancellare la posta sul server
	 */
	public static FlagEsegui remove_from_server() {
		return new FlagEsegui(REMOVE_FROM_SERVER);
	}

	/**
	 * costruttore completo per flag
	 * 
	 * @param valore
	 *            valore flag
	 */
	private FlagEsegui(int valore) {
		flag = valore;
	}

	/**
	 * flag per richiedere di rimuovere la posta dal server.
	 * 
	 * @return true se il flag e' abilitato per rimuovere tutte le email dal server.
	 */
	protected boolean isRemoveFromServer() {
		if (flag == REMOVE_FROM_SERVER) {
			return true;
		}
		return false;
	}

	/**
	 * flag per richiedere di non modificare la posta sul server
	 * 
	 * @return true se il flag e' abilitato per lasciare tutte le email sul server
	 */
	protected boolean isNoMark() {
		if (flag == NO_MARK) {
			return true;
		}
		return false;
	}

}
