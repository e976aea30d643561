/*
 * Serves content-plugin requests that create, edit, read, move and delete business-unit tenants,
 * and returns Vectors, Hashtables and HashMaps of data objects rather than throwing for most
 * failures. Public entry points unpack positional argument Vectors, check the caller's domain
 * access through getUserObj and getTenantObj, and then work through Tenant, TenantHelper and SQL
 * run either on the plugin's dbHandle() or on a CommonDB taken with getDB and released with
 * freeDB. addTenant and editTenant both end by calling getTenantProfile2, which builds the same
 * profile list that getTenantProfile returns. assignParentTenant runs checkOfferins and
 * checkInvoiceGroups first and stops with a result code if either finds rows; otherwise it
 * rewrites descendant paths and the parent columns of related tables, then commits once.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.asset.AssetRuntimeParams;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.common.UsmTenantDao;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.InvalidFormatException;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.portal.PortalRuntimeParams;
import com.ca.usm.producer.branding.BrandingManager;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on helpers it inherits rather than defines here: validParams, dbHandle, getUserObj,
 * getTenantObj and getContext. Each public method is a request handler that takes a Vector or
 * plain strings and returns a result object.
 */
public class CTenant extends CContentPlugin {

	private static final Log log = LogFactory.getLog(CTenant.class);

	/**
	 * Shared by every instance because it is static. Only emptyField uses it; getTenantProfile2
	 * and deleteTenant create their own UsmTenantDao instead.
	 */
	private static UsmTenantDao usmDao = new UsmTenantDao();

	boolean billConnectOk = true;
	/**
	 * Joins billing group, group link and billing account on account_no and group_id, filtered by
	 * account domain. It takes a single bind value, the tenant id, and returns the names of the
	 * groups that the tenant's billing accounts belong to.
	 */
	private static final String CHECK_INVOICE_GROUPS_SQL =
			"select bg.name from usm_billing_group bg, usm_link_billing_account_group ba, usm_billing_account bc where bc.domain = ? and bc.account_no = ba.account_no and ba.group_id = bg.group_id";

	/**
	 * Returns an empty string when the portal is not installed. Otherwise it returns a Hashtable
	 * whose "" key tags the block as "iCanPortal", with two global TRUE/FALSE flags and 1 or 0 for
	 * whether the tenant has a dashboard and a document namespace. Every value put here is
	 * non-null, which Hashtable requires. Errors are logged and rethrown, so in getTenantProfile2
	 * they reach the outer catch, which makes the whole profile "Error".
	 */
	private Object getPortalInfo( Tenant t ) throws Exception {
        
        try {
            if( !PortalRuntimeParams.isInstalled() ) {
                return "";
            }
            Hashtable<String, Object> portal = new Hashtable<String, Object>();
            portal.put( "", "iCanPortal");
            portal.put( "AllowNewLibraryNamespaces", PortalRuntimeParams.allowNewLibraryNamespaces()?"TRUE":"FALSE");
            portal.put( "AllowNewDocumentDomainNamespaces", AssetRuntimeParams.allowNewDomainNamespaces()?"TRUE":"FALSE");
            portal.put( "HasLibraryNamespace", t.hasDashboardNamespace()?1:0);
            portal.put( "HasDocDomainNamespace", t.hasDocumentNamespace()?1:0);
            return portal;
        } catch ( Exception ex ) {
            log.error( "Exception finding User Document Namespace", ex );
            throw ex;
        }
    }

    /**
     * Builds the data a tenant form needs. When a parent tenant id is given, the list holds that
     * tenant's contact and then the tenant. It always ends with the portal flag map, the states
     * block and the countries block. With null or empty args the list starts at the flag map.
     */
    public Object getDsts( Vector args )
        throws Exception
    {
        Vector coll = new Vector();
        if( args != null && args.size()>0 ) {
            String parent_tenant_id = (String ) args.elementAt( 0 );
            Tenant t = TenantHelper.getTenant( parent_tenant_id);

            // The returned location is not kept here.
            t.getLocation();

            coll.addElement( t.getContact());
            coll.addElement( t);
        }

        // Carries the same global flags as getPortalInfo, but it has no per-tenant namespace
        // values and no check that the portal is installed.
        Map map = new HashMap();
        map.put("" , "iCanPortal");
        map.put( "AllowNewLibraryNamespaces", PortalRuntimeParams.allowNewLibraryNamespaces()?"TRUE":"FALSE");
        map.put( "AllowNewDocumentDomainNamespaces", AssetRuntimeParams.allowNewDomainNamespaces()?"TRUE":"FALSE");
        coll.add( map );
        coll.addElement( loadStates()); 
        coll.addElement( loadCountries());
        return coll;

    }

    /**
     * Lists the tenant's current ancestors that will not be ancestors after the move. Paths are
     * tenant ids joined by "/" with a trailing "/", and split drops the trailing empty piece.
     * Example: old path "A/B/T/" gives [A,B,T]; new parent "A/C/" gives new path [A,C,T]. At i=0 A
     * equals A, and at i=1 B differs from C, so the loop stops and the result is [B]. Moving under
     * the same parent never stops the loop, so the result is empty.
     */
    private Vector getRemovedAncestors( Tenant tenant, Tenant newParent ) {
        String[] new_path = ( newParent.getPath() + tenant.getTenantID() + "/" ).split( "/" ); 
        String[] old_path = tenant.getPath().split( "/" ); 
        int i;
        Vector tenants = new Vector();;
        // The last element of old_path is the tenant itself, so the loop covers ancestors only.
        for( i=0; i<old_path.length-1; i++ ) { /* -1 for skipping self */
            String otid = old_path[i];
            String ntid = new_path[i];

            // stop at the first non-empty ancestor that differs from the new path
            if( otid != null && otid.length() != 0 && !otid.equals( ntid )) {
                break;
            }
        }
        // Every remaining old ancestor, from the first mismatch up to but not including the
        // tenant, counts as removed.
        for( ; i<old_path.length-1; i++ ) {
            String otid = old_path[i];
            tenants.add( otid);
        }

        return tenants;
    }

    /**
     * Runs CHECK_INVOICE_GROUPS_SQL with the tenant id and returns the result iterator, which is
     * non-empty when the tenant's billing accounts belong to invoice groups. Failures are rolled
     * back and wrapped in RuntimeException, so assignParentTenant's generic catch turns them into
     * an error response.
     */
    private Object checkInvoiceGroups( Tenant tenant, Tenant newParent) {
        Vector<String> subs = new Vector<String>();
        subs.add( tenant.getTenantID());
        CommonDB db = null;
        Iterator<IDataObject> itr = null;
        try {
            db = CommonDB.getDB();
            itr = db.executeQuery( CHECK_INVOICE_GROUPS_SQL, subs );
            db.commit();
        } catch (Exception e) {
            if( db != null ) {
                db.rollback();
            }
            log.error( "error checkInvoiceGroups", e );
            throw new RuntimeException( e );
        } finally {
            // Releases the connection that getDB handed out, on both the success and failure
            // paths.
            if( db != null ) CommonDB.freeDB();
        }
        return itr;
    }
    
    /**
     * Passes the field name and the original values through to the DAO's location delete, using
     * this plugin's database handle.
     */
    public void emptyField(String field , Vector origValue)
		throws Exception
	{
    	usmDao.deleteTenantLocation(dbHandle(), field , origValue );    	
	}

