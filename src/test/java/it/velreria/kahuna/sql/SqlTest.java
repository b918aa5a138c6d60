package it.velreria.kahuna.sql;

import static org.junit.Assert.*;

import it.velreria.kahuna.util.CalendarUTC;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Composing statements and classifying SQL errors, on MariaDB through MySQL Connector/J.
 * The connection comes from kahuna.db.url, kahuna.db.user and kahuna.db.password.
 */
public class SqlTest {

	private Connection connessione;
	private Statement st;

	@Before
	public void connetti() throws SQLException {
		connessione = DriverManager.getConnection(
				System.getProperty("kahuna.db.url", "jdbc:mysql://localhost:3306/kahuna"),
				System.getProperty("kahuna.db.user", "kahuna"),
				System.getProperty("kahuna.db.password", "kahuna"));
		st = connessione.createStatement();
		st.execute("drop table if exists ordini");
		st.execute("drop table if exists clienti");
		st.execute("create table clienti (codice int primary key, nome varchar(50), saldo double, attivo tinyint,"
				+ " nascita datetime, grande bigint, note varchar(50))");
	}

	@After
	public void chiudi() throws SQLException {
		st.execute("drop table if exists ordini");
		st.execute("drop table if exists clienti");
		connessione.close();
	}

	@Test
	public void insertSelectUpdateDelete() throws Exception {
		SqlWriter sql = new SqlWriter();
		sql.setTables("clienti");
		sql.addValue("codice", sql.fNum(1));
		sql.addValue("nome", sql.fStr("O'Brien a\\b"));
		sql.addValue("saldo", sql.fNum(12.5));
		sql.addValue("attivo", sql.fNum((byte) 1));
		sql.addValue("nascita", sql.fData(new CalendarUTC(1980, 5, 17, 10, 30, 0), "yyyy-MM-dd HH:mm:ss"));
		sql.addValue("grande", sql.fNum(9000000000L));
		sql.addValue("note", sql.fStr((String) null));
		assertEquals(1, st.executeUpdate(sql.costruisciInsert()));
		assertEquals(1, st.executeUpdate(sql.costruisciInsert("clienti", "codice, nome, attivo, saldo",
				sql.fNum(Integer.valueOf(2)) + ", " + sql.fStr("Rossi") + ", " + sql.fNum(0) + ", " + sql.fNum((Double) null), "")));

		sql.costruisciSelect("*", "clienti", "codice in (" + sql.fNum(Arrays.asList(1, 2)) + ")", "");
		sql.addWhere("attivo in (" + sql.fNum(new String[] {"0", " ", "1"}) + ")");
		sql.addOption("order by codice");
		ResultSet res = st.executeQuery(sql.costruisciSelect());
		assertTrue(res.next());
		assertEquals(Integer.valueOf(1), SqlWriter.getIntegerCatchNull(res, "codice", -1));
		assertEquals("O'Brien a\\b", SqlWriter.getStringCatchNull(res, "nome", ""));
		assertEquals(Double.valueOf(12.5), SqlWriter.getDouble(res, "saldo"));
		assertEquals(Boolean.TRUE, SqlWriter.getBoolean(res, "attivo"));
		assertEquals(Long.valueOf(9000000000L), SqlWriter.getLong(res, "grande"));
		assertEquals(new CalendarUTC(1980, 5, 17, 10, 30, 0).getTime(), res.getTimestamp("nascita"));
		assertEquals("nessuna", SqlWriter.getStringCatchNull(res, 7, "nessuna"));
		assertTrue(res.next());
		assertEquals("Rossi", SqlWriter.getStringCatchNull(res, 2, ""));
		assertEquals(Boolean.FALSE, SqlWriter.getBoolean(res, "attivo"));
		assertNull(SqlWriter.getDouble(res, "saldo"));
		assertEquals(Double.valueOf(-1), SqlWriter.getDoubleCatchNull(res, "saldo", -1.0));
		assertEquals(Long.valueOf(-1), SqlWriter.getLongCatchNull(res, "grande", -1L));
		assertEquals(Integer.valueOf(-1), SqlWriter.getIntegerCatchNull(res, "grande", -1));
		assertNull(SqlWriter.getLong(res, "grande"));
		assertFalse(res.next());

		// only the word "and" is cut from the start of a where clause
		sql.setWhere("andata is null");
		assertEquals("andata is null", sql.getWhere());
		assertEquals("null", sql.fStr((String) null, ","));

		assertEquals(1, st.executeUpdate(sql.costruisciUpdate("clienti", "saldo = " + sql.fNum(20.0f), "codice = " + sql.fNum(2), "")));
		assertEquals(1, st.executeUpdate(sql.costruisciDelete("clienti", "codice = " + sql.fNum(1), "")));
		res = st.executeQuery(sql.costruisciSelect("codice, saldo", "clienti", "", ""));
		assertTrue(res.next());
		assertEquals(Float.valueOf(20f), SqlWriter.getFloat(res, "saldo"));
		assertFalse(res.next());
	}

	@Test
	public void tipoDiDatabaseEClassificazioneDegliErrori() throws Exception {
		assertTrue(SqlDB.isMySQL(connessione));
		assertFalse(SqlDB.isOracle(connessione));
		assertFalse(SqlDB.isSqlServer(connessione));
		SqlDB.alterSessionORACLE_DATE_FORMAT(connessione);

		st.executeUpdate("insert into clienti (codice) values (1)");
		try {
			st.executeUpdate("insert into clienti (codice) values (1)");
			fail("duplicate key accepted");
		} catch (SQLException e) {
			assertEquals(SqlDB.UNIQUE_CONSTRAINT, SqlDB.analyseError(connessione, e));
			assertTrue(SqlDB.analyseError(SqlDB.MYSQL, e, SqlDB.UNIQUE_CONSTRAINT));
		}
		try {
			st.executeQuery("select * from assente");
			fail("missing table read");
		} catch (SQLException e) {
			assertEquals(SqlDB.TABLE_NOT_EXIST, SqlDB.analyseError(connessione, e));
			assertTrue(SqlDB.analyseError(SqlDB.MYSQL, e, SqlDB.TABLE_NOT_EXIST));
			assertFalse(SqlDB.analyseError(SqlDB.ORACLE, e, SqlDB.TABLE_NOT_EXIST));
			assertEquals(0, SqlDB.analyseError((Connection) null, e));
		}

		// a child row without its parent, and a parent deleted under its children
		st.execute("create table ordini (id int primary key, cliente int, foreign key (cliente) references clienti (codice))");
		String[] violazioni = {"insert into ordini values (1, 9)", "delete from clienti where codice = 1"};
		st.executeUpdate("insert into ordini values (2, 1)");
		for (String violazione : violazioni) {
			try {
				st.executeUpdate(violazione);
				fail(violazione);
			} catch (SQLException e) {
				assertEquals(SqlDB.INTEGRITY_CONSTRAINT, SqlDB.analyseError(connessione, e));
			}
		}
	}
}
