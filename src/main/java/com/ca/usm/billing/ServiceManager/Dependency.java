/*
 * Wraps one row of the usm_dependency table as a BillingObject: each setter stores a value under
 * its column name and each getter reads it back. It also offers static queries and deletes over
 * that table. Type codes 0 to 5 decide which columns name the two ends of a link. For the two
 * tenant/offering types, the tenant ID is in source_string_id and the offering in target_id. The
 * four offering-to-offering types use source_id and target_id. For each type, the queries return
 * the defining objects (tenants or leaf offerings), the objects already linked to one defining
 * object, or those not yet linked, and the deletes follow the same column rules.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Accessor class to the data representing dependency settings.
 *
 */
public class Dependency extends BillingObject {

    private static final Log    log    = LogFactory.getLog(Dependency.class);

    /**
     * Type codes stored in dependency_type; all SQL built here for tenant/offering links matches
     * both DP_TENANT_OFFERING and DP_OFFERING_TENANT, so the two codes behave as one relation.
     */
    public static final int     DP_TENANT_OFFERING            = 0;
    public static final int     DP_OFFERING_TENANT            = 1;
    public static final int     DP_SUBSCRIBE_OFFERINGS        = 2;
    public static final int     DP_UNSUBSCRIBE_OFFERINGS      = 3;
    public static final int     DP_ENABLE_OFFERINGS           = 4;
    public static final int     DP_DISABLE_OFFERINGS          = 5;
    /**
     * One past the last type code; setDependencyType rejects values at or above it and
     * getDependencyTypes counts up to it, so a new type must be numbered below it and this value
     * raised.
     */
    private static final int    DP_TOTAL                      = 6;

    /**
     * Status codes for a dependency row; setStatus accepts only values from ST_DELETED up to
     * ST_TOTAL minus one.
     */
    public static final int     ST_DELETED                    = 0;
    public static final int     ST_ACTIVE                     = 1;
    public static final int     ST_TOTAL                      = 2; // should be the last list item

    /**
     * Selects usm_tenant rows with non-zero status that are either the domain's own row of the SP
     * tenant type or children of the domain; parameters bind in the order domain, type, domain.
     */
    private static final String QRY_DEF_OBJS_SQL              = "(((tenant_id=?) AND (domain_type=?)) OR (parent_tenant_id=?)) AND (status<>0)";
    /**
     * Offerings linked to one tenant: binds both tenant/offering type codes and the tenant ID,
     * joining the dependency target_id to the offering_id.
     */
    private static final String DEP_SELECTED_DP_TENANT_OFF_SQL = "select o.* from usm_offering o, usm_dependency d where (dependency_type=? OR dependency_type=?) AND source_string_id=? AND target_id=offering_id";
    /**
     * Tenant IDs linked to one offering, read from source_string_id where target_id is the
     * offering.
     */
    private static final String DEP_SELECTED_DP_OFF_TENANT_SQL = "select source_string_id from usm_dependency where (dependency_type=? OR dependency_type=?) AND target_id=?";
    /**
     * Offerings that one source offering links to under a single offering-to-offering type.
     */
    private static final String DEP_SELECTED_DP_DEFAULT_SQL   = "select o.* from usm_offering o, usm_dependency d where dependency_type=? AND source_id=? AND target_id=offering_id";
    /**
     * Yields bare IDs only; queryNotSelectedOfferings turns each returned value into an
     * offering_id exclusion.
     */
    private static final String DEP_NOT_SELECTED_DP_TENANT_OFF_SQL = "select target_id from usm_dependency where (dependency_type=?  OR dependency_type=?) AND source_string_id=?"; // filter out selected
    private static final String DEP_NOT_SELECTED_DP_OFF_TENANT_SQL = "select source_string_id from usm_dependency where (dependency_type=? OR dependency_type=?) AND target_id=?";  // filter out selected
    private static final String DEP_NOT_SELECTED_DP_DEFAULT_SQL     = "select target_id from usm_dependency where dependency_type=? AND source_id=?";  // filter out selected

