/*
 * Checks that Elaborazioni lists the files of an input folder in name order, leaving folders out.
 * It walks them with a cursor driven by next, and moves the current file to the output folder,
 * plainly or with a timestamp suffix. A missing input folder gives an empty list, and a later
 * getList sees files added afterwards.
 */
package it.velreria.kahuna.batch;

import static org.junit.Assert.*;

import it.velreria.kahuna.io.FilenameFilter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Walking an input folder and moving each file to the output folder.
 */
public class ElaborazioniTest {

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	@Test
	public void elencoSpostamentoEProtezione() throws Exception {
		File ingresso = cartella.newFolder("in");
		File uscita = cartella.newFolder("out");
		for (String nome : new String[] {"b.txt", "a.txt", "c.csv"})
			new File(ingresso, nome).createNewFile();
		// The subfolder must never be counted, so the unfiltered total stays 3.
		new File(ingresso, "sotto").mkdir();

		Elaborazioni filtrate = new Elaborazioni(ingresso + "/", uscita + "/");
		assertEquals(2, filtrate.getList(new FilenameFilter("*.txt")).size());

		Elaborazioni elaborazioni = new Elaborazioni(ingresso + "/", uscita + "/");
		assertEquals(3, elaborazioni.getList().size());
		// Before the first next, the index is -1 and there is no current file.
		assertEquals(-1, elaborazioni.getIndex());
		assertNull(elaborazioni.getFile());

		assertTrue(elaborazioni.next());
		assertEquals(0, elaborazioni.getIndex());
		// a.txt comes first although b.txt was created first.
		assertEquals("a.txt", elaborazioni.getName());
		assertEquals("a.txt", elaborazioni.getFile().getName());
		assertTrue(elaborazioni.renameTo());
		assertTrue(new File(uscita, "a.txt").exists());
		// After the move, getFile points at the file in the output folder.
		assertEquals(new File(uscita, "a.txt").getPath(), elaborazioni.getFile().getPath());

		assertTrue(elaborazioni.next());
		assertEquals("b.txt", elaborazioni.getName());
		assertTrue(elaborazioni.renameToProtected());
		// The protected move adds a dot and 14 digits, and getName reports the new name.
		assertTrue(elaborazioni.getName().matches("b\\.txt\\.\\d{14}"));
		assertTrue(new File(uscita, elaborazioni.getName()).exists());

		assertTrue(elaborazioni.next());
		assertTrue(elaborazioni.renameTo());
		assertFalse(elaborazioni.next());
		// Once past the end, the index equals the list size, and both getName and renameTo report
		// nothing to do.
		assertEquals(3, elaborazioni.getIndex());
		assertNull(elaborazioni.getName());
		assertFalse(elaborazioni.renameTo());
		// Only the folder "sotto" is left behind.
		assertEquals(1, new File(ingresso.getPath()).list().length);
	}

	@Test
	public void cartellaDiIngressoAssenteRilettaDopo() throws Exception {
		File ingresso = new File(cartella.getRoot(), "in");
		Elaborazioni elaborazioni = new Elaborazioni(ingresso + "/", cartella.getRoot() + "/");
		// An empty list rather than null, even though the folder does not exist yet.
		assertTrue(elaborazioni.getList().isEmpty());
		assertFalse(elaborazioni.next());

		ingresso.mkdir();
		new File(ingresso, "a.txt").createNewFile();
		assertEquals(1, elaborazioni.getList().size());
	}
}
