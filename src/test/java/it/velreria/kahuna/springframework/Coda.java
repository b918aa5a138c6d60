package it.velreria.kahuna.springframework;

import it.velreria.kahuna.services.console.KahunaNamedResource;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * A managed test bean that names itself through KahunaNamedResource.
 */
@ManagedResource(objectName = "KahunaJMX:name=CodaMetadati")
public class Coda implements KahunaNamedResource {

	@ManagedAttribute
	public int getLunghezza() {
		return 3;
	}

	public String getAdministredResourceName() {
		return "Coda";
	}
}
