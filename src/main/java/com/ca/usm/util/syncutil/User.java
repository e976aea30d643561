package com.ca.usm.util.syncutil;

public class User implements Cloneable {

    private String[] address;
    private String alias;
    private String[] businessUnitRoles;
    private String city;
    private String comment;
    private String country;
    private String defaultBusinessUnit;
    private String defaultRole;
    private String email;
    private String fax;
    private String firstName;
    private String[] groups;
    private String lastName;
    private String locationComment;
    private String locationFax;
    private String locationName;
    private String locationPhone;
    private String locationUuid;
    private String manager;
    private String middleName;
    private String mobile;
    private String pager;
    private String postalCode;
    private String primaryPhone;
    private String secondaryPhone;
    private String state;
    private String telephone;
    private String timeZone;
    private String title;
    private String userID;
    private String county;
    private String[] businessUnitLevels;
    private String data1;
    private String data2;
    private String data3;
    private String data4;
    private String data5;
    private String data6;
    private String data7;
    private String delegate;
    private String[] serviceDelegatesId;
    private int status;
    private String userUUID;

    public String[] getAddress() {
        return address;
    }

    public void setAddress(String[] address) {
        this.address = address;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String[] getBusinessUnitRoles() {
        return businessUnitRoles;
    }

    public void setBusinessUnitRoles(String[] businessUnitRoles) {
        this.businessUnitRoles = businessUnitRoles;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDefaultBusinessUnit() {
        return defaultBusinessUnit;
    }

    public void setDefaultBusinessUnit(String defaultBusinessUnit) {
        this.defaultBusinessUnit = defaultBusinessUnit;
    }

    public String getDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(String defaultRole) {
        this.defaultRole = defaultRole;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLocationComment() {
        return locationComment;
    }

    public void setLocationComment(String locationComment) {
        this.locationComment = locationComment;
    }

    public String getLocationFax() {
        return locationFax;
    }

    public void setLocationFax(String locationFax) {
        this.locationFax = locationFax;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationPhone() {
        return locationPhone;
    }

    public void setLocationPhone(String locationPhone) {
        this.locationPhone = locationPhone;
    }

    public String getLocationUuid() {
        return locationUuid;
    }

    public void setLocationUuid(String locationUuid) {
        this.locationUuid = locationUuid;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPrimaryPhone() {
        return primaryPhone;
    }

    public void setPrimaryPhone(String primaryPhone) {
        this.primaryPhone = primaryPhone;
    }

    public String getSecondaryPhone() {
        return secondaryPhone;
    }

    public void setSecondaryPhone(String secondaryPhone) {
        this.secondaryPhone = secondaryPhone;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String[] getBusinessUnitLevels() {
        return businessUnitLevels;
    }

    public void setBusinessUnitLevels(String[] businessUnitLevels) {
        this.businessUnitLevels = businessUnitLevels;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public String getData3() {
        return data3;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public String getData4() {
        return data4;
    }

    public void setData4(String data4) {
        this.data4 = data4;
    }

    public String getData5() {
        return data5;
    }

    public void setData5(String data5) {
        this.data5 = data5;
    }

    public String getData6() {
        return data6;
    }

    public void setData6(String data6) {
        this.data6 = data6;
    }

    public String getData7() {
        return data7;
    }

    public void setData7(String data7) {
        this.data7 = data7;
    }

    public String getDelegate() {
        return delegate;
    }

    public void setDelegate(String delegate) {
        this.delegate = delegate;
    }

    public String[] getServiceDelegatesId() {
        return serviceDelegatesId;
    }

    public void setServiceDelegatesId(String[] serviceDelegatesId) {
        this.serviceDelegatesId = serviceDelegatesId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    /**
     * A copy whose String arrays are copies too.
     */
    @Override
    public User clone() {
        try {
            User copy = (User) super.clone();
            copy.address = address == null ? null : address.clone();
            copy.businessUnitRoles = businessUnitRoles == null ? null : businessUnitRoles.clone();
            copy.groups = groups == null ? null : groups.clone();
            copy.businessUnitLevels = businessUnitLevels == null ? null : businessUnitLevels.clone();
            copy.serviceDelegatesId = serviceDelegatesId == null ? null : serviceDelegatesId.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
