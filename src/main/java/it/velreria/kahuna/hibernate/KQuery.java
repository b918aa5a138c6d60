/*
 * Static helpers that run Hibernate native SQL, HQL or Criteria queries. The uniqueResult variants
 * fetch the whole list and keep only the first row, so extra rows never raise an error; they are
 * only logged at debug on the org.hibernate.SQL logger.
 */
package it.velreria.kahuna.hibernate;

import it.velreria.kahuna.log.KLogger;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;

public class KQuery
{
	
	static KLogger log = KLogger.getLogger("org.hibernate.SQL");
	
	public static Object uniqueResult(SQLQuery query)
	{
		return getFirst(query.list());
	}

	public static List list(SQLQuery query)
	{
		return query.list();
	}
	
	public static Object uniqueResult(Query query)
	{
		return getFirst(query.list());
	}

	public static List list(Query query)
	{
		return query.list();
	}
	
	public static Object uniqueResult(Criteria query)
	{
		return getFirst(query.list());
	}
	
	/**
	 * A null or empty list gives null. With three rows the log reads "(3>1)" and row 0 is
	 * returned.
	 */
	private static Object getFirst(List list)
	{
		if (list == null || list.size()==0)
			return null;
		if (list.size()>1)
			log.debug("Extract not unique result (" + list.size() +">1), acquired the first");
		return list.get(0);
	}

}