    /**
     * creates new Dependency object
     */
    public Dependency(){
        // Binds the object to the usm_dependency table, keyed by dependency_id as getPrimaryKeys
        // reports.
        super("usm_dependency");

        // New rows start active and globally scoped; ST_ACTIVE lies within the range setStatus
        // checks, so its check passes here.
        try {
            setStatus(ST_ACTIVE);
            setGlobal(true);
        } catch (Exception ex) {
        }
    }

    /**
     * A new array is built on each call, so a caller changing it does not affect later calls.
     */
    public String[] getPrimaryKeys(){
        String[] keys = { "dependency_id" };
        return keys;
    }

    /**
     * gets ID of Dependency 
     * @return Dependency ID 
     */
    public int getDependencyID(){
        return getInteger("dependency_id");
    }

    /**
     * sets Dependency type
     * @param dependencyType Dependency type
     * @throws PropertyNotSetException 
     */
    public void setDependencyType( int dependencyType ) throws PropertyNotSetException{
        // Accepts 0 through 5; for example -1 or 6 throws before anything is stored, leaving any
        // earlier value in place.
        if (dependencyType < DP_TENANT_OFFERING || dependencyType >= DP_TOTAL){
            throw new PropertyNotSetException( "invalid argument passed to setDependencyType" );
        }
        put( "dependency_type", dependencyType );
    }

    /**
     * gets Dependency type
     * @return Dependency type
     */
    public int getDependencyType(){
        return getInteger( "dependency_type" );
    }

    /**
     * sets account number for Dependency
     * @param accountNo Account Number 
     */
    public void setAccountNo( String accountNo ){
        put( "account_no", accountNo );
    }

    /**
     * sets Billing Account for Dependency
     * @param billingAccount BillingAccount object
     */
    public void setAccountNo( BillingAccount billingAccount ){
        // Stores only the account number read from the BillingAccount; a null argument throws
        // NullPointerException.
        put( "account_no", billingAccount.getAccountNo() );
    }

    /**
     * gets account number for Dependency
     * @return account number
     */
    public String getAccountNo(){
        return getString( "account_no" );
    }

    /**
     * allows global scoping of dependencies
     * @param isGlobal true to scope the dependency globally
     */
    public void setGlobal( boolean isGlobal ){
        // Kept as integer 1 or 0 in is_global; isGlobal reads any non-zero value as true.
        put( "is_global", isGlobal ? 1 : 0 );
    }

    /**
     * returns true if dependencies are globally scoped
     * @return false if dependency not scoped globally
     */
    public boolean isGlobal(){
        return getInteger( "is_global" ) != 0;
    }

    /**
     * changes the source ID
     * @param sourceID source ID
     */
    public void setSourceID( int sourceID ){
        // The integer form goes to source_id, which the offering-to-offering queries and deletes
        // match on.
        put( "source_id", sourceID );
    }

    /**
     * changes the source ID as a string
     * @param sourceID source ID as string
     */
    public void setSourceID( String sourceID ){
        // The string form goes to the separate source_string_id column, which the tenant/offering
        // SQL uses for the tenant ID; the two setters do not affect each other.
        put( "source_string_id", sourceID );
    }

    /**
     * returns the source ID
     * @return source ID
     */
    public int getSourceID(){
        return getInteger( "source_id" );
    }

    /**
     * retrieves the source ID as a string value
     * @return source ID as a string
     */
    public String getSourceStringID(){
        return getString( "source_string_id" );
    }

    /**
     * changes the target ID
     * @param targetID target ID
     */
    public void setTargetID( int targetID ){
        // target_id is the column every query and delete here joins or filters on.
        put( "target_id", targetID );
    }

    /**
     * changes the target ID
     * @param targetID target ID as a string 
     */
    public void setTargetID( String targetID ){
        // Stored in target_string_id, a column apart from target_id, so getTargetID is unchanged
        // by this call.
        put( "target_string_id", targetID );
    }

    /**
     * retrieves the target ID
     * @return target ID
     */
    public int getTargetID(){
        return getInteger( "target_id" );
    }

    /**
     * retrieves the target ID as a string
     * @return target ID as a string
     */
    public String getTargetStringID(){
        return getString( "target_string_id" );
    }

    public void setDateAvaiable( Date dateAvailable ){
        put( "date_available", dateAvailable );
    }

