/*
 * Buffers field/value pairs and writes each buffered record to a file or to ix.out as XML, CSV,
 * JSON or SQL insert statements. initialize must run first: it opens the UTF-8 output and, for
 * XML, writes the declaration, the opening root element, a metadata record and a tenants block
 * read from the database. Callers then fill the record with put and flush it with one of the
 * export overloads, which clear the buffers after writing. release writes the closing root element
 * for XML and closes the streams.
 */
package com.ca.usm.ix;

import com.ca.usm.common.Install;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import wv.Variant;

/**
 * This class used for management of output to file in different formats.
 */
public class ixWriter extends ixUtil {

    /**
     * m_out wraps osw, which wraps fout when writing to a file; fout stays null when output goes
     * to ix.out.
     */
    PrintWriter m_out = null;
    OutputStreamWriter osw = null;
    FileOutputStream fout = null;
    File outputFile;
    /**
     * m_fields and m_values are parallel: the value at index i belongs to the field at index i,
     * and every writer walks them in step.
     */
    Vector m_fields = new Vector();
    Vector m_values = new Vector();

    /**
     * Constructor.
     */
    public ixWriter() {
        super();
        this.counterMap = new HashMap();
    }

    /**
     * Appends "." plus the format unless the name already ends in xml, csv or sql in any case, so
     * "users" with format xml becomes "users.xml" and "users.txt" becomes "users.txt.xml". A
     * leading dot gives dotIndex 0, so ".data" also gets the format appended.
     */
    private void normalizeFilename(Map props) {
        String file = (String) props.get("f");
        String format = (String) props.get("format");
        
        if (file == null || format == null)
            return;
     
        int dotIndex= file.lastIndexOf(".");
        if (dotIndex>0) {
            String ext = file.substring(dotIndex+1).toUpperCase();
            if (ext.equalsIgnoreCase("XML") || ext.equalsIgnoreCase("CSV") || ext.equalsIgnoreCase("SQL")) {
                //file name has ext, no action necessary
            } else {
                file += "."+format;
            }
        } else {
            file += "."+format;
        }
        props.put("f", file);
    }

    /**
     *
     * @param logTag tag used for messaging.
     * @param props properties of object.
     * @throws Exception If some operation fails.
     */
    @Override
    public void initialize(String logTag, Map props) throws Exception {
        super.initialize(logTag, props);
        debug("initilaizing....");

        //format correction
        if (props.get("mode")!=null && ((Integer)props.get("mode")).intValue()==0) {
            // The corrected name is written back into props, so both ix.getFileName below and the
            // metadata header see it.
            normalizeFilename(props);
        }

        // A non-empty name opens a file under ix.m_fileloc, creating the directory first;
        // otherwise output goes to ix.out.
        String fileName = ix.getFileName(props);
        if (fileName != null && fileName.length() > 0) {
            info("Exporting to file: " + fileName.toString(), false);
            String strFileDir = ix.m_fileloc;
            new File(strFileDir).mkdirs();
            outputFile = new File(strFileDir, fileName.toString());
            fout = new FileOutputStream(outputFile);
            osw = new OutputStreamWriter(fout, "UTF-8");
            // The second argument turns on autoflush, so each println pushes data through to the
            // stream.
            m_out = new PrintWriter(osw, true);
        } else {
            osw = new OutputStreamWriter(ix.out, "UTF-8");
            m_out = new PrintWriter(osw, true);
        }


        // Writing the declaration and opening root here pairs with release, which writes the
        // closing root only for the XML type.
        if (m_dataType.equalsIgnoreCase("XML")) {
            m_out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writeTag("xml", 0, true);

            //export meta data information
            exportMetaData(props);

            /*
             * Export related tenant information
             */
            exportTenants();
        }
        debug("ending initialing...");
    }

    /*
     * Exports meta data information like product version and header properties.
     *
     * @param props properties of object.
     * @throws Exception If some operation fails.
     */
    private void exportMetaData(Map props) throws Exception {
        String productVersion = null;

        Install install = Install.getInstall(null, "USV", "product_version");
        productVersion = install.getValue();

        put("product_version", productVersion);
        // The whole props map becomes one field, so writeXML stores its toString form.
        put("header", props);
        export("metadata");
    }

    /*
     * Exports all necessary information related to tenants
     *
     * @throws Exception If some operation fails.
     */
    private void exportTenants() throws Exception {
        // Tenants are written inside the root at level 0, and each row becomes a tenant record
        // holding its login_domain and tenant_id.
        writeTag("tenants", 0, true);

        CommonDB db = null;
        db = CommonDB.getDB();

        String sqlString = "select login_domain, tenant_id from usm_tenant where login_domain is not null";
        Iterator tenantItr = db.executeQuery(sqlString);

        while (tenantItr.hasNext()) {
            DBObject dbObj = (DBObject)tenantItr.next();

            Vector child = exportTenant(dbObj);
            put("login_domain", child.get(0));
            put("tenant_id", child.get(1));
            export("tenant");
        }

        writeTag("/tenants", 0, true);
    }

