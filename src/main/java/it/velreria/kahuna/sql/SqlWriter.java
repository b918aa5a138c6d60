package it.velreria.kahuna.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Compositore delle strutture sql.
 */
public class SqlWriter extends AbstractSql {

  /**
   * Costruttore di default resetta l'oggetto
   */
  public SqlWriter() {
    super();
  }

  /**
   * Costruttore con clonazione istanza del oggetto
   * @param origine istanza  di riferimento per la copia in un nuovo oggetto
   */
  public SqlWriter(SqlWriter origine) {
    super(origine);
  }

  /**
   * Reset del comando sql
   */
  @Override
  public void reset() {
    sSQL = "";
    sTables = "";
    sWhere = "";
    sValues = "";
    sColumns = "";
    sOptions = "";
  }


  /*
   * METODO STATICO di appoggio, che restituisce la stringa, se null, restituisce
   * la stringa di default
   */
  public static String getStringCatchNull(ResultSet res, String campo, String valore) throws SQLException {
    return (res.getString(campo) != null?res.getString(campo):valore);
  }

  /*
   * METODO STATICO di appoggio, che restituisce la stringa, se null, restituisce
   * la stringa di default
   */
  public static String getStringCatchNull(ResultSet res, int campo, String valore) throws SQLException {
    return (res.getString(campo) != null?res.getString(campo):valore);
  }


  /*
   * METODO STATICO di appoggio,che restituisce l'intero, se null, restituisce
   * l'intero di default
   */
  public static Integer getIntegerCatchNull(ResultSet res, String campo, Integer valore) throws SQLException {
    return (res.getString(campo) != null?new Integer(res.getInt(campo)):valore);
  }

  /*
   * METODO STATICO di appoggio,che restituisce l'intero, se null, restituisce
   * l'intero di default
   */
  public static Integer getIntegerCatchNull(ResultSet res, int campo, Integer valore) throws SQLException {
    return (res.getString(campo) != null?new Integer(res.getInt(campo)):valore);
  }

  /**
   * Estrae un valore di tipo Integer da un ResultSet
   * @param res ResultSet in cui cercare il dato
   * @param campo nome del campo richiesto
   * @return valore richiesto, null se il campo richiesto e' null o se il
   *   risultato non esiste
   * @throws java.sql.SQLException
   */
  public static Integer getInteger(ResultSet res, String campo) throws SQLException {
    return (res.getObject(campo) != null?new Integer(res.getInt(campo)):null);
  }

  /**
   * METODO STATICO di appoggio,che restituisce il Long, se null, restituisce
   * il Long di default
   */
  public static Long getLongCatchNull(ResultSet res, String campo, Long valore) throws SQLException {
    return (res.getString(campo) != null?new Long(res.getLong(campo)):valore);
  }

  /**
   * METODO STATICO di appoggio,che restituisce il Long, se null, restituisce
   * il Long di default
   */
  public static Long getLongCatchNull(ResultSet res, int campo, Long valore) throws SQLException {
    return (res.getString(campo) != null?new Long(res.getLong(campo)):valore);
  }

  /**
   * Estrae un valore di tipo Long da un ResultSet
   * @param res ResultSet in cui cercare il dato
   * @param campo nome del campo richiesto
   * @return valore richiesto, null se il campo richiesto e' null o se il
   *   risultato non esiste
   * @throws java.sql.SQLException
   */
  public static Long getLong(ResultSet res, String campo) throws SQLException {
    return (res.getObject(campo) != null?new Long(res.getLong(campo)):null);
  }

  /**
   * Estrae un valore di tipo Byte da un ResultSet
   * @param res ResultSet in cui cercare il dato
   * @param campo nome del campo richiesto
   * @return valore richiesto, null se il campo richiesto e' null o se il
   *   risultato non esiste
   * @throws java.sql.SQLException
   */
  public static Byte getByte(ResultSet res, String campo) throws SQLException {
    return (res.getObject(campo) != null?new Byte(res.getByte(campo)):null);
  }

  /**
   * Estrae un valore di tipo Short da un ResultSet
   * @param res ResultSet in cui cercare il dato
   * @param campo nome del campo richiesto
   * @return valore richiesto, null se il campo richiesto e' null o se il
   *   risultato non esiste
   * @throws java.sql.SQLException
   */
  public static Short getShort(ResultSet res, String campo) throws SQLException {
    return (res.getObject(campo) != null?new Short(res.getShort(campo)):null);
  }

  /**
   * Estrae un valore di tipo Boolean da un ResultSet
   * @param res ResultSet in cui cercare il dato
   * @param campo nome del campo richiesto
   * @return valore richiesto, null se il campo richiesto e' null o se il
   *   risultato non esiste
   * @throws java.sql.SQLException
   */
  public static Boolean getBoolean(ResultSet res, String campo) throws SQLException {
    return (res.getObject(campo) != null? ((res.getInt(campo) == 0) ? Boolean.FALSE : Boolean.TRUE) :null);
  }

  /*
   * METODO STATICO di appoggio,che restituisce il Double, se null, restituisce
   * il Double di default
   */
  public static Double getDoubleCatchNull(ResultSet res, String campo, Double valore) throws SQLException {
    return (res.getString(campo) != null?new Double(res.getDouble(campo)):valore);
  }

  /*
   * METODO STATICO di appoggio,che restituisce il Double, se null, restituisce
   * il Double di default
   */
  public static Double getDoubleCatchNull(ResultSet res, int campo, Double valore) throws SQLException {
    return (res.getString(campo) != null?new Double(res.getDouble(campo)):valore);
  }

  /**
   * Estrae un valore di tipo Double da un ResultSet
   * @param res ResultSet in cui cercare il dato
   * @param campo nome del campo richiesto
   * @return valore richiesto, null se il campo richiesto e' null o se il
   *   risultato non esiste
   * @throws java.sql.SQLException
   */
  public static Double getDouble(ResultSet res, String campo) throws SQLException {
    return (res.getObject(campo) != null?new Double(res.getDouble(campo)):null);
  }

  /*
   * METODO STATICO di appoggio, che restituisce un float, se null, restituisce
   * il valore di default
   */
  public static Float getFloatCatchNull(ResultSet res, String campo, Float valore) throws SQLException {
    return (res.getString(campo) != null?new Float(res.getFloat(campo)):valore);
  }

  /*
   * METODO STATICO di appoggio, che restituisce un float, se null, restituisce
   * il valore di default
   */
  public static Float getFloatCatchNull(ResultSet res, int campo, Float valore) throws SQLException {
    return (res.getString(campo) != null?new Float(res.getFloat(campo)):valore);
  }

  /**
   * Estrae un valore di tipo Float da un ResultSet
   * @param res ResultSet in cui cercare il dato
   * @param campo nome del campo richiesto
   * @return valore richiesto, null se il campo richiesto e' null o se il
   *   risultato non esiste
   * @throws java.sql.SQLException
   */
  public static Float getFloat(ResultSet res, String campo) throws SQLException {
    return (res.getObject(campo) != null?new Float(res.getFloat(campo)):null);

  }


}
