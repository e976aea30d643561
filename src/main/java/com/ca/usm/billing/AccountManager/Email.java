/*
 * Delivers billing statements and invoice histories by email. Each send first writes the rendered
 * content to a file in a configured directory, then reads the sender, recipients, subject, body
 * and delivery mode from the statementengine billing configuration of the current domain and hands
 * the message to EmailSender. Subjects and bodies may hold $table.column$ placeholders that
 * parseString fills from the statement, billing account or invoice history, formatting dates with
 * the service provider time zone and date format cached by getSPTimeZone. Initialize should run
 * before sending so the static server URL used in View Invoice links is set. Send failures surface
 * as SendException, while file-writing failures are only logged.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.StatementEngine.InvoiceHistory;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.util.Util;
import com.ca.usm.util.mail.Attachment;
import com.ca.usm.util.mail.EmailMessage;
import com.ca.usm.util.mail.EmailSender;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.mail.MessagingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * <p>The Email Class extends the CInvoiceMethod Class.  This class is responsible for handling
 * the details involved in invoicing billing accounts.</p>
 *
 */
public class Email extends CInvoiceMethod {
	
    private static final Log log = LogFactory.getLog(Email.class);
	/**
	 * Shared by every instance and set by Initialize; while it is null, the links built by the
	 * send methods get an empty href.
	 */
	private static String m_url = null;
	/**
	 * This field and m_sTz are filled lazily by getSPTimeZone and reused afterwards; parseString
	 * uses both to format date values.
	 */
	private String m_dtFormat = null;
	private TimeZone m_sTz = null;
	
    /**
	 * Parse a string.  The delimitor is in the 2nd argument, the replacement values are in the 3rd.
	 * During processing, any text bounded by the delimitor will be searched for in the replacement values.
	 * If found, the value replaces the delmitor and search text.  Currently, expressions do not nest.
     * @param delim the delmitor token
     * @param strToParse the input string
     * @param replaceValues the replace values
     * @return the modified string
     */
     private String parseString(String delim, String strToParse, Properties replaceValues) {
          // With returnDelims set to true, the delimiter comes back as its own token, so "Hi
          // $t.c$!" with "$" gives the tokens "Hi ", "$", "t.c", "$" and "!".
          StringTokenizer st = new StringTokenizer(strToParse,delim,true);
          String s = "";
          // Loaded before parsing so any date placeholder can be formatted; the call does nothing
          // once both values are cached.
          getSPTimeZone();

          try {
               while (st.hasMoreElements()) {
                    String sVal = st.nextToken();
                    if (sVal.equals(delim)) {
                         sVal = st.nextToken();
                         // The text before the first dot names an entry in replaceValues and the
                         // rest is the column read from it; a token with no dot, or one starting
                         // with a dot, is copied without its delimiters.
                         int iPos = sVal.indexOf(".");
                         if (iPos>0) {
                              String sTblName = sVal.substring(0,iPos);
                              String sColName = sVal.substring(iPos+1);
                              Object sVal1 = null;
                              IDataObject domainObj = (IDataObject)replaceValues.get(sTblName);
                              // A missing entry or a null column value leaves sVal1 null, and the
                              // placeholder text is then written back without its delimiters, so
                              // $t.c$ becomes t.c.
                              if (domainObj!=null) sVal1 = domainObj.get(sColName);
                              // Dates are converted to CADate, set to the cached time zone and
                              // rendered with the cached format.
                              if (sVal1!=null && sVal1 instanceof wv.Date) {
                            	  CADate dt = CADate.convert((wv.Date)sVal1);
                            	  dt.setTimeZone(m_sTz);
                            	  sVal1 = dt.toString(m_dtFormat);
                              }
                              s = s + (sVal1==null?sVal:sVal1);
                         } else {
                              s = s + sVal;
                         }
                         // go past the delimiter
                         sVal = st.nextToken();
                    } else {
                         s = s + sVal;
                    }
               }
          } catch (NoSuchElementException e) {
               // Raised when the string ends right after an opening delimiter or a placeholder has
               // no closing delimiter; the text built so far is returned and the rest of the
               // string is dropped.
               log.error("There is a mismatch in the deliminators  specified in the subject",e);
          } catch (Exception e1) {
               // Any other failure, such as a replaceValues entry that is not an IDataObject, is
               // logged and likewise returns the partial result.
               log.error("Util0000",e1);
          }
          return s;
     }    

