package it.velreria.kahuna.util;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.log.KLogger;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Estensione di {@link GregorianCalendar} con metodi di utilit&agrave; per il parsing, la formattazione,
 * il confronto di date e il calcolo dei giorni festivi italiani.
 */

public class CalendarUTC extends GregorianCalendar {
	static KLogger log = KLogger.getLogger(CalendarUTC.class);

	/**
	 * Marker for day granularity in differenza. Its value 255 lies outside the Calendar field
	 * constants, so it never matches one of them.
	 */
	public static final int DAY = 0xFF;
	
	/**
	 * Entries are {month 1-based, day of month}, compared with MONTH+1 in isFestivo.
	 */
	private static int[][] festiviITA = {{1 /* gennaio */, 1 /* capodanno */ },
		{ 1, 6 /* Epifania */}, {4, 25 /* liberazione */}, {5, 1 /* lavoro */},
		{6, 2 /* repubblica */}, {8, 15 /* ferragosto */},
		{11, 1 /* ognissanti */}, {12, 8 /* Immacolata Concezione */},
		{12, 25 /* Natale */}, {12, 26 /* S. Stefano */} };
	
	/** Thu, 11 Aug 2005 16:00:00 CEST */
	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
	/** Thursday, 11-Aug-05 16:00:00 CEST */
	public static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
	/** Thu Aug 11 16:00:00 2005 */
	public static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
	/** 2005-10-05T08:45:02.610+0100 */
	public static final String PATTERN_UTC_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/** 2005-12-16T10:51:16Z */
	public static final String PATTERN_UTC_ZULU = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String[] PATTERNS_UTC = new String[] {
		PATTERN_UTC_TIMEZONE, PATTERN_UTC_ZULU };

	/** 05/10/2005 08:45.02 */
	public static final String PATTERN_CANONICAL_IT = "dd/MM/yyyy HH:mm.ss";
	
	/** GMT timezone reference */
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	/** UTC timezone reference */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public CalendarUTC() {
		super();
	}
	
	/**
	 * month is 1-based here (1 = January), unlike GregorianCalendar.
	 */
	public CalendarUTC(int year, int month, int day) {
		super(year, month-1, day);
	}
	
	public CalendarUTC(int year, int month, int day, int hour, int minute) {
		super(year, month-1, day, hour, minute);
	}
	
	public CalendarUTC(int year, int month, int day, int hour, int minute, int second) {
		super(year, month-1, day, hour, minute, second);
	}

	/**
	 * Creates a new Instance of {@link CalendarUTC}.
	 * @param data
	 * @param pattern
	 * @throws Exception
	 */
	public CalendarUTC(String data, String pattern) throws Exception {
		this(data, new String[] {pattern}, null);
	}

	/**
	 * Creates a new Instance of {@link CalendarUTC}.
	 * @param data
	 * @param patterns
	 * @throws Exception
	 */
	public CalendarUTC(String data, String[] patterns) throws Exception {
		this(data, patterns, null);
	}
	
	/**
	 * Creates a new Instance of {@link CalendarUTC}.
	 * @param data
	 * @param patterns
	 * @param lingua
	 * @throws Exception
	 */
	public CalendarUTC(String data, String[] patterns, Locale lingua) throws Exception {
		// A blank or null string throws NullPointerException rather than ParseException. Patterns
		// are tried in array order and the first that parses wins. The RFC patterns parse with the
		// US locale in GMT, Zulu in UTC. PATTERN_UTC_TIMEZONE takes the instant from the offset in
		// the text. Other patterns use lingua, or the default locale when it is null.
		if (XString.isBlankNullTrim(data)) throw new NullPointerException();

		// Elimino eventuali apici di delimitazione stringa
		if (data.length() > 1 && (data.startsWith("'") && data.endsWith("'")))
			data = data.substring(1, data.length() - 1);

		Date value_data = null;
		for (String pattern : patterns) {
			SimpleDateFormat format = null;
			if (pattern.equals(PATTERN_RFC1036)) {
				format = new SimpleDateFormat(PATTERN_RFC1036, Locale.US);
				format.setTimeZone(GMT);
			} else if (pattern.equals(PATTERN_RFC1123)) {
				format = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
				format.setTimeZone(GMT);
			} else if (pattern.equals(PATTERN_UTC_TIMEZONE)) {
				format = new SimpleDateFormat(PATTERN_UTC_TIMEZONE);
			} else if (pattern.equals(PATTERN_UTC_ZULU)) {
				format = new SimpleDateFormat(PATTERN_UTC_ZULU);
				format.setTimeZone(UTC);
			} else
				if (lingua != null)
					format = new SimpleDateFormat(pattern, lingua);
				else
					format = new SimpleDateFormat(pattern);

			try {
				value_data = format.parse(data);
				break;
			} catch (ParseException e) {
				// si prova con il pattern successivo
			}
		}
		if (value_data == null) {
			String list = "";
			for (String pattern : patterns)
				list += (list.length() > 0 ? "," : "") + "{" + pattern + "}";
			// Lists every pattern tried, e.g. "No valid patters in list: {a},{b}".
			throw new Exception("No valid patters in list: " + list);
		}

		super.setTime(value_data);
	}

