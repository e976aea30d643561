package com.ca.usm.ruleEngine.action;

import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.receiver.RuleActionParameterHelper;
import com.ca.usm.util.Trace;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShellAction implements IRuleAction {
    private static final Log log = LogFactory.getLog(ShellAction.class);

    IRuleEngine eng;
    String cmd;
    boolean m_sync = true;

    public ShellAction(String cmd) {
        this.cmd = cmd;
    }

    /**
     * Registers the rule engine.
     * @param eng the rule engine.
     */
    @Override
    public void setEngine(IRuleEngine eng) {
        this.eng = eng;
    }

    /**
     * Set execution mode, where,
     * icexecmode = 0 means the command execution is asynchronous,
     * any other value keeps it synchronous
     * @param name "icexecmode"
     * @param value Actual action execution mode
     */
    @Override
    public void setProperty(String name, String value) {
    	/**
    	 * execution mode 0 means asynchronous, by default
    	 * it is synchronous
    	 */
    	if (name != null && name.equals("icexecmode")) {
    		// Only "icexecmode"="0" changes the mode. Any other name or value is ignored, so once
    		// asynchronous, the action never returns to synchronous.
    		if (value != null && value.equals("0"))
    			m_sync = false;
    	}
    }

    /**
     * Writes the message to the specified log file.
     * @param level the log level.
     * @param msg the message.
     */
    void log(int level, String msg) {
        Trace.trace(log, level, "", msg);
    }

    /**
     * Executes shell command.
     * <p>Execution is synchronous or asynchronous depending on the execution mode from action properties.
     * @param params the action properties.
     */
    @Override
    public void run(Properties params) throws Exception {
        // Replace params
        String cmdex = RuleActionParameterHelper.replaceTokens(cmd, params);
        // The whole-string replacement is used only for logging. The executed arguments are built
        // below.
        log.debug(cmdex);
        log(4, cmdex); // status log

        // Split the command template into arguments first, so that each
        // replaced value stays within the argument it appears in.
        StringTokenizer st = new StringTokenizer(cmd);
        // The template is tokenized on whitespace before substitution, so a substituted value
        // containing spaces stays one argument. Starting a process from an array runs no shell.
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            cmdarray[i] = RuleActionParameterHelper.replaceTokens(st.nextToken(), params);
        }

        Process proc = new ProcessBuilder(cmdarray).redirectErrorStream(true).start();

        // For trying real concurrency as well as to capture the result of
        // the command execution, get the return feed back the process
        // through InputStreamReader and further capture the process result
        // through BufferedReader.
        InputStreamReader isr = new InputStreamReader(proc.getInputStream());
        BufferedReader reader = new BufferedReader(isr);

        try {
            // Read the process until the end
            String line;
            // This loop runs in both modes, so run returns only after the process closes its output.
            // Asynchronous mode only skips waiting for the exit code.
            while ((line = reader.readLine()) != null) {
                log(4, line);
            }
        } finally {
            reader.close();
            proc.getOutputStream().close();
            proc.getErrorStream().close();
        }

        if (m_sync) {
            // Get the process exit value
            try {
                proc.waitFor();
                log(4, "Exit code:" + proc.exitValue());
            } catch (InterruptedException i) {
                // An interrupt while waiting is logged as TIMED_OUT and is not rethrown.
                log(4, "Exit code:TIMED_OUT");
                Thread.currentThread().interrupt();
            }
        } else {
            log(4, "Exit code:ASYNCHRONOUS");
        }
    }
}
