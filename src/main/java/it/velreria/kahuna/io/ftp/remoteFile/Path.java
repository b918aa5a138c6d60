package it.velreria.kahuna.io.ftp.remoteFile;

import it.velreria.kahuna.lang.XString;

import java.util.StringTokenizer;

public class Path {
	private String directory = "";
	private String nome ="";
	
	public Path(String path) {
		if (path == null) return;
		path=path.trim();
		path=XString.replaceAll(path,"\\","/");
		StringTokenizer st=new StringTokenizer(path,"/");
		int i=0;
		while (st.countTokens()>1) {
			if (i == 0 && path.startsWith("/"))
				directory+="/";
			directory=directory+st.nextToken()+"/";
			i++;
		}
		nome=st.nextToken();
	}
	
	public String getName() { return nome; }
	public String getDirectory() { return directory; }
	public String getPath() { return directory+nome; }
}
