package com.ca.usm.user.security;

import com.ca.usm.datasource.IDataObject;
import com.ca.usm.user.LoggedInUser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implementations are loaded by name in Permission and created through Class.newInstance, so each
 * needs an accessible no-argument constructor. Since the type is Serializable, any state an
 * implementation keeps must be serializable too.
 */
public interface IPermission extends Serializable
{
	/**
	 * Returns a unique string identifier identifying this IPermission object. 
	 * 
	 * @return String value identifying this object
	 */
	public abstract String getPermissionID();
	
	public abstract String getDescription();

	public abstract void setReadPermission( boolean read_permission );
	
	public abstract void setCreatePermission( boolean create_permission );
	
	public abstract void setDeletePermission( boolean delete_permission );
	
	public abstract void setModifyPermission( boolean modify_permission );
	
	public abstract void setExecutePermission( boolean execute_permission );
	
	/**
	 * This is the modify-permission right, separate from setModifyPermission above. Permission and
	 * ResourcePermission publish it under the access code "P".
	 */
	public abstract void setModPermission(boolean mod_permission);
	
	public abstract void setListPermission(boolean list_permission);

	public abstract boolean hasReadPermission();
	
	public abstract boolean hasCreatePermission();
	
	public abstract boolean hasDeletePermission();
	
	public abstract boolean hasModifyPermission();
	
	public abstract boolean hasExecutePermission();
	
	public abstract boolean hasModPermission();
	
	public abstract boolean hasListPermission();
	
	/* 
     * Predefined permission sets, each identified by a fixed id.
     */
    public final static class StandardPermission
    {
        /**
         * The constructor is private, so these six constants are the only instances and can be
         * compared by reference. Their ids are opaque and are reached only through the
         * package-private getPermissionId.
         */
        public final static StandardPermission SPADMIN_FULL = new com.ca.usm.user.security.IPermission.StandardPermission("111");

        public final static StandardPermission ADMIN_FULL = new com.ca.usm.user.security.IPermission.StandardPermission("112");

        public final static StandardPermission ENDUSER_FULL = new com.ca.usm.user.security.IPermission.StandardPermission("113");

        public final static StandardPermission STADMIN_FULL = new com.ca.usm.user.security.IPermission.StandardPermission("114");

        public final static StandardPermission ENDUSER_LIST_AND_READ_ONLY = new com.ca.usm.user.security.IPermission.StandardPermission("enduserr");

        public final static StandardPermission NONE = new com.ca.usm.user.security.IPermission.StandardPermission("none");
        
        private final String m_Id;

        private StandardPermission( String aId )
        {
            m_Id = aId;
        }
        
        /**
         * @return the standard permission identifier
         */
        String getPermissionId()
        {
            return m_Id;
        }
    }
	
    /**
     * Will check access on the passed data object.
     * 
     * @param data
     * @param user
     * @param access 
     * @return true if the data object passes the access check, false otherwise
     */
	public abstract boolean checkAccess( IDataObject data, LoggedInUser user, Permission.AccessType access );
	
    /**
     * This method determines if the permission represents an aggregated 
     * permission.
     * 
     * @return true if the permission represents an aggregated permission of a
     *         of multiple sub-permissions, otherwise false
     */
    public abstract boolean isAggregated();

    /**
     * Retrieves the permission of the specified user on the specified data object.
     * 
     * @param data
     * @param user
     * @return the permission associated with the specified data and user.
     * @throws Exception
     */
    public abstract IPermission getPermission( IDataObject data, LoggedInUser user ) throws Exception;

    /**
     * This method retrieves the set of permissions associated with the specified 
     * data object. In the case of more complex permissions this 
     * can be more than one permission.
     * 
     * @param data
     * @return set of permissions associated with the specified data.
     * @throws Exception
     *             if there is a problem retrieving the permission(s).
     * @see #isAggregated()
     */
    public abstract List<PolicyPermission> getComponentPermissions( IDataObject data ) throws Exception;

	/**
     * <p> Computes and returns permissions on all objects in the list
     * representing permission el.
     * </p>
     * 
     * @param dataL
     *            list of IDataObject instances
     * @param user
     *            is used by the security implementation to evaluate access to
     *            this data element
     * @param access
     *            permission element
     * @return a list of IDataObject for which permission el is enabled.
     */
    public abstract List<? extends IDataObject> getBatchPermissions( List<? extends IDataObject> dataL,
                                                               LoggedInUser user,
                                                               Permission.AccessType access ) throws Exception;

    /**
     * Permission runs this call, like checkAccess, getBatchPermissions, getPermission and
     * getComponentPermissions, on a one-shot worker thread under a timeout. It ends that thread's
     * ThreadDbSession after each call.
     */
    public abstract List<HashMap<String, Comparable>> getBatchPermissionMaps( List<? extends IDataObject> data,
                                                                        LoggedInUser user ) throws Exception;

    /**
     * Overwrites the current ACL with the specified ACL. This will effectively delete the previous 
     * policies and apply a new ACL (and the permissions within) for the specified object.
     * 
     * @param data
     * @param aclsStr
     *            ACL string in the format appropriate for the associated permission implementation
     * @param skipSync               
     * @throws Exception
     */
    public abstract void assignPermissions( IDataObject data, String aclsStr, boolean skipSync ) throws Exception;

    /**
     * This is the two-argument form with no skipSync flag. The value assumed for skipSync is left
     * to the implementation.
     */
    public abstract void assignPermissions( IDataObject data, String aclsStr ) throws Exception;

    /**
     * This batch form takes only the objects, with no ACL string. Permission.assignPermissions
     * passes its list straight through.
     */
    public abstract void assignPermissions( List<IDataObject> old ) throws Exception;
    
    /**
     * <p>
     * Adds a "standard" permission to the the specified permission data.
     * </p>
     * 
     * @param data
     * @param permissionList
     * @throws Exception
     */
    public abstract void appendPermission( IDataObject data, List permissionList ) throws Exception;

    /**
     * <p>
     * Copies permissions from specified source dataobject to a destination
     * dataobject.
     * <p>
     * 
     * @param from
     *            is the dataobject from which the permissions are copied
     * @param to
     * @throws Exception
     */
    public abstract void copyPermissions( IDataObject from, IDataObject to ) throws Exception;

    /**
     * Will retrieve/create all permissions associated with the data objects, in the original order.
     * 
     * @param dataObjects
     * @param user
     * @return
     * @throws Exception
     */
    public abstract Iterator<IPermission> getPermissions( Iterator dataObjects, LoggedInUser user )  throws Exception;
    
    /**
     * Means for the implementation to indicate that full control is 
     * being invoked or preformed.
     */
    public abstract boolean isFullControl();
}
