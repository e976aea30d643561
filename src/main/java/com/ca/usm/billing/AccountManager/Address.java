package com.ca.usm.billing.AccountManager;

/**
 * Address class
 *
 */
public class Address {
	//        Primary Attributes
	private String m_name = ""; //- first and last name
	/**
	 * Every field starts as "" so getters return an empty string until set. Setters store their
	 * argument as given, so a null stays null.
	 */
	private String m_address1 = "";
	private String m_address2 = "";
	private String m_city = "";
	private String m_zip = "";
	private String m_state = "";
	private String m_country = "";

	//        Secondary Attributes
	private String m_email = "";             // user's email address
	private String m_fax = "";               // fax number
	private String m_phone = "";             // phone number
	private String m_website = "";           // website address

	private String m_subject = "";
	private String m_id = "";
	/**
	 * Line separator placed between fields by toString.
	 */
	private static final String m_sep = "\n"; 

	//
    //  setters
	//
	/**
	 * Set ID
	 * @param strName
	 */
	public void setID(String strName) { m_id = strName; }

	/**
	 * Set Subject
	 * @param strName
	 */
    public void setSubject(String strName) { m_subject = strName; }

    /**
     * Set Name
     * @param str
     */
	public void setName(String str) { m_name = str; }

	/**
	 * Set Address1
	 * @param str
	 */
	public void setAddress1(String str) { m_address1 = str; }

	/**
	 * Set Address2
	 * @param str
	 */
	public void setAddress2(String str) { m_address2 = str; }

	/**
	 * Set City
	 * @param str
	 */
	public void setCity(String str) { m_city = str; }

	/**
	 * Set Zip code
	 * @param str
	 */
	public void setZip(String str) { m_zip = str; }

	/**
	 * Set State
	 * @param str
	 */
	public void setState(String str) { m_state = str; }

	/**
	 * Set Country
	 * @param str
	 */
	public void setCountry(String str) { m_country = str; }

	/**
	 * Set Email
	 * @param str
	 */
	public void setEmail(String str) { m_email = str; }

	/**
	 * Set Fax
	 * @param str
	 */
	public void setFax(String str) { m_fax = str; }

	/**
	 * Set Phone
	 * @param str
	 */
	public void setPhone(String str) { m_phone = str; }

	/**
	 * Set Website
	 * @param str
	 */
	public void setWebsite(String str) { m_website = str; }

    //
    //  getters
    //
	/**
     * Get ID
     * @return String
     */
	public String getID() { return m_id; }

	/**
	 * Gets Subject
	 * @return String
	 */
	public String getSubject() 	{  return m_subject; }

	/**
	 * Gets Name
	 * @return String
	 */
	public String getName() {     return m_name; }

	/**
	 * Gets Address1
	 * @return String
	 */
	public String getAddress1() { return m_address1; }

	/**
	 * Gets Address2
	 * @return String
	 */
	public String getAddress2() { return m_address2; }

	/**
	 * Get City
	 * @return String
	 */
	public String getCity() { return m_city; }

	/**
	 * Gets Zip code
	 * @return String
	 */
	public String getZip() { return m_zip; }

	/**
	 * Gets State
	 * @return String
	 */
	public String getState() { return m_state; }

	/**
	 * Gets Country
	 * @return String
	 */
	public String getCountry() { return m_country; }

	/**
	 * Gets Email
	 * @return String
	 */
	public String getEmail() { return m_email; }

	/**
	 * Gets FAX
	 * @return String
	 */
	public String getFax() { return m_fax; }

	/**
	 * Gets Phone
	 * @return String
	 */
	public String getPhone() { return m_phone; }

	/**
	 * Gets Website
	 * @return String
	 */
	public String getWebsite() { return m_website; }

	/**
	 * Converts to string
	 */
	@Override
	public String toString() {
		// Fields are written in a fixed order: id, name, address1, address2, city,
		// "state<TAB>zip", country, email, fax. Phone, website and subject are left out. An empty
		// field still produces its own line, so positions never shift. For example, state "NY" and
		// zip "10001" give the line "NY\t10001". A null field prints as "null".
		return m_id+m_sep+m_name+m_sep+m_address1+m_sep+m_address2+m_sep+m_city+m_sep+ m_state+"\t"+m_zip+m_sep+m_country+m_sep+m_email+m_sep+m_fax;
	}
}
