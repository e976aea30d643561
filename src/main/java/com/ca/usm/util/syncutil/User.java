package com.ca.usm.util.syncutil;

/**
 * User bean of the UserService SOAP client: the properties the service sends, those of
 * soap.axisInterfaces.User; the directory tools compare a user with a copy of it.
 */
public class User extends com.ca.usm.soap.axisInterfaces.User implements Cloneable {

    @Override
    public User clone() {
        try {
            User copy = (User) super.clone();
            copy.setAddress(getAddress() == null ? null : getAddress().clone());
            copy.setBusinessUnitRoles(getBusinessUnitRoles() == null ? null : getBusinessUnitRoles().clone());
            copy.setGroups(getGroups() == null ? null : getGroups().clone());
            copy.setBusinessUnitLevels(getBusinessUnitLevels() == null ? null : getBusinessUnitLevels().clone());
            copy.setServiceDelegatesId(getServiceDelegatesId() == null ? null : getServiceDelegatesId().clone());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
