/*
 * Pins XString's static and instance helpers with literal input and output pairs. The pairs cover
 * padding, replacing, substrings and number parsing; formatting of numbers, bytes and dates with
 * Italian separators; stripping tags and entities, and HTML escapes. They also cover XML pretty
 * printing, replacing system properties, percent decoding, and joining arrays, lists and
 * calendars. The tests share no state except system properties set by one of them.
 */
package it.velreria.kahuna.lang;

import static org.junit.Assert.*;

import it.velreria.kahuna.util.CalendarUTC;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * XString helpers.
 */
public class XStringTest {

	@Test
	public void riempimentoSostituzioneETaglio() {
		assertEquals("007", XString.fillerZero(7, 3));
		// Zeros go in front of the text "-5", so the sign ends up inside the padding.
		assertEquals("00-5", XString.fillerZero(-5, 4));
		assertEquals("", XString.fillerZero((String) null, 3));
		// The static helper turns null into "", while an XString built from null pads to "000", so
		// the two paths differ on null.
		assertEquals("000", new XString((String) null).fillerZero(3));
		assertEquals("ab--", XString.fillerRight("ab", "-", 4));
		// With the two-character filler "ab" and length 3, the result "abab7" is five long: the
		// filler is added whole twice and not trimmed to the target length.
		assertEquals("abab7", XString.fillerLeft("7", "ab", 3));
		// Input already longer than the length comes back unchanged.
		assertEquals("abcdef", XString.fillerLeft("abcdef", '0', 3));

		// Matches are taken left to right without overlap: "aa" at index 0 becomes "b" and the
		// last "a" stays, giving "ba".
		assertEquals("ba", XString.replaceAll("aaa", "aa", "b"));
		// The replacement contains the search text but is not scanned again, so no "&amp;amp;"
		// appears.
		assertEquals("ciccio&amp;pillo", XString.replaceAll("ciccio&pillo", "&", "&amp;"));

		assertEquals("ab", XString.left("abcdef", 2));
		// A negative count drops characters from the other end: left with -2 keeps 6 - 2 = 4,
		// "abcd", and right with -2 gives "cdef".
		assertEquals("abcd", XString.left("abcdef", -2));
		assertEquals("ef", XString.right("abcdef", 2));
		assertEquals("cdef", XString.right("abcdef", -2));
		assertEquals("abc", XString.cut("abcdef", 3));
		// cut on a string shorter than the limit returns it as is.
		assertEquals("ab", XString.cut("ab", 3));

		assertEquals(Integer.valueOf(42), XString.parseInteger("42"));
		// The text "NULL" maps to null, the same as the empty string.
		assertNull(XString.parseInteger("NULL"));
		assertNull(XString.parseInteger(""));
		assertEquals(Long.valueOf(9000000000L), XString.parseLong("9000000000"));
		try {
			// Leading spaces are not removed, so parsing throws.
			XString.parseInteger(" 4");
			fail("parsed");
		} catch (NumberFormatException e) {
			// spaces are not trimmed
		}
	}

	@Test
	public void formattazioneDiNumeriByteEDate() {
		// Dot for thousands and comma for decimals, with the requested two decimals.
		assertEquals("1.234,50", XString.formatNumber(1234.5, 2));
		// Without a decimal count three are used, rounded: 1.23456 gives "1,235".
		assertEquals("1,235", XString.formatNumber(1.23456));
		// An empty string formats as zero.
		assertEquals("0,0", XString.formatNumber("", 1));
		assertEquals("512 B", XString.formatByte(512));
		// 1536 bytes is 1.5 KB but prints as "1 KB", so units are truncated, not rounded.
		assertEquals("1 KB", XString.formatByte(1536));
		// 1048575 is one byte short of 1 MB, so it stays in KB as 1023 with a thousands dot.
		assertEquals("1.023 KB", XString.formatByte(1048575));
		assertEquals("3 GB", XString.formatByte(3L * 1024 * 1024 * 1024));

		// CalendarUTC takes month 12 for December, while GregorianCalendar takes 11, and both mean
		// 17 December.
		CalendarUTC data = new CalendarUTC(2026, 12, 17, 10, 5, 9);
		assertEquals("2026-12-17", XString.formatCalendar(data, "yyyy-MM-dd"));
		// The default pattern puts a dot before the seconds.
		assertEquals("17/12/2026 10:05.09", XString.formatCalendar((Calendar) new GregorianCalendar(2026, 11, 17, 10, 5, 9)));
		assertEquals("", XString.formatCalendar((CalendarUTC) null, "yyyy"));
	}

