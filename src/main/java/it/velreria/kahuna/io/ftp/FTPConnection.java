package it.velreria.kahuna.io.ftp;

import it.velreria.kahuna.log.NLoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Level;

public class FTPConnection {

	private boolean debug = false;

	public static int ACTIVE_MODE = 1;
	public static int PASV_MODE = 0;

	public static String ASCII = "A";
	public static String BINARY = "I";
	public static final int MICROSOFT = 0;
	public static final int UNIX = 1;

	private static final byte[] CRLF = { 13, 10 };

	private int port = 0;
	private String host = null;
	private int type = UNIX; // tipo di server al quale connettersi
	                   // nell'avvio verrà determinato
	private int connectMode = ACTIVE_MODE;
	private int timeout = 60000;
	private String last_user = null;
	private String last_password = null;

	private OutputStream out;
	private Writer writer;
	private InputStream in;
	private Socket sock_control;
	private String welcome = "";

	protected String lastMessage;

	private int identificativo = 0;
	private static int identificativo_univoco = 0;

	public FTPConnection() {
		debug = NLoggerManager.getLevel().equals(Level.DEBUG);
	}

	public FTPConnection(String host, int port, String user, String password) throws FTPException {
		debug = NLoggerManager.getLevel().equals(Level.DEBUG);
		this.host = host;
		this.port = port;
		this.last_user = user;
		this.last_password = password;
	}

	/**
	 * Connessione all'host e alla porta impostati. La porta di default per FTP
	 * = 21<br>
	 * Gli stream / Writer sono inizializzati e pronti, non ancora autenticato
	 */
	protected void open() throws FTPException {
		open(this.host, this.port);
	}

	/**
	 * Connessione a un host su una determinata porta. La porta di default per FTP
	 * = 21<br>
	 * Gli stream / Writer sono inizializzati e pronti, non ancora autenticato
	 *
	 * @param host host
	 * @param port port
	 */
	protected void open(String host, int port) throws FTPException {

		sock_control = new Socket();

		// La porta ftp di default per FTP e' 21 (http 80, nntp 119, smtp 25, ...)
		port = (port <= 0 ? 21 : port);

      this.host = host;
		this.port = port;

		InetSocketAddress addr = new InetSocketAddress(host, port);

		log(": connessione a " + host + ":" + port + ", timeout " + timeout);

		try {
			sock_control.connect(addr);
		} catch (IOException e) {
			throw new FTPException(e);
		}

		try {
			// The timeout applies only to reads on the control socket, because the connect call
			// above is given none.
			sock_control.setSoTimeout(timeout);
		} catch (SocketException e) {
			throw new FTPException(e);
		}

		try {
			in = sock_control.getInputStream();
		} catch (IOException e) {
			throw new FTPException(e);
		}

		try {
			out = sock_control.getOutputStream();
		} catch (IOException e) {
			throw new FTPException(e);
		}

		writer = new OutputStreamWriter(out);
	}

	/**
	 * Chiudi la connessione correntemente aperta, altrimenti senza controllare non
	 * posso fare altre connessioni
	 *
	 * @throws FTPException eccezione
	 */
	public void close() throws FTPException {
		if (sock_control != null) {
			if (isConnected()) {
				send_command("QUIT");
				checkReply("221");

				try {
					sock_control.close();
				} catch (IOException e) {
					throw new FTPException(e);
				}
			}
		}
	}

	public boolean isClosed() {
		return sock_control.isClosed();
	}

