package it.velreria.kahuna.io.ftp;

import it.velreria.kahuna.io.ftp.remoteFile.Path;
import it.velreria.kahuna.io.ftp.remoteFile.RemoteFile;
import it.velreria.kahuna.lang.XString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * FTP Java API
 *
 */
public class FTP extends FTPConnection {

	private boolean showHiddenFiles;

	/**
	 * Without credentials, the USER and PASS steps fall back to "anonymous".
	 */
	public boolean openConnection(String host, int port) throws FTPException {
		return openConnection(host, port, null, null);
	}

	public boolean openConnection(String host, int port, String user, String password) throws FTPException {

		// The order is fixed: connect, read the 220 greeting (which also sets the server type),
		// log in, then NOOP. A failed login or NOOP closes the socket and returns false, and I/O
		// errors surface as FTPException.
		super.open(host, port);

		// inizializza gli stream, attendo la conferma da parte del server
		super.initStream();

		if (!super.login(user, password)) {
			super.close();
			return false;
		}

		if (!super.testConnection()) {
			super.close();
			return false;
		}
		return true;
	}

	public FTP duplicateConnection() throws UnknownHostException, FTPException {

		if (super.isConnected()) {

			/*
			 * Crea nuova connessione uguale
			 */
			FTP second = new FTP();
			// The copy gets its own log number and the same debug, mode, timeout and last login
			// credentials. The result is null if this connection is not connected or the copy does
			// not connect.
			second.identify();
			second.setDebug(this.isDebug());
			second.setConnectMode(this.getConnectMode());
			second.setTimeout(this.getTimeout());
			second.openConnection(this.getHost(), this.getPort(), this.getLoginUser(), this.getLoginPassword()) ;

			if (second.isConnected())
				return second;
		}

		return null;
	}

	/**
	 * Gets currentdirectory.<br>
	 * FTP rfc959 code <i>257</i>
	 *
	 * @return The currentworkingdirectory
	 * @throws FTPException
	 */
	public String pwd() throws FTPException {
		send_command("PWD");

		if (checkReply("257")) {
			String directory = "";

			int strt = lastMessage.indexOf('\"');
			if (strt > 0) {
				int end = lastMessage.lastIndexOf('\"');
				// For `257 "/home/user" is current directory` the quote is at 4. The cut from
				// index 3 trims to `"/home/user"`, and the quotes are removed below.
				directory = lastMessage.substring(strt - 1, end + 1).trim();
			} else {
				directory = lastMessage.substring(4, lastMessage.indexOf("is current directory"));
			}

			directory = XString.replaceAll(directory, "\"", "");
			return directory;
		} else {
			return null;
		}
	}

	/**
	 * Change current directory<br>
	 * FTP rfc959 code <i>250</i>
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	public boolean cd(String directory) throws FTPException {
		send_command("CWD", directory);
		return checkReply("250");
	}

	public void showHidden(boolean showHiddenFiles) {
		this.showHiddenFiles = showHiddenFiles;
	}

	public boolean isShowHidden() {
		return showHiddenFiles;
	}

    /**
     * Directory list with path;<br>
     * FTP rfc959 code <i>150</i><br>
     * <i>LIST</i> command
     *
     * @return the list of {@link RemoteFile}s
     * @throws FTPException
     */
	public List<RemoteFile> list(String path) throws FTPException {

		List<RemoteFile> list = new ArrayList<RemoteFile>();

		DataConnection data_sock = makeDataConnection();

		if (data_sock != null) {
		    // Hidden entries are asked for with "LIST -al", the option among the parameters, which
		    // send_command does not upper-case. A null or empty path sends the command with no
		    // path, which lists the server's current directory.
		    String parametri = ((showHiddenFiles ? "-al " : "") + ((path == null) ? "" : path)).trim();
		    if (parametri.equals(""))
		        send_command("LIST");
		    else
		        send_command("LIST", parametri);

			// 150 and 125 both mean the data transfer is starting. checkReply leaves the reply
			// text in lastMessage, so 125 is tested on that.
			if (checkReply("150") || lastMessage.startsWith("125")) {
			
				BufferedReader bin = new BufferedReader(new InputStreamReader(data_sock.getInputStream()));
				try {
					do {
						String s = bin.readLine();
						if (s == null)
							break;
						
						RemoteFile f = RemoteFile.parse(s, getServerType());
						
						if (f != null) {
							// An entry whose name does not contain the listed path gets a full
							// path. For example, "/pub" and "a.txt" give "/pub/a.txt", and "/pub/"
							// does not double the slash.
							if (path != null && f.getName().indexOf(path) < 0) {
								path = path.trim();
								f.setPath(path + ((path.endsWith("/")) ? "" : "/") + f.getName());
							}
							list.add(f);
						}
					} while (true);
					bin.close();
				} catch (IOException e) {
					throw new FTPException(e);
				}
				
				// The 226 reply is read only after the data stream reaches end of file. Without it
				// the method returns null, so null means failure and an empty list means an empty
				// directory.
				if (checkReply("226"))
					return list;
			} else
				data_sock.close();
		}

		return null;
	}

