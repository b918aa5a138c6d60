package it.velreria.kahuna.services.console;

/**
 * Interfaccia generica per i beans spring che desiderano impostare l' ObjectName personalizzato 
 * quando vengono esportati come ModelMBeans attraverso una KahunaNamingStrategy. Hanno
 * l'obbligo di implementare il metodo getAdministredResourceName() che restituisce
 * la stringa che rappresenta la chiave name dell' ObjectName del modelmbean.
 */
public interface KahunaNamedResource {
	
	/**
	 * The returned string is meant as an ObjectName key value, so unquoted commas, colons or
	 * equals signs would make that name malformed.
	 */
	String getAdministredResourceName();
}