	/**
	 * Each of these keeps the instant and uses the JVM default time zone.
	 */
	public CalendarUTC(Timestamp data) {
		super.setTime(data);
	}

	public CalendarUTC(Date data) {
		super.setTime(data);
	}

	public CalendarUTC(java.sql.Date data) {
		super.setTime(data);
	}

	/**
	 * Only the instant is copied; the new calendar uses the JVM default time zone and locale, not
	 * those of the argument.
	 */
	public CalendarUTC(Calendar calendar) {
		super.setTime(calendar.getTime());
	}

	public CalendarUTC(long millisecondi) {
		super.setTimeInMillis(millisecondi);
	}

	public CalendarUTC(Locale locale) {
		super(locale);
	}

	public CalendarUTC(TimeZone tz) {
		super(tz);
	}

	public CalendarUTC(TimeZone tz, Locale locale) {
		super(tz, locale);
	}

	public void setDay(CalendarUTC giorno) {
		set(Calendar.DAY_OF_MONTH, 1);
		set(Calendar.YEAR, giorno.get(Calendar.YEAR));
		set(Calendar.MONTH, giorno.get(Calendar.MONTH));
		set(Calendar.DAY_OF_MONTH, giorno.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * month is 1-based here.
	 */
	public void setDay(int year, int month, int day) {
		set(Calendar.DAY_OF_MONTH, 1);
		set(Calendar.YEAR, year);
		set(Calendar.MONTH, month - 1);
		set(Calendar.DAY_OF_MONTH, day);
	}

	public void setHours(CalendarUTC ore) {
		set(Calendar.HOUR_OF_DAY, ore.get(Calendar.HOUR_OF_DAY));
		set(Calendar.MINUTE, ore.get(Calendar.MINUTE));
		set(Calendar.SECOND, ore.get(Calendar.SECOND));
	}
	
	public void setHours(int hour, int minute, int second) {
		set(Calendar.HOUR_OF_DAY, hour);
		set(Calendar.MINUTE, minute);
		set(Calendar.SECOND, second);
	}

	/**
	 * Restituisce la data nel formato specificato
	 * @param formato es. "dd/MM/yyyy HH:mm:ss"
	 * @return
	 */
	public String format(String formato) {
		// Default locale and JVM default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(formato);
		return dateFormat.format(this.getTime());
	}

	/**
	 * Restituisce la data nel formato specificato, localizzato secondo il locale indicato
	 * @param pattern anche localizzato, es. "dd-MMM-yyyy HH:mm:ss" diventa "16-gen-2005 03:54:32" ed in inglese "16-jan-2005 03:54:32"
	 * @return
	 */
	public String format(String pattern, Locale locale) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		return formatter.format(this.getTime());
	}
	
	/**
	 * Restituisce la data nel formato specificato, localizzato secondo il locale indicato e riportata al fuso orario indicato
	 * @param pattern anche localizzato, es. "dd-MMM-yyyy HH:mm:ss" diventa "16-gen-2005 03:54:32" ed in inglese "16-jan-2005 03:54:32"
	 * @return
	 */
	public String format(String pattern, Locale locale, TimeZone timezone) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		formatter.setTimeZone(timezone);
		return formatter.format(this.getTime());
	}

	/**
	 * Restituisce la data in formato RFC1123 (locale US, fuso GMT). Esempio:
	 * <br><br>
	 * Thu, 11 Aug 2005 14:00:00 GMT<br>
	 * @return
	 */
	public String formatRFC1123() {
		return format(PATTERN_RFC1123, Locale.US, GMT);
	}
	
	/**
	 * Restituisce la data in formato RFC1036 (locale US, fuso GMT). Esempio:
	 * <br><br>
	 * Thursday, 11-Aug-05 14:00:00 GMT<br>
	 * @return
	 */
	public String formatRFC1036() {
		return format(PATTERN_RFC1036, Locale.US, GMT);
	}
	
