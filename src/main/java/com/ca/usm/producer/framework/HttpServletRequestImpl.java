/*
 * Stands in for a servlet request built from a Properties object, so request-processing code can
 * run without a container. Parameters are read from that Properties object, and attributes live in
 * a private Hashtable. A single HttpSessionImpl is created lazily by getSession(true) and then
 * kept. The locale comes from the "locale" property, while most other request details are fixed
 * constants, null or -1, and the method is always GET. WPFFramework builds one of these for each
 * processRequest call.
 */
package com.ca.usm.producer.framework;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

public class HttpServletRequestImpl implements HttpServletRequest {

      /**
       * getPathTranslated returns this, and nothing here changes it after construction, so it is
       * always "/".
       */
      private String path = "/";
      /**
       * Parameter source. The constructor replaces this default with the caller's object by plain
       * assignment, so later changes to that object show through here.
       */
      private Properties requestProps = new Properties();
      /**
       * Hashtable rejects null names and values, so setAttribute with a null value, or any
       * attribute call with a null name, throws NullPointerException instead of removing.
       */
      private Hashtable<String, Object> requestAttrs = new Hashtable<String, Object>();
      /**
       * Held for the life of this request; stays null until getSession(true) is called.
       */
      private HttpSessionImpl m_httpSession = null;


      public HttpServletRequestImpl(Properties request){

        requestProps = request;

      }    
      

      public String getPathTranslated(){

        return path;

      }


      public String getPathInfo(){

      	return "";

      }

    public String getParameter(String name) {

		/*
		 * Handle special cases.
		 */
		if (name != null) {
			// Any capitalisation of "user-Agent" gives "Java" without consulting the properties,
			// which matches getHeader.
			if (name.equalsIgnoreCase("user-Agent")) return "Java";
		}
		// getProperty returns only String values, so a name whose stored value is not a String,
		// such as the Vector stored under "Args", reads as absent here.
		String value = requestProps.getProperty(name);
		// A missing name gives the empty string rather than null, so callers cannot tell a missing
		// parameter from an empty one.
		if (value == null) return "";
		return value;
      }

      public BufferedReader getReader() throws IOException {
	    return null;
      }


      public Enumeration<String> getParameterNames(){

        // Lists the property keys, including keys whose values are not Strings.
        return (Enumeration<String>)(requestProps.propertyNames());

      }

      public String[] getParameterValues(String name){
    	// A String value, such as "domain", is returned as a one-element array. Otherwise the
    	// value stored under this name must be a Vector or absent.
    	Object value = requestProps.get(name);
    	// This uses get rather than getProperty, so non-String values such as a Vector are
    	// visible.
    	if (value instanceof String) return new String[] { (String) value };
    	Vector<?> Args = (Vector<?>) value;
    	if (Args != null) {
    		// A Vector value under any name is converted.
    		int size = Args.size();
    		String[] args = new String[size];
    		for (int i=0; i<size;i++) {
    			// Every element must be a String; any other element type throws
    			// ClassCastException.
    			String element = (String) Args.get(i);
    			args[i] = element;
    		}
    		return args;
		}

    	// A missing name gives null here, unlike getParameter, which gives the empty string.
    	return null;
      }

      public Object getAttribute(String name){

        return requestAttrs.get(name);

      }


      public void setAttribute(String name, Object value){

        requestAttrs.put(name, value);

      }


      public Enumeration<String> getAttributeNames(){

         return requestAttrs.keys();

      }


      public void removeAttribute(String name){

         requestAttrs.remove(name);

      }


      public String getRealPath(String path){

        return "";

      }

      /**
       * Returns the held session. A new, valid one is created only when none is held and create
       * is true; otherwise null is returned when none is held.
       */
      public HttpSession getSession(boolean create){
		// The session is created at most once. Later calls return the same object whatever create
		// is.
		if (m_httpSession == null && create) {
			m_httpSession = new HttpSessionImpl();
			// A new HttpSessionImpl starts invalid, and its attribute methods throw
			// IllegalStateException until it is marked valid.
			m_httpSession.setValid(true);
		}
		

        if(create){

          return m_httpSession;

        }
        else

            return m_httpSession;

      }


      /**
       * Returns null until getSession(true) has been called at least once.
       */
      public HttpSession getSession(){

        return m_httpSession;

      }



      public String getContentType(){

        return null;

      }

