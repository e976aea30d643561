/*
 * Holds the Rhino context and global scope shared by the evaluations of one session.
 */
package com.ca.usm.util.json;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class JSONEvaluatorSession {

        Context context;
        Scriptable scope; // global scope for the context of this session

        public JSONEvaluatorSession(Context context, Scriptable scope) {
            this.context = context;
            this.scope = scope;
        }

        /**
         * Context.exit leaves the context entered on the current thread.
         */
        public void close() {
            Context.exit();
        }
    }
