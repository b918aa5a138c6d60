package it.velreria.kahuna.util;

import it.velreria.kahuna.io.File;
import it.velreria.kahuna.lang.XString;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * Gestisce le proprietà da file di testo o XML 
 */
public class Properties implements Serializable 
{

    /**
     * formato starts at 0, so an object never loaded stores as a text file.
     */
    private final static int PROPERTIES = 0;
    private final static int XML = 1;

    private int formato;

    
    // == Dichiarazione Attributi ======================================================= //
    
    /**
     * Riferimento proprietà di sistema
     */
    private java.util.Properties prop;
    
    /**
     * Riferimento file caricato
     */
    private File file;


    private InputStream input;

    /**
     * Flag di caricamento
     */
    private boolean loaded;
    
    /**
     * Riferimento oggetto di controllo dati
     */
    private PropertiesCheck checklist;
    
    
    // == Costruttori ==================================================================== //
    
    public Properties() 
    {
        prop = new java.util.Properties();
    }

    /**
     * The given map is used directly, not copied, so every put and load also changes it.
     */
    public Properties(java.util.Properties defaults) 
    {
        prop = defaults;
        loaded = false;
    }

    public Properties(Properties defaults) 
    {
        // Shares the other object's underlying map; a null argument throws NullPointerException.
        prop = defaults.getProperties();
        loaded = false;
    }
    
    
    // == Altri Metodi =================================================================== //
    
    protected void changeProperties(Properties prop) 
    {
        // Copies references to the map and file plus the loaded flag; formato and checklist keep
        // their current values.
        this.prop = prop.getProperties();
        this.file = prop.getFile();
        this.loaded = prop.loaded;
    }


    /**
     * Restituisce le proprietà come java.util.Properties
     * 
     * @return 
     */
    public java.util.Properties getProperties()
    {
        return prop;
    }
    
    
    /**
     * Esegue il merge con l'oggetto properties fornito come argomento
     * 
     * @param winner oggetto da mergiare
     */
    public void merge(Properties winner)
    {
        if (winner == null)
            return;

        Enumeration<Object> keys = winner.keys();
        while (keys.hasMoreElements())
        {
            // Keys must be Strings; any other key type makes this cast throw ClassCastException.
            String key = (String) keys.nextElement();
            // Goes through get, so blank values in winner are seen as null and never overwrite an
            // existing value here.
            String value = winner.get(key);
            
            if (value != null)
                prop.setProperty(key, value);
        }

    }
    
    /**
     * Ricarica le proprietà scartando eventuali dati non salvati come file 
     */
    public synchronized void reload() throws IOException
    {
        // The map is emptied before loading. If loadAll throws, the object is left with no
        // properties.
        prop.clear();
        loadAll();
    }
    
    /**
     * Resetta le proprietà
     */
    public synchronized void clear()
    {
        prop.clear();
        loaded = false;
    }
    
    /**
     * Carica le proprietà da file di testo
     * 
     * @param filename nome file
     */
    public void load(String filename) throws IOException
    {
        load(filename, null);
    }

    /**
     * Carica le proprietà da file di testo
     * 
     * @param filename nome file
     * @param checklist checklist propietà
     */
    public void load(String filename, PropertiesCheck checklist) throws IOException
    {
        if (XString.isBlankNull(filename))
            throw new IOException("@param filename null or not indicated");

        load(new File(filename), checklist);
    }
    
    /**
     * Carica le proprietà da file di testo
     * 
     * @param file file
     */
    public void load(File file) throws IOException
    {
        load(file, null);
    }
    
    /**
     * Carica le proprietà
     * 
     * @param file file
     * @param checklist checklist propietà
     */
    public void load(File file, PropertiesCheck checklist) throws IOException
    {
        load(file, checklist, PROPERTIES);
    }

    /**
     * Carica le proprietà da file XML
     * 
     * @param filename nome file
     */
    public void loadFromXML(String filename) throws IOException
    {
        loadFromXML(filename, null);
    }
    