      public String getProtocol(){

        return "none";
     }


      public String getScheme(){

        return "none";


      }

      public String getServerName(){

        return null;

      }

      public String getRemoteAddr(){

        return null;

      }

      public String getRemoteHost(){

        return null;

      }

      public String getCharacterEncoding(){

         return null;

      }


      public void setCharacterEncoding(String  enc){

      }

      public String getMethod(){
           // Every request reports GET.
           return "GET";
      }


      public String getRequestURI(){

         return null;

      }


      public String getServletPath(){

         return null;

      }


     public String getQueryString(){

        return null;
     }


     public String getRemoteUser(){

        return null;

    }

      public String getAuthType(){

        return null;

      }

      public String getHeader(String name){

        // Every header name gives "Java", so a user-agent lookup through headers agrees with
        // getParameter.
        return "Java";

      }

      public String getRequestedSessionId(){

          return null;

      }

      public String getContextPath(){

          return null;

      }

      public int getIntHeader(String name){

        return -1;

      }

      public int getServerPort(){

         return -1;

      }
 
      public int getContentLength(){

         return -1;

      }


      public long getDateHeader(String name){

           return -1;

      }


   public Map<String,String[]> getParameterMap() {
	   // Returns null; parameters are reachable only through getParameter, getParameterNames and
	   // getParameterValues.
	   return null;
	}

	public StringBuffer getRequestURL() {
	    return null;
	}
   public boolean isRequestedSessionIdValid(){

         return false;

   }
   public boolean isRequestedSessionIdFromCookie(){

           return false;

     }

   public boolean isRequestedSessionIdFromURL(){

           return false;

      }

   public boolean isSecure(){
           return false;
      }


   public boolean isUserInRole(String role){

           return false;

      }

   public boolean isRequestedSessionIdFromUrl(){

               return false;

      }

   public Enumeration<Locale> getLocales(){

      // An empty enumeration rather than null, so callers can iterate without a null check.
      return (new Vector<Locale>()).elements();

   }

   public Enumeration<String> getHeaders(String name){

         return ( (Enumeration<String>)(null) );

   }

   public Enumeration<String> getHeaderNames(){

           return ( (Enumeration<String>)(null) );

   }



  public ServletInputStream getInputStream() throws IOException{

               return null;

     }


  public RequestDispatcher getRequestDispatcher(String path){

                 return null;
     }


  public Principal getUserPrincipal(){

                  return null;
  }



  public Cookie[] getCookies(){

              return null;

  }



  public Locale getLocale(){
	  // Without a "locale" property the result is null, not a default locale. The value must be a
	  // String, or getProperty treats it as absent.
	  if(requestProps.getProperty("locale") != null) {
		  // The value is split on underscores into language, country and variant. For example,
		  // "fr_CA" gives a locale with language "fr" and country "CA".
		  String[] parts = requestProps.getProperty("locale").split("_", 3);
		  // The split limit of 3 keeps any further underscores in the variant, so "de_DE_a_b"
		  // gives variant "a_b". A value without underscores gives a language-only locale.
		  Locale locale = parts.length > 2 ? new Locale(parts[0], parts[1], parts[2])
				  : parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		  return locale;
	  }
	  else {
		  return null;
	  }

  }

	public int getLocalPort() {
		return -1;
	}

	public int getRemotePort() {
		return -1;
	}

	public String getLocalAddr() {
		return null;
	}

	public String getLocalName() {
		return null;
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> arg0)
			throws IOException, ServletException {
		return null;
	}

	public void login(String arg0, String arg1) throws ServletException {
		return;
	}

	public void logout() throws ServletException {
		return;
	}

	public Collection<Part> getParts() throws IOException, ServletException {
		return null;
	}

	public Part getPart(String arg0) throws IOException, ServletException {
		return null;
	}

	public AsyncContext startAsync() throws IllegalStateException {
		return null;
	}

	public AsyncContext startAsync(ServletRequest arg0, ServletResponse arg1)
			throws IllegalStateException {
		return null;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public ServletContext getServletContext() {
		return null;
	}

	public DispatcherType getDispatcherType() {
		return null;
	}

	public long getContentLengthLong() {
		// Unlike getContentLength, which gives -1, this gives 0.
		return 0;
	}

	public AsyncContext getAsyncContext() {
		return null;
	}

	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	public String changeSessionId() {
		return null;
	}
}
