/*
 * Adds no members of its own; everything it has comes from AbstractVersion.
 */
package it.velreria.kahuna;

import it.velreria.kahuna.util.AbstractVersion;

public class Version extends AbstractVersion {
    
}
