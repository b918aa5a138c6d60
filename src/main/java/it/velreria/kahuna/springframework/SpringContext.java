/*
 * Abstract base whose one method hands out the Spring application context that a subclass
 * supplies.
 */
package it.velreria.kahuna.springframework;

import org.springframework.context.support.AbstractApplicationContext;

/**
 * Contesto restituito da KSpringEngine.getInitialContext().
 */
public abstract class SpringContext {

	public abstract AbstractApplicationContext getAppContext();
}
