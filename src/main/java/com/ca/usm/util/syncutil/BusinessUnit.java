package com.ca.usm.util.syncutil;

/**
 * Business unit bean of the BusinessUnitService SOAP client, with the properties the service sends
 * (see soap.axisInterfaces.BusinessUnit).
 */
public class BusinessUnit {

    private String[] address;
    private String businessUnitID;
    private String businessUnitLoginID;
    private String businessUnitName;
    private String city;
    private String closedDate;
    private User contact;
    private boolean containsSubUnits;
    private String country;
    private String county;
    private boolean createDashBoardNameSpace;
    private boolean createDocumentNameSpace;
    private String currencyTypeCode;
    private String data1;
    private String data2;
    private String data3;
    private String data4;
    private String data5;
    private String data6;
    private String data7;
    private String dateFormat;
    private String decimalSymbol;
    private String description;
    private String email;
    private String federalTaxPayerID;
    private String locationDescription;
    private String locationFax;
    private String locationName;
    private String locationPhone;
    private String locationUUID;
    private String logo;
    private String openedDate;
    private String parentBusinessUnitID;
    private boolean singleAccountMode;
    private String state;
    private String stateTaxPayerID;
    private String taxRegion;
    private String theme;
    private String timeFormat;
    private String timeZoneCode;
    private String website;
    private String zip;

    public String[] getAddress() {
        return address;
    }

    public void setAddress(String[] address) {
        this.address = address;
    }

    public String getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(String businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public String getBusinessUnitLoginID() {
        return businessUnitLoginID;
    }

    public void setBusinessUnitLoginID(String businessUnitLoginID) {
        this.businessUnitLoginID = businessUnitLoginID;
    }

    public String getBusinessUnitName() {
        return businessUnitName;
    }

    public void setBusinessUnitName(String businessUnitName) {
        this.businessUnitName = businessUnitName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getClosedDate() {
        return closedDate;
    }

    public void setClosedDate(String closedDate) {
        this.closedDate = closedDate;
    }

    public User getContact() {
        return contact;
    }

    public void setContact(User contact) {
        this.contact = contact;
    }

    public boolean isContainsSubUnits() {
        return containsSubUnits;
    }

    public void setContainsSubUnits(boolean containsSubUnits) {
        this.containsSubUnits = containsSubUnits;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public boolean isCreateDashBoardNameSpace() {
        return createDashBoardNameSpace;
    }

    public void setCreateDashBoardNameSpace(boolean createDashBoardNameSpace) {
        this.createDashBoardNameSpace = createDashBoardNameSpace;
    }

    public boolean isCreateDocumentNameSpace() {
        return createDocumentNameSpace;
    }

    public void setCreateDocumentNameSpace(boolean createDocumentNameSpace) {
        this.createDocumentNameSpace = createDocumentNameSpace;
    }

    public String getCurrencyTypeCode() {
        return currencyTypeCode;
    }

    public void setCurrencyTypeCode(String currencyTypeCode) {
        this.currencyTypeCode = currencyTypeCode;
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

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDecimalSymbol() {
        return decimalSymbol;
    }

    public void setDecimalSymbol(String decimalSymbol) {
        this.decimalSymbol = decimalSymbol;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFederalTaxPayerID() {
        return federalTaxPayerID;
    }

    public void setFederalTaxPayerID(String federalTaxPayerID) {
        this.federalTaxPayerID = federalTaxPayerID;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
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

    public String getLocationUUID() {
        return locationUUID;
    }

    public void setLocationUUID(String locationUUID) {
        this.locationUUID = locationUUID;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getOpenedDate() {
        return openedDate;
    }

    public void setOpenedDate(String openedDate) {
        this.openedDate = openedDate;
    }

    public String getParentBusinessUnitID() {
        return parentBusinessUnitID;
    }

    public void setParentBusinessUnitID(String parentBusinessUnitID) {
        this.parentBusinessUnitID = parentBusinessUnitID;
    }

    public boolean isSingleAccountMode() {
        return singleAccountMode;
    }

    public void setSingleAccountMode(boolean singleAccountMode) {
        this.singleAccountMode = singleAccountMode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateTaxPayerID() {
        return stateTaxPayerID;
    }

    public void setStateTaxPayerID(String stateTaxPayerID) {
        this.stateTaxPayerID = stateTaxPayerID;
    }

    public String getTaxRegion() {
        return taxRegion;
    }

    public void setTaxRegion(String taxRegion) {
        this.taxRegion = taxRegion;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getTimeZoneCode() {
        return timeZoneCode;
    }

    public void setTimeZoneCode(String timeZoneCode) {
        this.timeZoneCode = timeZoneCode;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