    private void getSPTimeZone() {
    	try {
    		// The lookup runs again whenever either value is still null, so an earlier attempt
    		// that failed is retried on the next call.
    		if (m_sTz==null || m_dtFormat==null) {
    			Tenant spObj = BillingManager.getServiceProvider();
    			String userID = "spadmin"; 
    			// The time zone comes from the fixed user id spadmin, while the date format comes
    			// from the service provider tenant.
    			m_sTz = ContactHelper.getUser(userID).getTimeZone();
				m_dtFormat = spObj.getDateFormat();
				
				if(null == m_dtFormat)
				{
					m_dtFormat = "MM/dd/yyyy HH:mm:ss";
				}
				
				// Short date patterns are widened to two-digit day and month with a time of day
				// appended, so d-M-yyyy becomes dd-MM-yyyy HH:mm:ss; a null or unrecognised
				// pattern falls back to MM/dd/yyyy HH:mm:ss.
				if (m_dtFormat.equals("M/d/yyyy")) {
					m_dtFormat = "MM/dd/yyyy HH:mm:ss";
				} else if (m_dtFormat.equals("M-d-yyyy")) {
					m_dtFormat = "MM-dd-yyyy HH:mm:ss";
				} else if (m_dtFormat.equals("d/M/yyyy")) {
					m_dtFormat = "dd/MM/yyyy HH:mm:ss";
				} else if (m_dtFormat.equals("d-M-yyyy")) {
					m_dtFormat = "dd-MM-yyyy HH:mm:ss";
				} else if (m_dtFormat.equals("yyyy/M/d")) {
					m_dtFormat = "yyyy/MM/dd HH:mm:ss";
				} else if (m_dtFormat.equals("yyyy-M-d")) {
					m_dtFormat = "yyyy-MM-dd HH:mm:ss";
				} else {
					m_dtFormat = "MM/dd/yyyy HH:mm:ss";
				}   			
    		}
    	} catch (Exception e) {
    		// Errors are only logged, and any field left unset stays null until a later call
    		// retries.
    		log.error("Error Getting timezone and date format", e);
    	}
    }

	/**
	 * Must call super, then loads the time zone, date format and server URL
	 */	
    public void Initialize(DBObject pObj) throws AcctPluginInitializationException {
        // The base class is initialised first; a failed URL lookup below is logged and not
        // rethrown, so initialisation still succeeds with m_url unchanged.
        super.Initialize(pObj);
        log.debug("Initializing Email plugin... ");
        getSPTimeZone();
    	try {
    		m_url = Util.getServerURL();
    		log.debug("URL="+m_url);
    	}  catch (Exception e) {
    		log.error("Error Getting URL parameters from icSystemInstall: ", e);
    	}
    }
	/**
	 * Must call super, then release any unneeded stuff here
	 */	
    public void Uninitialize() throws AcctPluginUnInitializationException {
        super.Uninitialize();
    }
	/**
	 * Sends the invoice to the given billing account.  
	 * @param billingAccount the billing account 
	 * @param statement the statement object
	 * @param sendStr the string to send
     * @param sInvoiveOutputType detemines the type of file to create
	 */
    public String sendInvoice(BillingAccount billingAccount, Statement statement, String sendStr, String sInvoiveOutputType) throws SendException {
    	// Delegates with empty URL arguments; the five-argument version builds its own arguments
    	// whenever it falls back to a link.
    	return sendInvoice(billingAccount,statement,sendStr,"",sInvoiveOutputType);
    }
    
