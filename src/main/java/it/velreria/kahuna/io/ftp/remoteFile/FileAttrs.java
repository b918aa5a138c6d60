/*
 * Holds the attributes of one FTP listing entry, which the listing parsers fill through the
 * setters. Directory and symbolic link are judged only by the first character of the flags string.
 * That string starts empty, so both checks stay false until parseFlags stores a value, and it is
 * kept exactly as given.
 */
package it.velreria.kahuna.io.ftp.remoteFile;

/**
 * Attributi di una voce di listing FTP.
 */
public class FileAttrs {

	/** permessi, ad es. drwxr-xr-x: la prima lettera indica il tipo */
	private String flags = "";
	private int inode;
	private int userID;
	private int groupID;
	private long size;
	private long time;
	private boolean hidden;

	public void parseFlags(String flags) {
		this.flags = flags;
	}

	public boolean isDirectory() {
		return flags.startsWith("d");
	}

	public boolean isSymLink() {
		return flags.startsWith("l");
	}

	public void setInode(int inode) {
		this.inode = inode;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
