package it.velreria.kahuna.services.console;

import it.velreria.kahuna.springframework.KSpringEngine;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.naming.MetadataNamingStrategy;
import org.springframework.jmx.support.ObjectNameManager;

/**
 * Strategia di naming per esportare e registrare i beans all' interno dei
 * MBeansServers esportati da KahunaConsole. Estende la classe 
 * MetadataNamingStrategy di spring arricchendo l' ObjectName con un prefisso al
 * suo dominio inserendo l' identificativo univoco dell' istanza del 
 * framework. Per poter essere utilizzato i beans devono essere esportati come 
 * ModelMBeans.
 */
public class KahunaNamingStrategy extends MetadataNamingStrategy {
	
	static String TYPE = "type";
	static String UNIT = "unit";
	static String NAME = "name";

	private String domainName;

	@Override
	public ObjectName getObjectName(Object managedBean, String beanKey) throws MalformedObjectNameException {
		// Spring's metadata name is the base; only its domain is replaced, while type, unit and
		// name are carried over.
		ObjectName on = super.getObjectName(managedBean, beanKey);
		// A KahunaNamedResource sets the name key itself.
		if (managedBean instanceof KahunaNamedResource) {
			Hashtable<String, String> chiavi = on.getKeyPropertyList();
			chiavi.put(NAME, ((KahunaNamedResource) managedBean).getAdministredResourceName());
			on = ObjectNameManager.getInstance(on.getDomain(), chiavi);
		}
		String instanceId = KSpringEngine.getUniqueId();
		
		// With neither an instance id nor a configured domain, the metadata name is returned
		// unchanged.
		if(instanceId==null && domainName==null){
			return on;
		}
		
		String domain = on.getDomain();
		
		if(domainName!=null){
			domain = domainName;
		}
		
		// Example: domain "KahunaJMX" and id "42" give "KahunaJMX (42)"; without an id the
		// domain stays as it is.
		String newDomain = domain + ((instanceId!=null)?" ("+instanceId+")":"");
		
		Hashtable<String, String> ht = on.getKeyPropertyList();
		String type = ht.get(TYPE);
		String unit = ht.get(UNIT);
		String name = ht.get(NAME);
						
		
		// Keys are written in fixed order type, unit, name, and any other key is dropped; e.g.
		// "KahunaJMX (42):type=Service,name=Engine".
		String canonicalName = newDomain 
							 + ":"
				 			 + ((type!=null)?TYPE+"="+type+",":"")
							 + ((unit!=null)?UNIT+"="+unit+",":"")
							 + NAME+"="+name;
		
		return ObjectNameManager.getInstance(canonicalName);
	}

	public String getDomainName() {
		return domainName;
	}


	/**
	 * When set, this replaces the domain taken from the metadata name.
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
}
