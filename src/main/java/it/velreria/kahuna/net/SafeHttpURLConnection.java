package it.velreria.kahuna.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sostituto di HttpURLConnection che gestisce il redirect (301 e 302) di
 * una chiamata.
 */
public class SafeHttpURLConnection {
	
	private Logger log = Logger.getLogger(this.getClass());
	
	
	/**
	 * Conta il numero di redirect già fatti
	 */
	private int step_counter;
	
	private HttpURLConnection connection;

	/**
	 * conserva le proprietà della richiesta, in modo da riproporle al server
	 * in caso di redirect
	 */
	private Map<String, String> buffer_properties;
	
	/**
	 * indica se la connessione è già stata effettuata
	 */
	private boolean connected;
	
	private int httpCode;
    private String httpMessage;
    
    

	public SafeHttpURLConnection (URL url) throws IOException {
		this.connection = (HttpURLConnection) url.openConnection();
		this.buffer_properties = new HashMap<String, String>();
		this.connected = false;
	}
	
	/**
	 * Builds the connection for one redirect hop. The first connection starts at step 0 and each
	 * hop adds 1. Hops 1 to 5 are allowed; the sixth reaches 6 and throws.
	 */
	private SafeHttpURLConnection (HttpURLConnection connection, Map<String, String> properties, int step) throws IOException {
		
		this.connection = connection;	
		this.buffer_properties = properties;
		
		/**
		 * oltre il quinto redirect viene sollevato un errore.
		 */
		this.step_counter = step+1;		
		if (this.step_counter>5){
			throw new IOException("Too many redirect");
		}
		
		this.connected = false;
	}
	
	/**
	 * Scrive un input sulla connessione e restituisce il codice di risposta.
	 * In caso di risposta 301 o 302 segue il redirect, riscrivendo lo stesso
	 * input sulla nuova connessione.
	 * 
	 * @param stream i dati da inviare, oppure null
	 * @return il codice di risposta HTTP
	 * @throws IOException
	 */
	public int write (byte [] stream) throws IOException {
		
		// Automatic following is turned off so this class can replay the body and properties
		// itself.
		this.connection.setInstanceFollowRedirects(false);
		OutputStream output = null;
		try {
			// A null stream sends no body; connect() relies on this.
			if(stream!=null){
				output = this.connection.getOutputStream();
				output.write(stream);
				output.flush();
			}
			
			this.httpCode = this.connection.getResponseCode();
	    	this.httpMessage = this.connection.getResponseMessage();
			
			if (log.isDebugEnabled())
				this.log.debug("Remote call to url '"+this.connection.getURL()+"', response code "+this.httpCode);
			
			if (this.httpCode==HttpURLConnection.HTTP_MOVED_PERM || this.httpCode==HttpURLConnection.HTTP_MOVED_TEMP ){
				// Location può essere relativa all'url corrente
				URL new_url = new URL(this.connection.getURL(), this.connection.getHeaderField("Location"));
				log.warn("Http status code "+this.httpCode+", new url '"+new_url + "'");
				
				// The stream is closed before following the redirect. The finally block closes it
				// again, and errors there are only logged.
				try {
					if (output!=null) output.close();					
				} catch (IOException e) {
					this.log.warn("Exception closing output stream", e);
				}
				
				SafeHttpURLConnection redirect = this.clone(new_url);

				// Code, message and connection come from the recursive call, so they reflect the
				// end of the redirect chain.
				this.httpCode = redirect.write(stream);
				this.connection = redirect.getConnection();
				this.httpMessage = redirect.getResponseMessage();
			}
			
			// Set only after a response has been obtained without an exception.
			this.connected = true;
			return this.httpCode;
		}
		finally{
			try {
				if (output!=null) output.close();					
			} catch (IOException e) {
				this.log.warn("Exception closing output stream", e);
			}
		}
	}
	
	
	/**
	 * crea una connessione standard
	 * @return il codice di risposta HTTP
	 * @throws IOException
	 */
	public int connect() throws IOException {
		return this.write(null);
	}
	
	
	/**
	 * Restituisce il codice di risposta; se la connessione non è ancora
	 * stata effettuata, la effettua.
	 * @return il codice di risposta HTTP
	 * @throws IOException
	 */
	public int getResponseCode() throws IOException {
		// A code of 0 means no response yet; the request is then made with no body.
		if (this.httpCode == 0){
			return this.connect();
		}
		return this.httpCode;
	}
	
