package com.ca.usm.user.security;

import com.ca.usm.datasource.IDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class represents the permission inherent in a single 
 * policy/role/group association. Because of the rules used to resolve multiple 
 * permissions on the same resource, created as a consequence of multiple groups
 * or policies being applied to a given resource, this class 
 * can be used to evaluate single policy permissions.
 * 
 */
public class PolicyPermission extends ResourcePermission
{
    /**
     * Equality rests on this id alone, so it must be non-null. Flags, roles, domain and resource
     * play no part in equals.
     */
    private final String m_aclId;

    private final String m_domain;

    private final List<String> m_roles;

    private final List<String> m_appGrps;

    private final boolean m_hasCreate;

    private final boolean m_hasDelete;

    private final boolean m_hasModify;

    private final boolean m_hasRead;

    private final boolean m_hasList;

    private final boolean m_hasExecute;

    private final boolean m_hasModifyPermission;

    /**
     * The role and group lists are stored as passed and copied on every read. They must be
     * non-null, and later changes the caller makes to them show through the getters.
     */
    PolicyPermission( IDataObject data, 
                      String aclId, 
                      String domain, 
                      List<String> roles, 
                      List<String> appGroups, 
                      boolean hasCreate, 
                      boolean hasDelete, 
                      boolean hasModify,
                      boolean hasRead,
                      boolean hasList,
                      boolean hasExecute,
                      boolean hasModifyPermission )
    {
        super( data );
        
        m_aclId = aclId;
        m_domain = domain;
        m_roles = roles;
        m_appGrps = appGroups;
        m_hasCreate = hasCreate;
        m_hasDelete = hasDelete;
        m_hasModify = hasModify;
        m_hasRead = hasRead;
        m_hasList = hasList;
        m_hasExecute = hasExecute;
        m_hasModifyPermission = hasModifyPermission;
    }

    /**
     * Two policy permissions are equal when their ACL ids are equal.
     */
    public boolean equals( Object other )
    {
        // null and other ResourcePermission subclasses compare unequal.
        if ( other instanceof PolicyPermission )
        {
            PolicyPermission otherPolicyPerm = (PolicyPermission) other;
            return m_aclId.equals( otherPolicyPerm.m_aclId );
        }
        return false;
    }

    /**
     * Hash code consistent with equals, based on the ACL id alone.
     */
    @Override
    public int hashCode()
    {
        return m_aclId.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasReadPermission()
    {
        return m_hasRead;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasCreatePermission()
    {
        return m_hasCreate;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasDeletePermission()
    {
        return m_hasDelete;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasModifyPermission()
    {
        return m_hasModify;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasExecutePermission()
    {
        return m_hasExecute;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasModPermission()
    {
        return m_hasModifyPermission;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasListPermission()
    {
        return m_hasList;
    }

    /**
     * Identifies the domain of this ACL.
     * 
     * @return domain as a string.
     */
    public String getDomain()
    {
        return m_domain;
    }

    /**
     * Returns a list of roles associated with this ACL. If the returned value 
     * is an empty list the means that no roles are associated.
     * 
     * @return a copy of the list of roles.
     */
    public List<String> getRoles()
    {
        // Returns a copy, so callers cannot change the stored roles.
        return new ArrayList<String>( m_roles );
    }

    /**
     * <p>
     * Returns a list of application groups associated with this ACL. If the 
     * returned value is an empty list the means that no application groups
     * are associated with this ACL.
     * </p>
     * 
     * 
     * @return list of the appliation groups associated with this ACL.
     */
    public List<String> getAppGroups()
    {
        return new ArrayList<String>( m_appGrps );
    }

    /**
     * Identifier used to identify this ACL assocation.
     * 
     * @return  the ACL id.
     */
    public String getAclId()
    {
        return m_aclId;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getPermissionMap()
    {
        // Adds "acl_id", "domain", "roles" and "appgroups" to the seven access-code flags. The
        // lists put here are fresh copies.
        Map<String, Object> permissionMap = super.getPermissionMap();
        permissionMap.put( "acl_id", getAclId() );
        permissionMap.put( "domain", getDomain() );
        permissionMap.put( "roles", getRoles() );
        permissionMap.put( "appgroups", getAppGroups() );
        return permissionMap;
    }
}
