package com.ca.usm.util.seeddata;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;

/**
 *
 * The <code>SeedDataImporter</code> class imports data stored in the JDBC
 * database model XML file into a USM database.
 */
public class SeedDataImporter {

    /** Default locale */
    public static final Locale DEFAULT_LOCALE = Locale.US;

    /** Default stored procedure name, which enables/disables triggers and foreign key constraints */
    public static final String DEFAULT_SP_NAME = "USM_TOGGLE_FK_TRIGGER_SP";

    /** Database connection */
    private CommonDB db = CommonDB.getDB();

    /** Current database property replacements read from a properties file */
    private Properties newProperties = new Properties();

    /** Old database property replacements read from a properties file */
    private Properties oldProperties = new Properties();

    /** Localized strings read from seeddata_xx_XX.properties */
    private Properties l10nProperties = new Properties();

    /** Absolute path of the directory with localized seed data strings */
    private String l10nDataDir;

    /** Some database properties that are replaced real-time */
    private Map<String, String> dynamicReplacements;

    /** Place to keep SQL statements so that we don't need to re-generate same type of statements */
    private HashMap<String, String> queryCache = new HashMap<String, String>();

    /** Seed data to import */
    private SeedData seedData = new SeedData();

    /** Do not make any changes to the database. Just print out what SQLs would be executed */
    private boolean pretend = false;

    /** The name of the stored procedure which enables/disables triggers and FKs */
    private String spName = DEFAULT_SP_NAME;

    /** Flags whether old properties file exists or not */
    private boolean oldPropertiesExist = false;

    private static final Log log = LogFactory.getLog(SeedDataImporter.class);

    /**
     * Creates an importer without any properties files.
     * @throws Exception
     */
    public SeedDataImporter() throws Exception {
        // Dynamic replacements depend on the database type, so they are fixed once when the
        // importer is built.
        dynamicReplacements = TemplateManager.getDynamicReplacements(db.getType());
        if (log.isDebugEnabled()) {
            log.debug("Dynamic Replacements:" + dynamicReplacements);
        }
    }

    /**
     * Read new and old properties files.
     *
     * @param newProperties
     * @param oldProperties
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
    public SeedDataImporter(String newProperties, String oldProperties) throws FileNotFoundException, IOException, Exception {
        dynamicReplacements = TemplateManager.getDynamicReplacements(db.getType());
        // The new properties file is required. A missing file ends construction with
        // FileNotFoundException.
        FileInputStream newPropStream = new FileInputStream(newProperties);
        try {
            this.newProperties.load(newPropStream);
        } finally {
            newPropStream.close();
        }

        // A null or empty old file name means a fresh install. A given name marks an upgrade
        // through oldPropertiesExist.
        if (oldProperties != null && oldProperties.length() > 0) {
            FileInputStream oldPropStream = new FileInputStream(oldProperties);
            try {
                this.oldProperties.load(oldPropStream);
            } finally {
                oldPropStream.close();
            }
            oldPropertiesExist = true;
        } else {
            // Without an old file both fields point to the same object, so lookups by old and by
            // new key values give the same result.
            this.oldProperties = this.newProperties;
        }
        if (log.isDebugEnabled()) {
            log.debug("New Properties :" + this.newProperties);
            log.debug("Old Properties :" + this.oldProperties);
        }
    }

    /**
     * Set this to true so that no SQLs will be executed, just printed out in the log.
     *
     * @param pretend
     */
    public void setPretend(boolean pretend) {
        this.pretend = pretend;
        if (pretend) {
            log.info("Pretend mode enabled, NO changes will be made to the database.");
        }
    }

    /**
     * Sets name of the stored procedure which enables/disables triggers and
     * foreign key constraints
     * @param spName
     */
    public void setSpName(String spName) {
        // A null name keeps the current procedure name.
        if (spName != null) {
            this.spName = spName;
        }
        if (log.isDebugEnabled()) {
            log.debug("Trigger/FK stored procedure changed to:" + this.spName);
        }
    }

    /**
     * Returns a where clause with all key columns.
     *
     * @param row
     * @return
     */
    private String getWhereClause(Row row) throws Exception {
        // Placeholders follow the order of getKeyColumns, which is the order toSubList uses for
        // key values, so parameters line up.
        StringBuilder clause = new StringBuilder();
        for (String column : seedData.getKeyColumns()) {
            clause.append(castColumn(column));
            clause.append("=? and ");
        }
        // With keys ID and CODE the builder holds "ID=? and CODE=? and ", and cutting five
        // characters leaves "ID=? and CODE=?". At least one key column is needed; importSeedData
        // checks this.
        return clause.toString().substring(0, clause.length()-" and ".length());
    }

