/*
 * Checks io.File: copying over an existing file, and folder listings with and without folders, by
 * pattern or by lambda. It also covers creating nested folders, the name and path helpers, and
 * copying a file over 2 GiB. The rest covers zipping a file and the archive and flush passes,
 * which zip or delete files older than a number of days.
 */
package it.velreria.kahuna.io;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * io.File.
 */
public class FileTest {

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 under the temporary root and returns the library's File.
	 */
	private File scrivi(String nome, String testo) throws Exception {
		File file = new File(cartella.getRoot(), nome);
		Files.write(file.toPath(), testo.getBytes("UTF-8"));
		return file;
	}

	private static String leggi(java.io.File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Sets the modification time 10 days back, 10 * 24 * 3600 * 1000 = 864,000,000 ms, so a 5-day
	 * limit counts the file as old.
	 */
	private File vecchio(String nome) throws Exception {
		File file = scrivi(nome, nome);
		file.setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
		return file;
	}

	private static List<String> nomi(List<File> files) {
		List<String> nomi = new ArrayList<String>();
		for (File file : files)
			nomi.add(file.getName());
		return nomi;
	}

	@Test
	public void copiaElencoCreazioneENomi() throws Exception {
		File sorgente = scrivi("b.txt", "nuovo");
		File destinazione = scrivi("a.txt", "vecchio contenuto");
		// The destination's longer old content is replaced entirely, not overlaid.
		assertTrue(sorgente.copyTo(destinazione));
		assertEquals("nuovo", leggi(destinazione));
		assertEquals("nuovo", leggi(sorgente.copyTo(cartella.getRoot() + "/c.csv")));
		new File(cartella.getRoot(), "d.txt").mkdir();

		String percorso = cartella.getRoot().getPath();
		// With true only files are listed, in name order; false also counts the folder d.txt,
		// giving 4.
		assertEquals(java.util.Arrays.asList("a.txt", "b.txt", "c.csv"), nomi(File.dir(percorso, true)));
		assertEquals(4, File.dir(percorso, false).size());
		assertEquals(java.util.Arrays.asList("a.txt", "b.txt"), nomi(File.dir(percorso, new FilenameFilter("*.txt"), true)));
		assertEquals(java.util.Arrays.asList("c.csv"), nomi(File.dir(percorso, (dir, name) -> name.endsWith(".csv"), true)));
		// ? matches one character, and the folder d.txt is kept because false includes folders.
		assertEquals(java.util.Arrays.asList("a.txt", "b.txt", "d.txt"), nomi(new File(percorso).dir(new FilenameFilter("?.txt"), false)));
		// A missing folder gives null, not an empty list.
		assertNull(File.dir(percorso + "/assente", true));

		File annidata = new File(cartella.getRoot(), "x/y/z");
		// Every missing level of x/y/z is created as a folder.
		assertTrue(annidata.existsCreate());
		assertTrue(annidata.isDirectory());

		// Only the text after the last dot counts, lower-cased; a name with no dot is returned
		// whole.
		assertEquals("gz", File.getExtension("x.TAR.GZ"));
		assertEquals("a.b", File.getNameAlone("a.b.txt"));
		assertEquals("leggimi", File.getNameAlone("leggimi"));
		assertEquals("/d/a.zip", File.changeExtension(new File("/d/a.txt"), "zip").getPath());
		// Trims spaces, collapses double slashes and adds a closing slash.
		assertEquals("/a/b/", File.rationalizePath(" /a//b "));
		assertNull(File.rationalizePath(null));

		// a file larger than one transfer is copied whole
		File grande = new File(cartella.getRoot(), "grande.bin");
		try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(grande, "rw")) {
			// 1L << 31 is 2,147,483,648 bytes, one more than the largest int; setLength reaches
			// that size without writing any data.
			r.setLength(1L << 31);
		}
		File copia = new File(cartella.getRoot(), "copia.bin");
		assertTrue(grande.copyTo(copia));
		assertEquals(grande.length(), copia.length());
		// The copy is deleted at once to give back its space.
		copia.delete();
	}

	@Test
	public void zipArchivioEFlushDeiFileVecchi() throws Exception {
		File file = scrivi("dati.txt", "contenuto");
		// With true the original is removed once dati.zip, holding the entry dati.txt, has been
		// written next to it.
		file.zip(true);
		assertFalse(file.exists());
		try (ZipFile zip = new ZipFile(new java.io.File(cartella.getRoot(), "dati.zip"))) {
			assertEquals("contenuto", new String(readAll(zip.getInputStream(zip.getEntry("dati.txt"))), "UTF-8"));
		}

		String percorso = cartella.getRoot().getPath();
		vecchio("a.log");
		vecchio("b.dat");
		scrivi("c.log", "recente");
		// Only a.log both matches and is older than 5 days: c.log is recent and b.dat does not
		// match.
		assertEquals(java.util.Arrays.asList("a.log"), File.archive(percorso, 5, "*.log"));
		assertTrue(new java.io.File(percorso, "a.zip").exists());
		assertFalse(new java.io.File(percorso, "a.log").exists());

		vecchio("d.log");
		// flush deletes rather than zips, and only the aged d.log matches.
		assertEquals(java.util.Arrays.asList("d.log"), File.flush(percorso, 5, "*.log"));
		assertTrue(new java.io.File(percorso, "b.dat").exists());
		new java.io.File(percorso, "a.zip").setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
		// A null pattern matches every name, so the aged a.zip and b.dat both go while the recent
		// c.log stays.
		assertEquals(java.util.Arrays.asList("a.zip", "b.dat"), File.flush(percorso, 5, null));
		assertTrue(new java.io.File(percorso, "c.log").exists());
		// Zero days makes flush return null without deleting anything.
		assertNull(File.flush(percorso, 0, null));

		// archiving again: a file whose zip name is taken stays, and an old zip is not zipped into itself
		vecchio("e.log");
		vecchio("e.txt");
		// e.log and e.txt both map to e.zip; e.log, first by name, takes it and e.txt stays.
		assertEquals(java.util.Arrays.asList("e.log"), File.archive(percorso, 5, null));
		assertTrue(new java.io.File(percorso, "e.txt").exists());
		new java.io.File(percorso, "e.zip").setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
		// The aged e.zip is not zipped into itself, e.txt is still skipped, and e.zip keeps e.log.
		assertTrue(File.archive(percorso, 5, null).isEmpty());
		try (ZipFile zip = new ZipFile(new java.io.File(percorso, "e.zip"))) {
			assertEquals("e.log", new String(readAll(zip.getInputStream(zip.getEntry("e.log"))), "UTF-8"));
		}
	}

	/**
	 * Reads byte by byte until read returns -1.
	 */
	private static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;)
			out.write(c);
		return out.toByteArray();
	}
}