    /**
     * Finds subscriptions that would break if the tenant leaves ancestors that offer them. It
     * returns rows pairing an offerer, which is a removed ancestor, with a subscriber, which is
     * the tenant or any of its descendants. It returns null when no ancestor is removed, so moving
     * between siblings under the same chain skips the query.
     */
    private Object checkOfferins( Tenant tenant, Tenant newParent) throws Exception {
        Vector old_ancestors = getRemovedAncestors( tenant, newParent );
        String old_tenant_ids = "";

        // Builds one placeholder per removed ancestor. Example: two ancestors give "?, ?", which
        // is then wrapped to " ( ?, ? ) " for the IN list.
        int count = old_ancestors.size();
        for( int i=0; i<count; i++ ) {
            old_tenant_ids += "?";
            if( (i+1) < count ) old_tenant_ids += ", ";
        }
        if( old_tenant_ids.length() > 0 ) {
            old_tenant_ids = " ( "+old_tenant_ids+" ) ";
            // The integer concatenation produces the literal list "( 0,4 )" for excluded statuses.
            // The path LIKE subselect matches the tenant's own row and every descendant's row.
            String query =
                "select distinct o.domain as offerer, s.domain as subscriber"
                +" from usm_subscription_detail s, usm_offering o"
                +" where s.offering_id = o.offering_id"
                +" and o.domain in "+old_tenant_ids
                +" and s.domain in (select tenant_id from "+ "usm_tenant" + " where  path  like ?)" 
                +" and s.status not in ( "+0 + ","+4+" )";
            // Bind order follows the placeholders: the ancestor ids fill the IN list first, then
            // the path prefix pattern fills the LIKE, for example "A/B/T/%".
            Vector params = new Vector( old_ancestors );
            params.add( tenant.getPath() + "%" );
            CommonDB db = null;
            Iterator itr = null;
            try {
                db = CommonDB.getDB();
                itr = db.executeQuery( query, params );
                db.commit();
            } catch (Exception e) {
                if( db != null ) {
                    db.rollback();
                }
                log.error( "error checkOfferins", e );
                // The rethrown exception reaches assignParentTenant's generic catch, which rolls
                // back and reports the message.
                throw e;
            } finally {
                if( db != null ) CommonDB.freeDB();
            }
            return itr;
        }
        // assignParentTenant treats null the same as an empty result and continues with the move.
        return null;
    }

	/**
	 * This method changes the parent of a tenant to another tenant in the
     * tenant hierarchy, Conceptually it is a move operation
	 *
	 * @param args
	 * @return Hashtable is the response contains the Object <code>object</code>
     * upon successful completion the response will be true, else the error message
	 *
	 * @throws contentAccessDeniedException
	 */
	public Object assignParentTenant( Vector args )
			throws contentAccessDeniedException, IncorrectDataException {
        // Assigned only after the tenant row is saved. The rollback in the generic catch acts only
        // when this handle was obtained.
        IDataSource db = null;
        // Result keys: "response" always. "code" appears only for a refused move: "1" carries the
        // blocking subscription rows, "3" the invoice group rows, and "2" a move under the
        // tenant's own subtree. A successful move returns only "response" = "True".
        Hashtable ret = new Hashtable();
		try {
			log.trace("In assignParentTenant ...");
			validParams( args, 2 );

			String tenantId = (String)args.elementAt( 0 );
			String parentTenantId = (String)args.elementAt( 1 );

            Tenant t = TenantHelper.getTenant( tenantId );
            Tenant p = TenantHelper.getTenant(parentTenantId );

            // These two queries run before the path-based access checks below, and either one can
            // end the call with a code.
            Iterator o = (Iterator) checkOfferins( t, p );
            if( o != null && o.hasNext()) {
                ret.put( "response", o);
                ret.put( "code", "1");
                return ret;
            }

            Iterator g = (Iterator) checkInvoiceGroups( t, p );
            if( g != null && g.hasNext()) {
                ret.put( "response", g );
                ret.put( "code", "3");
                return ret;
            }

            //This means that the contentPlugin is being called when the user is not part of the tenant tree
            String oldPath=t.getPath();
            // Both the moved tenant and the new parent must have the caller's tenant path inside
            // their own paths. Example: caller "A/" passes tenant "A/B/T/" but refuses "C/T/".
            if(t.getPath().indexOf(getTenantObj().getPath())==-1)
                throw new contentAccessDeniedException();
            if(p.getPath().indexOf(getTenantObj().getPath())==-1)
                throw new contentAccessDeniedException();
            
            String tPath = t.getPath();
            String pPath = p.getPath();

            // The parent's path contains the tenant's path when the parent is the tenant itself or
            // one of its descendants. Example: T "A/T/" and P "A/T/X/" gives code "2".
            if( pPath.indexOf(tPath) != -1 ) {
                ret.put( "response", "Ambiguous operation, parent cannot become child of its own child");
                ret.put( "code", "2");
                return ret;
            }

            // Update the tenant
            t.setParentTenantID( parentTenantId );
            // getParentTenant relies on the parent id set just above. Example: parent path "A/C/"
            // with id T gives "A/C/T/".
            t.setPath( t.getParentTenant().getPath() + t.getTenantID() + "/" );
            t.save();
            String newPath=t.getPath();

            // Update all children
            String substring_fn = null;
            String concat_fn = null;
            Vector subs = new Vector();
            db = dbHandle();
            // Ingres takes the "substring(path from n)" form. Other databases get a three-argument
            // substring whose length is the full path length, which still reaches the end of the
            // string.
            if( db.getType() == IDataSource.DB_Ingres ) {
                substring_fn =  "{ fn substring(path from "+( oldPath.length() + 1 )+") }";
            } else {
                String total_length_fn =  "{ fn length(path) }";
                substring_fn = "{ fn substring( path, "+( oldPath.length() + 1 )+", "+total_length_fn+") }";
            }
            concat_fn =  "{ fn concat( ?, "+ substring_fn +" ) }";
            // Bind order matches the SQL: the new prefix fills the concat placeholder first, then
            // the old prefix pattern fills the LIKE.
            subs.add( newPath );
            String sql = "update usm_tenant_ext set path = "+concat_fn+" where path like ?";
            subs.add( oldPath +"%");
            db.executeUpdate( sql, subs );
            // Only rows owned directly by the moved tenant get the new parent id. Descendants keep
            // their own direct parent, so their rows are not touched here.
            updateTable( "usm_asset", "tenant_id", "parent_tenant_id", tenantId, parentTenantId );
            updateTable( "usm_portal_template", "tenant_id", "parent_tenant_id", tenantId, parentTenantId );
            updateTable( "usm_adjustment", "domain", "parent_domain", tenantId, parentTenantId );
            updateTable( "usm_billing_account", "domain", "parent_domain", tenantId, parentTenantId );
            updateTable( "usm_invoice_history", "domain", "parent_domain", tenantId, parentTenantId );
            updateTable( "usm_payment_method", "domain", "parent_domain", tenantId, parentTenantId );
            updateTable( "usm_statement", "domain", "parent_domain", tenantId, parentTenantId );
            updateTable( "usm_subscription_detail", "domain", "parent_domain", tenantId, parentTenantId );
            updateTable( "usm_subscription_mgmt", "domain", "parent_domain", tenantId, parentTenantId );
            updateTable( "usm_transaction", "domain", "parent_domain", tenantId, parentTenantId );
            // Both asset statements share assetSubs in the same order: the new parent id, then a
            // path pattern of a backslash, "documents", a backslash and the tenant id followed by
            // "%". The second statement sets parent_tenant_id on assets whose parent asset matches
            // that pattern, and its syntax is chosen per database type.
            String assetSql1 = "update usm_asset set parent_tenant_id = ? where path like ?";
            Vector assetSubs = new Vector();
            assetSubs.add( parentTenantId );
            // the update of child assets depends on the database type
            String assetSql2 = "update usm_asset from usm_asset a2 set parent_tenant_id = ? where usm_asset.asset_parent_id = a2.asset_id and a2.path like ?";
            assetSubs.add( "\\documents\\"+ tenantId + "%");
            if( db.getType() == IDataSource.DB_SQLServer ) {
                assetSql2 = "update usm_asset set parent_tenant_id = ? from usm_asset a2 where asset_parent_id = a2.asset_id and a2.path like ?";
            }
            if( db.getType() == IDataSource.DB_Oracle ) {
                assetSql2 = "update usm_asset set parent_tenant_id = ? where asset_parent_id in (select asset_id from usm_asset where path like ?)";

            }
            db.executeUpdate( assetSql1, assetSubs );
            db.executeUpdate( assetSql2, assetSubs );

            // The properties list also has tenant_id - that too has to be updated
            Vector templateSubs = new Vector();
            templateSubs.add( tenantId );
            updateFolderTemplate( parentTenantId, db.executeQuery( "select distinct portal_template_id, tenant_id, user_id from usm_portal_template where tenant_id = ?", templateSubs ) );
            // The single commit covers all path, table, asset and template updates made on db.
            db.commit();
            ret.put("response", "True");
			return ret;
		} catch ( IncorrectDataException ide ) {
            log.error( "Exception occured in assignParentTenant...", ide );
            ret.put("response", ide.getMessage());
			return ret;
		} catch( Exception ex ) {
            if( db != null ) db.rollback();
			log.error("Exception occured in assignParentTenant...", ex);
            ret.put("response", ex.getMessage());
			return ret;
		}
	}

