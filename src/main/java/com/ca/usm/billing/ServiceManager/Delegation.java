/*
 * Maps rows of usm_request_auto_delegation, each linking a delegator user ID to a delegate user ID
 * with a delegation type, and offers static helpers for working with sets of these rows.
 * getDelegationUserSettings reads a user's rows, using UserType to choose which ID column is
 * matched. vectorToDelegateList builds unsaved rows from a list of delegate IDs, and
 * subtractCollection finds rows whose delegate is absent from another list. removeDelegates and
 * saveDelegates then apply such lists to a data source one row at a time.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Delegation extends BillingObject {

    private static final long serialVersionUID = 1L;
    protected static final String FLD_SERVICE_REQUEST_DELEGATION_ID = "req_auto_delegation_id";
    protected static final String FLD_DELEGATOR_ID = "delegator_id";
    protected static final String FLD_DELEGATE_ID = "delegate_id";
    protected static final String FLD_DELEGATION_TYPE = "delegation_type";

    // Delegation type
    protected static final int FLD_DELEGATION_TYPE_AUTO = 0;
    protected static final int FLD_DELEGATION_TYPE_SERVICE_REQUEST = 1;
    
    /**
     * Each constant carries the column name holding that side's user ID, so
     * getWHEREClauseForUserType can pick the delegator or delegate column from one value.
     */
    enum UserType {
        DELEGATOR(FLD_DELEGATOR_ID),
        DELEGATE(FLD_DELEGATE_ID);

        private String value;

        UserType( String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }
    };
    
    public Delegation() {
        super( "usm_request_auto_delegation");
    }

    public String[] getPrimaryKeys() {
        String[] keys = { FLD_SERVICE_REQUEST_DELEGATION_ID };

        return keys;
    }

    public int getServiceRequestDelegationId() {
        return getInteger(FLD_SERVICE_REQUEST_DELEGATION_ID);
    }

    public String getDelegatorId() {
        return getString(FLD_DELEGATOR_ID);
    }

    public String getDelegateId() {
        return getString(FLD_DELEGATE_ID);
    }

    public String getDelegationType() {
        return getString(FLD_DELEGATION_TYPE);
    }

    public void setServiceRequestDelegationId(int serviceRequestDelegationId) {
        put(FLD_SERVICE_REQUEST_DELEGATION_ID, serviceRequestDelegationId);
    }

    public void setDelegatorId(String delegatorId) {
        put(FLD_DELEGATOR_ID, delegatorId);
    }

    public void setDelegateId(String delegateId) {
        put(FLD_DELEGATE_ID, delegateId);
    }

    public void setDelegationType(int delegationType) {
        put(FLD_DELEGATION_TYPE, delegationType);
    }
    
    /**
     * Get Settings for user either delegator or delegate
     * 
     * @throws Exception
     */
   protected static ArrayList<Delegation> getDelegationUserSettings( String userId, UserType userType, int delegationType) throws Exception
    {
        // Rows come from the billing data source of the current domain. Each result is cast to
        // Delegation, so the query must return Delegation objects.
        IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain());
        String TABLE_NAME = "usm_request_auto_delegation";
        ArrayList<Delegation> reqAutoDelObjList = new ArrayList<Delegation>();
        // The substitution order matches the placeholders in the WHERE clause: user ID first, then
        // delegation type.
        List<?>substitutions = Arrays.asList( new Object[]{ userId, delegationType});
        Iterator<?> reqAutoDelItr = db.queryObjects( TABLE_NAME, getWHEREClauseForUserType(userType), substitutions);
        
        while( reqAutoDelItr.hasNext()) {
            //On each iteration i.e on each row
            Delegation reqAutoDelObj = (Delegation)reqAutoDelItr.next();
            reqAutoDelObjList.add( reqAutoDelObj);
        }

      return reqAutoDelObjList;
  }    
   
   /**
    * Rows are destroyed one at a time in list order. An exception stops the loop and leaves later
    * rows untouched.
    */
   protected static void removeDelegates( IDataSource db, ArrayList<Delegation> delegationList) throws Exception
   {
       for ( Delegation delegationObj: delegationList) {
           db.destroy( delegationObj);
       }
   }
   
   /**
    * Builds new objects without a delegation ID, one per delegate ID, all sharing the given
    * delegator and type.
    */
   protected static ArrayList<Delegation> vectorToDelegateList( Vector<String> delegates, String delegator, int delegationType) {
       ArrayList<Delegation> delegateList = new ArrayList<Delegation>();

       for( String delegateId: delegates) {
           delegateList.add( prepareDelegationObject( delegator, delegateId, delegationType));
       }
       
       return delegateList;
   }
   
   /**
     * Returns the delegations of the first list whose delegate is not in the second list
     * 
     * @param collection1
     * @param collection2
     * @return
     */
   protected static ArrayList<Delegation> subtractCollection(List<Delegation> collection1, List<Delegation> collection2) {
       // Working on a copy leaves collection1 unchanged. Delegate IDs are compared ignoring case,
       // so a delegate1 with a null ID throws NullPointerException. For example, if collection1
       // has delegates A and B and collection2 has delegate a, the result holds only B.
       ArrayList<Delegation> result = new ArrayList<Delegation>( collection1);

       for ( Delegation delegate1: collection1) {
           for ( Delegation delegate2: collection2) {
               if ( delegate1.getDelegateId().equalsIgnoreCase( delegate2.getDelegateId())) {
                   // One match is enough to drop delegate1, so the inner loop stops there.
                   result.remove( delegate1);
                   break;
               }
           }
       }
       
       return result;
   }
   
   protected static Delegation prepareDelegationObject( String delegator, String delegate, int delegationType) {
       Delegation delegation = new Delegation();
       delegation.setDelegatorId( delegator);
       delegation.setDelegateId( delegate);
       delegation.setDelegationType( delegationType);
       
       return delegation;
   }

   /**
    * Each object is saved separately in list order. A failure stops the loop and leaves later
    * entries unsaved.
    */
   protected static void saveDelegates( IDataSource db, ArrayList<Delegation> delegatesList) throws Exception
   {
       for ( Delegation delegate: delegatesList) {
           db.save( delegate);
       }
   }
   
   protected static BillingConfigObject readDelegationConfiguration( Tenant tenant, String configItem)
   {
       // Reads the named item from the request section of the tenant's catalog business-unit
       // billing configuration.
       return new BillingConfig().getCatalogBUBillingConfigObject( tenant, "request", configItem);
   }
   
   protected static String getUserId( Delegation delegation, UserType type) {
       String userID = null;
       
       // A null type makes the switch throw NullPointerException. Both enum values are handled, so
       // otherwise the result is whatever the matching getter returns.
       switch( type) {
           case DELEGATE:
               userID = delegation.getDelegateId();
               break;
               
           case DELEGATOR:
               userID = delegation.getDelegatorId();
               break;
       }
       return userID;
   }
   
    private static String getWHEREClauseForUserType(UserType userType) {
        // For DELEGATOR this yields "delegator_id = ? AND delegation_type = ?".
        return userType.getValue() + " = ? AND " + FLD_DELEGATION_TYPE + " = ?";
    }
}
