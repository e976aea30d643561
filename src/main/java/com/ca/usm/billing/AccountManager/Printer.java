package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.StatementEngine.Statement;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Printer extends CInvoiceMethod {
  private static final Log log = LogFactory.getLog(Printer.class);
  /**
   * This method is to send the invoice to some location to print. The invoice
   * is written to a file named after the statement label with the invoice
   * output type as extension, in the configured printer invoice location.
   * @param billingAccount BillingAccount
   * @param statement Statement
   * @param sendStr String content written to the file
   * @param invoiceOutputType String
   * @return String
   */
  @Override
  public String sendInvoice(BillingAccount billingAccount, Statement statement,
                            String sendStr, String invoiceOutputType) {
    String domain = null;
    String fileName = null;
    try {
      log.trace("Writing to file...");
      domain = BillingManager.getDomain();
      BillingConfig bc = new BillingConfig();

      // Extract key, sub key attributes and get respective values.
      BillingConfigObject bcObj = bc.getBillingConfigObject(domain,
          "statementengine",
          "invoice_loc_printer");
      String location = bcObj.getValue();

      // If the path is predefined with %USM_HOME% or %ACC_HOME%, then replace the
      // variable with the respective paths from the system properties.
      if (location.startsWith("%USM_HOME%")) {
        location = System.getProperty("usm.home", "").toString() +
            location.substring(10);
      } else if (location.startsWith("%ACC_HOME%")) {
        location = System.getProperty("usm.home", "") + "/accounting" +
            location.substring(10);
      }

      // Append the statement label and file extension and save the file.
      String stmtLabel  = statement.getStatementLabel();
      stmtLabel = stmtLabel.replace('.','_');
      stmtLabel = stmtLabel.replace(':','_');
      stmtLabel = stmtLabel.replace(' ','_');
      fileName = location + File.separatorChar + stmtLabel +
          "." + invoiceOutputType;
      log.debug("\tFile:" + fileName);
      writeToFile(fileName, sendStr);
    } catch (Exception ex) {
      // Errors are only logged. The return value is null.
      log.error("Error Sending Invoice to Printer.", ex);
      fileName = null;
    }
    // Return the location of the saved invoice file.
    return (fileName);
  }
}
