/*
 * Moves data mediation profiles between the database and XML in both directions. On import,
 * importFile forces XML, records the imported file name in m_FileName and passes the plugin to an
 * ixReader. importData then reads one profile from that reader and builds a "!"-separated profile
 * definition plus a "!"-joined list of "|"-separated field records, creating missing field types
 * through FieldMgmt before adding the profile through TableMgmt and committing. After that,
 * setUploadDataFiles appends the profile ID and its sibling .csv data file to an upload list,
 * using the m_FileName that importFile set. On export, exportProfiles reads profile rows and their
 * joined field rows, nests each field as a "field" child and writes each profile as a "profile"
 * element.
 */
package com.ca.usm.ix.common;

import com.ca.usm.dataprocessor.FieldMgmt;
import com.ca.usm.dataprocessor.TableMgmt;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * This Class is responsible for Exporting and Importing of data mediation
 * profiles and their fields to and from XML format.
 *
 */
public class ixDataMediationProfile extends ixPlugin {

    /**
     * Profile type codes placed in the profile definition; FTYPE_REF is the default when the XML
     * has no profile_type.
     */
    public static final String FTYPE_REF = "0";
    public static final String FTYPE_METRIC = "1";

    /**
     * Import format codes; importData tests only for FILEFORMAT_CSV, so any other value,
     * FILEFORMAT_FIXED included, also reads an end_position.
     */
    public static final String FILEFORMAT_CSV   = "0";
    public static final String FILEFORMAT_FIXED = "1";

    /**
     * Limit applied by convertFieldName after conversion; longer names keep only their first 30
     * characters.
     */
    public static final int MAX_FLD_LENGTH = 30;

    /**
     * Set by importFile from the "f" parameter and read by importData and setUploadDataFiles;
     * while it is empty, setUploadDataFiles appends no line.
     */
    public String m_FileName = "";

    public ixDataMediationProfile() {
    }

    /**
     * Returns the parameter help for the given command.
     * @param cmd The command (0 = import, 1 = export)
     */
    @Override
    public String getParamHelp(int cmd) {
        switch (cmd) {
            case 0:
                return "[-format xml]";
            case 1:
                return "[-profile name]";
            default:
                return super.getParamHelp(cmd);
        }
    }

    /**
     * Imports a profile file.
     * @param props are the parameters passed for importing 
     * @return Generates a report after importing the file
     */
    @Override
    public IXUtilReport importFile(Map props) {
        ixReader util = null;

        try {
            // The format is overwritten to XML whatever the caller passed in props.
            props.put("format", "XML");
            util = new ixReader();
            util.initialize("IXACT0000", props);

            // name of the imported file, used to locate the related data file
            m_FileName = (String) props.get("f");
            util.info("Imported Data Mediation Profile 1:" + props.toString());

            // The plugin passes itself so the reader can hand parsed profile data back to it;
            // m_FileName is set before this call because importData uses it.
            util.importFile(props, this);

            util.info("Imported Data Mediation Profile 2:" + m_FileName + util.getCount());

        } catch (Exception ex) {
            // On failure the caller gets null instead of a report; the reader is still released in
            // the finally block.
            util.critical("Error importing a profile", ex);
            report = null;
        } finally {
            if (util != null) {
                util.release();
            }
        }
        return report;
    }
    /**
     * Removes the Special characters from the field name 
     * @param sName field name that needs to be converted
     * @return Converted Field name after removing the special characters if any
     * */
    public static String convertFieldName(String sName) {
        // Example: "Unit Price($)" lowercases to "unit price($)", and the space, "(", "$" and ")"
        // each become "_", giving "unit_price___". Letters outside ASCII pass through because
        // isLetterOrDigit accepts them, and an empty name stays empty.
        sName = sName.toLowerCase();

        // every character that is not a letter or digit becomes an underscore
        String nName = "";
        for (int i = 0; i < sName.length(); i++) {
            char ch = sName.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                nName = nName + Character.toString(ch);
            } else {
                nName = nName + "_";
            }
        }

        // Underscores count toward the limit, so two names that agree in their first 30 converted
        // characters end up as the same field name.
        if(nName.length() > MAX_FLD_LENGTH){
          return nName.substring(0, MAX_FLD_LENGTH);
        }
        
