package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.StatementEngine.Statement;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the invoice text to a file in the configured fax location.
 */
public class Fax extends CInvoiceMethod
{

	private static final Log log = LogFactory.getLog(Fax.class);

	/**
	 * Writes the invoice to a file named after the statement label.
	 * 
	 * @return the file name
	 */
	@Override
	public String sendInvoice(
			BillingAccount billingAccount,
			Statement statement,
			String sendStr,
			String invoiceOutputType)
	{
		String domain = null;
		String fileName = null;
		try
		{
			log.trace("Writing to file...");

			// Get the location to write the file
			domain = BillingManager.getDomain();
			BillingConfig bc = new BillingConfig();
			BillingConfigObject bcObj =
				bc.getBillingConfigObject(domain, "statementengine", "invoice_loc_fax");
			String location = bcObj.getValue();

			//replace %USM_HOME% with $USM_HOME
			if(location.startsWith("%USM_HOME%"))
			{
				// substring(10) drops the 10-character token. If usm.home is unset, the prefix
				// becomes empty.
				location = System.getProperty("usm.home","").toString()+location.substring(10);
			}
			//replace %ACC_HOME% with $USM_HOME/accounting
			else if(location.startsWith("%ACC_HOME%"))
			{
				location = System.getProperty("usm.home","")+"/accounting"+location.substring(10);
			}

			// Remove illegal characters from labels and put it in filename
			String stmtLabel = statement.getStatementLabel();
			// '.', ':' and ' ' become '_', so a label "acct:12" gives the file name
			// "acct_12.<type>".
			stmtLabel = stmtLabel.replace('.', '_');
			stmtLabel = stmtLabel.replace(':', '_');
			stmtLabel = stmtLabel.replace(' ', '_');
			fileName = location
				+ File.separatorChar	//Calculates "/" or "\"
				+ stmtLabel
				+ "."
				+ invoiceOutputType;
			
			log.debug("File:" + fileName);

			// Writes the Invoice to the file specified by the fileName
			writeToFile(fileName, sendStr);
		}
		catch (Exception ex)
		{
			log.error("Error Sending Invoice to fax.", ex);
			fileName = null;
		}
		// The name of the written file, or null when the invoice was not written.
		return fileName;
	}

}
