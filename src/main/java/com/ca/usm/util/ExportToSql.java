/*
 * Generates a SQL script of insert statements from database tables listed in export.properties.
 * The constructor loads that file and the statement terminator, and export() then connects to a
 * data source, selects every row of each listed table and writes one insert per row. Each insert
 * joins getInsertPart1 (table and column names) with getInsertPart2 (formatted values plus
 * terminator). The constructor must run before export, since export reads every setting from the
 * loaded properties. If loading fails, the properties stay empty, and export then logs an error
 * without writing any statements.
 */
package com.ca.usm.util;

import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportToSql {

    /**
     * logging facility
     */
    private static final Log log = LogFactory.getLog(ExportToSql.class);

    /**
     * Keys read here: export.line.terminator, export.filepath, export.filename, export.dbid,
     * export.table.count and export.table.N, numbered from 1.
     */
    private Properties m_exportFile = new Properties();

    /**
     * Appended after each values part and after the final commit line; it becomes ";" when the key
     * is absent, but stays "" if loading fails.
     */
    private String m_postFix = "";

    /**
     * Loads export.properties and reads the line terminator for statements.
     */
    public ExportToSql() {

        try {
            log.trace("Loading export.properties file...");

            // prop.fullpath names a directory, not the file: with prop.fullpath=/opt/cfg the file
            // read is /opt/cfg/export.properties.
            String propFile = System.getProperty("prop.fullpath");

            if (propFile == null || propFile.length() == 0) {

                String usmHome = System.getProperty("usm.home");

                if (usmHome == null || usmHome.length() == 0) {
                    usmHome  = System.getProperty("usm.home");
                }

                // With usm.home=/usm the path becomes /usm/view/bin/export.properties once the
                // file name is appended below.
                propFile = usmHome + File.separator + "view" +
                           File.separator + "bin";
            }

            propFile += File.separator + "export.properties";

            FileInputStream inputFile = new FileInputStream(propFile);

            // The finally block closes the stream even when load throws.
            try {
                m_exportFile.load(inputFile);
            } finally {
                inputFile.close();
            }
            inputFile = null;

            m_postFix = m_exportFile.getProperty("export.line.terminator");

            if (m_postFix == null) {

                m_postFix = ";";
            }

        } catch (Exception ex) {

            // Any failure is only logged, so the object is still built, with empty properties.
            log.error("Cannot load export.properties file.", ex);
        }
    }

    /**
     * These hooks have empty bodies; main calls them around export().
     */
    public void initialize() {}

    public void uninitialize() {}

    /**
     * Builds the "insert into table (columns)" part of an insert statement.
     *
     * @param obj the row to insert
     *
     * @return the first part of the insert statement
     */
    public String getInsertPart1(DBObject obj) {

        // The object's data class is used as the table name.
        String part1 = "insert into " + obj.getDataClass() + " (";
        Iterator propIter = obj.fields();
        boolean bFirstPass = true;

        while (propIter.hasNext()) {

            // The separator goes before every column except the first, so columns a and b give
            // "insert into T (a, b)".
            if (!bFirstPass) {
                part1 += ", ";
            } else {
                bFirstPass = false;
            }

            part1 += propIter.next().toString();
        }

        part1 += ")";

        return part1;

    }

    /**
     * Builds the " values(...)" part of an insert statement.
     *
     * @param db data source used to format the values
     * @param obj the row to insert
     *
     * @return the values part of the insert statement, with line terminator
     *
     * @throws Exception if a value cannot be formatted
     */
    public String getInsertPart2(IDataSource db, DBObject obj)
        throws Exception {

        String part2 = " values( ";
        Iterator propIter = obj.values();
        boolean bFirstPass = true;

        while (propIter.hasNext()) {

            if (!bFirstPass) {
                part2 += ", ";
            } else {
                bFirstPass = false;
            }

            Object propVal = propIter.next();
            // How each value is quoted or rendered, nulls included, is decided by the data
            // source's getQueryExpr.
            String val = db.getQueryExpr(propVal);

            part2 += val;
        }

        // With values 1 and 'x' and the default terminator, this yields " values( 1, 'x');".
        part2 += ")" + m_postFix;

        return part2;

    }

    /**
     * Doubles every single quote in the text.
     *
     * @param text the text to escape
     *
     * @return the escaped text
     */
    String escapeString(String text) {

        int n = 0;

        // The loop inserts a quote before each quote it finds, then skips both, so "it's" becomes
        // "it''s". Without the +2 step, the same quote would be found again forever.
        while ((n = text.indexOf('\'', n)) >= 0) {
            text = text.substring(0, n) + "'" + text.substring(n);
            n += 2;
        }

        return text;
    }

    /**
     * Writes insert statements for all configured tables to the export file.
     */
    public void export() {

        IDataSource db = null;
        PrintStream printStream = null;
        FileOutputStream fout = null;

        try {

            // A missing export.filepath gives null here, and the indexOf call then throws. The
            // catch below logs it, and nothing is written.
            String outputPath = m_exportFile.getProperty("export.filepath");
            int index = outputPath.indexOf("%USM_HOME%");

            if (index != -1) {

                String usmHome = System.getProperty("usm.home");

                if (usmHome == null || usmHome.length() == 0) {
                    usmHome  = System.getProperty("usm.home");
                }

                // The %USM_HOME% placeholder is replaced by usm.home, so
                // %USM_HOME%/out becomes the home directory followed by /out.
                outputPath = outputPath.substring(0, index) + usmHome +
                             outputPath.substring(index + "%USM_HOME%".length());
            }

            String outputFile = m_exportFile.getProperty("export.filename");
            outputFile = outputPath + File.separator + outputFile;

            log.debug("Writing sql statements to file: " + outputFile);

            String dbID = m_exportFile.getProperty("export.dbid");

            if (dbID == null || dbID.length() == 0) {
                // The database id defaults to mdb when export.dbid is blank or absent.
                dbID = "mdb";
            }

            log.debug("Connecting to database: " + dbID);
            db = new DBSource();
            db.connect(dbID, "");

            // The file is created only after the connection succeeds, so a failed connect leaves
            // no output file.
            fout = new FileOutputStream(outputFile);
            printStream = new PrintStream(fout);

            String tableCount = m_exportFile.getProperty("export.table.count");

            log.debug("Number of tables: " + tableCount);

            // A missing or non-numeric count throws here after the output file is already created,
            // leaving it empty.
            int nTableCount = Integer.parseInt(tableCount);

            // Tables are numbered from 1 up to the count inclusive, so a count of 2 reads
            // export.table.1 and export.table.2.
            for (int i = 1; i <= nTableCount; i++) {

                String tableName = m_exportFile.getProperty("export.table." +
                                                            i);

                log.debug("Getting objects for table: " + tableName);

                printStream.println("/***** SQL insert statements for: " +
                                    tableName + " *****/");

                String sql = "select * from " + tableName;

                if (db == null) {
                    log.error("Error DB is null");
                }

                log.debug("SQL being executed: " + sql);

                Iterator itr = db.executeQuery(sql);

                db.commit();

                while (itr.hasNext()) {

                    DBObject obj = (DBObject) itr.next();
                    String sqlStmt = getInsertPart1(obj) + getInsertPart2(db,
                                                                          obj);
                    log.debug("\tSql Statement: " + sqlStmt);

                    printStream.println(sqlStmt);
                }

                // A blank line separates the block of each table.
                printStream.println("");
            }

            // The script ends with a commit statement, "commit;" under the default terminator.
            printStream.println("commit" + m_postFix);

            printStream.close();
            // Setting this to null stops the finally block from closing the stream a second time;
            // closing the PrintStream also closes fout.
            printStream = null;

        } catch (Exception ex) {

            log.error("Error exporting SQL.", ex);

            if (db != null) {
                // Any failure rolls back the data source session before the connection is closed.
                db.rollback();
            }

        } finally {

            if (printStream != null) {

                printStream.close();

                if (fout != null) {

                    try {
                        fout.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    }
                }
            }

            log.trace("Disconnecting DB");

            if (db != null) {
                // The connection is released on both the success and the failure paths.
                db.disconnect();
            }
        }
    }

    /**
     * Runs the export.
     *
     * @param args not used
     */
    public static void main(String[] args) {

        // Construction loads the settings, and they must be in place before export runs.
        ExportToSql esql = new ExportToSql();
        esql.initialize();
        esql.export();
        esql.uninitialize();

        log.debug("Completed export of DB data to SQL file.");
    }
}
