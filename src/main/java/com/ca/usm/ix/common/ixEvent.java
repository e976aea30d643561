package com.ca.usm.ix.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.reporting.ReportUtil;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wv.UUID;

/**
 * ixEvent class is responsible for exporting or importing events and its descendent objects into
 * the database.
 */
public class ixEvent extends ixPlugin {
    private static final Log log = LogFactory.getLog(ixEvent.class);

    private static final String TABLE_NAME = "table_name";

    private static final String USM_RULE_EVENT_TYPE = "usm_rule_event_type";

    private static final String USM_RULE_CONDITION = "usm_rule_condition";

    private static final String USM_RULE_ACTION = "usm_rule_action";

    private static final String USM_RULE = "usm_rule";

    /**
     * The leading space is part of the counter key. insertObject builds the same key from
     * getDataClass() + " _added", so the two strings must change together or the "Added" log lines
     * read 0.
     */
    private static final String ADDED = " _added";

    /**
     * Only updateObject bumps this counter, once per successful update. generateReport reads a
     * separate "_mod" counter, which is bumped for every object routed to an existing row, whether
     * or not its update succeeded.
     */
    private static final String MODIFIED = "_modified";

    private String eventNames = "";

    private String ruleNames = "";

    private String actionNames = "";

    private boolean isDisabled = false;

    // true means input event names do not match with xml.
    private boolean noEventsInputMatchWithXML = true;

    private String domain = null;

    private String contentpackName = "";
    
    private String configurationName = "";

    /**
     * Three display entries per report row.
     */
    private String[] reportDisplay = new String[3];
    
    /**
     * Filled by ruleActionPreImport and ruleActionPreExport; each entry has the form
     * "action->configuration".
     */
    private List<String> configNamesNotPresent = new ArrayList();

    boolean disallowDuplicates;

    /**
     * eventMap and ruleMap map ids from the file to the ids used in this database, and live for
     * the life of the instance.
     */
    private HashMap<String, String> eventMap = new HashMap<String, String>();

    private HashMap<String, String> ruleMap = new HashMap<String, String>();

    HashMap<String, String> actionMap = new HashMap<String, String>();

    private static final String SELECT_EVENT_QRY = "select * from usm_rule_event_type where event_type_id = ?";

    private static final String SELECT_RULE_QRY = "select * from usm_rule where rule_id = ?";

    private static final String SELECT_RULE_CONDITION_QRY = "select * from usm_rule_condition where rule_condition_id = ?";

    private static final String SELECT_RULE_ACTION_QRY = "select * from usm_rule_action where rule_action_id = ?";

    private static final String SELECT_EVENT_BY_NAME_QRY = "select * from usm_rule_event_type where display_name = ?";

    private static final String SELECT_RULE__BY_NAME_QRY = "select * from usm_rule where display_name = ?";

    private static final String SELECT_RULE_ACTION_BY_NAME_QRY = "select * from usm_rule_action where display_name = ?";

    /**
     * This method gets the help string to export / import an object.
     * 
     * @param cmd -
     *            the command ( import / export )
     * @return string - help string
     */
    public String getParamHelp(int cmd) {
        // Case 0 lists the flags that importFile reads. Case 1 lists only the name filters that
        // exportFile uses.
        switch (cmd) {
        case 0:
            return "[-format xml] [-event name] [-rule name] [-action name] [-contentpack name] [-disable] [-disallow_duplicates]";
        case 1:
            return "[-format xml] [-event name] [-rule name] [-action name] ";
        default:
            return super.getParamHelp(cmd);
        }
    }

    /**
     * The flags are later read with getFlags(), for example contentPackId and the values passed to
     * the tracking table.
     */
    public ixEvent(Map<String, Object> flagsObj) {
         setFlags(flagsObj);
    }
    /**
     * Default constructor.
     */
    public ixEvent() {
    }

    /**
     * import the XML file into the database.
     * 
     * @param props -
     *            IX flags
     * @return IXUtilReport report object containing events being imported
     * @throws IXException -
     *             if parameters are invalid
     */
    @SuppressWarnings("unchecked")
    public IXUtilReport importFile(Map props) throws IXException {

        // Validation runs outside the try, so its IXException reaches the caller without touching
        // the reader.
        checkParams(props);

        try {
            log.info("Starting Event Import.");

            initializeImportEnv(new ixReader());

            log.debug("Initialized import environment for Event");

            // Only XML is supported, so any requested format is overridden.
            props.put("format", "XML");
            if (!Util.isEmpty((String) props.get("event"))) {
                eventNames = (String) props.get("event");
            }

            if (!Util.isEmpty((String) props.get("rule"))) {
                ruleNames = (String) props.get("rule");
            }

            if (!Util.isEmpty((String) props.get("action"))) {
                actionNames = (String) props.get("action");
            }

            if (!Util.isEmpty((String) props.get("contentpack"))) {
                contentpackName = (String) props.get("contentpack");
            }       

            if (!Util.isEmpty((String) props.get("pam_configuration"))) {
                configurationName = (String) props.get("pam_configuration");
            }
            
            // Only the presence of the flag matters; its value is ignored. The same applies to
            // "disable".
            disallowDuplicates = Boolean.valueOf(props.containsKey("disallow_duplicates"));

            domain = TenantHelper.getServiceProviderID();
            if (props.containsKey("disable")) {
                isDisabled = true;
            }

            // The reader calls importData once per top-level row, so all row processing happens
            // inside this call.
            reader.importFile(props, this);

            // This flag starts true and is only cleared in processEventObjects when a row's
            // display_name passes the event filter. If no row in the file matched, the whole
            // import is rejected here, after the reader has already run. The flag is never reset,
            // so a reused instance keeps the result of its first import.
            if (noEventsInputMatchWithXML) {
                throw new IXException(IXEnum.EVENT_INVALID_EVENTS_TRY_AGAIN);
            }

            log.info("Added : usm_rule_event_type: " + reader.getCount(USM_RULE_EVENT_TYPE + ADDED));
            log.info("Added : usm_rule: " + reader.getCount(USM_RULE + ADDED));
            log.info("Added : usm_rule_action: " + reader.getCount(USM_RULE_ACTION + ADDED));
            log.info("Modified : usm_rule_event_type: "
                    + reader.getCount(USM_RULE_EVENT_TYPE + MODIFIED));
            log.info("Modified : usm_rule: " + reader.getCount(USM_RULE + MODIFIED));
            log.info("Modified : usm_rule_action: " + reader.getCount(USM_RULE_ACTION + MODIFIED));

            if(configNamesNotPresent.size() > 0) {
                log.warn("USM_RULE_ACTION's are associated with PAM configuration object(s). Please ensure that PAM Configuration objects \n" 
                + configNamesNotPresent + "\n exists in the environment.");
            }
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception ex) {
            log.error("Error importing rule_event_type", ex);
            // A null report both skips generateReport in finally and is returned to the caller as
            // the failure signal.
            report = null;
        } finally {
            if (report != null) {
                generateReport(reader);
            }
            // The reader is released on every path, including a rethrown IXException.
            if (reader != null) {
                reader.release();
            }
        }

        return report;
    }

    /**
     * This method gets the details of all added and modified objects, it is used to generate
     * reports.
     * 
     * @param readerOrWriter -
     *            ixUtil contains the detail of newly added and modified objects.
     */
    void generateReport(ixUtil readerOrWriter) {
        // These keys are the plain table names counted for added objects, which differ from the "
        // _added" keys logged by importFile.
        String addEventCount = Integer.toString(readerOrWriter.getCount(USM_RULE_EVENT_TYPE));
        String addRuleCount = Integer.toString(readerOrWriter.getCount(USM_RULE));
        String addActionCount = Integer.toString(readerOrWriter.getCount(USM_RULE_ACTION));

        HashMap addSummaryReport = report.getAddSummaryReport();
        addSummaryReport.put("event", addEventCount);
        addSummaryReport.put("rule", addRuleCount);
        addSummaryReport.put("action", addActionCount);

        String modEventCount = Integer.toString(readerOrWriter.getCount(USM_RULE_EVENT_TYPE
                + "_mod"));
        String modRuleCount = Integer.toString(readerOrWriter.getCount(USM_RULE + "_mod"));
        String modActionCount = Integer.toString(readerOrWriter.getCount(USM_RULE_ACTION + "_mod"));

        HashMap modSummaryReport = report.getModSummaryReport();
        modSummaryReport.put("event", modEventCount);
        modSummaryReport.put("rule", modRuleCount);
        modSummaryReport.put("action", modActionCount);

        log.debug("Generating Report : Start");
        report.generateSummaryReport();
        report.generateDetailReport();
    }

    /**
     * import row from XML. This can be begin with rule_event_type object.
     * 
     * @param reader -
     *            ixReader, responsible for access XML parser.
     */
    public void importData(ixReader reader) throws java.lang.Exception {
        try {
            // Rows are read without verification.
            reader.skipVerification();

            Properties evtdata = reader.getData(null);

            // The filters come from instance fields set by importFile, not from the reader.
            processEventObjects(evtdata, eventNames, ruleNames, actionNames, domain, reader);
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception e) {
            // Non-IX errors are logged and swallowed so one bad row does not stop the remaining
            // rows.
            log.error("Error occured in ixEvent::importData() ==> ", e);
        }
    }

