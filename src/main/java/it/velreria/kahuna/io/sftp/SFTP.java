/*
 * Wraps a JSch SSH session that carries up to two SFTP channels, held in a two-slot array.
 * openConnection must run first: it builds the session, picks up the host key from setHostKey or a
 * known_hosts file, connects and opens the primary channel. Every file operation except copy runs
 * on the primary channel. copy also opens the secondary channel on first use. JSch errors are
 * logged and rethrown as SFTPException, except in cd, exists and getServerVersion, which return
 * false or a fallback text. close quits both channels and then ends the session.
 */
package it.velreria.kahuna.io.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.log.NLoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SFTP 
{ 
	/**
	 * Answers JSch prompts without user input: every yes/no question, such as accepting an unknown
	 * host, is logged and answered yes. No password or passphrase is supplied from here, because
	 * openConnection sets the password directly on the session.
	 */
	public static class MyUserInfo implements UserInfo{
		public String getPassword(){ return null; }
		public boolean promptYesNo(String str){
			NLoggerManager.livelloWarning("[MyYserInfo] "+XString.replaceAll(str,"\n"," ")+" Yes");
			return true;
		}
		public String getPassphrase(){ return null; }
		public boolean promptPassphrase(String message){ return true; }
		public boolean promptPassword(String message){ return false; }
		public void showMessage(String message){ }
	}
	         
	/**
	 * Slot indexes into sftp: slot 0 serves every operation, and slot 1 is used only as the write
	 * side of copy.
	 */
	private int PRIMARY = 0;
	private int SECONDARY = 1;	
	JSch jsch;
	Session session;
	ChannelSftp sftp[];
	/**
	 * Saved by openConnection so that channels opened later connect with the same timeout.
	 */
	int timeout;
	String knowhosts=null;
	HostKey key = null;
	

	public SFTP() {
		jsch = new JSch();
		sftp = new ChannelSftp[2];
	}
	
	/**
	 * Returns false only when JSch gives no session. Connection and channel failures throw
	 * instead. Host key checking is strict whenever a key or a known_hosts file has been set.
	 */
	public boolean openConnection(String host, int port, String user, String password, int timeout) throws SFTPException {
		NLoggerManager.livelloDebug("[SFTP] Attempting to connect...");		
		try {
			session = jsch.getSession(user, host, port);
		} catch (JSchException e) {
			throw new SFTPException(e);
		}

		if (session == null)
			return false;

		UserInfo ui = new MyUserInfo();
		session.setUserInfo(ui);
		session.setPassword(password);
		// A key given through setHostKey is added to the repository so that the server presenting
		// it is accepted.
		if (key != null) {
			HostKeyRepository hostKeyRepository = jsch.getHostKeyRepository();
			hostKeyRepository.add(key, ui);
		}

		if ( knowhosts != null ) {
			try {
				jsch.setKnownHosts(knowhosts);
			} catch (JSchException e) {
				throw new SFTPException(e);
			}			

			// Only when no key was given: the entries that known_hosts holds for this host are
			// looked up. The loop keeps the last one found, so it becomes key and is reported by
			// getHostKey afterwards.
			if (key == null) {
				HostKeyRepository hkr = jsch.getHostKeyRepository();
				// known_hosts names a port other than 22 as [host]:port, as jsch looks it up; jsch
				// matches the name against hashed entries and aliases too
				String nome = (port == 22) ? host : "[" + host + "]:" + port;
				HostKey [] hostKeys = hkr.getHostKey(nome, null);

				if (hostKeys != null) {
					for (int i=0; i<hostKeys.length; i++) {
						HostKey hk = hostKeys[i];

						this.key = hk;
						NLoggerManager.livelloInfo("[SFTP] Trovata chiave "+hk.getType()+" per l'host "+hk.getHost()+" nel file "+knowhosts);
						NLoggerManager.livelloDebug("[knowhosts] "+hk.getHost()+" "+hk.getType()+" "+ hk.getKey());
						NLoggerManager.livelloDebug("[key] "+key.getKey());
						
					}
				}
			}
		}

		// Set on this session alone: a known_hosts file that lacks the host refuses it, and only
		// with neither a key nor a known_hosts file is the server taken unchecked.
		session.setConfig("StrictHostKeyChecking", (key==null && knowhosts==null) ? "no" : "yes");
		if (key==null) {
			NLoggerManager.livelloDebug("[SFTP] Logging in without RSA key...");
		} else {
			NLoggerManager.livelloDebug("[SFTP] Logging in with RSA key fingerprint "+key.getFingerPrint(jsch));
		}
		
		try {
			this.timeout = timeout;
			// The timeout is passed to JSch in milliseconds; zero means no limit.
			session.connect(timeout);
		} catch (JSchException e) {
			throw new SFTPException(e);
		}
		
		try {
			openChannel(PRIMARY);
		} catch (SFTPException e) {
			// a session without its channel is released
			session.disconnect();
			throw e;
		}
		return true;
				
	}
	
	/**
	 * Needs a session from openConnection, otherwise it throws. The new channel is stored in the
	 * given slot, replacing whatever was there without quitting it.
	 */
	private ChannelSftp openChannel(int index) throws SFTPException {

		NLoggerManager.livelloDebug("[SFTP] Session starting...");
		
		if (session == null)
			throw new SFTPException("Sesssion null");
		
		Channel channel = null;
		try {
			NLoggerManager.livelloDebug("[SFTP] Opening channel "+index+"...");
			channel=session.openChannel("sftp");
			channel.connect(timeout);
		} catch(JSchException e){
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString())); 
			throw new SFTPException(e);
		}

		NLoggerManager.livelloDebug("[SFTP,2] Session "+index+" started!");
		
		sftp[index]=(ChannelSftp) (channel);
		
		return sftp[index];
	}

	public String getKnowhosts() {
		return knowhosts;
	}

	public void setKnowHosts(String knowhosts) {
		this.knowhosts = knowhosts;
	}

	public HostKey getHostKey() {
		return key;	
	}
	
	public void setHostKey(HostKey key) {
		this.key = key;
	}


	/**
	 * Reports failure as false instead of throwing. The new directory then applies to every later
	 * relative path on the primary channel.
	 */
	public boolean cd(String path) {
		try {
			NLoggerManager.livelloDebug("sftp> cd "+path);
			sftp[PRIMARY].cd(path);
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public List<String> ls(String path) throws SFTPException {
		List<String> files = new ArrayList<String>();
		try {
			NLoggerManager.livelloDebug("sftp> ls "+path);
			// jsch gives LsEntry objects: the list holds their file names
			for (Object entry : sftp[PRIMARY].ls(path))
				files.add(((ChannelSftp.LsEntry) entry).getFilename());
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
		return files;
	}
	
	public void put(InputStream fis, String nome) throws SFTPException {
		put(fis, nome, ChannelSftp.OVERWRITE);
	}

	/**
	 * APPEND adds the stream's bytes to the end of the remote file. RESUME continues a transfer
	 * from the size the remote file already has.
	 */
	public void put_append(InputStream fis, String nome) throws SFTPException {
		put(fis, nome, ChannelSftp.APPEND);
	}

	public void put_resume(InputStream fis, String nome) throws SFTPException {
		put(fis, nome, ChannelSftp.RESUME);
	}

	public void put(InputStream fis, String nome, int mode) throws SFTPException {
		try {
			NLoggerManager.livelloDebug("sftp> put "+nome);
			sftp[PRIMARY].put(fis, nome, mode);
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
	}

	public void get(String nome, OutputStream fos) throws SFTPException {
		try {
			NLoggerManager.livelloDebug("sftp> get "+nome);
			sftp[PRIMARY].get(nome, fos);
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
	}

	public void rename(String oldpath, String newpath) throws SFTPException {
		try {
			NLoggerManager.livelloDebug("sftp> rename "+oldpath+" "+newpath);
			sftp[PRIMARY].rename(oldpath, newpath);
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
	}

	/**
	 * The secondary channel is opened on the first copy and kept for later ones. The source is
	 * streamed from the primary channel while the secondary writes it, so the read and the write
	 * run on separate channels.
	 */
	public void copy(String vecchio, String nuovo) throws SFTPException {
		NLoggerManager.livelloDebug("sftp> copy "+vecchio+" "+nuovo);
		
		if (sftp[SECONDARY] == null) 
			openChannel(SECONDARY); 
		
		NLoggerManager.livelloDebug("[SFTP] Copy in progress...");		
		InputStream fis = null;
		try {
			try {
				fis = sftp[PRIMARY].get(vecchio);
			} catch (SftpException e) {
				NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
				throw new SFTPException(e);
			}
			try {
				// the second channel writes in the current folder of the first
				sftp[SECONDARY].cd(sftp[PRIMARY].pwd());
				sftp[SECONDARY].put(fis,nuovo);
			} catch (SftpException e) {
				NLoggerManager.livelloError("[SFTP,2] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
				throw new SFTPException(e);
			}
		} finally {
			// An IOException from close is thrown in place of any error already leaving the try
			// block.
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
				throw new SFTPException(e);
			}
		}
	}

	public void move(String source, String target) throws SFTPException {
		try {
			NLoggerManager.livelloDebug("sftp> move "+source+" "+target);	
			sftp[PRIMARY].rename(source, target);
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
	}

	/**
	 * Quits the channel in one slot but leaves it stored. As a result, copy will not reopen a
	 * secondary channel quit this way.
	 */
	public void quit(int index) {
		if (sftp == null)
			return;
	
		
		if (sftp[index]!=null) {
			NLoggerManager.livelloDebug("sftp> quit "+index);
			sftp[index].quit();
		}
	}

	/**
	 * Quits every open channel. The session stays connected until close.
	 */
	public void quit() {
		if (sftp == null)
			return;

		NLoggerManager.livelloDebug("sftp> quit");
		
		for(int i=0;i<sftp.length;i++){
			if(sftp[i]!=null) 
				sftp[i].quit();
		}
	}
	
	public void close() {
		quit();
		if (session != null)
			session.disconnect();
	}

	protected Session getSession() {
		return session;
	}

	
	
	public JSch getJsch() {
		return jsch;
	}

	protected ChannelSftp getSftp() {
		return sftp[PRIMARY];
	}

	/**
	 * Returns null for a slot whose channel was never opened.
	 */
	protected ChannelSftp getSftp(int index) {
		return sftp[index];
	}
	
	public String pwd() throws SFTPException {
		String curDir;
		try {
			NLoggerManager.livelloDebug("sftp> pwd");
			curDir = sftp[PRIMARY].pwd();
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString())); 
			throw new SFTPException(e);
		}
		return curDir;
	}	
	
	/**
	 * Reports the local working directory, not the remote one.
	 */
	public String lpwd() {
		NLoggerManager.livelloDebug("sftp> lpwd");
		return sftp[PRIMARY].lpwd();
	}

	/**
	 * Any SftpException counts as absent, so a permission error also gives false.
	 */
	public boolean exists(String path) {
		try{ 	 
			NLoggerManager.livelloDebug("sftp> exists "+path);	
			
			SftpATTRS attributi=sftp[PRIMARY].stat(path);
			if(attributi!= null) return true;// si
			else return false;// no 
		}catch(SftpException e) {
			return false;// no
		}	
	}

	public SftpATTRS stat(String path) throws SFTPException {
		try {
			NLoggerManager.livelloDebug("sftp> stat "+path);
			return sftp[PRIMARY].stat(path);
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
	}

	public void delete(String path) throws SFTPException {
		try {
			NLoggerManager.livelloDebug("sftp> rm "+path);
			sftp[PRIMARY].rm(path);
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
	}

	public String getHome() throws SFTPException {
		String home;
		try {
			NLoggerManager.livelloDebug("sftp> home");
			home = sftp[PRIMARY].getHome();
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			throw new SFTPException(e);
		}
		return home;
	}

	/**
	 * Never throws for SFTP errors. A failure yields the fixed fallback text instead of a number.
	 */
	public String getServerVersion() {
		String sftp_server_version;
		try {
			NLoggerManager.livelloDebug("sftp> version");
			sftp_server_version = String.valueOf(sftp[PRIMARY].getServerVersion());
		} catch (SftpException e) {
			NLoggerManager.livelloError("[SFTP] "+(e.getMessage()!=null ? e.getMessage():e.toString()));
			return "SFTP server version ancknown";
		}

		return "SFTP server version "+sftp_server_version;			
	}

	
}
