package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.StatementEngine.Statement;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CInvoiceMethod extends CAccountPlugin{
/* Log instance */
	private static final Log log = LogFactory.getLog(CInvoiceMethod.class);

	/**
	 * Send the invoice
	 * @param ba
	 * @param statement
	 * @param sendTo
	 * @param sendFormat
	 * @throws SendException
	 */
    public abstract String sendInvoice(BillingAccount ba,
    		Statement statement,
    		String sendTo,
    		String sendFormat) throws SendException;
    
    /**
     * Writes sendStr to fileName, creating missing parent directories first. An existing file is
     * overwritten, not appended to.
     */
    protected void writeToFile(String fileName, String sendStr) throws Exception{
    	log.debug("\tWriting to file:" + fileName);
        
    	// Use OutputStreamWriter to write statement for internationalization reason
    	OutputStreamWriter outStream = null;
    	
		FileOutputStream fout = null;
		BufferedOutputStream bufOutStream = null;
        try {
			// Get the system file encoding.
			String encoding =  System.getProperty("file.encoding");
        	// Get the file so we can create the pathname if it doesn't exist 
			File file = new File(fileName);
        	// Create the full path name if it doesn't already exist
        	File parent = file.getParentFile();
        	// If directory creation fails, opening the FileOutputStream below throws.
        	if (parent != null && !parent.exists()){
        		parent.mkdirs();
        	}
			fout = new FileOutputStream(fileName);
			bufOutStream = new BufferedOutputStream(fout);
			
			// With no file.encoding property, the writer uses the platform default charset.
			if (encoding == null) {
				outStream = new OutputStreamWriter(bufOutStream);
			} else {
				outStream = new OutputStreamWriter(bufOutStream, encoding);
			}
				
            if (outStream != null) {
            	log.debug("File being written in encoding: " + outStream.getEncoding());
                outStream.write(sendStr);
                outStream.flush();
                outStream.close();
            }
        } finally {
        	// Closing the writer also closes the buffered and file streams it wraps, so the later
        	// closes act on already closed streams.
        	if (outStream != null) {
        		outStream.close();
        		if (fout != null) {
        			fout.close();
        		}
        		if (bufOutStream != null) {
        			bufOutStream.close();
        		}
        	}
        }
    }
}
