/*
 * getInstance builds a new Version for each call; the constructor is private.
 */
package it.velreria.kahuna.util;

import java.io.File;

/**
 * @see AbstractVersion
 */
public class Version extends AbstractVersion 
{
	public static Version getInstance(File risorsa)
	{
		return new Version(risorsa);
	}
	
	private Version(File risorsa)
	{
		super(risorsa);
	}
}
