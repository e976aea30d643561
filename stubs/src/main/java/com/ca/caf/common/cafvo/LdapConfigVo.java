// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapConfigVo {

	private String _addressAttr;
	private String _cityAttr;
	private String _companyAttr;
	private String _countryAttr;
	private String _departmentAttr;
	private String _description;
	private String _descriptionAttr;
	private String _emailAddressAttr;
	private String _faxPhoneAttr;
	private String _firstNameAttr;
	private String _homePhoneAttr;
	private Integer _inactive;
	private String _jobTitleAttr;
	private String _lastNameAttr;
	private String _ldapBaseUrl;
	private String _ldapDomainName;
	private String _ldapGroupMemberAttr;
	private String _ldapGroupNamingAttr;
	private String _ldapGroupObjectClass;
	private String _ldapImportType;
	private String _ldapSearchBase;
	private Integer _ldapServerType;
	private String _ldapUser;
	private String _ldapUserFilter;
	private String _ldapUserObjectClass;
	private String _ldapUserPwd;
	private String _middleNameAttr;
	private String _mobilePhoneAttr;
	private String _officeAttr;
	private String _stateAttr;
	private String _tenant;
	private String _userNameAttr;
	private String _workPhoneAttr;
	private String _zipCodeAttr;

	public void set_addressAttr(String _addressAttr) {
		this._addressAttr = _addressAttr;
	}

	public void set_cityAttr(String _cityAttr) {
		this._cityAttr = _cityAttr;
	}

	public void set_companyAttr(String _companyAttr) {
		this._companyAttr = _companyAttr;
	}

	public void set_countryAttr(String _countryAttr) {
		this._countryAttr = _countryAttr;
	}

	public void set_departmentAttr(String _departmentAttr) {
		this._departmentAttr = _departmentAttr;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public void set_descriptionAttr(String _descriptionAttr) {
		this._descriptionAttr = _descriptionAttr;
	}

	public void set_emailAddressAttr(String _emailAddressAttr) {
		this._emailAddressAttr = _emailAddressAttr;
	}

	public void set_faxPhoneAttr(String _faxPhoneAttr) {
		this._faxPhoneAttr = _faxPhoneAttr;
	}

	public void set_firstNameAttr(String _firstNameAttr) {
		this._firstNameAttr = _firstNameAttr;
	}

	public void set_homePhoneAttr(String _homePhoneAttr) {
		this._homePhoneAttr = _homePhoneAttr;
	}

	public void set_inactive(Integer _inactive) {
		this._inactive = _inactive;
	}

	public void set_jobTitleAttr(String _jobTitleAttr) {
		this._jobTitleAttr = _jobTitleAttr;
	}

	public void set_lastNameAttr(String _lastNameAttr) {
		this._lastNameAttr = _lastNameAttr;
	}

	public void set_ldapBaseUrl(String _ldapBaseUrl) {
		this._ldapBaseUrl = _ldapBaseUrl;
	}

	public void set_ldapDomainName(String _ldapDomainName) {
		this._ldapDomainName = _ldapDomainName;
	}

	public void set_ldapGroupMemberAttr(String _ldapGroupMemberAttr) {
		this._ldapGroupMemberAttr = _ldapGroupMemberAttr;
	}

	public void set_ldapGroupNamingAttr(String _ldapGroupNamingAttr) {
		this._ldapGroupNamingAttr = _ldapGroupNamingAttr;
	}

	public void set_ldapGroupObjectClass(String _ldapGroupObjectClass) {
		this._ldapGroupObjectClass = _ldapGroupObjectClass;
	}

	public void set_ldapImportType(String _ldapImportType) {
		this._ldapImportType = _ldapImportType;
	}

	public void set_ldapSearchBase(String _ldapSearchBase) {
		this._ldapSearchBase = _ldapSearchBase;
	}

	public void set_ldapServerType(Integer _ldapServerType) {
		this._ldapServerType = _ldapServerType;
	}

	public void set_ldapUser(String _ldapUser) {
		this._ldapUser = _ldapUser;
	}

	public void set_ldapUserFilter(String _ldapUserFilter) {
		this._ldapUserFilter = _ldapUserFilter;
	}

	public void set_ldapUserObjectClass(String _ldapUserObjectClass) {
		this._ldapUserObjectClass = _ldapUserObjectClass;
	}

	public void set_ldapUserPwd(String _ldapUserPwd) {
		this._ldapUserPwd = _ldapUserPwd;
	}

	public void set_middleNameAttr(String _middleNameAttr) {
		this._middleNameAttr = _middleNameAttr;
	}

	public void set_mobilePhoneAttr(String _mobilePhoneAttr) {
		this._mobilePhoneAttr = _mobilePhoneAttr;
	}

	public void set_officeAttr(String _officeAttr) {
		this._officeAttr = _officeAttr;
	}

	public void set_stateAttr(String _stateAttr) {
		this._stateAttr = _stateAttr;
	}

	public void set_tenant(String _tenant) {
		this._tenant = _tenant;
	}

	public void set_userNameAttr(String _userNameAttr) {
		this._userNameAttr = _userNameAttr;
	}

	public void set_workPhoneAttr(String _workPhoneAttr) {
		this._workPhoneAttr = _workPhoneAttr;
	}

	public void set_zipCodeAttr(String _zipCodeAttr) {
		this._zipCodeAttr = _zipCodeAttr;
	}
}
