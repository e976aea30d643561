/*
 * Sends HTTP POST, GET and PUT requests to paths under one base endpoint and returns each response
 * body as a UTF-8 string. The verb methods build a request and pass it with a header map to
 * executeRequest, which applies the headers, runs the request on the instance's single HttpClient,
 * records the status and reads the body through getConvertedString. statusCode and statusMessage
 * are overwritten by each request, so their getters describe only the most recent one.
 * restAPILogin and logoff are empty-body POSTs that catch their own exceptions.
 */
package com.ca.usm.integration.caf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class SimpleRestOperations {

    private static final Log log = LogFactory.getLog(SimpleRestOperations.class);

    String endpoint = null;
    String statusMessage = null;
    /**
     * Stays -1 until a request gets a response.
     */
    int statusCode = -1;
    
    HttpClient client = new DefaultHttpClient();

    public SimpleRestOperations(String restEndpoint) {
        endpoint = restEndpoint;
    }
    
    /**
     * The token is the raw body of the POST response; on an exception the exception message is
     * returned instead, so a caller cannot tell a token from an error by type alone.
     */
    public String restAPILogin(String path) {
        String loginToken = "";
        HashMap<String, String> headers = new HashMap<String,String>();
        
        try {
            loginToken = postMethod(path, "", headers);
            return loginToken;
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            return (e.getMessage());
        }
    }
    
    public String postMethod(String path,String payload,HashMap<String,String> headers) throws Exception {

        String responseString = null;
        // path is appended directly to the endpoint, so one of them must supply the separating
        // slash.
        HttpPost request = new HttpPost(this.endpoint + path);
        request.setEntity(new ByteArrayEntity(payload.getBytes("UTF8")));
        // The caller's header map is changed and keeps the referer entry after the call.
        headers.put("referer", "caf_client");
        responseString = executeRequest(request,headers);
        log.debug("responseString: " + responseString);
        return responseString;

    }

    public String getMethod(String path, String payload,HashMap<String,String> headers)  throws Exception {

        String responseString = null;

        HttpGet request = new HttpGet(this.endpoint + path);
        // The payload is only logged; the GET is sent with no body.
        log.debug("payload: " + payload);
        responseString = executeRequest(request, headers);
        log.debug("responseString: " + responseString);
        return responseString;
    }

    public String putMethod(String path, String payload,HashMap<String,String> headers) throws Exception {

        String responseString = null;
        HttpPut request = new HttpPut(this.endpoint + path);
        request.setEntity(new ByteArrayEntity(payload.getBytes("UTF8")));
        headers.put("referer", "caf_client");
        responseString = executeRequest(request,headers);
        log.debug("responseString: " + responseString);
        return responseString;
    }

    private String executeRequest(HttpRequestBase requestBase,HashMap<String,String> headers) throws Exception {

        String responseString = "";
        
        if (headers != null){
            Set<Map.Entry<String, String>> set = headers.entrySet();
            Iterator<Map.Entry<String, String>> it = set.iterator();

            while(it.hasNext()){
                Map.Entry<String, String> entry = it.next();
                log.debug("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                // setHeader replaces any header of the same name already on the request.
                requestBase.setHeader(entry.getKey(), entry.getValue());
           }
        }
        
        HttpResponse response = client.execute(requestBase);

        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
            log.debug(statusCode);
            statusMessage = response.getStatusLine().toString();
            log.debug("StatusMessage " + statusMessage);
            if (response.getEntity() != null) {
                responseString = getConvertedString(response.getEntity().getContent());
            }
            // The connection is released only after the body has been read into a string.
            requestBase.releaseConnection();
        }

        return responseString;
    }

    public int getStatusCode() {
    	log.debug("StatusCode: " + statusCode);
		return statusCode;
	}

	public String getStatusMessage() {
		log.debug("StatusMessage: " + statusMessage);
		return statusMessage;
	}
	
    /**
     * Copies the stream into memory in 8192-byte chunks, then decodes it as UTF-8; a read failure
     * is logged and yields null.
     */
    private String getConvertedString(InputStream ResultString){
        String ConvertedString = null;
        try{
            int read = 0;
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream respBody = new ByteArrayOutputStream();
            while ((read = ResultString.read(buffer)) != -1) {
                respBody.write(buffer, 0, read);
            }

            ConvertedString = respBody.toString("UTF-8");
            log.debug(ConvertedString);
            ResultString.close();
        }catch (Exception e){
            log.error(e.toString());
            e.printStackTrace();
        }
        return ConvertedString;
    }
    
    /**
     * Any failure is logged and not rethrown, and the response body is discarded.
     */
    public void logoff(String path) {
        HashMap<String, String> headers = new HashMap<String,String>();
        
        try {
        	 postMethod(path, "", headers);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return;

    }
}