    public Date getDateAvailable(){
        // The cast expects a wv.Date in the column; any other stored type throws
        // ClassCastException.
        return (Date) get( "date_available" );
    }

    public void setDateUnavailable( Date dateUnavailable ){
        put( "date_unavailable", dateUnavailable );
    }

    public Date getDateUnavailable(){
        return (Date) get( "date_unavailable" );
    }

    /**
     * changes the status of the Dependency
     * @param status new status (ST_DELETED or ST_ACTIVE)
     * @throws PropertyNotSetException
     */
    public void setStatus( int status ) throws PropertyNotSetException{
        // Only ST_DELETED and ST_ACTIVE pass; any other value throws and the stored status stays
        // as it was.
        if (status < ST_DELETED || status >= ST_TOTAL){
            throw new PropertyNotSetException( "invalid argument passed to setStatus()" );
        }
        put( "status", status );
    }

    /**
     * returns the status of the dependency
     * @return dependency status
     */
    public int getStatus(){
        return getInteger( "status" );
    }

    /**
     * returns the dependency types
     * @return Iterator over dependency types
     */
    public static Iterator< Integer > getDependencyTypes(){
        // Fills a new list with 0 to DP_TOTAL minus one in order, so callers get 0, 1, 2, 3, 4, 5.
        Vector< Integer > types = new Vector< Integer >();
        for (int i = 0; i < DP_TOTAL; i++){
            types.addElement( i );
        }

        return types.iterator();
    }

    /**
     * returns iterator representing tenants or leaf offerings
     * @param dependencyType dependency type
     * @param domain domain of tenant
     * @return Iterator over objects
     */
    public static Iterator< ? > queryDefiningObjects( int dependencyType, String domain ) throws Exception{
        log.debug( "Query Dependencies for type: " + dependencyType );
        Vector< DBObject > list = new Vector< DBObject >();

        // Type 0 lists the domain's tenants; types 1 to 5 all list the domain's leaf offerings; an
        // unknown type returns an empty iterator.
        switch (dependencyType) {
            case DP_TENANT_OFFERING:
                IDataSource db = null;
                try{                    
                    db = BillingManager.getBillingDB( "" );
                    Object[] params = { domain, Tenant.TenantType.SP.toString(), domain };
                    Iterator< ? > tenantIter = db.queryObjects( "usm_tenant",QRY_DEF_OBJS_SQL,Arrays.asList(params));
                    while (tenantIter.hasNext()){
                        DBObject tenant = (DBObject) tenantIter.next();
                        // Each tenant row is copied into an ictenant object carrying only
                        // ictenantid and ictenantname, the shape that the selected and
                        // not-selected tenant queries also return.
                        DBObject obj = new DBObject( "ictenant" );
                        obj.put( "ictenantid", tenant.getString( "tenant_id" ) );
                        obj.put( "ictenantname", tenant.getString( "tenant_name" ) );
                        list.addElement( obj );
                    }
                    // The read is committed on success; on any failure it is rolled back when a
                    // data source was obtained, logged, and the same exception is rethrown to the
                    // caller.
                    db.commit();
                }catch (Exception ex){
                    if (db != null){
                        db.rollback();
                    }
                    log.error( "VIOLATE001", ex ); // DB Error
                    throw ex;
                }
                break;
            case DP_OFFERING_TENANT:
            case DP_SUBSCRIBE_OFFERINGS:
            case DP_UNSUBSCRIBE_OFFERINGS:
            case DP_ENABLE_OFFERINGS:
            case DP_DISABLE_OFFERINGS:
                return ServiceOfferingHelper.queryLeafOfferings(domain, true);
            default:
                break;
        }

        return list.iterator();
    }

