/*
 * Detects HTML-like tags in text and applies per-node rules from HTMLValidationRule.properties.
 * Validator.validateContent reads the node's _VTYPE setting and calls one of the handlers here. A
 * whitelist needs every tag found to be listed, a blacklist rejects input containing a listed tag,
 * ALL accepts anything, and NONE accepts only text with no tag. validate applies the NONE rule.
 */
package com.ca.usm.validator;

import com.ca.usm.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HtmlValidator extends Validator{
	
	protected static HtmlValidator validator = null;
	/**
	 * Matches '<', one or more letters, then whitespace, '>' or '/'. So "<b>" and "<img src" count
	 * as tags, while "a < b" and "<1>" do not.
	 */
	private static final String HTML_PATTERN = "<([a-zA-Z]+)[\\s>/]";
	private static final Log logger = LogFactory.getLog(HtmlValidator.class);
	
	protected HtmlValidator(){
		super("/view/webapps/usm/config/HTMLValidationRule.properties");
	}

	@Override
	public boolean validate(Object input) {
		return handleNoneValidationType(input, "");
	}
	
	/* (non-Javadoc)
	 * @see com.ca.usm.validator.Validator#validateContent(java.lang.Object, java.lang.String)
	 */
	@Override
	public boolean validateContent(Object input, String nodeName) {
		return super.validateContent(input, nodeName);
	}
	
	public static Validator getInstance() {
		return Validator.getInstance(HtmlValidator.class);
	}

	@Override
	protected boolean handleWhiteListValidationType(Object toValidate, String nodeName) {
		boolean validInput = true;
		// Uppercased because getValidationList uppercases list entries, so comparisons ignore
		// case.
		String input = String.valueOf(toValidate).toUpperCase();
		Set<String> toValidateList = extractHtmlTags(input);
		logger.debug("HTML tags in given inputs: " + toValidate);
		if (toValidateList.size() > 0) {
			Collection whiteList = getValidationList(nodeName + Validator.WHITE_LIST_KEY);
			if (logger.isDebugEnabled()) logger.debug("White listed HTML tags for node '" + nodeName + "' : " + toValidate);
			// Input with no tags is accepted; otherwise a node with no whitelist rejects it.
			validInput = whiteList != null && whiteList.containsAll(toValidateList);
		}
		return validInput;
	}
	
	@Override
	protected boolean handleBlackListValidationType(Object toValidate, String nodeName) {
		boolean validInput = true;

		String input = String.valueOf(toValidate).toUpperCase();
		// checking for HTML content
		if (isHTMLContent(input)) {
			Collection blackList = getValidationList(nodeName + Validator.BLACK_LIST_KEY);
			if (logger.isDebugEnabled()) logger.debug("Black listed HTML tags for node '" + nodeName + "' : " + toValidate);
			if (blackList != null) for (Object blTag : blackList) {
				// A plain substring test: with blacklist entry SCRIPT, "<script src=x>" becomes
				// "<SCRIPT SRC=X>" and is rejected.
				if (input.contains("<" + blTag)) {
					validInput = false;
					break;
				}
			}
		}
		return validInput;
	}
	
	@Override
	protected boolean handleAllValidationType(Object input, String nodeName) {
		// Do nothing
		return true;
	}

	@Override
	protected boolean handleNoneValidationType(Object input, String nodeName) {
		// True only when no tag pattern is found anywhere in the input.
		return !isHTMLContent(String.valueOf(input));
	}
	
	protected Set<String> extractHtmlTags(String input) {
		Set<String> tagList = null;
		if (input != null)
			tagList = Util.tokenizeAsSet(input, HTML_PATTERN);
		return tagList;
	}
	
	protected boolean isHTMLContent(String input) {
		return Util.isPatternMatch(input, HTML_PATTERN);
	}

}
