/*
 * Exercises Calendario in two independent tests. The first covers parsing against pattern lists,
 * formatting in GMT, Unix seconds and conversion from JDK date types. The second covers Italian
 * calendar rules: Easter, holidays, working days, month bounds, field-wise differences and Italian
 * descriptions of periods and intervals. The fixed instant ISTANTE anchors every check that
 * depends on the time zone, so results do not vary with the machine's zone.
 */
package it.velreria.kahuna.util;

import static org.junit.Assert.*;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Parsing and formatting, the Italian calendar, through Calendario.
 */
public class CalendarioTest {

	/** 2026-12-17T10:00:00Z */
	private static final long ISTANTE = 1797501600000L;

	@Test
	public void parsingFormatiTimestampUnixENewInstance() throws Exception {
		// the first pattern that parses wins
		Calendario data = new Calendario("17/12/2026", new String[] {"yyyy-MM-dd HH:mm", "dd/MM/yyyy"});
		assertEquals(new Calendario(2026, 12, 17).getTime(), data.getTime());
		// Surrounding single quotes are stripped before parsing, so the quoted text gives the same
		// instant as the plain one.
		assertEquals(data.getTime(), new Calendario("'17/12/2026'", "dd/MM/yyyy").getTime());
		// RFC 1123 and zulu are read in GMT/UTC
		assertEquals(ISTANTE, new Calendario("Thu, 17 Dec 2026 10:00:00 GMT", Calendario.PATTERN_RFC1123).getTimeInMillis());
		assertEquals(ISTANTE, new Calendario("2026-12-17T10:00:00Z", Calendario.PATTERNS_UTC).getTimeInMillis());
		try {
			new Calendario("domani", new String[] {"yyyy-MM-dd", "dd/MM/yyyy"});
			fail("parsed");
		} catch (Exception e) {
			// When no pattern in the list matches, the whole list is echoed in the message, each
			// pattern in braces.
			assertEquals("No valid patters in list: {yyyy-MM-dd},{dd/MM/yyyy}", e.getMessage());
		}
		try {
			new Calendario(" ", "dd/MM/yyyy");
			fail("parsed");
		} catch (NullPointerException e) {
			// as the code says
		}

		Calendario istante = new Calendario(ISTANTE);
		assertEquals("Thu, 17 Dec 2026 10:00:00 GMT", istante.formatRFC1123());
		assertEquals("Thursday, 17-Dec-26 10:00:00 GMT", istante.formatRFC1036());
		assertEquals("2026-12-17T10:00:00Z", istante.formatISO8601zulu());
		// Canonical form puts a dot, not a colon, between minutes and seconds.
		assertEquals("17/12/2026 10:05.09", new Calendario(2026, 12, 17, 10, 5, 9).formatCanonical());

		// Unix time is whole seconds, so the millisecond instant is divided by 1000.
		assertEquals(1797501600, istante.toUnixTimestamp());
		assertEquals(ISTANTE, Calendario.fromUnixTimestamp(1797501600L).getTimeInMillis());

		Calendar calendario = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendario.setTimeInMillis(ISTANTE);
		// Every accepted type, the GMT calendar included, must map to the same millisecond
		// instant.
		for (Object valore : new Object[] {new Timestamp(ISTANTE), new Date(ISTANTE), new java.sql.Date(ISTANTE),
				new Time(ISTANTE), calendario, Long.valueOf(ISTANTE)})
			assertEquals(valore.getClass().getName(), ISTANTE, Calendario.newInstance(valore).getTimeInMillis());
		// A String is not among the converted types, so newInstance returns null rather than
		// parsing it.
		assertNull(Calendario.newInstance((Object) "2026-12-17"));
		assertNull(Calendario.newInstance((Object) null));
	}