    /**
     * Walks the template tree one level per call. The given ids become a quoted IN list, for
     * example " in ( 't1', 't2' )". Children of those templates get the new parent tenant id, then
     * the same children are selected as the next level. It stops when a level returns no rows.
     * Only portal_template_id is read from each row.
     */
    private void updateFolderTemplate( String parent_tenant_id, Iterator template_ids ) throws Exception {
        if( template_ids != null && template_ids.hasNext()) {
            String in_clause = " in ( '" + ((DBObject)template_ids.next()).getString( "portal_template_id") + "'";
            while( template_ids.hasNext()) {
                in_clause += ", '" + ((DBObject)template_ids.next()).getString( "portal_template_id") + "'";
            }
            in_clause += " )";
            String update = "update usm_portal_template set parent_tenant_id = ? where portal_template_parent_id" + in_clause ;
            Vector subs = new Vector();
            subs.add( parent_tenant_id );
            dbHandle().executeUpdate( update, subs );

            String select = "select distinct portal_template_id, portal_template_id, tenant_id from usm_portal_template where portal_template_parent_id" + in_clause;
            updateFolderTemplate( parent_tenant_id, dbHandle().executeQuery( select ) );
        }
    }

    /**
     * Sets one table's parent column to the new parent for the rows owned by the tenant. Example:
     * ("usm_statement", "domain", "parent_domain") gives "update usm_statement set parent_domain =
     * ? where domain = ?", with the parent id bound first.
     */
    private void updateTable( String table, String tenant_col, String parent_tenant_col, String tenantId, String parentTenantId ) throws Exception {
        String assetSQL = "update "+table+" set "+parent_tenant_col+" = ? where "+tenant_col+" = ?";
        Vector assetSUB = new Vector();
        assetSUB.add( parentTenantId );
        assetSUB.add( tenantId );
        dbHandle().executeUpdate( assetSQL, assetSUB );
    }
    