	@Test
	public void tagEntitaEHtml() {
		// Text from each "<" to the next ">" is removed, "< b <i>" included, so "a " and "x"
		// remain.
		assertEquals("a x", XString.extractTAG("a < b <i>x</i>"));
		// A "<" with no ">" after it is kept.
		assertEquals("ac<d", XString.extractTAG("a<b>c<d"));
		assertEquals("ab", XString.removeEscapeCharacters("a&amp;b"));
		// A lone "&" with no ";" is not treated as an entity.
		assertEquals("a&b", XString.removeEscapeCharacters("a&b"));
		assertEquals("a<BR>b", new XString("a\r\nb").toStringBR());
		// toTooltip writes the apostrophe as &acute; and the newline as <BR>, while apexHTML uses
		// &#39;.
		assertEquals("l&acute;anno<BR>nuovo", new XString("l'anno\nnuovo").toTooltip());
		assertEquals("l&#39;anno", new XString("l'anno").apexHTML());
		assertEquals("l&#39;anno", new XString("l'anno").apiceHTML());
		assertEquals("", new XString("").apexHTML());
	}

	@Test
	public void xmlProprietaDiSistemaEDecodificaPercento() throws Exception {
		String xml = XString.prettyXML("<a><b>1</b></a>");
		assertTrue(xml.startsWith("<?xml"));
		assertTrue(xml.contains("<a>") && xml.contains("<b>1</b>"));
		// "\r" is removed first so either line ending passes the line-break check.
		assertTrue(xml.replace("\r", "").contains("\n"));
		String senza = XString.prettyXML("<a><b>1</b></a>", true);
		assertFalse(senza.contains("<?xml"));
		assertTrue(senza.startsWith("<a>"));
		try {
			// Malformed XML throws to the caller instead of coming back unchanged.
			XString.prettyXML("<a>");
			fail("not well-formed XML accepted");
		} catch (Exception e) {
			// reaches the caller
		}

		System.setProperty("kahuna.prova", "v");
		// Every ${name} is replaced, including repeats.
		assertEquals("v/x/v", XString.replaceSystemProperty("${kahuna.prova}/x/${kahuna.prova}"));
		// A missing property is written as the text "null".
		assertEquals("null/x", XString.replaceSystemProperty("${kahuna.assente}/x"));
		// An unclosed "${" is left as is.
		assertEquals("a${b", XString.replaceSystemProperty("a${b"));
		System.setProperty("kahuna.b", "yyyy");
		assertEquals("v/yyyy", XString.replaceSystemProperty("${kahuna.prova}/${kahuna.b}"));

		// Each "%" followed by two hex digits becomes one character.
		assertEquals("aAb", XString.convertFromUnicode("a%41b"));
		// Non-hex digits after "%" are kept literally, as is a trailing "%".
		assertEquals("%zz1", XString.convertFromUnicode("%zz1"));
		assertEquals("100%", XString.convertFromUnicode("100%"));
		// "%E8" decodes to "è" as a single byte, not as a UTF-8 sequence.
		assertEquals("caff\u00e8", XString.convertFromUnicode("caff%E8"));
		assertEquals(1, new XString("perch\u00e9 citt\u00e0").count("\u00e0"));
	}

	@Test
	public void toStringDiArrayListeECalendari() {
		// Null elements become empty fields, so the separators stay.
		assertEquals("a,,b", XString.toString(new Object[] {"a", null, "b"}));
		assertEquals(",Pluto", XString.toString(new Object[] {null, "Pluto"}));
		// An empty string is joined the same way as null.
		assertEquals(",Pluto", XString.toString(Arrays.asList("", "Pluto")));
		// Nested lists are flattened into one comma list.
		assertEquals("1,2,3", XString.toString(Arrays.asList(1, Arrays.asList(2, 3))));
		GregorianCalendar calendario = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// The asserted text shows this instant as 2026-12-17T10:00 in UTC, written in ISO form
		// with a trailing Z.
		calendario.setTimeInMillis(1797501600000L);
		assertEquals("2026-12-17T10:00:00Z", XString.toString(calendario));
		assertEquals("2026-12-17T10:00:00Z", XString.toString((Object) new CalendarUTC(1797501600000L)));
		// Null becomes "".
		assertEquals("", XString.toString((Object) null));
	}
}