    /**
     * returns iterator representing objects
     * @param dependencyType Dependency Type
     * @param definingObjectID id of the defining object
     * @return Iterator over objects
     */
    public static Iterator< ? > queryDependencySelected( int dependencyType, String definingObjectID ) throws Exception{
        log.debug( "Query Dependency Selections for " + definingObjectID );
        IDataSource db = BillingManager.getBillingDB( "" );
        Vector<DBObject> list = new Vector<DBObject>();
        // Type 0 returns offerings linked to a tenant ID, type 1 returns tenants linked to an
        // offering ID, and types 2 to 5 return offerings linked from a source offering; unknown
        // types give an empty iterator.
        switch (dependencyType) {
            case DP_TENANT_OFFERING:
                // Both tenant/offering codes are bound, so a link stored under either code is
                // returned.
                return db.queryObjects( "usm_offering", DEP_SELECTED_DP_TENANT_OFF_SQL,
                        Arrays.asList( new Object[] {DP_OFFERING_TENANT, DP_TENANT_OFFERING, definingObjectID }) );
            case DP_OFFERING_TENANT:               
                Iterator< ? > i = db.executeQuery( DEP_SELECTED_DP_OFF_TENANT_SQL, 
                		DP_OFFERING_TENANT, DP_TENANT_OFFERING, definingObjectID );
                while (i.hasNext()){
                    String ID = ( (DBObject) i.next() ).getString( "source_string_id" );
                    // Rows with an empty tenant ID are skipped before the tenant lookup.
                    if (ID.length() == 0)
                        continue;
                    Tenant tenant = TenantHelper.getTenant( ID );
                    // Tagged usm_tenant, yet it carries the same ictenantid and ictenantname
                    // fields as the ictenant objects built elsewhere.
                    DBObject obj = new DBObject( "usm_tenant" );
                    obj.put( "ictenantid", tenant.getTenantID() );
                    obj.put( "ictenantname", tenant.getTenantName() );
                    list.addElement( obj );
                }
                break;
            case DP_SUBSCRIBE_OFFERINGS:
            case DP_UNSUBSCRIBE_OFFERINGS:
            case DP_ENABLE_OFFERINGS:
            case DP_DISABLE_OFFERINGS:
                // dependencyType itself is bound, so for example type 4 returns only links stored
                // as type 4 whose source_id equals the given ID.
                return db.queryObjects( "usm_offering", DEP_SELECTED_DP_DEFAULT_SQL,
                        Arrays.asList( new Object[] {dependencyType, definingObjectID} ) );
            default:
                break;
        }
        return list.iterator();
    }

    /**
     * retrieves the objects not selected
     * @param dependencyType dependency type
     * @param definingObjectID id of object
     * @param domain domain of tenant
     * @return Iterator to objects
     */
    public static Iterator< ? > queryDependencyNotSelected( int dependencyType, String definingObjectID, String domain )
            throws Exception{
        log.debug( "Query Dependency Non-selections for " + definingObjectID );
        // Unlike the other queries, this one opens the data source for the given domain.
        IDataSource db = BillingManager.getBillingDB( domain );
        Vector<DBObject> list = new Vector<DBObject>();
        switch (dependencyType) {
            case DP_TENANT_OFFERING:
                // The defining object is a tenant, not an offering, so no offering needs excluding
                // and the filter is null.
                return queryNotSelectedOfferings( db, domain, DEP_NOT_SELECTED_DP_TENANT_OFF_SQL,
                		Arrays.asList( new Object[] { DP_OFFERING_TENANT, DP_TENANT_OFFERING, definingObjectID } ),
                        null );
            case DP_OFFERING_TENANT:               
                // Used as a set of linked tenant IDs; key and value are the same string.
                Hashtable<String, String> selected = new Hashtable<String, String>();
                Iterator< ? > i = db.executeQuery( DEP_NOT_SELECTED_DP_OFF_TENANT_SQL, 
                		DP_OFFERING_TENANT, DP_TENANT_OFFERING, definingObjectID );
                while (i.hasNext()){
                    String tenantID = ( (DBObject) i.next() ).getString( "source_string_id" );
                    if (tenantID.length() == 0)
                        continue;
                    selected.put( tenantID, tenantID );
                }

                // Same tenant selection as QRY_DEF_OBJS_SQL, so the result is the type 0 defining
                // list minus the linked tenants.
                String qry = "(((tenant_id=?) AND (domain_type=?)) OR (parent_tenant_id=?)) AND (status <> 0)";
                Object[] params = new Object[] { domain, Tenant.TenantType.SP.toString(), domain };
                Iterator< ? > tenantIter = db.queryObjects( "usm_tenant", qry, Arrays.asList( params ) );
                while (tenantIter.hasNext()){
                    DBObject tenant = (DBObject) tenantIter.next();
                    String ID = tenant.getString( "tenant_id" );
                    // Example: the domain has tenants A, B and C, and B is linked, so A and C are
                    // returned.
                    if (selected.get( ID ) == null){
                        DBObject obj = new DBObject( "ictenant" );
                        obj.put( "ictenantid", ID );
                        obj.put( "ictenantname", tenant.getString( "tenant_name" ) );
                        list.addElement( obj );
                    }
                }
                break;
            case DP_SUBSCRIBE_OFFERINGS:
            case DP_UNSUBSCRIBE_OFFERINGS:
            case DP_ENABLE_OFFERINGS:
            case DP_DISABLE_OFFERINGS:
                // The offering itself is passed as the filter, so it never appears among its own
                // candidates.
                return queryNotSelectedOfferings( db, domain, DEP_NOT_SELECTED_DP_DEFAULT_SQL,
						Arrays.asList( new Object[] { dependencyType, definingObjectID } ),
                        definingObjectID );
            default:
                break;
        }

        return list.iterator();
    }

