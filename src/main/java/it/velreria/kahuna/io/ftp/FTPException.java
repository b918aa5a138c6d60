package it.velreria.kahuna.io.ftp;

/**
 * This wraps socket and stream IOExceptions and reports protocol-level problems with a message,
 * such as a null writer or a line break in a command.
 */
public class FTPException extends Exception
{

    /**
     * Costruisce una eccezione FTP con il messaggio specificato 
     * 
     * @param messaggio messaggio di eccezione 
     */
    public FTPException(String messaggio)
    {
        super(messaggio);
    }
    
    /**
     * costruisce un'eccezione FTP con una causa specificata dall'eccezione chiamata
     * @param e eccezione che causa l'eccezione FTP
     */
    public FTPException(Throwable e){
        super(e);
    }
    
    /**
     * costruisce un'eccezione FTP con il messaggio specificato 
     * e con una causa specifica dall'eccezione chiamata
     * @param messaggio messaggio di eccezione 
     * @param e eccezione che causa l'eccezione FTP
     */
    public FTPException(String messaggio, Throwable e){
        super(messaggio, e);
    }
}
