package it.velreria.kahuna.springframework;

import it.velreria.kahuna.util.Properties;

public class PropertyPlaceholderConfigurer extends org.springframework.beans.factory.config.PropertyPlaceholderConfigurer{
	
	/**
	 * Unwraps the project's holders, util.Properties and SpringProperties alike, into the
	 * Properties that Spring expects. A single overload, so Spring's bean property takes either.
	 */
	public void setProperties(Properties properties) {
		super.setProperties(properties.getProperties());
	}

}
