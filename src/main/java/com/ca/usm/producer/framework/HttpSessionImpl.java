/*
 * Holds one in-memory servlet session: named attributes in a concurrent map, validity and newness
 * flags, and creation and access times. Attribute reads and writes throw IllegalStateException
 * unless setValid(true) has been called, and so do the creation-time, max-interval and newness
 * queries. setAttribute and removeAttribute run under one reentrant write lock and notify
 * HttpSessionBindingListener values as they are bound and unbound. expire removes every attribute
 * through removeAttribute before marking the session invalid, while recycle resets state without
 * notifying listeners.
 */
package com.ca.usm.producer.framework;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class HttpSessionImpl implements HttpSession {

	/**
	 * ConcurrentHashMap rejects null keys and values. With a null value, setAttribute only removes
	 * and unbinds the old value.
	 */
	private final Map attributes = new ConcurrentHashMap();

	/**
	 * Only the write lock is used. Attribute reads take no lock and rely on the map's own
	 * concurrency.
	 */
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    	/**
    	 * Reentrant, so setAttribute can call removeAttribute while already holding it.
    	 */
    	private Lock writeLock = readWriteLock.writeLock();
      

      /**
       * Zero until setCreationTime is called. The access times below are initialised from it, so
       * they also start at zero.
       */
      private long creationTime = 0L;
      private String id = null;
      private static final String info = "HttpSessionImpl/1.0";
      private long lastAccessedTime = creationTime;
      /**
       * -1 by default; this class stores the value but never expires the session on its own.
       */
      private int maxInactiveInterval = -1;
      private boolean isNew = true;
      private boolean isValid = false;
      /**
       * Shared by all sessions and created on the first getSessionContext call.
       */
      private static HttpSessionContext sessionContext = null;
      private long thisAccessedTime = creationTime;

      public void setCreationTime(long time){
        // Both access times are reset to the creation time, so the next access() makes
        // getLastAccessedTime equal to it.
        creationTime = time;
        thisAccessedTime = creationTime;
        lastAccessedTime = creationTime;
      }


      public String getId(){

            return id;

      }

      public void setId(String id){

            this.id = id;

      }

      public String getInfo(){

        return info;

      }


      public long getLastAccessedTime(){

        // This is the access before the latest one, as shifted by access().
        return lastAccessedTime;

      }
      
      public long getLatestAccessedTime() {
    	  return thisAccessedTime;
      }


      public int getMaxInactiveInterval(){

        if(!isValid()){

              throw new IllegalStateException
                ("HttpSessionImpl.getMaxInactiveInterval");

        }

        return maxInactiveInterval;

      }


      public void setMaxInactiveInterval(int interval){

         this.maxInactiveInterval = interval;

      }

      public HttpSession getSession(){

              return (this);

      }
      
   
      public void access(){
    	    // Example: after setCreationTime(100) and accesses at 200 and 300, the last accessed
    	    // time is 200 and the latest is 300.
    	    lastAccessedTime = thisAccessedTime;
    	    thisAccessedTime = System.currentTimeMillis();
	        isNew = false;
      }

      public void expire(){

            // Names are copied first, so the removals run over a fixed list rather than over the
            // live key view they change.
            Vector results = new Vector();
            Enumeration attrs = getAttributeNames();
            while (attrs.hasMoreElements()) {
               String attr = (String) attrs.nextElement();
               results.addElement(attr);
            }
            Enumeration names = results.elements();
            while (names.hasMoreElements()) {
               String name = (String) names.nextElement();
               removeAttribute(name);
            }

            // The session is marked invalid only after the removals, because removeAttribute
            // throws on an invalid session.
            setValid(false);

      }

      public void recycle(){

             // The map is cleared directly, so listener values get no valueUnbound call, unlike
             // with expire.
             attributes.clear();
             creationTime = 0L;
             id = null;
             lastAccessedTime = 0L;
             maxInactiveInterval = -1;
             isNew = true;
             isValid = false;

      }

      boolean isValid(){

           return isValid;

      }

      void setNew(boolean isNew){

           this.isNew = isNew;

      }

      public void setValid(boolean isValid){

           this.isValid = isValid;

      }

      public long getCreationTime(){

          if(!isValid()){

              throw new IllegalStateException
                ("HttpSessionImp.getCreationTime");

          }
          else

             	   return creationTime;

       }


      public HttpSessionContext getSessionContext(){

      	// The class lock makes concurrent first calls create only one shared context.
      	synchronized (HttpSessionImpl.class) {
      	if (sessionContext == null)
            	sessionContext = new SessionContextImpl();

      	return (sessionContext);
      	}

      }


      public Object getAttribute(String name)throws IllegalStateException{

         if (!isValid()) {
            throw new IllegalStateException
              ("HttpSessionImp.getAttribute");
         }

         // A name with nothing stored gives null.
         return (attributes.get(name));

      }

      public Enumeration getAttributeNames(){

          if (!isValid()) {
            throw new IllegalStateException
              ("HttpSessionImpl.getAttributeNames");
         }

         return (Collections.enumeration(attributes.keySet()));

      }

      public Object getValue(String name){

        return (getAttribute(name));
      }


      public String[] getValueNames(){

      	  if (!isValid()) {
             throw new IllegalStateException
               ("HttpSessionImpl.getValueNames");
          }

          Vector results = new Vector();
          Enumeration attrs = getAttributeNames();
          while (attrs.hasMoreElements()) {
             String attr = (String) attrs.nextElement();
             results.addElement(attr);
          }


          String names[] = new String[results.size()];

          for(int i=0; i<names.length; i++){

                 names[i] = (String)results.elementAt(i);
          }

        return names;

      }

      public void invalidate(){

           if (!isValid()) {
            throw new IllegalStateException
              ("HttpSessionImpl.invalidate");
           }
          // A second invalidate throws, because expire leaves the session invalid.
          expire();

      }


      public boolean isNew(){

         if (!isValid()) {
            throw new IllegalStateException
              ("HttpSessionImpl.isNew");
         }

        return (isNew);
      }


      public void putValue(String name, Object value){

         setAttribute(name, value);
      }


      public void removeAttribute(String name){

           if (!isValid()) {
                  throw new IllegalStateException
                                ("HttpSessionImpl.removeAttribute");
          }

          try {
              writeLock.lock();
              Object object = attributes.get(name);
              // A name with nothing stored means no change and no event.
              if (object == null) {
                  return;
              }
              attributes.remove(name);
              // The entry is removed before valueUnbound runs, so the listener no longer finds
              // itself under this name.
              if (object instanceof HttpSessionBindingListener) {
                  HttpSessionBindingEvent event =
                            new HttpSessionBindingEvent(this, name);
                  ((HttpSessionBindingListener) object).valueUnbound(event);
              }
          } finally {
              writeLock.unlock();
          }
      }


      public void removeValue(String name){

            removeAttribute(name);
      }


      public void setAttribute(String name, Object value){

           if (!isValid()) {
                  throw new IllegalStateException
                                ("HttpSessionImpl.setAttribute");
              }

              try {
                  writeLock.lock();
                  // Any old value is removed first and gets its valueUnbound call. Setting the
                  // same listener again therefore gives valueUnbound and then valueBound.
                  removeAttribute(name);
                  if (value == null) {
                      return;
                  }
                  attributes.put(name, value);
                  // valueBound runs after the put, so the listener can already see itself in the
                  // session.
                  if (value instanceof HttpSessionBindingListener) {
                      HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name);
                      ((HttpSessionBindingListener) value).valueBound(event);
                  }
              } finally {
                  writeLock.unlock();
              }        
      }

	public ServletContext getServletContext() {
		return null;
	}
}