    /**
     * Carica le proprietà da file XML
     * 
     * @param filename nome file
     * @param checklist checklist propietà
     */
    public void loadFromXML(String filename, PropertiesCheck checklist) throws IOException
    {
        if (XString.isBlankNull(filename))
            throw new IOException("@param filename null or not indicated");

        loadFromXML(new File(filename), checklist);
    }
    
    /**
     * Carica le proprietà da file XML
     * 
     * @param file file
     */
    public void loadFromXML(File file) throws IOException
    {
        loadFromXML(file, null);
    }
    
    /**
     * Carica le proprietà da file XML
     * 
     * @param file file
     * @param checklist checklist propietà
     */
    public void loadFromXML(File file, PropertiesCheck checklist) throws IOException
    {
        load(file, checklist, XML);
    }

    /**
     * Forces XML format; the stream is closed by loadAll once it has been read.
     */
    public synchronized void loadFromXML(InputStream input) throws IOException
    {
        this.input = input;
        this.formato = XML;
        loadAll();
    }


    /**
     * Carica le proprietà da file
     * 
     * @param file file
     * @param checklist checklist propietà
     * @param formato formato
     */
    private synchronized void load(File file, PropertiesCheck checklist, int formato) throws IOException
    {
        // Replaces the file used by reload and store. A null checklist keeps the one already set.
        this.file = file;

        if (checklist != null)
            this.checklist = checklist;

        this.formato = formato;
        loadAll();
    }
    
    private synchronized void loadAll() throws IOException
    {
        if (file == null && input == null)
            throw new IOException("@param file not indicated");

        try 
        {
            // A file is opened only when no stream was supplied through loadFromXML(InputStream).
            if (input == null) {
                input = new FileInputStream(file);
            }

            if (formato == XML)
            {
                prop.loadFromXML(input);
            } 
            else 
            {
                // In text mode a file with extension "xml" (any case) is still read as XML.
                // formato is rewritten so store writes it back in the same format.
                if ("xml".equalsIgnoreCase(file.getExtension()))
                {
                    formato = XML;
                    prop.loadFromXML(input);
                } 
                else 
                {
                    formato = PROPERTIES;
                    prop.load(input);
                }
            }
            
            // Set only after a successful read. A failed load leaves the previous flag value, and
            // only clear() resets it.
            loaded = true;

        } 
        catch (IOException e) 
        {
            throw e;
        }
        catch (Exception e) 
        {
            throw new IOException(e.toString());
        }
        finally
        {
            // The stream is always closed and cleared, even on failure. A stream passed to
            // loadFromXML(InputStream) is therefore read once, and a later reload opens the file
            // again.
            try { if (input != null) input.close(); } catch (IOException e) {}
            input = null;
        }

        // Runs after the stream is closed. A failed check does not throw; callers must ask
        // checked().
        if (loaded && checklist != null)
            checklist.check(this);
    }
    
    
    public boolean checked() 
    {
        // With no checklist the properties always count as checked.
        return (checklist != null) ? checklist.checked() : true;
    }
    
    
    public void store(PrintStream out) throws IOException
    {
        store(out, null);
    }
    
    public void store(String commento) throws IOException
    {
        store(null, commento);
    }
    
    public void store() throws IOException
    {
        store(null, null);
    }
    
    /**
     * Writes to out, or to getFile() when out is null, in the format recorded by the last load:
     * text unless XML was chosen or detected. The caller's stream is left open.
     */
    private synchronized void store(PrintStream out, String commento) throws IOException 
    {
        OutputStream output = null;
        
        try
        {
            output = (out != null) ? out : new FileOutputStream(getFile());
            if (formato == PROPERTIES)
            {
                prop.store(output, commento);
            } 
            else 
            {
                prop.storeToXML(output, commento);
            }
            // Closing inside try lets a close failure reach the caller; the second close in
            // finally has no further effect.
            if (out == null)
                output.close();
        } 
        catch (IOException e) 
        {
            throw e;
        } 
        finally 
        {
            try { if (output != null && out == null) output.close(); } catch (IOException e) {}
        }
    }
    
    
    
