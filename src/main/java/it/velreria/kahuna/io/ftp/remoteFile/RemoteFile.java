package it.velreria.kahuna.io.ftp.remoteFile;

import it.velreria.kahuna.io.ftp.FTPConnection;

/**
 * Voce di un listing FTP, letta secondo il tipo di server.
 */
public abstract class RemoteFile {

	protected String fileName;
	protected FileAttrs attrs;
	private String path;
	private int tipo;

	protected RemoteFile(int tipo) {
		this.tipo = tipo;
	}

	/**
	 * Restituisce null per una riga che non nomina un file, ad es. "total 8".
	 */
	public static RemoteFile parse(String riga, int tipo) {
		RemoteFile file = (tipo == FTPConnection.MICROSOFT) ? new MicrosoftRemoteFile(riga) : new UnixRemoteFile(riga);
		return (file.fileName != null) ? file : null;
	}

	public String getName() {
		return fileName;
	}

	/**
	 * Il nome del file finche' setPath non ne imposta uno.
	 */
	public String getPath() {
		return (path != null) ? path : fileName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public FileAttrs getAttrs() {
		return attrs;
	}

	public int compareTo(String nome) {
		return fileName.compareTo(nome);
	}
}
