package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.MethodResolver;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

public class BillingContentPlugin extends CContentPlugin implements MethodResolver
{

	/**
	 * Builds the reflective signature for a content call: two Strings, then one parameter per Args
	 * entry, String for String entries and byte[] for anything else. For Args ["x", <bytes>] it
	 * looks up Name(String, String, String, byte[]), so the target must declare exactly that list.
	 */
	public Method getMethod(String Name, Properties NspRequest) throws SecurityException, NoSuchMethodException
	{
		// first parameter is the NspPath
		// second parameter is the domainObjectID
		// following parameters are the ones from the Args Vector
		Vector<?> Args = (Vector<?>) NspRequest.get("Args");
		int numArgs = Args.size();
		Class<?>[] pTypes = new Class[numArgs + 2];
		// the first parameter should be of type string
		pTypes[0] = String.class;
		// the second parameter should be of type string
		pTypes[1] = String.class;
		for (int i = 0; i < numArgs; i++) {
			if (Args.get(i) instanceof String)
				pTypes[i + 2] = String.class;
			else
				pTypes[i + 2] = byte[].class;
		}
		return getClass().getMethod(Name, pTypes);
	}

	/**
	 * Arguments must follow the same order getMethod used for the types: NspPath, ObjectID, then
	 * the Args entries unchanged.
	 */
	public Object[] getMethodArguments(Properties NspRequest)
	{
		// first parameter is the NspPath
		// second parameter is the domainObjectID
		// following parameters are the ones from the Args Vector
		Vector<?> Args = (Vector<?>) NspRequest.get("Args");
		int numArgs = Args.size();
		Object[] oArgs = new Object[numArgs + 2];
		oArgs[0] = NspRequest.getProperty("NspPath");
		oArgs[1] = NspRequest.getProperty("ObjectID");
		for (int i = 0; i < numArgs; i++) {
			oArgs[i + 2] = Args.get(i);
		}
		return oArgs;
	}
	 /**
	  * 根据配置点确定应该使用的catalog
	  * 配置点没找到用"general"组里的配置点判断，都没找到认为不是passthru
	  * 如果是passthru且有父，则继续在父上找，如有必要继续向上，直到SP
	  * @param ckParent whether should determine parent tenant first
	  */
	protected String myCatalogDomain(Tenant tenantObj, boolean ckParent) {
		if (tenantObj.isServiceProvider()) {
			return getSPDomain();
		}
		String domain = "";
		try{
			if (ckParent)
				domain = tenantObj.getParentTenantID();
			else
				domain = tenantObj.getTenantID();

			BillingConfig bc = new BillingConfig();
			// Walks up the parent chain while the tenant is marked passthru, checking "catalog"
			// and then "general". It stops at the first tenant that is not passthru or has no
			// parent. If useSpCatalog is true, the service provider domain is returned.
			while(!bc.useSpCatalog()){//确定应该使用哪个catatlog
				BillingConfigObject bco = bc.getBillingConfigObject(domain, "catalog", "is_passthru_catalog");
				if (bco==null)
					bco = bc.getBillingConfigObject(domain, "general", "is_passthru_catalog");
				if (bco!=null && bco.getValueAsBoolean()){
					tenantObj=TenantHelper.getTenant(tenantObj.getParentTenantID());
					if(tenantObj!=null)
						domain = tenantObj.getTenantID();
					else
						return domain;
				}
				else 
					return domain;
			}
			return getSPDomain();   //sp
		}catch(Exception e){
		
		}
		// Any exception is swallowed, and the domain reached so far is returned.
		return domain;
	}
	
	protected String getSPDomain(){
		return getServiceProviderID();
	}
	
}
