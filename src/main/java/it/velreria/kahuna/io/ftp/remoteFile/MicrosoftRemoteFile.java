package it.velreria.kahuna.io.ftp.remoteFile;

import it.velreria.kahuna.io.ftp.FTPConnection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Voce di un listing in stile DOS dei server Microsoft:
 * 12-17-26  10:33PM       &lt;DIR&gt;          dati
 * 12-17-26  10:33PM                 1234 a.txt
 */
public class MicrosoftRemoteFile extends RemoteFile {

	public MicrosoftRemoteFile(String line) {
		super(FTPConnection.MICROSOFT);
		// data, ora, <DIR> o dimensione, nome (anche con spazi)
		String [] parti = line.trim().split("\\s+", 4);
		if (parti.length < 4) {
			this.fileName = null;
			return;
		}
		attrs = new FileAttrs();
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);
			attrs.setTime(dateFormat.parse(parti[0]+" "+parti[1]).getTime());
			if (parti[2].equalsIgnoreCase("<DIR>"))
				attrs.parseFlags("d");
			else
				attrs.setSize(Long.parseLong(parti[2]));
		} catch (ParseException | NumberFormatException e) {
			// la riga non nomina un file
			this.fileName = null;
			return;
		}
		this.fileName = parti[3];
		attrs.setHidden(this.fileName.startsWith("."));
	}
}
