/*
 * Builds SQL text for select, insert, update and delete statements from string fragments for
 * tables, columns, values, where conditions and trailing options, which the set, add and reset
 * methods edit in fields. Each costruisci method joins the current fragments into one statement,
 * ending every clause with a CRLF, and also keeps the result for getSql. The fStr, fNum and fData
 * helpers turn Java values into SQL literals to pass into those fragments. The fragment fields
 * stay mutable across builds, so one instance carries its state from one statement to the next.
 */
package it.velreria.kahuna.sql;

import it.velreria.kahuna.lang.XString;
import it.velreria.kahuna.util.CalendarUTC;

import java.math.BigDecimal;
import java.util.List;
import java.util.StringTokenizer;

public abstract class AbstractSql {

	String sTables;

	String sWhere;

	String sValues;

	String sColumns;

	String sOptions;
	
	/**
	 * Subclasses can read and change this; fData wraps dates in it, separately from the string
	 * delimiter.
	 */
	protected String sDateDelimitator = "'";
	
	private String sStringDelimitator = "'";

	private final String CR = "\r\n";
	
	String sSQL;
	
	AbstractSql()
	{
		sSQL = "";
		sTables = "";
		sWhere = "";
		sValues = "";
		sColumns = "";
		sOptions = "";
	}
	
	/**
	 * Copies every fragment, the last built SQL and both delimiters, so later edits to the copy
	 * leave the source unchanged.
	 */
	AbstractSql(AbstractSql origine)
	{
		sSQL = new String(origine.sSQL);
		sTables = new String(origine.sTables);
		sWhere = new String(origine.sWhere);
		sValues = new String(origine.sValues);
		sColumns = new String(origine.sColumns);
		sOptions = new String(origine.sOptions);
		sDateDelimitator = origine.sDateDelimitator;
		sStringDelimitator = origine.sStringDelimitator;
	}
	
	public abstract void reset();

	public void resetTable(String elenco)
	{
		sTables = "";
	}
	
	/**
	 * Like the other set methods, this trims its argument, so a null list throws
	 * NullPointerException; pass "" to clear.
	 */
	public void setTables(String elenco)
	{
		sTables = elenco.trim();
	}

	public void addTable(String tabella)
	{
		if ( XString.isBlankNullTrim(tabella) ) return;
		
		tabella = tabella.trim();
		// A table text containing "JOIN " in any case is joined with a space, anything else with a
		// comma: "A" then "left join B on A.id=B.id" gives "A left join B on A.id=B.id", while "A"
		// then "B" gives "A, B".
		sTables += (sTables != null && !sTables.equals(""))?(tabella.toUpperCase().indexOf("JOIN ") >= 0)?" ":", ":"";
		sTables += tabella;
	}

	public String getTables()
	{
		return sTables;
	}

	/**
	 * Builds the "col = value" list that costruisciUpdate puts after set; the value goes in as
	 * given, so quote it first with fStr, fNum or fData.
	 */
	public void addColumnSET(String colonna, String valore)
	{
		if ( XString.isBlankNullTrim(colonna) ) return;
		
		sColumns += ( XString.isNotBlankNull(sColumns))?", ":"";
		sColumns += colonna + " = " + valore;
	}

	/**
	 * Also clears the values list through resetColumnsSET, not just the columns.
	 */
	public void setColumnSET(String colonna, String valore)
	{
		resetColumnsSET();
		addColumnSET(colonna, valore);
	}

	public void resetColumnsSET()
	{
		sColumns = "";
		sValues = "";
	}

	public void setColumns(String elenco)
	{
		sColumns = elenco.trim();
	}
	
	public void addColumn(String colonna)
	{
		if ( XString.isBlankNullTrim(colonna) ) return;
		
		sColumns += ( XString.isNotBlankNull(sColumns))?", ":"";
		sColumns += colonna;
	}

	public void setColumn(String colonna)
	{
		sColumns = "";
		addColumn(colonna);
	}	
	
	public void resetColumns()
	{
		sColumns = "";
	}
	
	public String getColumns()
	{
		return sColumns;
	}	
	
	public void setValues(String elenco)
	{
		sValues = elenco.trim();
	}

	public void addValue(String valore)
	{
		sValues += ( XString.isNotBlankNull(sValues))?", ":"";
		sValues += ((valore!=null)?valore.trim():"null");
	}

