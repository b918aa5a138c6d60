/*
 * Collects setting key names as string constants; interface fields are implicitly public, static
 * and final, so the differing modifiers below all declare the same kind of constant.
 */
package it.velreria.kahuna.services;

public interface PortalSettings {
	
	/**
	 * Unlike the dotted keys that follow, this value is a file name.
	 */
	final String LOG4J 							= "log4j.xml";
	final String APPLICATION_TITLE 				= "application.title";
	final String APPLICATION_ENVIRONMENT		= "application.environment";
	final String APPLICATION_NAME				= "application.name";
	final String APPLICATION_DOMAIN 			= "application.domain";
	final String APPLICATION_CONTEXT_NAME 		= "application.context.name";
	final String APPLICATION_HTTP_PORT			= "application.http.port";
	final String APPLICATION_HTTPS_PORT 		= "application.https.port";
	final String REDIRECT_TIME					= "redirect.time";
	final String CLUSTER_MASK					= "cluster.mask";
	final String CLUSTER_BACKPLANE_MASK			= "cluster.backplane.mask";
	final String BASE_URL	 					= "base.url";
	
	/**
	 * Each datasource key has a read-only variant, named by appending .readonly to it.
	 */
	final String DATASOURCE_CMS 				= "datasource.cms";
	final String DATASOURCE_CMS_READONLY		= "datasource.cms.readonly";
	final String DATASOURCE_APPLICATION			= "datasource.application";
	final String DATASOURCE_APPLICATION_READONLY= "datasource.application.readonly";
	final String LANGUAGE_DEFAULT	 			= "language.default";
	/**
	 * These two keys share the standard. prefix, and the datetime key differs from the date key
	 * only in its middle word.
	 */
	public static final String DATE_FORMAT 		= "standard.date.format";
	public static final String DATETIME_FORMAT 	= "standard.datetime.format";
		
	final String ID_PROFILO_ADMIN 				= "admin.policy.id";
	final String AUTOCENSUS_LOGIN 				= "autocensus.login";
	final String AUTOCENSUS_PROFILE				= "autocensus.profile";
	final	 String MAIL_START_ENABLE			= "mail.start.enable";
	final	 String TIMERTASK_ENABLE			= "timertask.enable";
}