    /**
     * This method retrieves the objects from XML object one by one and processes accordingly.
     * 
     * @param evtdata -
     *            XML object
     * @param eventNames -
     *            names of the events
     * @param ruleNames -
     *            names of the rules
     * @param actionNames -
     *            names of the actions
     * @param domain -
     *            domain name
     * @param reader -
     *            ixReader object used to call the details function
     * @return actionMap hashMap of actions
     */
    public HashMap<String, String> processEventObjects(Properties evtdata, String eventNames,
            String ruleNames, String actionNames, String domain, ixReader reader) throws Exception {

        final String RULE = "rule";
        final String RULE_CONDITION = "rule_condition";
        final String RULE_ACTION = "rule_action";
        CommonDB db = CommonDB.getDB();

        HashMap<String, String> actionMap = new HashMap<String, String>();
        if (isObjectSelected(eventNames, evtdata.getProperty("display_name"))) {
            if (noEventsInputMatchWithXML) {
                noEventsInputMatchWithXML = false;
            }
            if (!evtdata.containsKey(RULE)) {
                importRuleEventType(evtdata, reader, db, domain);
            } else {
                log.trace("Event : " + evtdata.getProperty("display_name")
                        + " has a rule attached. Importing the descendants.");
                Enumeration<?> ruleEnum = ixReader.getChildData(evtdata, RULE);
                // Nested rules are removed before the event is imported so populateEventObjects
                // does not try to store the child list as a column of the event row.
                evtdata.remove(RULE);

                // The event must be imported before its rules. Doing so records its file id and
                // database id in eventMap, which the rules use to rewrite their event_type_id.
                importRuleEventType(evtdata, reader, db, domain);

                while (ruleEnum.hasMoreElements()) {
                    Object childObj = ruleEnum.nextElement();
                    if (!(childObj instanceof Properties) && !(childObj instanceof Vector)) {
                        continue;
                    }
                    Properties propObj = (Properties) childObj;
                    // Inside a selected event, every rule must pass the -rule filter. A single
                    // unselected rule ends the import with an IXException rather than being
                    // skipped.
                    if (isObjectSelected(ruleNames, propObj.getProperty("display_name"))) {
                        Enumeration<?> conEnum = ixReader.getChildData(propObj, RULE_CONDITION);
                        if (conEnum != null) {
                            propObj.remove(RULE_CONDITION);
                        }
                        Enumeration<?> actEnum = ixReader.getChildData(propObj, RULE_ACTION);
                        if (actEnum != null) {
                            propObj.remove(RULE_ACTION);
                        }

                        String table = propObj.getProperty(TABLE_NAME);
                        propObj.remove(TABLE_NAME);

                        DBObject rule = new DBObject(table);
                        rule.setPrimaryKeys(new String[] { "rule_id" });

                        importRule(propObj, rule, reader, db, domain);
                        if (conEnum != null) {
                            // Conditions are not filtered by name, so an empty selection is
                            // passed.
                            importRuleDescendants(conEnum, rule, reader, db, "", domain);
                        }

                        if (actEnum != null) {
                            // The local map is replaced by the instance-wide actionMap returned
                            // here. After any rule with actions, the caller therefore gets every
                            // action mapped so far, not just this event's.
                            actionMap = importRuleDescendants(actEnum, rule, reader, db, actionNames,
                                    domain);
                        }
                    } else {
                        throw new IXException(IXEnum.EVENT_INVALID_RULES_TRY_AGAIN);
                    }
                }
            }
        }
        return actionMap;
    }

    /**
     * This method retrieves the rule details one by one and processes accordingly.
     * 
     * @param xmlObj -
     *            rule XML object
     * @param rule -
     *            rule object
     * @param reader -
     *            ixReader object read values
     * @param db -
     *            Commondb object
     * @param domain -
     *            domain name
     */
    private void importRule(Properties xmlObj, DBObject rule, ixReader reader, CommonDB db,
            String domain) throws Exception {

        try {
            populateEventObjects(xmlObj, rule);
            HashMap<String, String> objMap = new HashMap<String, String>();
            objMap.put("rule_id", xmlObj.getProperty("rule_id"));
            objMap.put("event_type_id", xmlObj.getProperty("event_type_id"));

            String uuid = xmlObj.getProperty("trackId");

            // The ids in objMap are the file ids; processObject maps them to database ids and
            // records the pair in ruleMap.
            processObject(objMap, rule, USM_RULE, uuid, reader, db, domain);
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::importRule() ", e);
        }
    }

    /**
     * This method retrieves the rule Descendants from XML like conditions or actions one by one and
     * processes accordingly.
     * 
     * @param ruleEnum -
     *            conditions or actions of the rule
     * @param pRuleObj -
     *            parent rule object
     * @param reader -
     *            ixReader object read values
     * @param db -
     *            Commondb object
     * @param actionNames -
     *            name of the rule action
     * @param domain -
     *            domain name
     */
    private HashMap<String, String> importRuleDescendants(Enumeration<?> ruleEnum,
            DBObject pRuleObj, ixReader reader, CommonDB db, String actionNames, String domain)
            throws IXException {

        try {
            log.trace("Started importing rule descendants.");
            while (ruleEnum.hasMoreElements()) {
                Object childObj = ruleEnum.nextElement();
                if (!(childObj instanceof Properties)) {
                    continue;
                }
                Properties propObj = (Properties) childObj;

                String tblName = propObj.getProperty(TABLE_NAME);
                propObj.remove(TABLE_NAME);
                DBObject ruleChlObj = new DBObject(tblName);

                populateEventObjects(propObj, ruleChlObj);

                HashMap<String, String> objMap = new HashMap<String, String>();

                String uuid = propObj.getProperty("trackId");

                if (tblName.equalsIgnoreCase(USM_RULE_CONDITION)) {
                    ruleChlObj.setPrimaryKeys(new String[] { "rule_condition_id" });

                    // ruleMap must already hold this file rule_id. processEventObjects calls
                    // importRule, which records it through updateMap or insertObject, before it
                    // calls this method. If it is missing, updatedRuleId is null and trim()
                    // throws, and the generic catch logs the error and rolls back.
                    String updatedRuleId = ruleMap.get(propObj.get("rule_id"));
                    String query = "select rule_condition_id from " + tblName + " where rule_id= ?";
                    Iterator<?> itr = db.executeQuery(query, Arrays.asList(new Object[] { updatedRuleId.trim() }));

                    // Conditions are matched by their rule only, not by tracking id or name. The
                    // first existing condition of the target rule is overwritten and keeps its own
                    // rule_condition_id; otherwise a new row with a fresh UUID is saved.
                    // Conditions never enter the tracking table or the report counts.
                    if (itr.hasNext()) {
                        DBObject conObj = (DBObject) itr.next();
                        String conditionId = conObj.getString("rule_condition_id");

                        ruleChlObj.put("rule_id", updatedRuleId);
                        ruleChlObj.put("rule_condition_id", conditionId);
                        String whereClause = " where rule_condition_id='" + escapeQuotes(conditionId) + "'";
                        new ix().executeUpdate(ruleChlObj, whereClause, db);

                    } else {

                        // The condition is saved and committed on a freshly obtained connection.
                        db = CommonDB.getDB();
                        ruleChlObj.put("rule_id", updatedRuleId);
                        ruleChlObj.put("rule_condition_id", new UUID().toString());

                        db.save(ruleChlObj);
                        db.commit();
                    }

                } else if (tblName.equalsIgnoreCase(USM_RULE_ACTION)) {
                    ruleChlObj.setPrimaryKeys(new String[] { "rule_action_id" });

                    // Any action whose name is not in the -action list aborts the import with an
                    // IXException after a rollback. The list is only checked when it is non-empty.
                    if (isObjectSelected(actionNames, propObj.getProperty("display_name"))) {
                        objMap.put("rule_action_id", propObj.getProperty("rule_action_id"));
                        objMap.put("rule_id", propObj.getProperty("rule_id"));

                        String actionId = processObject(objMap, ruleChlObj, USM_RULE_ACTION, uuid,
                                reader, db, domain);
                        // This is the instance field, not a local, so entries accumulate across
                        // every rule and row imported by this instance. Keys are action ids from
                        // the file; values are the ids actually used in the database.
                        actionMap.put(propObj.getProperty("rule_action_id"), actionId);
                    } else {
                        // The rollback in the IXException handler below undoes work on db before
                        // the exception is rethrown.
                        throw new IXException(IXEnum.EVENT_INVALID_ACTIONS_TRY_AGAIN);
                    }
                }


            }
        } catch (IXException ixex) {
            if (db != null) {
                db.rollback();
            }
            throw ixex;
        } catch (Exception e) {
            log.error("Exception in ixEvent::importRuleDescendants()", e);
            if (db != null) {
                db.rollback();
            }
        }
        return actionMap;
    }

    /**
     * This method retrieves the Event details from XML one by one and processes accordingly.
     * 
     * @param xmlData -
     *            event XML object
     * @param reader -
     *            ixReader object read values
     * @param db -
     *            Commondb object
     * @param domain -
     *            domain name
     */
    public void importRuleEventType(Properties xmlData, ixReader reader, CommonDB db, String domain) {

        try {
            // table_name only selects the target table and is removed so it is not stored as a
            // column.
            String tblName = xmlData.getProperty(TABLE_NAME);
            xmlData.remove(TABLE_NAME);
            DBObject evtObj = new DBObject(tblName);
            evtObj.setPrimaryKeys(new String[] { "event_type_id" });
            String uuid = xmlData.getProperty("trackId");

            populateEventObjects(xmlData, evtObj);

            HashMap<String, String> objMap = new HashMap<String, String>();
            objMap.put("event_type_id", xmlData.getProperty("event_type_id"));

            processObject(objMap, evtObj, USM_RULE_EVENT_TYPE, uuid, reader, db, domain);
        } catch (Exception e) {
            // Errors roll back and are logged; the import continues with the rows that follow.
            if (db != null) {
                db.rollback();
            }
            log.error("Exception occured in ixEvent::importRuleEventType()", e);
        }
    }

