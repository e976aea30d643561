/*
 * Abstract base for import and export utilities that keeps per-instance state: an error stream,
 * the data format, a log tag, a warning flag and record counters. initialize must run first: it
 * stores the log tag, makes sure view.home is set, opens an error file when ix.error.file is
 * configured, and normalizes the format taken from props or ix.export.format. error, warning and
 * critical all pass through writeException, which logs and sets m_warning; critical and info with
 * postAlert true also post a system alert when ix.m_postAlert is nonzero. Static helpers parse
 * dates and field order lists.
 */
package com.ca.usm.ix;

import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

abstract public class ixUtil
{
	private static final Log log = LogFactory.getLog(ixUtil.class);
	/**
	 * Starts as standard error; setErrorFile replaces it with a file stream.
	 */
	PrintStream	m_err		= System.err;
	/**
	 * One of XML, CSV, SQL or JSON.
	 */
	String      m_dataType	= "XML";
	String      m_logTag	= "IXU0000";
	/**
	 * Set by every error or warning call; nothing here clears it.
	 */
	boolean     m_warning	= false;
	    int m_count = 0;
	 /**
	  * Named counters; addCount(String) and getCount(String) need it assigned first.
	  */
	 protected  HashMap counterMap = null;

	public void initialize(String logTag, Map props)
		throws Exception
	{
		m_logTag = logTag;

		verifyEnv();

		String	v;

		// set error file from config
		if ((v = ix.m_cfg.getProperty("ix.error.file")) != null)
			setErrorFile(v);

		// check for data type override (default is XML)
		v = (String) props.get("format");
		if (v == null)
			v = ix.m_cfg.getProperty("ix.export.format");
		// Comparison ignores case; an unknown value leaves m_dataType unchanged, but props still
		// gets the current type, so "txt" becomes "XML" in props.
		if (v != null)
		{
			if (v.equalsIgnoreCase("xml"))
				m_dataType = "XML";
			if (v.equalsIgnoreCase("csv"))
				m_dataType = "CSV";
			if (v.equalsIgnoreCase("sql"))
				m_dataType = "SQL";
			if (v.equalsIgnoreCase("json"))
				m_dataType = "JSON";
			props.put("format", m_dataType);
		}
	}


	public void release()
	{
	}

	/**
	 * Path is usm.home/logs/errFile, and FileOutputStream truncates any existing file. A null or
	 * empty name does nothing; failures are logged and leave m_err as it was.
	 */
	public void setErrorFile(String errFile)
	{
		String	path = null;
		try
		{
			if (errFile != null && errFile.length() > 0)
			{
				path = System.getProperty("usm.home") + File.separator +
				"logs" + File.separator + errFile;
				FileOutputStream	fos = new FileOutputStream (path);
				m_err = new PrintStream(fos);
			}

		} catch (Exception ex) {
			log.error(
				"Failed to create file: " + errFile, ex);
		}
	}

	// Check that a usm component is installed; does nothing by default
	public void checkInstalled(String comp)
		throws Exception
	{
	}

	public void debug(String message)
	{
		log.debug(message);
	}

	public void info(String message)
	{
		info(message, false);
	}

	public void info(String message, boolean postAlert)
	{
		log.info(message);

		if (postAlert)
			postAlert(message);
	}

	public void critical(String message, Exception ex)
	{
		error(message, ex);
		postAlert(message);
	}

	public void error(String message)
	{
		error(message, null);
	}

	public void error(String message, Exception ex)
	{
		writeException(message, ex);
	}

	public void warning(String message, Exception ex)
	{
		writeException(message, ex);
		m_warning = true;
	}

	/**
	 * An empty message takes the exception text; otherwise the text is appended, so "Load failed"
	 * with "timeout" logs "Load failed: timeout". The stack trace is logged under m_logTag only at
	 * debug level, and m_warning is set even when ex is null.
	 */
	private void writeException(String message, Exception ex)
	{
		if (message == null || message.length() == 0)
			message = (ex == null ? null : ex.getMessage());
		else if (ex != null && ex.getMessage() != null)
			message = message + ": " + ex.getMessage();
		if (message != null) {
			log.error(message);
		}

		if (ex != null && log.isDebugEnabled())
			log.error(m_logTag, ex);
		m_warning = true;
	}