    /**
     * Expects 51 positional string arguments. Indices 28 to 33 are not read. errorCode stays -1
     * unless a duplicate is found: 1 is a duplicate database id, 2 a duplicate login domain, and 3
     * a duplicate name when logins use tenant_name. On success it returns the new tenant's profile
     * from getTenantProfile2; on failure it returns an error map.
     */
    public Object addTenant( Vector args ) throws contentAccessDeniedException, IncorrectDataException {

        CommonDB db = null;
        int errorCode = -1;
        try {
            log.trace( "In addTenant new ..." );
            validParams( args, 51 );

            //Get the Tenant information
			String tenantName = (String) args.elementAt( 0 );
			String loginDomain = (String) args.elementAt( 1 );
            String tenantDbId = (String) args.elementAt(2);
			String openedDate = (String) args.elementAt( 3 );
			String email = (String) args.elementAt( 4 );
			String website = (String) args.elementAt( 5 );
			String description = (String) args.elementAt( 6 );
			String federalTaxPayerID = (String) args.elementAt( 7 );
			String stateTaxPayerID = (String) args.elementAt( 8 );
			String taxRegion = (String) args.elementAt( 9 );
			String timezone = (String) args.elementAt( 10 );
			String currencyName = (String) args.elementAt( 11 );
			String dateFormat = (String) args.elementAt( 12 );
			String timeFormat = (String) args.elementAt( 13 );
			String decimalFormat = (String) args.elementAt( 14 );
			String domainType = (String) args.elementAt( 15 );
            String parentID = ( String) args.elementAt( 16 );
            String portalNameSpace = (String)args.elementAt( 17 );
            String documentNameSpace = (String)args.elementAt( 18 );
			String singleMode = (String) args.elementAt( 19 );
            // Contact information
            String contactUUID = (String) args.elementAt( 20 );
            // Location information
            String locationName = (String) args.elementAt( 21 );
            String address1 = (String) args.elementAt( 22 );
            String address2 = (String) args.elementAt( 23 );
            String address3 = (String) args.elementAt( 24 );
            String address4 = (String) args.elementAt( 25 );
            String address5 = (String) args.elementAt( 26 );
            String address6 = (String) args.elementAt( 27 );
            String city = (String) args.elementAt( 34 );
            String state = (String) args.elementAt( 35 );
            String state_name = (String) args.elementAt( 36 );
            String zip = (String) args.elementAt( 37 );
            String county = (String) args.elementAt( 38 );
            String country = (String) args.elementAt( 39 );
            String country_name = (String) args.elementAt( 40 );
            String location_phone = (String) args.elementAt( 41 );
            String location_fax = (String) args.elementAt( 42 );
            String location_comment = (String) args.elementAt( 43 );

            String customData = (String) args.elementAt( 44 );
			String location_uuid= (String) args.elementAt( 45 );

            String phoneNumber = (String) args.elementAt( 46 );
			String faxNumber = (String) args.elementAt( 47 );
			String altPhone = (String) args.elementAt( 48 );
            String theme = (String)args.elementAt(49);
            String logo = (String)args.elementAt(50);
            // Drops a space in the fourth position. Example: "GMT +05:30" becomes "GMT+05:30".
            if( timezone != null && timezone.length()>4 && timezone.charAt( 3 ) == ' '  ) {
                timezone = timezone.substring(0, 3) + timezone.substring( 4 );
            }

			// Error checking
			if ( openedDate == null || openedDate.equals( "" ) )
				throw new PropertyNotSetException( "Opened Date" );

            if( loginDomain== null || loginDomain.equals( "" )) {
                throw new PropertyNotSetException( "Business Unit Login Id" );
            }
			// set the opened date to gmt date before adding to db
			openedDate = DateTime.toGmt( openedDate, getUserObj().getTimeZone().getID() );
			CADate tenantDate = new CADate( openedDate, "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone( "GMT+00:00" ));

            // This connection is released either after the commit below or in whichever catch
            // block handles a failure.
            db = CommonDB.getDB();

            String qry = "tenant_id = ?";
            Iterator<?> itrId = db.queryObjects("usm_tenant", qry, Arrays.asList(tenantDbId)  );

			if ( itrId.hasNext() ) {
                log.debug( "Tenant with the same Business Unit Database ID already exists " );
                String error = "Tenant with Business Unit Database ID:" +tenantDbId +" already exists";
                errorCode = 1;
				throw new IncorrectDataException( error );
			}
            
            qry = "login_domain = ?";
            Iterator<?> itr = db.queryObjects("usm_tenant", qry, Arrays.asList(loginDomain)  );

			if ( itr.hasNext() ) {
                log.debug( "Tenant with the same business unit login id already exists " );
                String error = "Tenant with Business Unit Login ID:" +loginDomain +" already exists";
                errorCode = 2;
				throw new IncorrectDataException( error );
			}
            
            SystemInstall si = SystemInstall.getSystemInstall();
            String loginProp = si.getLoginProperty();
            // Name uniqueness is enforced only when the install's login property is "tenant_name",
            // matched case-insensitively, and only against tenants with status 1.
            if( loginProp != null && loginProp.equalsIgnoreCase( "tenant_name" )) {
                qry = "tenant_name = ? and status = 1";
                Iterator titr = db.queryObjects("usm_tenant", qry, Arrays.asList((Object)tenantName)  );
                if ( titr.hasNext() ) {
                    log.debug( "Tenant with the same name already exists " );
                    String error = "Tenant with name " + tenantName + " already exists";
                    errorCode = 3;
                    throw new IncorrectDataException( error );
                }
            }

			Tenant newTenant = new Tenant();
            newTenant.setTenantID( tenantDbId );
			newTenant.setTenantName( tenantName );
			newTenant.setOpenedDate( tenantDate );
			newTenant.setEmail( email );
			newTenant.setWebsite( website );
			newTenant.setDescription( description );
			newTenant.setFederalTaxPayerID( federalTaxPayerID );
			newTenant.setStateTaxPayerID( stateTaxPayerID );
			newTenant.setTaxRegion( taxRegion );
			newTenant.setTimeZoneCode( timezone );
			newTenant.setCurrencyTypeCode( currencyName );
            newTenant.setDateFormat( dateFormat );
            newTenant.setTimeFormat( timeFormat );
            newTenant.setDecimalFormat( Integer.parseInt( decimalFormat ) );
            newTenant.setParentTenantID( parentID );
            newTenant.setStatus( Tenant.ST_OPEN );
            newTenant.setPhoneNumber( phoneNumber );
            newTenant.setFaxNumber( faxNumber );
            newTenant.setAltPhone( altPhone );
            newTenant.setLoginDomain( loginDomain );
            
            // For "ST", and for any value other than "SP", a missing parent defaults to the
            // service provider. Example: domainType null and parentID null gives a TE tenant under
            // the service provider. For "SP" the parent stays exactly as passed.
            if (domainType != null && domainType.equalsIgnoreCase( "ST" )){
                newTenant.setDomainType( Tenant.TenantType.ST);
                if( newTenant.getParentTenantID() == null ) {
                    newTenant.setParentTenantID( TenantHelper.getServiceProvider().getTenantID());
                }
            }
            else if (domainType != null && domainType.equalsIgnoreCase("SP")) {
                newTenant.setDomainType( Tenant.TenantType.SP );
            }
            else {
                newTenant.setDomainType( Tenant.TenantType.TE );
                if( newTenant.getParentTenantID() == null ) {
                    newTenant.setParentTenantID( TenantHelper.getServiceProvider().getTenantID());
                }
            }

            // Namespace flags are true only for "true" in any case. A null argument throws here
            // and ends in the generic catch.
            newTenant.createPortalNamespace( portalNameSpace.equalsIgnoreCase("true"));
            newTenant.createDocNamespace( documentNameSpace.equalsIgnoreCase("true"));


			// When the mode string splits into more than one value, the first is the mode and the
			// second is the single-account label.
			Vector singleArgs = Util.getArgs(singleMode,true);

			if(singleArgs.size() > 1)
			{
				singleMode = singleArgs.elementAt(0).toString();
				String singleLabel = singleArgs.elementAt(1).toString();

				newTenant.setSingleAccountLabel(singleLabel);

			}

			// Uses a case-sensitive startsWith, so "True" turns the mode off here, whereas
			// editTenant accepts any case.
			if(singleMode.startsWith("true"))
			{
				newTenant.setSingleAccountMode(true);
			}
			else
			{
				newTenant.setSingleAccountMode(false);
			}
			
            if( (contactUUID != null) && (contactUUID.length()>0)) {
                User Contact = ContactHelper.getUser(Util.getUuiDBytes( contactUUID ));
                newTenant.setContact(Contact);
            }

            String[] address = {address1, address2, address3, address4, address5, address6 };
			// A non-empty location uuid selects an existing location. A new location is created
			// only when a name is given without a uuid. With a uuid but an empty name, the else
			// branch below clears the uuid again.
			if( (location_uuid != null) && (location_uuid.length()>0)) {
                newTenant.setLocationUuid( Util.getUuiDBytes( location_uuid ));
            }
            if( (locationName != null) && (locationName.length()>0)) {
                if( (location_uuid == null) || (location_uuid.length()<=0)) {
                    newTenant.newLocation();
                }
                newTenant.setLocationName( locationName );
                newTenant.setAddress( address ); 
                newTenant.setCity( city );
                // A state id of "1", or a name that is empty or "<empty>", leaves the state unset.
                // A non-numeric id makes parseInt throw into the generic catch.
                if( !state.equals("1") &&  state_name != null && state_name.length() > 0 && !state_name.equals("<empty>") ) {
                    newTenant.setState( Integer.parseInt(state), state_name );
                }
                newTenant.setPostalCode( zip );
                newTenant.setCounty( county );
                // A country id of "0", or a placeholder name, leaves the country unset in the same
                // way.
                if( !country.equals("0") && country_name != null && country_name.length() > 0 && !country_name.equals("<empty>") ) {
                    newTenant.setCountry( Integer.parseInt(country), country_name );
                }
                newTenant.setLocationPhone( location_phone );
                newTenant.setLocationFax( location_fax);
                newTenant.setLocationComment( location_comment );
            } else {
                newTenant.setLocationUuid( null );
            }

            // create a structure with the parsed values.
            String[] cData = new String[ 7 ];
            if( customData.trim().length() > 0 ) {
                Vector customVec = Util.getArgs( customData );
                int i;
                for( i=0; i<customVec.size() && i<7; i++ ) {
                    cData[ i ] = (String) customVec.elementAt( i );
                }
                for( ; i<7; i++ ) {
                    cData[ i ] = null;
                }
            }
            newTenant.setData1( cData[ 0 ] );
            newTenant.setData2( cData[ 1 ] );
            newTenant.setData3( cData[ 2 ] );
            newTenant.setData4( cData[ 3 ] );
            newTenant.setData5( cData[ 4 ] );
            newTenant.setData6( cData[ 5 ] );
            newTenant.setData7( cData[ 6 ] );
            newTenant.setLogo(logo);
            newTenant.setTheme(theme);
            // End of Location Handling

			log.debug( "Saving the tenant with path: "+newTenant.getPath() );
			// The tenant is saved before its theme is processed. An ItemNotFoundException from
			// branding is rethrown, so the generic catch rolls back and returns an error map.
			newTenant.save();
            try {
                BrandingManager mgr = new BrandingManager();
                mgr.processTenantTheme( newTenant.getTenantID(), theme);

            } catch( ItemNotFoundException e ) {
                log.error( "Error in setting theme ", e);
                throw e;
            }

            log.trace( "Done addTenant..." );
            // db is set to null after freeDB so the catch blocks do not roll back or free the
            // connection a second time.
            db.commit();
            CommonDB.freeDB();
            db = null;
            
            return getTenantProfile2( newTenant.getTenantID());
        } catch ( IncorrectDataException ide ) {
            // Only this path passes the duplicate-specific errorCode back to the caller.
            if( db != null ) { db.rollback(); CommonDB.freeDB(); }
            log.error( "Exception occured in addTenant...", ide );
            return error( ide.getMessage(), errorCode );
        } catch( Exception ex ) {
            if( db != null ) { db.rollback(); CommonDB.freeDB(); }
                log.error("Exception occured in addTenant...", ex);
            return error( ex.getMessage());
        }
    }

    /**
     * Uses -1 as the error code when none is given.
     */
    private Object error( String message ) {
        return error( message, -1 );
    }
    
	/**
	 * The result map always has "error" and "errorCode". deleteTenant(Vector) also uses it for
	 * success, with the message "OK".
	 */
	private Object error( String message, int errorCode ) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put( "error", message );
        ret.put("errorCode", errorCode);
		return ret;
	}