    /*
     * Exports all necessary information of a tenant
     *
     * @return Vector objects
     */
    private Vector exportTenant(DBObject dbObj) {
        Vector tenantVec = new Vector();
        tenantVec.addElement(dbObj.getString("login_domain"));
        tenantVec.addElement(dbObj.getString("tenant_id"));

        return tenantVec;
    }


    /**
     * Release all data.
     */
    @Override
    public void release() {
        // The XML root is closed before the streams are closed, so release must run only once,
        // after the last export.
        super.release();

        //<xml> closing root element
        try {
            if (m_dataType.equalsIgnoreCase("XML") && m_out != null) {
                writeTag("/xml", 0, true);
            }
        } catch (Exception ex) {
            error("Error releasing ixWriter", ex);
        } finally {
            // Closing the PrintWriter also closes the writer beneath it, and ix.out as well when
            // no file was opened; the later close calls are then harmless repeats.
            if (m_out != null) {
                m_out.close();
            }
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ioe) {
                error("Error occurred while trying to close OutputStreams", ioe);
            }
        }
    }

    /**
     * Put data to vector.
     * @param name name of vector.
     * @param value value to put.
     */
    public void put(String name, Object value) {
        // Each call adds one pair, so a repeated name produces a repeated element or column.
        m_fields.addElement(name);
        m_values.addElement(value);
    }

    /**
     * Put data to vector.
     * @param fields fields to put.
     * @param values values to put.
     */
    public void put(Vector fields, Vector values) {
        m_fields.addAll(fields);
        m_values.addAll(values);
    }

    /**
     * Writing data to file.
     * @param tag tag for XML records.
     * @throws Exception If some operation fails.
     */
    public void export(String tag) throws Exception {
        // XML wraps the record in an element at level 1 with its fields at level 2; CSV and JSON
        // write one line or object. Any other type writes nothing here but still clears the
        // buffers.
        if (m_dataType.equalsIgnoreCase("XML")) {
            writeTag(tag, 1, true);
            writeXML(2, m_fields, m_values);
            writeTag("/" + tag, 1, true);
        } else if (m_dataType.equalsIgnoreCase("CSV")) {
            writeCSV();
        } else if (m_dataType.equalsIgnoreCase("JSON")) {
            writeJSON();
        }
        m_fields.clear();
        m_values.clear();
    }

    /**
     * Writing data RAW record to file.
     */
    public void export() {
        // Writes fields without a surrounding element and does not clear the buffers, so later
        // records also include these pairs.
        if (m_dataType.equalsIgnoreCase("XML"))
            writeXML(2, m_fields, m_values);
        else if (m_dataType.equalsIgnoreCase("JSON"))
            writeJSON();
    }

    /**
     * Write data to the file.
     * @param tag tag value for SQL only.
     * @param dataType data type.
     * @throws Exception If some operation fails.
     */
    public void export(String tag, boolean[] dataType) throws Exception {
        // Only the SQL type uses dataType; other types ignore it and fall back to export(tag).
        if (dataType != null && m_dataType.equalsIgnoreCase("SQL")) {
            writeSQL(tag, dataType);
            m_fields.clear();
            m_values.clear();
        } else {
            export(tag);
        }
    }

    /**
     * Indents two spaces per level; callers build closing and self-closing tags by passing "/name"
     * or "name /".
     */
    private void writeTag(String tag, int level, boolean newline) {
        for (int i = 0; i < level; i++) {
            m_out.print("  ");
        }
        m_out.print("<");
        m_out.print(tag);
        if (newline)
            m_out.println(">");
        else
            m_out.print(">");
    }

    private void writeXML(int level, Vector fields, Vector values) {
        Enumeration fieldEnum = fields.elements();
        Enumeration valueEnum = values.elements();
        while (fieldEnum.hasMoreElements()) {
            String field = (String) fieldEnum.nextElement();
            Object obj = valueEnum.nextElement();
            String value = null;
            // A null value produces no element at all, unlike a nil Variant or an empty string,
            // which produce a self-closing element.
            if (obj != null) {

                //table information, already prepared [0] fields and [1] values (vector)
                if (obj instanceof Vector[]) {
                    writeTag(field, level, true);
                    Vector[] child = (Vector[])obj;
                    writeXML(level+1, child[0], child[1]);
                    writeTag("/" + field, level, true);
                    continue;
                }
                //end of table information

                if (obj instanceof Variant) {
                    Variant vVal = (Variant) obj;
                    if (!vVal.isNil()) {
                        value = vVal.asString();
                    }
                } else {
                    value = obj.toString();
                }

                if (value != null && value.length() > 0) {
                    writeTag(field, level, false);

                    m_out.print("<![CDATA[");
                    // Splits any "]]>" across two CDATA sections, so "a]]>b" becomes
                    // a]]]]><![CDATA[>b and the text cannot end the section early.
                    m_out.print(value.replace("]]>", "]]]]><![CDATA[>"));
                    m_out.print("]]>");

                    // Level 0 keeps the closing tag on the same line, right after the value.
                    writeTag("/" + field, 0, true);
                } else {
                    writeTag(field + " /", level, true);
                }
            }
        }
    }

    /**
     * Writes one object per record, joining the pairs with commas and printing no trailing comma.
     */
    private void writeJSON() {
        boolean firstVal = true;

        m_out.println("{");

        Enumeration fieldEnum = m_fields.elements();
        Enumeration valueEnum = m_values.elements();

        while (fieldEnum.hasMoreElements()) {
            String field = (String) fieldEnum.nextElement();
            // Values are cast to String and printed unescaped, so they must already be valid JSON
            // text, for example "\"x\"" for a string or "1" for a number.
            String json = (String) valueEnum.nextElement();

            if (!firstVal) m_out.print(",");
            firstVal = false;

            m_out.print("\"");
            m_out.print(field);
            m_out.print("\"");
            m_out.print(":");
            m_out.print(json);
        }

        m_out.println("}");
    }

    /**
     * Writes only values, each quoted, with no header row; a null or nil Variant becomes an empty
     * quoted string.
     */
    private void writeCSV() {
        Enumeration valueEnum = m_values.elements();
        boolean firstVal = true;
        while (valueEnum.hasMoreElements()) {
            if (!firstVal) m_out.print(",");
            firstVal = false;

            Object val = valueEnum.nextElement();

            if (val instanceof Variant) {
            	Variant vVal = (Variant) val;
            	val = vVal.isNil() ? null : vVal.asString();
            }
            
            if (val == null) {
            	m_out.print("\"\"");
            } else {
	            m_out.print("\"");
	            // Embedded quotes are doubled, so ab"c is written as "ab""c".
	            m_out.print(val.toString().replace("\"", "\"\""));
	            m_out.print("\"");
            }
        }

        m_out.println("");
    }

    /**
     * The first field and value are left out of the statement. With fields id,name,age, values
     * 7,O'Neil,30 and dataType {true,false} the output is: insert into T (name,age) values
     * ('O''Neil', 30);
     */
    private void writeSQL(String sTableName, boolean[] dataType) {
        Enumeration valueEnum = m_values.elements();
        boolean firstVal = true;
        boolean secondVal = false;
        boolean firstField = true;
        int fieldtypeIdx=0;
        m_out.print("insert into " + sTableName + " (");

        for (int i=1; i<m_fields.size(); i++) {
        	if (!firstField) m_out.print(",");
        	m_out.print(m_fields.elementAt(i));
        	firstField = false;
        }
        
        m_out.print(") values (");

        while (valueEnum.hasMoreElements()) {
        	Object val = valueEnum.nextElement();
        	
        	// Skipping the first value means dataType[0] describes the second value, so dataType
        	// needs at least one entry fewer than there are values.
        	if (firstVal) {
        		fieldtypeIdx=0;
            	firstVal = false;
            	secondVal = true;
            	continue;
        	} 
       		if(!secondVal) m_out.print(", ");
        	secondVal = false;
        	
        	if (val instanceof Variant) {
            	Variant vVal = (Variant) val;
            	val = vVal.isNil() ? null : vVal.asString();
            }
            
            if (val == null) {
            	m_out.print("null");
            } else {
                // A true flag quotes the value and doubles single quotes inside it; a false flag
                // prints the value as it is.
                if(dataType[fieldtypeIdx]) m_out.print("'");
                if(dataType[fieldtypeIdx]) m_out.print(val.toString().replaceAll("'", "''"));
                else m_out.print(val);
                if(dataType[fieldtypeIdx]) m_out.print("'");
            }
            fieldtypeIdx++;
        }

        m_out.print(");");

        m_out.println("");
    }
    
    /**
     * Returns null when initialize wrote to ix.out instead of a file.
     */
    public File getOutputFile(){
    	return outputFile;
    }
    
    /**
     * Needs a file opened by initialize, since outputFile is otherwise null.
     */
    public boolean deleteOutputFile(){
    	return outputFile.delete();
    }
}