	public String getResponseMessage() throws IOException {
		if (this.httpCode == 0){
			this.connect();
		}
		return this.httpMessage;
	}	
	
	/**
	 * crea un clone della connessione; la riutilizza per i redirect
	 * 
	 * @param new_url
	 * @return la nuova connessione
	 * @throws IOException
	 */
	private SafeHttpURLConnection clone (URL new_url) throws IOException {
		// The old connection is disconnected, and the new one copies method, input/output, cache,
		// connect timeout and user-interaction settings from it.
		HttpURLConnection redirect = (HttpURLConnection) new_url.openConnection();
		
		/**
		 * stacco la vecchia connessione prima di crearne una nuova
		 */
		this.connection.disconnect();
		
		/**
		 * ricostruisco le impostazioni necessarie
		 */
		redirect.setRequestMethod(this.connection.getRequestMethod());
		redirect.setDoInput(this.connection.getDoInput());
		redirect.setDoOutput(this.connection.getDoOutput());
		redirect.setUseCaches(this.connection.getUseCaches());
		redirect.setConnectTimeout(this.connection.getConnectTimeout());
		redirect.setAllowUserInteraction(this.connection.getAllowUserInteraction());
		
		/**
		 * riproduco le proprietà
		 */
		for (String key : this.buffer_properties.keySet()){
			// Only headers set through this wrapper are replayed. Headers set directly on
			// getConnection() are not.
			redirect.setRequestProperty(key, this.buffer_properties.get(key));
		}
		
		// The same property map is shared with the new hop, not copied.
		return new SafeHttpURLConnection(redirect, this.buffer_properties, this.step_counter);
	}
	
	/**
	 * Restituisce la connessione sottostante.
	 * 
	 * @return la connessione HttpURLConnection
	 */
	public HttpURLConnection getConnection (){
		return this.connection;
	}
	
	/**
	 * Wrapping
	 * 
	 * @return lo stream di input della connessione
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		return this.connection.getInputStream();
	}
	
	/**
	 * Wrapping
	 * 
	 * @return lo stream di errore della connessione
	 */
	public InputStream getErrorStream() {
		return this.connection.getErrorStream();
	}
	
	/**
	 * Imposta l'attributo e fa backup nella lista
	 * 
	 * @param key
	 * @param value
	 */
	public void setRequestProperty(String key, String value){
		// The header is also stored so it can be replayed after a redirect.
		this.connection.setRequestProperty(key, value);
		this.buffer_properties.put(key, value);
	}
	
	/**
	 * Wrapping
	 * 
	 * @param method
	 * @throws ProtocolException
	 */
	public void setRequestMethod (String method) throws ProtocolException {
		this.connection.setRequestMethod(method);
	}
	
	/**
	 * Wrapping
	 * 
	 * @param dooutput
	 */
	public void setDoOutput (boolean dooutput){
		this.connection.setDoOutput(dooutput);
	}
	
	/**
	 * Wrapping
	 * 
	 * @param allowuserinteraction
	 */
	public void setAllowUserInteraction (boolean allowuserinteraction){
		this.connection.setAllowUserInteraction(allowuserinteraction);
	}
	
	/**
	 * Wrapping
	 * 
	 * @param doinput
	 */
	public void setDoInput (boolean doinput){
		this.connection.setDoInput(doinput);
	}
	
	/**
	 * Wrapping
	 * 
	 * @param usecache
	 */
	public void setUseCaches (boolean usecache){
		this.connection.setUseCaches(usecache);
	}
	
	/**
	 * Wrapping
	 * 
	 * @param name
	 * @return il valore dell'header
	 */
	public String getHeaderField(String name) {
		return this.connection.getHeaderField(name);
	}
	
	/**
	 * Wrapping
	 */
	public void disconnect (){
		this.connection.disconnect();
	}
	
	/**
	 * Verifica il flag di connesso.
	 * 
	 * @return true se la connessione è stata effettuata
	 */
	public boolean isConnected(){
		return this.connected;
	}
	
	/**
	 * Wrapping
	 * 
	 * @return l'url della connessione
	 */
	public URL getURL(){
		return this.connection.getURL();
	}
	
	
}