	/**
	 * Appends to the column list and the value list together, which keeps their positions aligned
	 * for costruisciInsert; a null value becomes the unquoted word null.
	 */
	public void addValue(String colonna, String valore)
	{
		if ( XString.isBlankNullTrim(colonna) ) return;
		
		sColumns += (XString.isNotBlankNull(sColumns))?", ":"";
		sColumns += colonna.trim();		

		sValues += ( XString.isNotBlankNull(sValues))?", ":"";
		sValues += ((valore!=null)?valore.trim():"null");
	}

	public void setValue(String valore)
	{
		resetValues();
		addValue(valore);
	}	

	public void setValue(String colonna, String valore)
	{
		resetColumns();
		resetValues();
		addValue(colonna, valore);
	}	

	
	
	public void resetValues()
	{
		sValues = "";
	}
	
	/**
	 * Only this getter trims; the others return the field exactly as stored.
	 */
	public String getValues()
	{
		return sValues.trim();
	}
	
	public void setWhere(String elenco)
	{
		sWhere = elenco.trim();
		// only the word "and" is cut, not a name that begins with it
		if ( sWhere.toLowerCase().matches("(?s)and\\b.*") ) sWhere = sWhere.substring(3);
	}
	
	public void addWhere(String valore)
	{
		if ( valore == null ) return;
		// Conditions are joined with " and ": "a=1" then "b=2" gives "a=1 and b=2".
		sWhere += ( sWhere != null && !sWhere.equals("") )?" and ":"";
		
		sWhere += (valore!=null)?valore.trim():"null";
	}

	public void resetWhere()
	{
		sWhere = "";
	}	
	
	public String getWhere()
	{
		return sWhere;
	}
	
	public void setOptions(String elenco)
	{
		sOptions = elenco.trim();
	}
	
	public void addOption(String valore)
	{
		if ( XString.isBlankNullTrim(valore) ) return;
		
		if ( sOptions == null ) sOptions = "";
		// Options are joined with one space, so "order by x" then "limit 10" gives "order by x
		// limit 10".
		sOptions += (sOptions.length()>0)?" ":"";
		sOptions += valore;
	}
	
	public void resetOptions()
	{
		sOptions = "";
	}
	
	public String getOptions()
	{
		return sOptions;
	}
	
	public void setStringDelimitator(String valore)
	{
		sStringDelimitator = valore;
	}
	
	public String getStringDelimitator()
	{
		return sStringDelimitator;
	}
	
	public void setDateDelimitator(String valore)
	{
		sDateDelimitator = valore;
	}
	
	public String getDateDelimitator()
	{
		return sDateDelimitator;
	}
	
	
	
	public String getSql()
	{
		return sSQL;
	}
	
	protected void setSql(String sSQL)
	{
		this.sSQL = sSQL;
	}
	
	
	public String costruisciSelect()
	{
		String s = "";

		s="select ";
		// The column list goes in unchecked, so an empty list yields "select " with no columns.
		s += sColumns + CR;
		s += "from ";
		s += sTables + CR;
		
		// The where and options lines are added only when their fragment is non-empty; a null
		// fragment throws NullPointerException here.
		if ( !sWhere.equals("") ) s += "where " + sWhere + CR;
		if ( !sOptions.equals("") ) s += sOptions + CR;
		
		// Stored so that getSql returns the last statement built by any costruisci method.
		sSQL = s;
		return s;
	}
	
	public String costruisciSelect(String colonne, String tabelle, String where, String opzioni)
	{	
		// Overwrites every fragment, so nothing from earlier add calls survives into this
		// statement or later ones.
		setValues("");
		setColumns(colonne);
		setTables(tabelle);
		setWhere(where);
		setOptions(opzioni);
		
		return costruisciSelect();
	}
	
	public String costruisciInsert()
	{
		String s = "";
		s = "insert into ";
		s += sTables + CR;
		// With columns a,b and values 1,'x' the result is "insert into T", "(a, b)" and "values(1,
		// 'x')", each on its own line.
		if ( !sColumns.equals("") ) s += "(" + sColumns + ")" + CR;
		if ( !sValues.equals("") ) s += "values(" + sValues + ")" + CR;
		if ( !sOptions.equals("") ) s += sOptions + CR;
		sSQL = s;
		return s;
	}