	/**
	 * Restituisce la data in formato canonical italiano. Esempio:
	 * <br><br>
	 * dd/mm/yyyy hh:mm.ss
	 * <br><br>
	 * In Italy: 11/08/2005 16:00.00
	 * @return
	 */
	public String formatCanonical() {
		return format(PATTERN_CANONICAL_IT, Locale.ITALY);
	}

	/**
	 * Restituisce la data in formato UTC Zulu. Esempio:
	 * <br><br>
	 * yyyy-MM-dd'T'HH:mm:ss'Z'
	 * @return
	 */
	public String formatISO8601zulu() {
		return format(PATTERN_UTC_ZULU, Locale.ENGLISH, UTC);
	}

	/**
	 * Restituisce la data in formato ISO 8601 riportata in UTC, come formatISO8601zulu().
	 */
	public String toStringUTC() {
		return formatISO8601zulu();
	}
	
	/**
	 * Uses the default locale and time zone; Z writes the local offset, e.g. +0100.
	 */
	public String formatISO8601withTimezone() {
		return format(PATTERN_UTC_TIMEZONE);
	}
	
	/**
	 * Returns 2 when primo falls on an earlier day, 1 when later, 0 on the same day (not the usual
	 * -1/0/1). Each date is packed as yyyyMMdd, e.g. 11 Aug 2005 gives 20050811.
	 */
	public static int confrontaGiorno(GregorianCalendar primo, GregorianCalendar secondo ) {
		long g1;
		long g2;
		g1 = primo.get(GregorianCalendar.YEAR) * 100 + primo.get(GregorianCalendar.MONTH)+1;
		g1 = g1 * 100 + primo.get(GregorianCalendar.DAY_OF_MONTH);
		g2 = secondo.get(GregorianCalendar.YEAR) * 100 + secondo.get(GregorianCalendar.MONTH)+1;
		g2 = g2 * 100 + secondo.get(GregorianCalendar.DAY_OF_MONTH);
		if (g1 < g2) return 2;
		else if (g1 > g2) return 1;
		else return 0;
	}

	/**
	 * Same 2/1/0 result as confrontaGiorno, down to the second. The packed value, e.g.
	 * 20050811160000, exceeds int range, hence double, which holds such integers exactly.
	 */
	public static int confrontaGiornoOra(GregorianCalendar primo, GregorianCalendar secondo ) {
		double g1;
		double g2;
		g1 = primo.get(GregorianCalendar.YEAR) * 100d + primo.get(GregorianCalendar.MONTH)+1d;
		g1 = g1 * 100 + primo.get(GregorianCalendar.DAY_OF_MONTH);
		g1 = g1 * 100 + primo.get(GregorianCalendar.HOUR_OF_DAY);
		g1 = g1 * 100 + primo.get(GregorianCalendar.MINUTE);
		g1 = g1 * 100 + primo.get(GregorianCalendar.SECOND);
		g2 = secondo.get(GregorianCalendar.YEAR) * 100d + secondo.get(GregorianCalendar.MONTH)+1d;
		g2 = g2 * 100 + secondo.get(GregorianCalendar.DAY_OF_MONTH);
		g2 = g2 * 100 + secondo.get(GregorianCalendar.HOUR_OF_DAY);
		g2 = g2 * 100 + secondo.get(GregorianCalendar.MINUTE);
		g2 = g2 * 100 + secondo.get(GregorianCalendar.SECOND);
		if (g1 < g2) return 2;
		else if (g1 > g2) return 1;
		else return 0;
	}