    /**
     * Values that XString.isBlankNullTrim accepts are treated as absent.
     */
    private static String toNull(String valore)
    {
        return (XString.isBlankNullTrim(valore)) ? null : valore;
    }
    
    /**
     * Verifica se la proprietà è "null"
     * 
     * @param name nome proprietà
     */
    public synchronized boolean isNull(String name) 
    {
        if (toNull(prop.getProperty(name)) == null)
            return true;
        else
            return false;
    }
    

    /**
     * Restituisce il valore della proprietà richiesta o "null" se inesistente
     * 
     * @param name nome proprietà
     */
    public String get(String name) 
    {
        return get(name, null);
    }

    /**
     * Restituisce il valore della proprietà richiesta o defautls se inesistente
     * 
     * @param name nome proprietà
     * @param defaults valore di default
     */
    public synchronized String get(String name, String defaults)
    {
        // Side effect: when the value is absent or blank and a default is given, the default is
        // stored in the map, so a later store persists it. With a null default nothing is written.
        String valore = toNull(prop.getProperty(name));
        
        if (valore == null) 
        {
            if (defaults == null)
            {  
                return null;
            }
            prop.setProperty(name, defaults);
        }
        
        return prop.getProperty(name);
    }
    

    /**
     * Restituisce il valore della proprietà richiesta decodificata o defaults  se inesistente
     * (la codifica è applicata al valore passato in put)
     * 
     * @param name nome proprietà
     * @param defaults valore di default
     * @param decoder oggetto decodificatore
     */
    public synchronized String get(String name, String defaults, Codec decoder)
    {
        String valore = toNull(prop.getProperty(name));
        // The default is passed through put, so it is stored encoded and then decoded for the
        // return. decoder must not be null.
        if (valore == null && defaults != null) put(name, defaults, decoder);
        
        return decoder.decodifica(prop.getProperty(name));
    }
    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "int" o 0 se inesistente
     * 
     * @param name nome proprietà
     */
    public int getInt(String name) 
    {
        return getInt(name, 0);
    }
    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "int" o il valore di default assegnato
     * 
     * @param name nome proprietà
     */
    public synchronized int getInt(String name, int defaults) 
    {
        try 
        {
            // A missing value gets the default written into the map. A value that fails parsing,
            // such as "7 " with a trailing space, is overwritten by the default in the catch. With
            // default 5 the key then holds "5" and 5 is returned.
            return Integer.parseInt(get(name, Integer.toString(defaults)));
        }
        catch (Exception e) 
        {
            prop.setProperty(name, Integer.toString(defaults));
            return Integer.parseInt(prop.getProperty(name));
        }
    }
    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "long" o 0 se inesistente
     * 
     * @param name nome proprietà
     */
    public long getLong(String name) 
    {
        return getLong(name, 0);
    }
    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "long" o il valore di default assegnato
     * 
     * @param name nome proprietà
     */
    public synchronized long getLong(String name, long defaults) 
    {
        try 
        {
            return Long.parseLong(get(name, Long.toString(defaults)));
        }
        catch (Exception e) 
        {
            prop.setProperty(name, Long.toString(defaults));
            return Long.parseLong(prop.getProperty(name));
        }
    }

    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "double" o 0 se inesistente
     * 
     * @param name nome proprietà
     */
    public double getDouble(String name) 
    {
        return getDouble(name, 0.0D);
    }
    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "double" o il valore di default assegnato
     * 
     * @param name nome proprietà
     */
    public synchronized double getDouble(String name, double defaults) 
    {
        try 
        {
            return Double.parseDouble(get(name, Double.toString(defaults)));
        }
        catch (Exception e) 
        {
            prop.setProperty(name, Double.toString(defaults));
            return Double.parseDouble(prop.getProperty(name));
        }
    }
    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "boolean" o false se inesistente
     * 
     * @param name nome proprietà
     */
    public boolean getBoolean(String name) 
    {
        return getBoolean(name, false);
    }
    