    /**
     * Returns the path of the saved invoice file. Any delivery error, including the SendExceptions
     * thrown below, is rethrown as a new SendException that carries only the message.
     */
    public String sendInvoice(BillingAccount billingAccount, Statement statement, String sendStr, String urlArguments, String sInvoiveOutputType) throws SendException {
        String sFileName = null;
        String sDomain = null;
        BillingConfig bc = new BillingConfig();
        // Saving runs in its own try block, so a failure here is only logged; if it happens before
        // the domain or file name is set, the checks below turn it into a SendException.
        try {
            // write the invoice to file
        	/**
        	 * invoice_loc_email
        	 */
            log.trace("Writing Invoice to file...");
            sDomain = BillingManager.getDomain();
            BillingConfigObject bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_loc_email");
            String sLocation = bcObj.getValue();
            
            // The placeholder is ten characters long, so substring(10) keeps the rest of the path:
            // %USM_HOME%/inv with usm.home set to /opt/usm gives /opt/usm/inv, and %ACC_HOME% adds
            // /accounting in between.
            if (sLocation.startsWith("%USM_HOME%")) {
                sLocation = System.getProperty("usm.home","") + sLocation.substring(10);
            } else if (sLocation.startsWith("%ACC_HOME%")) {
                sLocation = System.getProperty("usm.home", "") + "/accounting" + sLocation.substring(10);
            }
            
            String sStmtLabel = statement.getStatementLabel();
            // Dots, colons and spaces in the label become underscores, so a label such as Stmt 1.2
            // gives Stmt_1_2 before the output type is added as the extension.
            sStmtLabel = sStmtLabel.replace('.','_');
            sStmtLabel = sStmtLabel.replace(':','_');
            sStmtLabel = sStmtLabel.replace(' ','_');
            sFileName = sLocation+File.separatorChar+sStmtLabel+"."+sInvoiveOutputType;
            log.debug("File:"+sFileName);
            writeToFile(sFileName,sendStr);
        } catch (Exception e) {
            log.error("Error Saving Invoice to disk for emailing.",e);
        }
        try {
            // now build the email let's see if we can send this thing...
            if (sDomain==null) throw new SendException("Service provider not set");
            if (sFileName==null) throw new SendException("Invoice was not saved to a file...");
            BillingConfigObject bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_generation_email_from");
            String sFrom = bcObj.getValue();
            // The configured value is either a keyword or the address itself: SP_EMAIL selects the
            // service provider's address and SYSTEM selects the address of the tenant that owns
            // the domain; a failed tenant lookup is only logged.
            if (sFrom.equalsIgnoreCase("SP_EMAIL")) {
                Tenant spObj = TenantHelper.getServiceProvider();
                sFrom = spObj.getEmail();
            } else if (sFrom.equalsIgnoreCase("SYSTEM")){
               try {
                   Tenant stObj = TenantHelper.getTenant(sDomain);
                   sFrom = stObj.getEmail();                   
               } catch (Exception ignore) {
            	   log.error("Email0000",ignore);
               }
            }
            // A null address is turned into an empty one so that the length check below rejects
            // both cases.
            if (sFrom==null) sFrom = "";
            if (sFrom.length()<=0) throw new SendException("From email address is null... cannot send notification...");
            
            bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_generation_email_to");
            String sTo = bcObj.getValue();
            // SYSTEM resolves the recipient from the billing account's notification settings;
            // lookup errors are swallowed without logging.
            if (sTo.equalsIgnoreCase("SYSTEM")) {
                // 1 means the statement notification goes to an account, otherwise to a tenant
                if (billingAccount.getNotifyStmtTo()==1) {
                    try {
                        Account obj = Account.getAccount(billingAccount.getNotifyStmtID());
                        sTo = obj.getEmail();
                    } catch (Exception ignore) {
                    }
                } else {
                    try {
                        Tenant obj = TenantHelper.getTenant(billingAccount.getNotifyStmtID());
                        sTo = obj.getEmail();
                    } catch (Exception ignore) {
                    }
                }
                if (sTo==null) sTo = "";
            }
            if (sTo.length()<=0) throw new SendException("To email address is null... cannot send notification...");
            
            bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_generation_email_cc");
            String sCC = bcObj.getValue();

            bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_generation_email_subject");
            String sSubject = bcObj.getValue();
            // Placeholders in the subject and body can use statements and billing_account as table
            // names, as in $billing_account.<column>$.
            Properties replaceVals = new Properties();
            replaceVals.put("statements",statement);
            replaceVals.put("billing_account",billingAccount);
            sSubject = parseString("$",sSubject,replaceVals);

            bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_generation_email_body_message");
            String sBodyMsg = bcObj.getValue();
            sBodyMsg = parseString("$",sBodyMsg,replaceVals);

            bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_generation_email_attachment_type");
            String sAttachmentType = bcObj.getValue();

            log.debug("Sending email: \nTo: "+sTo+"\nFrom: "+sFrom+" \ncc:"+sCC+" \nsubject:"+sSubject+" \nAttachmentType:"+sAttachmentType);

            EmailMessage.Builder emailBuilder = new EmailMessage.Builder()
            		.from(sFrom, "")
            		.to(sTo)
            		.cc(sCC)
            		.subject(sSubject);
            
            // The attachment type chooses one of three deliveries: the saved file attached, the
            // invoice text inlined after the body, or, for any other value, a link to view the
            // invoice on the server.
            if (sAttachmentType.equalsIgnoreCase("attachment")) {
                emailBuilder.attach(new Attachment(new File(sFileName), null));
                EmailSender.getInstance().sendEmail(emailBuilder.body(sBodyMsg).build());
            } else if (sAttachmentType.equalsIgnoreCase("inline")) {
            	// XML and CSV statements are sent as plain text.
            	
            	if ( sInvoiveOutputType.equalsIgnoreCase("xml") || sInvoiveOutputType.equalsIgnoreCase("csv") )
            		emailBuilder.mimeType("text/plain; charset=UTF-8");
            	
            	// A form-feed character (code 12) is placed between the configured message and the
            	// inlined invoice.
            	char ff = 12;
                // These two replacements strip a script wrapper around numbers in sendStr and keep
                // the number itself; the second also drops trailing zeros, so
                // <script>document.write(convertNumber("7.00",icqscale,icqminscale));</script>
                // leaves 7.
                sendStr = sendStr.replaceAll("<script>document.write\\(convertNumber\\(\"","");
                sendStr = sendStr.replaceAll("(\\.0+|0+)?\",icqscale,icqminscale\\)\\);</script>","");
                sBodyMsg = sBodyMsg + ff + "\n" + sendStr;
                EmailSender.getInstance().sendEmail(emailBuilder.body(sBodyMsg).build());
            } else {
                // The link target depends on the output type: xml and csv use nodes keyed by the
                // invoice history id, and any other type uses the statement details node keyed by
                // the statement id; any urlArguments passed in are replaced here.
                String statementID = String.valueOf(statement.getStatementID());
            	String invoiceHistoryID = String.valueOf(statement.getInvoiceHistoryID());
                String nspPath = null;
                if (sInvoiveOutputType.equalsIgnoreCase("xml")) {
                	String node = "icguinode.invoicebyxml";
                	urlArguments = "Node="+node+"&Args="+statement.getDomain()+"&Args="+invoiceHistoryID+"&Args="+sInvoiveOutputType;
                } else if (sInvoiveOutputType.equalsIgnoreCase("csv")) {
                	String node = "icguinode.invoicebycsv";
                	urlArguments = "Node="+node+"&Args="+statement.getDomain()+"&Args="+invoiceHistoryID+"&Args="+sInvoiveOutputType;
                } else {
                	String node = "icguinode.billingaccountstatementdetailsnolinksnoloc";
                	urlArguments = "Node="+node+"&domain="+statement.getDomain()+"&ObjectID="+statementID+"&NspPath="+nspPath;
                }
                String sUrl = "";
                // Without a server URL the href of the link is left empty.
                if (m_url!=null) sUrl = m_url + "?" + urlArguments;
                log.debug("URL="+sUrl);
                sBodyMsg = sBodyMsg + "\n" + "<a href=\"" + sUrl + "\">View Invoice</a>";
                EmailSender.getInstance().sendEmail(emailBuilder.body(sBodyMsg).build());
            }
        } catch (javax.mail.MessagingException e) {
            log.error("Error Sending Invoice to recipient of account: "+ billingAccount.getAccountLabel(),e);
            throw new SendException(e.getMessage());
        } catch (java.io.IOException e1) {
            log.error("Error Sending Invoice to recipient of account: "+ billingAccount.getAccountLabel(),e1);
            throw new SendException(e1.getMessage());
        } catch (Exception e2) {
            log.error("Error Sending Invoice to recipient of account: "+ billingAccount.getAccountLabel(),e2);
            throw new SendException(e2.getMessage());
        }        
        return sFileName;
    }
    