    /**
     * Refuses tenants whose status is not ST_OPEN before it checks domain access. That refusal
     * lands in the generic catch, so its message is prefixed with "Exception in getTenantProfile"
     * with no space before it. An access refusal is reported as "error <id> profile: ...".
     */
    public Object getTenantProfile( String tenantID )
        throws contentAccessDeniedException, IncorrectDataException
    {
        try {
            Tenant t = TenantHelper.getTenant(tenantID);
            String status = (t.getStatus() == Tenant.ST_OPEN)?"1":"0";
            if(status.equalsIgnoreCase("0")) {
                log.debug("Accessing a deleted Tenant");
                throw new IncorrectDataException("Tenant " + tenantID + " is already deleted");
            } 
            if ( !getUserObj().hasDomainAccess( tenantID )) {
                throw new contentAccessDeniedException( "User: " + getUserObj().getUserID() + " does not have access to domain: " + tenantID);
            }
            return getTenantProfile2( tenantID );
        } catch ( contentAccessDeniedException ex) {
			return error("error " + tenantID + " profile: "  + ex.getMessage());
        } catch( Exception e ) {
            return error("Exception in getTenantProfile" + e.getMessage() );
        }
    }

    /**
     * Builds the profile list in this order: the tenant, its contact, its location, the LDAP
     * config if one exists, a parent login-domain table if there is a parent, the password-policy
     * iterator if not null, the portal info, states and countries. The optional elements shift
     * later positions, so only the first three have fixed indices. Any error returns the string
     * "Error".
     */
    private Object getTenantProfile2(String tenantID) throws contentAccessDeniedException {
        Vector tenantProfile = new Vector();
		try {
			log.trace( "In getTenantProfile...." );

			/*
			 * Add the Tenant profile to the return
			 */
			Tenant t = TenantHelper.getTenant(tenantID);

            Tenant parentTenant = t.getParentTenant();
            UsmTenantDao usmTenantDao = new UsmTenantDao();
            /*
             * Check whether sub-units exist for the current tenant
             */
            Vector<String> subTenants = usmTenantDao.getChildTenantIDs(t.getTenantID());
            if(subTenants != null && !subTenants.isEmpty()) {
                // Flags are stored as "1" or "0" strings on the tenant object itself, so they
                // travel with it in the result.
                t.add("sub_unit_exist", "1");
            }
            else
                t.add("sub_unit_exist", "0");
            
            /*
             * Check whether Requests & Subscriptions exist for the current tenant
             */
            boolean requestSubscriptionsExist = usmTenantDao.isRequestSubscriptionAccountExist(t.getTenantID());
            if(requestSubscriptionsExist) {
                t.add("requests_subscriptions_exist", "1");
            }
            else{
                t.add("requests_subscriptions_exist", "0");
            }
            
            /*
             * Check whether Accounts exist for the current tenant
             */
            if(usmTenantDao.isAccountExist(t.getTenantID())){
                t.add("accounts_exist", "1");
            }
            else{
                t.add("accounts_exist", "0");
            }
            
            if(parentTenant != null){
                String parentTenantName = parentTenant.getTenantName();
                t.put("parent_tenant_name", parentTenantName);
            }

			// The uuid is converted once and stored on both the tenant and its location.
			byte[] location_uuid = t.getLocationUuid();
			t.put( "location_uuid", Util.getUuiDString( location_uuid ));
			// The same tenant reference is added before further puts, so the values set after this
			// line still appear in the returned list.
			tenantProfile.addElement( t );
            t.put( "currency_name", t.getCurrencyName());
            t.put( "currency_symbol", t.getCurrencySymbol());
            t.put( "phone_number", t.getPhoneNumber());
            t.put( "fax_number", t.getFaxNumber());
            t.put( "alt_phone", t.getAltPhone());
            t.put( "ca_tenant_uuid", t.getCaTenantUuid());
                    
    		/*
			 * Add the Tenant's Contact information to the tenant profile
			 */
            
            User c = t.getContact();
			tenantProfile.addElement( c );

			/*
			 * Add the Tenant's Location information to the tenant profile
			 */
            IDataObject location = t.getLocation();
            // A null location would throw here and turn the whole result into "Error".
            location.put( "location_uuid", Util.getUuiDString( location_uuid ));            
            
			tenantProfile.addElement( location );
            CommonDB db = null;
            // The LDAP config is optional, so any failure is swallowed after a rollback and
            // release. external_ous is parsed into a list stored as "ext_ous" on the same object
            // already added.
            try {
                db = CommonDB.getDB();
                DBObject ldap = (DBObject)db.getObject( "usm_tenant_ext_ldap_conf", tenantID );
                if( ldap != null ) {
                    tenantProfile.addElement( ldap );
                    Vector vous = Util.getArgValues( ldap.getString( "external_ous" ));
                    ldap.put( "ext_ous", vous );
                }
                db.commit();
                CommonDB.freeDB();
            } catch( Exception e ) {
                if( db != null ) { db.rollback(); CommonDB.freeDB(); }
            }

            // Only the parent's login domain is passed on, wrapped in its own table.
            if(parentTenant != null){
                Hashtable npd = new Hashtable();
                npd.put( "login_domain", parentTenant.getLoginDomain());
                tenantProfile.addElement( npd);
            }

            BrandingManager bmgr = new BrandingManager();
            String theme = bmgr.getTenantTheme(tenantID);
            t.put("theme", theme);
            t.put("logo", t.getLogo());

            db = null;
            try {
                db = CommonDB.getDB();
                // Queries the password policies with no condition. Failures only drop this
                // element.
                Iterator policies = db.queryObjects( "usm_pwd_policy", null);
                if( policies != null ) {
                    tenantProfile.addElement( policies );
                }
                db.commit();
                CommonDB.freeDB();
            } catch( Exception e ) {
                if( db != null ) {
                   db.rollback();
                   CommonDB.freeDB();
                }
            }

			log.trace( "Done getTenantProfile" );
            // A failure in getPortalInfo reaches the outer catch and replaces the whole profile
            // with "Error".
            tenantProfile.add( getPortalInfo( t));
            tenantProfile.addElement( loadStates());
            tenantProfile.addElement( loadCountries());
			return tenantProfile;
		} catch ( Exception ex ) {
			log.error( "Exception occured in getting Tenant Profile" + ex.getMessage(), ex );
		}
		return "Error";
	}

