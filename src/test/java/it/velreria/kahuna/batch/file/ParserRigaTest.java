/*
 * Reads fixed-width fields through ParserRiga with layouts counted from 1 and from 0. It also
 * checks that replace builds a changed copy of the record and leaves the Riga it was given
 * untouched, that the parser reads on through the file, and which message each invalid layout
 * raises.
 */
package it.velreria.kahuna.batch.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fixed-width records read by position.
 */
public class ParserRigaTest {

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	/**
	 * Writes the text to a fresh temporary file and opens it, but the caller must still call next
	 * before any field can be read.
	 */
	private Riga apri(String testo) throws Exception {
		File file = cartella.newFile();
		Files.write(file.toPath(), testo.getBytes("UTF-8"));
		Riga riga = new Riga();
		riga.open(file);
		return riga;
	}

	@Test
	public void campiPerPosizioneInBaseUnoEZero() throws Exception {
		ParserMap base1 = new ParserMap(1);
		base1.add("codice", 1, 6);
		base1.add("nome", 6, 11);
		// A null end runs to the end of the record, so here it holds "MILANO".
		base1.add("resto", 11, null);
		ParserMap base0 = new ParserMap(0);
		base0.add("codice", 0, 5);
		base0.add("nome", 5, 10);

		Riga riga = apri("00001ROSSIMILANO\n00002BIANCROMA\n");
		assertTrue(riga.next());
		ParserRiga parser = new ParserRiga(riga, base1);
		assertEquals("00001", parser.valueOf("codice"));
		assertEquals("ROSSI", parser.valueOf("nome"));
		assertEquals("MILANO", parser.valueOfTrim("resto"));
		assertTrue(parser.isLengthEnough());
		// Base 0 with positions 0 to 5 covers the same columns as base 1 with positions 1 to 5.
		assertEquals("00001", new ParserRiga(riga, base0).valueOf("codice"));

		// replace keeps every field in its columns, and pads shorter values
		assertTrue(parser.replace("nome", "VERDI"));
		assertTrue(parser.replace("codice", "7"));
		// "7" is padded with spaces to the field's 5 columns, while the 7 characters of "1234567"
		// do not fit, so replace returns false.
		assertFalse(parser.replace("codice", "1234567"));
		assertEquals("7    VERDIMILANO", parser.getRiga().getRecord());
		assertEquals("7", parser.valueOfTrim("codice"));
		// The original Riga keeps its record, because each replace works on the parser's own copy.
		assertEquals("00001ROSSIMILANO", riga.getRecord());
		ParserRiga parser0 = new ParserRiga(riga, base0);
		assertTrue(parser0.replace("nome", "BIANC"));
		// A new parser starts again from the unchanged record.
		assertEquals("00001BIANCMILANO", parser0.getRiga().getRecord());

		// the parser reads on through the same file
		assertTrue(parser.next());
		assertEquals("00002", parser.valueOf("codice"));
		// The second record is shorter, and the open-ended field returns "ROMA" with no padding.
		assertEquals("ROMA", parser.valueOf("resto"));
		assertFalse(parser.next());
		riga.close();
	}

	@Test
	public void tracciatiNonValidi() throws Exception {
		Riga riga = apri("0123456789\n");
		riga.next();
		ParserMap mappa = new ParserMap(1);
		mappa.add("oltreInizio", 12, null);
		mappa.add("invertiti", 5, 3);
		mappa.add("oltreFine", 5, 12);
		mappa.add("lungo", 1, 15);
		mappa.add("uguali", 300, 300);
		mappa.add("ultimo", 6, 11);
		ParserRiga parser = new ParserRiga(riga, mappa);
		// The furthest position, 300, less base 1 gives 299 columns, more than the record's 10.
		assertFalse(parser.isLengthEnough());
		// the bounds are checked on the positions less the base: the last field ends at 11
		assertEquals("56789", parser.valueOf("ultimo"));

		// Each message names the key in brackets and quotes the positions as they were added.
		// "uguali" gets the equality message even though 300 lies past the end of the record.
		String[][] casi = {
			{"assente", "[assente] Inizio nullo"},
			{"oltreInizio", "[oltreInizio] Inizio oltre lunghezza record: 12<10"},
			{"invertiti", "[invertiti] Inizio e fine invertiti: 5<3"},
			{"oltreFine", "[oltreFine] Fine oltre lunghezza record: 12<10"},
			{"uguali", "[uguali] Inizio uguale a fine: 300=300"}};
		for (String[] caso : casi) {
			try {
				parser.valueOf(caso[0]);
				fail(caso[0]);
			} catch (ParserException e) {
				assertEquals(caso[1], e.getMessage());
			}
		}
	}
}