	public String costruisciInsert(String tabelle, String colonne, String valori, String opzioni)
	{
		setWhere("");
		setColumns(colonne);
		setValues(valori);
		setTables(tabelle);
		setOptions(opzioni);
	
		return costruisciInsert();
	}

	public String costruisciUpdate()
	{
		String s = "";

		s="update ";
		s += sTables + CR;
		s += "set ";
		// The column fragment serves as the set list here, as built by addColumnSET.
		s += sColumns + CR;
		
		if ( !sWhere.equals("") ) s += "where " + sWhere + CR;
		if ( !sOptions.equals("") ) s += sOptions + CR;
		
		sSQL = s;
		return s;
	}

	public String costruisciUpdate(String tabelle, String colonne, String where, String opzioni)
	{	
		setValues("");
		setColumns(colonne);
		setTables(tabelle);
		setWhere(where);
		setOptions(opzioni);

		return costruisciUpdate();
	}

	public String costruisciDelete()
	{
		String s = "";

		s = "delete"+CR;
		s += "from ";
		s += sTables + CR;
		
		if ( !sWhere.equals("") ) s += "where " + sWhere + CR;
		if ( !sOptions.equals("") ) s += sOptions + CR;
		
		sSQL = s;
		return s;
	}

	public String costruisciDelete(String tabelle, String where, String opzioni)
	{	
		// Columns and values are cleared because a delete uses neither.
		setColumns("");
		setValues("");
		setTables(tabelle);
		setWhere(where);
		setOptions(opzioni);
		
		return costruisciDelete();
	}	
	
	
	// Doubles every single quote in the text
	protected String apice(String testo)
	{
		int ultimo = 0;
		
		while ( true )
		{
			// After a quote is doubled the search resumes two places on, past the inserted pair:
			// "l'a" becomes "l''a" and the next search starts at index 3. With a lone "'" the text
			// becomes "''", the index reaches the length and the loop stops.
			if ( testo.indexOf("'", ultimo) < 0 ) break;
			ultimo = testo.indexOf("'", ultimo) + 2;
			testo = testo.substring(0, ultimo-2)+"'"+testo.substring(ultimo-2);
			if ( ultimo >= testo.length() ) break;
		}
			
		return testo;
	}

	// Doubles every backslash in the text
	protected String slash(String testo)
	{
		int ultimo = 0;
		
		while ( true )
		{
			// Same stepping as apice: "a\b" becomes "a\\b" and the search resumes after the pair.
			if ( testo.indexOf("\\", ultimo) < 0 ) break;
			ultimo = testo.indexOf("\\", ultimo) + 2;
			testo = testo.substring(0, ultimo-2)+"\\"+testo.substring(ultimo-2);
			if ( ultimo >= testo.length() ) break;
		}
			
		return testo;
	}

	
	public String fStr(String testo)
	{
		// Quotes are doubled before backslashes, then the text is wrapped in the string delimiter:
		// a'b\c gives 'a''b\\c'; null gives the unquoted null.
		return (testo == null)?"null":sStringDelimitator + slash(apice(testo)) + sStringDelimitator;
	}
	
	public String fStr(String[] testo)
	{
		String condizione = "";
		for ( int i=0; i<testo.length; i++ )
		{
			// Null entries are skipped and the rest are comma-joined, as for an IN list; an empty
			// array gives "".
			if(testo[i] != null)
			{
				condizione += condizione != ""?",":"";
				condizione += sStringDelimitator + slash(apice(testo[i])) + sStringDelimitator;
			}
		}
		return condizione;
	}

	public String fStr(List<String> testo)
	{
		// Unlike the array form, an empty list gives the word null, while a list of only nulls
		// gives "".
		if(testo.isEmpty())
			return "null";
		
		String condizione = "";
		for ( int i=0; i<testo.size(); i++ )
		{
			if(testo.get(i) != null)
			{
				condizione += condizione != ""?",":"";
				condizione += sStringDelimitator + slash(apice(testo.get(i))) + sStringDelimitator;
			}
		}
		return condizione;
	}
	