    /**
     * Builds the shape {themes: [{theme: {name}}, ...]}, skipping names that are null, empty or
     * the text "null". It returns null when no names remain or when anything fails.
     */
    public Object loadThemes() {
        try {
            BrandingManager brandingMgr = new BrandingManager();
            List<String> themeList = brandingMgr.getAvailableThemeNames();
            Vector<HashMap<String,HashMap>> themes = new Vector<HashMap<String,HashMap>>();
            for( int i=0; i< themeList.size(); i++) {
                String name = themeList.get(i);
                if( name != null && name.length() >0 && !name.equalsIgnoreCase( "null" ) ) {
                    HashMap<String, String> theme = new HashMap<String, String>();
                    HashMap hm = new HashMap();
                    theme.put( "name", name );
                    hm.put( "theme", theme );
                    themes.addElement( hm );
                }
            }
            if( themes.size() > 0 ) {
                HashMap hm = new HashMap();
                hm.put( "themes", themes);
                return hm;
            }

        } catch( Exception e ) {
            log.debug("query save failed", e);
        }

        return null;
    }

    /**
     * Builds the shape {states: [{state: {id, name}}, ...]} with a first placeholder entry of id
     * "-1" and name "<empty>". Rows whose description is empty or "null" are skipped. Because the
     * placeholder is always present, a successful query always returns the map; null comes back
     * only after an exception.
     */
    private Object loadStates()
    {
        log.trace( "In loadStates  method..." );
        CommonDB db = null;
        try {
            db = CommonDB.getDB();

            // Get all the states
            Iterator queryItr = db.executeQuery( "select description, id from ca_state_province" );
            Vector states = new Vector();
            HashMap state = new HashMap();
            HashMap hm = new HashMap();
            state.put( "id", "-1" );
            state.put( "name", "<empty>" );
            hm.put( "state", state );
            states.addElement( hm );
            while( queryItr.hasNext() ) {
                DBObject query = (DBObject)queryItr.next();
                String name = query.getString( "description" );
                String id = query.getString("id");
                if( name != null && name.length() >0 && !name.equalsIgnoreCase( "null" ) ) {
                    state = new HashMap();
                    hm = new HashMap();
                    state.put( "id", id );
                    state.put( "name", name );
                    hm.put( "state", state );
                    states.addElement( hm );
                }
            }

            db.commit();
            CommonDB.freeDB();
            // The list always holds the placeholder here, so this check always passes.
            if( states.size() > 0 ) {
                hm = new HashMap();
                hm.put( "states", states );

                return hm;
            }

        } catch (Exception e) {
            if( db != null ) {
                db.rollback();
                CommonDB.freeDB();
            }

            log.debug("query save failed", e);

        }

        return null;
    }

    /**
     * Builds the shape {countries: [{country: {id, name}}, ...]} with the same "-1"/"<empty>"
     * placeholder, so it returns null only after an exception. Unlike loadStates, it filters out
     * only null or empty names.
     */
    private static Object loadCountries()
    {
        log.trace( "In loadStates  method..." );
        CommonDB db = null;

        try {
            db = CommonDB.getDB();
            // Get all the countries
            Iterator queryItr = db.executeQuery( "select name, id from ca_country" );
            Vector countries = new Vector();
            HashMap country = new HashMap();
            HashMap hm = new HashMap();
            country.put( "id", "-1" );
            country.put( "name", "<empty>" );
            hm.put( "country", country );
            countries.addElement( hm );

            while( queryItr.hasNext() ) {
                DBObject query = (DBObject)queryItr.next();
                String name = query.getString( "name" );
                String id = query.getString( "id" );
                if( name != null && name.length() >0 ) {
                    country = new HashMap();
                    hm = new HashMap();
                    country.put( "id", id );
                    country.put( "name", name );
                    hm.put( "country", country );
                    countries.addElement( hm );
                }
            }

            db.commit();
            CommonDB.freeDB();
            if( countries.size() > 0 ) {
                hm = new HashMap();
                hm.put( "countries", countries );

                return hm;
            }
        } catch (Exception e) {
            if( db != null ) {
                db.rollback();
                CommonDB.freeDB();
            }
            log.debug("query save failed", e);

        }
        return null;
    }


