import it.velreria.kahuna.batch.file.ParserMap;
import it.velreria.kahuna.batch.file.ParserRiga;
import it.velreria.kahuna.batch.file.Riga;
import it.velreria.kahuna.log.NLoggerManager;
import it.velreria.kahuna.util.Properties;

import java.io.File;

/**
 * Carica un file di proprietà, configura il log e legge un file a lunghezza fissa.
 */
public class Esempio {

	public static void main(String[] args) throws Exception {
		Properties prop = new Properties();
		prop.load("examples/esempio.properties");
		NLoggerManager.autoconfig(prop);

		// posizioni contate da 1, fine esclusa, null fino a fine record
		ParserMap tracciato = new ParserMap(1);
		tracciato.add("codice", 1, 6);
		tracciato.add("cognome", 6, 16);
		tracciato.add("nome", 16, 26);
		tracciato.add("citta", 26, null);

		Riga riga = new Riga();
		riga.open(new File("examples/clienti.txt"));
		while (riga.next()) {
			ParserRiga parser = new ParserRiga(riga, tracciato);
			for (String campo : new String[] {"codice", "cognome", "nome", "citta"})
				NLoggerManager.livelloInfo("riga " + riga.index() + " " + campo + " = " + parser.valueOfTrim(campo));
		}
		riga.close();
		NLoggerManager.livelloInfo("log scritto in " + NLoggerManager.getAppenderFile());
	}
}