    /**
     * Long text and OTHER columns are compared as varchar(4000) so they can be matched with "=" in
     * a where clause. The column is looked up by name in the table metadata.
     */
    private String castColumn(String name) throws Exception {
        String cast = name;
        Map<String,DBObject> metaData = db.getMetaData(seedData.getTableName());
        DBObject data = metaData.get(name);
        if (data == null) {
            log.warn("Could not find field: " + name + " in table: " + seedData.getTableName());
            return cast;
        }
        int dataType = data.getInteger("jType");
        switch (dataType) {
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.OTHER:
                cast = "cast(" + name + " as varchar(4000))";
                break;
            default:
        }
        return cast;
    }
    /**
     * Returns a clause with all settable columns.
     *
     * @param row
     * @return
     */
    private String getSetClause(Row row) {
        // Only updatable columns are included, in row map order. toSubList with
        // includeNonUpdatable false walks the same map in the same order, so each "?" gets its
        // value.
        StringBuilder clause = new StringBuilder();
        for (Map.Entry<String, Column> entry :row.getColumns().entrySet()) {
            Column col = entry.getValue();
            if (col.isUpdatable()) {
                clause.append(entry.getKey());
                clause.append("= ?, ");
            }
        }
        // "A= ?, B= ?, " loses its trailing ", " and becomes "A= ?, B= ?". At least one updatable
        // column is expected.
        return clause.toString().substring(0, clause.length()-", ".length());
    }

    /**
     * Replaces database information in the given template
     *
     * @param template
     * @param values
     * @return
     */
    public String populateTemplate(String template, Properties values, boolean replaceDynamicPatterns) {
        // Tokens are taken from the original template, so text inserted by a replacement is never
        // scanned again for tokens.
        String str = template;
        Set<String> tokens = TemplateManager.findTokens(template);
        if (!tokens.isEmpty()) {
            for (String token : tokens) {
                if (values.containsKey(token)) {
                    // WARN: this is bad, there's no way to distinguish between
                    // the null value String and a real null here
                    str = str.replaceAll(token, Matcher.quoteReplacement(String.valueOf(values.getProperty(token))));
                }
                // if the special/dynamic value does exist, use it
                if (dynamicReplacements.containsKey(token)) {
                	if (replaceDynamicPatterns) {
                		// The dynamic value replaces the whole string, not just the token, and
                		// overrides any property replacement made for the same token.
                		str = dynamicReplacements.get(token);
                    } else {
                        log.error("Database replacements are not allowed for this column:" + template);
                        // Inside this class every call passes true, so this branch is reached only
                        // through outside callers.
                        throw new RuntimeException("Database replacements are not allowed for key columns:" + template);
                    }
                }
            }
        }
        return str;
    }

    /**
     * Unless pretend mode is used, execute the given query and show a message in debug mode.
     *
     * @param query
     * @param values
     */
    private void executeUpdate(String query, List<Object> values) throws Exception {
        if (pretend) {
            // In pretend mode the statement and its values are only logged, at info level.
            log.info(query + " " + values);
        } else {
            if (log.isDebugEnabled()) {
                log.debug(query + " " + values);
            }
            try {
                db.executeUpdate(query, values);
            } catch (Exception e) {
                // Type 1 with error code 1843 is treated as a date-format problem. Every other
                // failure goes to the caller unchanged.
                if (db.getType() == IDataSource.DB_Oracle && e instanceof SQLException &&
                        ((SQLException) e).getErrorCode() == 1843) {

                    // see if we can fix it, then retry the update
                    log.warn("Date format not set correctly, attempting to configure nls_date_format");
                    db.executeUpdate("alter session set nls_date_format = 'mm/dd/yyyy hh24:mi:ss'");
                    // The update is retried once after setting the session date format. A failure
                    // in the retry propagates.
                    db.executeUpdate(query, values);
                } else {
                    // can't fix it, send to caller
                    throw(e);
                }
            }
        }
    }