	public void postAlert(String msg)
	{
		// Zero turns alerts off. Failures go to error, which does not post an alert, so no loop
		// can form.
		if (ix.m_postAlert == 0)
			return;

		try
		{
			String host = Util.getHostName();
			String user = "spadmin";
			Util.logSystemAlertMessage(msg, "USD_INTERNAL", "IX", host, "",
			user, "INFORMATIONAL", "", "", "");
		}
		catch (Exception ex)
		{
			error("Error Posting Alert", ex);
		}
	}


	/**
	 * Accepts year/month/day, optionally followed by a space and hour:min:sec; time parts default
	 * to 0. Empty or null text returns null, and any parse failure is replaced by an Exception
	 * naming the text and expected format.
	 */
	public static wv.Date parseDate(String text)
		throws Exception
	{
		wv.Date	date		= null;

		if (text == null || text.length() == 0)
			return (date);

		try
		{
			int	n1			= 0,
			n2			= 0,
			n3			= 0;
			short	year			= 0,
			mday			= 0,
			mon			= 0,
			hour			= 0,
			min			= 0,
			sec			= 0;

			// get YYYY/MM/DD
			n1 = text.indexOf("/");
			n2 = text.indexOf("/", n1 + 1);
			n3 = text.indexOf(" ", n2 + 1);
			year = Short.parseShort(text.substring(0, n1));
			mon = Short.parseShort(text.substring(n1 + 1, n2));
			if (n3 < 0)
				// no H:M:S
				mday = Short.parseShort(text.substring(n2 + 1, text.length()));

			else
			{
				// have H:M:S
				mday = Short.parseShort(text.substring(n2 + 1, n3));

				// get H:M:S
				n1 = text.indexOf(":", n3 + 1);
				n2 = text.indexOf(":", n1 + 1);
				hour = Short.parseShort(text.substring(n3 + 1, n1));
				min = Short.parseShort(text.substring(n1 + 1, n2));
				sec = Short.parseShort(text.substring(n2 + 1));
			}

			// wv.Date takes day, month, year, then time, and a zero final field.
			date = new wv.Date(mday, mon, year, hour, min, sec, (short) 0);
		}
		catch (Exception ex)
		{
			// format is YYYY/MM/DD H24:MI:SS
			throw new Exception(text +
			": format must be YYYY/MM/DD H24:MM:SS");
		}
		return (date);
	}

	/**
	 * Null fieldOrder returns allowedFields itself; an empty allowed list accepts every field, and
	 * order and duplicates from fieldOrder are kept. Example: allowed [a, b] with "b,c,a" and ","
	 * gives [b, a].
	 */
	public static Vector parseFieldOrder(Vector allowedFields, String fieldOrder, String fieldDelim)
	{
		if (fieldOrder == null)
			return (allowedFields);

		Vector		parsedFields	= new Vector();
		StringTokenizer	fields			= new StringTokenizer(fieldOrder, fieldDelim);
		while (fields.hasMoreTokens())
		{
			String	field	= fields.nextToken();

			// skip fields that are not allowed
			if (allowedFields.size() != 0 && !allowedFields.contains(field))
				continue;

			parsedFields.addElement(field);
		}

		return (parsedFields);
	}

	public void addCount ()
	{
	    m_count += 1;
	}

	public void addCount (int recs)
	{
	    m_count += recs;
	}

	public int  getCount()
	{
	    return (m_count);
	}

	public void decCount()
	{
	    m_count -= 1;
	}


    public void addCount(String name)
    {
            int ivalue = 0;
            Integer value = null;

            ixReader reader = new ixReader ();

            try {

                	// A present name with a null or non-positive count is left unchanged; a
                	// missing name starts at 1. Exceptions, such as a null counterMap, are
                	// reported through a new ixReader.
                	if ( counterMap.containsKey(name) ) {
                		value = (Integer) counterMap.get(name);
				if ( (value != null) && (value.intValue() > 0) ) {
					ivalue = value.intValue ();
				      ivalue ++;
					counterMap.put(name,ivalue);
				}
                	}else {
			       counterMap.put(name, 1);
				}
        	  }catch (Exception e) {
  			reader.info ("countermap is null... ==> "+e.getMessage ());
      }
    }

    /**
     * An unknown name yields 0.
     */
    public int getCount(String name)
    {
        int count = 0;
        Integer value = (Integer) counterMap.get(name);
        if ( value != null )
	     count=  value.intValue ();

	return count;
    }

	/**
	 * When view.home is unset, sets it from usm.home with backslash separators.
	 */
	public static void verifyEnv()
	{
		String	view = System.getProperty("view.home");
		if (view == null)
			System.setProperty("view.home", System.getProperty("usm.home") + "\\view\\");
	}
}
