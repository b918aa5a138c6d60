/*
 * Parses one line of a Unix-style directory listing into the file name and attributes kept by
 * RemoteFile. The line is split on single spaces, blank pieces are skipped, and each remaining
 * piece is taken as the next column: flags, inode, uid, gid, size, a three-part date, then the
 * name. The date is turned into a timestamp, and the name decides the hidden flag.
 */
package it.velreria.kahuna.io.ftp.remoteFile;

import it.velreria.kahuna.io.ftp.FTPConnection;
import it.velreria.kahuna.log.NLoggerManager;
import it.velreria.kahuna.util.CalendarUTC;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UnixRemoteFile extends RemoteFile {

	UnixRemoteFile() {
		super(FTPConnection.UNIX);
	}

	public UnixRemoteFile(String line) {
		super(FTPConnection.UNIX);
		String [] parti = line.split(" ");
		CalendarUTC cal = new CalendarUTC();
		SimpleDateFormat dateFormat;
		Date date;
		String dataTmp = "";
		// Blank pieces count here, so a line split into fewer than eight pieces gets a null name
		// and no attributes.
		if (parti.length < 8) {
			this.fileName = null;
			return;
		}
		// Counts the non-blank columns seen so far; i counts every piece, including blanks.
		int colonna = 0;

		for (int i=0; i<parti.length; i++) {
			if (parti[i].trim().equals(""))
				continue;

			switch ( colonna ) {
			case 0:
				// permessi
				attrs = new FileAttrs();
				attrs.parseFlags(parti[i]);
				break;
			case 1:
				// inode
				try {
					// A non-numeric inode, uid or gid is stored as 0 rather than failing the line.
					attrs.setInode(Integer.parseInt(parti[i]));
				} catch (NumberFormatException ex) {
					attrs.setInode(0);
				}
				break;
			case 2:
				// uid
				try {
					attrs.setUserID(Integer.parseInt(parti[i]));
				} catch (NumberFormatException ex) {
					attrs.setUserID(0);
				}
				break;
			case 3:
				// gid
				try {
					attrs.setGroupID(Integer.parseInt(parti[i]));
				} catch (NumberFormatException ex) {
					attrs.setGroupID(0);
				}
				break;
			// Unlike the ids, a non-numeric size is not caught, so the NumberFormatException
			// leaves the constructor.
			case 4:
				// dimensione
				attrs.setSize(Long.parseLong(parti[i]));
				break;
			case 5:
				// data
				// Nov 25 10:49
				// Mar 10 2003
				parti[i+2].indexOf(":");
				// the month falls through and is appended like the day
			case 6:
				dataTmp += parti[i]+" ";
				break;
			case 7:
				dataTmp += parti[i];
				try {
					// A time such as 10:49 has no year, so the year from CalendarUTC is put in
					// front, giving "<year> Nov 25 10:49"; otherwise the third part is the year.
					if (parti[i].indexOf(":") != -1) {
						dateFormat = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.US);
						dataTmp = cal.get(Calendar.YEAR)+" "+dataTmp;
						date = dateFormat.parse(dataTmp);
						attrs.setTime(date.getTime());
					} else {
						dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);
						date = dateFormat.parse(dataTmp);
						attrs.setTime(date.getTime());				
					}
				} catch (Exception e) {
					// A bad date is logged and the line is still accepted, with its time left
					// unset.
					NLoggerManager.livelloError("unparsable data for "+line, e);
				}			
				break;
			case 8:
				this.fileName = (parti[i]==null)?"":parti[i];				
				break;
			// Takes the rest of the line in one pass. Blank pieces are not skipped inside this
			// loop, so runs of spaces after the second word of the name are kept. For a symlink it
			// stops at "->", and the target that follows is not added to the name.
			case 9:
				if (i>8) {
					while ( i < parti.length) {
						if (attrs.isSymLink() && parti[i].trim().equals("->")) {
							i++;
							break;
						} else {
							fileName+=" "+parti[i++];
						}
					}
				}
				break;	
			}
			colonna++;
		}
		this.fileName=fileName.trim();
		// Names starting with a dot are hidden, except "." and "..".
		attrs.setHidden(this.fileName.startsWith(".") && !this.fileName.equals(".") && !this.fileName.equals(".."));

	}

	

}