	public static CalendarUTC getOggi() {
		CalendarUTC adesso = getAdesso();
		return new CalendarUTC(adesso.get(Calendar.YEAR), adesso.get(Calendar.MONTH)+1, adesso.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
	}

	public static CalendarUTC getStanotte() {
		CalendarUTC adesso = getAdesso();
		return new CalendarUTC(adesso.get(Calendar.YEAR), adesso.get(Calendar.MONTH)+1, adesso.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
	}

	public static CalendarUTC getIeri() {
		CalendarUTC adesso = getAdesso();
		// A day of 0 or less relies on the lenient GregorianCalendar rolling back, e.g. 1 March
		// minus one becomes the last day of February.
		return new CalendarUTC(adesso.get(Calendar.YEAR), adesso.get(Calendar.MONTH)+1, adesso.get(Calendar.DAY_OF_MONTH) - 1, 0, 0, 0);
	}
	
	public static CalendarUTC getGiorno(int giorni) {
		CalendarUTC adesso = getAdesso();
		return new CalendarUTC(adesso.get(Calendar.YEAR), adesso.get(Calendar.MONTH)+1, adesso.get(Calendar.DAY_OF_MONTH) + giorni, 0, 0, 0);
	}

	public static CalendarUTC getDomani() {
		CalendarUTC adesso = getAdesso();
		return new CalendarUTC(adesso.get(Calendar.YEAR), adesso.get(Calendar.MONTH)+1, adesso.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
	}

	public static CalendarUTC getAdesso() {
		return new CalendarUTC();
	}

	/**
	 * Restituisce l'istante corrente, come getAdesso().
	 */
	public static CalendarUTC now() {
		return getAdesso();
	}
	
	/**
	 * mese is 1-based; values outside 1 to 12 return null.
	 */
	public static String getMese(int mese) {
		switch (mese) {
			case 1: return "gennaio";
			case 2: return "febbraio";
			case 3: return "marzo";
			case 4: return "aprile";
			case 5: return "maggio";
			case 6: return "giugno";
			case 7: return "luglio";
			case 8: return "agosto";
			case 9: return "settembre";
			case 10: return "ottobre";
			case 11: return "novembre";
			case 12: return "dicembre";
			default: return null;
		}
	}

	/**
	 * Restituisce l'intervallo dato dalle 2 variabili di tipo {@link Date} passate come parametro. <br><br>
	 * Esempi:<br>
	 * - dal 12 al 16 maggio 2006<br>
	 * - dal 16/03 al 12/04 2006<br>
	 * - dal 30/12/2006 al 02/01/2007<br><br>
	 * <b>NB:</b> viene trascurato il time<br>
	 * <b>NB:</b> il delimitatore &egrave; sotto forma di "dal &lt;data inizio&gt; al &lt;data fine&gt;", oppure "il &lt;data&gt;" se le date coincidono
	 * 
	 * @param inizio
	 * @param fine
	 * @return
	 */
	public static String getPeriodo(Date inizio, Date fine) {
		CalendarUTC dInizio = (inizio != null) ? new CalendarUTC(inizio) : null;
		CalendarUTC dFine = (fine != null) ? new CalendarUTC(fine) : null;

		return getPeriodo(dInizio, dFine);
	}
	
	/**
	 * Restituisce l'intervallo dato dalle 2 variabili di tipo {@link CalendarUTC} passate come parametro. <br><br>
	 * Esempi:<br>
	 * - dal 12 al 16 maggio 2006<br>
	 * - dal 16/03 al 12/04 2006<br>
	 * - dal 30/12/2006 al 02/01/2007<br><br>
	 * <b>NB:</b> viene trascurato il time<br>
	 * <b>NB:</b> il delimitatore &egrave; sotto forma di "dal &lt;data inizio&gt; al &lt;data fine&gt;", oppure "il &lt;data&gt;" se le date coincidono
	 * 
	 * @param inizio
	 * @param fine
	 * @return
	 */
	public static String getPeriodo(CalendarUTC inizio, CalendarUTC fine) {
		// Both null gives an empty string; only one null gives an open range "dal ..." or "al
		// ...". Same day gives "il 12/05/2006"; the month name is shown only when year and month
		// match.
		if (inizio == null && fine == null)
			return "";

		String s = "";

		boolean stessoAnno = false;
		boolean stessoMese = false;
		boolean stessoGiorno = false;
		
		if (inizio != null && fine != null) {
			if (inizio.get(CalendarUTC.YEAR) == fine.get(CalendarUTC.YEAR)) {
				stessoAnno = true;
				if (inizio.get(CalendarUTC.MONTH) == fine.get(CalendarUTC.MONTH)) {
					stessoMese = true;
					if (inizio.get(CalendarUTC.DAY_OF_MONTH) == fine.get(CalendarUTC.DAY_OF_MONTH)) {
						stessoGiorno = true;
					}
				}
			}
			if (stessoAnno && stessoMese && stessoGiorno) {
				s = "il " + inizio.format("dd/MM/yyyy");
			} else if (stessoAnno && stessoMese) {
				s = "dal " + inizio.format("dd") +
					" al " + fine.format("dd") +
					" " + getMese(inizio.get(CalendarUTC.MONTH)+1) +		/* mese in forma estesa */
					" " + inizio.format("yyyy");
			} else if (stessoAnno) {
				s = "dal " + inizio.format("dd/MM") +
					" al " + fine.format("dd/MM") +
					" " + inizio.format("yyyy");
			} else {
				s = "dal " + inizio.format("dd/MM/yyyy") +
					" al " + fine.format("dd/MM/yyyy");
			}
		} else if (inizio != null) {
			s = "dal " + inizio.format("dd/MM/yyyy");
		} else if (fine != null) {
			s = "al " + fine.format("dd/MM/yyyy");
		}

		
		return s;
	}
	
	/**
	 * <p>
	 * Calcola la pasqua (calendario gregoriano) per l'anno passato come parametro.
	 * </p>
	 * 
	 * @param year
	 * @return
	 */
	public static CalendarUTC getPasqua(int year) {
		// Starts from the current instant, so milliseconds are not reset by the set below;
		// isPasqua and isFestivo compare only month and day.
		CalendarUTC pasqua = new CalendarUTC();

		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		
		// For 2005: a=10, b=20, c=5 give p=4, q=1 and r=119, so month 119/31=3 (March) and day
		// 119%31+1=27.
		int p = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30;
		int q = (32 + 2 * (b % 4 + c / 4) - p - c % 4) % 7;
		int r = p + q - 7 * ((a + 11 * p + 22 * q) / 451) + 114;
		
		// r / 31 e' il mese (1-based), r % 31 + 1 il giorno
		pasqua.set(year, r / 31 - 1, r % 31 + 1, 0, 0, 0);

		return pasqua;
	}
	
	public boolean isPasqua() {
		CalendarUTC pasqua = getPasqua(this.get(Calendar.YEAR));
		
		if (this.get(Calendar.MONTH) == pasqua.get(Calendar.MONTH) &&
			this.get(Calendar.DAY_OF_MONTH) == pasqua.get(Calendar.DAY_OF_MONTH)) {
			return true;
		}
		
		return false;
	}

	public static CalendarUTC getCapodanno(int anno) {
		return new CalendarUTC(anno, 1, 1, 0, 0, 0);
	}

	public static CalendarUTC getNatale(int anno) {
		return new CalendarUTC(anno, 12, 25, 0, 0, 0);
	}

	public boolean isCapodanno() {
		if (this.get(Calendar.MONTH) == Calendar.JANUARY && this.get(Calendar.DAY_OF_MONTH) == 1)
			return true;
		return false;
	}

	public boolean isNatale() {
		if (this.get(Calendar.MONTH) == Calendar.DECEMBER && this.get(Calendar.DAY_OF_MONTH) == 25)
			return true;
		return false;
	}
	
	public boolean isPeriodoNatale() {
		return isPeriodoNatale(8, 6);
	}
	
	/**
	 * Both bounds are inclusive; the defaults cover 8 December through 6 January.
	 */
	public boolean isPeriodoNatale(int dicembre, int gennaio) {
		if ((this.get(Calendar.MONTH) == Calendar.DECEMBER && this.get(Calendar.DAY_OF_MONTH) >= dicembre) || (this.get(Calendar.MONTH) == Calendar.JANUARY && this.get(Calendar.DAY_OF_MONTH) <= gennaio))
			return true;
		return false;
	}
		
	public CalendarUTC getUltimoDelMese() {
		return getUltimoDelMese(this.get(Calendar.YEAR), this.get(Calendar.MONTH)+1);
	}

	public static CalendarUTC getUltimoDelMese(int anno, int mese) {
		CalendarUTC data = new CalendarUTC(anno, mese, 1, 0, 0, 0);
		// getActualMaximum depends on the year, e.g. February 2024 gives 29.
		int giorno = data.getActualMaximum(DAY_OF_MONTH);
		data.set(DAY_OF_MONTH, giorno);
		return data;
	}

	public CalendarUTC getPrimoDelMese() {
		return getPrimoDelMese(this.get(Calendar.YEAR), this.get(Calendar.MONTH)+1);
	}

	public static CalendarUTC getPrimoDelMese(int anno, int mese) {
		return new CalendarUTC(anno, mese, 1, 0, 0, 0);
	}

	/**
	 * A day is a holiday when it is Sunday, is in festiviITA, or is Easter or the day after.
	 * Saturday is not a holiday here; isLavorativo excludes it separately.
	 */
	public static boolean isFestivo(GregorianCalendar data) {
	
		int week = data.get(GregorianCalendar.DAY_OF_WEEK);
		if (week == Calendar.SUNDAY)
			return true;
		
		int mese = data.get(GregorianCalendar.MONTH)+1;
		int giorno = data.get(GregorianCalendar.DAY_OF_MONTH);
		for (int i = 0;i < festiviITA.length;i++) {
			if (festiviITA[i][0] == mese && festiviITA[i][1] == giorno)
				return true;
		}

		// Pasqua e Pasquetta
		CalendarUTC pasqua = getPasqua(data.get(GregorianCalendar.YEAR));
		if (pasqua.getMonth() == mese && pasqua.getDay() == giorno)
			return true;
		// Adding one day rolls over month ends, e.g. Easter on 31 March gives 1 April.
		pasqua.add(Calendar.DATE, 1);
		if (pasqua.getMonth() == mese && pasqua.getDay() == giorno)
			return true;
		
		return false;
	}

	public boolean isFestivo() {
		return CalendarUTC.isFestivo(this);
	}
	
	public static boolean isFeriale(GregorianCalendar data) {
		return !isFestivo(data);
	}
	
	public boolean isFeriale() {
		return !CalendarUTC.isFestivo(this);
	}
	
	public static boolean isLavorativo(GregorianCalendar data) {
		/*
		 * il sabato non e' considerato lavorativo
		 */
		int week = data.get(GregorianCalendar.DAY_OF_WEEK);
		// Saturday is checked before isFestivo, so it is never a working day.
		if (week == Calendar.SATURDAY)
			return false;
		else
			return !isFestivo(data);
	}
	
	public boolean isLavorativo() {
		return CalendarUTC.isLavorativo(this);
	}
	
	/**
	 * Returns the first working day after this day excluding this day.
	 * @param data
	 * @return null when data is null
	 */
	public static CalendarUTC getFirstLavorativoAfter(GregorianCalendar data) {
		// With a GregorianCalendar argument this resolves to newInstance(Calendar), so the loop
		// moves a copy and the caller's calendar is left unchanged. The start day itself is never
		// returned.
		CalendarUTC confronto = newInstance(data); 
		
		if (confronto == null) return null;
		
		do {
			confronto.add(Calendar.DATE, 1);
		} while (!confronto.isLavorativo());
		
		return confronto;
	}

	public CalendarUTC getFirstLavorativoAfter() {
		return getFirstLavorativoAfter(this);
	}

	public long differenza(CalendarUTC confronto) {
		return differenza(confronto, DAY);
	}
	
	/**
	 * field takes a Calendar field constant or DAY. A field not handled below returns 0, not an
	 * error.
	 */
	public long differenza(CalendarUTC confronto, int field) {
		long anni;
		if (field == Calendar.MILLISECOND)
			return this.getTimeInMillis() - confronto.getTimeInMillis();

		anni = this.get(Calendar.YEAR) - confronto.get(Calendar.YEAR);
		if (field == Calendar.YEAR)
			return anni;

		if (field == Calendar.MONTH)
			return (anni * 12l) + (this.get(Calendar.MONTH) - confronto.get(Calendar.MONTH));

		// Each year of difference counts its real days: a leap year in between adds its 29
		// February. Day, hour, minute and second results are differences of calendar fields, not
		// elapsed time; only MILLISECOND measures the instant. The result is positive when this
		// is later than confronto.
		long diff = anni * 365l + (this.get(Calendar.DAY_OF_YEAR) - confronto.get(Calendar.DAY_OF_YEAR));
		for (int a = Math.min(this.get(Calendar.YEAR), confronto.get(Calendar.YEAR)); a < Math.max(this.get(Calendar.YEAR), confronto.get(Calendar.YEAR)); a++)
			if (isLeapYear(a))
				diff += Long.signum(anni);
		
		if (field == Calendar.DAY_OF_YEAR || field == Calendar.DAY_OF_MONTH || field == DAY)
			return diff;
		
		diff = (diff * 24l) + (this.get(Calendar.HOUR_OF_DAY) - confronto.get(Calendar.HOUR_OF_DAY));

		if (field == Calendar.HOUR || field == Calendar.HOUR_OF_DAY)
			return diff; 

		diff = (diff * 60l) + (this.get(Calendar.MINUTE) - confronto.get(Calendar.MINUTE));
		
		if (field == Calendar.MINUTE)
			return diff;

		diff = (diff * 60l) + (this.get(Calendar.SECOND) - confronto.get(Calendar.SECOND));
		if (field == Calendar.SECOND)
			return diff;

		return 0l;
	}
	
	/**
	 * genera una descrizione più o meno gradevole del tempo trascorso
	 * @param secondi
	 * @return
	 */
	public static String descrizioneIntervallo(long secondi) {
		long hh, mm, ss;

		String durata = "";

		if (secondi == 0)
			durata += "<1 secondo";
		else if (secondi == 1)
			durata += secondi + " secondo";
		else if (secondi < 60)
			durata += secondi + " secondi";
		else {
			// For 3725 seconds: mm=62 and ss=5, then hh=1 and mm=2, giving "1 ore, 2 minuti e 5
			// secondi". Seconds are always appended once secondi reaches 60.
			mm = secondi / 60;
			ss = secondi % 60;
			if (mm==1)
				durata += mm+" minuto"; 
			else if (mm < 60)
				durata += mm+" minuti"; 
			else {
				hh = mm / 60;
				mm = mm % 60;
				durata += hh+" ore, "+mm+" minut"+(mm==1?"o":"i");
			}
			durata += " e "+ss+" second"+(ss==1?"o":"i");
		}
		return durata;
	}
	
	/**
	 * Returns a string version of this date.
	 */
	@Override
	public String toString() {
		// Day name in the default locale, e.g. "2005-08-11 16:00.00,000 Thu".
		return this.format("yyyy-MM-dd HH:mm.ss,SSS E");
	}
	
	/**
	 * Returns the number of seconds from 01/01/1970 00:00:00 to timestamp of this date
	 * @return
	 */
	public int toUnixTimestamp() {
		// The cast to int keeps only the low 32 bits, so seconds beyond 2147483647 wrap to
		// negative values.
		long epoch = this.getTimeInMillis() / 1000;
		return (int) epoch;
	}
	
	/**
	 * Returns a new Instance of {@link CalendarUTC}
	 * @param unixtimestamp number of seconds from 01/01/1970 00:00:00
	 * @return
	 */
	public static CalendarUTC fromUnixTimestamp(long unixtimestamp) {
		// unixtimestamp is in seconds; multiplied by 1000 for milliseconds.
		return new CalendarUTC(unixtimestamp * 1000);
	}
	
	/**
	 * Returns a new Instance of {@link CalendarUTC}
	 * @param unixtimestamp number of seconds from 01/01/1970 00:00:00
	 * @return null when unixtimestamp is null
	 */
	public static CalendarUTC fromUnixTimestamp(Long unixtimestamp) {
		return unixtimestamp != null ? new CalendarUTC(unixtimestamp * 1000) : null;
	}
	
	public static CalendarUTC newInstance(Object valore) {
		if (valore == null)
			return null;
		
		// Timestamp is checked before Date because it is a subclass of java.util.Date; reordering
		// would route it through the Date overload.
		if (valore instanceof Timestamp) {
			return newInstance((Timestamp) valore);
		} else if (valore instanceof Date) {
			return newInstance((Date) valore);
		} else if (valore instanceof java.sql.Date) {
			return newInstance((java.sql.Date) valore);
		} else if (valore instanceof java.sql.Time) {
			return newInstance((java.sql.Time) valore);
		} else if (valore instanceof Calendar) {
			return newInstance((Calendar) valore);
		} else if (valore instanceof Long) {
			return newInstance((Long) valore);
		} else {
			return null;
		}
	}

	public static CalendarUTC newInstance(Long valore) {
		return (valore != null) ? new CalendarUTC(valore) : null;
	}

	public static CalendarUTC newInstance(Timestamp valore) {
		return (valore != null) ? new CalendarUTC(valore) : null;
	}

	public static CalendarUTC newInstance(Date valore) {
		return (valore != null) ? new CalendarUTC(valore) : null;
	}

	public static CalendarUTC newInstance(java.sql.Date valore) {
		return (valore != null) ? new CalendarUTC(valore) : null;
	}

	public static CalendarUTC newInstance(Time valore) {
		return (valore != null) ? new CalendarUTC(valore) : null;
	}

	public static CalendarUTC newInstance(Calendar valore) {
		return (valore != null) ? new CalendarUTC(valore) : null;
	}

	public static CalendarUTC newInstance(String valore, String formato) throws Exception {
		return XString.isNotBlankNullTrim(valore) ? new CalendarUTC(valore, formato) : null;
	}

	public static CalendarUTC newInstance(String valore, String[] formati) throws Exception {
		return XString.isNotBlankNullTrim(valore) ? new CalendarUTC(valore, formati) : null;
	}

	public int getYear() {
		return get(Calendar.YEAR);
	}

	public int getMonth() {
		return get(Calendar.MONTH) + 1;
	}

	public int getDay() {
		return get(Calendar.DAY_OF_MONTH);
	}

	public int getHour() {
		return get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return get(Calendar.MINUTE);
	}

	public int getSecond() {
		return get(Calendar.SECOND);
	}
	
	public int getWeek() {
		return get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Clears hours, minutes and seconds but keeps milliseconds; getDatePart yields zero
	 * milliseconds.
	 */
	public CalendarUTC getMidnight() {
		CalendarUTC appoggio = new CalendarUTC(this);
		appoggio.setHours(0, 0, 0);
		return appoggio;
	}

	public Timestamp getTimestamp() {
		return new Timestamp(getTimeInMillis());
	}

	/**
	 * Returns a new Instance of {@link CalendarUTC} with time zero.<br>
	 * Es. this object: 09/10/2008 16:22.15 will return 09/10/2008 00:00.00. 
	 * @return
	 */
	public CalendarUTC getDatePart() {
		// Built from date fields only, so hours, minutes, seconds and milliseconds are all zero.
		return new CalendarUTC(getYear(), getMonth(), getDay());
	}
	
	/**
	 * Returns first parameter when is not null, else second parameter
	 * @param valore1
	 * @param valore2
	 * @return
	 */
	public static CalendarUTC nvl(CalendarUTC valore1, CalendarUTC valore2) {
		return (valore1 != null) ? valore1 : valore2;
	}
	
	/**
	 * Restituisce una stringa descrittiva in formato leggibile a partire dall'intervallo espresso in millisecondi
	 * @param differenza deltatempo in millisecondi
	 * @return
	 */
	public static String delayToString(long differenza) {
		long millis, seconds, minutes, hours, days;
		// For 90061001 ms every unit is 1, giving "1 days 1 hours 1 minutes 1 seconds 1
		// milliseconds". Zero parts are omitted, so 0 or a negative delay gives an empty string.
		seconds 	= differenza / 1000l;
		millis	= differenza % 1000l;
		minutes = seconds / 60l;
		seconds	= seconds % 60l;
		hours	= minutes / 60l;
		minutes	= minutes % 60l;
		days	= hours / 24l;
		hours	= hours % 24l;
		return (
			(days > 0 ?	days + " days " : "") + 
			(hours > 0 ? hours + " hours " : "") + 
			(minutes > 0 ? minutes + " minutes " : "") + 
			(seconds > 0 ? seconds + " seconds " : "") +
			(millis > 0 ? millis + " milliseconds" : "")
		);
	}

	/**
	 * Sets ZONE_OFFSET to 0 on the argument itself, so the caller's calendar is changed. The
	 * wall-clock fields read afterwards are copied into a new calendar, which reads them in the
	 * JVM default time zone.
	 */
	public static CalendarUTC alchemyGMT2CEST(Calendar origine) {
		if (origine == null)
			return null;
		
		if (log.isTraceEnabled()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm.ss,SSS Z");
			log.trace(
				"EnterpriseCalendar source: "+origine.get(Calendar.YEAR)+
				"-"+XString.fillerZero(origine.get(Calendar.MONTH)+1, 2)+
				"-"+XString.fillerZero(origine.get(Calendar.DAY_OF_MONTH), 2)+
				"T"+XString.fillerZero(origine.get(Calendar.HOUR_OF_DAY), 2)+
				":"+XString.fillerZero(origine.get(Calendar.MINUTE), 2)+
				"."+XString.fillerZero(origine.get(Calendar.SECOND), 2)+
				" offset "+origine.get(Calendar.ZONE_OFFSET)+
				" << "+dateFormat.format(origine.getTime())
			);
		}
		origine.set(Calendar.ZONE_OFFSET, 0);
		CalendarUTC destinazione = new CalendarUTC(
			origine.get(Calendar.YEAR),
			origine.get(Calendar.MONTH)+1,
			origine.get(Calendar.DAY_OF_MONTH),
			origine.get(Calendar.HOUR_OF_DAY),
			origine.get(Calendar.MINUTE),
			origine.get(Calendar.SECOND)
		);
		if (log.isTraceEnabled()) {
			log.trace(
				"EnterpriseCalendar target: "+destinazione.get(Calendar.YEAR)+
				"-"+XString.fillerZero(destinazione.get(Calendar.MONTH)+1, 2)+
				"-"+XString.fillerZero(destinazione.get(Calendar.DAY_OF_MONTH), 2)+
				"T"+XString.fillerZero(destinazione.get(Calendar.HOUR_OF_DAY), 2)+
				":"+XString.fillerZero(destinazione.get(Calendar.MINUTE), 2)+
				"."+XString.fillerZero(destinazione.get(Calendar.SECOND), 2)+
				" offset "+destinazione.get(Calendar.ZONE_OFFSET)+
				" >> "+destinazione.format("dd/MM/yyyy HH:mm.ss,SSS Z")
			);
		}
		return destinazione;
	}

}