	/**
	 * Directory listing of the current directory;<br>
	 * FTP rfc959 code <i>150</i><br>
	 * <i>LIST</i> command
	 *
	 * @return the list of {@link RemoteFile}s
	 * @throws FTPException
	 */
	public List<RemoteFile> list() throws FTPException {

		String path = pwd();
        // If PWD fails, the listing is sent without a path argument.
        return list( (path != null) ? path : "" );
	}

	/**
	 * change permission; FTP rfc959 code <i>200</i><br> <i>SITE
	 * CHMOD</i> command
	 *
	 * @param perms 777, ...
	 * @param path 842154545.mp4 , ...
	 * @return true/false
	 * @throws FTPException
	 */
	public boolean chmod(int perms, String path) throws FTPException {
		// perms is sent as its decimal text, so pass 755. The literal 0755 is octal and would be
		// sent as "493".
		send_command("SITE CHMOD", perms + " " + path);
		return checkReply("200");
	}

	/**
	 * Remove directory; FTP rfc959 code <i>250</i>
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	public boolean rmdir(String path) throws FTPException {
		send_command("RMD", path);
		return checkReply("250");
	}

	/**
	 * Make directory; FTP rfc959 code <i>257</i>
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	public boolean mkdir(String dir) throws FTPException {
		send_command("MKD", dir);
		return checkReply("257");
	}

	/**
	 * Delete file; FTP rfc959 code <i>250</i>
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	public boolean delete(String path) throws FTPException {
		send_command("DELE", path);
		return checkReply("250");
	}

	/**
	 * rename from;<br>
	 * FTP rfc959 code <i>350</i><br>
	 * <i>RNFR</i> command
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	protected boolean rnfr(String path) throws FTPException {
		send_command("RNFR", path);
		return checkReply("350");
	}

	/**
	 * rename to;<br>
	 * FTP rfc959 code <i>250</i><br>
	 * <i>RNTO</i> command
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	protected boolean rnto(String path) throws FTPException {
		send_command("RNTO", path);
		return checkReply("250");
	}

	/**
	 * rename from to;<br>
	 * FTP rfc959 code <i>250</i><br>
	 * <i>RNTO</i> command
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	public boolean renameTo(String prima, String dopo) throws FTPException {
		// RNTO is sent only after RNFR is accepted with 350.
		if (rnfr(prima)) {
			return rnto(dopo);
		} else {
			return false;
		}
	}

	/**
	 * Puts a file on server;<br>
	 * FTP rfc959 code <i>150</i><br>
	 * <i>STOR</i> command
	 *
	 * @return an OutputStream
	 * @throws FTPException
	 */
	public OutputStream put(String path) throws FTPException {

		// The data connection (PORT or PASV) is set up before the empty-path check.
		DataConnection data_sock = makeDataConnection();

		if (data_sock != null) {
			if (path == null || path.equals(""))
				return null;

			// The caller must write the data, close the stream and then read the completion reply
			// before sending another command.
			send_command("STOR", path);

			if (checkReply("150") || lastMessage.startsWith("125")) {
				return data_sock.getOutputStream();
			}
			data_sock.close();
		}

		return null;
	}

	/**
	 * Puts the content of the stream in a file on server
	 *
	 * @throws FTPException
	 *
	 */
	public boolean put(InputStream fis, String nome) throws FTPException {

		OutputStream fos = null;
		boolean ok = false;
		try {
			fos = put(nome);

			if (fos == null)
				throw new FTPException("OutputStream nullo");

			byte[] buf = new byte[1024];
			int i = 0;
			try {
				// The data is copied in 1024-byte chunks. Closing the stream marks end of file for
				// the server, and isOk then reads the completion reply. The input stream is left
				// open for the caller.
				while ((i = fis.read(buf)) != -1)
					fos.write(buf, 0, i);
				fos.close();
			} catch (IOException e) {
				throw new FTPException(e);
			}

			ok = isOk();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				throw new FTPException(e);
			}
		}
		return ok;
	}

	/**
	 * Gets a file from server;<br>
	 * FTP rfc959 code <i>150</i><br>
	 * <i>RETR</i> command
	 *
	 * @return an InputStream
	 * @throws FTPException
	 */
	public InputStream get(String path) throws FTPException {

		DataConnection data_sock = makeDataConnection();

		if (data_sock != null) {
			if (path == null || path.equals(""))
				return null;

			// The caller must read to the end, close the stream and read the completion reply,
			// such as 226, before the next command.
			send_command("RETR", path);

			if (checkReply("150") || lastMessage.startsWith("125")) {
				return data_sock.getInputStream();
			}
			data_sock.close();
		}

		return null;
	}

	/**
	 * Checks for the existence of a file through LIST results
	 *
	 * @return true/false
	 * @throws FTPException
	 */
	public boolean exists(String path) throws FTPException {

		Path local = new Path(path);
		boolean ret = false;

		// Only the parent directory is listed. The result is false if the listing fails, is empty
		// or has no entry matching the name.
		List<RemoteFile> lista = list(local.getDirectory());
		if (lista == null)
			return false;
		ret = (lista.size() > 0);
		if (ret) {
			ret = false;
			for (Iterator<RemoteFile> iter = lista.iterator(); iter.hasNext();) {
				RemoteFile file = iter.next();
				ret = ((file.compareTo(local.getName()) == 0));
				if (ret)
					break;
			}
		}

		return ret;
	}
}
