package com.ca.usm.xmlt;

import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.cache.WebCacheVersionHandler;
import com.ca.usm.util.StringEncoder;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmltUtil {

    private static final Log log         = LogFactory
                                                 .getLog(XmltUtil.class);

    /** 
    * Function to Escape single quote and double quote characters.
    * All backslashes followed by quotes, single quotes and double quotes
    * will be escaped without leaving any.
    */
    public static String escapeQuotes(String s) {
        // Backslash-quote pairs are doubled first, then every quote gets escaped, so a quote that
        // was already escaped ends up escaped again. Example: \" becomes \\" after the first step
        // and \\\" after the third. s must not be null.
        return s.replaceAll("\\\\\"", "\\\\\\\\\"") // Any backslashes followed
                                                    // by double quotes
                .replaceAll("\\\\'", "\\\\\\\\'")   // Any backslashes followed
                                                    // by single quotes
                .replaceAll("\"", "\\\\\"") // Any double quotes
                .replaceAll("'", "\\\\'");  // Any single quotes

    }

    /**
     * Escape a string for use in json strings
     * @param s- input string to be escaped
     * @return string representing the correct json string
     */
    public static String escapeJsonQuotes(String s) {
        // A new JSONWriter is built on each call, so no writer state is shared between callers.
        JSONWriter writer = new JSONWriter();
        return writer.escape(s);
    }

    /**
     * This function will replace all 
     * 1 \ -> \\
     * 2 ' -> \'
     */
    public static String replaceSlashWithDoubleSlash(String s) {

        // Backslashes must be doubled before quotes are escaped; the other order would double the
        // backslash just added. Example: a'\ gives a\'\\.
        return s.replaceAll("\\\\","\\\\\\\\") // replace all \ with \\
                .replaceAll("\'","\\\\\'");    // replace all ' with \'

    }
    
    /**
     * This function will replace all the Special char with the Entities
     */
    public static String encodeForHTML(String htmlInput) {
        return StringEncoder.encodeForHTML(htmlInput);
    }
    
    public static String encodeForHTMLAttribute(String htmlAttrInput) {
        return StringEncoder.encodeForHTMLAttribute(htmlAttrInput);
    }

	public static String encodeForJavaScript(String jsInput) {
	    return StringEncoder.encodeForJavaScript(jsInput);
	}
    
	public static String encodeForJavaScript_NoC14N(String jsInput)
    {
        return StringEncoder.encodeForJavaScript_NoC14N(jsInput);
    }
  
    public static String encodeURIComponent(String uriComponent) {
        // Null and empty input both give an empty string.
        if (Util.isEmpty(uriComponent)) return "";
        
        try {
  
            // URLEncoder does form encoding. These replacements turn its output into the
            // encodeURIComponent form: a space becomes %20, and ! ' ( ) ~ stay literal. A literal
            // + in the input was already encoded as %2B, so it is not touched. Example: "a b(c)"
            // gives "a%20b(c)".
            return URLEncoder.encode(uriComponent, "UTF-8").replaceAll("\\+", "%20")
                .replaceAll("\\%21", "!").replaceAll("\\%27", "'")
                .replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this path and the empty
            // result below are not expected to occur.
            log.debug("Exception while encoding uriComponent:"+uriComponent, e);
        }
        return "";
    }

	public static String ellipsis(String s, int length) {
		if(!Util.isEmpty(s)) {
			int size = s.length();
			if(size > length) {
				// When length is 3 or more the result has exactly length characters. Otherwise it
				// is just "...". Example: "abcdefgh" with length 6 gives "abc...". Null and empty
				// strings come back unchanged.
				return s.substring(0, Math.max(length-3, 0))+"...";
			}
		}
		return s;
	}
	
	public static String debug(String msg) {
		log.debug(msg);
		// The message is returned so the call can sit inside an expression while also logging.
		return msg;
	}

    /**
     * Function to Escape the Arguments with the special characters. Not a generic function. 
     * It will convert the special characters to the internal representation.
     * @param s String to escape
     */
    public static String escapeArgs(String s) {
        // "$" must be replaced first; otherwise the "$" added by the later replacements would
        // itself become "$7". Example: "a!$" gives "a$1$7".
        s=s.replace("$", "$7");
        s=s.replace("!", "$1");
        s=s.replace("|", "$2");
        s=s.replace("^", "$3");
        return s;
    }
    
    /**
     * Returns the node for the given token through WPFEngine.getNodeIfSecurityEnabled.
     */
    public static String getNodeWithHandle(String guiNode, String token) {
        return WPFEngine.getInstance().getNodeIfSecurityEnabled(guiNode, token);
    }    
	
	public static String formatDate(String date, String format) {
		if (date == null || date.length() == 0) {
			return "";
		}
		// date holds epoch milliseconds as a decimal string, and a non-numeric value throws
		// NumberFormatException. A new formatter is made on each call because SimpleDateFormat is
		// not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat(format);
		return f.format(new Date(Long.parseLong(date)));
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	public static String escapeJavaScript(String str) {
		return StringEscapeUtils.escapeJavaScript(str);
	}

	public static NodeList tokenize(String str, String regExp)
			throws ParserConfigurationException {
		// split drops trailing empty tokens, so "a,b,," with "," yields two words. An empty str
		// still yields one empty word.
		String[] tokens = str.split(regExp);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		Document document = docBuilder.newDocument();
		Node newChild = document.createElement("words");
		document.appendChild(newChild);
		for (int nodeCount = 0; nodeCount < tokens.length; nodeCount++) {
			Element word = document.createElement("word");
			word.setTextContent(tokens[nodeCount]);
			newChild.appendChild(word);
		}
		// The result is the live child list of the words element, with one word element per token,
		// in order.
		return newChild.getChildNodes();
	}

	public static String formatString(String str, String arg) {
		// MessageFormat treats single quotes in str as quoting characters. Only {0} is filled from
		// arg.
		return MessageFormat.format(str, arg);
	}
	
    public static String getDynamicString() {
        return "" + WebCacheVersionHandler.getDynamicVersionkey();
    }
}
