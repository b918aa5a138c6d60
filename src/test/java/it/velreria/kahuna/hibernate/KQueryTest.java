/*
 * Before each test, builds a session factory from hibernate.cfg.xml and commits three Cliente
 * rows, two of which share a surname; after each test it closes both. The test expects
 * KQuery.uniqueResult to return the first of several rows rather than fail, and null for none. It
 * runs the same checks through SQL, HQL and Criteria queries.
 */
package it.velreria.kahuna.hibernate;

import static org.junit.Assert.*;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * KQuery through Hibernate over H2 in memory.
 */
public class KQueryTest {

	private SessionFactory fabbrica;
	private Session sessione;

	/**
	 * A new factory per test gives every test the same three rows.
	 */
	@Before
	public void apri() {
		fabbrica = new Configuration().configure("hibernate.cfg.xml").buildSessionFactory();
		sessione = fabbrica.openSession();
		sessione.beginTransaction();
		sessione.save(new Cliente("Mario", "Rossi"));
		sessione.save(new Cliente("Anna", "Rossi"));
		sessione.save(new Cliente("Luca", "Bianchi"));
		sessione.getTransaction().commit();
	}

	@After
	public void chiudi() {
		// The session is closed before the factory that opened it.
		sessione.close();
		fabbrica.close();
	}

	@Test
	public void primoDiPiuRisultatiNessunoOUnoSoloElista() {
		String sql = "select nome from Cliente where cognome = :cognome order by id";
		// Two Rossi rows match, and the first under order by id, Mario, who was saved first, is
		// returned.
		assertEquals("Mario", KQuery.uniqueResult(sessione.createSQLQuery(sql).setParameter("cognome", "Rossi")));
		// No row matches, so the result is null instead of an exception.
		assertNull(KQuery.uniqueResult(sessione.createSQLQuery(sql).setParameter("cognome", "Verdi")));
		assertEquals(2, KQuery.list(sessione.createSQLQuery(sql).setParameter("cognome", "Rossi")).size());

		// The same text runs as HQL against the entity Cliente.
		String hql = "select nome from Cliente where cognome = :cognome order by id";
		assertEquals("Mario", KQuery.uniqueResult(sessione.createQuery(hql).setParameter("cognome", "Rossi")));
		assertEquals("Luca", KQuery.uniqueResult(sessione.createQuery(hql).setParameter("cognome", "Bianchi")));
		assertEquals(3, KQuery.list(sessione.createQuery("from Cliente")).size());

		// A Criteria query returns whole entities, hence the cast to Cliente below.
		Object primo = KQuery.uniqueResult(sessione.createCriteria(Cliente.class)
				.add(Restrictions.eq("cognome", "Rossi")).addOrder(Order.asc("id")));
		assertEquals("Mario", ((Cliente) primo).getNome());
		assertNull(KQuery.uniqueResult(sessione.createCriteria(Cliente.class).add(Restrictions.eq("cognome", "Verdi"))));
	}
}
