package it.velreria.kahuna.springframework;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

/**
 * J27 and J28: the engine from the default location, its placeholders fed by SpringProperties.
 * In a JVM of its own, as a program starts.
 */
public class KSpringEngineDefaultTest {

	@Test
	public void avvioDalPercorsoPredefinito() throws Exception {
		KSpringEngine motore = KSpringEngine.initInstance();
		assertNotNull(motore);
		assertEquals("classpath*:kahuna.spring.xml", KSpringEngine.getConfFile());
		assertEquals("buongiorno", motore.getAppContext().getBean("saluto"));
		assertTrue(motore.checkNoCommit());
		// no instance id: the metadata name as it is
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("KahunaJMX:name=SpringEngine")));
	}
}
