/*
 * Singleton that builds a rule action from a type name and an input string. Type matching ignores
 * case, and the known types are JAVA, SHELL, EMAIL, HTTP_POST and HTTP_GET. Any other type is
 * logged and yields null. Each created action gets a new RuleEngine plus action_id and icaction
 * properties. These are set after the type-specific setup, so they replace any same-named value.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.ruleEngine.RuleEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IRuleActionFactory {

	private static final Log log = LogFactory
			.getLog(IRuleActionFactory.class);

	private static IRuleActionFactory instance = new IRuleActionFactory();

	private IRuleActionFactory() {

	}

	public static IRuleActionFactory getInstance() {
		return instance;
	}

	public IRuleAction getAction(String type, String input, String id,
			String execmode) {
		IRuleAction action = null;
		// An empty type or input returns null before any type is checked.
		if (type.length() == 0 || input.length() == 0)
			return action; // empty action
		if (type.equalsIgnoreCase("JAVA")) {
			action = createJavaAction(input, id);
		} else if (type.equalsIgnoreCase("SHELL")) {
			action = createShellAction(input, execmode);
		} else if (type.equalsIgnoreCase("EMAIL")) {
			action = createEmailAction(input);
		} else if (type.equalsIgnoreCase("HTTP_POST")) {
			action = new HTTPAction(input, "POST");
		}
		else if (type.equalsIgnoreCase("HTTP_GET")) {
			action = new HTTPAction(input, "GET");
		} else {
			log.error("Unknown action type:" + type);
		}
		if (action != null) {
			action.setEngine(new RuleEngine());
			action.setProperty("action_id", id);
			action.setProperty("icaction", input);
		}
		return action;

	}

	private IRuleAction createJavaAction(String input, String id) {
		// Splits only on commas not preceded by a backslash, so "\," stays inside a token.
		String commaSepExpr = "(?<!\\\\)" + ",";

		// Example: "pkg.MyAction,a=1, b = x\,y" gives class pkg.MyAction with a="1" and b="x,y".
		// Tokens with no '=' or starting with '=' are skipped.
		String[] tokens = input.split(commaSepExpr);
		IRuleAction action = null;
		try {
			// A failure to load, instantiate or cast the class is logged and leaves the action
			// null, so getAction returns null.
			action = (IRuleAction) Class.forName(tokens[0]).newInstance();
		} catch (InstantiationException e) {
			log.error("Error creating Java action for id:" + id, e);
		} catch (IllegalAccessException e) {
			log.error("Error creating Java action for id:" + id, e);
		} catch (ClassNotFoundException e) {
			log.error("Error creating Java action for id:" + id, e);
		} catch (ClassCastException e) {
			log.error("Error creating Java action for id:" + id, e);
		}

		if (action != null) {
			for (int i = 1; i < tokens.length; ++i) {
				String param = tokens[i];
				int n = param.indexOf("=");
				if (n > 0) {
					String value = param.substring(n + 1).trim()
							.replace("\\,", ",");
					action.setProperty(param.substring(0, n).trim(), value);
				}
			}
		}
		return action;

	}

	/**
	 * Cuts fixed-width pieces from the input and skips its first six characters. The from part is
	 * optional, but the subject and msgbody markers must both appear, in that order, or substring
	 * throws.
	 */
	private IRuleAction createEmailAction(String input) {
		IRuleAction action = new emailAction();
		int n1 = input.indexOf(",from=");
		int n2 = input.indexOf(",subject=");
		int n3 = input.indexOf(",msgbody=");
		if (n1 == -1)
			n1 = n2;
		action.setProperty("email", input.substring(6, n1));
		if (n1 != n2) {
			// Adding 6 and 9 skips the ",from=" and ",subject=" markers themselves.
			action.setProperty("from", input.substring(n1 + 6, n2));
		}
		action.setProperty("subject", input.substring(n2 + 9, n3));
		action.setProperty("msgbody", input.substring(n3 + 9));
		return action;
	}

	private IRuleAction createShellAction(String input, String execmode) {
		IRuleAction action = new ShellAction(input);
		action.setProperty("icexecmode", execmode);
		return action;
	}

}
