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
		// an absolute path keeps its leading slash, one with a single name too: "/a" lies in "/"
		if (path.startsWith("/"))
			directory+="/";
		while (st.countTokens()>1) {
			directory=directory+st.nextToken()+"/";
		}
		// "/" and "" have no name
		if (st.hasMoreTokens())
			nome=st.nextToken();
	}
	
	public String getName() { return nome; }
	public String getDirectory() { return directory; }
	public String getPath() { return directory+nome; }
}