	public boolean isConnected() {
		// a socket stays connected once it was, even after close
		return sock_control.isConnected() && !sock_control.isClosed();
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	private void log(String messaggio) {
		if (debug) {
			NLoggerManager.livelloDebug("FTP" + ((identificativo > 0) ? "[" + identificativo + "]" : "") + messaggio);
		}
	}

	/**
	 * This reads up to 4096 bytes and stops at LF, which is dropped while a preceding CR is kept.
	 * A longer line is cut, and the remainder is read as the next line. When the server has closed
	 * the connection it gives what was read, or null when nothing was.
	 */
	private String getLine() throws FTPException {
		int iBufLen = 4096;
		int i = 0;

		byte[] buf = new byte[iBufLen];

		try {
			for (i = 0; i < iBufLen; i++) {
				int c = in.read();
				if (c < 0)
					return (i > 0) ? new String(buf, 0, i) : null;
				buf[i] = (byte) c;
				if (buf[i] == CRLF[1])
					break;
			}
		} catch (IOException e) {
			throw new FTPException(e);
		}

		return new String(buf, 0, i);
	}

	/**
	 * A 4-character code like "220-" reads exactly one line and checks it as a prefix, so callers
	 * can loop over multi-line replies. With a 3-character code, a multi-line reply is read to the
	 * end. Every continuation line must start with the same code, and the lines are joined without
	 * separators into lastMessage.
	 */
	protected boolean checkReply(String code) throws FTPException {
		String line;

		if (code.length() == 4) {
			lastMessage = getLine();
			log("< " + lastMessage);
			if (lastMessage != null && lastMessage.startsWith(code)) {
				return true;
			}
			return false;
		}

		lastMessage = "";

		line = getLine();

		if (line == null)
			return false;

		lastMessage = line;
		log("< " + line);

		if (line.length() < 3)
			return false;

		String actualCode = line.substring(0, 3);

		boolean replyIsMultiline = line.length() >= 4 && line.charAt(3) == '-';
		if (replyIsMultiline) {
			boolean lastReplyLineReached = false;
			while (lastReplyLineReached == false) {
				line = getLine();
				if (line == null)
					return false;
				log("< " + line);
				lastMessage += line;

				if (!line.startsWith(actualCode)) {
					return false;
				}

				// The reply ends at a line whose code is not followed by '-'.
				lastReplyLineReached = !line.startsWith(actualCode + '-');
			}
		}

		return actualCode.equals(code);
	}

	/**
	 * This reads one more reply and returns true when it is a completion, a 2xx code.
	 */
	public boolean isOk() throws FTPException {
		checkReply("226");
		return lastMessage.startsWith("2");
	}

	public void setServerType(String st) {
		// Any text containing "MS" or "Windows" selects MICROSOFT, and anything else selects UNIX.
		// The type is passed to RemoteFile.parse when listings are read.
		if (st.indexOf("MS") != -1 || st.indexOf("Windows") != -1)
			type = MICROSOFT;
		else
			type = UNIX;
	}

	public boolean isTypeMicrosoft() {
		return (type == MICROSOFT);
	}

	public boolean isTypeUnix() {
		return (type == UNIX);
	}

	public int getServerType() {
		return type;
	}

	public void initStream() throws FTPException {
		try {
			while (checkReply("220-")) ;
		} catch (FTPException e) {
			// no greeting: the control socket is closed, as QUIT would get no answer either
			try {
				sock_control.close();
			} catch (IOException ce) {
			}
			throw e;
		}

		if (lastMessage != null && lastMessage.startsWith("220")) {
			if (lastMessage.indexOf("Microsoft") != -1)
				setServerType("MS");
			else
				setServerType("*nix");
		}
	}

	/**
	 * FTP user/password login
	 *
	 * @param user     user
	 * @param password password
	 * @return true/false se l'utente si e' loggato
	 * @throws FTPException eccezione
	 */
	public boolean login(String user, String password) throws FTPException {

	    // The credentials are stored before sending so they can be reused when the connection is
	    // duplicated.
	    last_user = user;
		last_password = password;

		if (!user(user) || !password(password))
			return false;

		return true;
	}

	public boolean login() throws FTPException {

		if (last_user == null) {
			log(": anonymous login");
			return login("anonymous", "pass");
		} else
			return login(last_user, last_password);
	}

	private boolean user(String user) throws FTPException {
		// A null user is sent as "anonymous", and the server must answer 331.
		String user_cmd = "USER " + (user == null ? "anonymous" : user);
		writeln(user_cmd);
		return checkReply("331");
	}

	private boolean password(String pass) throws FTPException {

		send_command("PASS", (pass == null ? "anonymous" : pass));

		// Extra 230- lines are added to the welcome text, and the login succeeds only if the last
		// line starts with 230.
		if (checkReply("230-")) {
			do {
				welcome += lastMessage;
			} while (checkReply("230-"));
			return lastMessage.startsWith("230");
		} else
			return lastMessage.startsWith("230");
	}

	protected void send_command(String command, String params) throws FTPException {
		writeln(command.toUpperCase() + " " + params);
	}

	protected void send_command(String command) throws FTPException {
		writeln(command.toUpperCase());
	}

	private void writeln(String s) throws FTPException {
		if (writer == null) {
			throw new FTPException("You are not connected to host, writer is null");
		}
		// A CR or LF inside a parameter would end the command early and start another one on the
		// control connection.
		if (s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0) {
			throw new FTPException("Invalid line break in FTP command");
		}

		try {
			writer.write(s);
			writer.write("\r\n");
			writer.flush();
			log("> " + s);
		} catch (IOException e) {
			throw new FTPException(e.toString());
		}
	}

	public Writer getWriter() {
		return writer;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public int switchMode() {
		connectMode = (connectMode == ACTIVE_MODE) ? PASV_MODE
				: ACTIVE_MODE;
		log(": switch to " + ((connectMode == ACTIVE_MODE) ? "ACTIVE_MODE" : "PASSIV_MODE"));
		return connectMode;
	}

	private short makeUnsignedShort(byte b) {
		return (b < 0) ? (short) (b+256): (short) b;
	}

	protected ServerSocket port() throws FTPException {
		ServerSocket socket;
		try {
			socket = new ServerSocket(0);
		} catch (IOException e) {
			throw new FTPException(e);
		}
		InetAddress localhost = sock_control.getLocalAddress();

		int s_port = socket.getLocalPort();

		byte[] ip = localhost.getAddress();
		byte[] port = new byte[2];

		port[0] = (byte) (s_port >> 8);
		port[1] = (byte) (s_port & 0x00FF);

		// The port is split into high and low bytes. For example, 50123 gives 195 and 203 (195*256
		// + 203). Each byte is printed unsigned, so -64 becomes 192.
		String cmd = "PORT " + makeUnsignedShort(ip[0]) + "," + makeUnsignedShort(ip[1]) + "," + makeUnsignedShort(ip[2]) + "," + makeUnsignedShort(ip[3]) + "," + makeUnsignedShort(port[0]) + "," + makeUnsignedShort(port[1]);
		writeln(cmd);
		if (checkReply("200"))
			return socket;
		// PORT refused: the socket is closed, nobody will connect to it
		try {
			socket.close();
		} catch (IOException e) {
		}
		return null;
	}

	protected Socket pasv() throws FTPException {
		writeln("PASV");
		if (checkReply("227")) {
			Socket socket;
			int start = lastMessage.indexOf('(');
			int end = lastMessage.indexOf(')');
			String sockaddr = lastMessage.substring(start + 1, end);
			String[] parts = sockaddr.split(",");
			// For "(10,0,0,5,195,203)" the port is 195*256 + 203 = 50123. The host in the reply is
			// ignored, and the connection goes to the control connection's host.
			int port = (Integer.parseInt(parts[4].trim()) << 8) + Integer.parseInt(parts[5].trim());
			try {
				socket = new Socket(sock_control.getInetAddress(), port);
				return socket;
			} catch (UnknownHostException e) {
				throw new FTPException(e);
			} catch (IOException e) {
				// qui ci va il LOG con il messaggio
				e.printStackTrace();
			}
		}
		return null;
	}

	/*
	 * Connessione dati: attiva (PORT) o passiva (PASV) secondo connectMode
	 */
	public class DataConnection {
		ServerSocket sock_active;
		Socket sock_pasv;

		public InputStream getInputStream() throws FTPException {
			try {
				// connectMode is read here, not in makeDataConnection, so it must stay unchanged
				// between the two calls. In active mode accept() blocks until the server connects,
				// so the transfer command must already be sent.
				return (connectMode == ACTIVE_MODE)
						? accept().getInputStream()
						: sock_pasv.getInputStream();
			} catch (IOException e) {
				throw new FTPException(e);
			}
		}

		public OutputStream getOutputStream() throws FTPException {
			try {
				return (connectMode == ACTIVE_MODE)
						? accept().getOutputStream()
						: sock_pasv.getOutputStream();
			} catch (IOException e) {
				throw new FTPException(e);
			}
		}

		/** The server's connection; the listening socket serves one transfer and is closed. */
		private Socket accept() throws IOException {
			try {
				return sock_active.accept();
			} finally {
				sock_active.close();
			}
		}

		/** Closes the sockets of a transfer that the server refused. */
		public void close() {
			try {
				if (sock_active != null)
					sock_active.close();
				if (sock_pasv != null)
					sock_pasv.close();
			} catch (IOException e) {
			}
		}
	}

	public DataConnection makeDataConnection() throws FTPException {
		DataConnection con = new DataConnection();
		if (connectMode == ACTIVE_MODE)
			con.sock_active = port();
		else
			con.sock_pasv = pasv();

		// A refused PORT or PASV gives no data connection, and the caller sends no transfer command.
		return (con.sock_active != null || con.sock_pasv != null) ? con : null;
	}

	/**
	 * Any FTPException while sending NOOP is reported as false rather than thrown.
	 */
	public boolean testConnection() {
		if (sock_control.isConnected() && !sock_control.isInputShutdown() && !sock_control.isOutputShutdown()) {
			try {
				writeln("NOOP");
				return checkReply("200");
			} catch (FTPException e) {
				// connessione non utilizzabile
			}
		}
		return false;
	}

	/**
	 * Imposta il tipo di trasferimento (ASCII o BINARY). In ASCII i fine riga
	 * vengono convertiti: POSIX \n / WIN \r\n / MAC \r
	 *
	 * @param mode mode
	 * @return true/false
	 * @throws FTPException eccezione
	 */
	public boolean type(String mode) throws FTPException {
		send_command("TYPE", mode);
		return checkReply("200");
	}

	public boolean typeASCII() throws FTPException {
		return type(ASCII);
	}

	public boolean typeBINARY() throws FTPException {
		return type(BINARY);
	}

	public InputStream getIn() {
		return in;
	}

	public OutputStream getOut() {
		return out;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getConnectMode() {
		return connectMode;
	}

	public void setConnectMode(int connectMode) {
		this.connectMode = connectMode;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getWelcome() {
		return welcome;
	}

	public String getLoginPassword() {
		return last_password;
	}

	public String getLoginUser() {
		return last_user;
	}

	protected void identify() {
		// The counter is shared by all instances, and its value tags log lines as "FTP[n]".
		this.identificativo = ++identificativo_univoco;
	}
}