    /**
     * Import seed data from given file.
     *
     * @param seedDataFileName
     * @throws FileNotFoundException
     * @throws DocumentException
     * @throws Exception
     */
    public void importSeedData(String seedDataFileName) throws FileNotFoundException, DocumentException, Exception {
        long start = System.currentTimeMillis();
        // The absolute form gives loadl10nData a parent directory and makes the directory
        // comparison stable.
        File seedDataFile = new File(seedDataFileName).getAbsoluteFile();
        loadl10nData(seedDataFile);
        log.info("Reading: " + seedDataFileName);
        seedData.setSeedDataFile(seedDataFile);
        seedData.readSeedDataFile();
        // Lookups, updates and deletes all match rows on key columns, and the where clause builder
        // needs at least one.
        if (seedData.getKeyColumns().length == 0) {
            throw new DocumentException("No key columns defined in file:" + seedDataFileName);
        }
        SeedDataStats stats = new SeedDataStats();
        List<Row> rows = seedData.getRows();
        // This is checked once before the loop. Rows inserted earlier in the same file are not
        // looked up again, so duplicate keys in a file are inserted twice.
        boolean tableWasEmpty = isTableEmpty(seedData.getTableName());
        for (Row row : rows) {

            if (row.isIgnored()) {
                stats.ignored++;
            } else {
                boolean rowExists = false;
                boolean newRowExists = false;
                if (!tableWasEmpty) {
                    // The first lookup uses key values filled from the old properties, which is
                    // where an existing row would still hold them.
                    rowExists = rowExists(row);
                }
                if (rowExists) {
                    updateRow(stats, row);
                 } else {
                    // The second lookup, by new key values, runs only when an old file was given,
                    // since otherwise it would repeat the first.
                    if (!tableWasEmpty && oldPropertiesExist) {
                        newRowExists = rowExists(row, false);
                    }
                    // A row that already carries the new key values is updated in place instead of
                    // being inserted again.
                    if (oldPropertiesExist && newRowExists) {
                        updateRow(stats, row, false);
                    } else {
                        insertRow(stats, row);
                    }
                 }
            }
        }
        // Each file is committed once after all its rows. In pretend mode this commit runs with
        // nothing executed.
        db.commit();
        long duration = System.currentTimeMillis() - start;
        log.info(stats.toString());
        log.info(rows.size() + " row(s) processed in " + duration + " ms");
    }

    private void insertRow(SeedDataStats stats, Row row) throws Exception {
        // Forced rows are always inserted. Non-forced rows are inserted only on a fresh install
        // and skipped during an upgrade. Deletable rows that are absent have nothing to delete.
        if (row.isForced() && !row.isDeletable()) {
            stats.inserted++;
            insertRow(row);
        } else if (!row.isForced() && !row.isDeletable()) {
            if (oldPropertiesExist) {
                stats.skipped++;
                if (log.isDebugEnabled()) {
                    log.debug("Row does not exist and does not need to be inserted, skipping:" + row);
                }
            } else {
                stats.inserted++;
                insertRow(row);
            }
        } else {
            stats.skipped++;
            if (log.isDebugEnabled()) {
                log.debug("Row does not exist and does not need to be inserted, skipping:" + row);
            }
        }
    }

    private void updateRow(SeedDataStats stats, Row row) throws Exception {
        updateRow(stats, row, true);
    }

    private void updateRow(SeedDataStats stats, Row row, boolean useOldValues) throws Exception {
        // Deletable takes precedence over updatable. A row that is neither is counted as skipped.
        if (row.isDeletable()) {
            stats.deleted++;
            deleteRow(row, useOldValues);
        } else if (row.isUpdatable()) {
            stats.updated++;
            updateRow(row, useOldValues);
        } else {
            stats.skipped++;
         }
    }

    /**
     * Enable or disable user triggers and foreign key constraints.
     * Stored procedure, which does this, MUST exist in the database; this
     * method just calls the configured stored procedure (by default
     * USM_TOGGLE_FK_TRIGGER_SP).
     *
     * @param enable if true then enable triggers and foreign keys, otherwise disable them
     * @throws Exception
     */
    public void enableFkAndTriggers(boolean enable) throws Exception {
        String flag = "DISABLE";
        if (enable) {
            flag = "ENABLE";
        }
        if (!pretend) {
            // JDBC escape syntax. The procedure receives "ALL" and the flag.
            String call = "{call " + spName + "(?,?)}";
            db.executeUpdate(call, Arrays.asList(new String[]{"ALL", flag}));
            // Only the enabling call is committed here. The disabling call is left to the commits
            // made later during the import.
            if (enable) {
                db.commit();
            }
        }
        // In pretend mode the procedure is not called, but the log still reports "DISABLED" or
        // "ENABLED".
        log.info("Triggers and foreign key constraints: " + flag + "D");
    }