	@Test
	public void calendarioItaliano() {
		// Only the date part is compared, so any time of day Easter carries is ignored.
		assertEquals(new Calendario(2024, 3, 31).getDatePart().getTime(), Calendario.getPasqua(2024).getDatePart().getTime());
		assertEquals(new Calendario(2025, 4, 20).getDatePart().getTime(), Calendario.getPasqua(2025).getDatePart().getTime());

		assertTrue(new Calendario(2026, 12, 20).isFestivo());		// domenica
		assertTrue(new Calendario(2026, 6, 2).isFestivo());		// repubblica
		assertTrue(new Calendario(2025, 4, 20).isFestivo());		// Pasqua
		assertTrue(new Calendario(2024, 4, 1).isFestivo());		// Pasquetta, nel mese dopo
		assertFalse(new Calendario(2026, 12, 17).isFestivo());
		assertFalse(new Calendario(2026, 12, 19).isFestivo());		// sabato
		assertFalse(new Calendario(2026, 12, 19).isLavorativo());
		assertTrue(new Calendario(2026, 12, 17).isLavorativo());
		// Natale venerdi', sabato, domenica: lunedi' 28
		Calendario vigilia = new Calendario(2026, 12, 24);
		assertEquals(new Calendario(2026, 12, 28).getTime(), vigilia.getFirstLavorativoAfter().getTime());
		// getFirstLavorativoAfter returns a new object and leaves the receiver on its own day.
		assertEquals(24, vigilia.getDay());

		assertEquals(29, Calendario.getUltimoDelMese(2024, 2).getDay());
		assertEquals(28, new Calendario(2025, 2, 10).getUltimoDelMese().getDay());
		assertEquals(1, new Calendario(2025, 2, 10).getPrimoDelMese().getDay());
		// the end of today is the last second before tomorrow
		assertEquals(Calendario.getGiorno(1).getTimeInMillis() - 1000, Calendario.getStanotte().getTimeInMillis());

		Calendario dopo = new Calendario(2024, 3, 1, 12, 0, 0);
		Calendario prima = new Calendario(2023, 12, 31, 10, 30, 15);
		// Expected values count field boundaries crossed and drop the smaller fields: one year
		// change and three month changes.
		assertEquals(1, dopo.differenza(prima, Calendar.YEAR));
		assertEquals(3, dopo.differenza(prima, Calendar.MONTH));
		// 31 days of January, 29 of the leap February and one more give 61.
		assertEquals(61, dopo.differenza(prima));
		// 61 days give 1464 hours, plus 12 − 10 = 2 with the minutes ignored, so 1466 rather than
		// the 1465 that truncated milliseconds would give.
		assertEquals(1466, dopo.differenza(prima, Calendar.HOUR_OF_DAY));
		assertEquals(87930, dopo.differenza(prima, Calendar.MINUTE));
		// 61 × 86400 = 5270400 seconds, plus 1:29:45 = 5385, gives 5275785.
		assertEquals(5275785, dopo.differenza(prima, Calendar.SECOND));
		assertEquals(5275785000L, dopo.differenza(prima, Calendar.MILLISECOND));
		// A field outside the ones checked above yields 0 here.
		assertEquals(0, dopo.differenza(prima, Calendar.WEEK_OF_YEAR));
		// whole years count their real days, leap days included
		assertEquals(366, new Calendario(2025, 1, 1).differenza(new Calendario(2024, 1, 1)));
		// The span skips February 29, so exactly 365 days of 24 hours.
		assertEquals(365 * 24, new Calendario(2025, 3, 1).differenza(new Calendario(2024, 3, 1), Calendar.HOUR));
		assertEquals(-366, new Calendario(2024, 1, 1).differenza(new Calendario(2025, 1, 1)));

		// Start and end fall on the same day, so the end's hour is ignored and a single date is
		// written.
		assertEquals("il 12/05/2006", Calendario.getPeriodo(new Calendario(2006, 5, 12), new Calendario(2006, 5, 12, 18, 0)));
		assertEquals("dal 12 al 16 maggio 2006", Calendario.getPeriodo(new Calendario(2006, 5, 12), new Calendario(2006, 5, 16)));
		// Within one year but across months, days and months are written as dd/MM and the year
		// once; this is the Date overload.
		assertEquals("dal 16/03 al 12/04 2006", Calendario.getPeriodo(new Calendario(2006, 3, 16).getTime(), new Calendario(2006, 4, 12).getTime()));
		assertEquals("dal 30/12/2006 al 02/01/2007", Calendario.getPeriodo(new Calendario(2006, 12, 30), new Calendario(2007, 1, 2)));
		// A null start leaves only the "al" half.
		assertEquals("al 02/01/2007", Calendario.getPeriodo(null, new Calendario(2007, 1, 2)));

		assertEquals("<1 secondo", Calendario.descrizioneIntervallo(0));
		assertEquals("59 secondi", Calendario.descrizioneIntervallo(59));
		assertEquals("1 minuto e 1 secondo", Calendario.descrizioneIntervallo(61));
		// 3725 seconds = 3600 + 120 + 5; descrizioneIntervallo takes seconds, while delayToString
		// below takes milliseconds.
		assertEquals("1 ore, 2 minuti e 5 secondi", Calendario.descrizioneIntervallo(3725));
		assertEquals("1 days 1 hours 1 minutes 1 seconds 1 milliseconds", Calendario.delayToString(90061001));
		// Zero units are omitted, and each written unit keeps its trailing space.
		assertEquals("2 minutes ", Calendario.delayToString(120000));
	}
}