    /**
     * Restituisce il valore della proprietà richiesta 
     * come "boolean" o il valore di default assegnato
     * 
     * @param name nome proprietà
     */
    public synchronized boolean getBoolean(String name, boolean defaults) 
    {
        // Accepts true/yes/1 and false/no/0 in any case. Anything else, including "on" or an
        // absent key, is replaced in the map by the default.
        String valore = get(name);
        
        if (valore != null)
        {
            if (valore.equalsIgnoreCase("true") || valore.equalsIgnoreCase("yes") || valore.equalsIgnoreCase("1"))
                return true;
            else if (valore.equalsIgnoreCase("false") || valore.equalsIgnoreCase("no") || valore.equalsIgnoreCase("0"))
                return false;
        }
        
        prop.setProperty(name, (defaults) ? "true" : "false");
        return defaults;
    }


    /**
     * Assegna il valore alla proprietà
     * (il valore è codificato)
     * 
     * @param name nome proprietà
     * @param valore valore da assegnare
     * @param encoder codificatore
     */
    public synchronized void put(String name, String valore, Codec encoder)
    {
        // java.util.Properties rejects null values, so null is stored as an empty string.
        if (valore == null) valore = "";
        prop.setProperty(name, encoder.codifica(valore));
    }
    
    /**
     * Assegna il valore alla proprietà
     * 
     * @param name nome proprietà
     * @param valore valore da assegnare
     */
    public synchronized void put(String name, String valore) 
    {
        // java.util.Properties rejects null values, so null is stored as an empty string.
        if (valore == null) valore = "";
        prop.setProperty(name, valore);
    }
    
    /**
     * Assegna il valore intero alla proprietà
     * 
     * @param name nome proprietà
     * @param valore valore da assegnare
     */
    public synchronized void put(String name, int valore) 
    {
        prop.setProperty(name, Integer.toString(valore));
    }
    
    /**
     * Assegna il valore long alla proprietà
     * 
     * @param name nome proprietà
     * @param valore valore da assegnare
     */
    public synchronized void put(String name, long valore) 
    {
        prop.setProperty(name, Long.toString(valore));
    }
    
    /**
     * Assegna il valore double alla proprietà
     * 
     * @param name nome proprietà
     * @param valore valore da assegnare
     */
    public synchronized void put(String name, double valore) 
    {
        prop.setProperty(name, Double.toString(valore));
    }
    
    /**
     * Assegna il valore boolean alla proprietà
     * 
     * @param name nome proprietà
     * @param valore valore da assegnare
     */
    public synchronized void put(String name, boolean valore) 
    {
        prop.setProperty(name, (valore) ? "true" : "false");
    }
    
    /**
     * Restituisce il nome file
     */
    public String getName()
    {
        // These path getters return null until a file has been set by a load.
        return (file != null) ? file.getName() : null;
    }
    
    /**
     * Restituisce la directory
     */
    public String getParent()
    {
        return (file != null) ? file.getParent() : null;
    }
    
    /**
     * Restituisce il path assoluto del file
     */
    public String getAbsolutePath()
    {
        return (file != null) ? file.getAbsolutePath() : null;
    }
    
    /**
     * Restituisce il riferimento file
     */
    public File getFile() 
    {
        return file;
    }
    
    
    
    @Override
    public String toString()
    {
        return (prop != null) ? prop.toString() : null;
    }
    
    public Enumeration<Object> keys()
    {
        // prop is null only when a null map was given to the constructor.
        return (prop != null) ? prop.keys() : null;
    }
    
    public void list() 
    {
        list(System.out);
    }
    
    public void list(PrintStream out) 
    {
        out.println("* --- Properties list ----------------------------------------------------- *");
        prop.list(out);
        out.println("* ------------------------------------------------------------------------- *");
    }
    

    public void list(PrintWriter out) 
    {
        out.println("* --- Properties list ----------------------------------------------------- *");
        prop.list(out);
        out.println("* ------------------------------------------------------------------------- *");
    }

    
    /**
     * Restituisce vero se le proprietà sono state caricate
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    
}
