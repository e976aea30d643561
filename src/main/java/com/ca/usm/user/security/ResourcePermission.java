package com.ca.usm.user.security;

import com.ca.usm.datasource.IDataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines a permission on a given data object. 
 * 
 */
public abstract class ResourcePermission
{
    /**
     * Must be non-null, because equals and hashCode call methods on it.
     */
    private final IDataObject m_data;
    
    ResourcePermission( IDataObject data )
    {
        m_data = data;
    }
    
	/**
	 * @return  true if the permission represents user has the Read 
	 *          permission for this resource, otherwise false.
	 */
	public abstract boolean hasReadPermission();
    
	/** 
	 * @return  true if the permission represents user has the Create 
	 *          permission for this resource, otherwise false
	 */
	public abstract boolean hasCreatePermission();
    
	/**
	 * @return  true if the permission represents user has the Delete 
	 *          permission for this resource, otherwise false
	 */
	public abstract boolean hasDeletePermission();
    
	/**
	 * @return  true if the permission represents user has the Modify 
	 *          permission for this resource, otherwise false
	 */
	public abstract boolean hasModifyPermission();
    
	/**
	 * @return  true if the permission represents user has the Execute 
	 *          permission for this resource, otherwise false
	 */
	public abstract boolean hasExecutePermission();
    
	/**
	 * @return  true if the permission represents user has the Modify 
	 *          Permission for this resource, otherwise false
	 */
	public abstract boolean hasModPermission();
    
	/** 
	 * @return  true if the permission represents user has the List
	 *          permission for this resource, otherwise false
	 */
	public abstract boolean hasListPermission();
    
    
    /**
     * Returns the resource that this permission object represents.
     * 
     * @return  the data object representing the resource.
     */
    public IDataObject getResource()
    {
        return m_data;
    }
    
    /**
     * Two instances are equal when they refer to equal resources and all seven flags match. The
     * flags are read through the overridable accessors, so subclass values take part.
     */
    public boolean equals( Object other )
    {
        if ( other instanceof ResourcePermission )
        {
            ResourcePermission p = (ResourcePermission) other;
            
            return m_data.equals( p.m_data ) &&
                   ( p.hasCreatePermission() == this.hasCreatePermission() ) &&
                   ( p.hasDeletePermission() == this.hasDeletePermission() ) &&
                   ( p.hasExecutePermission() == this.hasExecutePermission() ) &&
                   ( p.hasListPermission() == this.hasListPermission() ) &&
                   ( p.hasModifyPermission() == this.hasModifyPermission() ) &&
                   ( p.hasModPermission() == this.hasModPermission() ) &&
                   ( p.hasReadPermission() == this.hasReadPermission() );
        }
        
        return false;
    }
    
    /**
     * Hashes the resource only. This stays consistent with equals above, since equal objects share
     * an equal resource.
     */
    public int hashCode()
    {
        return m_data.hashCode();
    }
    
    public Map<String, Object> getPermissionMap()
    {
        // A new mutable map is built on each call, keyed by the single-letter access codes, so
        // subclasses can add entries.
        Map<String, Object> permissionMap = new HashMap<String, Object>();
        permissionMap.put( Permission.AccessType.CREATE_ACCESS.toString() , hasCreatePermission() );
        permissionMap.put( Permission.AccessType.DELETE_ACCESS.toString() , hasDeletePermission() );
        permissionMap.put( Permission.AccessType.MODIFY_ACCESS.toString(), hasModifyPermission() );
        permissionMap.put( Permission.AccessType.READ_ACCESS.toString(), hasReadPermission() );
        permissionMap.put( Permission.AccessType.EXECUTE_ACCESS.toString(), hasExecutePermission() );
        permissionMap.put( Permission.AccessType.MODPERMIT_ACCESS.toString(), hasModPermission() );
        permissionMap.put( Permission.AccessType.LIST_ACCESS.toString(), hasListPermission() );
        return permissionMap;
    }
    
    public String toString()
    {
        // Entry order follows HashMap and is not fixed.
        return getPermissionMap().toString();
    }
}
