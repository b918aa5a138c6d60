package it.velreria.kahuna.log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * FileAppender che scrive su percorso + nome + giorno (yyyy-MM-dd) + estensione,
 * ad es. logs/app.2026-12-17.log. Il file si apre al primo evento e cambia con il giorno.
 */
public class DatedFileAppender extends FileAppender {

	private String percorso;
	private String nome;
	private String estensione;
	/** giorni di conservazione dei file, 0 o meno: nessuna cancellazione */
	private int giorni;
	/** giorno del file in uso */
	private String giorno;
	/** usato sotto il lock di doAppend */
	private SimpleDateFormat formatoGiorno = new SimpleDateFormat("yyyy-MM-dd");

	public DatedFileAppender(String percorso, String nome, String estensione, int giorni) {
		this.percorso = percorso;
		this.nome = nome;
		this.estensione = estensione;
		this.giorni = giorni;
	}

	@Override
	public void activateOptions() {
		// il file viene aperto al primo evento
	}

	@Override
	public void append(LoggingEvent event) {
		String oggi = formatoGiorno.format(new Date(event.getTimeStamp()));
		if (!oggi.equals(giorno))
			apriFile(oggi);
		super.append(event);
	}

	private void apriFile(String oggi) {
		// Impostato prima del flush, che a sua volta scrive su questo appender
		giorno = oggi;
		// FileAppender crea le cartelle mancanti
		try {
			setFile(percorso + nome + oggi + estensione, true, getBufferedIO(), getBufferSize());
		} catch (IOException e) {
			errorHandler.error("Impossibile aprire il file di log " + percorso + nome + oggi + estensione, e, ErrorCode.FILE_OPEN_FAILURE);
		}
		if (giorni > 0)
			NLoggerManager.flush(percorso, giorni, nome + "*" + estensione);
	}
}