    /**
     * Load L10N data from the seeddata_xx_XX.properties files in the directory
     * of this seed data XML and put all strings in our properties map, unless
     * they were already loaded from that directory.
     *
     * @param seedDataFile
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void loadl10nData(File seedDataFile) throws FileNotFoundException, IOException {
        File parentDir = seedDataFile.getParentFile();
        // Strings are reloaded only when a seed file comes from a different directory than the
        // last one loaded.
        if (parentDir.getAbsolutePath().equals(l10nDataDir)) {
            log.trace("l10n properties file already loaded.");
        } else {
            l10nProperties = new SeedDataL10nStringLoader().loadL10nStrings(parentDir, Locale.getDefault());
            if (l10nProperties.isEmpty()) {
                // After an empty load the directory is not remembered, so the next file from it
                // tries again.
                l10nDataDir = null;
                log.warn("Could not find localization data in: " + parentDir.getAbsolutePath());
            } else {
                l10nDataDir = parentDir.getAbsolutePath();
                log.info("Loaded localization data from: " + l10nDataDir);
            }
        }
    }

    /**
     * Return a list of values or the keys only. The list items are typed based
     * on their type in the database. A special case is made for binary data, which
     * is stored Base64 encoded and must be decoded before inserting it into the database.
     *
     * @param row
     * @param keysOnly
     * @return
     */
    private List<Object> toSubList(Row row, boolean keysOnly, boolean useOldValues) throws Exception {
        return toSubList(row, keysOnly, true, useOldValues);
    }

    /**
     * Return a list of values or the keys only. The list items are typed based
     * on their type in the database. A special case is made for binary data, which
     * is stored Base64 encoded and must be decoded before inserting it into the database.
     *
     * @param row
     * @param keysOnly
     * @return
     */
    private List<Object> toSubList(Row row, boolean keysOnly, boolean includeNonUpdatable, boolean useOldValues) throws Exception {
        List<Object> substitutionList = new ArrayList<Object>();

        Collection<Column> columns;
        if (keysOnly) {
            // Key values follow getKeyColumns order to match the where clause placeholders.
            columns = new ArrayList<Column>(seedData.getKeyColumns().length);
            for (String keyColumn : seedData.getKeyColumns()) {
                columns.add(row.getColumns().get(keyColumn));
            }
        } else {
            columns = row.getColumns().values();
        }

        for (Column column : columns) {
            // Key lookups pass includeNonUpdatable true, so key columns are included even when
            // they are not updatable.
            if (includeNonUpdatable || column.isUpdatable()) {
                // take value and substitute any <template> by a dynamic value
                String value = column.getValue(l10nProperties);
                
                // Old values locate existing rows; new values are the ones written.
                if (useOldValues) {
                	value = populateTemplate(value, oldProperties, true);
                } else {
                	value = populateTemplate(value, newProperties, true);
                }
                Object toBeAdded = value;
                // value is a string, we need to convert from the string to some other type
                // based on the jType stored in the database
                Map<String,DBObject> metaData = db.getMetaData(seedData.getTableName());
                DBObject data = metaData.get(column.getName());
                if (data == null) {
                    log.fatal("Table:" + seedData.getTableName() + " does not contain column with name:" + column.getName());
                    throw new Exception("Table:" + seedData.getTableName() + " does not contain column with name:" + column.getName());
                }

                int dataType = data.getInteger("jType");
                // if this is binary data, we need to Base64-decode it
                switch (dataType) {
                    // Binary columns hold Base64 text in the seed file. For example, "AQI="
                    // becomes the two bytes 1 and 2; "null" stays null.
                    case Types.BINARY:
                    case Types.VARBINARY:
                        Base64 b64 = new Base64();
                        byte[] bytes = value == null ? null : b64.decode(value.getBytes());
                        toBeAdded = bytes;
                      break;
                    default:

                }
                substitutionList.add(toBeAdded);
            }
        }
        return substitutionList;
    }