    /**
     * Sends a plain message: with no file the text becomes the body, otherwise the file is
     * attached in place of a body and sendStr is not used. Null addresses are rejected, and any
     * failure comes back as a SendException with the original message.
     */
    public void sendMail(String sFrom, String sTo, String sSubject, String sendStr, String sFileName)
		 throws SendException {
      
        try {
            // now build the email let's see if we can send this thing...
            if (sFrom==null||sTo==null) throw new SendException("The from or to email address is null");
            log.debug("Sending email \nTo: "+sTo+"\nFrom: "+sFrom);
            EmailMessage.Builder emailBuilder = new EmailMessage.Builder()
            		.from(sFrom, "")
            		.to(sTo)
            		.subject(sSubject);
            /**
             * Either attach the file or message body
             */
            if (sFileName==null) {
                EmailSender.getInstance().sendEmail(emailBuilder.body(sendStr).build());
            } else {
                File f = new File(sFileName);
                // The attachment is named after the subject plus the file's extension, so subject
                // Invoice with /tmp/a.pdf gives Invoice.pdf; a file name with no dot, or with a
                // dot only at the start, uses the subject alone.
                int iPos = sFileName.lastIndexOf(".");
                Attachment attach;
                if (iPos>0) {
                    attach = new Attachment(f, sSubject+sFileName.substring(iPos));                	
                } else {
                    attach = new Attachment(f, sSubject);
                }
                EmailSender.getInstance().sendEmail(emailBuilder.attach(attach).build());
            }
        } catch (javax.mail.MessagingException e) {
            log.error("Error Sending Invoice to: "+ sTo,e);
            throw new SendException(e.getMessage());
        } catch (java.io.IOException e1) {
            log.error("Error Sending Invoice to: "+ sTo,e1);
            throw new SendException(e1.getMessage());
        } catch (Exception e2) {
            log.error("Error Sending Invoice to: "+ sTo,e2);
            throw new SendException(e2.getMessage());
        }        
        return;
    }    


