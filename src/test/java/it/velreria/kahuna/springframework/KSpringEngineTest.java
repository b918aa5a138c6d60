package it.velreria.kahuna.springframework;

import static org.junit.Assert.*;

import it.velreria.kahuna.hibernate.Cliente;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NamingException;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The engine from a given location, placeholders from util.Properties, JMX export.
 * The engine is static: this class runs in a JVM of its own, its tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KSpringEngineTest {

	private static final String PERCORSO = "classpath:kahuna.spring.xml";

	@Test
	public void a_avvioDaPercorso() throws Exception {
		assertNull(KSpringEngine.initInstance("classpath:assente.xml"));
		try {
			KSpringEngine.getInitialContext();
			fail("context without an engine");
		} catch (NamingException e) {
			assertEquals("No Context Exist", e.getMessage());
		}

		KSpringEngine motore = KSpringEngine.initInstance(PERCORSO);
		assertNotNull(motore);
		assertSame(motore, KSpringEngine.getInstance());
		assertSame(motore, KSpringEngine.getInitialContext());
		assertSame(motore, motore.getAppContext().getBean("bootmanager"));
		assertNotNull(KSpringEngine.getUniqueId());

		assertTrue(motore.checkNoCommit());
		motore.attivaCommit();
		assertFalse(motore.isNoCommit());
		motore.noCommitMode();
		assertTrue(motore.checkNoCommit());

		Session sessione = motore.openSession();
		assertEquals(FlushMode.ALWAYS, sessione.getHibernateFlushMode());
		sessione.beginTransaction();
		sessione.save(new Cliente("Mario", "Rossi"));
		assertEquals(1, sessione.createQuery("from Cliente").list().size());
		sessione.getTransaction().rollback();
		sessione.close();
	}

	@Test
	public void b_esportazioneJmx() throws Exception {
		KSpringEngine motore = KSpringEngine.initInstance(PERCORSO);
		String dominio = "KahunaJMX (" + KSpringEngine.getUniqueId() + ")";
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName nome = new ObjectName(dominio + ":name=SpringEngine");

		server.invoke(nome, "attivaCommit", null, null);
		assertFalse(motore.isNoCommit());
		assertEquals(Boolean.FALSE, server.getAttribute(nome, "NoCommit"));
		server.invoke(nome, "noCommitMode", null, null);
		assertTrue(motore.isNoCommit());

		// a KahunaNamedResource gives its own name key
		assertEquals(3, server.getAttribute(new ObjectName(dominio + ":name=Coda"), "Lunghezza"));
		assertFalse(server.isRegistered(new ObjectName(dominio + ":name=CodaMetadati")));
	}

	@Test
	public void c_segnapostoDaUtilPropertiesEDominio() throws Exception {
		KSpringEngine.initInstance(PERCORSO);
		ClassPathXmlApplicationContext contesto = new ClassPathXmlApplicationContext("kahuna-placeholder.xml");
		assertEquals("buonasera", contesto.getBean("saluto"));
		ObjectName nome = new ObjectName("Ufficio (" + KSpringEngine.getUniqueId() + "):name=Coda");
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(nome));
		contesto.close();
	}
}