	public String fStr(String testo, String separatore)
	{
		if (testo == null)
			return "null";
		String s = "";
		// Every character of the separator splits the text, and empty tokens are dropped, but the
		// rejoin uses the whole separator: "a,b" with "," gives 'a','b'.
		StringTokenizer t = new StringTokenizer(testo, separatore);
				
		while ( t.hasMoreElements() )
		{
			s += (s!="")?separatore:"";
			s += (testo==null)?"null":sStringDelimitator + slash(apice((String)t.nextElement())) + sStringDelimitator;
		}
		
			
		return s;
	}

	public String fStr(int numero)
	{

		// The numeric forms only wrap the number's text in the delimiter; 5 gives '5'.
		return sStringDelimitator + Integer.toString(numero) + sStringDelimitator;
	}

	public String fStr(long numero)
	{
		return sStringDelimitator + Long.toString(numero) + sStringDelimitator;
	}

	public String fStr(double numero)
	{
		return sStringDelimitator + Double.toString(numero) + sStringDelimitator;
	}

	public String fStr(float numero)
	{
		return sStringDelimitator + Float.toString(numero) + sStringDelimitator;
	}

	public String fStr(byte numero)
	{
		return sStringDelimitator + Byte.toString(numero) + sStringDelimitator;
	}

	public String fStr(XString xstring)
	{
		return fStr(xstring.toString());
	}

	public String fNum(String numero)
	{
		// The text is returned without quoting or escaping, so it must already be a numeric
		// literal.
		return (numero == null)?"null":numero;
	}

	public String fNum(String[] s)
	{
		String condizione = "";
		for ( int i=0; i<s.length; i++ )
		{
			// Null, blank and whitespace-only entries are left out: {"1", " ", "2"} gives 1,2.
			if(XString.isNotBlankNullTrim(s[i]))
			{
				condizione += condizione != ""?",":"";
				condizione += s[i];
			}
		}
		
		return condizione;
	}
		
	public String fNum(List<Integer> s)
	{
		// An empty list gives the word null, as fStr(List) does.
		if(s.isEmpty())
			return "null";
		
		String condizione = "";
		for ( int i=0; i<s.size(); i++ )
		{
			if(s.get(i) != null)
			{
				condizione += condizione != ""?",":"";
				condizione += s.get(i);
			}
		}
		
		return condizione;
	}	

	public String fNum(Integer[] s)
	{
		String condizione = "";
		for ( int i=0; i<s.length; i++ )
		{
			if(s[i] != null)
			{
				condizione += condizione != ""?",":"";
				condizione += s[i];
			}
		}
		
		return condizione;
	}	


	public String fNum(BigDecimal numero)
	{
		return (numero == null)?"null":numero.toString();
	}
	
	public String fNum(int numero)
	{
		return Integer.toString(numero);
	}
	
	public String fNum(long numero)
	{
		return Long.toString(numero);
	}
	
	public String fNum(double numero)
	{
		return Double.toString(numero);
	}
	
	public String fNum(float numero)
	{
		return Float.toString(numero);
	}

	public String fNum(byte numero)
	{
		return Byte.toString(numero);
	}

	
	public String fNum(short numero)
	{
		return Short.toString(numero);
	}
	
	public String fNum(Integer numero)
	{
		return numero != null?numero.toString():"null";
	}
	
	public String fNum(Long numero)
	{
		return numero != null?numero.toString():"null";
	}
	
	public String fNum(Byte numero)
	{
		return numero != null?numero.toString():"null";
	}

	public String fNum(Short numero)
	{
		return numero != null?numero.toString():"null";
	}

	public String fNum(Double numero)
	{
		return numero != null?(numero+""):"null";
	}

	public String fNum(Object numero)
	{
		return numero != null?(numero+""):"null";
	}

	public String fNum(XString xstring)
	{
		return fNum(xstring.toString());
	}

	
	public String fData(CalendarUTC data, String formatoData)
	{
		// Null gives an unquoted null; otherwise the formatted text is wrapped in the date
		// delimiter.
		return data == null?"null":sDateDelimitator + data.format(formatoData) + sDateDelimitator;
	}

	public String fData(String data)
	{
		// The text is wrapped as given, with no escaping, unlike fStr.
		return data == null?"null":sDateDelimitator + data + sDateDelimitator;
	}

	
	public String fData(XString data)
	{
		return fData(data.toString());
	}

}
