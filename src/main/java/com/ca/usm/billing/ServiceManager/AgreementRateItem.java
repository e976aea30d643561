/*
 * Defines a billing rate item tied to an SLA agreement, whose agreement ID, charge flag and
 * show-details flag are stored in generic fields of the underlying record. importData resolves a
 * package name (and optional domain) to an SLA instance ID, and getExportValues looks that
 * instance up again to write the domain and name back out. Invoice methods use these flags for the
 * quantity and line text, and prePersist refuses to save without an agreement ID. Run on a thread,
 * the item waits a minute and then sends a connect and a contract notification to the SLA engine
 * over a socket.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.sla.SLAInstance;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgreementRateItem extends ChargeableAssocRateItem implements Runnable
{

    private static final Log log = LogFactory.getLog(AgreementRateItem.class);

    private static String m_cmdConnect = "CONNECT";	// connect command
    private static String m_cmdNotify = "CNTNOTIFY";    // notify command

	private String	m_contractID = null; 
	private String	m_host = null; 
	private int 	m_port = -1;

    /**
     *  Default constructor
     */
    public AgreementRateItem()
    {
        super(5);
    }
	
    /**
     *  Returns list of field names for this object
     */
    public java.util.Vector<String> getExportFields()
    {
        java.util.Vector<String> fields = super.getExportFields();
        fields.addElement("charge_for_sla");
        fields.addElement("sla_package_domain");
        fields.addElement("sla_package_name");
		fields.addElement("show_agreement_details");
        return fields;
    }
    /**
     *  Returns  object attribute values as a vector
     */
    public java.util.Vector<Object> getExportValues() throws Exception
    {
        java.util.Vector<Object> values = super.getExportValues();
        values.addElement(chargeForSLA() ? "1" : "0");
        // If the SLA lookup fails, empty values are added for the remaining fields.
        int count = values.size();
        try
        {
            SLAInstance slaObj = SLAInstance.getSLAInstancebyID(Integer.parseInt(getAgreementID()));
            String pkgDomain = slaObj.getTenantID();
            if (pkgDomain == null)
            {
                pkgDomain = "";
            }
            values.addElement(pkgDomain);
            values.addElement(slaObj.getDescription());
            values.addElement(getShowAgreementDetails() ? "1" : "0");
        } catch (Exception e)
        {
            log.error("AGRI0003", e);
            while (values.size() < count + 3)
                values.addElement("");
        }

        return values;
    }
    /**
     *  Imports data into this rate item
     */
    public void importData(Properties data) throws Exception
    {
        super.importData(data);
        // Only the exact string "1" enables charging; a missing or any other value gives false.
        setChargeForSLA(data.getProperty("charge_for_sla", "0").equals("1"));
        String domain = data.getProperty("sla_package_domain", "");
        String cValue = data.getProperty("sla_package_name");
        if (cValue == null || cValue.length() == 0)
            throw new InvalidObjectException("rate_item/sla_package_name not defined");

        try
        {
			CommonDB db = CommonDB.getDB();
            // escape quotes so the package name cannot alter the query
            String strQuery = "description = '" + cValue.replace("'", "''") + "'";
            java.util.Iterator<?> iter = db.queryObjects("usm_sla_instance", strQuery);

            // This exception is raised inside the try, so it is caught below and logged as a
            // warning rather than reaching the caller; the agreement ID then stays unset and
            // prePersist rejects the item.
            if (iter == null || iter.hasNext() == false)
                throw new InvalidObjectException("SLA package not found: " + cValue);
            while (iter != null && iter.hasNext())
            {
                DBObject obj = (DBObject) iter.next();

                // Use a package that matches the name and the domain if specified.
                String pkgDomain = obj.getString("tenant_id");
                // A row whose tenant is null, or any row when no domain was given, matches; with
                // several matches the last one iterated wins.
                if (pkgDomain == null || domain.length() == 0 || domain.equals(pkgDomain))
                    setAgreementID(obj.getString("sla_instance_id"));
            }
			iter = null;
			// Reached only when the lookup succeeded, so a failed lookup leaves the show-details
			// flag unchanged.
			setShowAgreementDetails(data.getProperty("show_agreement_details", "0").equals("1"));
        } catch (Exception e)
        {
            log.warn("AGRI0004", e);
        }
    }

    public void setChargeForSLA(boolean chargeForSLA)
    {
        put("enum_8", chargeForSLA ? 1 : 0);
    }

    public boolean chargeForSLA()
    {
        // Any non-zero stored value counts as charged, unlike getShowAgreementDetails, which
        // accepts only 1.
        return (getInteger("enum_8") != 0);
    }

    public void setAgreementID(String agreementID)
    {
        put("text_2", agreementID);
    }

    public String getAgreementID()
    {
        return getString("text_2");
    }
	
	public void setShowAgreementDetails(boolean show)
	{
		put("enum_12", show ? 1: 0);
	}

	public boolean getShowAgreementDetails()
	{
		int show = getInteger("enum_12");
		if(show == 1)
			return true;
		return false;
	}

    /**
     * Runs before persisting; an item whose import never resolved a package is stopped here.
     */
    protected IDataObject prePersist() throws Exception
    {
        String agreementID = getAgreementID();
        if (agreementID == null || agreementID.length() == 0)
            throw new InvalidObjectException(
                    "You cannot pesist this object, the agreement ID has not been set.");
        return (super.prePersist());
    }

    /**
     *  Returns appropriate order line description text.
     *  @param	info		information about the associated subscription
     */
    public String getInvoiceText(ISubscriptionInfo info) throws Exception
    {
        // With details shown, item text "Gold" and subscription text_4 "Plan A" give "Gold - Plan
        // A"; with empty item text the result is just the text_4 value.
        String text = getItemText();
		if(getShowAgreementDetails())
		{
			SubscriptionDetails sd = info.getSubscriptionDetails();
			String atext = "";
			if(sd != null)
				atext = sd.getString("text_4");
			if(text.length() > 0)
			{
	            if (atext != null && atext.length() > 0)
					text += " - " + atext;
			}
			else 
				text = atext;
		}	
		
        return text;
    }

    /**
     *  Returns 1 if the agreement is charged for, otherwise 0.
     */
    public double getInvoiceQuantity(ISubscriptionInfo info) throws Exception
    {
        if (this.chargeForSLA())
        {
            log.debug("Agreement item is to be charged for.");
            return 1;
        } else
        {
            log.debug("Agreement item is not to be charged for.");
            return 0;
        }
    }

    public Object getTierValue(ISubscriptionInfo info)
    {
        return (getAgreementID());
    }

    public String getContractID(ISubscriptionInfo info)
    {
        return (info.getSubscriptionDetails().getText1());
    }

    public void setContractID(ISubscriptionInfo info, String ID)
    {
        info.getSubscriptionDetails().setText1(ID);
    }

    public void setSLAPackageName(ISubscriptionInfo info, String name)
    {
        info.getSubscriptionDetails().setText2(name);
    }

    /**
     *  Subscribe method.
     */
    public boolean subscribe(ISubscriptionInfo info) throws Exception
    {
        if (BillingManager.isSLAInstalled() == false)
        {
            log.debug("iCan Assure not installed");
            return false;
		}
        if (super.subscribe(info) == false)
            return (false);

        SubscriptionDetails sd = info.getSubscriptionDetails();
        sd.setSubscriptionType(2);

        return (true);
    }

    /**
     * notifies SLA engine about the contract
     */
    @Override
    public void run()
    {
        Socket		sock = null;

        try
        {
			int n = 0;
			byte[] buf = new byte[26];			// 26 byte header
			for(n = 0; n < buf.length; n ++)
				buf[n] = 0;
			// The engine is contacted only after a fixed one-minute delay, which blocks the
			// running thread.
			Thread.sleep(60 * 1000);
			log.debug("Signal SLA Engine: " + m_host + ":" + m_port + " for " + m_contractID);
			sock = new Socket(m_host, m_port);
			OutputStream os = sock.getOutputStream();
			// The connect message, carrying this machine's host name, is sent before the notify
			// message that carries the contract ID.
			sendSignal(os, buf, m_cmdConnect, Util.getHostName()); 
			sendSignal(os, buf, m_cmdNotify, m_contractID);
			// Reads at most 26 bytes of reply into the header buffer, which is no longer needed
			// for sending.
			sock.getInputStream().read(buf);				// read the engine's response
			sock.close();
		}
		catch(Exception ex)
		{
			log.error("AGRI0000", ex);
		}
		finally
		{
			if (sock != null)
			{
				try { sock.close(); } catch (Exception e) { }
			}
		}
	}

    /**
     * Each message is a 26-byte header whose start is overwritten by the event name, followed by
     * the message bytes and a zero terminator. For "CONNECT" (7 bytes), the name is written, then
     * header bytes 7 to 25.
     */
    private void sendSignal(OutputStream os, byte[] buf, String event, String msg) throws Exception
    {
		int		dataSize = 0;

		// header: event name, padding, data size (incl. terminator) in bytes 20-21
		dataSize = msg.length() + 1;
		buf[21] = (byte)dataSize;
		buf[20] = (byte)(dataSize >> 8);
		os.write(event.getBytes());
		os.write(buf, event.length(), buf.length - event.length());
		os.write(msg.getBytes());
		os.write(0);
		os.flush();
    }

}
