/*
 * Sends one HTTP request per run to a URL template whose tokens are filled from the run
 * parameters. The whole expanded string, query included, is used as the request URL. For any
 * method other than GET, the part after the first '?' is also written as the body. The response
 * code is only logged, so run completes normally whatever status comes back.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.receiver.RuleActionParameterHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Requests the URL after token replacement. For methods other than GET, any query string is also written as the request body.
 */
public class HTTPAction implements IRuleAction {
	private static final Log log = LogFactory.getLog(HTTPAction.class);
    String url;
    String type;
    IRuleEngine eng;
    
    public HTTPAction(String url,String type){
    	this.url=url;
    	this.type=type;
    }
    @Override
    public void setEngine(IRuleEngine eng) {
            this.eng=eng;
    }

    @Override
    public void setProperty(String name, String value) {
            
    }

    @Override
    public void run(Properties params) throws Exception{
    	String cmd=RuleActionParameterHelper.replaceTokens(url, params);
    	int n=cmd.indexOf('?');
    	String addr=(n<0)?cmd:cmd.substring(0,n);
    	log.debug(addr);
    	log.debug(cmd);
		URL u=new URL(cmd);
		HttpURLConnection uc=(HttpURLConnection)u.openConnection();
		uc.setRequestMethod(type);
		// Connect and read each give up after 15 seconds.
		uc.setConnectTimeout(15000);
		uc.setReadTimeout(15000);
		uc.setDoInput(true);
		if(!"GET".equals(type)){
		uc.setDoOutput(true);
		OutputStream os=uc.getOutputStream();
		OutputStreamWriter osw=new OutputStreamWriter(os);
		osw.write((n<0)?"":cmd.substring(n+1));
		osw.close();
		os.flush();
		os.close();
		}
	
		int rc=-1;
		try{
			rc=uc.getResponseCode();
		}
		catch(FileNotFoundException fex){
			// A missing resource surfaces as FileNotFoundException and is recorded as 404. Other
			// I/O errors leave rc at -1.
			rc=404;
		}
		catch(IOException iex){
			log.debug("Response Message="+iex.getMessage());
		}
		finally{
			uc.disconnect();
		}
		log.debug("Response="+rc);
    }

}
