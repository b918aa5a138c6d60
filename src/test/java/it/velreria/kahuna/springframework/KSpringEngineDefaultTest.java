package it.velreria.kahuna.springframework;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The engine from the default location, its placeholders fed by SpringProperties.
 * In a JVM of its own, as a program starts.
 */
public class KSpringEngineDefaultTest {

	@Test
	public void avvioDalPercorsoPredefinito() throws Exception {
		// a context without the expected bean is closed, so the retry registers its MBeans again
		KSpringEngine.setBeanId("assente");
		assertNull(KSpringEngine.initInstance());
		KSpringEngine.setBeanId("bootmanager");
		KSpringEngine motore = KSpringEngine.initInstance();
		assertNotNull(motore);
		assertEquals("classpath*:kahuna.spring.xml", KSpringEngine.getConfFile());
		assertEquals("buongiorno", motore.getAppContext().getBean("saluto"));
		assertTrue(motore.checkNoCommit());
		// no instance id: the metadata name as it is
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("KahunaJMX:name=SpringEngine")));
		// a domain of its own, with no id to add
		ClassPathXmlApplicationContext contesto = new ClassPathXmlApplicationContext("kahuna-placeholder.xml");
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("Ufficio:name=Coda")));
		contesto.close();
	}
}