	/**
	 * This method edits a tenant's details
	 *
	 * @param args
	 * @return Hashtable is the response contains the Object <code>tenantResult</code>
	 *
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 * @throws IncorrectDataException
	 */
	public Object editTenant( Vector args )
			throws PropertyNotSetException, InvalidFormatException, IncorrectDataException
    {
        // Released once in the finally block, whichever path the method takes.
        CommonDB db = null;
		try {
			log.trace("In editTenant ...");
			// Expects 47 positional arguments. Indices 26 to 31 are not read. tenantDomain is only
			// checked for presence and is not otherwise used below.
			validParams( args, 47 );

            //Get the Tenant information
			String tenantID = (String) args.elementAt( 0 );
			String tenantName = (String) args.elementAt( 1 );
			String tenantDomain = (String) args.elementAt( 2 );
			String openedDate = (String) args.elementAt( 3 );
			String email = (String) args.elementAt( 4 );
			String website = (String) args.elementAt( 5 );
			String description = (String) args.elementAt( 6 );
			String federalTaxPayerID = (String) args.elementAt( 7 );
			String stateTaxPayerID = (String) args.elementAt( 8 );
			String taxRegion = (String) args.elementAt( 9 );
			String timezone = (String) args.elementAt( 10 );
			String currencyName = (String) args.elementAt( 11 );
			String dateFormat = (String) args.elementAt( 12 );
			String timeFormat = (String) args.elementAt( 13 );
            String decimalFormat = ( String) args.elementAt( 14 );
            String portalNameSpace = (String)args.elementAt( 15 );
            String documentNameSpace = (String)args.elementAt( 16 );
			String singleMode = (String) args.elementAt( 17 );
            // Contact information
            String contactUUID = (String) args.elementAt( 18 );
            // Location information
            String locationName = (String) args.elementAt( 19 );
            String address1 = (String) args.elementAt( 20 );
            String address2 = (String) args.elementAt( 21 );
            String address3 = (String) args.elementAt( 22 );
            String address4 = (String) args.elementAt( 23 );
            String address5 = (String) args.elementAt( 24 );
            String address6 = (String) args.elementAt( 25 );
            String city = (String) args.elementAt( 32 );
            String state = (String) args.elementAt( 33 );
            String state_name = (String) args.elementAt( 34 );
            String zip = (String) args.elementAt( 35 );
            String county = (String) args.elementAt( 36 );
            String country = (String) args.elementAt( 37 );
            String country_name = (String) args.elementAt( 38 );
            String location_phone = (String) args.elementAt( 39 );
            String location_fax = (String) args.elementAt( 40 );
            String location_comment = (String) args.elementAt( 41 );

            String customData = (String) args.elementAt( 42 );
			String location_uuid= (String) args.elementAt( 43 );
            String loginDomain = (String) args.elementAt(44);
            String theme = (String)args.elementAt(45);
            String logo = (String)args.elementAt(46);

            // Drops a space in the fourth position, as addTenant does. Example: "GMT +05:30"
            // becomes "GMT+05:30".
            if(timezone != null && timezone.length()>4 && timezone.charAt( 3 ) == ' ') {
                timezone = timezone.substring(0, 3) + timezone.substring( 4 );
            }

			// Error Handling
			if (tenantID == null || tenantID.equals(""))
				throw new PropertyNotSetException("Tenant ID");

			if (tenantDomain == null || tenantDomain.equals(""))
				throw new PropertyNotSetException("Tenant Domain");

			if (openedDate == null || openedDate.equals(""))
				throw new PropertyNotSetException("Opened Date");
            
			if (loginDomain == null || loginDomain.equals(""))
				throw new PropertyNotSetException("Business Unit Login Id");


			// set the opened date to gmt date before adding to db
			openedDate = DateTime.toGmt( openedDate, getUserObj().getTimeZone().getID() );
			CADate tenantDate = new CADate( openedDate, "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone( "GMT+00:00" ));

			Tenant tenant = TenantHelper.getTenant( tenantID );
            if ( !getUserObj().hasDomainAccess( tenantID )) {
                throw new contentAccessDeniedException( "User: " + getUserObj().getUserID() + " does not have access to domain: " + tenantID);
            }

            String pName = tenant.getTenantName();

            db = CommonDB.getDB();
            // Login-domain uniqueness is checked only when the value actually changes, so keeping
            // the tenant's own login domain does not clash with itself.
            if( !tenant.getLoginDomain().equals( loginDomain)){
                Iterator<?> itr = db.queryObjects("usm_tenant", "login_domain = ?", Arrays.asList( loginDomain ));
                if ( itr.hasNext() ) {
                    log.debug( "Tenant with the same business unit login id already exists " );
                    String error = "Tenant with business unit login id:" +loginDomain +" already exists";
                    throw new IncorrectDataException( error );
                }
            }
            
            SystemInstall si = SystemInstall.getSystemInstall();
            String loginProp = si.getLoginProperty();
            if( loginProp != null && loginProp.equalsIgnoreCase( "tenant_name" )) {
                // A name change is checked only when the login property is "tenant_name". The
                // comparison ignores case, so a case-only rename skips the duplicate query.
                if( !pName.equalsIgnoreCase( tenantName )) {
                    Iterator titr = db.queryObjects("usm_tenant", "tenant_name = ? and status = ?", Arrays.asList(tenantName,1)  );
                    if ( titr.hasNext() ) {
                        log.debug( "Tenant with the same name already exists " );
                        String error = "Tenant with name "+tenantName+" already exists - So please select another name";
                        throw new IncorrectDataException( error );
                    }
                }
            }

			tenant.setTenantName( tenantName );
			tenant.setOpenedDate( tenantDate );
			tenant.setEmail( email );
			tenant.setWebsite( website );
			tenant.setDescription( description );
			tenant.setFederalTaxPayerID( federalTaxPayerID );
			tenant.setStateTaxPayerID( stateTaxPayerID );
			tenant.setTaxRegion( taxRegion );
			tenant.setDateFormat( dateFormat );
            tenant.setTimeFormat( timeFormat );
            tenant.setDecimalFormat( Integer.parseInt( decimalFormat ) );

            Vector singleArgs = Util.getArgs(singleMode,true);

			if(singleArgs.size() > 1)
			{
				singleMode = singleArgs.elementAt(0).toString();
				String singleLabel = singleArgs.elementAt(1).toString();

				tenant.setSingleAccountLabel(singleLabel);

			}

			// Unlike addTenant, any case of "true" turns the mode on.
			if(singleMode.equalsIgnoreCase("true")){
				tenant.setSingleAccountMode(true);
			}
			else
			{
				tenant.setSingleAccountMode(false);
			}

			tenant.setTimeZoneCode( timezone );
			tenant.setCurrencyTypeCode( currencyName );

            // create a structure with the parsed values.
            String[] cData = new String[ 7 ];
            if( customData.trim().length() > 0 ) {
                Vector customVec = Util.getArgs( customData );
                int i;
                for( i=0; i<customVec.size() && i<7; i++ ) {
                    cData[ i ] = (String) customVec.elementAt( i );
                }
                for( ; i<7; i++ ) {
                    cData[ i ] = null;
                }
            }
            tenant.setData1( cData[ 0 ] );
            tenant.setData2( cData[ 1 ] );
            tenant.setData3( cData[ 2 ] );
            tenant.setData4( cData[ 3 ] );
            tenant.setData5( cData[ 4 ] );
            tenant.setData6( cData[ 5 ] );
            tenant.setData7( cData[ 6 ] );

            // End of Custom Data Handling
            tenant.setLoginDomain( loginDomain );
            
            // Start of Contact Information Handling
			if( (contactUUID != null) && (contactUUID.length()>0)) {
                User Contact = ContactHelper.getUser(Util.getUuiDBytes( contactUUID ));
                tenant.setContact(Contact);
            } else {
				tenant.setContact(null);
            }
            
            // Tenants without a domain type become TE tenants under the service provider, which
            // overwrites their parent.
            if( tenant.getDomainType() == null) {
                tenant.setDomainType( Tenant.TenantType.TE );
                tenant.setParentTenantID( TenantHelper.getServiceProvider().getTenantID());
            }

            tenant.createPortalNamespace( portalNameSpace.equalsIgnoreCase("true") );
            tenant.createDocNamespace( documentNameSpace.equalsIgnoreCase("true") );

            // Start of Location Handling
            String[] address = {address1, address2, address3, address4, address5, address6 };
            // Location handling follows addTenant, except that a placeholder state or country now
            // clears the stored value instead of leaving it.
            if( (location_uuid != null) && (location_uuid.length()>0)) {
                tenant.setLocationUuid( Util.getUuiDBytes( location_uuid ));
            }
            if( (locationName != null) && (locationName.length()>0)) {
                if( (location_uuid == null) || (location_uuid.length()<=0)) {
                    tenant.newLocation();
                }
                tenant.setLocationName( locationName );
                tenant.setAddress( address );
                tenant.setCity( city );
                if( !state.equals("1") &&  state_name != null && state_name.length() > 0 && !state_name.equals("<empty>") ) {
                    tenant.setState( Integer.parseInt( state ), state_name );
                } else {
                    tenant.setState( null );
                }
                tenant.setPostalCode( zip );
                tenant.setCounty( county );
                if( !country.equals("0") && country_name != null && country_name.length() > 0 && !country_name.equals("<empty>") ) {
                    tenant.setCountry( Integer.parseInt(country), country_name );
                } else {
                    tenant.setCountry( null );
                }
                tenant.setLocationPhone( location_phone );
                tenant.setLocationFax( location_fax);
                tenant.setLocationComment(location_comment);
            } else {
                tenant.setLocationUuid(null);
            }
            // End of Location Handling
            tenant.setTheme(theme);
            tenant.setLogo(logo);
            log.trace("Saving the tenant");
            tenant.save();
            
            if("SP".equals( tenant.getDomainType()))
			{
				TenantHelper.clearSPTenantCache();
			}
            // If the logged-in user edits their own tenant,
            // the current user's object needs to be updated
            if(getUserObj().getLoggedInTenant().getTenantID().equals(tenant.getTenantID())){
                getUserObj().setLoggedInTenant(tenant);
                getUserObj().updateUserCache();
            }

            // Start Branding
            try {
                BrandingManager mgr = new BrandingManager();
                mgr.processTenantTheme( tenant.getTenantID(), theme);

            } catch( ItemNotFoundException e ) {
                log.error( "Error in setting theme ", e);
                throw e;
            } 

            // End Branding
            db.commit();
            log.trace("Done editTenant ");
			return getTenantProfile2( tenant.getTenantID());
		}catch(Exception ex){
			if( db != null ) db.rollback();
			log.error("Exception occured editTenant...", ex);
			return error( ex.getMessage() );
		} finally {
            if( db != null ) CommonDB.freeDB();
		}
	}

    /**
	 * Method deleteTenant
	 * @param bucketNo
	 * @param returnParams
	 * @param domainID
	 * @return tenantResult
	 *
	 * @throws contentAccessDeniedException
	 */
	public Object deleteTenant(String bucketNo, String returnParams , String domainID)
			throws contentAccessDeniedException, IncorrectDataException
	{
		// Deletes one tenant, then returns a fresh tenant search under the caller's tenant for the
		// given bucket and return parameters. A tenant with child tenants is refused. When
		// getTenant returns null, nothing is deleted but the search still runs.
		try {
            if( !getUserObj().hasDomainAccess( domainID )) {
                throw new contentAccessDeniedException( "User: " + getUserObj().getUserID() + " does not have access to domain: " + domainID);
            }

            Tenant t = TenantHelper.getTenant(domainID);
            if( t != null ) {
                if( new UsmTenantDao().getChildTenantIDs(t.getTenantID()).size() > 0 ) {
                    throw new contentAccessDeniedException( "Business Unit still contains sub units. Remove those first." );
                } else {
                    t.destroy();
                }
            }

            // The search gets this plugin's context so it runs for the same request.
            CSearch crs = new CSearch();
			crs.setContext(getContext());
			return crs.searchDefaultTenants( "ictenant", getTenantObj().getTenantID(), bucketNo, returnParams);
		} catch (contentAccessDeniedException accessEx) {
			return error( accessEx.getMessage() );
		} catch (IncorrectDataException dataEx) {
			return error(dataEx.getMessage());
		} catch (Exception e) {
            log.error("Exception occured in deleteTenant", e );
			return error( e.getMessage() );
		}
	}

	/**
	 * Method deleteTenant
	 *
	 * @param args
	 * @return tenantResult
	 *
	 * @throws contentAccessDeniedException
	 */
	public Object deleteTenant( Vector args ) throws contentAccessDeniedException
	{
		log.trace("In deleteTenant...");

		// Refuses three cases in order: the target is a service provider, the caller's tenant is
		// the super tenant, or the caller lacks access to the domain. Otherwise it deletes through
		// deleteTenantTree. Success returns the map {"error": "OK", "errorCode": -1}, so callers
		// tell success from failure by the message.
		try {
			validParams(args, 1);

			String tenantID = (String) args.elementAt(0);
            Tenant tenant = TenantHelper.getTenant(tenantID);

            /*
             *  Throw access exception when somebody tries to delete
             * Super Tenant / Service provider.
             */
            if(tenant.isServiceProvider()){
                throw new contentAccessDeniedException(tenantID + " is service provider and cannot be deleted");
            }
            
            if(getTenantObj().isSuperTenant()){
			   throw new contentAccessDeniedException("deletion denied");
            }
            if( !getUserObj().hasDomainAccess( tenantID )) {
                throw new contentAccessDeniedException( "User: " + getUserObj().getUserID() + " does not have access to domain: " + tenantID);
            }
            TenantHelper.deleteTenantTree(tenantID);
            if(tenant.isServiceProvider()){
                tenant.setStatus(Tenant.ST_OPEN);
            }

			log.trace("Done deleteTenant ");
			return error( "OK" );
		} catch (contentAccessDeniedException ex) {
			return error( ex.getMessage() );
		} catch (Exception e) {
            log.error( "Exception occured in deleteTenant", e );
			return error( e.getMessage() );
		}
	}

    /**
     * Reports "true" whenever getTenant returns an object. The status is not checked, so a tenant
     * that getTenant still finds counts as existing. The commit closes the work on the plugin's
     * handle.
     */
    public Object verifyUniqueTenantID( Vector args ) throws contentAccessDeniedException, Exception {
		log.trace("In verifyUniqueTenantID...");
		try {
            validParams(args, 1);
            String tenantID = (String) args.elementAt( 0 );
            Tenant t = TenantHelper.getTenant(tenantID);
            Hashtable ret = new Hashtable();
            if( t != null ) {
                ret.put( "tenantidExists", "true");
            } else {
                ret.put( "tenantidExists", "false");
            }
            dbHandle().commit();
            return ret;
		} catch( Exception ex ) {
			log.error("Exception occured in verifyUniqueTenantID...", ex );
            return error( ex.getMessage() );
		}
	}


    ///////////////////////////////////////////////////////////////////
    /**
	 * This method returns the default Terms and Conditions Text
	 *
	 * @param args
	 * @return Hashtable is the response contains the Object <code>tctext</code>
	 *
	 * @throws contentAccessDeniedException
	 */
	public Object getTermsAndConditionsText( Vector args ) throws contentAccessDeniedException, Exception
	{
        // Looks up the text by the tenant's path and returns it under "tctext". Any failure,
        // including an unknown tenant, becomes an error map.
        Hashtable ret = new Hashtable();
		String tcText = "";
        CommonDB db = null;
        try {
            validParams(args, 1);
			String tenantID = (String) args.elementAt( 0 );
            Tenant tenant = TenantHelper.getTenant(tenantID);
            ret.put( "tctext", TenantHelper.getTermsAndConditionsText(tenant.getPath()));

            return ret;
        } catch( Exception ex ) {
            return error( ex.getMessage() );
        }
    }
    
    
	///////////////////////////////////////////////////////////////////

}
