/*
 * Empty HttpSessionContext: it finds no session by id and lists no ids. HttpSessionImpl hands out
 * one shared instance of it.
 */
package com.ca.usm.producer.framework;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

class SessionContextImpl implements HttpSessionContext {

      public HttpSession getSession(String sessionId){

        return null;

      }


     public Enumeration getIds(){

          Vector v = new Vector();

          return v.elements();

     }

}
