package it.velreria.kahuna.springframework;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.log.KLogger;
import it.velreria.kahuna.log.Ticket;
import it.velreria.kahuna.util.Properties;

import javax.naming.NamingException;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Il servizio può essere usato in modalità stand alone per utilizzare spring all'
 * interno di un applicazione java.
 * Espone metodi statici che caricano il contesto spring (default kahuna.spring.xml) e
 * restituiscono l'istanza corrente della classe, recuperata dal contesto come bean
 * con id <code>bootmanager</code>.
 */
@ManagedResource(objectName = "KahunaJMX:name=SpringEngine", description = "Gestione KSpringEngine")
public class KSpringEngine extends SpringContext {
	KLogger log = KLogger.getLogger(getClass().getSimpleName());
	
	/**
	 * The classpath*: prefix loads every matching file found on the classpath.
	 */
	private static String location = "classpath*:kahuna.spring.xml";
	/**
	 * Id of the context bean that becomes the running instance.
	 */
	private static String bootmanager  = "bootmanager";
	
	
	private AbstractApplicationContext appContext;
	private static KSpringEngine instance = null;
	private static String uniqueId;
	private boolean bNoCommit;
	
	// reference necessari al servizi attivi spring di ambito
	private SessionFactory sessionFactory;
	// file nel quale è possibile implementare le proprie variabili di settaggio
	// attiva nel file di configurazione all'interno delle risorse di spring
	private Properties config;

	
	/**
	 * Private, so instances come only from initInstance or from Spring creating the bootmanager
	 * bean.
	 */
	private KSpringEngine(){
		
	}

	/**
	 * Metodo di avvio attraverso il quale spring carica il file di configurazione corrente
	 * e recupera l'istanza di boot.
	 *  
	 * @return istanza corrente, null se il caricamento non e' riuscito
	 */
	public static KSpringEngine initInstance(){
		
		// The temporary object only drives loading; loadSpring stores the bootmanager bean as the
		// instance. If loading fails the instance stays null and a later call tries again.
		// Tested under the lock, so two concurrent calls load one context.
		synchronized(KSpringEngine.class){
			if(instance == null){
				new KSpringEngine().loadSpring();
			}

		}

		return instance;
	}
	
	/**
	 * 
	 * Carica contesto Spring passando il path del file utilizzato, con un identificativo
	 * univoco generato da Ticket.
	 * 
	 * @param confFile
	 * @return
	 */
	
	public static KSpringEngine initInstance(String confFile) {
		// A new id is generated on every call, but it is applied only when no instance exists yet.
		return initInstance(confFile, Integer.toString(Ticket.generaTicket().intValue()));
		
		
	}
	
	public static KSpringEngine initInstance(String confFile, String uniqueId) {
		synchronized(KSpringEngine.class){
			if(instance == null){
				
				// Set before loading so beans built while the context loads, such as the naming
				// strategy, already read them.
				setConfFile(confFile);
				setUniqueId(uniqueId);
				
				new KSpringEngine().loadSpring();
			} 			
		}

		return instance;
	}	
	
	/**
	 * Recupera l'istanza corrente se attiva con il contesto pronto per l'esecuzione dei metodi contenuti all'interno
	 * dell'istanze caricate di Spring.
	 * @return unico oggetto istanziato di tipo KsppringEngine
	 */
	public static KSpringEngine getInstance()
	{
		// Locking makes this read wait for an initialization in progress.
		synchronized(KSpringEngine.class) {
			return instance;
		}
	}
	
	/**
	 * IniialContext stile InitialContext JNDI di J2EE
	 * 
	 * @return oggetto KSpringEngine
	 * @throws NamingException
	 */
	public static SpringContext getInitialContext() throws NamingException{
		// Unlike getInstance, a missing engine is reported by exception.
		if (instance == null){
			throw new NamingException("No Context Exist");
		}
		
		return instance;
	}
	
	/**
	 * 
	 * Aggiorna il contesto spring se gia' presente, altrimenti lo carica dal file configurato
	 * e imposta l'istanza corrente.
	 */
	private synchronized void loadSpring(){
		try
		{
			log.info("* Boostrapping application and loading Spring Context\n" );
			
			if(appContext != null)
				appContext.refresh();
			else
			{
				log.info("Loading Spring Context using file '" + location + "'" );			
				
				appContext = new ClassPathXmlApplicationContext(new String[]{location});
				
				log.info("Getting bean instances of "+getClass().getSimpleName() );
				// The bean is a different object from this one, so it receives the context
				// reference itself.
				instance = (KSpringEngine) appContext.getBean(bootmanager);
				
				instance.setAppContext(appContext);

				log.info("* Engine started!");

			}
		}
		// Catch any errors
		catch(Throwable t)
		{
			// Errors are logged and swallowed; callers detect failure by a null instance. A context
			// that was built is closed, so its beans and MBeans do not outlive it.
			if (appContext != null)
				appContext.close();
			appContext = null;
			log.error(t.toString(), t);
		}	
	}
	
	public static String getConfFile()
	{
		return location;
	}
	
	public static void setConfFile(String location)
	{
		KSpringEngine.location = location;
	}
	
	public static String getBeanId()
	{
		return bootmanager;
	}
	
	public static void setBeanId(String bootmanager)
	{
		KSpringEngine.bootmanager = bootmanager;		
	}
	@Override
	public AbstractApplicationContext getAppContext() {
		return appContext;
	}
	public void setAppContext(AbstractApplicationContext appContext) {
		this.appContext = appContext;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	/**
	 * Returns null when no factory is set or it yields none; the caller owns and must close the
	 * session. FlushMode.ALWAYS flushes before every query.
	 */
	public Session openSession() {
		
		if(sessionFactory==null) {
			return null;
		}
		
		Session session = sessionFactory.openSession();
		if(session==null){
			log.warn("Acquired null factory session, retry later!");
			return null;
		}
		
		session.setFlushMode(FlushMode.ALWAYS);
	
		return session;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public Properties getConfig() {
		return config;
	}

	public void setConfig(Properties config) {
		this.config = config;
		log.info("Setup of configuration inner system variables");
		// Requires a non-null config; a missing "no-commit" key means false, and each injection
		// resets the flag.
		bNoCommit = getConfig().getBoolean("no-commit", false);
		
	}
	
	//Metodi gestione no-commit	
	@ManagedOperation(description="Restituisce True se il sistema è in modalià NO-COMMIT") 
	public boolean checkNoCommit(){
		return bNoCommit;
	}
	
	@ManagedOperation(description="Mette il sistema in modalità COMMIT") 
	public void attivaCommit(){
		bNoCommit = false;
	}
	
	@ManagedOperation(description="Mette il sistema in modalità NO-COMMIT") 
	public void noCommitMode(){
		bNoCommit = true;
	}
	
	@ManagedAttribute(description="Restituisce True se il sistema è in modalià NO-COMMIT") 
	public boolean isNoCommit() {
		return bNoCommit;
	}
	public static String getUniqueId() {
		return uniqueId;
	}

	public static void setUniqueId(String instanceId) {
		// Blank or null ids become null.
		uniqueId = XString.isNotBlankNullTrim(instanceId)?instanceId:null;
	}


	
}