    public void sendInvoiceHistory(InvoiceHistory invHistory, String emailTo, String sendStr, String sInvoiceOutputType) 
    throws SendException {
    	// Delegates with empty URL arguments, so a link delivery from this overload points at the
    	// server URL followed only by a question mark.
    	sendInvoiceHistory(invHistory,emailTo,sendStr,"",sInvoiceOutputType);
    }
    
    /**
     * Works like sendInvoice, except that the file is named InvoiceHistory_<id>.<output type>, the
     * recipient comes from the caller rather than from configuration, and nothing is returned.
     */
    public void sendInvoiceHistory(InvoiceHistory invHistory, String emailTo, String sendStr, 
    		String urlArguments, String sInvoiceOutputType) throws SendException {
        String sFileName = null;
        String sDomain = null;
	    BillingConfig bc = new BillingConfig();
	    try {
            // write the invoice history to file
        	/**
        	 * invoice_loc_email
        	 */
            sDomain = BillingManager.getDomain();
            BillingConfigObject bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_loc_email");
            String sLocation = bcObj.getValue();
            
            if (sLocation.startsWith("%USM_HOME%")) {
                sLocation = System.getProperty("usm.home","") + sLocation.substring(10);
            } else if (sLocation.startsWith("%ACC_HOME%")) {
                sLocation = System.getProperty("usm.home", "") + "/accounting" + sLocation.substring(10);
            }
            
            int iInvID = invHistory.getInvoiceHistoryID();
            sFileName = sLocation+File.separatorChar+"InvoiceHistory_"+iInvID+"."+sInvoiceOutputType;
            log.debug("Writing Invoice to file: "+sFileName);
            writeToFile(sFileName,sendStr);
        } catch (Exception e) {
            log.error("Error Saving Invoice to disk for emailing.",e);
        }
        try {
	    	// Sender keywords are resolved as in sendInvoice, but SP_EMAIL is looked up through
	    	// BillingManager instead of TenantHelper.
	    	BillingConfigObject bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_history_email_from");
	        String sFrom = bcObj.getValue();
	        if (sFrom.equalsIgnoreCase("SP_EMAIL")) {
	            Tenant spObj = BillingManager.getServiceProvider();
	            sFrom = spObj.getEmail();
	        } else if (sFrom.equalsIgnoreCase("SYSTEM")){
	           try {
	               Tenant stObj = TenantHelper.getTenant(sDomain);
	               sFrom = stObj.getEmail();        	   
	           } catch (Exception ignore) {
	        	   log.error("Email0000",ignore);	        	   
	           }
	        }
	        if (sFrom==null) sFrom = "";
	        if (sFrom.length()<=0) throw new SendException("From email address is null... cannot send notification...");
	        
	        String sTo = emailTo;
	        // A null emailTo fails here with a NullPointerException, which the catch below turns
	        // into a SendException.
	        if (sTo.length()<=0) throw new SendException("To email address is null... cannot send notification...");
	        
	        bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_history_email_cc");
	        String sCC = bcObj.getValue();  
	        
	        bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_history_email_subject");
	        String sSubject = bcObj.getValue();
	        Properties replaceVals = new Properties();
	        // Only invoice_history is available as a placeholder table name here.
	        replaceVals.put("invoice_history",invHistory);
	        sSubject = parseString("$",sSubject,replaceVals);
	        
	        bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_history_email_body_message");
	        String sBodyMsg = bcObj.getValue();
	        sBodyMsg = parseString("$",sBodyMsg,replaceVals);
	        
	        bcObj = bc.getBillingConfigObject(sDomain,"statementengine","invoice_history_email_attachment_type");
	        String sAttachmentType = bcObj.getValue();
	        
	        log.debug("Sending email: \nTo: "+sTo+"\nFrom: "+sFrom+" \ncc:"+sCC+" \nsubject:"+sSubject+" \nAttachmentType:"+sAttachmentType);
        
	        EmailMessage.Builder emailBuilder = new EmailMessage.Builder()
            		.from(sFrom, "")
            		.to(sTo)
            		.cc(sCC)
            		.subject(sSubject);

            if (sAttachmentType.equalsIgnoreCase("attachment")) {
                emailBuilder.attach(new Attachment(new File(sFileName), null));
                EmailSender.getInstance().sendEmail(emailBuilder.body(sBodyMsg).build());
            } else if (sAttachmentType.equalsIgnoreCase("inline")) {
            	// XML and CSV invoice histories are sent as plain text.
            	
            	if ( sInvoiceOutputType.equalsIgnoreCase("xml") || sInvoiceOutputType.equalsIgnoreCase("csv") )
            		emailBuilder.mimeType("text/plain; charset=UTF-8");
            	
            	// Uses the same form-feed separator as sendInvoice, but the inlined text is
            	// appended as given, without the script wrappers being stripped.
            	char ff = 12;
                sBodyMsg = sBodyMsg + ff + "\n" + sendStr;
                EmailSender.getInstance().sendEmail(emailBuilder.body(sBodyMsg).build());
            } else {
            	String sUrl = "";
                // urlArguments is used exactly as passed in, whereas sendInvoice builds its own.
                if (m_url!=null) sUrl = m_url + "?" + urlArguments;
                log.debug("URL="+sUrl);
                sBodyMsg = sBodyMsg + "\n" + "<a href=\"" + sUrl + "\">View Invoice</a>";
                EmailSender.getInstance().sendEmail(emailBuilder.body(sBodyMsg).build());
            }
        } catch (javax.mail.MessagingException e) {
            log.error("Error Sending Invoice History ... ",e);
            throw new SendException(e.getMessage());
        } catch (java.io.IOException e1) {
            log.error("Error Sending Invoice History... ",e1);
            throw new SendException(e1.getMessage());
        } catch (Exception e2) {
            log.error("Error Sending Invoice History ... ",e2);
            throw new SendException(e2.getMessage());
        }        
    }

    
}
