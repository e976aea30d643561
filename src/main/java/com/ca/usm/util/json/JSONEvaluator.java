package com.ca.usm.util.json;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates JavaScript expressions with Rhino against a JSON text bound to the variable "_".
 * Subclasses can add script through getHelperJSMethods() and getSOFunction().
 */
public class JSONEvaluator {

    private static final Log log = LogFactory.getLog(JSONEvaluator.class);
    
    /**
     * Creates a new session
     * @return
     */
    public JSONEvaluatorSession getNewSession() {
        // Context.enter() binds the context to the current thread, so the session must be used and
        // closed on that same thread.
        Context context = Context.enter();
        Scriptable scope = context.initSafeStandardObjects(null);
        return new JSONEvaluatorSession(context, scope);
    }

    /**
     * Closes session that is used to evaluate Javascript statements
     * @param session
     */
    public void closeSession(JSONEvaluatorSession session) {
        session.close();
    }

    /**
     * Evaluate the javascript expression in the json object. 
     * Creates a new session, evaluates and closes the session
     * @param jsonObj
     * @param expression
     * @return 
     */
    public JSONEvaluatorResult evalExpression(String jsonObj, String expression) {
        JSONEvaluatorSession session = getNewSession();
        JSONEvaluatorResult result = null;
        try {
            // A row of -1 means no row, so getSOFunction() output is not appended.
            result = evalExpressionObj(session, jsonObj, expression, -1);
        } finally {
            // Closing in finally pairs every enter() with an exit(), even when evaluation throws.
            closeSession(session);
        }
        return result;
    }

    
    /**
     * Evaluate the javascript expression in the json object using specified session
     * @param session
     * @param jsonObj
     * @param expression
     * @param row
     * @return 
     */
    public JSONEvaluatorResult evalExpressionObj(JSONEvaluatorSession session, String jsonObj, String expression, int row) {
        Object result = null;

        try {
            int trimmedLength = expression.trim().length();
            //support for $( ....) expressions used in GUI
            if (trimmedLength > 0) {
                // Turns "$(expr)" into "(expr)", e.g. "$(_.a)" becomes "(_.a)". An expression
                // containing a semicolon keeps its "$".
                if (expression.matches("\\$\\([^;]+\\)")) {
                    expression = expression.substring(1);
                }
            }

            // The JSON text is inserted as is, so it must be a valid JavaScript expression. The
            // expression runs later through jsEE, so it sees "_" and the helpers defined in this
            // scope.
            StringBuilder jsCode = new StringBuilder("var _ = ");
            jsCode.append(jsonObj);
            jsCode.append(";\n");
            jsCode.append("function jsEE(e) {return eval(e);}\n");
            // Replaces Array.prototype.indexOf in this scope with a version that compares using
            // strict equality.
            jsCode.append("Array.prototype.indexOf = function(elt) { var len = this.length; var i = 0;  for (; i < len; i++) { if (this[i] === elt) return i; } return -1; };");    
            //append all JS helper methods
            jsCode.append(getHelperJSMethods());
            
            if(row != -1){
                jsCode.append(getSOFunction(row));
            }

            // The value of this script is overwritten below. It is run only to define "_" and the
            // functions in the scope.
            result = session.context.evaluateString(session.scope, jsCode.toString(), "<cmd>", 1, null);

            Object fObj = session.scope.get("jsEE", session.scope);
            Object functionArgs[] = {expression};
            Function f = (Function) fObj;
            result = f.call(session.context, session.scope, session.scope, functionArgs);
        } catch (JavaScriptException e) {
            log.error("Error while evaluating expression: " + expression + " in context: " + jsonObj, e);
            result = null;
        }
        return new JSONEvaluatorResult(result);
    }

        /**
     * Returns a Map for given JS object 
     * @param jsObj
     * @return
     */
    public Map<String, Object> jsObjectToJavaMap(NativeObject jsObj) {
        Map<String, Object> resultMap = new HashMap<>();

        String key = "";
        Object value = null;
        // Integer ids are array indices and become string keys, so index 0 and property "0" share
        // a key. Any other id type is rejected.
        for (Object id : jsObj.getIds()) {
            if (id instanceof String) {
                key = (String) id;
                value = jsObj.get(key, jsObj);
            } else if (id instanceof Integer) {
                key = id.toString();
                value = jsObj.get(((Integer) id).intValue(), jsObj);
            } else {
                throw new IllegalArgumentException();
            }

            resultMap.put(key, value);
        }
        return resultMap;
    }
    
    //method can be overriden if needed by subclasses
    /**
     * Returns Java string representation of methods needed to support helpful methods. 
     * @return
     */
    protected String getHelperJSMethods(){
        return "";
    }
    
    protected String getSOFunction(int row){
        return "";
    }
      
}
