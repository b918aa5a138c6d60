/*
 * Builds JMX console key names on the single jconsole. prefix, giving for example
 * jconsole.rmi.port.
 */
package it.velreria.kahuna.springframework;

public class SpringStatic {
	
	/**
	 * The derived keys are concatenated once, when the class loads.
	 */
	public static String JCONSOLE 			  	   = "jconsole.";
	public static String JCONSOLE_RMI_PORT  	   = JCONSOLE+"rmi.port";
	public static String JCONSOLE_SERVICE_PORT 	   = JCONSOLE+"service.port";
	public static String JCONSOLE_DOMAIN 		   = JCONSOLE+"domain.name";
}