    /**
     * Builds a usm_offering condition that drops the filter offering and every value the given
     * query returns. It then keeps leaf offerings of the domain whose status is one of the two
     * bound values.
     */
    private static Iterator< ? > queryNotSelectedOfferings( IDataSource db, String domain, String sql, List<?> subsititutions,
            String filterObjID ) throws Exception{
        StringBuffer buf = new StringBuffer( "" );
        List<Object> params = new ArrayList<Object>();
        Object obj;
        StringBuffer targetStr = new StringBuffer("");
        String targetIds = "";
        // Becomes true once a filter ID is given or any row is read; it decides whether " and " is
        // needed and whether the shortcut below is taken.
        boolean bFound = false;
        if (filterObjID != null){ // exclude ourself
            buf.append( "offering_id <> ?" );
            params.add( filterObjID );
            bFound = true;
        }
        Iterator< ? > i = db.executeQuery( sql.toString(), subsititutions);
        while (i.hasNext()){
            // Takes the first column value of each row; the queries passed here select a single ID
            // column.
            obj = ( (IDataObject) i.next() ).values().next();
            if (obj != null){
                if (bFound){
                    buf.append( " and " );
                }
                buf.append( "offering_id <> ?" );
                params.add( obj );
                targetStr.append(obj.toString()).append(",");
            }
            bFound = true;
        }

        // No filter and no rows means nothing to exclude, so the whole leaf-offering list of the
        // domain is returned.
        if (!bFound){
            return ServiceOfferingHelper.queryLeafOfferings( domain, true );
        }
        buf.append( " AND is_leaf=1 AND domain=?" );
        buf.append( " AND status in (?,?) " );
        // Each non-null value is excluded twice: once as a bound offering_id <> ?, and once in a
        // literal NOT IN list built from its toString. For example, targets 12 and 15 give
        // "offering_id not in (12,15)" after the trailing comma is cut.
        if(targetStr.length() > 0){
        	targetIds = targetStr.substring(0, targetStr.length() - 1);
        	buf.append(" AND offering_id not in (").append(targetIds).append(")");
        }
        
        // Added after the exclusion values to follow the placeholder order: exclusions, then
        // domain, then the two status values.
        params.add( domain );
        // offering status values accepted for the result
        params.add( 6 );
        params.add( 1 );
        return db.queryObjects( "usm_offering", buf.toString(), params );
    }

    /**
     * Returns type, source and target for every dependency whose source_id matches an offering
     * row, with no type, domain or status condition.
     */
    public static Iterator< ? > queryDependencyByOffering() throws Exception{

        IDataSource db = BillingManager.getBillingDB( "" );
        StringBuffer sql = new StringBuffer( "select dependency_type, source_id, target_id from " );
        sql.append( "usm_dependency, usm_offering" );
        sql.append( " where source_id=offering_id" );
        return db.executeQuery( sql.toString() );
    }