    /**
     * ["A","B","C"] becomes "A,B,C". At least one string is expected, since the last comma is cut
     * by length.
     */
    private String concat(Collection<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s);
            sb.append(",");
        }
        return sb.toString().substring(0, sb.length() - ",".length());
    }

    private boolean isTableEmpty(String tableName) throws Exception {
        boolean isEmpty = false;
        Iterator<IDataObject> results = db.executeSimpleQuery("select count(*) as count from " + tableName);
        if (results.hasNext()) {
            IDataObject count = results.next();
            // The count is read through its string form, so it parses whatever numeric type the
            // driver returns. With no result row the table is treated as not empty.
            isEmpty = (Integer.valueOf(String.valueOf(count.get("count"))) == 0);
        }
        return isEmpty;
    }

    /**
     * Check to see if the row exists.
     * @param row
     * @return
     * @throws Exception
     */
    private boolean rowExists(Row row) throws Exception {
    	return rowExists(row, true);
    }
    
    private boolean rowExists(Row row, boolean useOldValues) throws Exception {
        // select 1 from table where col1=? and col2=?
        String cacheKey = "select:" + seedData.getTableName();
        String query;
        // The query is cached by table name for the importer's lifetime, across files. It depends
        // only on the table's key columns.
        if (queryCache.containsKey(cacheKey)) {
            query = queryCache.get(cacheKey);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("select 1 from ");
            sb.append(seedData.getTableName());
            sb.append(" where ");
            sb.append(getWhereClause(row));
            query = sb.toString();
            queryCache.put(cacheKey, query);
        }
        List<Object> keyValues = toSubList(row, true, useOldValues);
        if (log.isTraceEnabled()) {
            log.trace(query + " " + keyValues);
        }
        // Returns true when at least one row matches the key values.
        return db.executeSimpleQuery(query, keyValues).hasNext();
    }

    /**
     * @param row
     * @throws Exception
     */
    private void deleteRow(Row row) throws Exception {
        deleteRow(row, true);
    }

    private void deleteRow(Row row, boolean useOldValues) throws Exception {
        // delete table where col1=? and col2=?
        String cacheKey = "delete:" + seedData.getTableName();
        String query;
        if (queryCache.containsKey(cacheKey)) {
            query = queryCache.get(cacheKey);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("delete ");
            sb.append(seedData.getTableName());
            sb.append(" where ");
            sb.append(getWhereClause(row));
            query = sb.toString();
            queryCache.put(cacheKey, query);
        }
        // Rows are deleted by their old key values, unless they were found by their new ones.
        executeUpdate(query, toSubList(row, true, useOldValues));
    }

    /**
     * Update a row in the database.
     * @param row
     * @throws Exception
     */
    private void updateRow(Row row) throws Exception {
        updateRow(row, true);
    }

    private void updateRow(Row row, boolean useOldValues) throws Exception {
        // update table set col1=?,col2=? where col1=? and col2=?
        String cacheKey = "where:" + seedData.getTableName();
        // The where clause is cached per table. The set clause is rebuilt for each row because the
        // set of updatable columns can differ between rows.
        String whereClause;
        if (queryCache.containsKey(cacheKey)) {
            whereClause = queryCache.get(cacheKey);
        } else {
            whereClause = getWhereClause(row);
            queryCache.put(cacheKey, whereClause);
        }
        StringBuilder query = new StringBuilder();
        query.append("update ");
        query.append(seedData.getTableName());
        query.append(" set ");
        query.append(getSetClause(row));
        query.append(" where ");
        query.append(whereClause);
        // Parameters are the set values (new properties, updatable only) followed by the key
        // values (old properties, unless the row was found by its new key values). For
        // "update T set A= ?, B= ? where ID=?" this gives [a, b, oldId].
        List<Object> values = toSubList(row, false, false, false);
        List<Object> keyValues = toSubList(row, true, useOldValues);
        values.addAll(keyValues);
        executeUpdate(query.toString(), values);
    }

    /**
     * Insert a row
     * @param row
     * @throws Exception
     */
    private void insertRow(Row row) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append("insert into ");
        query.append(seedData.getTableName());
        query.append(" (");
        // The column list and the placeholders come from the same row map. For three columns this
        // gives "(A,B,C) values (?,?,?)", and toSubList returns all three values in that order.
        query.append(concat(row.getColumns().keySet()));
        query.append(") values (");
        boolean first = true;
        int numColumns = row.getColumns().values().size();
        for (int i=0; i<numColumns; i++) {
            if (first) {
                query.append("?");
                first = false;
            } else {
                query.append(",?");
            }
        }
        query.append(")");
        // Inserted values use the new properties and include non-updatable columns.
        executeUpdate(query.toString(), toSubList(row, false, false));
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        // With -internal, missing arguments and a failed import do not end the JVM.
        boolean internal = Util.checkIfArgExists(args,"-internal");
        if ((args == null) || (args.length < 3)) {
            if(!internal) {
            	printUsage();
                System.exit(1);
            }
        }

        String newProperties = null;
        String oldProperties = null;
        String spName = DEFAULT_SP_NAME;
        boolean pretend = false;
        List<String> seedDataFiles = new ArrayList<String>();

        // determine which mode we are in
        for (int i=0; i<args.length; i++) {
            // -n, -o and -s each consume the following argument.
            if (args[i].equals("-p")) {
                pretend = true;
            } else if (args[i].equals("-n")) {
                i++;
                newProperties = args[i];
            } else if (args[i].equals("-o")) {
                i++;
                oldProperties = args[i];
            } else if (args[i].equals("-s")) {
                i++;
                spName = args[i];
            } else {
                // Any other argument, including -internal, is treated as a file or directory to
                // search for .xml seed files.
                seedDataFiles.addAll(listSeedDataFiles(args[i]));
            }
        }
        boolean success = importSeeddata(seedDataFiles, newProperties, oldProperties, pretend, spName);
        if(!success && !internal) {
        	log.error("Fix the cause of the problem and then re-run this utility to finish importing the seed data.");
        	System.exit(1);
        }
    }
    
    public static boolean importSeeddata(String seedDataFilesRoot, String newProperties, boolean isUpgrade) {
    	log.info("Started loading the seeddata seedDataFilesRoot=" + seedDataFilesRoot + ", newProperties="
    			+ newProperties +  ", isUpgrade=" + isUpgrade);
    	List<String> seedDataFiles = listSeedDataFiles(seedDataFilesRoot);
    	// An upgrade passes the same file as old and new. This sets oldPropertiesExist, so upgrade
    	// rules apply while both property sets hold equal values.
    	if (isUpgrade) {
    		return importSeeddata(seedDataFiles,  newProperties, newProperties, false, DEFAULT_SP_NAME);
    	} else {
    		return importSeeddata(seedDataFiles, newProperties, null, false, DEFAULT_SP_NAME);
    	}
    }
    
    public static boolean importSeeddata(List<String> seedDataFiles, String newProperties, String oldProperties, boolean pretend,
        String spName) {
        
        
    	log.info("Started loading the seeddata ");
        boolean success = false;
        try {
            SeedDataImporter importer = new SeedDataImporter(newProperties, oldProperties);
            importer.setPretend(pretend);
            importer.setSpName(spName);
            // Triggers and foreign keys are disabled once before all files and enabled after the
            // last one. If an exception occurs they are not re-enabled here, and files already
            // imported stay committed.
            importer.enableFkAndTriggers(false);

            // Files from a directory come in File.list order, which is not guaranteed to be
            // sorted.
            for (String seedDataFile : seedDataFiles) {
                importer.importSeedData(seedDataFile);
            }

            importer.enableFkAndTriggers(true);
            success =true;
        } catch (FileNotFoundException e) {
            log.error("Cannot find file:" + e.getMessage(), e);
        } catch (IOException e) {
            log.error("Error reading file:" + e.getMessage(), e);
        } catch (DocumentException e) {
            log.error("Error reading seed data file:" + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Exception while communicating with the database:"+e.getMessage(),e);
        }
        log.info("Successfully loaded the seeddata ");
        return success;
    }
    
    private static void printUsage() {
        System.out.println("java " + SeedDataImporter.class.getName() + " [OPTIONS]... [FILE] ...");
        System.out.println("Import seed data FILEs into the database");
        System.out.println("");
        System.out.println("  -n < file> Properties file with replacements");
        System.out.println("  -o < file> Properties file with previous used replacements (optional)");
        System.out.println("  -p        Enable pretend mode, i.e. do not write changes to the database.");
        System.out.println("  -s        Name of the stored procedure which enables/disables triggers and FKs (optional)");
        System.out.println("");
    }

    private static List<String> listSeedDataFiles(String seedDataFilesRoot) {
        final List<String> seedDataFiles = new ArrayList<String>();
         File file = new File(seedDataFilesRoot);
        log.debug("Listing the seed data files ");
        if (file.isDirectory()) {
            // The filter collects the paths as a side effect, and the array returned by list is
            // not used. Subdirectories are not searched.
            file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean isXmlFile = name.endsWith(".xml");
                    if (isXmlFile) {
                        seedDataFiles.add(new File(dir, name).getAbsolutePath());
                    }
                    return isXmlFile;
                }
            });
        } else if(file.canRead() && file.getName().endsWith(".xml")) {
            log.debug("Seed data file: " + file.getAbsolutePath());
            seedDataFiles.add(file.getAbsolutePath());
        }
        return seedDataFiles;
    }
}
