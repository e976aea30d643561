/*
 * Holds one user's fixed action flags (create, delete, modify, read, list, execute and a separate
 * modify-permission flag) on a data object, built on ResourcePermission. Equality and the
 * permission map extend the superclass ones with the user.
 */
package com.ca.usm.user.security;

import com.ca.usm.datasource.IDataObject;
import com.ca.usm.user.User;

import java.util.Map;

/** 
 * The effective permission of a user on a resource. This extends the
 * resource permission in that it is always associated with a user.
 */
public class EffectivePermission extends ResourcePermission {
    /**
     * Package-private, so only code in this package builds these; all values are fixed after
     * construction.
     */
    EffectivePermission(IDataObject data, User user, boolean hasCreate,
        boolean hasDelete, boolean hasModify, boolean hasRead, boolean hasList, boolean hasExecute, boolean hasModifyPermission) {
        super(data);
        m_user = user;
        m_hasCreate = hasCreate;
        m_hasDelete = hasDelete;
        m_hasModify = hasModify;
        m_hasRead = hasRead;
        m_hasList = hasList;
        m_hasExecute = hasExecute;
        m_hasModifyPermission = hasModifyPermission;
    }

    private final User m_user;

    private final boolean m_hasCreate;

    private final boolean m_hasDelete;

    private final boolean m_hasModify;

    private final boolean m_hasRead;

    private final boolean m_hasList;
    
    private final boolean m_hasExecute;
    
    private final boolean m_hasModifyPermission;
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object other) {
        if (!(other instanceof EffectivePermission))
            return false;
        EffectivePermission p = (EffectivePermission) other;
        // Equal only when the superclass fields match and the users are equal; the action flags
        // take no part in the comparison.
        return super.equals(other) && m_user.equals(p.m_user);
    }

    public boolean hasReadPermission() {
        return m_hasRead;
    }

    public boolean hasCreatePermission() {
        return m_hasCreate;
    }

    public boolean hasDeletePermission() {
        return m_hasDelete;
    }

    /**
     * Returns the hasModify argument, not the last constructor argument.
     */
    public boolean hasModifyPermission() {
        return m_hasModify;
    }

    public boolean hasExecutePermission() {
        return m_hasExecute;
    }

	public boolean hasModPermission() {
        // Returns the value passed as hasModifyPermission, the constructor's last argument.
        return m_hasModifyPermission;
    }

	public boolean hasListPermission() {
        return m_hasList;
    }

    public User getUser() {
        return m_user;
    }
    
    public Map<String, Object> getPermissionMap(){
    	Map<String, Object> permissionMap = super.getPermissionMap();
    	// Adds the user's id under "user_id" to the map built by the superclass.
    	permissionMap.put("user_id", getUser().getUserID());
    	return permissionMap;
    }
}
