package it.velreria.kahuna.springframework;

import it.velreria.kahuna.util.Properties;

public class PropertyPlaceholderConfigurer extends org.springframework.beans.factory.config.PropertyPlaceholderConfigurer{
	
	/**
	 * Both overloads unwrap the project's holders into the Properties that Spring expects.
	 */
	public void setProperties(Properties properties) {
		super.setProperties(properties.getProperties());
	}
	
	public void setProperties(SpringProperties properties) {
		super.setProperties(properties.getProperties());
	}

}
