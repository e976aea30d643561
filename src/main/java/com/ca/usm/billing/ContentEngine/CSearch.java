/*
 * Runs a configured Search, picked by its search node id, against the billing database and returns
 * it together with its result iterator. searchPre uses the node's stored settings, while search
 * first applies paging, a '!'-separated filter and a search type. Both go through doSearch, which
 * for the payments node also adds a currency symbol and a domain name to each row.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.HtmlUtils;

public class CSearch extends BillingContentPlugin {

	private static final Log log = LogFactory.getLog(CSearch.class);

	/**
	 * Only searchNodeID is used; the other parameters are only traced.
	 */
	public Object searchPre(String NspPath, String ObjectID,
			String searchNodeID, String initialSearch, String returnParams)
			throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("In searchPre... ");
			log.trace("searchNodeID="+searchNodeID);
			log.trace("initialSearch="+initialSearch);
			log.trace("returnParams="+returnParams);
		}

		Search s = Search.getSearch(searchNodeID);
		log.trace("Done searchPre");
		return doSearch(s);
	}

	public Object search(String NspPath, String ObjectID, String searchNodeID,
			String domain, String bucketSize, String bucketNumber,
			String searchType, String criteria, String returnParams,
			String overRideFlag, String countFlag)
			throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("In search... ");
			log.trace("searchNodeID="+searchNodeID);
			log.trace("domain="+domain);
			log.trace("bucketSize="+bucketSize);
			log.trace("bucketNumber="+bucketNumber);
			log.trace("searchType="+searchType);
			log.trace("criteria="+criteria);
			log.trace("returnParams="+returnParams);
			log.trace("overRideFlag="+overRideFlag);
			log.trace("countFlag="+countFlag);
		}

		Search s = Search.getSearch(searchNodeID);
		// Bucket values must be numeric; a NumberFormatException propagates to the caller.
		s.setBucketSize(Integer.parseInt(bucketSize));
		s.setBucketNum(Integer.parseInt(bucketNumber));
		// Criteria arrive HTML-escaped. After unescaping, each '!'-separated piece becomes one
		// filter entry, so "a!b" gives [a, b]; split drops trailing empty pieces.
		criteria = HtmlUtils.htmlUnescape(criteria);
		String[] criterias = criteria.split("!");
		Vector<String> filter = new Vector<String>();
		for (int i = 0; i < criterias.length; i++) {
			filter.add(criterias[i]);
		}
		s.setFilter(filter);
		s.put("query", filter);
		// A blank search type defaults to standard.
		if (searchType.trim().length() <= 0) {
			searchType = "standard";
		}
		s.put("searchtype", searchType);
		return doSearch(s);
	}

	/**
	 * Returns null when the select fails, otherwise [Search, iterator]. The connection is
	 * committed and freed in the finally block before the payments loop reads the rows.
	 */
	private Vector<Object> doSearch(Search s) throws Exception {
		log.trace("In doSearch... ");
		IDataSource db = null;
		Iterator<?> i = null;
		Vector<Object> content = null;

		try {
			db = BillingManager.getBillingDB("");
			i = s.select(db, null);
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("error in doSearch... ", e);
		} finally {
			if (db!=null)BillingManager.freeBillingDB("");
		}

		if (i != null) {
			content = new Vector<Object>();
			content.addElement(s);
			content.addElement(i);
			// For payments, each row is enriched and appended after the first two elements, so by
			// the end the iterator at index 1 has been consumed. The currency symbol comes from
			// parent_domain, or from domain when parent_domain is blank. It is cached per domain
			// in map, with a null symbol stored as an empty string. domain_name is always taken
			// from the row's domain column.
			if (s.getSearchNodeID().trim().equals("payments")) 
			{
				HashMap<String, String> map=new HashMap<String, String>();
				while(i.hasNext())
				{
					IDataObject obj=(IDataObject)(i.next());
					String domain=(String)obj.get("parent_domain");
					if(domain==null||domain.length()==0)
					{
					  domain=(String)obj.get("domain");
					}
					if(domain!=null&&domain.length()>0)
					{
						String symbol = map.get(domain);
						if(symbol==null)
						{
							Tenant tenant = TenantHelper.getTenant(domain);							
							symbol = tenant.getCurrencySymbol();
							if(symbol==null)
							{
								symbol="";
							}
							map.put(domain, symbol);
						}
						obj.put("currencysymbol", symbol);
					}
					obj.put("domain_name", TenantHelper.getTenant((String)obj.get("domain")).getTenantName());
					content.addElement(obj);
				}
			} else
				return content;
		}
		log.trace("Done doSearch");
		return content;
	}

}