    /**
     * deletes the dependencies represented by the object
     * @param dependencyType dependency type
     * @param objectID ID of the object
     */
    public static void deleteDependency( int dependencyType, String objectID ) throws Exception{
        log.debug( "Deleting existing dependency objects: " + objectID );

        StringBuffer sql = new StringBuffer();
        IDataSource db = BillingManager.getBillingDB( "" );

        // Type 0 deletes all tenant/offering links of a tenant ID; types 1 to 5 read the ID as an
        // offering number and delegate; unknown types delete nothing.
        switch (dependencyType) {
            case DP_TENANT_OFFERING:

                // Delete dependencies for tenant/offering

                log.debug( "Deleting dependecies..." );
                sql.append( "delete from usm_dependency where " );
                sql.append( "(dependency_type=" ).append( DP_TENANT_OFFERING );
                sql.append( " OR dependency_type=" ).append( DP_OFFERING_TENANT );
                sql.append(") AND source_string_id='");
                // quotes in the ID are doubled so it stays inside the SQL literal
                sql.append( objectID == null ? null : objectID.replace( "'", "''" ) ).append("'");
                // For ID a'b the statement ends source_string_id='a''b'; a null ID appends the
                // text null, giving 'null'.
                db.executeUpdate( sql.toString() );
                break;
            case DP_OFFERING_TENANT:
            case DP_SUBSCRIBE_OFFERINGS:
            case DP_UNSUBSCRIBE_OFFERINGS:
            case DP_ENABLE_OFFERINGS:
            case DP_DISABLE_OFFERINGS:
                // A non-numeric ID throws NumberFormatException before any delete runs.
                int nID = Integer.parseInt( objectID );
                deleteDependencyForOffering( nID, dependencyType, false );
                break;
            default:
                break;
        }
    }

    /**
     * deletes the dependencies of an offering
     * @param offeringID offering ID
     * @param dependencyType dependency type
     * @param all true to delete all dependencies of the offering regardless of type
     */
    public static void deleteDependencyForOffering( int offeringID, int dependencyType, boolean all ) throws Exception{
        log.debug( "Deleting old dependecies for offering: " + offeringID );
        String offeringStr = String.valueOf( offeringID );
        StringBuffer sql = new StringBuffer();
        // For offering 7 this gives: source_id=7 OR ((dependency_type=0 OR dependency_type=1) AND
        // target_id=7), removing links of any type from the offering plus tenant links to it.
        if (all){
            sql.append( "source_id=" ).append( offeringStr );
            sql.append( " OR ((dependency_type=" ).append( DP_TENANT_OFFERING );
            sql.append( " OR dependency_type=" ).append( DP_OFFERING_TENANT );
            sql.append( ") AND target_id=" );
            sql.append( offeringStr ).append( ")" );
        }else{
            // Type 1 removes tenant links targeting the offering; types 2 to 5 remove only links
            // of that type where the offering is the source; type 0 and unknown codes add nothing.
            switch (dependencyType) {
                case DP_OFFERING_TENANT:
                    sql.append( "(dependency_type=" ).append( DP_TENANT_OFFERING );
                    sql.append( " OR dependency_type=" ).append( DP_OFFERING_TENANT );
                    sql.append( ") AND target_id=" ).append( offeringStr );
                    break;
                case DP_SUBSCRIBE_OFFERINGS:
                case DP_UNSUBSCRIBE_OFFERINGS:
                case DP_ENABLE_OFFERINGS:
                case DP_DISABLE_OFFERINGS:
                    sql.append( "dependency_type=" ).append( dependencyType );
                    sql.append( " AND source_id=" ).append( offeringStr );
                    break;
                default:
                    break;
            }
        }
        // An empty condition means there is nothing to delete, so no statement is run instead of
        // an unconditioned delete.
        if (sql.length() > 0){
            IDataSource db = BillingManager.getBillingDB( "" );
            db.executeUpdate( "delete from usm_dependency where " + sql.toString() );
        }
    }

    /**
     * Deletes every dependency of the offering; the -1 type is never read because all is true.
     */
    public static void deleteDependencyForOffering( int offeringID ) throws Exception{
        deleteDependencyForOffering( offeringID, -1, true );
    }
}