    /**
     * Looks up the localized string for the given object name in the export/import resource file
     * of the default locale.
     * 
     * @param objectName -
     *            from where we get the localized string
     * @return objectName - localized string
     */
    public String getLocaleString(String objectName) throws ParserConfigurationException,
            SAXException, IOException {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // external entities are not resolved
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        String s = Locale.getDefault().toString();
        // Example: a default locale of "en_US" becomes "US" + "en" = "USen", and the file is read
        // from locale\icUSen. A locale string shorter than five characters makes substring throw.
        s = s.substring(3, 5).toString() + s.substring(0, 2).toString();
        File fXmlFile = new File(System.getProperty("usm.home"),
                "view\\webapps\\usm\\locale\\ic" + s + "\\ix\\exportimport.xml");
        Document doc = dBuilder.parse(fXmlFile);
        doc.getDocumentElement().normalize();
        NodeList nList = doc.getElementsByTagName("iclocalization");

        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) nNode;
                // If an iclocalization element has no child with this tag, item(0) is null and a
                // NullPointerException reaches the caller.
                NodeList nodeList = eElement.getElementsByTagName(objectName).item(0)
                        .getChildNodes();
                objectName = nodeList.item(0).getNodeValue().toString();

            }
        }
        return objectName;
    }

    /**
     * This method processes a single object as a system or non-system object.
     * 
     * @param objMap -
     *            map of objects
     * @param obj -
     *            object
     * @param objectType -
     *            type of the object
     * @param uuid -
     *            tracking id
     * @param reader -
     *            used to retrieve details
     * @param db -
     *            Common db object
     * @param domain -
     *            domain name
     */
    public String processObject(HashMap<String, String> objMap, DBObject obj, String objectType,
            String uuid, ixReader reader, CommonDB db, String domain) {
        // objectId is the file id and is used only for reporting and logging.
        String objectId = getObjectID(objMap, objectType);
        String updatedId = null;
        try {
            log
                    .trace("Checking for object's tracking id in the import export mapping table");
            // The lookup is by uuid alone, across all domains.
            String dbObjId = IxExportImportMapping.getObjectIdByStringUUIDWithoutDomain(
                    objectType, uuid);

            // is_system 1 and 4 take the system path. 4 is what getObjectSystemStatus assigns to
            // actions of class 3 during a content-pack import, so such actions are treated as
            // system objects on later imports.
            if ((obj.getInteger("is_system") == 1)
                    || (obj.getInteger("is_system") == 4)) {
                updatedId = processSystemObject(objMap, obj, objectType, uuid, reader, db, domain,
                        objectId, dbObjId);
            } else {
                updatedId = processNonSystemObject(objMap, obj, objectType, uuid, reader, db,
                        domain, objectId, dbObjId);
            }
        } catch (Exception e) {
            // Any failure is logged and the caller gets null as the resulting id.
            log.error("Exception in importing object -" + objectId + " of type " + objectType, e);
        }
        return updatedId;
    }

    /**
     * processes the system objects(event_type,rule,rule_condition,rule_action) .
     * 
     * @param objMap -
     *            map of objects
     * @param obj -
     *            object
     * @param objectType -
     *            type of the object
     * @param uuid -
     *            tracking id
     * @param reader -
     *            used to retrieve details
     * @param db -
     *            Common database object
     * @param domain -
     *            domain name
     * @param objectId -
     *            objectId
     * @param dbObjId -
     *            objectId from db
     */
    String processSystemObject(HashMap<String, String> objMap, DBObject obj, String objectType,
            String uuid, ixReader reader, CommonDB db, String domain, String objectId,
            String dbObjId) throws Exception {
        String newObjId;
        String reportView = getReportView(objectType);
        String updatedId = null;

        // System objects keep the key from the file, so the same key identifies the row across
        // installations. updateMap runs first so the parent and child maps and foreign keys point
        // at that key.
        String sysObjKey = obj.getString(obj.getPrimaryKeys()[0]);
        updateMap(objectType, objMap, sysObjKey, obj);

        IDataObject sysObj = objectExists(sysObjKey, objectType);
        boolean found = false;
        if (sysObj != null) {
            found = true;
        } else if (disallowDuplicates) {
            String sysObjectName = obj.getString("display_name");
            sysObj = objectExistsByName(sysObjectName, objectType);
            if (sysObj != null) {
                found = true;
            }
        }
        if (!found) {
            newObjId = insertObject(obj, objectType, uuid, objMap, domain, reader);
            log
                    .trace("Object and tracking id do not exist. Inserted new object with ObjectID : "
                            + newObjId);
            // No mapping is written when the insert yields no id, but the add is still reported
            // and counted.
            if (newObjId != null) {
                IxExportImportMapping.insertObjectIDTrackID(objectType, newObjId, uuid, true,
                        domain, getFlags());
            }

            report.getAddDetailReport().add(
                    buildObjInfo(objectId, obj.getString("display_name"), reportView,
                    "rule_Action" , new ArrayList<String>()));

            reader.addCount(objectType);
            updatedId = newObjId;

        } else {
            // An existing system object is not overwritten from the file. Only its status may
            // change, according to updateSysObjectStatus.
            updateSysObjectStatus(db, sysObj, obj);
            // Tracking bookkeeping. If the mapping already points at this key, only the date is
            // refreshed. If there is no mapping, one is created. If it points elsewhere, it is
            // repointed here and linked to the content pack.
            if (sysObjKey.equals(dbObjId)) {
                IxExportImportMapping.updateLastExportedImportDate(false, obj.getDataClass(),
                        sysObjKey, uuid, getFlags());
            } else if (dbObjId == null) {
                IxExportImportMapping.insertObjectIDTrackID(obj.getDataClass(), sysObjKey, uuid,
                        true, domain, getFlags());
            } else {
                IxExportImportMapping.updateObjectIdForTrackingId(sysObjKey, uuid);
                IxExportImportMapping.insertContentPackObjectTrackID((String) getFlags()
                        .get("contentPackId"), uuid, domain);
            }
            updatedId = sysObjKey;
            report.getModDetailReport().add(
                    buildObjInfo(objectId, obj.getString("display_name"), reportView,
                    "rule_Action",new ArrayList<String>()));
            reader.addCount(objectType + "_mod");
        }
        return updatedId;
    }
    

    /**
     * processes the other objects(event_type,rule,rule_condition,rule_action) .
     * 
     * @param objMap -
     *            map of objects
     * @param obj -
     *            object
     * @param objectType -
     *            type of the object
     * @param uuid -
     *            uuid
     * @param reader -
     *            used to retrieve details
     * @param db -
     *            Common database object
     * @param domain -
     *            domain name
     * @param objectId -
     *            objectId
     * @param objectInTrackingTable -
     *            objectId from the tracking table
     */
    String processNonSystemObject(HashMap<String, String> objMap, DBObject obj, String objectType,
            String uuid, ixReader reader, CommonDB db, String domain, String objectId,
            String objectInTrackingTable) throws Exception {
        String reportView = getReportView(objectType);
        String updatedId = null;
        boolean objectFoundWithID = false;
        boolean objectFoundByName = false;
        String objByNameId = null;

        String nonsysObjKey = obj.getString(obj.getPrimaryKeys()[0]);
        log.trace("Importing non-system object. Object Type : " + objectType + " Object Key : "
                + nonsysObjKey);

        // With a tracking id, the file's primary key is cleared. insertObject then generates a
        // fresh UUID for non-system objects instead of reusing the exporter's key. nonsysObjKey
        // keeps the file key for the lookups below.
        if (uuid != null) {
            obj.put(obj.getPrimaryKeys()[0], null);
        }

        // The use case is derived from two facts: whether the tracking table maps the uuid to an
        // id, and whether a row exists under that id (or under the file key when there is no
        // mapping). Every combination sets one of the four cases, so 0 is never left.
        final int TRACK_ID_FOUND_OBJECT_FOUND = 1;
        final int TRACK_ID_FOUND_OBJECT_NOT_FOUND = 2;
        final int TRACK_ID_NOT_FOUND_OBJECT_FOUND = 3;
        final int TRACK_ID_NOT_FOUND_OBJECT_NOT_FOUND = 4;

        int currentUseCase = 0;
        //check if the object exists in the system, either with its ID (objectInTrackingTable),
        // or the object key from the import file (nonsysObjKey).
        if (objectInTrackingTable != null) {
            if (objectExists(objectInTrackingTable, objectType) != null) {
                objectFoundWithID = true;
            }
        } else {
            if (objectExists(nonsysObjKey, objectType) != null) {
                objectFoundWithID = true;
            }
        }

        // Example: a mapping exists and points to a row, which gives case 1. A mapping points to a
        // deleted row, which gives case 2. There is no mapping but a row with the file key, which
        // gives case 3. Neither exists, which gives case 4.
        if ((objectInTrackingTable != null) && (true == objectFoundWithID)) {
            currentUseCase = TRACK_ID_FOUND_OBJECT_FOUND;
        } else if ((objectInTrackingTable != null) && (false == objectFoundWithID)) {
            currentUseCase = TRACK_ID_FOUND_OBJECT_NOT_FOUND;
        } else if (objectFoundWithID && objectInTrackingTable == null) {
            currentUseCase = TRACK_ID_NOT_FOUND_OBJECT_FOUND;
        } else if (objectInTrackingTable == null && objectFoundWithID == false) {
            currentUseCase = TRACK_ID_NOT_FOUND_OBJECT_NOT_FOUND;
        }
        switch (currentUseCase) {
        case TRACK_ID_FOUND_OBJECT_FOUND:
            // Tracking ID and object found case, import the imported object over the old object.
            log.debug("Found tracking ID and object for object ID " + objectId + " of type "
                    + objectType + ".Updating object and import date");
            log.trace("Object exists. Updating the same. ObjectID : " + objectInTrackingTable);

            // The existing row's id replaces the file id in eventMap or ruleMap, so children
            // imported afterwards point at this row.
            updateMap(objectType, objMap, objectInTrackingTable, obj);
            updateObject(obj, objMap, objectType, reader, db);
            IxExportImportMapping.updateLastExportedImportDate(false, objectType,
                    objectInTrackingTable, uuid, getFlags());

            report.getModDetailReport().add(
                    buildObjInfo(objectId,
                            reportView + obj.getString("display_name"), "rule",
                    "rule_Action",new ArrayList<String>()));

            reader.addCount(objectType + "_mod");
            updatedId = objectInTrackingTable;
            break;
        case TRACK_ID_FOUND_OBJECT_NOT_FOUND:
            //tracking ID found, but the object not found, check if the object exists by name
            //(if disallowDuplicates is true),
            //if not found by name, import it as a new object.
            log.debug("Found tracking ID and object for object ID " + objectId + " of type "
                    + objectType + ".Updating object and import date");
            // The mapped row is gone. When duplicates are disallowed, a row with the same
            // display_name is reused before any new row is inserted.
            if (disallowDuplicates) {
                String objectName = obj.getString("display_name");
                IDataObject objByName = objectExistsByName(objectName, objectType);
                if (objByName != null) {
                    objByNameId = (String) objByName.get(obj.getPrimaryKeys()[0]);
                    objectFoundByName = true;
                }
            }
            if (objectFoundByName) {
                updateMap(objectType, objMap, objByNameId, obj);
                objMap.put(obj.getPrimaryKeys()[0], objByNameId);
                updateObject(obj, objMap, objectType, reader, db);
                IxExportImportMapping.updateObjectIdForTrackingId(objByNameId, uuid);
                IxExportImportMapping.updateLastExportedImportDate(false, objectType,
                        objByNameId, uuid, getFlags());

                report.getModDetailReport().add(
                        buildObjInfo(objectId,
                                reportView + obj.getString("display_name"), "rule",
                        "rule_Action", new ArrayList<String>()));
                reader.addCount(objectType + "_mod");
                updatedId = objByNameId;
            } else {
                // This repeats the tracking lookup that processObject did before this method was
                // called.
                String newObjId1 = IxExportImportMapping.getObjectIdByStringUUIDWithoutDomain(
                        objectType, uuid);
                if (objectExists(newObjId1, objectType) != null) {
                    updateMap(objectType, objMap, newObjId1, obj);
                    objMap.put(obj.getPrimaryKeys()[0], newObjId1);
                    updateObject(obj, objMap, objectType, reader, db);
                    IxExportImportMapping.updateLastExportedImportDate(false, objectType, newObjId1,
                            uuid, getFlags());

                    report.getModDetailReport().add(
                            buildObjInfo(newObjId1, reportView
                                    + obj.getString("display_name"), "rule",
                            "rule_Action", new ArrayList<String>()));
                    reader.addCount(objectType + "_mod");
                    updatedId = newObjId1;
                } else {
                    newObjId1 = insertObject(obj, objectType, uuid, objMap, domain, reader);
                    if (newObjId1 != null) {
                        log.trace("Object does not exist. Inserted new object with ObjectID : "
                                + newObjId1);
                        // The tracking id already exists, so its entry is repointed to the new row
                        // instead of a new mapping being inserted, and it is linked to the content
                        // pack from the flags.
                        IxExportImportMapping.updateObjectIdForTrackingId(newObjId1, uuid);
                        IxExportImportMapping.insertContentPackObjectTrackID((String) getFlags()
                                .get("contentPackId"), uuid, domain);

                        report.getAddDetailReport().add(
                                buildObjInfo(newObjId1, reportView
                                        + obj.getString("display_name"), "rule",
                                "rule_Action", new ArrayList<String>()));
                        reader.addCount(objectType);
                        updatedId = newObjId1;
                    }
                }
            }
            break;
        case TRACK_ID_NOT_FOUND_OBJECT_FOUND:
            //Tracking ID not found, but object found case. Import the file over the currently
            // existing object.
            log
                    .debug("Tracking ID does not exist,but object is there, will update it");

            // The row is found under the file's own key, so it is updated in place and a tracking
            // entry is created for it.
            updateMap(objectType, objMap, nonsysObjKey, obj);
            updateObject(obj, objMap, objectType, reader, db);
            log.trace("Object exists. Updated the same. ObjectID : " + nonsysObjKey);
            IxExportImportMapping.insertObjectIDTrackID(objectType, nonsysObjKey, uuid, true,
                    domain, getFlags());
            report.getModDetailReport().add(
                    buildObjInfo(objectId, reportView + obj.getString("display_name"),
                            "rule", "rule_Action", new ArrayList<String>()));

            reader.addCount(objectType + "_mod");
            updatedId = nonsysObjKey;
            break;
        case TRACK_ID_NOT_FOUND_OBJECT_NOT_FOUND:
            //Tracking ID not found, object not found case. Update an object with the same name
            // (if disallowDuplicates is true), otherwise add it as a new object
            String objectName = null;
            // A name match only counts when -disallow_duplicates was given; otherwise the object
            // is always added as new.
            if (disallowDuplicates) {
                objectName = obj.getString("display_name");
                IDataObject objByName = objectExistsByName(objectName, objectType);
                if (objByName != null) {
                    objByNameId = (String) objByName.get(obj.getPrimaryKeys()[0]);
                    objectFoundByName = true;
                }
            }
            if (objectFoundByName) {
                updateMap(objectType, objMap, objByNameId, obj);
                objMap.put(obj.getPrimaryKeys()[0], objByNameId);
                updateObject(obj, objMap, objectType, reader, db);
                log.trace("Object exists. Updated the same. ObjectID : " + objByNameId);
                IxExportImportMapping.insertObjectIDTrackID(objectType, objByNameId, uuid, true,
                        domain, getFlags());

                report.getModDetailReport().add(
                        buildObjInfo(objByNameId, reportView
                                + obj.getString("display_name"), "rule",
                        "rule_Action", new ArrayList<String>()));
                reader.addCount(objectType + "_mod");
                updatedId = objByNameId;
            } else {
                log.debug("Tracking ID and Object do not exist,will add new object");

                String newObjId1 = insertObject(obj, objectType, uuid, objMap, domain, reader);
                log
                        .trace("Object and tracking id do not exist. Inserted new object with ObjectID : "
                                + newObjId1);
                if (newObjId1 != null) {
                    IxExportImportMapping.insertObjectIDTrackID(objectType, newObjId1, uuid, true,
                            domain, getFlags());
                }

                report.getAddDetailReport().add(
                        buildObjInfo(objectId, reportView
                                + obj.getString("display_name"), "rule",
                        "rule_Action", new ArrayList<String>()));
                reader.addCount(objectType);
                updatedId = newObjId1;
            }
            break;
        }
        return updatedId;
    }

    /**
     * Gets the report view depending on the object type.
     * 
     * @param objectType
     *            The object type.
     * @return The view as a string
     */
    String getReportView(String objectType) {
        String reportView = "";

        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            reportView = "event";
        } else if (objectType.equals(USM_RULE)) {
            reportView = "rule";
        } else if (objectType.equals(USM_RULE_ACTION)) {
            reportView = "action";
        }
        return reportView;
    }

    /**
     * Updates a system object status depending on its current status and whether it should be
     * disabled.
     * 
     * @param db
     *            DB to save.
     * @param sysObj
     *            Baseline object that was found.
     * @param obj
     *            Object in the xml.
     * @throws Exception
     */
    private void updateSysObjectStatus(CommonDB db, IDataObject sysObj, DBObject obj)
            throws Exception {
        RuleOperations ruleOperations = new RuleOperations();
        int sysObjStatus = sysObj.getInteger("status", -1);
        int xmlObjStatus = obj.getInteger("status");
        // For actions, -disable forces status 0. Otherwise the status only follows the file on a
        // 1→0 or 0→1 change; a missing status reads as -1 and changes nothing. Event types are
        // never touched here.
        if (USM_RULE_ACTION.equals(obj.getDataClass())) {
            if (isDisabled || (sysObjStatus == 1 && xmlObjStatus == 0)) {
                sysObj.put("status", 0);
                db.save(sysObj);

            } else if (sysObjStatus == 0 && xmlObjStatus == 1) {
                sysObj.put("status", 1);
                db.save(sysObj);

            }
        } else if (USM_RULE.equals(obj.getDataClass())) {
            if (isDisabled || (sysObjStatus == 1 && xmlObjStatus == 0)) {
                sysObj.put("status", 0);
                db.save(sysObj);

            } else if (sysObjStatus == 0 && xmlObjStatus == 1) {
                // A rule is re-enabled only if it is still stored with status 0. Its enabled
                // actions are first set to 0, then the rule is set to 1, so enabling a rule leaves
                // all its actions disabled.
                String ruleId = sysObj.getString("rule_id", "");
                IDataObject rule = ruleOperations.getRule(db, ruleId);
                if (rule != null && rule.getInteger("status", -1) == 0) {
                    List<String> actionIds = ruleOperations.getActionList(db, ruleId);
                    for(String actionId : actionIds) {
                        IDataObject action = db.getObject(USM_RULE_ACTION, actionId);
                        if(action.getInteger("status", -1) == 1) {
                            action.put("status", 0);
                            db.save(action);
                        }
                    }
                    sysObj.put("status", 1);
                    db.save(sysObj);

                }
            }
        }
    }

    /**
     * Update the object map with objects from the xml.
     * 
     * @param objectType -
     *            objects type
     * @param objMap -
     *            map containing old object ids
     * @param dbObjId -
     *            id of the actual object in db
     * @param obj -
     *            object being imported
     */
    private void updateMap(String objectType, HashMap<String, String> objMap, String dbObjId,
            DBObject obj) {
        // Callers must import parents first. A rule's event_type_id and a condition's or action's
        // rule_id are looked up in maps keyed by file ids; an unmapped parent becomes null here.
        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            eventMap.put(objMap.get("event_type_id"), dbObjId);
            obj.put("event_type_id", dbObjId);
        }
        if (objectType.equals(USM_RULE)) {
            obj.put("event_type_id", eventMap.get((String) objMap.get("event_type_id")));
            ruleMap.put(objMap.get("rule_id"), dbObjId);
            obj.put("rule_id", dbObjId);
        }

        if (objectType.equals(USM_RULE_CONDITION)) {
            obj.put("rule_id", ruleMap.get((String) objMap.get("rule_id")));
            obj.put("rule_condition_id", dbObjId);
        }

        if (objectType.equals(USM_RULE_ACTION)) {
            obj.put("rule_id", ruleMap.get((String) objMap.get("rule_id")));
            obj.put("rule_action_id", dbObjId);
        }
    }

    /**
     * checks if the object already exists in the database.
     * 
     * @param objectId -
     *            id of the object
     * @param objectType -
     *            type of the object
     */
    public IDataObject objectExists(String objectId, String objectType) throws Exception {
        String selectQry = "";

        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            selectQry = SELECT_EVENT_QRY;
        }
        if (objectType.equals(USM_RULE)) {
            selectQry = SELECT_RULE_QRY;
        }
        if (objectType.equals(USM_RULE_CONDITION)) {
            selectQry = SELECT_RULE_CONDITION_QRY;
        }
        if (objectType.equals(USM_RULE_ACTION)) {
            selectQry = SELECT_RULE_ACTION_QRY;
        }

        // The read is committed at once so no transaction is left open. objectId must be non-null,
        // because trim() is called on it.
        CommonDB db = CommonDB.getDB();
        Iterator<IDataObject> itr = db.executeQuery(selectQry, Arrays.asList(new Object[] { objectId.trim() }));
        IDataObject obj = null;
        if (itr.hasNext()) {
            obj = itr.next();
        }
        db.commit();

        return obj;
    }

    /**
     * checks if an object with the given name already exists in the database.
     * 
     * @param objectName -
     *            name of the object
     * @param objectType -
     *            type of the object
     */
    public IDataObject objectExistsByName(String objectName, String objectType) throws Exception {
        // There is no by-name query for conditions; the object type must be an event type, a rule
        // or an action.
        String selectQry = "";
        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            selectQry = SELECT_EVENT_BY_NAME_QRY;
        }
        if (objectType.equals(USM_RULE)) {
            selectQry = SELECT_RULE__BY_NAME_QRY;
        }
        if (objectType.equals(USM_RULE_ACTION)) {
            selectQry = SELECT_RULE_ACTION_BY_NAME_QRY;
        }

        CommonDB db = CommonDB.getDB();
        Iterator<IDataObject> itr = db.executeQuery(selectQry, Arrays.asList(new Object[] { objectName.trim() }));
        IDataObject obj = null;
        if (itr.hasNext()) {
            obj = itr.next();
        }
        db.commit();
        return obj;
    }

    /**
     * This method gets the object Id of the object being passed (usm_rule_event_type,
     * usm_rule, usm_rule_action)
     * 
     * @param objMap -
     *            map of objects
     * @param objectType -
     *            object type
     * @return objectId - object id
     */
    public String getObjectID(HashMap<String, String> objMap, String objectType) {
        String objectId = null;

        // Conditions have no entry here, so they yield null.
        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            objectId = objMap.get("event_type_id");
        }
        if (objectType.equals(USM_RULE)) {
            objectId = objMap.get("rule_id");
        }
        if (objectType.equals(USM_RULE_ACTION)) {
            objectId = objMap.get("rule_action_id");
        }
        return objectId;
    }

    /**
     * This method sets the object Id for the object that is being passed (usm_rule_event_type,
     * usm_rule, usm_rule_action)
     * 
     * @param objMap -
     *            map of objects
     * @param objectType -
     *            object type
     * @param dbObjId -
     *            id of the object
     * @return objMap - the updated map of objects
     */
    public HashMap<String, String> setObjectID(HashMap<String, String> objMap, String objectType,
            String dbObjId) {

        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            objMap.put("event_type_id", dbObjId);
        }
        if (objectType.equals(USM_RULE)) {
            objMap.put("rule_id", dbObjId);
        }
        if (objectType.equals(USM_RULE_ACTION)) {
            objMap.put("rule_action_id", dbObjId);
        }

        return objMap;
    }

    /**
     * This method determines if the object is selected for import.
     * 
     * @param selectedNames -
     *            object names selected for import.
     * @param name -
     *            name of the object
     * @return objectSelected - boolean value
     */
    public boolean isObjectSelected(String selectedNames, String name) {
        boolean objectSelected = false;

        // An empty or null selection selects everything. Otherwise the name must equal one
        // comma-separated token exactly, case-sensitive and untrimmed. Example: "a,b" selects "b",
        // but "a, b" does not, and a null name never matches.
        if (!Util.isEmpty(selectedNames)) {
            String[] token = selectedNames.split(",");

            for (int i = 0; i < token.length; i++) {
                if (token[i].equals(name)) {
                    objectSelected = true;
                    break;
                }
            }
        } else {
            objectSelected = true;
        }
        return objectSelected;
    }

    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escapeQuotes(String value) {
        // Example: O'Brien becomes O''Brien, which keeps the value inside the quoted literal of
        // the hand-built where clauses.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * updates the corresponding object in the database
     * 
     * @param obj -
     *            database object
     * @param objectIds -
     *            map of object Id's
     * @param objectType -
     *            object type
     * @param reader -
     *            ixreader object
     * @param db -
     *            Common db object
     */
    private void updateObject(DBObject obj, HashMap<String, String> objectIds, String objectType,
            ixReader reader, CommonDB db) {
        String whereClause = " where ";
        ix ixObj = new ix();
        boolean isActionObject = objectType.equals(USM_RULE_ACTION);

        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            whereClause = whereClause + " event_type_id='" + escapeQuotes(obj.getString("event_type_id")) + "'";
        }

        if (objectType.equals(USM_RULE)) {
            whereClause = whereClause + " rule_id ='" + escapeQuotes(obj.getString("rule_id")) + "'";
        }

        if (objectType.equals(USM_RULE_CONDITION)) {
            whereClause = whereClause + " rule_condition_id = '"
                    + escapeQuotes(obj.getString("rule_condition_id")) + "'";
        }

        if (objectType.equals(USM_RULE_ACTION)) {
            whereClause = whereClause + " rule_action_id= '" + escapeQuotes(obj.getString("rule_action_id"))
                    + "'";
            // Updates run the action pre-import without the workflow reset, but a configuration
            // replacement and the name recording still apply.
            ruleActionPreImport(obj, false);
        }
        try {

            // -disable forces rules and actions to status "0" on update as well as on insert.
            if (((objectType.equals(USM_RULE)) || (objectType.equals(USM_RULE_ACTION)))
                    && (isDisabled)) {
                obj.put("status", "0");
            }

            if (!Util.isEmpty(contentpackName)) {
                obj.put("is_system", getObjectSystemStatus(obj
                        .getInteger("is_system", 0), isActionObject));
            }

            ixObj.executeUpdate(obj, whereClause, db);

            // This key must stay equal to table name + MODIFIED so importFile's "Modified" log
            // lines find it; the "_mod" key used for the report is counted separately in
            // processSystemObject and processNonSystemObject.
            reader.addCount(obj.getDataClass() + "_modified");
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::updateObject", e);
        }
    }

    /**
     * inserts the corresponding object into the database (usm_rule_event_type, usm_rule_condition,
     * usm_rule, usm_rule_action)
     * 
     * @param obj -
     *            database object
     * @param objectType -
     *            type of the object
     * @param uuid -
     *            tracking id
     * @param objectIds -
     *            map of object Id's
     * @param tenantId -
     *            tenant id name
     * @param reader -
     *            ixReader object
     */
    private String insertObject(DBObject obj, String objectType, String uuid,
            HashMap<String, String> objectIds, String tenantId, ixReader reader) {
        String objId = obj.getString(obj.getPrimaryKeys()[0]);

        // Only system objects (is_system 1) keep the file key, even when it is empty. Every other
        // object with an empty key gets a new UUID.
        if ((obj.getInteger("is_system") != 1) && Util.isEmpty(objId)) {
            objId = new UUID().toString();
        }
        if (objectType.equals(USM_RULE_EVENT_TYPE)) {
            obj.put("event_type_id", objId);
            eventMap.remove(objectIds.get("event_type_id"));
            eventMap.put(objectIds.get("event_type_id"), objId);
        } else if (objectType.equals(USM_RULE)) {
            String eventId = null;
            obj.put("rule_id", objId);
            String existingEventId = objectIds.get("event_type_id");

            // A parent imported in this run supplies its database id. Otherwise the file's
            // event_type_id is kept as is, on the assumption that it already exists in the
            // database.
            if (!eventMap.isEmpty() && eventMap.containsKey(existingEventId)) {
                eventId = eventMap.get(existingEventId);
            } else {
                eventId = existingEventId;
            }
            obj.put("event_type_id", eventId);
            ruleMap.remove(objectIds.get("rule_id"));
            ruleMap.put(objectIds.get("rule_id"), objId);
            if (isDisabled) {
                obj.put("status", "0");
            }
        } else if (objectType.equals(USM_RULE_ACTION)) {
            String ruleId = null;
            obj.put("rule_action_id", objId);
            String existingRuleId = objectIds.get("rule_id");
            if (!ruleMap.isEmpty() && ruleMap.containsKey(existingRuleId)) {
                ruleId = ruleMap.get(existingRuleId);
            } else {
                ruleId = existingRuleId;
            }
            // The action string is rewritten before rule_id is set; isNew=true also resets a
            // workflow process id to -1.
            ruleActionPreImport(obj, true);

            obj.put("rule_id", ruleId);
            if (isDisabled) {
                obj.put("status", "0");
            }
        }

        // In a content-pack import, is_system is remapped for both inserts and updates; see
        // getObjectSystemStatus.
        if (!Util.isEmpty(contentpackName)) {
            obj.put("is_system", getObjectSystemStatus(obj
                    .getInteger("is_system", 0), objectType
                    .equals(USM_RULE_ACTION)));
        }

        // The insert uses its own connection and commit, independent of the caller's db, and the
        // connection is always freed.
        try {
            CommonDB db = CommonDB.getDB();
            db.save(obj);
            db.commit();
            // The space before "_added" matches ADDED; without it importFile would log zero added
            // objects.
            reader.addCount(obj.getDataClass() + " _added");
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::insertObject", e);
        } finally {
            CommonDB.freeDB();
        }

        // The id is returned whether or not the save succeeded; a failure is only logged.
        return objId;
    }

    /**
     * populates event objects
     * 
     * @param xmlObj -
     *            XML object
     * @param dbObj -
     *            database xml object
     */
    private void populateEventObjects(Properties xmlObj, DBObject dbObj) throws Exception {

        try {
            Enumeration<?> fieldEnum = xmlObj.keys();
            String table = dbObj.getDataClass();

            while (fieldEnum.hasMoreElements()) {
                String fieldName = (String) fieldEnum.nextElement();
                String fieldValue = xmlObj.getProperty(fieldName);

                // Only the four type codes handled below are copied; any other code leaves the
                // field out of dbObj. A parse failure stops the loop and is passed to the caller,
                // so the object is not saved.
                int dataType = ixTypeUtil.getMetaDataType(fieldName, table);
                if (dataType == ixTypeUtil.DATE) {
                    dbObj.put(fieldName, fieldValue);
                } else if (dataType == ixTypeUtil.VARCHAR) {
                    dbObj.put(fieldName, fieldValue);
                } else if (dataType == ixTypeUtil.INT) {
                    // An empty integer field is stored as null rather than failing the parse.
                    if (Util.isEmpty(fieldValue)) {
                        dbObj.put(fieldName, null);
                    } else {
                        dbObj.put(fieldName, Integer.parseInt(fieldValue));
                    }
                } else if (dataType == ixTypeUtil.FLOAT) {
                    dbObj.put(fieldName, Double.parseDouble(fieldValue));
                }
            }
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::populateEventObjects() ", e);
            throw e;
        }
    }
    private static final String WF_ACTION_CLASS = "com.ca.usm.workflow.util.WFAction";

    /**
     * Resets the process definition id of a workflow action to -1.
     * 
     * @param actObj -
     *            action of the rule from the database object
     */
    private void setWFActionString(IDataObject actObj) {
        final String PROCESSNAME = "procDefName";
        final String PROCESSID = "procDefID";
        String newAction = null;
        String procName = null;
        String newProcId = null;
        String oldProcId = null;

        try {

            // Only actions whose string starts with the workflow action class are changed.
            if (false == isWFActionString(actObj)) {
                return;
            }
            String oldAction = actObj.getString("action", "");
            procName = getRuleActionValue(actObj, PROCESSNAME);

            oldProcId = getRuleActionValue(actObj, PROCESSID);

            // Both the name and the id must be present; otherwise the action string is left as is.
            if (procName == null || oldProcId == null) {
                return;
            }

            newProcId = "-1";

            // The old process id text is replaced with "-1", and the result is kept only when
            // non-empty.
            newAction = replaceProcDefinitionRuleAction(oldAction, oldProcId, newProcId);
            if (newAction != null && newAction.length() > 0) {
                actObj.put("action", newAction);
            }
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::setWFActionString() ", e);
        }
    }

    /**
     * Gets appropriate value according to the key.
     * 
     * @param actObj -
     *            rule action object
     * @param key -
     *            key in the object
     *            returns value corresponding to the key
     */
    private String getRuleActionKeyValue(IDataObject actObj, String key) {
        StringTokenizer token = null;
        String keyValue = null;
        String delimit = ",";
        String action = null;
        String retVal = null;

        try {
            action = actObj.getString("action", null);

            if (action != null && action.length() > 0) {
                token = new StringTokenizer(action, delimit);
            }

            while (token != null && token.hasMoreTokens()) {
                keyValue = token.nextToken();
                // Tokens are compared by prefix. Example: for the action
                // "cls,procDefName=p,procDefID=7" and the key procDefID, the result is
                // "procDefID=7". A longer key starting with the same text would also match.
                if (keyValue.startsWith(key)) {
                    retVal = keyValue;
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::getRuleActionKeyValue() ", e);
        }
        return retVal;
    }

    /**
     * Returns the value of the key.
     * 
     * @param actObj -
     *            rule action object
     * @param key -
     *            key in the object
     *            returns value corresponding to the key
     */
    private String getRuleActionValue(IDataObject actObj, String key) {
        String delimit = "=";
        String keyValue = null;
        String value = null;

        try {
            keyValue = getRuleActionKeyValue(actObj, key);
            if (keyValue != null && keyValue.length() > 0) {
                // Everything after the first '=' is returned; for "procDefID=7" the result is "7".
                // A token without '=' is returned whole, because indexOf gives -1 and -1 + 1 = 0.
                value = keyValue.substring(keyValue.indexOf(delimit) + 1);
            }
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::getRuleActionValue()", e);
        }

        return value;
    }

    /**
     * Verifies whether the associated action is workflow action.
     * 
     * @param actObj -
     *            rule action object
     */
    private boolean isWFActionString(IDataObject actObj) {
        String delimit = WF_ACTION_CLASS;
        String action = null;

        final boolean NO = false;
        final boolean YES = true;
        try {
            action = actObj.getString("action", null);

            if (action != null && action.startsWith(delimit)) {
                return YES;
            }

        } catch (Exception e) {
            log.error("Exception occured in ixEvent::isWFActionString()", e);
        }
        return NO;
    }

    /**
     * Gets the formats that the object supports (XML).
     * 
     * @return Vector with supported formats
     */
    public Vector getFormats() {
        Vector formats = super.getFormats();
        formats.addElement("XML");
        return formats;
    }

    /**
     * Validates the parameters. A rule name requires an event name, and an action name requires
     * both an event name and a rule name.
     * 
     * @param params -
     *            specific flags for the object type
     * @return true if validation is ok. throws exception if validation fails
     * @throws IXException
     */
    public boolean checkParams(Map params) throws IXException {
        String event = (String) params.get("event");
        String rule = (String) params.get("rule");
        String action = (String) params.get("action");

        // Example: -rule alone fails, and -action with only -event fails; the filters nest event >
        // rule > action.
        if (!Util.isEmpty(rule) && Util.isEmpty(event)) {
            throw new IXException(IXEnum.EVENT_PROVIDE_EVENT_NAME);
        } else if (!Util.isEmpty(action) && (Util.isEmpty(event) || Util.isEmpty(rule))) {
            throw new IXException(IXEnum.EVENT_PROVIDE_BOTH_EVENT_AND_RULE_NAME);
        }

        return super.checkParams(params);
    }

    /**
     * Method to export all Events and its child objects(rules, rule_conditions and rule_actions)
     * 
     * @param props -
     *            parameters
     * @return report containing events being exported.
     */
    @SuppressWarnings("unchecked")
    public IXUtilReport exportFile(Map props) throws IXException {
        IDataSource db = null;
        ixWriter writer = null;
        String display_name = null;
        String ruleNames = "";
        String actionNames = "";
        DBObject exportObj = null;

        try {
            log.info("Starting Event Export.");

            props.put("format", "XML");
            writer = new ixWriter();
            writer.initialize("IXOF0000", props);

            log.debug("Initialized Event Export Environment");

            db = CommonDB.getDB();

            display_name = (String) props.get("event");
            log.info("eventName = " + display_name);
            ruleNames = (String) props.get("rule");

            actionNames = (String) props.get("action");
            exportAll(db, writer, display_name, ruleNames, actionNames);

            // The export record stores the total number of rows written.
            exportObj = ix.getExportRecord(props);
            if (exportObj != null) {
                log.debug("Create export record.");
                exportObj.put("num_records", writer.getCount());
                db.save(exportObj);
            }

            db.commit();

            log.info("Exported USM_RULE_EVENT_TYPE: " + writer.getCount(USM_RULE_EVENT_TYPE));
            log.info("Exported USM_RULE: " + writer.getCount(USM_RULE));
            log.info("Exported USM_RULE_CONDITION: " + writer.getCount("usm_rule_condition"));
            log.info("Exported USM_RULE_ACTION: " + writer.getCount(USM_RULE_ACTION));
            
            if(configNamesNotPresent.size() > 0) {
                log.warn("USM_RULE_ACTION's are associated with PAM configuration object(s). Please ensure that PAM Configuration objects \n" 
                                + configNamesNotPresent + "\n exists in the environment where this action is imported.");
            }
        } catch (IXException ixex) {
            // On a validation failure the partial output file is deleted and the export record is
            // rolled back; the writer is released again in finally.
            if (writer != null) {
                writer.release();
                if (writer.deleteOutputFile()) {
                    log
                            .info("Following output file is deleted: "
                                    + writer.getOutputFile().getPath());
                }
            }
            if (db != null) {
                db.rollback();
            }
            throw ixex;
        } catch (Exception ex) {
            log.error("Error exporting EVENT_TYPE: ", ex);
            if (db != null) {
                db.rollback();
            }
            // Non-validation errors are only logged; the null report tells the caller the export
            // failed.
            report = null;
        } finally {
            if (writer != null) {
                writer.release();
            }
        }

        return report;
    }

    /**
     * This method is used to export all the events.
     * 
     * @param db -
     *            IDataSource object
     * @param writer -
     *            ixWriter object to write the details into
     * @param displayName -
     *            event name
     * @param ruleNames -
     *            rule name
     * @param actionNames -
     *            action name
     * @return -
     *            true if events are retrieved else false
     */
    @SuppressWarnings("unchecked")
    private boolean exportAll(IDataSource db, ixWriter writer, String displayName, String ruleNames,
            String actionNames) throws Exception {
        final String RULE_EVENT_TYPE = "rule_event_type";
        String tenantId = TenantHelper.getServiceProviderID();
        // boolean for checking if any event rows found.
        boolean foundEvents = false;

        try {
            Iterator<IDataObject> evtItr = exportEvents(db, writer, displayName);

            // An iterator with no rows leaves foundEvents false; a generic error also returns
            // false.
            while (evtItr.hasNext()) {
                foundEvents = true; // atleast found one event.
                HashMap<String, Object> eventInfo = exportEventObj(db, evtItr.next(), ruleNames,
                        actionNames, tenantId);
                Vector<String> evtFields = (Vector<String>) eventInfo.get("eventFields");
                Vector<Object> evtValues = (Vector<Object>) eventInfo.get("eventValues");

                writer.put(evtFields, evtValues);
                writer.export(RULE_EVENT_TYPE);

                writer.addCount(USM_RULE_EVENT_TYPE);
            }
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception e) {
            foundEvents = false;
            log.error("Exception occured in ixEvent::exportAll()", e);
        }
        return foundEvents;
    }
    /**
     * Both names are fields built from USM_RULE_EVENT_TYPE; the IN list is appended at query time.
     */
    private String GET_EVENT = "select * from " + USM_RULE_EVENT_TYPE + " ";
    private String GET_EVENT_MULTIPLE_NAMES = GET_EVENT + " where display_name in  ";

    /**
     * This method is used to export the Event.
     * 
     * @param db -
     *            IDataSource object
     * @param writer -
     *            ixWriter object to write the details into
     * @param displayName -
     *            event name
     * @return -
     *            Event object
     */
    private Iterator<IDataObject> exportEvents(IDataSource db, ixWriter writer, String displayName)
            throws Exception {
        Iterator<IDataObject> eveItr = null;

        try {
            if (displayName != null && displayName.length() > 0) {
                // The same comma-split list both sizes the IN clause and supplies its bound
                // values, so the two always agree.
                eveItr = db.executeQuery(GET_EVENT_MULTIPLE_NAMES
                        + Util.buildInQuery(displayName.split(",")), (Object[]) displayName
                        .split(","));

                // Names were given but matched no event, so the export is aborted and the caller
                // deletes the partial output file.
                if (eveItr != null && !eveItr.hasNext()) {
                    throw new IXException(IXEnum.EVENT_INVALID_EVENTS_TRY_AGAIN);
                }
            } else {
                // Without names, every event is exported.
                eveItr = db.executeQuery(GET_EVENT, new ArrayList(0));
            }
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception e) {
            log.error("Exception occured in ixEvent::exportEvents()", e);
            if (db != null) {
                db.rollback();
            }
        }
        return eveItr;
    }

    /**
     * This method is used to export the Event Descendant.
     * 
     * @param db -
     *            IDataSource object
     * @param writer -
     *            ixWriter object to write the details into
     * @param evtObj -
     *            event object
     * @param tenantId -
     *            tenant id
     * @param ruleNames -
     *            name of the rule
     * @param actionNames -
     *            name of the action
     * @return -
     *            ArrayList of vectors
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Vector<?>[]> exportEventDescendants(IDataSource db, ixWriter writer,
            IDataObject evtObj, String tenantId, String ruleNames, String actionNames)
            throws Exception {
        final String RULE_CONDITION = "rule_condition";
        final String RULE_ACTION = "rule_action";
        String table = null;
        Vector[] ruleVec = null;

        ArrayList<Vector<?>[]> listOfRule = new ArrayList<Vector<?>[]>();

        try {
            if (evtObj == null) {
                return listOfRule;
            }

            Iterator<IDataObject> ruleItr = exportRules(db, evtObj, ruleNames);

            while (ruleItr.hasNext()) {
                IDataObject ruleObj = ruleItr.next();

                table = ruleObj.getDataClass();
                ruleObj.put(TABLE_NAME, table);

                // is_system 2 is the content-pack marker set on import and is written back as 0
                // for rules and conditions. Actions are written back as 1 instead.
                if (ruleObj.getInteger("is_system", 0) == 2) {
                    ruleObj.put("is_system", 0);
                }

                Vector<String> ruleFields = new Vector<String>(IteratorUtils.toList(ruleObj
                        .fields()));
                // trackId is appended to both fields and values at the same position, so names and
                // values stay aligned.
                ruleFields.add("trackId");
                Vector<Object> ruleValues = new Vector<Object>(IteratorUtils.toList(ruleObj
                        .values()));

                // Rule and event tracking ids are looked up under the tenant id.
                String trackUUID = IxExportImportMapping.getTrackingUUID(USM_RULE, ruleObj
                        .getString("rule_id", ""), tenantId, true, getFlags());

                ruleValues.add(trackUUID);
                if (writer != null) {
                    writer.addCount(USM_RULE);
                }

                Iterator<?> rconItr = exportRuleCondition(db, ruleObj, ruleNames);

                while (rconItr.hasNext()) {
                    IDataObject conObj = (IDataObject) rconItr.next();
                    if (conObj != null) {

                        table = conObj.getDataClass();
                        conObj.put(TABLE_NAME, table);

                        if (conObj.getInteger("is_system", 0) == 2) {
                            conObj.put("is_system", 0);
                        }

                        // Conditions get no trackId; on import they are matched by rule instead of
                        // through the tracking table.
                        Vector[] conVec = dumpRuleDataToXML(conObj, writer);

                        // Each condition and action is added as a repeated "rule_condition" or
                        // "rule_action" field holding its own vector pair; processEventObjects
                        // reads these back with getChildData.
                        ruleFields.addElement(RULE_CONDITION);
                        ruleValues.addElement(conVec);
                    }
                }

                Iterator<?> rActItr = exportRuleAction(db, ruleObj, actionNames);

                while (rActItr.hasNext()) {
                    IDataObject actObj = (IDataObject) rActItr.next();
                    if (actObj != null) {

                        table = actObj.getDataClass();
                        actObj.put(TABLE_NAME, table);

                        if (actObj.getInteger("is_system", 0) == 2) {
                            actObj.put("is_system", 1);
                        }
                        
                        ruleActionPreExport(actObj); 
                        
                        Vector[] actVec = dumpRuleDataToXML(actObj, writer);
                        // Index 0 holds field names and index 1 holds values, as built by
                        // dumpRuleDataToXML; both lists must grow together.
                        actVec[0].add("trackId");
                        trackUUID = IxExportImportMapping.getTrackingUUID(USM_RULE_ACTION, actObj
                                .getString("rule_action_id", ""), "ca.com", true, getFlags());

                        actVec[1].add(trackUUID);
                        ruleFields.addElement(RULE_ACTION);
                        ruleValues.addElement(actVec);

                    }
                }

                ruleVec = new Vector[2];
                ruleVec[0] = ruleFields;
                ruleVec[1] = ruleValues;

                listOfRule.add(ruleVec);
            }
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception e) {
            log.error("Error occured in ixEvent::exportEventDescendants()", e);
        }
        return listOfRule;
    }
    
    /**
     * Records the PAM configuration an exported action uses so exportFile can warn that it must
     * exist on the target system.
     */
    public void ruleActionPreExport(IDataObject actObj) {
    
        String configName = getPAMConfigurationName(actObj);
        
        if (configName != null ) {
            configNamesNotPresent.add(configName);
        }
        
    }

    /**
     * Returns the live list collected during import and export, not a copy.
     */
    public List<String> getConfigNames() {
        return configNamesNotPresent;
    }
    /**
     * This method is used to translate Workflow object before import.
     * 
     * @param actObj -
     *            rule action object
     * @param isNew -
     *            true if the action is inserted as a new object
     */

    protected void ruleActionPreImport(IDataObject actObj, boolean isNew) {
        // Only newly inserted actions get the workflow process id reset; updates keep the stored
        // one.
        if (isNew) {
            setWFActionString(actObj);
        }
         
        if (!Util.isEmpty(configurationName)) {
            replaceActionWithConfigName(actObj);
        }
        // This runs after any configuration replacement, so the warning lists the name that was
        // actually stored.
        String configName = getPAMConfigurationName(actObj);
        
        if (configName != null ) {
            configNamesNotPresent.add(configName);
        }

    }
    
    

    private final static String itpamActionClass = "com.ca.usm.workflow.util.ITPAMAction";

    /**
     * Returns null for actions that are not ITPAM actions or that use the default configuration.
     */
    private String getPAMConfigurationName(IDataObject actObj) {
        String action = actObj.getString("action", "");

        String configName = null;
        if(action.startsWith(itpamActionClass)) {
            configName = getRuleActionValue(actObj, "configName");
            // The default configuration is not reported. Other names are reported as
            // "displayName->configName", for example "Notify->Prod".
            if((configName != null) && (!"INSTALLED_DEFAULT".equals(configName))) {
                configName = actObj.getString("display_name", "") + "->" + configName;
            } else {
                configName = null;
            }
        }
        return configName;
    }

    

    /**
     * Points an ITPAM action at the configuration given with -pam_configuration.
     */
    private void replaceActionWithConfigName(IDataObject actObj) {
        
        String configName = "configName";
        String oldAction = actObj.getString("action", "");
       
        String oldConfName = getRuleActionValue(actObj, configName);

        String newAction = "";
        // An existing configName value is replaced with the -pam_configuration value. Otherwise
        // ",configName=<value>" is appended. Example: "A,configName=old" becomes
        // "A,configName=new", and "A" becomes "A,configName=new".
        if (oldConfName != null) {
            newAction = replaceProcDefinitionRuleAction(oldAction, oldConfName, configurationName);
        } else {
            newAction = oldAction + ","+ configName+ "="+ configurationName;
        }
        if (newAction.length() > 0) {
            actObj.put("action", newAction);
        }
    }


    private String GET_RULE = "select * from " + USM_RULE + " where event_type_id = ?";
    private String GET_RULE_MULTIPLE_NAMES = GET_RULE + " and display_name in ";
    private String GET_RULE_CONDITION = "select * from " + USM_RULE_CONDITION
            + " where rule_id = ?";
    private String GET_RULE_ACTION = "select * from " + USM_RULE_ACTION + "  where rule_id = ?";
    private String GET_RULE_ACTION_MULTIPLE_NAMES = GET_RULE_ACTION + " and display_name in ";

    /**
     * This method is used to export the rule.
     * 
     * @param db -
     *            IDataSource object
     * @param evtObj -
     *            event object
     * @param ruleNames -
     *            names of the rule
     * @return -
     *            iterator containing the rules
     */
    private Iterator<IDataObject> exportRules(IDataSource db, IDataObject evtObj, String ruleNames)
            throws Exception {
        Iterator<IDataObject> ruleItr = null;

        try {
            if (evtObj == null) {
                return ruleItr;
            }
            String eventId = evtObj.getString("event_type_id", "");
            log.trace("Exporting rules for event. event_id : " + eventId);
            if (!Util.isEmpty(ruleNames)) {
                // The rule names are bound as parameters after the event id; the SQL only adds one
                // placeholder per name.
                ruleItr = db.executeQuery(GET_RULE_MULTIPLE_NAMES
                        + Util.buildInQuery(ruleNames.split(",")), (Object[]) getParamList(eventId, ruleNames));

                // Names were given but matched no rule of this event, so the export is aborted.
                if (ruleItr != null && !ruleItr.hasNext()) {
                    throw new IXException(IXEnum.EVENT_INVALID_RULES_TRY_AGAIN);
                }
            } else {
                ruleItr = db.executeQuery(GET_RULE, eventId);
            }
            db.commit();
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception e) {
            log.error("Error occured in ixEvent::exportRules()", e);
            if (db != null) {
                db.rollback();
            }
        }
        return ruleItr;
    }

    /**
     * This method is used to export the rule conditions.
     * 
     * @param db -
     *            IDataSource object
     * @param ruleObj -
     *            rule object
     * @param ruleNames -
     *            names of the rule
     * @return -
     *            iterator containing the rule conditions
     */
    private Iterator<IDataObject> exportRuleCondition(IDataSource db, IDataObject ruleObj,
            String ruleNames) throws Exception {
        Iterator<IDataObject> itr = null;
        try {
            if (ruleObj == null) {
                return itr;
            }
            String ruleId = ruleObj.getString("rule_id", "");
            log.trace("Exporting Rule Conditions for rule. rule id : " + ruleId);
            itr = db.executeQuery(GET_RULE_CONDITION, ruleId);
            db.commit();
        } catch (Exception e) {
            log.error("Error occured in ixEvent::exportRuleCondition()", e);
            if (db != null) {
                db.rollback();
            }
        }
        return itr;
    }

    /**
     * This method is used to export the rule action.
     * 
     * @param db -
     *            IDataSource object
     * @param ruleObj -
     *            rule object
     * @param actionNames -
     *            names of the actions
     * @return -
     *            iterator containing the rule actions
     */
    private Iterator<IDataObject> exportRuleAction(IDataSource db, IDataObject ruleObj,
            String actionNames) throws Exception {
        Iterator<IDataObject> actionItr = null;
        String ruleId = null;

        try {
            if (ruleObj == null) {
                return actionItr;
            }
            ruleId = ruleObj.getString("rule_id", "");
            log.trace("Exporting Rule Actions for rule. rule id : " + ruleId);
            if (!Util.isEmpty(actionNames)) {
                actionItr = db.executeQuery(GET_RULE_ACTION_MULTIPLE_NAMES
                        + Util.buildInQuery(actionNames.split(",")), (Object[]) getParamList(ruleId,
                        actionNames));

                // Names were given but matched no action of this rule, so the export is aborted.
                if (actionItr != null && !actionItr.hasNext()) {
                    throw new IXException(IXEnum.EVENT_INVALID_ACTIONS_TRY_AGAIN);
                }
            } else {
                actionItr = db.executeQuery(GET_RULE_ACTION, ruleId);
            }
            db.commit();
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception e) {
            log.error("Error occured in ixEvent::exportAllRuleAction()", e);
            if (db != null) {
                db.rollback();
            }
        }
        return actionItr;
    }

    /**
     * This method is used to get the parameter list.
     * 
     * @param id -
     *            id used as the first parameter
     * @param names -
     *            comma separated rule names or action names
     * @return params -
     *            the id followed by the names
     */
    private String[] getParamList(String id, String names) {
        // The id comes first because its placeholder precedes the IN list in the query. Example:
        // ("r1", "a,b") gives ["r1", "a", "b"].
        String[] token = names.split(",");
        int len = token.length;

        String[] params = new String[1 + len];

        params[0] = id;
        for (int i = 0; i < len; i++) {
            params[i + 1] = token[i];
        }
        return params;
    }

    /**
     * This method is used to dump the event details to the XML.
     * 
     * @param listOfRule -
     *            list containing the rules
     * @param evtFields -
     *            vector field
     * @param evtValues -
     *            vector values
     */
    @SuppressWarnings("unchecked")
    private void dumpEventsDataToXML(ArrayList<Vector<?>[]> listOfRule, Vector<String> evtFields,
            Vector<Object> evtValues) {
        log.trace("Dumping Events Data to XML");
        Vector[] ruleVec = null;
        try {
            for (int i = 0; i < listOfRule.size(); i++) {
                ruleVec = listOfRule.get(i);

                if (ruleVec != null) {
                    // Each rule is added as a repeated "rule" field on the event, which
                    // processEventObjects reads with getChildData(evtdata, "rule").
                    evtFields.addElement("rule");
                    evtValues.addElement(ruleVec);
                }
            }
        } catch (Exception e) {
            log.error("Error occured in ixEvent::dumpEventsDataToXML()", e);
        }
    }

    /**
     * This method is used to dump the rule details to the XML.
     * 
     * @param obj -
     *            rule condition or rule action object
     * @param writer -
     *            ixwriter object to write the xml document
     */
    private Vector[] dumpRuleDataToXML(IDataObject obj, ixWriter writer) {
        Vector[] arrVec = null;

        log.trace("Dumping Rule Data to XML");

        try {
            String table = obj.getDataClass();
            // table_name travels with every row so the importer knows which table to build a
            // DBObject for; the importer strips it before populating.
            obj.put(TABLE_NAME, table);
            Vector<String> fields = new Vector<String>(IteratorUtils.toList(obj.fields()));
            Vector<?> values = new Vector<Object>(IteratorUtils.toList(obj.values()));
            arrVec = new Vector[2];
            arrVec[0] = fields;
            arrVec[1] = values;
            if (writer != null) {
                writer.addCount(table);
            }
        } catch (Exception e) {
            log.error("Error occured in ixEvent::dumpRulesDataToXML()", e);
        }
        return arrVec;
    }

    /**
     * This method is used to replace an old value with a new value in the action string of a
     * rule action.
     * 
     * @param action -
     *            action element of the rule action
     * @param old_processId -
     *            old value
     * @param new_processId -
     *            new value
     */
    private String replaceProcDefinitionRuleAction(String action, String old_processId,
            String new_processId) {
        String newAction = null;

        try {
            newAction = ReportUtil.ReplaceString(action, old_processId, new_processId);
        } catch (Exception e) {
            log.debug("Exception occured in WFUtil::setProcessDefinitionID()", e);
        }
        return newAction;
    }

    /**
     * This method is used to get the system status of the object when importing a content pack.
     * 
     * @param isSystem -
     *            current is_system value
     * @param isActionObject -
     *            true if the object is a rule action
     * @return issystem - new is_system value
     */
    private int getObjectSystemStatus(int isSystem, boolean isActionObject) {
        // Content-pack mapping. Non-action objects always become 2. Actions go from 0 to 2 and
        // from 3 to 4, and keep any other value. Example: an action with is_system 3 is stored as
        // 4, and a rule with 1 is stored as 2.
        int issystem = isSystem;
        if (!(isActionObject)) {
            issystem = 2;
        } else {
            switch (issystem) {
            case 0:
                issystem = 2;
                break;
            case 3:
                issystem = 4;
            }
        }
        return issystem;
    }

    /**
     * Builds the field and value vectors for one event with its nested rules; is_system and
     * table_name are changed on evtObj itself.
     */
    public HashMap<String, Object> exportEventObj(IDataSource db, IDataObject evtObj,
            String ruleNames, String actionNames, String tenantId) throws Exception {
        HashMap<String, Object> eventInfo = new HashMap<String, Object>();

        // Like rules, an event marked 2 by a content-pack import is exported as 0.
        if (evtObj.getInteger("is_system", 0) == 2) {
            evtObj.put("is_system", 0);
        }

        String table = evtObj.getDataClass();
        evtObj.put(TABLE_NAME, table);
        Vector<String> evtFields = new Vector<String>(IteratorUtils.toList(evtObj.fields()));
        evtFields.add("trackId");
        Vector<Object> evtValues = new Vector<Object>(IteratorUtils.toList(evtObj.values()));

        String trackUUID = IxExportImportMapping.getTrackingUUID(USM_RULE_EVENT_TYPE, evtObj
                .getString("event_type_id", ""), tenantId, true, getFlags());
        log.trace("adding tracking id to the object. tracking id : " + trackUUID);
        evtValues.add(trackUUID);

        // The rules and their children are added to evtFields and evtValues, so the returned
        // vectors describe the whole tree.
        ArrayList<Vector<?>[]> listOfEvent = exportEventDescendants(db, writer, evtObj, tenantId,
                ruleNames, actionNames);
        if (listOfEvent != null && listOfEvent.size() > 0) {
            dumpEventsDataToXML(listOfEvent, evtFields, evtValues);
        }

        eventInfo.put("eventFields", evtFields);
        eventInfo.put("eventValues", evtValues);
        eventInfo.put("eventDependencies", listOfEvent);

        return eventInfo;
    }

    /**
     * event, rule and action are accepted in addition to the flags the base class allows.
     */
    public boolean checkObjectSpecificParam(String parameterName) {
        boolean validParam = false;
        if ("event".equals(parameterName) || "rule".equals(parameterName)
                || "action".equals(parameterName)) {
            validParam = true;
        }
        validParam = validParam || super.checkObjectSpecificParam(parameterName);
        return validParam;
    }

}
