package it.velreria.kahuna.lang;

import it.velreria.kahuna.util.XOR;
import it.velreria.kahuna.util.CalendarUTC;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Classe per la gestione delle stringhe.
 */
public class XString implements Serializable  {

	/** Valore della stringa. */
	String value = null;

	public XString(String value) {

		this.value = value;

	}

	public XString(Integer value) {

		this.value = (value != null) ? value.toString() : null;

	}

	public XString(int value) {

		// Boxed and delegated, so the stored value is never null.
		this(new Integer(value));

	}

	public XString(Long value) {

		this.value = (value != null) ? value.toString() : null;

	}

	public XString(long value) {

		this(new Long(value));

	}

	public XString(Object oggetto) {

		// Unlike the String constructor, a null object is stored as "" here, not as null.
		value = toString(oggetto, "");

	}

	public XString(boolean value) {

		// Stored as "true" or "false".
		this.value = new Boolean(value) + "";

	}

	/**
	 * Sets the.
	 *
	 * @param value the value
	 */
	public void set(String value){

		this.value = value;

	}


	/**
	 * Converte un oggetto in stringa.
	 *
	 * è in grado di gestire un Array, un ArrayList un Object oppure una Calendar, EnterpriseCalendar.
	 * Nel caso di un array (o di un ArrayList di ArrayList) ritorna una stringa contentente i singoli
	 * elementi separati dalla virgola.
	 *
	 *
	 * Esempio:
	 *
	 *
	 * Object[] elenco = { "Pippo", "Pluto" }
	 *
	 * ritorna
	 *
	 * "Pippo,Pluto"
	 *
	 *
	 * Object[] elenco = { "Pippo", "Pluto", null }
	 *
	 * ritorna
	 *
	 * "Pippo,Pluto,"
	 *
	 * @param oggetto the oggetto
	 * @param value the value
	 * @return the string
	 */
	public static String toString(Object oggetto, String value){

		// A null top-level object yields the fallback value itself.
		if(oggetto==null) return value;

		// Arrays are cast to Object[], so only arrays of reference type are accepted; an int[]
		// throws ClassCastException. Elements are converted recursively, so nested arrays and
		// lists flatten into one comma-separated string.
		if (oggetto.getClass().isArray()) {

			// - Si tratta di un array

			Object[] elenco = (Object[])oggetto;

			String s="", virgola="";

			for(Object elemento : elenco){

				// Each element after the first is preceded by its comma, so {null,"a"} gives ",a"
				// and {"a",null,"b"} gives "a,,b".
				s += virgola;
				virgola = ",";

				// Null elements take the caller's fallback value, so {"a",null} with value "-"
				// gives "a,-".
				s+=toString(elemento, value);

			}

			return s;

		}

		if (oggetto instanceof CalendarUTC){

			return ((CalendarUTC)oggetto).toStringUTC();

		}

		if (oggetto instanceof Calendar){

			return CalendarUTC.newInstance((Calendar)oggetto).toStringUTC();

		}

		if(oggetto instanceof List){

			// - Si tratta di una lista (ArrayList)

			String s="", virgola="";

			for(Object elemento : (List)oggetto){

				s += virgola;
				virgola = ",";

				s+=toString(elemento, value);

			}

			return s;

		}

		return (oggetto != null) ? oggetto.toString() : value;

	}

	/**
	 * Converte un oggetto in stringa.
	 *
	 * è in grado di gestire un Array, un ArrayList un Object oppure una Calendar, EnterpriseCalendar.
	 * Nel caso di un array (o di un ArrayList di ArrayList) ritorna una stringa contentente i singoli
	 * elementi separati dalla virgola.
	 *
	 *
	 * Esempio:
	 *
	 *
	 * Object[] elenco = { "Pippo", "Pluto" }
	 *
	 * ritorna
	 *
	 * "Pippo,Pluto"
	 *
	 *
	 * Object[] elenco = { "Pippo", "Pluto", null }
	 *
	 * ritorna
	 *
	 * "Pippo,Pluto,"
	 *
	 * @param oggetto the oggetto
	 * @return the string
	 */
	public static String toString(Object oggetto){

		return toString(oggetto, "");

	}

	/**
	 * Converte un EnterpriseCalendat in stringa.
	 *
	 * @param calendario the calendario
	 * @return the string
	 */
	public static String toString(CalendarUTC calendario){

		return (calendario !=null) ? calendario.toStringUTC() : "" ;

	}

