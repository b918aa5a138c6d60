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
 * Constructors and the setDay and getMonth helpers take and return 1-based months, while
 * get(MONTH) keeps the 0-based Calendar convention.
 */
public class Calendario extends GregorianCalendar  {
	
	
	static KLogger log = KLogger.getLogger(Calendario.class);
	
	/**
	 * Sentinel unit for differenza meaning "days". It is chosen outside the range of Calendar
	 * field constants.
	 */
	public final static int DAY = 255;
	
	// coppie {mese, giorno} delle festivita' fisse
	private static int[][] festiviITA = {
		{1,1},{1,6},{4,25},{5,1},{6,2},{8,15},{11,1},{12,8},{12,25},{12,26}
	};
	

	/*
	 * Date formats used by the HTTP Date header
	 */
	/**
	 * Date format of RFC 1123
	 */
	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
	/**
	 * Date format of RFC 1036
	 */
	public static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
	/**
	 * Date format compatible with the ANSI C asctime() function
	 */
	public static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
	
	/**
	 * Date and time in UTC format with timezone
	 */
	public static final String PATTERN_UTC_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Date and time in UTC format no timezone
	 */
	public static final String PATTERN_UTC_ZULU = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Date and time in UTC format
	 */
	public static final String[] PATTERNS_UTC = {   "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		   											"yyyy-MM-dd'T'HH:mm:ss'Z'"};

	/**
	 * dd/MM/yyyy HH:mm.ss
	 */
	public static final String PATTERN_CANONICAL_IT = "dd/MM/yyyy HH:mm.ss";
	
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	
	
	public Calendario() {
		super();
	}
	
	/**
	 * mese is 1-based; 1 is January.
	 */
	public Calendario(int anno, int mese, int giorno ) {
		super(anno, mese-1, giorno);
	}
	
	public Calendario(int anno, int mese, int giorno, int ora, int minuto ) {
		super(anno, mese-1, giorno, ora, minuto);
	}
	
	public Calendario(int anno, int mese, int giorno, int ora, int minuto, int secondo) {
		super(anno, mese-1, giorno, ora, minuto, secondo);
	}
	
	/**
	 * costruttore con parsing di una data
	 * @param value valore data
	 * @param pattern pattern di formattazione 
	 * @throws Exception se non riesce a fare il parsing della data
	 */
	public Calendario(String value, String pattern) throws Exception {
		this(value, new String[]{pattern}, null);
	}
	/**
	 * costruttore con parsing di una data
	 * @param value valore data
	 * @param patterns lista di pattern da applicare per fare il parsing del valore in entrata
	 * @throws Exception se nessun pattern e' compatibile con il valore in input
	 */
	public Calendario(String value, String[] patterns) throws Exception {
		this(value, patterns, null);
	}
	/**
	 * costruttore con parsing di una data
	 * @param value valore data
	 * @param patterns lista di pattern da applicare per fare il parsing del valore in entrata
	 * @param locale locale da applicare per il pattern
	 * @throws Exception se nessun pattern e' compatibile con il valore in input
	 */
	public Calendario(String value, String[] patterns, Locale locale) throws Exception {
		// A null, empty or blank value throws NullPointerException rather than a parse error.
		if (XString.isBlankNullTrim(value)) 
			throw new NullPointerException();
		// The length check keeps a lone "'" from being treated as a quoted value. Only one pair of
		// surrounding quotes is removed.
		if (value.length() > 1 && value.startsWith("'") && value.endsWith("'"))
			value = value.substring(1, value.length()-1);
		Date date = null;
		// Patterns are tried in array order and the first one that parses wins. parse(String) need
		// not consume the whole value, so a looser pattern placed early can capture input meant
		// for a later one. A null patterns array fails here.
		for (String pattern : patterns) {
			SimpleDateFormat parser = null;
			// The HTTP patterns need Locale.US for English day and month names, whatever the
			// default locale. They are read in GMT.
			if (pattern.equals(PATTERN_RFC1036)) {
				parser = new SimpleDateFormat(PATTERN_RFC1036, Locale.US);
				parser.setTimeZone(GMT);
			}
			else if (pattern.equals(PATTERN_RFC1123)) {
				parser = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
				parser.setTimeZone(GMT);
			}
			else if (pattern.equals(PATTERN_UTC_TIMEZONE)){
				parser = new SimpleDateFormat(PATTERN_UTC_TIMEZONE);
			}
			else if (pattern.equals(PATTERN_UTC_ZULU)){
				// 'Z' is a literal here, so without the UTC zone the time would be read in the JVM
				// default zone.
				parser = new SimpleDateFormat(PATTERN_UTC_ZULU);
				parser.setTimeZone(UTC);
			}
			else {
				// locale applies only to patterns other than the four known ones; when it is null
				// the default locale is used.
				if (locale != null)
					parser = new SimpleDateFormat(pattern, locale);
				else
					parser = new SimpleDateFormat(pattern);
			}
			try {
				date = parser.parse(value);
				break;
			}
			catch (ParseException pe) {
				// glisso, provo con il prossimo pattern
			}
		}
		// An empty patterns array ends up here too, with an empty list in the message.
		if (date == null) {
			String list = "";
			for(String pattern : patterns) {
				list += ( (list.length()>0)?",":"") + "{"+pattern+"}";
			}
			throw new Exception("No valid patters in list: " + list);
		}
		else
			super.setTime(date);
	}
	
	public Calendario(Timestamp data) {
		super();
		super.setTime(data);
	}
	

	public Calendario(Date data) {
		super();
		super.setTime(data);
	}
	
	public Calendario(java.sql.Date  data) {
		super();
		super.setTime(data);
	}
	
	/**
	 * Copies only the instant; the new object uses the default zone and locale, not those of
	 * calendar.
	 */
	public Calendario(Calendar calendar) {
		super();
		super.setTime(calendar.getTime());
	}
	
	public Calendario(long millisecondi) {
		super();
		super.setTimeInMillis(millisecondi);
	}
	
	public Calendario(Locale locale) {
		super(locale);
	}
	
	public Calendario(TimeZone zone) {
		super(zone);
	}
	
	public Calendario(TimeZone zone, Locale locale) {
		super(zone, locale);
	}
	
	/**
	 * imposta il giorno del mese
	 * @param giorno Calendario da cui prendere l'anno, mese e giorno
	 */
	public void setDay(Calendario giorno) {
		int day = 1;
		set(GregorianCalendar.DAY_OF_MONTH, day);
		set(GregorianCalendar.YEAR,(giorno.get(GregorianCalendar.YEAR)));
		set(GregorianCalendar.MONTH,(giorno.get(GregorianCalendar.MONTH)));
		set(GregorianCalendar.DAY_OF_MONTH,(giorno.get(GregorianCalendar.DAY_OF_MONTH)));
	}
	
	/**
	 * imposta il giorno del mese
	 * @param anno
	 * @param mese
	 * @param giorno
	 */
	public void setDay(int anno, int mese, int giorno) {
		int day = 1;
		set(GregorianCalendar.DAY_OF_MONTH, day);
		set(GregorianCalendar.YEAR, anno);
		set(GregorianCalendar.MONTH, mese-1);
		set(GregorianCalendar.DAY_OF_MONTH, giorno);
	}
	/**
	 * imposta l'ora (senza la data)
	 * @param ore Calendario da cui prendere ora, minuti, secondi
	 */
	public void setHours(Calendario ore) {
		set(GregorianCalendar.HOUR_OF_DAY,(ore.get(GregorianCalendar.HOUR_OF_DAY)));
		set(GregorianCalendar.MINUTE,(ore.get(GregorianCalendar.MINUTE)));
		set(GregorianCalendar.SECOND,(ore.get(GregorianCalendar.SECOND)));
	}
	/**
	 * imposta l'ora (senza la data)
	 * @param ora (0..23)
	 * @param minuti (0..59)
	 * @param secondi (0..59)
	 */
	public void setHours(int ora, int minuti, int secondi) {
		set(GregorianCalendar.HOUR_OF_DAY,ora);
		set(GregorianCalendar.MINUTE,minuti);
		set(GregorianCalendar.SECOND,secondi);
	}

	
	/**
	 * Creo la stringa in base al formato richiesto utilizzando i classici formati permessi in java.
	 * @param formato pattern di formattazione
	 * @return data formattata
	 * @see java.text.SimpleDateFormat
	 */
	public String format (String formato){
		SimpleDateFormat dateFormat= new SimpleDateFormat(formato);
		return dateFormat.format(this.getTime());
	}
	
	
	public String format(String pattern, Locale locale) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		return formatter.format(this.getTime());
	}
	
