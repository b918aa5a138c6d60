package it.velreria.kahuna.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlDB {
	public final static String ORACLE = "Oracle";
	public final static String MYSQL = "MySql";
	public final static String SQLSERVER = "SQLServer";
	public final static int UNIQUE_CONSTRAINT = 1;
	
	/**
	 * codice errore che corrisponde a:
	 * <br> <code> ORA-02291</code> per oracle
	 * <br> <code> Constraint ... </code> per MySQL 
	 */
	public final static int INTEGRITY_CONSTRAINT = 2;

	/**
	 * codice di errore che corrisponde a:
	 * <br> <code> ORA-00942 </code> per oracle
	 * <br> <code> ... not exist </code> per MySQL 
	 */
	public final static int TABLE_NOT_EXIST = 3;
	public final static int RESOUCE_BUSY = 4;
	public final static int UNSUPPORTED_FEATURE = 5;
	public final static int UNIMPLEMENTED_REQUESTED = 6;
	

	
	/**
	 * Separatore per i numeri decimali.
	 * In Oracle è una virgola per default.
	 * Utilizzare posto utilizzato in querySQL
	 */
	public final static char DECIMAL_SEPARATOR = '.';
	
	/**
	 * Database utilizzato alternativamente
	 * all'ingestione
	 */
	private static String alternative_database = ORACLE;
	

	
	public final static String ORACLE_DATE_FORMAT =  "YYYY-MM-DD HH24:MI:SS";
	public static void alterSessionORACLE_DATE_FORMAT(Connection connection) throws SQLException {
		if (isOracle(connection)) {
			Statement st = connection.createStatement();
			try {
				st.execute("ALTER SESSION SET NLS_DATE_FORMAT = '"+ORACLE_DATE_FORMAT+"'");
			} finally {
				st.close();
			}
		}
	}
	/**
	 * Restituisce il database utilizzato alternativamente
	 * all'ingestione.
	 */
	public static String getAlternativeDatabase() {
		return alternative_database;
	}

	/**
	 * Imposta il database utilizzato alternativamente
	 * all'ingestione
	 */
	public static String setAlternativeDatabase(String database) {
		alternative_database = database;
		return database;
	}


	/**
	 * 
	 * @param connection
	 * @param confronto
	 * @return  <code> boolean </code> true se la connessione e il tipo di database corrispondono.<br>
	 * 	false se la connessione non esiste o se il tipo di database non corrisponde cmq non lancia
	 * 	eccezzioni (non si è capito bene il comportamento della connessione).
	 */
	private static boolean is(Connection connection, String confronto) {
		String productName = null;
		try {
			if (connection != null) {
				productName = connection.getMetaData().getDatabaseProductName();
			}
		} catch (SQLException e) {
			productName = alternative_database;
		}catch (Error e) {
		    productName = alternative_database;
		}
		return confronto.equalsIgnoreCase(productName);
	}
	
	/**
	 * Verifica la connessione sia a un database Oracle
	 * @param connection connessione al database
	 * @return <code> boolean </code> true se la connessione e' ad un database ORACLE<br>
	 * 	false se la connessione non esiste o se il tipo di database e' differente da ORACLE
	 */
	public static boolean isOracle(Connection connection) {
	  return is(connection, ORACLE);
	}


	/** Verifica la connessione sia a un database MySql
	 * @param connection connessione al database
	 * @return <code> boolean </code> true se la connessione e' ad un database MySQL<br>
	 * false se la connessione non esiste o se il tipo di database e' differente da MySQl
	 */
	public static boolean isMySQL(Connection connection) {
	  return is(connection, MYSQL);
	}
	
	public static boolean isSqlServer(Connection connection) {
		return is(connection, SQLSERVER);
	}

	
	/** Analizza lo stack degli errori per
	 * 		
	 * @param connection connessione al database prodotto dall'hostanziatore
	 * @param e eccezzione generata al momento dell'interrogazione del database
	 * @return codice di analisi errore
	 */
	public static int analyseError(Connection connection, SQLException e){
		if (connection == null) 
			return 0;
		
		if (isOracle(connection)) {
			return convertiErroreOracle(e.getErrorCode());
		}
		if (isMySQL(connection)) {
			return convertiErroreMySQL(e.getErrorCode());
		}
		if (isSqlServer(connection)) {
			return convertiErroreSqlServer(e.getErrorCode());
		}
		return 0;
		
	}

	public static int analyseError(String tipo, SQLException e){
	
		if (tipo.equalsIgnoreCase(ORACLE)) {
			return convertiErroreOracle(e.getErrorCode());
		}
		if (tipo.equalsIgnoreCase(MYSQL)) {
			return convertiErroreMySQL(e.getErrorCode());
		}
		if (tipo.equalsIgnoreCase(SQLSERVER)) {
			return convertiErroreSqlServer(e.getErrorCode());
		}
		return 0;
		
	}
	
	private static int convertiErroreOracle(int codice) {
		switch (codice) {
	
		case 1 :
			return UNIQUE_CONSTRAINT;

		case 54 :
			return RESOUCE_BUSY;

		case 942 :
			return TABLE_NOT_EXIST;

		case 2291 :
			return INTEGRITY_CONSTRAINT;
			
		case 2292 :
			return INTEGRITY_CONSTRAINT;
			
		case 17023 :
			return UNSUPPORTED_FEATURE;

		case 30006 :
			return RESOUCE_BUSY;
			
		case 1460 :
			return UNIMPLEMENTED_REQUESTED;
			
		default :
			return 0;
		}
  }
	

	private static int convertiErroreMySQL(int codice) {
			switch (codice) {
		
			case 1062 :
	  			return UNIQUE_CONSTRAINT;

			case 1216 :
			case 1217 :
			case 1451 :
			case 1452 :
	  			return INTEGRITY_CONSTRAINT;

	 		 case 1146 :
	  			return TABLE_NOT_EXIST;

		  	default :
	    		return 0;
			}
	}
	
	private static int convertiErroreSqlServer(int codice) {
		return 0;
	}
	
	public static boolean analyseError(Connection connection, SQLException e, int confronto){
		if (analyseError(connection, e) == confronto)
			return true;

		return false;
	}

	/** Analizza lo stack degli errori per <br>
	 * 		
	 * @param tipo tipo di database
	 * @param e eccezzione generata al momento dell'interrogazione del database
	 * @param confronto codice di analisi errore
	 * @return corrispondenza tra analyseError e codice di confronto
	 */
	public static boolean analyseError(String tipo, SQLException e, int confronto){
		if (analyseError(tipo, e) == confronto)
			return true;

		return false;
	}
	
	
}
