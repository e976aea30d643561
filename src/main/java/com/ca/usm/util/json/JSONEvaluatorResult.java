/*
 * Wraps the raw value returned by JSONEvaluator and converts it on demand to a string or a Java
 * map.
 */
package com.ca.usm.util.json;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

public class JSONEvaluatorResult {
    
        private Object result;

        public JSONEvaluatorResult() {
        }
        public JSONEvaluatorResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
        
        /**
         * A null result gives an empty string; otherwise Rhino's JavaScript ToString rules apply,
         * so the number 3.0 becomes "3".
         */
        public String getResultAsString(){
            String strResult = "";
            if(result != null){
                strResult = Context.toString(result);
            }
            return strResult;
        }
        
        /**
         * Gives an empty map when the result is null or not a NativeObject, such as a string or
         * number; otherwise copies the object's properties, with integer keys turned into strings.
         */
        public Map<String, Object> getResultAsMap(){
            Map<String, Object> mapResult = new HashMap<String, Object>();
            
            if(result != null){
                JSONEvaluator jsE = new JSONEvaluator();
                if(result instanceof NativeObject){
                    mapResult = jsE.jsObjectToJavaMap((NativeObject)result);
                }
            }
            return mapResult;
        }
        
    }