	/**
	 * Aggiunge gli apici prima e dopo la stringa passata. Nel caso in cui l'oggetto sia null restituisce una
	 * stringa vuota, ma non gli apici.</br>
	 * </br>
	 *
	 *
	 * Esempio:</br>
	 * <code>
	 * toStringBetweenApex(null) ritorna ""</br>
	 * toStringBetweenApex("") ritorna "''"</br>
	 * toStringBetweenApex("Marco") ritorna "'Marco'"</br>
	 *
	 * @param value the value
	 * @return the string between apex
	 */
	public static String toStringBetweenApex(Object value){

		if (value==null) return "";

		return "'" + value.toString() + "'";

	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString(){

		// May return null, unlike the static toString overloads, which map null to "".
		return value;

	}

	/**
	 * Replace all.
	 *
	 * @param ricerca the ricerca
	 * @param sostituisci the sostituisci
	 */
	public void replaceAll(String ricerca, String sostituisci){

		value = replaceAll(value, ricerca, sostituisci);

	}

	/**
	 * Sostituisce tutte le occorrenze con un'altra stringa.</br></br>
	 *
	 * Esempio:</br>
	 * XString.replaceAll("ciccio&pillo", "&", "&amp;") restituisce ciccio&amp;pillo");</br>
	 *
	 * @param stringa the stringa
	 * @param ricerca the ricerca
	 * @param sostituisci the sostituisci
	 * @return the string
	 */
	public static String replaceAll(String stringa, String ricerca, String sostituisci){

		// With no match, the same instance is returned untouched and no buffer is built. A null
		// stringa is returned as null.
		if(stringa != null && stringa.indexOf(ricerca) >= 0){

			int s = 0;
			int e = 0;

			StringBuffer appoggio = new StringBuffer();

			// Searching resumes just past each match in the original string, so inserted text is
			// never rescanned and matches never overlap. Replacing "aa" with "b" in "aaa" gives
			// "ba", and replacing "&" with "&amp;" in "ciccio&pillo" gives "ciccio&amp;pillo" in
			// one pass.
			while((e = stringa.indexOf(ricerca, s)) >= 0) {
				appoggio.append(stringa.substring(s, e));
				appoggio.append(sostituisci);
				s = e + ricerca.length();
			}

			appoggio.append(stringa.substring(s));

			return appoggio.toString();

		}

		return stringa;

	}

	/**
	 * Restituisce una stringa con il carattere di filler a sinistra.
	 *
	 * <code>
	 * String stringa = new XString("Pippo");
	 *
	 * stringa.fillerLeft("0", 10);
	 * </code>
	 *
	 * @param filler the filler
	 * @param n the n
	 * @return the string
	 */
	public String fillerLeft(String filler, int n){

		// A null value is padded as if it were empty, so a null value with "0" and n=3 gives
		// "000".
		String appoggio = value;
		if (appoggio == null) appoggio = "";

		// The loop counts filler copies, not characters: it prepends n minus the current length
		// copies, so a multi-character filler overshoots n. "7" with "ab" and n=3 gives "abab7". A
		// value already at least n long is returned unchanged and never truncated.
		for (int i=appoggio.length(); i < n; i++)
		{
			appoggio=filler+appoggio;
		}

		return appoggio;

	}

	/**
	 * Fill left.
	 *
	 * @param carattere the carattere
	 * @param n the n
	 * @return the string
	 */
	public String fillerLeft(char carattere, int n){

		return fillerLeft(new Character(carattere).toString(), n);

	}

	/**
	 * Restituisce una stringa con il carattere di filler a sinistra.
	 *
	 * <code>
	 * String stringa = "Pippo";
	 *
	 * XString.fillerLeft(stringa, "0", 10);
	 *
	 * XString.fillerLeft("Pippo", "0", 10);
	 * </code>
	 *
	 * @param stringa the stringa
	 * @param filler the filler
	 * @param n the n
	 * @return the string
	 */
	public static String fillerLeft(String stringa, String filler, int n){

		XString s = new XString(stringa);

		return s.fillerLeft(filler, n);

	}

	/**
	 * Fill left.
	 *
	 * @param stringa the stringa
	 * @param carattere the carattere
	 * @param n the n
	 * @return the string
	 */
	public static String fillerLeft(String stringa, char carattere, int n){

		XString s = new XString(stringa);

		return s.fillerLeft(carattere, n);

	}

	/**
	 * Restituisce una stringa con il carattere di filler a destra.
	 *
	 * <code>
	 * String stringa = new XString("Pippo");
	 *
	 * stringa.fillerRight("0", 10);
	 * </code>
	 *
	 * @param filler the filler
	 * @param n the n
	 * @return the string
	 */
	public String fillerRight(String filler, int n){

		String appoggio = value;
		if (appoggio == null) appoggio = "";

		// Same counting as fillerLeft: "7" with "ab" and n=3 gives "7abab".
		for (int i=appoggio.length(); i < n; i++)
		{
			appoggio=appoggio+filler;
		}

		return appoggio;

	}

	/**
	 * Fill right.
	 *
	 * @param c the c
	 * @param n the n
	 * @return the string
	 */
	public String fillerRight(char c, int n){

		return fillerRight(new Character(c).toString(), n);

	}

	/**
	 * Restituisce una stringa con il carattere di filler a destra.
	 *
	 * <code>
	 * String stringa = "Pippo";
	 *
	 * XString.fillerRight(stringa, "0", 10);
	 *
	 * XString.fillerRight("Pippo", "0", 10);
	 * </code>
	 *
	 * @param stringa the stringa
	 * @param filler the filler
	 * @param n the n
	 * @return the string
	 */
	public static String fillerRight(String stringa, String filler, int n){

		XString s = new XString(stringa);

		return s.fillerRight(filler, n);

	}

	/**
	 * Fill right.
	 *
	 * @param stringa the stringa
	 * @param carattere the carattere
	 * @param n the n
	 * @return the string
	 */
	public static String fillerRight(String stringa, char carattere, int n){

		XString s = new XString(stringa);

		return s.fillerRight(carattere, n);

	}

	/**
	 * Restituisce una stringa con zeri a sinistra.
	 *
	 * @param size the size
	 * @return the string
	 */
	public String fillerZero(int size){

		return fillerLeft("0", size);

	}

	/**
	 * Restituisce una stringa con zeri a sinistra.
	 *
	 * @param stringa the stringa
	 * @param size the size
	 * @return the string
	 */
	public static String fillerZero(String stringa, int size){

		// Unlike the instance method, a null string gives "" here instead of a run of zeros.
		if (stringa == null) return "";

		return fillerLeft(stringa, "0", size);

	}

	/**
	 * Restituisce una stringa con zeri a sinistra.
	 *
	 * @param i the i
	 * @param size the size
	 * @return the string
	 */
	public static String fillerZero(int i, int size){

		// The minus sign counts toward the length and the zeros go before it: fillerZero(-5, 4)
		// gives "00-5".
		return fillerLeft(Integer.toString(i), "0", size);

	}

	/**
	 * Restituisce una stringa con zeri a sinistra.
	 *
	 * @param l the l
	 * @param size the size
	 * @return the string
	 */
	public static String fillerZero(long l, int size){

		return fillerLeft(Long.toString(l), "0", size);

	}

	/**
	 * Restituisce una stringa con zeri a sinistra.
	 *
	 * @param i the i
	 * @param size the size
	 * @return the string
	 */
	public static String fillerZero(Integer i, int size){

		if (i==null) return "";

		return fillerLeft(i.toString(), "0", size);

	}

	/**
	 * Restituisce una stringa con spazi a sinistra.
	 *
	 * @param size the size
	 * @return the string
	 */
	public String fillerSpaceLeft(int size){

		return fillerLeft(" ", size);

	}

	/**
	 * Fill space left.
	 *
	 * @param stringa the stringa
	 * @param size the size
	 * @return the string
	 */
	public static String fillerSpaceLeft(String stringa, int size){

		return fillerLeft(stringa, " ", size);

	}

	/**
	 * Fill space right.
	 *
	 * @param stringa the stringa
	 * @param size the size
	 * @return the string
	 */
	public static String fillerSpaceRight(String stringa, int size){

		return fillerRight(stringa, " ", size);

	}

	/**
	 * Fill space right.
	 *
	 * @param size the size
	 * @return the string
	 */
	public String fillerSpaceRight(int size){

		return fillerRight(" ", size);

	}

	/**
	 * Restituisce una stringa di spazi.
	 *
	 * @param size the size
	 * @return the string
	 */
	public static String space(int size){

		// A size of zero or less gives "".
		return fillerRight("", " ", size);

	}

	/**
	 * Zero.
	 *
	 * @param size the size
	 * @return the string
	 */
	public static String zero(int size){

		return fillerZero("", size);

	}

	/**
	 * Format number.
	 *
	 * @param valore the valore
	 * @param decimali the decimali
	 * @return the string
	 */
	public static String formatNumber(long valore, int decimali){

		// The long is widened to double, so values beyond 2^53 may lose their lowest digits before
		// formatting.
		return formatNumber(new Double(valore), decimali);

	}

	/**
	 * Format number.
	 *
	 * @param valore the valore
	 * @return the string
	 */
	public static String formatNumber(long valore){

		return formatNumber(new Double(valore));

	}

	/**
	 * Format number.
	 *
	 * @param valore the valore
	 * @param decimali the decimali
	 * @return the string
	 */
	public static String formatNumber(double valore, int decimali){

		return formatNumber(new Double(valore), decimali);

	}

	/**
	 * Format number.
	 *
	 * @param valore the valore
	 * @return the string
	 */
	public static String formatNumber(double valore){

		return formatNumber(new Double(valore));

	}

	/**
	 * Formatta un numero come stringa salvando solo i decimali richiesti.
	 *
	 * @param value the value
	 * @param decimali the decimali
	 * @return the string
	 */
	public static String formatNumber(String value, int decimali){

		// Blank input formats as zero. Any other text must parse as a double, or new Double throws
		// NumberFormatException.
		if (value == null || value.trim().equals("")) return formatNumber(new Double(0), decimali);

		Double d = new Double(value);

		return formatNumber(d, decimali);

	}

	/**
	 * Formatta un numero come stringa salvando solo i decimali richiesti.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String formatNumber(String value){

		if (value == null || value.trim().equals("")) return formatNumber(new Double(0));

		Double d = new Double(value);

		return formatNumber(d);

	}

	/**
	 * Formatta un numero come stringa salvando solo i decimali richiesti.
	 *
	 * @param valore the valore
	 * @param decimali the decimali
	 * @param locale the locale
	 * @return the string
	 */
	public static String formatNumber(Object valore, int decimali, Locale locale){

		if (valore == null) return "";

		NumberFormat nf = NumberFormat.getInstance(locale);

		// Setting both minimum and maximum forces exactly decimali fraction digits. The format
		// pads with zeros and rounds HALF_EVEN by default: 2.5 with 0 digits gives "2", and 1234.5
		// with 2 gives "1.234,50" under Locale.ITALIAN.
		nf.setMaximumFractionDigits(decimali);
		nf.setMinimumFractionDigits(decimali);

		return nf.format(valore);
	}

	/**
	 * Formatta un numero come stringa salvando solo i decimali richiesti.
	 *
	 * @param valore the valore
	 * @param decimali the decimali
	 * @return the string
	 */
	public static String formatNumber(Object valore, int decimali){

		return formatNumber(valore, decimali, Locale.ITALIAN);
	}

	/**
	 * Formatta un numero come stringa salvando solo i decimali richiesti.
	 *
	 * @param valore the valore
	 * @param locale the locale
	 * @return the string
	 */
	public static String formatNumber(Object valore, Locale locale){

		if (valore == null) return "";

		// Without explicit digits the format's default applies, which keeps at most three fraction
		// digits: 1.23456 gives "1,235" in Italian.
		NumberFormat nf = NumberFormat.getInstance(locale);

		return nf.format(valore);

	}

	/**
	 * Formatta un numero come stringa salvando solo i decimali richiesti.
	 *
	 * @param valore the valore
	 * @return the string
	 */
	public static String formatNumber(Object valore){

		return formatNumber(valore, Locale.ITALIAN);

	}

	/**
	 * Formatta una data utilizzando il pattern indicato.
	 *
	 * @param value  the value
	 * @param formato the formato
	 * @return the string
	 */
	public static String formatCalendar(CalendarUTC value, String formato){

		if (value == null) return "";

		return value.format(formato);

	}

	/**
	 * Formatta.
	 *
	 * @param value the value
	 * @param formato the formato
	 * @return the string
	 */
	public static String formatCalendar(Calendar value, String formato){

		return formatCalendar(CalendarUTC.newInstance(value), formato);

	}

	/**
	 * Formatta.
	 *
	 * @param value the new calendar
	 * @return the string
	 */
	public static String formatCalendar(Calendar value){

		// In this default pattern the seconds follow a dot, not a colon.
		return formatCalendar(value, "dd/MM/yyyy HH:mm.ss");

	}

	/**
	 * Formatta una dimensione in byte usando l'unita' piu' grande con parte intera non nulla.
	 *
	 * @param valore the valore
	 * @return the string
	 */
	public static String formatByte(long valore) {
		// Integer division truncates and picks the largest unit with a non-zero whole part. 1536
		// gives "1 KB", 1048575 gives "1.023 KB" with Italian grouping, and T is 1024^4 =
		// 1099511627776. Negative sizes go through the same steps, so -2048 gives "-2 KB".
		long K = 1024;
		long M = K * K;
		long G = M * K;
		long T = G * K;

		if (valore / T != 0) return formatNumber(valore / T, 0) + " TB";

		if (valore / G != 0) return formatNumber(valore / G, 0) + " GB";

		if (valore / M != 0) return formatNumber(valore / M, 0) + " MB";

		if (valore / K != 0) return formatNumber(valore / K, 0) + " KB";

		return formatNumber(valore, 0) + " B";
	}

	/**
	 * Equivalente di apexHTML().
	 *
	 * @return the string
	 */
	public String apiceHTML(){

		return apexHTML();

	}

	/**
	 * Apex html.
	 *
	 * @return the string
	 */
	public String apexHTML(){

		if (isNotBlankNull()) return replaceAll(value, "'", "&#39;");

		return "";

	}

	/**
	 * Slash html.
	 *
	 * @return the string
	 */
	public String slashHTML(){

		// Each backslash is doubled, so a\b becomes a\\b. Null or empty gives "".
		if (isNotBlankNull()) return replaceAll(value, "\\", "\\\\");

		return "";

	}

	/**
	 * Estrae i TAG HMTL da una stringa.
	 *
	 * @param stringa the stringa
	 * @return the string
	 */
	public static String extractTAG(String stringa){

		// Null and empty input give "".
		if (isNotBlankNull(stringa)){

			boolean continua = true;
			String appoggio = stringa;

			while (continua) {

				// Each pass drops the span from the first "<" to the next ">", even across plain
				// text, so "a < b <i>x</i>" becomes "a x". An unmatched "<" ends the loop and
				// everything from it on is kept, so "a<b>c<d" gives "ac<d".
				int i = appoggio.indexOf("<");

				if (i >= 0) {

					int f = appoggio.indexOf(">", i+1);

					// '<' senza '>' di chiusura: non e' un tag
					if (f < 0) {
						continua = false;
					} else {
						appoggio = appoggio.substring(0, i) + appoggio.substring(f+1);
					}

				} else
					continua = false;
			}

			return appoggio;

		}

		return "";

	}

	/**
	 * Estrai tag.
	 *
	 * @return the string
	 */
	public String estraiTAG(){

		return extractTAG(value);

	}

	/**
	 * Imposta la lunghezza di una stringa.
	 *
	 * @param value the value
	 * @param lunghezza the lunghezza
	 * @return the string
	 */
	public static String toCHAR(String value, int lunghezza){

		if (value == null) return null;

		// Pads with spaces on the right but never truncates. Null stays null, unlike fillerRight,
		// which turns null into padding.
		if (value.length() >= lunghezza) return value;

		String appoggio = value;

		for (int i=value.length(); i<lunghezza; i++){ appoggio = appoggio + " "; }

		return appoggio;

	}

	/**
	 * Effettua il confronto di due stringhe (equals).
	 *
	 * @param value1 the value1
	 * @param value2 the value2
	 * @return true, if successful
	 */
	public static boolean equals(String value1, String value2){

		if (value1 == null) {

			if (value2 == null) {

				return true;

			} else {

				return false;

			}

		}

		return value1.equals(value2);

	}

	/**
	 * Effettua il confronto di due stringhe (equalsIgnoreCase).
	 *
	 * @param value1 the value1
	 * @param value2 the value2
	 * @return true, if successful
	 */
	public static boolean equalsIgnoreCase(String value1, String value2){

		if (value1 == null) {

			if (value2 == null) {

				return true;

			} else {

				return false;

			}

		}

		return value1.equalsIgnoreCase(value2);

	}

	/**
	 * Equals trim.
	 *
	 * @param value1 the value1
	 * @param value2 the value2
	 * @return true, if successful
	 */
	public static boolean equalsTrim(String value1, String value2){

		if (value1 == null) {

			if (value2 == null) {

				return true;

			} else {

				return false;

			}

		}

		// A null and a non-null value never match, even when the other one trims to "".
		if (value2 == null) return false;

		return value1.trim().equals(value2.trim());

	}

	/**
	 * Effettua il confronto di due stringhe (equalsIgnoreCase).
	 *
	 * @param value1 the value1
	 * @param value2 the value2
	 * @return true, if successful
	 */
	public static boolean equalsIgnoreCaseTrim(String value1, String value2){

		if (value1 == null) {

			if (value2 == null) {

				return true;

			} else {

				return false;

			}

		}

		if (value2 == null) return false;

		return value1.trim().equalsIgnoreCase(value2.trim());

	}

	/**
	 * Rimuove gli escape characters.
	 *
	 * @param stringa the stringa
	 * @return the string
	 */
	public static String removeEscapeCharacters(String stringa){

		String s = stringa;

		boolean continua = true;
		while (continua) {

			// Entities are dropped, not decoded, so "a&amp;b" becomes "ab". The first "&" with no
			// later ";" ends the loop and leaves the rest untouched.
			int i = s.indexOf("&");

			if (i >= 0) {

				int f = s.indexOf(";", i+1);

				// '&' senza ';' di chiusura: non e' un escape
				if (f < 0) {
					continua = false;
				} else {
					s = s.substring(0, i) + s.substring(f+1);
				}

			} else
				continua = false;
		}

		return s;

	}

	/**
	 * E null.
	 *
	 * @return true, if successful
	 */
	public boolean isNull(){

		if (value == null) return true;

		return false;

	}

	/**
	 * Checks if is not null.
	 *
	 * @return true, if is not null
	 */
	public boolean isNotNull(){

		if (value != null) return true;

		return false;

	}

	/**
	 * E blank null.
	 *
	 * @return true, if successful
	 */
	public boolean isBlankNull(){

		return !isNotBlankNull();

	}

	/**
	 * Verifica se una stringa non e' null.
	 *
	 * @return true, if is not blank null
	 */
	public boolean isNotBlankNull(){

		return isNotBlankNull(value);

	}

	/**
	 * Is not blank null trim.
	 *
	 * @return true, if is not blank null trim
	 */
	public boolean isNotBlankNullTrim(){
		return isNotBlankNullTrim(value);
	}

	/**
	 * E blank null.
	 *
	 * @param stringa the stringa
	 * @return true, if successful
	 */
	public static boolean isBlankNull(String stringa){

		return !isNotBlankNull(stringa);

	}

	/**
	 * Verifica se una stringa non e' null.
	 *
	 * @param stringa the stringa
	 * @return true, if is not blank null
	 */
	public static boolean isNotBlankNull(String stringa){

		// Only null and "" count as blank; a string of spaces is not blank here. The Trim variants
		// treat it as blank.
		if (stringa == null || stringa.equals("")) return false;

		return true;

	}

	public static boolean isBlankNullTrim(String stringa){

		return !isNotBlankNullTrim(stringa);

	}

	/**
	 * Verifica se una stringa non e' null o vuota dopo aver verificato il trim.
	 * @param stringa
	 * @return
	 */
	public static boolean isNotBlankNullTrim(String stringa){

		if (stringa == null || stringa.trim().equals("")) return false;

		return true;

	}

	/**
	 * Verifica se una stringa non e' null ed e' uguale al valore passato.
	 *
	 * @param confronto the confronto
	 * @return true, if is not null equals
	 */
	public boolean isNotNullEquals(String confronto){

		if (value != null && value.equals(confronto)) return true;

		return false;

	}

	/**
	 * Verifica se una stringa non e' null ed e' uguale al valore passato ignorando la differenza maiuscole/minuscole.
	 *
	 * @param confronto the confronto
	 * @return true, if is not null equals ignore case
	 */
	public boolean isNotNullEqualsIgnoreCase(String confronto){

		if (value != null && value.equalsIgnoreCase(confronto)) return true;

		return false;

	}

	/**
	 * Sostituisce \n con <BR> e rimuove \r.
	 *
	 * @return the string
	 */
	public String toStringBR(){

		if (isNotBlankNull()){

			// Order matters here: "\n" becomes "<BR>" first and "\r" is removed afterwards. So
			// "a\r\nb" ends as "a<BR>b", and a lone "\r" leaves no break.
			String appoggio = replaceAll(value, "\n", "<BR>");
			return replaceAll(appoggio, "\r", "");

		}

		return "";

	}

	/**
	 * Converte in tooltip.
	 *
	 * @param apice the apice
	 * @param sostituisci the sostituisci
	 * @return the string
	 */
	public String toTooltip(String apice, String sostituisci){

		if (isNotBlankNull()){

			// The apice replacement runs before "<BR>" is inserted, so an apice matching part of
			// that tag cannot rewrite the inserted breaks.
			String appoggio = replaceAll(value, apice, sostituisci);
			appoggio = replaceAll(appoggio, "\n", "<BR>");
			return replaceAll(appoggio, "\r", "");

		}

		return "";

	}

	/**
	 * Converte in tooltip.
	 *
	 * @return the string
	 */
	public String toTooltip(){

		return toTooltip("'", "&acute;");

	}

	/**
	 * Conta le occorrenze di un carattere.
	 *
	 * @param ricerca the ricerca
	 * @return the int
	 */
	public int count(String ricerca){

		if(value==null) return 0;

		if(ricerca==null) return 0;

		// Counting compares the characters of value against the first character of ricerca. An
		// empty ricerca has no first character and throws StringIndexOutOfBoundsException.
		char[] scomposizione = value.toCharArray();

		char r = ricerca.charAt(0);

		int conta = 0;

		for(int i=0;i<scomposizione.length;i++){

			conta+= (scomposizione[i]==r) ? 1 : 0;

		}

		return conta;

	}

	/**
	 * Imposta in minuscolo.
	 *
	 * @return the string
	 */
	public String toLowerCase(){

		return value.toLowerCase();

	}

	/**
	 * Imposta in maiuscolo.
	 *
	 * @return the string
	 */
	public String toUpperCase(){

		return value.toUpperCase();

	}

	/**
	 * Imposta in maiuscolo solo il primo carattere di una stringa.
	 *
	 * @return the string
	 */
	public String toUpperCaseFirst(){

		return toUpperCaseFirst(value);

	}


	/**

	 * Capitalize string
	 * Per ogni parola la prima lettera viene impostata in maisucolo
	 * e le restanti in minuscolo
	 *
	 * @return String capitalized
	 *
	 */
	public String capitalizeString () {

		return capitalizeString(value);

	}

	/**

	 * Capitalize string
	 * Per ogni parola la prima lettera viene impostata in maisucolo
	 * e le restanti in minuscolo
	 *
	 * @param string
	 * 	the input string
	 * @return String capitalized
	 *
	 */
	public static String capitalizeString(String string) {

		// The whole string is lowercased first. A letter is capitalized when it is the first
		// letter since the start or since whitespace, '.' or '\''. Other punctuation and digits do
		// not reset the flag: "o'neil mc-donald" gives "O'Neil Mc-donald", and "123abc" gives
		// "123Abc".
		char[] chars = string.toLowerCase().toCharArray();
		boolean found = false;

		for (int i = 0; i < chars.length; i++) {
			if (!found && Character.isLetter(chars[i])) {
				chars[i] = Character.toUpperCase(chars[i]);
				found = true;
			} else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { // Escape per spazio, punto e apice
				found = false;
			}
		}

		return String.valueOf(chars);

	}

	/**
	 * Imposta in minuscolo solo il primo carattere.
	 *
	 * @return the string
	 */
	public String toLowerCaseFirst(){

		return toLowerCaseFirst(value);

	}

	/**
	 * Imposta in maiuscolo solo il primo carattere.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String toUpperCaseFirst(String value){

		if (value == null) return null;
		// An empty or one-character value is uppercased whole. Otherwise only the first character
		// changes and the rest is kept as is, unlike capitalizeString.
		if (value.length() <= 1) return value.toUpperCase();

		return value.substring(0, 1).toUpperCase() + value.substring(1);

	}

	/**
	 * Imposta in minuscolo solo il primo carattere.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String toLowerCaseFirst(String value){

		if (value == null) return null;
		if (value.length() <= 1) return value.toLowerCase();

		return value.substring(0, 1).toLowerCase() + value.substring(1);

	}

	/**
	 * Verifica se e' contenuto.
	 *
	 * @param confronto the confronto
	 * @return true, if successful
	 */
	public boolean contiene(String confronto){

		return contains(confronto);

	}

	/**
	 * Contains.
	 *
	 * @param confronto the confronto
	 */
	public boolean contains(String confronto){

		return contains(value, confronto);

	}

	/**
	 * Controlla se la prima stringa passata contiene la seconda stringa passata.
	 *
	 * @param value the value
	 * @param confronto the confronto
	 * @return true, if successful
	 */
	public static boolean contiene(String value, String confronto){

		return contains(value, confronto);

	}

	/**
	 * Controlla se la prima stringa passata contiene la seconda stringa passata.
	 *
	 * @param value the value
	 * @param confronto the confronto
	 * @return true, if successful
	 */
	public static boolean contains(String value, String confronto){

		boolean trovato = false;

		// An empty value never contains anything, so contains("", "") is false even though
		// "".indexOf("") is 0.
		if (isNotBlankNull(value) && confronto != null){

			trovato = value.indexOf(confronto) >= 0;

		}

		return trovato;

	}

	/**
	 * Indexof.
	 *
	 * @param value the value
	 * @return the int
	 */
	public int indexOf(String value){

		// A null value reports -1, as if not found.
		if (this.value == null) return -1;

		return this.value.indexOf(value);

	}

	/**
	 * Se value e' nulla restituisce 0 altrimenti value.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String nullZERO(String value){

		return (value != null) ? value : "0";

	}

	/**
	 * Se value e' nulla restituisce 1 altrimenti value.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String nullONE(String value){

		return (value != null) ? value : "1";

	}

	/**
	 * Se value e' nulla restituisce una stringa vuota altrimenti value.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String nullBLANK(String value){

		return (value != null) ? value : "";

	}

	/**
	 * Se value e' nulla restituisce ' ' altrimenti value.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String nullSPACE(String value){

		return (value != null) ? value : " ";

	}

	/**
	 * Se la variabile e' nulla restituisce il valore nullValue altrimenti la variabile.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String nullValue(String value, String nullValue){

		return (value != null) ? value : nullValue;

	}

	/**
	 * Effettua il left troncando la stringa. Se <b>size</b> e' <b>negativo</b> e' possibile tenere da sinistra i
	 * <b>caratteri totali meno size</b>.
	 *
	 * @param value the value
	 * @param size the size
	 * @return the string
	 */
	public static String left(String value, int size){

		if (value == null) return null;

		// A size of 0 returns the whole string, not "". A negative size drops that many characters
		// from the end, so left("abcdef", -2) gives "abcd". When the absolute size reaches the
		// length, the value comes back unchanged.
		if (size > 0 && size < value.length()) return value.substring(0, size);

		if (size < 0 && -size < value.length()) return value.substring(0, value.length() + size);

		return value;

	}

	/**
	 * Effettua il right troncando la stringa. Se <b>size</b> e' <b>negativo</b> e' possibile tenere da destra i
	 * <b>caratteri totali meno size</b>.
	 *
	 * @param value the value
	 * @param size the size
	 * @return the string
	 */
	public static String right(String value, int size){

		if (value == null) return null;

		// right("abcdef", 2) gives "ef", and right("abcdef", -2) drops two from the start, giving
		// "cdef". A size of 0, or one whose absolute value reaches the length, returns the value
		// whole.
		if (size > 0 && size < value.length()) return value.substring(value.length() - size);

		if (size < 0 && -size < value.length()) return value.substring(-size);

		return value;

	}

	/**
	 * Trim.
	 *
	 * @param value the value
	 * @return the string
	 */
	public static String trim(String value){

		if (value == null) return null;

		return value.trim();

	}

	/**
	 * Tronca una stringa.
	 *
	 * @param value the value
	 * @param size the size
	 * @return the string
	 */
	public  static String cut(String value, int size){

		if (value == null) return null;

		// Strings no longer than size are returned as the same instance.
		if (value.length() > size) return value.substring(0, size);

		return value;

	}

	/**
	 * Formatta la stringa passata come XML, dando i ritorni a capo.
	 *
	 * In questo caso non rimuove il tag indicante l'encoding utilizzato
	 *
	 * @param input the input
	 * @return the string
	 * @throws Exception the exception
	 */
	public static String prettyXML(String input) throws Exception {

		return  prettyXML(input, false);

	}

	/**
	 * Formatta la stringa passata come XML, dando i ritorni a capo.
	 *
	 * Se omit_xml_declaration e' true rimuove la dichiarazione XML.
	 *
	 * @param input the input
	 * @return the string
	 * @throws Exception the exception
	 */
	public static String prettyXML(String input, boolean omit_xml_declaration) throws Exception {

		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		// Impedisce l'accesso a DTD e stylesheet esterni
		try {
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (Exception e) {

		}

		// Non tutte le implementazioni supportano questo attributo
		try {
			// Attributes unknown to the factory implementation throw. The failure is ignored, so
			// formatting still happens, possibly with a different indent width.
			transformerFactory.setAttribute("indent-number", 2);
		} catch (Exception e) {

		}

		Transformer transformer = transformerFactory.newTransformer();

		try {
			// This output property is specific to Xalan. Other transformers may reject it, and
			// that is ignored for the same reason.
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
		}	catch (Exception e) {

		}

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		if (omit_xml_declaration)
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		StringWriter writer = new StringWriter();

		// Input that is not well-formed XML makes transform throw, and the exception reaches the
		// caller.
		transformer.transform(new StreamSource(new StringReader(input)), new StreamResult(writer));

		String prexml = writer.toString();
		
		// Some transformers write the declaration and the root start tag on one line. A break is
		// inserted after any "?>" followed directly by "<". It reuses "\r\n" when the output
		// already contains it, so line endings stay uniform.
		if (prexml.contains("?><")) {
			if (prexml.contains("\r\n"))
				return replaceAll(prexml, "?><", "?>\r\n<");
			else 
				return replaceAll(prexml, "?><", "?>\n<");
		}
		
		return prexml;
	}

	/**
	 * Returns <code>source</code> string where the ${..} tokens have been
	 * replaced by the corresponding system property.
	 * 
	 * Utilizzato per le proprieta' di sistema.
	 * 
	 * @param source
	 * @return
	 */
	public static String replaceSystemProperty(String source) {

		return replaceSystemProperty(source, 0);

	}

	private static String replaceSystemProperty(String source, int start) {

		// Every occurrence of the same ${key} token is replaced at once, and the scan then
		// continues right after the replaced text. An unclosed "${" stops the scan and
		// leaves the rest as it is.
		int p1 = source.indexOf("${", start);

		if (p1 < 0)
			return source;

		int p2 = source.indexOf("}", p1);

		if (p2 < 0)
			return source;

		String token = source.substring(p1, p2 + 1);

		String key = source.substring(p1 + 2, p2);

		// An unset property gives null, which StringBuffer.append writes as the four characters
		// "null" in place of the token.
		String newValue = System.getProperty(key);

		source = replaceAll(source, token, newValue);

		return replaceSystemProperty(source, p1 + String.valueOf(newValue).length());
	}

	/**
	 * Se viene passata una stringa codificata in unicode (con %), viene ritornata in plain text.
	 *
	 * @param source the source
	 * @return the string
	 */
	public static String convertFromUnicode(String source){

		String target = "";

		while (true) {

			// Each "%" followed by at least two characters is turned into a single char built from
			// one byte decoded from those two. A "%" too close to the end is copied unchanged.
			int i = source.indexOf("%");

			if (i < 0 || source.length() - i < 3) {

				target += source;

				return target;

			}

			String value = source.substring(i+1, i+3);

			try {

				byte[] b = XOR.hex2byte(value);

				target += source.substring(0, i) + (char)(b[0] & 0xFF);

				source = source.substring(i+3);

			} catch (ParseException e) {

				// When the two characters do not decode, only the "%" is kept and consumed, and
				// scanning restarts on the characters right after it.
				target += source.substring(0, i+1);

				source = source.substring(i+1);

			}

		}

	}

	public static Integer parseInteger(String value){

		// Null, "" and "null" in any case give null. Whitespace or other text reaches parseInt and
		// throws NumberFormatException.
		if(XString.isBlankNull(value)) return null;
		if("null".equalsIgnoreCase(value)) return null;
		return Integer.parseInt(value);

	}

	public static Long parseLong(String value){

		// Same rules as parseInteger, with the long range.
		if(XString.isBlankNull(value)) return null;
		if("null".equalsIgnoreCase(value)) return null;
		return Long.parseLong(value);

	}

}
