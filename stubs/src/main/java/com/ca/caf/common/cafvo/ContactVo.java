// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "contact", namespace = "com.ca.caf.common.cafvo")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContactVo {

	private OrganizationVo adminOrganization;
	private String alias;
	private String alternatePhoneNumber;
	private String comments;
	private ResourceCostCenterVo costCenter;
	private ResourceDepartmentVo department;
	private String emailAddress;
	private String faxNumber;
	private String firstName;
	@XmlAttribute
	private String id;
	private Integer inactive;
	private JobTitleVo jobTitle;
	private String lastName;
	private LocationVo location;
	private CasmLogicalRoleVo logicalRole;
	private CasmVo logicalTenant;
	private String middleName;
	private String mobilePhoneNumber;
	private OrganizationVo organization;
	private String pagerEmailAddress;
	private String pagerNumber;
	private String password;
	private String primaryPhoneNumber;
	private ContactVo supervisor;
	private String userId;

	public void setAdminOrganization(OrganizationVo adminOrganization) {
		this.adminOrganization = adminOrganization;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setAlternatePhoneNumber(String alternatePhoneNumber) {
		this.alternatePhoneNumber = alternatePhoneNumber;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setCostCenter(ResourceCostCenterVo costCenter) {
		this.costCenter = costCenter;
	}

	public void setDepartment(ResourceDepartmentVo department) {
		this.department = department;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInactive(Integer inactive) {
		this.inactive = inactive;
	}

	public void setJobTitle(JobTitleVo jobTitle) {
		this.jobTitle = jobTitle;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLocation(LocationVo location) {
		this.location = location;
	}

	public void setLogicalRole(CasmLogicalRoleVo logicalRole) {
		this.logicalRole = logicalRole;
	}

	public void setLogicalTenant(CasmVo logicalTenant) {
		this.logicalTenant = logicalTenant;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public void setOrganization(OrganizationVo organization) {
		this.organization = organization;
	}

	public void setPagerEmailAddress(String pagerEmailAddress) {
		this.pagerEmailAddress = pagerEmailAddress;
	}

	public void setPagerNumber(String pagerNumber) {
		this.pagerNumber = pagerNumber;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPrimaryPhoneNumber(String primaryPhoneNumber) {
		this.primaryPhoneNumber = primaryPhoneNumber;
	}

	public void setSupervisor(ContactVo supervisor) {
		this.supervisor = supervisor;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