        return nName;
    }

    /**
     * Imports one profile and its fields from the reader.
     * @param reader object that is passed for importing the profile
     * @throws Exception while importing 
     */
    @Override
    public void importData(ixReader reader) throws Exception {
        CommonDB db = null;
        String profileName = "";
        String profileType = FTYPE_REF;
        String fileformatType = FILEFORMAT_CSV;
        reader.info("\n***** Profile:" + m_FileName);
        try {
            reader.skipVerification();
            db = CommonDB.getDB();

            // Missing properties fall back to the defaults given in each getProperty call below.
            java.util.Properties data = reader.getData(null);

            Vector args = new Vector();
            profileName = data.getProperty("profile_name", "Default Profile Name");
            profileType = data.getProperty("profile_type", FTYPE_REF);
            fileformatType = data.getProperty("import_format", FILEFORMAT_CSV);
            TableMgmt tm = new TableMgmt();
            // A negative ID means no profile of this name exists; an existing profile is never
            // changed, only logged again in the upload list.
            int profileID = tm.getTableIDByName(profileName);
            if (profileID < 0) {
                // Nine "!"-separated values ending in -1; for example, a profile named "Sales"
                // with every other property missing gives "Sales!0!0!,!!!!!-1".
                String profileDef = profileName + "!" + profileType + "!" + fileformatType + "!" +
                        data.getProperty("field_seperator", ",") + "!" +
                        data.getProperty("match", "") + "!" +
                        data.getProperty("filter", "") + "!" +
                        data.getProperty("src_table", "") + "!" +
                        data.getProperty("source_id", "") + "!-1";

                // add the profile definition
                args.add(0, profileDef);
                String fieldStr = "";
                String pos1, pos2;

                // Children that are not Properties are skipped, and a null enumeration leaves
                // fieldStr empty.
                for (Enumeration e = ixReader.getChildData(data, "field"); e != null && e.hasMoreElements();) {
                    Object obj = e.nextElement();
                    if (!(obj instanceof Properties)) {
                        continue;
                    }
                    Properties fieldProp = (Properties) obj;
                    pos1 = pos2 = "";
                    // For CSV only start_position is kept and pos2 stays empty; every other format
                    // code takes both positions.
                    if (fileformatType.equals(FILEFORMAT_CSV)) {
                        //CSV
                        pos1 = fieldProp.getProperty("start_position", "");
                    } else {
                        //FIXED
                        pos1 = fieldProp.getProperty("start_position", "");
                        pos2 = fieldProp.getProperty("end_position", "");
                    }

                    // field type definition
                    Vector fldVector = new Vector();
                    String sDisplayName = (fieldProp.getProperty("display_name", ""));
                    String sFieldName = (fieldProp.getProperty("field_name", ""));

                    // Returning here leaves the profile unadded, because tm.doAdd is never reached
                    // for it.
                    if (sFieldName.equals("") && sDisplayName.equals("")) {
                        reader.error("field_name and display_name is empty!");
                        reader.error("please check the importing file...");
                        return;
                    }

                    // Each name fills in for the other when missing. Only the field name is
                    // converted afterwards, so the display name keeps its original text.
                    if (sFieldName.equals("")) {
                        sFieldName = sDisplayName;
                        reader.info("missing field_name is set by display_name:" + sDisplayName);
                    } else if (sDisplayName.equals("")) {
                        sDisplayName = sFieldName;
                        reader.info("missing display_name is set by display_name:" + sFieldName);
                    }

                    sFieldName = convertFieldName(sFieldName);
                    // Positions 0 to 13 are filled in fixed order and passed to FieldMgmt.doAdd;
                    // slots 5, 8 and 13 are always empty strings.
                    fldVector.add(0, sDisplayName);   //display_name
                    fldVector.add(1, sFieldName);   //filed_name
                    fldVector.add(2, fieldProp.getProperty("to_field_name", "")); //to_field_name
                    String sFieldType = fieldProp.getProperty("data_type", "0");

                    fldVector.add(3, sFieldType);
                    fldVector.add(4, fieldProp.getProperty("data_length", ""));
                    fldVector.add(5, "");

                    fldVector.add(6, fieldProp.getProperty("mandatory", "0")); //check mandatory
                    fldVector.add(7, fieldProp.getProperty("check_type", "0")); //check type
                    fldVector.add(8, ""); //check_expression
                    fldVector.add(9,   fieldProp.getProperty("value_1", ""));
                    fldVector.add(10,  fieldProp.getProperty("value_2", ""));
                    fldVector.add(11,  fieldProp.getProperty("value_3", ""));
                    fldVector.add(12,  fieldProp.getProperty("value_4", ""));
                    fldVector.add(13,  "");

                    //If ftype exists, it is linked automaticly
                    FieldMgmt fm = new FieldMgmt();
                    int ftype_id = -1;
                    try {
                        // An existing field type is matched by converted name, data type and
                        // length and then reused, so the same field in several profiles shares one
                        // type ID; otherwise a new type is added.
                        ftype_id = fm.getFieldID(sFieldName, sFieldType, fieldProp.getProperty("data_length", ""));
                        if (ftype_id < 0) {
                            ftype_id = fm.doAdd(fldVector);
                            reader.info(sFieldName+" is added...ID:" + Integer.toString(ftype_id));
                        }else {
                            reader.info(sFieldName+" exists...ID:" + Integer.toString(ftype_id));
                        }
                    } catch (Exception ex) {
                        // A failure while looking up or adding a field type rolls back and
                        // abandons the whole profile.
                        if (db != null) {
                            db.rollback();
                        }
                        reader.info("Error adding fields..." + ex.getMessage());
                        reader.error("Error adding fields... ", ex);
                        return;
                    }

                    //add into fieldString
                    //ftype_id  |  pos_1 | pos_2 | value_type | data_format | value
                    fieldStr = fieldStr + Integer.toString(ftype_id) + "|" + pos1 + "|" + pos2 + "|" +
                            fieldProp.getProperty("value_type", "0") + "|" + fieldProp.getProperty("data_format", "") + "|" +
                            fieldProp.getProperty("default_value", "") + "|" +
                            sFieldName + "|" +   // field_name
                            sFieldType + "|" + //  field_type
                            fieldProp.getProperty("data_length", "") + "||" +
                            sDisplayName + "!";   // name
                }

                // Drops the final "!" so records are separated, not terminated.
                if (fieldStr.length() > 0) {
                    fieldStr = fieldStr.substring(0, fieldStr.length() - 1);
                }
                args.add(1, fieldStr);
                try {
                    // The commit happens only after the profile and its field string are added;
                    // the count is raised only on this path.
                    String sProfileID = tm.doAdd(args);
                    db.commit();
                    reader.addCount(1);
                    reader.info("Imported Profile: File Name="+ m_FileName+", ProfileID="+sProfileID);

                    try {
                        // Logging runs after the commit, so a failure here is only reported and
                        // does not undo the imported profile.
                        setUploadDataFiles(sProfileID, m_FileName);
                    } catch (Exception ex) {
                        reader.info("The imported profile [" + profileName + "] is not logged into the configuration file");
                    }

                } catch (Throwable t) {
                    if (db != null) {
                        db.rollback();
                    }
                    reader.info("Error importing profile information..." + t.getMessage());
                    t.printStackTrace();
                }
            }else {
                reader.info("The profile [" + profileName + "] exist... ID:" + profileID);
                reader.info("Skipped importing...Done.");

                try {
                    // An existing profile still has its data file logged under its current ID.
                    setUploadDataFiles(Integer.toString(profileID), m_FileName);
                } catch (Exception ex) {
                    reader.info("The imported profile [" + profileName + "] is not logged into the configuration file");
                }
            }
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            reader.error("Error importing data mediation profile and fields... ", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Appends a line "profileID,datafile" to upload_list.txt under the usm.home directory's
     * repagent/config folder. The line is skipped when an existing line for the same ID already
     * names a file with the same name, compared case-insensitively and ignoring directories.
     * Exceptions are printed and rethrown to the caller.
     */
    public static void setUploadDataFiles(String sProfileID, String m_FileName) throws Exception {
        String home = "";
        String m_RelatedDataFile = "";
        FileWriter fw = null;

        try {
            home = System.getProperty("usm.home");
            if (home == null) {
                home = System.getProperty("usm.home");
            }

            String cfg_file = home + File.separator + "repagent" + File.separator + "config" + File.separator + "upload_list.txt";

            // open file for append:
            fw = new FileWriter(cfg_file, true);

            if (m_FileName != null && m_FileName.length() > 0) {
                int idx = m_FileName.lastIndexOf(".");
                // A "." counts as an extension only after the last separator; "/data.v2/sales" has
                // none and becomes "/data.v2/sales.csv".
                if (idx <= m_FileName.lastIndexOf(File.separator)) {
                    idx = m_FileName.length();
                }
                // The data file is the imported path up to the last "." of its file name plus ".csv". For example,
                // "/data/sales.xml" gives "/data/sales.csv".
                m_RelatedDataFile = m_FileName.substring(0, idx) + ".csv";

                // Parsing and reformatting turns "007" into "7"; a non-numeric ID throws
                // NumberFormatException, which callers report as not logged.
                sProfileID = Integer.toString(Integer.parseInt(sProfileID));
                boolean bNameFound = false;

                String fname = "";
                int idx1 = m_RelatedDataFile.lastIndexOf(File.separator);
                // The duplicate check runs only when the data file path contains a separator; a
                // bare file name is always appended.
                if (idx1 > -1) {

                    fname = m_RelatedDataFile.substring(idx1 + File.separator.length());
                    FileReader fr = new FileReader(cfg_file);
                    BufferedReader br = new BufferedReader(fr);
                    String sLine = null;
                    while ((sLine = br.readLine()) != null) {
                        sLine = sLine.trim();
                        // Matching on "ID," keeps ID 1 from matching lines for ID 12; the text
                        // after the line's last separator is then compared with the new file name.
                        if (sLine.startsWith(sProfileID + ",")) {
                            String fname2 = "";
                            int idx2 = sLine.lastIndexOf(File.separator);
                            if (idx2 > -1) {
                                fname2 = sLine.substring(idx2 + File.separator.length());
                            }

                            if (fname.equalsIgnoreCase(fname2)) {
                                bNameFound = true;
                                break;
                            }
                        }
                    }

                    br.close();
                    fr.close();
                }

                if (!bNameFound) {
                    // line format: profileID,data file
                    fw.write(sProfileID + "," + m_RelatedDataFile);
                    fw.write(System.getProperty("line.separator"));
                }
            }

            //Now ensure saved into file:
            fw.flush();
            fw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (fw != null) {
                fw.close();
            }
        }
    }

    /**
     * Exports the profiles.
     * @param props Map object that is passed in order to export the profiles.
     * @return Generates a report after exporting the profiles.
     */
    @Override
    public IXUtilReport exportFile(Map props) {
        DBSource db = null;
        ixWriter xWriter = null;
        String profileName = null;

        try {
            props.put("format", "XML");
            xWriter = new ixWriter();
            xWriter.initialize("IXACT0000", props);

            // Comes from the "-profile" parameter; null or empty exports every profile.
            profileName = (String) props.get("profile");
            xWriter.info("Profile Name = " + profileName);

            db = CommonDB.getDB();
            exportProfiles(db, xWriter, profileName);

            // When ix supplies an export record, it stores the number of profiles written and is
            // saved in the same commit.
            DBObject exportObj = ix.getExportRecord(props);
            if (exportObj != null) {
                xWriter.debug("Create export record.");
                exportObj.put("num_records", xWriter.getCount());
                db.save(exportObj);
            }
            db.commit();
        } catch (Exception ex) {
            // A failure rolls back and returns null instead of a report.
            xWriter.critical("Error exporting profiles:", ex);
            if (db != null) {
                db.rollback();
            }
            report = null;
        } finally {
            if (xWriter != null) {
                xWriter.release();
            }
        }
        xWriter.info("Exported profiles: " + xWriter.getCount());
        return report;
    }

    /**
     * Writes the profiles and their fields to the writer.
     * @param db DBSource object to connect DB server
     * @param writer ixWriter object 
     * @param pName Profile name to be exported, all profiles if empty
     */
    private void exportProfiles(DBSource db, ixWriter writer, String pName) {
        // Most columns are aliased to the property names importData reads, such as profile_name,
        // profile_type and import_format.
        String sql = "select id, name as profile_name, domain as domain_name, file_type as profile_type, file_format as import_format, "
                + "separator as field_separator, match, filter, src_table, source_id from usm_mr_itable";
        if (pName != null && pName.length() > 0) {
            // Single quotes are doubled so the name sits inside one SQL string literal; for
            // example, Bob's becomes 'Bob''s'.
            sql += " where name = '" + pName.replace("'", "''") + "'";
        }
        // Ends with "a.table_id = " so each profile's id can be appended; the aliases match the
        // field keys importData reads.
        String sql2 = "select b.field_name, b.name as display_name, b.to_field as to_field_name, b.mandatory, b.field_type as data_type, a.value_type, b.field_size as data_length, a.pos_1 as start_position, a.pos_2 as end_position, a.data_format, a.value as default_value, b.status, b.check_type, b.value_1, b.value_2, b.value_3, b.value_4 from usm_mr_ifield a, usm_mr_iftype b where a.ftype_id = b.id and a.table_id = ";

        writer.info("sql:" + sql);
        Vector profFields = null;
        Vector profValues = null;
        try {

            Iterator i = db.executeQuery(sql);
            while (i.hasNext()) {
                DBObject obj = (DBObject) i.next();
                //getting the field name and field values for profile only which fllows Vector
                profFields = getExportFields(obj);
                profValues = getExportValues(obj);

                // A row without an id is still exported, but with no field children.
                int pid = obj.getInteger("id", -1);
                //gets the profile fields 
                if (pid != -1) {
                    // Fields are ordered by start position, then field_id, so they export in
                    // position order.
                    String sql3 = sql2 + pid + " order by a.pos_1, a.field_id";
                    writer.info("sql3:" + sql3);
                    Iterator fldItr = db.executeQuery(sql3);
                    while (fldItr.hasNext()) {
                        DBObject fldObj = (DBObject) fldItr.next();
                        // Added before reading names and values, so table_name becomes part of
                        // every field's exported pairs.
                        fldObj.put("table_name", "field");
                        Vector profFieldFields = getExportFields(fldObj);
                        Vector profFieldValues = getExportValues(fldObj);
                        // Each field is appended under the name "field" with a two-element array
                        // of its own names and values, nesting it inside the profile; importData
                        // reads these back through getChildData(data, "field").
                        Vector child[] = {profFieldFields, profFieldValues};
                        profFields.addElement("field");
                        profValues.addElement(child);
                    }
                }
                //Writing the profile to the xml using xml writer 
                writer.put(profFields, profValues);
                // Each profile row is exported as one "profile" element and counted, so the count
                // equals the number of profile rows.
                writer.export("profile");
                writer.addCount();
            }

            db.commit();
        } catch (Exception ex) {
            writer.info("Error in exporting profile:" + ex.getMessage());
            // Wrapping in RuntimeException lets exportFile's catch roll back and return a null
            // report.
            throw new RuntimeException(ex);
        }
    }

    //returns the field names of the object
    private Vector getExportFields(DBObject Obj) {
        // Collects field names in the order DBObject.fields() yields them; getExportValues must
        // yield values in the same order so that pairs line up.
        Vector fieldsVec = null;
        Iterator fldItr = null;
        fieldsVec = new Vector();

        fldItr = Obj.fields();
        while (fldItr.hasNext()) {
            fieldsVec.addElement(fldItr.next());
        }
        return fieldsVec;
    }

    /**
     * @param Obj DBObject object that get values
     * @return Returns the Vector of field values
     * */
    private Vector getExportValues(DBObject Obj) {
        // Collects values in the order DBObject.values() yields them, which is parallel to
        // getExportFields for the same object.
        Vector valuesVec = null;
        Iterator valuesItr = null;
        valuesVec = new Vector();

        valuesItr = Obj.values();
        while (valuesItr.hasNext()) {
            valuesVec.addElement(valuesItr.next());
        }
        return valuesVec;
    }

    @Override
    public Vector getFormats() {
        // Adds XML to the formats the superclass offers.
        Vector formats = super.getFormats();
        formats.addElement("XML");
        return formats;
    }

    @Override
    public boolean checkObjectSpecificParam(String parameterName) {
        // Accepts "profile" as a parameter for this object in addition to those the superclass
        // accepts.
        return "profile".equals(parameterName) || super.checkObjectSpecificParam(parameterName);
    }
}