	public String format(String pattern, Locale locale, TimeZone zone) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		formatter.setTimeZone(zone);
		return formatter.format(this.getTime());
	}
	
	public String formatRFC1123() {
		// HTTP dates need English names and GMT, whatever the JVM defaults are.
		return format(PATTERN_RFC1123,Locale.US, GMT);
	}
	public String formatRFC1036() {
		return format(PATTERN_RFC1036,Locale.US, GMT);
	}
	
	public String formatCanonical() {
		return format(PATTERN_CANONICAL_IT,Locale.ITALY);
	}
	
	public String formatISO8601zulu() {
		return format(PATTERN_UTC_ZULU,Locale.ENGLISH, UTC);
	}
	
	public String formatISO8601withTimezone() {
		// Uses the default zone and locale; Z prints the numeric offset, for example +0100.
		return format(PATTERN_UTC_TIMEZONE);
	}

	
	public static int confrontaGiorno(GregorianCalendar primo, GregorianCalendar secondo) {
	
		// Encodes each date as yyyyMMdd so that numeric order matches calendar order; 5 March 2024
		// becomes 20240305. Time of day is ignored. The result is 2 if primo is the earlier day, 1
		// if it is later, and 0 for the same day; it is not the usual -1/0/1.
		long g1 = ((primo.get(Calendar.YEAR) * 100 + primo.get(Calendar.MONTH) + 1)* 100) + primo.get(Calendar.DAY_OF_MONTH);
		long g2 = ((secondo.get(Calendar.YEAR) * 100 + secondo.get(Calendar.MONTH) + 1)* 100) + secondo.get(Calendar.DAY_OF_MONTH);

		if (g1 < g2)
			return 2;
		else if (g1 > g2)
			return 1;
		else 
			return 0;
	}
	
	public static int confrontaGiornoOra(GregorianCalendar primo, GregorianCalendar secondo) {
		
		// Doubles hold the 14-digit yyyyMMddHHmmss key, which is too big for an int and exact in a
		// double. For example, 2024-03-05 14:07:09 becomes 20240305140709. The result convention
		// is the same as confrontaGiorno.
		double g1 = (((primo.get(Calendar.YEAR)*100.0 +primo.get(Calendar.MONTH) + 1.0)*100.0 + primo.get(Calendar.DAY_OF_MONTH))*100.0 + primo.get(Calendar.HOUR_OF_DAY));
		g1=(g1 * 100.0) + primo.get(Calendar.MINUTE);
		g1=(g1 * 100.0) + primo.get(Calendar.SECOND);
		
		double g2 = (((secondo.get(Calendar.YEAR)*100.0 +secondo.get(Calendar.MONTH) + 1.0)*100.0 + secondo.get(Calendar.DAY_OF_MONTH))*100.0 + secondo.get(Calendar.HOUR_OF_DAY));
		g2=(g2 * 100.0) + secondo.get(Calendar.MINUTE);
		g2=(g2 * 100.0) + secondo.get(Calendar.SECOND);
	
		if (g1 < g2)
			return 2;
		else if (g1 > g2)
			return 1;
		else 
			return 0;
	}
	
	public static Calendario getOggi() {
		Calendario adesso = getAdesso();
		// The six-field constructor zeroes milliseconds, so the result is exactly 00:00:00.000
		// today in the default zone.
		return new Calendario(adesso.get(Calendar.YEAR),adesso.get(Calendar.MONTH)+1,adesso.get(Calendar.DAY_OF_MONTH),0,0,0);
	}
	
	public static Calendario getStanotte() {
		Calendario adesso = getAdesso();
		return new Calendario(adesso.get(Calendar.YEAR),adesso.get(Calendar.MONTH)+1,adesso.get(Calendar.DAY_OF_MONTH),23,59,59);
	}
	
	public static Calendario getIeri() {
		Calendario adesso = getAdesso();
		// Relies on lenient field normalisation: day 0 of a month becomes the last day of the
		// previous month. For 1 March 2024 this gives 29 February.
		return new Calendario( adesso.get(Calendar.YEAR),adesso.get(Calendar.MONTH)+1,adesso.get(Calendar.DAY_OF_MONTH)-1,0,0,0);
	}
	
	public static Calendario getGiorno(int giorni) {
		Calendario adesso = getAdesso();
		// giorni may be negative or exceed the month length; lenient normalisation moves the month
		// and year as needed.
		return new Calendario( adesso.get(Calendar.YEAR),adesso.get(Calendar.MONTH)+1,adesso.get(Calendar.DAY_OF_MONTH)+giorni,0,0,0);
	}
	
	public static Calendario getDomani() {
		Calendario adesso = getAdesso();
		return new Calendario(adesso.get(Calendar.YEAR),adesso.get(Calendar.MONTH)+1,adesso.get(Calendar.DAY_OF_MONTH)+1,0,0,0);
	}
	
	public static Calendario getAdesso() {
		return new Calendario();
	}
	
	/**
	 * mese is 1-based (1 = gennaio). Any value outside 1..12 returns null.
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

		default:
			return null;
		}
		
	}

	public static String getPeriodo(Date inizio, Date fine) {
		Calendario dInizio = inizio != null?(new Calendario(inizio)):null;
		Calendario dFine = fine != null?(new Calendario(fine)):null;
		return getPeriodo(dInizio, dFine);
	}
	
	/**
	 * With both ends null the result is empty; with one end null it becomes an open "dal"/"al"
	 * phrase. The shortest phrasing that still shows the differing parts is chosen.
	 */
	public static String getPeriodo(Calendario inizio, Calendario fine) {
		if (inizio == null && fine == null)
			return "";
		String s = "";
		boolean stessoAnno=false;
		boolean stessoMese=false,stessoGiorno = false;
		if (inizio != null && fine != null){
			
			if (inizio.get(Calendar.YEAR) == fine.get(Calendar.YEAR)) {
				stessoAnno = true;
				
				if (inizio.get(Calendar.MONTH) == fine.get(Calendar.MONTH)) {
					stessoMese = true;
									
					if(inizio.get(Calendar.DAY_OF_MONTH) == fine.get(Calendar.DAY_OF_MONTH)) 
						stessoGiorno=true;
				
				}
			}
			
			if (stessoAnno && stessoMese && stessoGiorno)
				s = "il " + inizio.format("dd/MM/yyyy");
			else if (stessoAnno && stessoMese)
				s = "dal " + inizio.format("dd")+ " al " + fine.format("dd")+" "+getMese(inizio.get(Calendar.MONTH)+1)+" "+inizio.format("yyyy");
			else if (stessoAnno)
				s = "dal " + inizio.format("dd/MM") + " al " + fine.format("dd/MM") + " " + inizio.format("yyyy");
			else
				s = "dal "+inizio.format("dd/MM/yyyy")+" al "+fine.format("dd/MM/yyyy");
			
		}else if (inizio != null)
				s = "dal " + inizio.format("dd/MM/yyyy");
		else if (fine != null)
			s = "al " + fine.format("dd/MM/yyyy");
			
		return s;
	}
	
	/**
	 * Western (Gregorian) Easter Sunday by the computus. r packs month and day as month*31 +
	 * (day-1), so r/31 is 3 or 4 (March/April). For 2024: a=10, b=20, c=24, p=4, q=5, r=123, which
	 * gives month 3 and day 31, i.e. 31 March.
	 */
	public static Calendario getPasqua(int anno) {
		
		Calendario pasqua = new Calendario();
		
		int a = anno % 19;
		int b = anno / 100;
		int c = anno % 100;
		int p = (19 * a + b - b / 4 - ((b - (b + 8) / 25 + 1) / 3) + 15) % 30;
		int q = (32 + 2 * (b % 4 + c / 4) - p - c % 4) % 7;
		int r = p + q - 7 * ((a + 11 * p + 22 * q) / 451) + 114;
		
		pasqua.set(anno, (r / 31) - 1, (r % 31) + 1, 0, 0, 0);
		
		return pasqua;
	}
	
	
	public boolean isPasqua() {
		
		// Only month and day are compared, against Easter of this calendar's own year.
		Calendario pasqua = getPasqua(get(Calendar.YEAR));
		if ((get(Calendar.MONTH) == pasqua.get(Calendar.MONTH)) && 
			(get(Calendar.DAY_OF_MONTH) == pasqua.get(Calendar.DAY_OF_MONTH)) )
			return true;
		return false;
	}
	
	
	public static Calendario getCapodanno(int anno) {
		Calendario capodanno = new Calendario(anno, 1, 1, 0,0,0);
		return capodanno;
	}
	
	
	public static Calendario getNatale(int anno) {
		Calendario natale = new Calendario(anno, 12, 25, 0,0,0);
		return natale;
	}
	
	
	public boolean isCapodanno() {
		
		if ((get(Calendar.MONTH) == Calendar.JANUARY) && (get(Calendar.DAY_OF_MONTH) == 1) )
			return true;
		return false;
	}
	
	
	public boolean isNatale() {
		
		if ((get(Calendar.MONTH) == Calendar.DECEMBER) && (get(Calendar.DAY_OF_MONTH) == 25) )
			return true;
		return false;
	}
	

	public boolean isPeriodoNatale() {
		
		// By default the period runs from 8 December through 6 January, both ends inclusive.
		return isPeriodoNatale(8, 6);
	}
	
	/**
	 * Both bounds are inclusive days of month, in December and January of any year.
	 */
	public boolean isPeriodoNatale(int dicembre, int gennaio) {

		if ((get(Calendar.MONTH) == Calendar.DECEMBER) && (get(Calendar.DAY_OF_MONTH) >= dicembre))
			return true;
		else
			if ((get(Calendar.MONTH) == Calendar.JANUARY) && (get(Calendar.DAY_OF_MONTH) <= gennaio))
				return true;
		return false;

	}
	
	public Calendario getUltimoDelMese() {
		return getUltimoDelMese(get(GregorianCalendar.YEAR), get(GregorianCalendar.MONTH)+1);
	}
	
	public static Calendario getUltimoDelMese(int anno, int mese) {
		Calendario data = new Calendario(anno, mese, 1,0,0,0);
		// getActualMaximum accounts for leap years, so February 2024 gives 29.
		int giorno = data.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		data.set(GregorianCalendar.DAY_OF_MONTH, giorno);
		
		return data;
	}
	
	public Calendario getPrimoDelMese() {
		return getPrimoDelMese(get(GregorianCalendar.YEAR), get(GregorianCalendar.MONTH)+1);
	}
	
	public static Calendario getPrimoDelMese(int anno, int mese) {
		return new Calendario(anno, mese, 1,0,0,0);
	}
	
	
	/**
	 * A day counts as a holiday if it is a Sunday, one of the fixed dates in festiviITA, or Easter
	 * Sunday or Monday of its own year.
	 */
	public static boolean isFestivo(GregorianCalendar data) {
				
		// e' domenica?
		
		int week = data.get(Calendar.DAY_OF_WEEK);
		
		if (week ==Calendar.SUNDAY)
			return true;
		
		int mese = data.get(Calendar.MONTH)+1;
		int giorno = data.get(Calendar.DAY_OF_MONTH);
		
			// festiviITA stores 1-based months, hence mese = MONTH + 1.
			for (int i=0; i<festiviITA.length; i++) {
				if ( festiviITA[i][0] == mese
					&& festiviITA[i][1] == giorno)
					return true;
			}
		
			Calendario pasqua = getPasqua(data.get(Calendar.YEAR));
			
			if (pasqua.getMonth() == (mese) && pasqua.getDay() == giorno)
				return true;
            // Easter Monday, the day after Easter Sunday.
            pasqua.add(Calendar.DATE, 1);
			if (pasqua.getMonth() == (mese) && pasqua.getDay() == giorno)
				return true;
			
	
		return false;
	}
	
	public boolean isFestivo() {
		return isFestivo(this);
	}
	
	
	public static boolean isFeriale(GregorianCalendar data) {
				
		return !isFestivo(data);
	}
	
	public boolean isFeriale() {
		return !isFestivo(this);
	}
	
	/**
	 * Saturday is never a working day, even when it is not a holiday.
	 */
	public static boolean isLavorativo(GregorianCalendar data) {
		
		// e' sabato?
		
		int week = data.get(Calendar.DAY_OF_WEEK);
		
		if (week ==Calendar.SATURDAY)
			return false;
		
		return !isFestivo(data);
		
	}
	
	public boolean isLavorativo() {
		return isLavorativo(this);
	}
	
	/**
	 * The argument is copied through newInstance and never modified. The search always moves
	 * forward at least one day, even if data is itself a working day. A null argument returns
	 * null.
	 */
	public static Calendario getFirstLavorativoAfter(GregorianCalendar data) {
		Calendario confronto = Calendario.newInstance(data);
		if (confronto == null)
			return null;
		do {
			confronto.add(GregorianCalendar.DATE,1);			
			
		} while (!confronto.isLavorativo());
						
		return confronto;
	}
	
	public Calendario getFirstLavorativoAfter() {
		return getFirstLavorativoAfter(this);
	}
	
	
	/**
	 * Calcola la differenza fra 2 date (this e confronto) in giorni
	 * @param confronto data di confronto
	 * @return differenza in giorni
	 */
	public long differenza(Calendario confronto) {
		return differenza(confronto, DAY);
	}
	
	
	/**
	 * Calcola la differenza fra 2 date (this e confronto) nella forma richiesta
	 * @param confronto data di confronto
	 * @param field tipo di differenza da calcolare. Sono previsti i seguenti tipi:
	 *  <ul>
	 *   <li>{@link GregorianCalendar#YEAR} Differenza in anni</li>
	 *   <li>{@link GregorianCalendar#MONTH} Differenza in mesi</li>
	 *   <li>{@link GregorianCalendar#DATE} Differenza in giorni</li>
	 *   <li>{@link GregorianCalendar#HOUR} Differenza in ore</li>
	 *   <li>{@link GregorianCalendar#MINUTE} Differenza in minuti</li>
	 *   <li>{@link GregorianCalendar#SECOND} Differenza in secondi</li>
	 *   <li>{@link GregorianCalendar#MILLISECOND} Differenza in millisecondi</li>
	 *   <li>(altri valori) 0</li>
	 *  </ul>
	 * @return differenza nell'unita' richiesta
	 */
	public long differenza(Calendario confronto, int field) {
		
		// Only MILLISECOND uses the real instant difference. The other units compare calendar
		// fields down to the requested unit, so finer fields are ignored: 10:59 against 11:00
		// gives 1 hour. The result is positive when this is later than confronto.
		if (field == Calendar.MILLISECOND)
			return this.getTimeInMillis() - confronto.getTimeInMillis();
		
		long diff;
		diff = get(Calendar.YEAR) - confronto.get(Calendar.YEAR); // anni
		
		if (field == Calendar.YEAR)
			return diff;
		
		if (field == Calendar.MONTH)
			return (diff * 12 + get(Calendar.MONTH)) - confronto.get(Calendar.MONTH); //mesi
		
		// Every whole year counts its real days: a leap year in between adds its 29 February. For
		// this=2025-01-01 and confronto=2024-01-01 the result is 1*365 + 1 + 1 - 1 = 366.
		long bisestili = 0;
		for (int a = Math.min(get(Calendar.YEAR), confronto.get(Calendar.YEAR)); a < Math.max(get(Calendar.YEAR), confronto.get(Calendar.YEAR)); a++)
			if (isLeapYear(a))
				bisestili++;
		diff = diff * 365 + Long.signum(diff) * bisestili + get(Calendar.DAY_OF_YEAR) - confronto.get(Calendar.DAY_OF_YEAR); // giorni
		
		// DAY (255) lies outside the Calendar field constants, so it never collides with a real
		// field.
		if (field == Calendar.DAY_OF_YEAR || field == Calendar.DAY_OF_MONTH || field == DAY)
			return diff;
		
		diff = diff * 24 + get(Calendar.HOUR_OF_DAY) - confronto.get(Calendar.HOUR_OF_DAY); // ore
		if (field == Calendar.HOUR || field == Calendar.HOUR_OF_DAY)
			return diff;
		
		diff = diff * 60 + get(Calendar.MINUTE) - confronto.get(Calendar.MINUTE); // minuti
		if (field == Calendar.MINUTE)
			return diff;
		
		diff = diff * 60 + get(Calendar.SECOND) - confronto.get(Calendar.SECOND); // secondi
		if (field == Calendar.SECOND)
			return diff;
		else
			return 0;
	}
	
	
	/**
	 * Output is in Italian. Below a minute only seconds are shown; from a minute up, seconds are
	 * always appended. For example, 3725 gives "1 ore, 2 minuti e 5 secondi". Negative input takes
	 * the seconds branch, so -5 gives "-5 secondi".
	 */
	public static String descrizioneIntervallo(long secondi) {
		
		String durata = "";

		if (secondi == 0)
			durata += "<1 secondo";
		else if (secondi == 1) 
			durata += secondi + " secondo";
		else if (secondi < 60) {
			durata += secondi + " secondi";
		}
		else {
			long mm = secondi / 60;
			long ss = secondi % 60;
			if (mm == 1)
				durata += mm + " minuto";
			else if (mm < 60)
				durata += mm + " minuti";
			else {
				long hh = mm / 60;
				mm = mm % 60;
				durata += hh + " ore, " + mm + " minut"+ ((mm==1)?"o":"i");
			}
			
			durata += " e " + ss + " second" + ((ss==1)?"o":"i");
		}
		
		return durata;
	}
	
	/**
	 * formatta il toString della classe
	 * @return yyyy-MM-dd HH:mm.ss,SSS E
	 */
	@Override
	public String toString() {
		// E prints the day name in the default locale.
		return format("yyyy-MM-dd HH:mm.ss,SSS E");
	}
	
	
	/**
	 * Seconds since the epoch, truncated toward zero. Values beyond Integer.MAX_VALUE seconds wrap
	 * when cast to int.
	 */
	public int toUnixTimestamp() {
		long epoch = this.getTimeInMillis()/1000;
		return (int)epoch;
	}
	
	/**
	 * crea un Calendario da un timestamp unix (in secondi)
	 * @param unixtimestamp
	 * @return Calendario
	 */
	public static Calendario fromUnixTimestamp(long unixtimestamp){
		// Seconds are converted to milliseconds.
		return new Calendario(unixtimestamp * 1000);
	}
	
	public static Calendario fromUnixTimestamp(Long unixtimestamp){
		if (unixtimestamp != null)
			return new Calendario(unixtimestamp * 1000);
		return null;
	}
	

	
	
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore (null, Timestamp, Date, java.sql.Date, Time, Calendar, Long)
	 * @return Calendario, null se il tipo non e' gestito
	 */
	public static Calendario newInstance(Object valore){
		// Timestamp is tested before Date because Timestamp is a subclass of Date. Unsupported
		// types and null both yield null.
		if (valore == null) 
			return null;
		else if (valore instanceof Timestamp)
			return newInstance((Timestamp)valore);
		else if (valore instanceof Date)
			return newInstance((Date)valore);
		else if (valore instanceof java.sql.Date)
			return newInstance((java.sql.Date)valore);
		else if (valore instanceof Time)
			return newInstance((Time)valore);
		else if (valore instanceof Calendar)
			return newInstance((Calendar)valore);
		else if (valore instanceof Long)
			return newInstance((Long)valore);
		else  
			return null;
	}
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or long
	 * @return Calendario
	 */
	public static Calendario newInstance(Long valore) {
		return valore!=null?(new Calendario(valore)):null;
	}
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or Timestamp
	 * @return Calendario
	 */
	public static Calendario newInstance(Timestamp valore) {
		return valore!=null?(new Calendario(valore)):null;
	}
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or Date
	 * @return Calendario
	 */
	public static Calendario newInstance(Date valore) {
		return valore!=null?(new Calendario(valore)):null;
	}
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or SQL Date
	 * @return Calendario
	 */
	public static Calendario newInstance(java.sql.Date valore) {
		return valore!=null?(new Calendario(valore)):null;
	}
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or SQL Time
	 * @return Calendario
	 */
	public static Calendario newInstance(Time valore) {
		return valore!=null?(new Calendario(valore)):null;
	}
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or Calendar
	 * @return Calendario
	 */
	public static Calendario newInstance(Calendar valore) {
		return valore!=null?(new Calendario(valore)):null;
	}
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or String
	 * @param formato pattern di formattazione
	 * @return Calendario
	 */
	public static Calendario newInstance(String valore, String formato) throws Exception {
		return XString.isNotBlankNullTrim(valore)?(new Calendario(valore, formato)):null;
	}
	
	/**
	 * costruttore con proprieta' istantanea in base al valore in input 
	 * @param valore null or String
	 * @param formati lista di pattern di formattazione
	 * @return Calendario
	 */
	public static Calendario newInstance(String valore, String[] formati) throws Exception {
		return XString.isNotBlankNullTrim(valore)?(new Calendario(valore, formati)):null;
	}
	
	public int getYear() {
		return get(YEAR);
	}
	public int getMonth() {
		return get(MONTH)+1;
	}
	
	public int getDay() {
		return get(DAY_OF_MONTH);
	}
	
	public int getHour() {
		return get(HOUR_OF_DAY);
	}
	
	public int getMinute() {
		return get(MINUTE);
	}
	public int getSecond() {
		return get(SECOND);
	}
	
	public int getWeek() {
		return get(DAY_OF_WEEK);
	}
	
	public Calendario getMidnight() {
		// Works on a copy, so this is left unchanged.
		Calendario appoggio = new Calendario(this);
		appoggio.setHours(0,0,0);
		return appoggio;
	}
	
	public Timestamp getTimestamp() {
		return new Timestamp(this.getTimeInMillis());
	}
	
	public Calendario getDatePart() {
		// The three-field constructor zeroes the time fields, so only the date remains.
		return new Calendario(this.getYear(), this.getMonth(), this.getDay());
	}

	/**
	 * Returns valore2, which may itself be null, when valore1 is null.
	 */
	public static Calendario nvl(Calendario valore1, Calendario valore2) {
		if (valore1 != null)
			return valore1;
		else 
			return valore2;
	}
	
	
	/**
	 * Input is milliseconds, and zero-valued parts are left out. For example, 90061001 gives "1
	 * days 1 hours 1 minutes 1 seconds 1 milliseconds". Zero gives an empty string.
	 */
	public static String delayToString(long differenza) {
		
		long seconds = differenza / 1000;
		long millis = differenza % 1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		long hours = minutes / 60;
		minutes = minutes % 60;
		long days = hours / 24;
		hours = hours % 24;
		String s = (days>0?days+" days ":"")
			+ (hours>0?hours+" hours ":"")
			+ (minutes>0?minutes+" minutes ":"")
			+ (seconds>0?seconds+" seconds ":"")
			+ (millis>0?millis + " milliseconds":"");
		return s;
	}
	
	

	/**
	 * The caller's origine is modified: ZONE_OFFSET is forced to 0 before its fields are read. The
	 * result is a new Calendario in the JVM default zone, built from those field values.
	 */
	public static Calendario alchemyGMT2CEST(Calendar origine) {
		if (origine ==null)
			return null;
		// Messages are built only when trace logging is on, which avoids the string work
		// otherwise.
		if (log.isTraceEnabled()) {
			SimpleDateFormat dateFormat= new SimpleDateFormat("dd/MM/yyyy HH:mm.ss,SSS Z");
			log.trace("Calendario source: "+origine.get(Calendar.YEAR)+"-"+XString.fillerZero(origine.get(Calendar.MONTH)+1,2)+"-"+XString.fillerZero(origine.get(Calendar.DAY_OF_MONTH),2)
					+"T"+ XString.fillerZero(origine.get(Calendar.HOUR_OF_DAY),2)+":"+XString.fillerZero(origine.get(Calendar.MINUTE),2)+"."+XString.fillerZero(origine.get(Calendar.SECOND),2)
					+ " offset " + origine.get(Calendar.ZONE_OFFSET) +" << "+ dateFormat.format(origine.getTime()));
		}
		origine.set(Calendar.ZONE_OFFSET, 0);
		Calendario destinazione = new Calendario(origine.get(Calendar.YEAR),origine.get(Calendar.MONTH)+1,origine.get(Calendar.DAY_OF_MONTH),origine.get(Calendar.HOUR_OF_DAY),origine.get(Calendar.MINUTE),origine.get(Calendar.SECOND));
		if (log.isTraceEnabled()) {
			log.trace("Calendario target: "+destinazione.get(Calendar.YEAR)+"-"+XString.fillerZero(destinazione.get(Calendar.MONTH)+1,2)+"-"+XString.fillerZero(destinazione.get(Calendar.DAY_OF_MONTH),2)
					+"T"+ XString.fillerZero(destinazione.get(Calendar.HOUR_OF_DAY),2)+":"+XString.fillerZero(destinazione.get(Calendar.MINUTE),2)+"."+XString.fillerZero(destinazione.get(Calendar.SECOND),2)
					+" offset " + destinazione.get(Calendar.ZONE_OFFSET) +" >> "+ destinazione.format("dd/MM/yyyy HH:mm.ss,SSS Z"));
		}
		return destinazione;
	}
}
