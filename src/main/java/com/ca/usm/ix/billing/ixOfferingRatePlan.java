package com.ca.usm.ix.billing;

import com.ca.eiam.SafeContext;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.service.FormExportService;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.TextRateItem;
import com.ca.usm.common.Keyword;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.domain.catalog.service.LocalizationUtil;
import com.ca.usm.domain.catalog.service.LocalizationValidator;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.hdt.HierachicalDataTypes;
import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.billing.helpers.FeaturedOfferingHelper;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.common.ixApplicationMetric;
import com.ca.usm.ix.common.ixEvent;
import com.ca.usm.ix.common.ixForm;
import com.ca.usm.ix.common.ixPolicy;
import com.ca.usm.ix.common.ixResourceType;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.metering.SLAMetricInstance;
import com.ca.usm.policy.base.service.PolicyImportService;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.ruleEngine.receiver.CacheChangeListener;
import com.ca.usm.sla.Contract;
import com.ca.usm.slaprocessor.dao.SLADefinitionDao;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

import wv.Date;

/**
 * Main class to handle all the import and export of offerings (includes folder
 * and actual offering) and rate plans (SOG) and rate items (SOs) from XML
 * format. It handles the import and its associated objects across business
 * units.
 */
public class ixOfferingRatePlan extends ixPlugin {
    private static final Log log = LogFactory.getLog(ixOfferingRatePlan.class);
    /**
     * Translates offering ids found in the file into local offering ids. It is filled when an
     * offering is saved, when a parent or base is found by tracking id, or when a missing parent
     * falls back to the business unit root. It is read when resolving the parent, base and top
     * base of later offerings, and a stored value of -1 counts as no entry. Example: a file
     * offering with offering_id 17 saved locally as 305 gives 17 -> 305, so a later child with
     * parent_id 17 is placed under 305.
     */
    private HashMap<Integer, Integer> importedOffIdMap = new HashMap(64);
    /**
     * Base links that could not be resolved when an offering was saved. The key is the new local
     * offering id and the value is the base id from the file. setOfferingAssociations fills them
     * from importedOffIdMap after each top-level record, and setParentBaseTopBaseId removes an
     * entry when it finds the mapping inline.
     */
    private HashMap<Integer, Integer> importedOffSetBaseMap = new HashMap(64);
    /**
     * Counterpart of importedOffSetBaseMap for top base links, keyed and valued the same way.
     */
    private HashMap<Integer, Integer> importedOffSetTopBaseMap = new HashMap(64);
    /**
     * Base links by tracking id that could not be resolved when the offering was read. The key is
     * the inheriting offering as trackId:domain and the value is its base as
     * base_trackId:base_domain. setOfferingAssociationWithTrackingId splits both on ':' once the
     * whole file has been read.
     */
    private HashMap<String, String> offeringBaseTrackIDMap = new HashMap(64);
    /**
     * Top base counterpart of offeringBaseTrackIDMap, keyed and valued the same way.
     */
    private HashMap<String, String> offeringTopBaseTrackIDMap = new HashMap(64);
    /**
     * Receives featuredIn data through prepareForImport, keyed by the new offering id, while the
     * tree is imported. importData calls importFeaturedOfferings after the record, and
     * exportOfferingAndRatePlan passes each offering's vectors to exportObjects.
     */
    private FeaturedOfferingHelper foh = new FeaturedOfferingHelper();
    /**
     * Maps the old rate plan id (text from the file) to the new rate plan id (text). importSOG
     * fills it for each imported plan, and importRPInheritance reads it to point inheritance rows
     * at the local base plan. importOfferingAndRatePlan creates it on first use.
     */
    private HashMap<String, String> rpInheritanceMap = null;
    /**
     * Has two uses. On import it maps an old rate item id to the new one, so populateRateItem can
     * resolve the base_id of items whose base came earlier. On export, exportFile recreates it and
     * exportRateItems stores each item id against itself, so an item reached through several
     * offerings is counted once.
     */
    private HashMap<Integer, Integer> itemMap = null;
    /**
     * Used only on export: holds rate plan ids already counted, so a plan included by several
     * offerings adds to usm_rate_plan once.
     */
    private HashMap<String, String> ratePlanMap = null;
    /**
     * validateProps sets this when the export names offerings. In that mode offerings are written
     * one by one with parent and inheritance info tags, and exportOfferingAndRatePlan does not
     * nest children.
     */
    private boolean argOfferingOption = false;
    /**
     * Holds the rate plans waiting for the offering about to be imported. importOffering takes
     * them from its own data only when that data has no child offerings; otherwise its child loop
     * fills this just before recursing. It is reset to null after the offering's rate plans are
     * handled, so they cannot carry over to the next offering.
     */
    private Enumeration rpEnum = null;
    /**
     * Stays true until processFirstOfferingImport has run. The first offering of the import takes
     * its parent from the -folder option or parentInfo; later ones go through
     * processOfferingImport.
     */
    private boolean firstOffering = true;
    /**
     * Holds the local root id when the first offering's parent, named with 'dummy', could not be
     * found. processFirstOfferingImport maps the first offering's old id to it and resets it to
     * -1.
     */
    private int mParentId = -1;
    /**
     * Lets exportOfferingAndRatePlan fetch the ACL policy list on its first call only; it is
     * incremented after that fetch.
     */
    private int count = 0;
    /**
     * Holds the ACL policy list filled by retrieveACLPloclicies and passed to the
     * exportPermissions calls of the export.
     */
    private List allPoliciesLst = null;
    /**
     * Holds metric instance and contract ids created by this run, so the same id in a later rate
     * item skips the lookup and the creation.
     */
    Set<Integer> importMetricSet = new HashSet();
    Set<Integer> importContractSet = new HashSet();
    /**
     * Set only when the reader includes request SLA data. importData calls slaSave on the DAO
     * after the record, and importOfferingAssociatedObjects passes it to ixRequestSLAUtil.
     */
    private ApplicationContext context = null;
    private SLADefinitionDao slaDefDao = null;
    /**
     * Used only on export and set from the include_application_metric option. It makes
     * exportRateItems add application metrics to items of type 4 whose text_2 holds a positive id.
     */
    private boolean includeApplicationMetrics = false;
    /**
     * Holds the tracking id last computed by exportRootOffering or exportRatePlans; each of those
     * calls overwrites it.
     */
    String trackUUID = "";
    /**
     * Holds the local id found by the latest tracking id lookup, or null when that lookup found
     * nothing. importOffering, importSOG and importRateItem each overwrite it.
     * processFirstOfferingImport, processOfferingImport, updateSOG, createSOG and importRateItem
     * read it right after, to choose between inserting a new tracking mapping and updating the
     * existing one, so no other lookup may run in between.
     */
    String objectId = "";

    /**
     * Kept as the raw date_last_modified string; export passes it to queryChildrenOfferings when
     * choosing child offerings.
     */
    public String lastModifiedDate;
    /**
     * init sets each Boolean below to true when its option name is present in the flags, whatever
     * the option's value. includeForms stays null when init has not run, and exportFile turns that
     * null into false.
     */
    public Boolean includeCmdbCi;
    public Boolean includePermissions;
    public Boolean includeRequestSLA;
    public Boolean includeServiceHour;
    public Boolean includeResourceType;
    public Boolean includeForms;
    public Boolean includeL10n;
    public Boolean modifiedOnly;
    public Boolean disallowDuplicates;
    public Boolean includeOptionLinks;
    /**
     * Content pack name. When it is not empty, save stores offerings and rate plans with status 7
     * if their status is 2 and 6 otherwise, and forms and resource types are imported in content
     * pack mode.
     */
    public String contentpackName;

    /**
     * Element and list names used for each offering entry added to the report's detail lists.
     */
    private static final String OFFERING_ELEMENT_NAME = "service";
    private static final String SOG_LIST_ELEMENT_NAME = "sogs";

    @SuppressWarnings("unused")
    private static final String SOG_ELEMENT_NAME = "sog";
    @SuppressWarnings("unused")
    private static final String SO_LIST_ELEMENT_NAME = "sos";

    /**
     * To perform services related to l10n utility functions
     */
    LocalizationUtil l10nUtil = null;
    /**
     * Common database connection set by importData. importLocaleAttributes saves translations
     * through it, and importData commits it after the billing database.
     */
    CommonDB commonDB = null;

    /**
     * Prop used to determine whether export hierarchy will include a top-level
     * folder
     */
    boolean noUseFolder = false;

    /**
     * The IN lists are completed by appending Util.buildInQuery over the comma-split names, with
     * the names passed as query parameters. ORDER_BY_CLAUSE comes after, so matches come back in
     * offering_id order.
     */
    private static final String SELECT_LEAF_OFFERING_BY_NAME = "select * from usm_offering where is_leaf =1 and offering_name in ";
    private static final String SELECT_OFFERING_BY_FOLDER_NAME = "select * from usm_offering where offering_name in ";
    private static final String SELECT_OFFERING_ID_FOLDER_BY_NAME_BY_DOMAIN = "select offering_id from usm_offering where offering_name = ? and domain = ?";
    /**
     * Takes its parameters in this order: is_leaf as 1 or 0, then the domain, then one per
     * offering name.
     */
    private static final String SELECT_OFFERING_BY_NAME_BY_DOMAIN = "select * from usm_offering where is_leaf=? and domain = ? and offering_name in ";
    private static final String ORDER_BY_CLAUSE = " order by offering_id ";
    /**
     * The next queries take, in turn, an item id, a rate plan id, and the parent offering, rate
     * plan and child item ids. FIND_SERVICEOPTION_BY_RATEPLAN_ID returns each service option used
     * by any rate item of one plan.
     */
    private static final String SELECT_RATE_PLAN_INHERITANCE = "select * from usm_rateplan_inheritance where item_id = ?";
    private static final String SELECT_RATEITEMS_TO_EXPORT = "select * from usm_rate_definition where rate_plan_id = ?";
    private static final String SELECT_OFFER_RATEDEF_INCLUSION = "select * from usm_offering_ratedef_inclusion where parent_id = ? and rate_plan_id = ? and child_id = ?";
    private static final String FIND_SERVICEOPTION_BY_RATEPLAN_ID = "select * from usm_service_option where service_option_id in(select distinct service_option_id from usm_rate_definition where rate_plan_id=?)";

    /**
     * Reads the option flags once, before an import or an export starts, and forces the format
     * flag to XML.
     */
    @Override
    public void init() {
        // date_last_modified is kept as text here; checkParams parses the copy held in the
        // parameter map.
        lastModifiedDate = getFlags().get("date_last_modified") != null ? (String) getFlags().get("date_last_modified")
                                                                       : null;
        includeCmdbCi = getFlags().containsKey("include_cmdb_ci_mapping");
        includePermissions = getFlags().containsKey("include_permissions");
        includeRequestSLA = getFlags().containsKey("include_request_sla");
        includeServiceHour = getFlags().containsKey("include_service_hour");
        includeResourceType = getFlags().containsKey("include_resource_type");
        includeForms = getFlags().containsKey("include_forms");
        includeL10n = getFlags().containsKey("include_translation");
        modifiedOnly = getFlags().containsKey("modified_only");
        disallowDuplicates = getFlags().containsKey("disallow_duplicates");
        contentpackName = (String) getFlags().get("contentpack");
        includeOptionLinks = getFlags().containsKey("include_associated_policies_and_actions");
        // XML is the only format getFormats adds to the superclass list.
        getFlags().put("format", "XML");
    }

    @Override
    public String getParamHelp(int cmd) {
        switch (cmd) {
        case 0:
            return "[-businessunit id] [-include_incomplete_sub] [-include_cmdb_ci_mapping] [-include_permissions] [-include_request_sla] [-include_service_hour] [-include_resource_type] [-include_application_metric] [-contentpack name] [-modified_only] [-include_associated_policies_and_actions] [-disallow_duplicates] [-include_translation] [-merge_translation]";

        case 1:
            return "[-folder name]|[-servicename name]|[-businessunit id] [-include_forms] [-include_cmdb_ci_mapping] [-include_permissions] [-include_request_sla] [-include_service_hour] [-include_resource_type] [-include_application_metric] [-include_associated_policies_and_actions] [-include_translation] [-extract_translation]";

        default:
            return super.getParamHelp(cmd);
        }
    }

    /**
     * Generates the Import Report.
     * 
     * @param readerOrWriter
     */
    void generateReport(ixUtil readerOrWriter) {
        log.trace("Generating Service Offering Import Report");
        // Additions
        String addOffCount = Integer.toString(readerOrWriter.getCount("usm_offering"));
        HashMap<String, Object> addSummaryReport = this.report.getAddSummaryReport();
        addSummaryReport.put("offering", addOffCount);

        // Modifications
        String modOffCount = Integer.toString(readerOrWriter.getCount("usm_offering_mod"));
        HashMap<String, Object> modSummaryReport = this.report.getModSummaryReport();
        modSummaryReport.put("offering", modOffCount);

        // Deletions
        String delOffCount = Integer.toString(readerOrWriter.getCount("usm_offering_del"));
        HashMap<String, Object> delSummaryReport = this.report.getDelSummaryReport();
        delSummaryReport.put("offering", delOffCount);

        this.report.generateOverallReport();
    }

    @Override
    @SuppressWarnings("unchecked")
    public IXUtilReport importFile(Map props) throws Exception {
        // checkParams replaces a text date_last_modified with its parsed value before any later
        // step reads props.
        this.checkParams(props);
        IDataSource db = null;
        try {
            // In translation mode, strings from the file under //xml/offering are loaded into a
            // new LocalizationUtil. With merge_translation the method returns here and imports
            // nothing else. With include_translation the import goes on and includeL10n is forced
            // on.
            if (props.containsKey("include_translation") || props.containsKey("merge_translation")) {
                this.l10nUtil = new LocalizationUtil();
                this.includeL10n = true;
                String fileName = (String) props.get("f");
                if (fileName == null) {
                    throw new Exception("Please provide the file name with flag -f");
                }
                // A name that does not exist as given is tried again as a File built from
                // ix.getFileLocation() and the name.
                File f = new File(fileName);
                if (!f.exists()) {
                    f = new File(ix.getFileLocation(), fileName);
                }
                this.l10nUtil.appendTranslatedStrings(f, "//xml/offering");
                if (props.containsKey("merge_translation")) {
                    return this.report;
                }
            }

            // A domain option that names a leaf tenant stops the import before the reader is set
            // up.
            this.validateImportProperties(props);
            log.info("Import of file started with options: " + props);
            // this.reader is used right after this call, so the import environment must be
            // initialised first.
            this.initializeImportEnv(new ixReader());
            props.put("format", "XML");
            db = BillingManager.getBillingDB();
            this.reader.importFile(props, this);
            // Order matters here: the parked tracking-id links are filled after the whole file and
            // before the single commit, so an exception in either step still reaches the rollback
            // below.
            setOfferingAssociationWithTrackingId();
            db.commit();
            log.info("-------------------------------");
            log.info("Imported offerings (this includes root offering, any folders and offerings): "
                     + this.reader.getCount("usm_offering"));
            log.info("Imported rate plan: " + this.reader.getCount("usm_rate_plan"));
            log.info("Imported rate item: " + this.reader.getCount("usm_rate_definition"));
            log.info("Imported rateplan_inheritance: " + this.reader.getCount("usm_rateplan_inheritance"));
            log.info("-------------------------------");
            log.info("Imported modified offerings (this includes root offering, any folders and offerings): "
                     + this.reader.getCount("usm_offering_mod"));
            log.info("Imported modified rate plan: " + this.reader.getCount("usm_rate_plan_mod"));
            log.info("Imported modified rate item: " + this.reader.getCount("usm_rate_definition_mod"));
            log.info("-------------------------------");
            log.info("Imported deleted offerings (this includes root offering, any folders and offerings): "
                     + this.reader.getCount("usm_offering_del"));
            log.info("Imported deleted rate plan: " + this.reader.getCount("usm_rate_plan_del"));
            log.info("Imported deleted rate item: " + this.reader.getCount("usm_rate_definition_del"));
            log.info("--------------------------------");
        } catch (IXException ixex) {
            if (this.reader != null) {
                this.reader.error(null, ixex);
            }
            if (db != null) {
                db.rollback();
            }
            throw ixex;
        } catch (Exception ex) {
            if (this.reader != null) {
                log.error("Error importing offerings.", ex);
            }
            if (db != null) {
                db.rollback();
            }
            return null;
        } finally {
            if (this.reader != null) {
                this.generateReport(this.reader);
                this.reader.release();
            }
        }
        return this.report;
    }

    /**
     * Checks the properties provided during Import to ensure consistency when
     * the user runs Import.
     * 
     * @param props - properties provided during import command
     * @throws IXException
     */
    private void validateImportProperties(Map props) throws IXException {
        log.trace("Validating Import Properties");
        if (props.get("domain") != null) {
            if (TenantHelper.getTenant((String) props.get("domain")).isLeafTenant()) {
                throw new IXException(IXEnum.SERVICE_NO_OFFERINGS_FOLDERS_IN_LEAF_TENANT);
            }
        }
    }

    @Override
    public void importData(ixReader reader) throws Exception {
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB();
            this.commonDB = CommonDB.getDB();

            // The SLA DAO is built only when request SLA data is included;
            // importOfferingAssociatedObjects and the slaSave call below rely on it.
            if (reader.includeRequestSLA()) {

                this.context = this.getApplicationContext();
                this.slaDefDao = (SLADefinitionDao) this.context.getBean("SLADefinitionDaoImpl");
            }

            reader.skipVerification();
            importOfferingAndRatePlan(reader, reader.getData(null), db);
            // Featured offerings are written after the tree, so the offering ids given to
            // prepareForImport during the tree import are already in place. The domain comes from
            // the record's own data.
            this.foh.importFeaturedOfferings(db, reader.getData(null).getProperty("domain"));
            // When permissions were imported, EIAM data is synchronised and caches matching ACL_*
            // are cleared with an EEM_UPDATE event.
            if (reader.getIsPermissions()) {
                SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
                EiamAuthHelper.sync(sc);
                CacheChangeListener.clearOtherViewCaches("EEM_UPDATE", "ACL_*");
            }
            if (this.slaDefDao != null) {
                this.slaDefDao.slaSave();
            }
            db.commit();
            this.commonDB.commit();
        } catch (Exception e) {
            log.error("ERROR Occured in importing offering rateplan", e);
            if (db != null) {
                db.rollback();
            }
        }
    }

    @Override
    public Vector getFormats() {
        Vector formats = super.getFormats();
        formats.addElement("XML");
        return formats;
    }

    /**
     * Persists one object and updates the reader's counters. xtraParams[0], when it is a Boolean,
     * says whether the row already exists. A negative dummy also sets parent_id to the chosen key.
     * A dummy of 0 counts the save as the table name, table_mod or table_del. A positive dummy
     * saves without counting. The result is false only when an exception occurs; when no positive
     * key is found nothing is written and true is still returned.
     */
    private boolean save(IDataSource db, DBObject obj, ixReader reader, int dummy, Object... xtraParams) throws Exception {
        boolean existsInDB = false;
        if (xtraParams != null && xtraParams.length != 0 && (xtraParams[0] instanceof Boolean)) {
            existsInDB = (Boolean) xtraParams[0];
        }

        int id = -1;
        String tblName = null;
        String idName = null;
        Hashtable keyTbl = new Hashtable();
        boolean saveSuccess = false;

        try {
            // Fills the map from table name to key column, which gives the column that receives
            // the chosen id below.
            initKey(keyTbl);
            if (db == null) {
                // Without a connection from the caller, a billing connection is opened here.
                // Either way it is cast to CommonDB, and a cast failure is caught below as a false
                // result.
                db = BillingManager.getBillingDB("");
            }
            CommonDB cdb = (CommonDB) db;
            tblName = obj.getDataClass();
            // Offering to rate plan inclusion rows take their id from the offering_rateplan_id
            // sequence of ixTypeUtil, whether they are new or not.
            if (tblName.equalsIgnoreCase("usm_offering_rplan_inclusion")) {
                id = ixTypeUtil.getNextObjectID("offering_rateplan_id");
            } else if (!existsInDB) {
                id = cdb.getNextObjectID(tblName);
            } else {
                if (tblName.equalsIgnoreCase("usm_offering")) {
                    id = obj.getInteger("offering_id");
                }
                if (tblName.equalsIgnoreCase("usm_rate_definition")) {
                    id = obj.getInteger("item_id");
                }
                if (tblName.equalsIgnoreCase("usm_rate_plan")) {
                    id = obj.getInteger("rate_plan_id");
                }
            }

            // Without a positive id nothing is written, but the counters below still run.
            if (id > 0) {
                idName = (String) keyTbl.get(tblName);
                obj.put(idName, id);
                // A negative dummy makes the row its own parent; for example, a row given id 900
                // also gets parent_id 900.
                if (dummy < 0) {
                    obj.put("parent_id", id);
                }
                // The keyword value is taken out of the object before db.save. Keywords are linked
                // only when changeto_item_id is -1. The value is split on commas and empty parts
                // are skipped, so 'gold,,fast' links 'gold' and 'fast'. item_id has already been
                // put above, so the links point at the key being saved.
                if (tblName.equalsIgnoreCase("usm_rate_definition")) {
                    Object inkObj = obj.get("keyword");
                    obj.remove("keyword");
                    log.trace("Saving Keywords.");
                    if (inkObj != null && obj.get("changeto_item_id").toString().equals("-1")) {
                        String[] keywords = inkObj.toString().split(",");
                        for (int i = 0; i < keywords.length; i++) {
                            if (keywords[i].length() > 0) {
                                Keyword.addKeywords(keywords[i]);
                                Vector keywordIDs = Keyword.getKeywordIDs(keywords[i]);
                                for (int k = 0; k < keywordIDs.size(); k++) {
                                    Keyword.linkToObjectByID("usm_rate_definition",
                                                             Integer.valueOf(obj.get("item_id").toString()),
                                                             Integer.parseInt(keywordIDs.elementAt(k).toString()));
                                }
                                log.trace("Keywords Saved : " + keywords.toString());
                            }
                        }
                    }
                }

                // setOfferingPathAndLevel runs on the offering as it stands, so callers must set
                // its parent before calling save.
                if (tblName.equalsIgnoreCase("usm_offering")) {
                    Offerings offer = (Offerings) obj;
                    // Calendar and business hour ids are not imported
                    offer.remove("calendar_id");
                    offer.remove("business_hour_id");
                    offer.setOfferingPathAndLevel(db, offer);
                }

                // In content pack mode, offerings and rate plans are saved with status 7 when they
                // had 2, and with 6 for any other value, including 0.
                if ((tblName.equalsIgnoreCase("usm_offering") || (tblName.equalsIgnoreCase("usm_rate_plan")))
                    && !Util.isEmpty(this.contentpackName)) {
                    if (obj.getInteger("status") == 2) {
                        obj.put("status", 7);
                    } else {
                        obj.put("status", 6);
                    }
                }
                db.save(obj);
            }
            // Counting example: an existing rate plan with status 0 counts under
            // usm_rate_plan_del, an existing one with any other status under usm_rate_plan_mod,
            // and a new one under usm_rate_plan.
            if (dummy == 0) {
                if (existsInDB) {
                    if ("0".equals(obj.getString("status"))) {
                        reader.addCount(tblName + "_del");
                    } else {
                        reader.addCount(tblName + "_mod");
                    }
                } else {
                    reader.addCount(tblName);
                }
            }
            saveSuccess = true;
        } catch (Exception e) {
            saveSuccess = false;
            String eMSG = e.getMessage();
            log.error("Exception occured in ixOfferingrateplan::save():" + eMSG, e);
            if (eMSG != null) {
                e.printStackTrace();
                obj = null;
            } else {
                obj = null;
            }
        }
        return saveSuccess;
    }

    /**
     * Maps each table name to the key column that save fills; the inclusion and inheritance tables
     * use a column named id.
     */
    private void initKey(Hashtable<String, String> hkey) {
        hkey.put("usm_offering", "offering_id");
        hkey.put("usm_rate_plan", "rate_plan_id");
        hkey.put("usm_rate_definition", "item_id");
        hkey.put("usm_rateplan_inheritance", "id");
        hkey.put("usm_offering_ratedef_inclusion", "id");
        hkey.put("usm_rateplan_inclusion", "id");
        hkey.put("usm_offering_rplan_inclusion", "id");

        hkey.put("usm_keyword", "keyword");
        hkey.put("usm_link_object_keyword", "object_id");
    }

    /**
     * Imports Base Offering, Parent Offering, Top Base Offering from the XML
     * 
     * @param data
     * @param offering
     * @param reader
     */
    private void setParentBaseTopBaseId(Properties data, Offerings offering, ixReader reader) {
        try {
            int oldParentId = -1;
            int oldBaseId = -1;
            int oldTopBaseId = -1;
            boolean workWithTrackingId = false;
            // When the file carries 'parent_trackId', the parent, base and top
            // base offerings are resolved by tracking id; otherwise by the old
            // ids mapped during this import
            if (data.getProperty("parent_trackId") != null) {
                workWithTrackingId = true;
            }

            if (workWithTrackingId) {
                setParentBaseTopBaseIdWithTracking(data, offering, reader);
            } else {
                // Missing old ids stay -1 and are looked up as -1. The first offering without a
                // parent_id maps -1 to the root below, so later ones find the root directly.
                if (data.getProperty("parent_id") != null) {
                    oldParentId = Integer.parseInt(data.getProperty("parent_id"));
                }
                if (data.getProperty("base_offering") != null) {
                    oldBaseId = Integer.parseInt(data.getProperty("base_offering"));
                }
                if (data.getProperty("top_base_offering") != null) {
                    oldTopBaseId = Integer.parseInt(data.getProperty("top_base_offering"));
                }
                Integer newParentId = this.importedOffIdMap.get(oldParentId);
                // Example: with importedOffIdMap {17 -> 305}, parent_id 17 gives parent 305.
                if (newParentId != null && newParentId != -1) {
                    offering.setParentID(newParentId);
                } else {
                    // If the parent was not imported, fall back to the root
                    // offering of the business unit
                    int parentId = getDefaultOfferingParentId(offering);
                    offering.setParentID(parentId);
                    // The fallback is remembered for the old parent id, so other offerings naming
                    // the same old parent go to the root without another lookup.
                    if (!this.importedOffIdMap.containsKey(oldParentId)) {
                        this.importedOffIdMap.put(oldParentId, parentId);
                    }

                }

                // Reset to -1 first, so an offering whose base cannot be found ends with no base
                // rather than a value carried over.
                offering.setBaseOfferingID(-1);
                offering.setTopBaseOfferingID(-1);
                String baseId = getInheritedOfferingId(1, data, offering, reader);
                if (baseId != null) {
                    offering.setBaseOfferingID(Integer.valueOf(baseId));
                } else {
                    log.info("Not found the base offering for offering: '" + offering.getOfferingName()
                             + "'. Hence, using the default base id (-1).");
                }
                String topBaseId = getInheritedOfferingId(2, data, offering, reader);
                if (topBaseId != null) {
                    offering.setTopBaseOfferingID(Integer.valueOf(topBaseId));
                } else {
                    log.info("Not found the top base offering for offering: '" + offering.getOfferingName()
                             + "'. Hence, using the default top base id (-1).");
                }

                // Mappings in importedOffIdMap win over the tracking-id results above because they
                // are applied last. Finding one also removes any parked entry for this offering's
                // id.
                Integer newBaseId = this.importedOffIdMap.get(oldBaseId);
                Integer newTopBaseId = this.importedOffIdMap.get(oldTopBaseId);
                if ((newBaseId != null) && (newBaseId != -1)) {
                    offering.setBaseOfferingID(newBaseId);
                    this.importedOffSetBaseMap.remove(Integer.valueOf(offering.getOfferingID()));
                }
                if ((newTopBaseId != null) && (newTopBaseId != -1)) {
                    offering.setTopBaseOfferingID(newTopBaseId);
                    this.importedOffSetTopBaseMap.remove(Integer.valueOf(offering.getOfferingID()));
                }
            }
        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan::setParentBaseTopBaseId()", e);
        }
    }

    /**
     * Import the first offering/folder based on the folder name or offering
     * name provided during import to be the parent of the imported offering
     * tree
     * 
     * @param offer
     * @param data
     * @param reader
     * @param existsInDB
     * @return
     * @throws Exception
     */
    private boolean importFirstOffering(Offerings offer, Properties data, ixReader reader, boolean existsInDB)
        throws Exception {
        log.info("Importing the first offering/folder: '" + offer.getOfferingName() + "'");
        String parentName = null;
        IDataSource db = null;
        boolean isParenInfoContainsDummy = false;
        boolean saveSuccess = false;
        try {
            db = BillingManager.getBillingDB();
            parentName = reader.getParentFolder();

            // Without a -folder option, the parent comes from parentInfo when the record carries
            // it as Properties; otherwise the parent read from the file stays.
            if (Util.isEmpty(parentName)) {
                Object obj = data.get("parentInfo");
                if (obj != null && obj instanceof Properties) {
                    Properties prop = (Properties) obj;
                    String parentTrackingId = prop.getProperty("trackId");
                    String parentOfferName = prop.getProperty("offering_name");
                    String oldParentId = prop.getProperty("offering_id");
                    String parentId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", parentTrackingId,
                                                                                    offer.getDomain());
                    // Any offering_name containing the text 'dummy', such as 'dummyRoot', selects
                    // the not-saved path.
                    if (parentOfferName.indexOf("dummy") >= 0) {
                        isParenInfoContainsDummy = true;
                    }
                    if (parentId == null) {
                        // Parent not found: fall back to the root offering of
                        // the business unit
                        log.info("Not found parent offering for offering/folder: '" + offer.getOfferingName()
                                 + "'.Attempting to get root offering for the business unit '" + offer.getDomain() + "'");
                        Offerings root = ServiceOfferingHelper.getRootOffering(offer.getDomain());
                        if (root == null) {
                            root = ServiceOfferingHelper.createRootOffering(offer.getDomain());
                        }
                        // A root with a negative id raises PARENT_OFFERING_NOT_EXIST.
                        if (root.getOfferingID() < 0) {
                            IXException ex = new IXException(IXEnum.PARENT_OFFERING_NOT_EXIST);
                            log.error("Not found parent offering for offering/folder: '" + offer.getOfferingName()
                                      + "'. Import Aborted!");
                            throw ex;
                        }
                        parentId = Integer.toString(root.getOfferingID());
                        // When parentInfo's offering_id is set and is not -1, it is mapped to the
                        // root, so later offerings naming it as their parent land there too.
                        if (!Util.isEmpty(oldParentId) && !"-1".equals(oldParentId)) {
                            if (!this.importedOffIdMap.containsKey(Integer.valueOf(oldParentId))) {
                                this.importedOffIdMap.put(Integer.valueOf(oldParentId), Integer.valueOf(parentId));
                            }
                        }

                        // The root is kept in mParentId only when a 'dummy' parent could not be
                        // found.
                        if (isParenInfoContainsDummy) {
                            this.mParentId = Integer.valueOf(parentId);
                        }
                    }

                    offer.setParentID(Integer.valueOf(parentId));
                    reader.info("parentId = " + parentId);
                }
            } else {
                String domain = data.getProperty("domain");
                // With -folder, the parent is the lowest-id offering of that name in the record's
                // domain; when none matches, the parent is left unchanged.
                int parentFolderId = getOfferingIDOrFolderIDByName(parentName, domain, db);
                if (parentFolderId > 0) {
                    offer.setParentID(parentFolderId);
                }
            }

            offer.setBaseOfferingID(-1);
            offer.setTopBaseOfferingID(-1);
            String baseId = getInheritedOfferingId(1, data, offer, reader);
            if (baseId != null) {
                offer.setBaseOfferingID(Integer.valueOf(baseId));
            }
            String topBaseId = getInheritedOfferingId(2, data, offer, reader);
            if (topBaseId != null) {
                offer.setTopBaseOfferingID(Integer.valueOf(topBaseId));
            }

            // With a 'dummy' parent there is no save, only a mod count. saveSuccess then stays
            // false, so importOffering handles no rate plans for this offering.
            if (!isParenInfoContainsDummy) {
                reader.info("starting first offering");
                saveSuccess = save(db, offer, reader, 0, existsInDB);
                reader.info("succesfully saved first offering");
            } else {
                reader.addCount(offer.getDataClass() + "_mod");
            }
        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan::importFirstOffering() ", e);
        }

        return saveSuccess;
    }

    /**
     * Imports offerings and rate plans
     * 
     * @param reader
     * @param data
     * @param db
     * @throws Exception
     */
    private void importOfferingAndRatePlan(ixReader reader, Properties data, IDataSource db) throws Exception {
        try {
            if (data == null) {
                return;
            }
            if (this.rpInheritanceMap == null) {
                this.rpInheritanceMap = new HashMap();
            }
            if (this.itemMap == null) {
                this.itemMap = new HashMap(64);
            }

            boolean toBeImported = this.isOfferingToBeImported(data, reader);
            if (toBeImported) {
                String statusInXML = data.getProperty("status");
                if ("0".equals(statusInXML)) {
                    this.deleteOffering(data, reader);
                } else {
                    importOffering(data, db, reader);
                    setOfferingAssociations();
                }
            }

        } catch (Exception e) {
            reader.critical("Error occured in ixOfferingRatePlan::importOfferingAndRatePlan", e);
            throw e;
        }
    }

    /**
     * Imports Offering
     * 
     * @param data
     * @param db
     * @param reader
     * @throws Exception
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void importOffering(Properties data, IDataSource db, ixReader reader) throws Exception {
        Enumeration offerEnum = null;
        Enumeration ciEnum = null;
        Enumeration requestSLAEnum = null;
        Enumeration serviceHourEnum = null;
        // Child collections are detached from data before its fields are copied into the offering.
        // Rate plans are read here only when the record has no child offerings; for a leaf child
        // record, the caller's loop has already set rpEnum.
        if (data.containsKey("offering")) {
            offerEnum = ixReader.getChildData(data, "offering");
            data.remove("offering");
        } else if (data.containsKey("rate_plan")) {
            this.rpEnum = ixReader.getChildData(data, "rate_plan");
            data.remove("rate_plan");
        }

        if (data.containsKey("offer_CI_mapping")) {
            ciEnum = ixReader.getChildData(data, "offer_CI_mapping");
            data.remove("offer_CI_mapping");
        }
        if (data.containsKey("offer_request_sla")) {
            requestSLAEnum = ixReader.getChildData(data, "offer_request_sla");
            data.remove("offer_request_sla");
        }
        if (data.containsKey("request_sla_service_hour")) {
            serviceHourEnum = ixReader.getChildData(data, "request_sla_service_hour");
            data.remove("request_sla_service_hour");
        }

        Offerings offering = null;
        String importingDomain = null;
        boolean saveSuccess = false;

        try {
            boolean existsInDBWithTrackingId = false;
            boolean existsInDB = false;
            // The tracking id is looked up in the record's domain. objectId keeps the result for
            // the save step and stays null for offerings new to this system.
            String uuidStr = data.getProperty("trackId");
            this.objectId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", uuidStr,
                                                                          data.getProperty("domain"));
            if (this.objectId != null) {
                offering = ServiceOfferingHelper.getOffering(Integer.valueOf(this.objectId).intValue(), true, false);
                if (offering != null) {
                    existsInDBWithTrackingId = true;
                }
            }

            // if hasn't found offering with tracking id in existing db, search
            // by offering name
            if (!existsInDBWithTrackingId) {
                // The name lookup runs only when the tracking id finds nothing and
                // disallow_duplicates was given; otherwise an unmatched offering is created new.
                if (this.disallowDuplicates) {
                    offering = Offerings.findOffering(data.getProperty("domain"),
                                                      data.getProperty("offering_name"));
                }
            }

            if (offering != null) {
                existsInDB = true;
                if (existsInDBWithTrackingId) {
                    log.info("Found the offering/folder: '" + offering.getOfferingName() + "' with tracking id: '"
                             + uuidStr + "' in business unit '" + data.getProperty("domain") + "'");
                } else {
                    log.info("Not Found the offering/folder: '" + offering.getOfferingName() + "' with tracking id: "
                             + uuidStr + "' in business unit '" + data.getProperty("domain") + "'");
                    log.info("Searched for offering/folder with name as 'disallow_duplicates' is provided as input and found the offering.");
                }
            } else {
                offering = new Offerings();
                log.info("Not Found the offering/folder: '" + data.getProperty("offering_name")
                         + "' with tracking id: " + uuidStr + "' in business unit '"
                         + data.getProperty("domain") + "'.Hence, creating new offering.");
            }

            if (existsInDB) {
                // An offering with status 0 locally but a non-empty, non-zero status in the file
                // has its cancelled value cleared.
                if ((offering.getStatus() == 0)
                    && (!Util.isEmpty(data.getProperty("status")))
                    && (!data.getProperty("status").equals("0"))) {
                    offering.setCancelled(null);
                }

                // Without parentInfo, the file's parent id is mapped to the offering's current
                // local parent, so children naming that parent follow the local placement.
                // Example: parent_id 12 in the file and local parent 40 give 12 -> 40, unless 12
                // is already mapped.
                if ((data.get("parentInfo") == null) || (!(data.get("parentInfo") instanceof Properties))) {
                    String oldParentId = data.getProperty("parent_id");
                    String parentId = offering.getParentID() + "";
                    if (!Util.isEmpty(oldParentId) && !"-1".equals(oldParentId)
                        && !this.importedOffIdMap.containsKey(Integer.valueOf(oldParentId))) {
                        this.importedOffIdMap.put(Integer.valueOf(oldParentId), Integer.valueOf(parentId));
                    }
                }
                ixTypeUtil.populateImportObject(data, offering, true);

            } else {
                // An offering unknown here whose file parent_id is -1 is not created. Pending rate
                // plans are dropped and the method returns before saving, so its children in this
                // record are not visited either.
                if (data.containsKey("parent_id") && ((String) data.get("parent_id")).equals(Integer.toString(-1))) {
                    this.rpEnum = null;
                    return;
                }
                // A new offering's tracking id is registered with the content pack when one is
                // being imported.
                insertContentPackObjectTrackObject(uuidStr);
                ixTypeUtil.populateImportObject(data, offering, false);
            }

            importingDomain = offering.getDomain();
            // An unknown business unit is replaced by the SP business unit before any save.
            if (!TenantHelper.isTenantExist(importingDomain)) {
                log.info("Not found business unit: '" + importingDomain + "'. Hence, setting the business unit as SP business unit: '"
                         + getSPDomain() + "'");
                offering.setDomain(getSPDomain());
            }
            // A new offering with no date_last_modified in the file is stamped with the current
            // GMT time.
            if (!existsInDB && (data.getProperty("date_last_modified") == null)) {
                setCurrentTimeStamp(offering);
            }

            // The first offering of the run goes through processFirstOfferingImport, which clears
            // firstOffering; each later one goes through processOfferingImport.
            if (this.firstOffering) {
                saveSuccess = processFirstOfferingImport(data, offering, existsInDB, uuidStr);
            } else {
                saveSuccess = processOfferingImport(db, data, offering, existsInDB, uuidStr);
            }

            if (data.containsKey("featuredIn")) {
                // featuredIn is passed on with the saved offering's local id.
                this.foh.prepareForImport(offering.getOfferingID(), ixReader.getChildData(data, "featuredIn"));
                data.remove("featuredIn");
            }
            // Rate plans are imported only when the file gave some for this offering and the
            // offering saved. When the file gave none and the offering saved, every rate plan
            // currently included is detached and its selections are deleted, so the offering ends
            // with no rate plans. This branch also runs for folders.
            if ((this.rpEnum != null) && saveSuccess) {
                CommonDB cdb = CommonDB.getDB();
                ServiceOption.Dao dao = cdb.buildDao(ServiceOption.Dao.class);
                importSOG(this.rpEnum, offering, db, reader, cdb, dao);
            } else if (saveSuccess) {
                Iterator rateIter = offering.queryIncludedRatePlanIDs(db);
                List excludeRPList = new ArrayList();
                while (rateIter.hasNext()) {
                    Object obj = rateIter.next();
                    excludeRPList.add(obj);
                }
                offering.removeIncludedRatePlans(excludeRPList.iterator(), true);
                offering.deleteRatePlanSelections(excludeRPList.iterator());
            }
            // Cleared here so that a later child without rate plans does not pick up this
            // offering's list.
            this.rpEnum = null;

            // Children come after their parent, so importedOffIdMap already maps the parent's old
            // id when a child resolves it. Each child gets the same importability check, and
            // status 0 deletes it. A child with its own children recurses with its data as is,
            // while a leaf child first has its rate_plan list moved into rpEnum. Vector entries
            // and other shapes are only logged.
            while ((offerEnum != null) && (offerEnum.hasMoreElements())) {
                Object obj = offerEnum.nextElement();
                if ((obj instanceof Properties)) {
                    Properties prop = (Properties) obj;
                    boolean toBeImported = this.isOfferingToBeImported(prop, reader);
                    if (toBeImported) {
                        if ("0".equals(prop.getProperty("status"))) {
                            this.deleteOffering(prop, reader);
                        } else {
                            if (prop.containsKey("offering")) {
                                importOffering(prop, db, reader);
                            } else {
                                if (prop.containsKey("rate_plan")) {
                                    this.rpEnum = ixReader.getChildData(prop, "rate_plan");
                                    prop.remove("rate_plan");
                                }

                                importOffering(prop, db, reader);
                            }
                        }
                    }
                } else if ((obj instanceof Vector)) {
                    reader.info("Obj is vector");
                } else {
                    reader.info("wrong data structure");
                }
            }
            // Translations and associated objects are handled after the whole subtree, using the
            // local offering id.
            importLocaleAttributes(offering.getOfferingID(), 1, data);
            importOfferingAssociatedObjects(offering, ciEnum, requestSLAEnum, serviceHourEnum);
        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan:: importOffering()", e);
        }
    }

    /**
     * Registers a tracking id with the content pack named by contentPackId and
     * contentPackTenantId, only when a contentpack flag is present and the command flag equals
     * import.
     */
    private void insertContentPackObjectTrackObject(String uuidStr) throws Exception {
        if (this.getFlags().containsKey("contentpack") && this.getFlags().get("command").equals("import")) {
            IxExportImportMapping.insertContentPackObjectTrackID((String) this.getFlags().get("contentPackId"), uuidStr,
                                                                 (String) this.getFlags().get("contentPackTenantId"));
        }
    }

    /**
     * Imports L10n Attributes
     * 
     * @param objId - object id of associated object
     * @param objectType - 1- Offering, 2 - Rate Plan, 3 - Rate Item
     * @param data Properties from the current object being imported
     */
    @SuppressWarnings({ "unused", "rawtypes" })
    private void importLocaleAttributes(int objId, int objectType, Properties data) {
        Enumeration localeAttrEnum = null;
        if (data.containsKey("locale_attributes")) {
            localeAttrEnum = ixReader.getChildData(data, "locale_attributes");
            data.remove("locale_attributes");
        }
        try {
            Map<String, String> translationsMap = new HashMap<String, String>();
            while ((localeAttrEnum != null) && (localeAttrEnum.hasMoreElements())) {
                Object l10nValue = localeAttrEnum.nextElement();

                Properties l10nData = ((Properties) l10nValue);
                String paramName = l10nData.getProperty("name");
                StringBuilder translationsString = null;
                String translatedString = translationsMap.get(paramName);

                if (Util.isEmpty(translatedString)) {
                    translationsString = new StringBuilder("");
                } else {
                    translationsString = new StringBuilder(translatedString);
                }

                String localeCode = l10nData.getProperty("locale");
                LocalizationValidator l10nValidator = new LocalizationValidator();
                l10nValidator.validateLanguageCode(localeCode);
                translationsString.append(localeCode);
                translationsString.append(":");
                String l10nString = l10nData.getProperty("value");
                translationsString.append(l10nString);
                translationsString.append("|");
                translationsMap.put(paramName, translationsString.toString());
            }
            if (translationsMap.size() > 0) {
                LocalizationService l10nService = new LocalizationService(this.commonDB);
                l10nService.saveL10nStrings(objectType, String.valueOf(objId), translationsMap);
            }
        } catch (Exception e) {
            log.error(e.getLocalizedMessage());
        }
    }

    /**
     * Imports Rate Plan
     * 
     * @param rpEnum
     * @param offer
     * @param db
     * @param reader
     * @param cdb
     * @param dao
     * @throws Exception
     */
    private void importSOG(Enumeration rpEnum, Offerings offer, IDataSource db, ixReader reader, CommonDB cdb,
                           ServiceOption.Dao dao) throws Exception {
        String rateItem = "rate_item";
        Enumeration itemEnum = null;
        Enumeration soEnum = null;
        Properties xmlRatePlanProps = null;
        boolean success = false;
        log.debug("Importing Rate Plan.");

        HashSet<Integer> newRPList = new HashSet();
        HashMap<Integer, String> fullRPMap = new HashMap();
        try {
            while (rpEnum.hasMoreElements()) {
                Object obj = rpEnum.nextElement();
                if (!(obj instanceof Properties)) {
                    reader.info("Error reading the SOGs from XML file.");
                    throw new Exception("Error reading the SOGs from XML file.");
                }
                String ratePlanAclPermissions = null;
                xmlRatePlanProps = (Properties) obj;
                String uuidStr = xmlRatePlanProps.getProperty("trackId");
                this.objectId = IxExportImportMapping.getObjectIdByStringUUID("usm_rate_plan", uuidStr,
                                                                              xmlRatePlanProps.getProperty("domain"));
                RatePlan dbRatePlanObj = null;
                RatePlan dbNewRatePlanObj = null;

                // no mapping for the tracking id: look up by name
                if (this.objectId == null) {
                    if (this.disallowDuplicates) {
                        // if it finds then it will be updated otherwise later
                        // on new rate plan will be created
                        dbRatePlanObj = RatePlan.findRatePlan(xmlRatePlanProps.getProperty("domain"),
                                                              xmlRatePlanProps.getProperty("rate_plan_name"));
                    }
                } else {
                    dbRatePlanObj = ServiceOptionGroupHelper.getRatePlan(Integer.parseInt(this.objectId), true);
                }

                // Check to see if the rate plan is to be imported
                boolean toBeImported = isSOGToBeImported(dbRatePlanObj, xmlRatePlanProps);
                // Nothing is done for a plan that is not importable and not present locally, such
                // as a status 0 plan new to this system.
                if (!toBeImported && (dbRatePlanObj == null)) {
                    continue;
                }
                // rate_item is detached before the plan's fields are copied.
                if (xmlRatePlanProps.containsKey(rateItem)) {
                    itemEnum = ixReader.getChildData(xmlRatePlanProps, rateItem);
                    xmlRatePlanProps.remove(rateItem);
                }
                if (dbRatePlanObj != null) {
                    dbNewRatePlanObj = dbRatePlanObj;
                } else {
                    dbNewRatePlanObj = new RatePlan();
                }

                if (toBeImported) {
                    // The old id is kept so rpInheritanceMap can map it to the plan's local id;
                    // for example, file id '20' saved as 88 gives '20' -> '88'.
                    String oldRatePlanId = xmlRatePlanProps.getProperty("rate_plan_id");
                    if (dbRatePlanObj != null) {
                        success = updateSOG(dbRatePlanObj, xmlRatePlanProps, dbNewRatePlanObj, db);
                    } else {
                        success = createSOG(xmlRatePlanProps, dbNewRatePlanObj, db);

                    }
                    int ratePlanId = dbNewRatePlanObj.getRatePlanID();
                    this.rpInheritanceMap.put(oldRatePlanId, Integer.toString(ratePlanId));
                    newRPList.add(Integer.valueOf(ratePlanId));
                    fullRPMap.put(Integer.valueOf(ratePlanId), xmlRatePlanProps.getProperty("layout"));
                    String ratePlanAcl = xmlRatePlanProps.getProperty("rateplan_acl");
                    // With include_permissions, a non-empty rateplan_acl loses its first and last
                    // character before it is applied to the plan for this offering; a 6-character
                    // value keeps its middle 4.
                    if ((this.includePermissions) && (!Util.isEmpty(ratePlanAcl))) {
                        ratePlanAclPermissions = ratePlanAcl.substring(1, ratePlanAcl.length() - 1);
                        if (ratePlanAclPermissions != null) {
                            dbNewRatePlanObj.setPermission(ratePlanId, ratePlanAclPermissions, offer.getOfferingID(), -1, true);
                        }
                    }
                } else {
                    // When the plan is present but not importable, the file's fields are copied
                    // only in memory and the local id is put back. The plan still counts as
                    // included, keeps its layout, and success lets its rate items be processed.
                    success = true;

                    ixTypeUtil.populateImportObject(xmlRatePlanProps, dbNewRatePlanObj);
                    dbNewRatePlanObj.put("rate_plan_id", dbRatePlanObj.getRatePlanID());
                    newRPList.add(Integer.valueOf(dbRatePlanObj.getRatePlanID()));
                    fullRPMap.put(Integer.valueOf(dbRatePlanObj.getRatePlanID()), xmlRatePlanProps.getProperty("layout"));
                }

                // Rate items are handled only when the plan step succeeded; a plan deleted through
                // status 0 makes updateSOG return false and skips them. service_option children
                // are read only with include_associated_policies_and_actions.
                if (success) {
                    if ((itemEnum != null) && (itemEnum.hasMoreElements())) {
                        if (xmlRatePlanProps.containsKey("service_option") && this.includeOptionLinks) {
                            soEnum = ixReader.getChildData(xmlRatePlanProps, "service_option");
                            xmlRatePlanProps.remove("service_option");
                        }

                        importRateItem(itemEnum, dbNewRatePlanObj, offer, db, reader, cdb, dao, soEnum);
                    }
                }
                importLocaleAttributes(dbNewRatePlanObj.getRatePlanID(), 2, xmlRatePlanProps);
            }

            // Example: plans {5, 6} included locally and {6, 9} in the file remove 5 with its
            // selections and include 9, while 6 is left as is.
            Iterator rateIter = offer.queryIncludedRatePlanIDs(db);
            ArrayList excludeRPList = new ArrayList();
            while (rateIter.hasNext()) {
                Object obj = rateIter.next();
                if (!newRPList.contains(obj)) {
                    excludeRPList.add(obj);
                } else {
                    newRPList.remove(obj);
                }
            }
            if (excludeRPList.size() != 0) {
                offer.removeIncludedRatePlans(excludeRPList.iterator(), true);
                offer.deleteRatePlanSelections(excludeRPList.iterator());
            }

            if (newRPList.size() != 0) {
                offer.includeRatePlans(newRPList.iterator());
            }

            // Each plan with a non-empty layout gets its selection for this offering updated.
            for (Map.Entry<Integer, String> entry : fullRPMap.entrySet()) {
                String layout = entry.getValue();
                if (!Util.isEmpty(layout)) {
                    ServiceOfferingSelectionHelper.updateSOGSelection(db, Integer.toString(offer.getOfferingID()),
                                                                      Integer.toString(entry.getKey().intValue()),
                                                                      layout);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured in ixOfferingRatePlan::importRatePlan()", e);
        }
    }

    /**
     * Checks whether the given business unit exists.
     * 
     * @param domain
     * @return
     */
    private boolean isRatePlanDomainExist(String domain) {
        try {
            if (domain == null || domain.length() == 0) {
                return false;
            }
            Tenant tenant = TenantHelper.getTenant(domain);
            if (tenant != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan::isRatePlanDomainExist()", e);
            return false;
        }
    }

    /**
     * Imports rate item extension.
     * 
     * @param itemId
     * @param extVector
     * @param db
     * @param reader
     * @throws Exception
     */
    @SuppressWarnings({ "unused" })
    private void importRateItemExtension(int itemId, Vector extVector, IDataSource db, ixReader reader)
        throws Exception {
        boolean dbLocal = false;

        if (null == db) {
            db = CommonDB.getDB();
            dbLocal = true;
        }
        for (int i = 0; i < extVector.size(); ++i) {

            DBObject extDB = new DBObject("usm_rate_def_ext");
            Properties extProp = (Properties) extVector.get(i);

            extDB.put("ext_key", extProp.getProperty("ext_key"));
            extDB.put("ext_value", extProp.getProperty("ext_value"));
            extDB.put("item_id", itemId);
            extDB.put("id", Util.getUUID());

            if (null == db) {
                db = CommonDB.getDB();
                dbLocal = true;
            }

            db.save(extDB);
            if (dbLocal) {
                db.commit();
            }
        }
    }

    /**
     * Imports SLAMetrics
     * 
     * @param oldRatePLan
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
    private void importSLAMetrics(Properties oldRatePLan) throws Exception {
        Enumeration metricEnumeration = ixReader.getChildData(oldRatePLan, "usm_metric");
        while (metricEnumeration != null && metricEnumeration.hasMoreElements()) {
            Object obj = metricEnumeration.nextElement();
            if (!(obj instanceof Properties)) {
                continue;
            }
            Properties metric = (Properties) obj;
            String id = metric.getProperty("sla_metric_instance_id");
            int metricId = Integer.parseInt(id);

            if (!this.importMetricSet.contains(metricId)) {

                SLAMetricInstance dbMetricInstance = SLAMetricInstance.getSLAMetrInstanceByID(metricId);
                if (null == dbMetricInstance) {
                    dbMetricInstance = new SLAMetricInstance();

                    dbMetricInstance.setSLAMetricInstanceID(metricId);
                    dbMetricInstance.setContractID(Integer.parseInt(metric.getProperty("contract_id")));
                    dbMetricInstance.setProfileID(Integer.parseInt(metric.getProperty("dm_profile_id")));
                    dbMetricInstance.setSLAMetricInstanceName(metric.getProperty("sla_metric_instance_name"));
                    dbMetricInstance.setSLAMetricInstanceType(Integer.parseInt(metric.getProperty("sla_metric_instance_type")));
                    dbMetricInstance.save();
                    this.importMetricSet.add(metricId);
                }
            }
        }
    }

    /**
     * Imports Contract
     * 
     * @param oldRatePLan
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
    private void importContract(Properties oldRatePLan) throws Exception {
        Enumeration contractEnumeration = ixReader.getChildData(oldRatePLan, "usm_contract");
        while (contractEnumeration != null && contractEnumeration.hasMoreElements()) {
            Object obj = contractEnumeration.nextElement();
            if (!(obj instanceof Properties)) {
                continue;
            }
            Properties contract = (Properties) obj;
            String id = contract.getProperty("contract_id");
            int contractId = Integer.parseInt(id);
            if (!this.importContractSet.contains(contractId)) {

                Contract dbContract = Contract.getContract(contractId);
                if (null == dbContract) {
                    dbContract = new Contract();
                    dbContract.setContractID(contractId);
                    dbContract.setContractParty(contract.getProperty("contract_party"));
                    dbContract.setDescription(contract.getProperty("description"));

                    String expireDate = contract.getProperty("expiredate");
                    String lastUpdate = contract.getProperty("last_update");
                    String startDate = contract.getProperty("start_date");
                    if (null != expireDate && expireDate.trim().length() > 0) {
                        dbContract.setExpireDate(new CADate(expireDate, "MM/d/yyyy hh:mm:ss"));
                    }
                    if (null != lastUpdate && lastUpdate.trim().length() > 0) {
                        dbContract.setLastUpdate(new CADate(lastUpdate, "MM/d/yyyy hh:mm:ss"));
                    }
                    if (null != startDate && startDate.trim().length() > 0) {
                        dbContract.setStartDate(new CADate(startDate, "MM/d/yyyy hh:mm:ss"));
                    }
                    dbContract.save();
                    this.importContractSet.add(contractId);
                }
            }
        }
    }

    /**
     * Imports Rate Item
     * 
     * @param itemEnum
     * @param rpObj
     * @param offer
     * @param db
     * @param reader
     * @param cdb
     * @param dao
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
    private void importRateItem(Enumeration itemEnum, RatePlan rpObj, Offerings offer, IDataSource db, ixReader reader,
                                CommonDB cdb, ServiceOption.Dao dao, Enumeration soEnum) throws Exception {
        DBObject itemObj = null;
        String old_itemId = null;
        Properties offeringRateDefInclusionProps = null;
        Vector offeringRateDefExtnProps = null;
        Properties formIdProp = new Properties();
        Properties rateRateItemFormSpecified = new Properties();
        Properties appIdMap = new Properties();
        Properties metricIdMap = new Properties();
        HashMap<String, String> serviceOptionMap = new HashMap();
        ServiceOption soObj = null;

        try {
            // The offering's current selection ids for this plan are read once before the loop;
            // they decide whether the offering inclusion row is updated or inserted.
            Vector rateItemVector = offer.getRatePlanSelectionIDs(rpObj.getRatePlanID());
            while (itemEnum.hasMoreElements()) {
                Object obj = itemEnum.nextElement();
                if ((obj instanceof Properties)) {
                    String rateItemAclPermissions = null;
                    Properties iProp = null;
                    Properties itemProp = (Properties) obj;
                    boolean offrateplanrateitemInclude = false;
                    boolean rateItemExtn = false;
                    // The inclusion may come as one Properties or as a Vector, of which only the
                    // first element is used.
                    if (itemProp.containsKey("offer_ratedef_inclusion")) {
                        Object offerRateDefValue = itemProp.get("offer_ratedef_inclusion");

                        if ((offerRateDefValue instanceof Properties)) {
                            offeringRateDefInclusionProps = (Properties) itemProp.get("offer_ratedef_inclusion");
                        } else if ((offerRateDefValue instanceof Vector)) {
                            Vector vOfferRateDefValue = (Vector) offerRateDefValue;
                            offeringRateDefInclusionProps = (Properties) vOfferRateDefValue.firstElement();
                        }
                        itemProp.remove("offer_ratedef_inclusion");
                        log.trace("ratedef getting");
                        offrateplanrateitemInclude = true;
                    }

                    if (itemProp.containsKey("usm_rate_def_ext")) {
                        offeringRateDefExtnProps = (Vector) itemProp.get("usm_rate_def_ext");
                        itemProp.remove("usm_rate_def_ext");
                        log.trace("rate item extension getting");
                        rateItemExtn = true;
                    }

                    Object iObj = itemProp.get("inheritance");
                    if ((iObj != null) && ((iObj instanceof Properties))) {
                        iProp = (Properties) iObj;
                    }

                    itemObj = null;
                    String uuidStr = itemProp.getProperty("trackId");
                    this.objectId = IxExportImportMapping.getObjectIdByStringUUID("usm_rate_definition", uuidStr,
                                                                                  rpObj.getDomain());
                    // rate_row and rate_col give the item's cell in the plan. A missing value
                    // throws, and the outer catch then stops the remaining items.
                    int rateRow = Integer.parseInt(itemProp.getProperty("rate_row"));
                    int rateCol = Integer.parseInt(itemProp.getProperty("rate_col"));
                    // with tracking id found
                    if (this.objectId != null) {
                        itemObj = ServiceOptionElementHelper.getRateItem(this.objectId);
                    }
                    // Found without tracking id
                    else {
                        // Without a tracking match, the item in the same row and column of this
                        // plan is reused, unless it already carries a different tracking id. For
                        // example, file trackId T1 and a local item tracked as T2 lead to a new
                        // item.
                        itemObj = ServiceOptionElementHelper.findRateItem(offer.getDomain(), rpObj.getRatePlanID(),
                                                                          rateRow, rateCol);
                        if (itemObj != null) {
                            String itemTrackingId = IxExportImportMapping.getTrackingIDByObjectID("usm_rate_definition",
                                                                                                  String.valueOf(itemObj.getInteger("item_id")));
                            if (uuidStr != null && itemTrackingId != null && !itemTrackingId.equals(uuidStr)) {
                                itemObj = null;
                            }
                        }
                    }
                    boolean riExistsInDB = true;

                    int dbItemStatus = 0;
                    int serviceOptionId = -1;
                    // A new item takes the service option id found by plan and row; an existing
                    // item keeps its own unless that id is negative.
                    if (itemObj == null) {
                        riExistsInDB = false;
                        itemObj = new DBObject("usm_rate_definition");
                        serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db,
                                                                                               rpObj.getRatePlanID(),
                                                                                               rateRow);
                    } else {
                        dbItemStatus = itemObj.getInteger("status");
                        serviceOptionId = itemObj.getInteger("service_option_id");
                        if (serviceOptionId < 0) {
                            serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db,
                                                                                                   rpObj.getRatePlanID(),
                                                                                                   rateRow);
                        }
                    }

                    // When no service option is found, a bare usm_service_option row is created
                    // with an id from ixTypeUtil and committed at once.
                    if (serviceOptionId < 0) {
                        serviceOptionId = ixTypeUtil.getNextObjectID("service_option_id");
                        soObj = (ServiceOption) cdb.newObject("usm_service_option");
                        soObj.setId(serviceOptionId);
                        cdb.save(soObj);
                        cdb.commit();
                    }

                    // Rate item deleted locally but active in the file: clear
                    // the date_unavailable field
                    if ((riExistsInDB) && (dbItemStatus == 0)
                        && (itemProp.getProperty("status").equals("1"))) {
                        ((RateItem) itemObj).setDateUnavailable(null);
                    }

                    // The local service option id is put after the file fields are copied, so it
                    // wins. serviceOptionMap records file id to local id, for example '88' ->
                    // '512', for processServiceOptionLinks.
                    populateRateItem(itemProp, itemObj, rpObj, offer, db, reader, formIdProp, appIdMap, metricIdMap);
                    itemObj.put("service_option_id", serviceOptionId);
                    serviceOptionMap.put(itemProp.getProperty("service_option_id"), String.valueOf(serviceOptionId));
                    old_itemId = itemProp.getProperty("item_id");
                    // save keeps item_id for existing items and assigns the next id to new ones;
                    // item_id is read back right after.
                    save(db, itemObj, reader, 0, riExistsInDB);
                    int itemId = itemObj.getInteger("item_id");
                    // Items of type 3 with enum_5 equal to 7 hold a form id from the file in
                    // enum_15. It is remembered and rewritten after the loop, once forms are
                    // mapped.
                    if ((itemObj.getInteger("item_type", -1) == 3)
                        && (itemObj.getInteger("enum_5", -1) == 7)) {
                        rateRateItemFormSpecified.setProperty(Integer.toString(itemId),
                                                              Integer.toString(itemObj.getInteger("enum_15")));
                    }

                    // Maps the old item id to the new one for populateRateItem, which resolves the
                    // base_id of later items; an item's base must come earlier in the file to be
                    // found this way.
                    this.itemMap.put(Integer.valueOf(old_itemId), Integer.valueOf(itemId));

                    // objectId still holds this item's tracking lookup: null inserts a mapping,
                    // otherwise the existing mapping is updated.
                    if (this.objectId == null) {
                        IxExportImportMapping.insertObjectIDTrackID("usm_rate_definition", Integer.toString(itemId),
                                                                    uuidStr, true, rpObj.getDomain(), this.getFlags());
                    } else {
                        IxExportImportMapping.updateLastExportedImportDate(false, "usm_rate_definition", this.objectId,
                                                                           uuidStr, this.getFlags());
                    }

                    // Plan inclusion: a new item, or one that had status 0 locally, is inserted
                    // (insertRatePlanInclusion skips status 0). An existing active item that is
                    // now status 0 loses its inclusion rows. An active item that stays active is
                    // left alone.
                    if ((!riExistsInDB) || (dbItemStatus == 0)) {
                        insertRatePlanInclusion(rpObj, itemObj, db, reader);
                    } else if (itemObj.getInteger("status") == 0) {
                        StringBuffer buf = new StringBuffer("delete from ");
                        buf.append("usm_rateplan_inclusion").append(" where child_id in (");
                        buf.append(itemObj.getInteger("item_id")).append(")");
                        db.executeUpdate(buf.toString());
                    }

                    // An offer_ratedef_inclusion in the file is updated when the item is already
                    // selected for this offering, and inserted otherwise. Without one in the file,
                    // any row for this offering, plan and item is deleted.
                    if (offrateplanrateitemInclude) {
                        Integer rateItem = null;
                        boolean found = false;
                        Iterator rateItemIterator = rateItemVector.iterator();
                        while ((rateItemIterator != null) && (rateItemIterator.hasNext())) {
                            rateItem = (Integer) rateItemIterator.next();
                            // the item is already selected for this offering
                            if (rateItem.intValue() == itemObj.getInteger("item_id")) {
                                found = true;
                                break;
                            }
                        }
                        saveOfferingRateDefInclusion(rpObj, itemObj, offer, offeringRateDefInclusionProps, db, reader,
                                                     found);
                        offrateplanrateitemInclude = false;
                    } else {
                        StringBuffer buf = new StringBuffer("delete from ");
                        buf.append("usm_offering_ratedef_inclusion").append(" where child_id = ");
                        buf.append(itemObj.getInteger("item_id")).append(" and rate_plan_id = ");
                        buf.append(rpObj.getRatePlanID()).append(" and parent_id = ");
                        buf.append(offer.getOfferingID());
                        db.executeUpdate(buf.toString());
                    }
                    // Extensions are replaced: old rows are deleted for each item, and new rows,
                    // contracts and metrics come only when the file carries usm_rate_def_ext.
                    db.executeUpdate("delete from usm_rate_def_ext where item_id = ?",
                                     Integer.valueOf(itemObj.getInteger("item_id")));
                    if (rateItemExtn) {
                        importRateItemExtension(itemObj.getInteger("item_id"), offeringRateDefExtnProps, db,
                                                reader);
                        importContract(itemProp);
                        importSLAMetrics(itemProp);
                    }

                    // With permissions, rateitem_acl loses its first and last character. A missing
                    // or empty ACL becomes an empty string and is still applied.
                    if (reader.getIsPermissions()) {
                        if ((itemProp.getProperty("rateitem_acl") != null)
                            && (!"".equalsIgnoreCase(itemProp.getProperty("rateitem_acl")))) {
                            rateItemAclPermissions = itemProp.getProperty("rateitem_acl").substring(1,
                                                                                                    itemProp.getProperty("rateitem_acl").length() - 1);
                        } else {
                            rateItemAclPermissions = "";
                        }
                        if (rateItemAclPermissions != null) {
                            TextRateItem rateItem = new TextRateItem();
                            rateItem.setPermission(itemObj.getInteger("item_id"), rateItemAclPermissions,
                                                   offer.getOfferingID(), -1, true);
                        }
                    }

                    importLocaleAttributes(itemId, 3, itemProp);

                    // An inheritance block adds a usm_rateplan_inheritance row for the item.
                    if (iProp != null) {
                        importRPInheritance(iProp, rpObj, itemObj, db, reader);
                    }
                }
            }
            // Option links are processed after all items, so serviceOptionMap holds the mapping of
            // each imported item's option.
            if (soEnum != null) {
                processServiceOptionLinks(serviceOptionMap, soEnum, reader, rpObj.getDomain());
            }
            // Form id rewrite example: item 701 with enum_15 12, and formIdProp mapping 12 to 340,
            // is updated to 340. An unmapped form id leaves enum_15 as the file gave it. The
            // commit covers these updates.
            if (rateRateItemFormSpecified != null) {
                Enumeration riIds = rateRateItemFormSpecified.keys();
                while (riIds.hasMoreElements()) {
                    String riId = (String) riIds.nextElement();
                    String oldFormId = rateRateItemFormSpecified.getProperty(riId, "");
                    String newFormId = formIdProp == null ? "" : formIdProp.getProperty(oldFormId, "");
                    if (!Util.isEmpty(newFormId)) {
                        db.executeUpdate("update usm_rate_definition set enum_15=? where item_id = ?",
                                         Arrays.asList(new Object[] {
                            Integer.valueOf(Integer.parseInt(newFormId)),
                                Integer.valueOf(Integer.parseInt(riId)) }));
                    }
                }
                db.commit();
            }

        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan::importRateItem()", e);
        }
    }

    /**
     * For each service option in the file, resolves the local id through serviceOptionMap, removes
     * its existing links, re-adds event actions and policies from the file, then updates the base,
     * top base and local-only flags. Removal comes first, so the option ends with only the file's
     * links. An option id with no mapping throws.
     */
    private void processServiceOptionLinks(HashMap<String, String> serviceOptionMap, Enumeration soEnum, ixReader reader,
                                           String domain) throws Exception {
        CService cServObj = new CService();
        while (soEnum.hasMoreElements()) {
            Object obj = soEnum.nextElement();
            if ((obj instanceof Properties)) {
                Properties soProp = (Properties) obj;
                String oldSoId = (String) soProp.get("service_option_id");
                int newSoId = Integer.valueOf(serviceOptionMap.get(oldSoId)).intValue();
                ServiceOptionHelper.removeOptionLinks(newSoId, false);
                if (soProp.containsKey("event")) {
                    Enumeration eventEnum = ixReader.getChildData(soProp, "event");
                    updateServiceOptionActionLinkInfo(eventEnum, domain, newSoId, cServObj);
                    soProp.remove("event");
                }
                if (soProp.containsKey("policy")) {
                    Enumeration policyEnum = ixReader.getChildData(soProp, "policy");
                    updateServiceOptionPolicyInfo(policyEnum, domain, newSoId, cServObj);
                    soProp.remove("policy");
                }
                updateServiceOptionInformation(soProp, newSoId);
            }
        }
    }

    /**
     * Writes base_option_id, top_base_option_id, local_actions_only and local_policies_only from
     * the file to the option and commits on a fresh common connection; a missing property throws.
     */
    private void updateServiceOptionInformation(Properties soProp, int newSoId) throws Exception {
        IDataSource db = CommonDB.getDB();
        ServiceOption.Dao soDao = db.buildDao(ServiceOption.Dao.class);

        soDao.updateBaseAndTopBaseOptionId(Integer.valueOf(soProp.getProperty("base_option_id")),
                                           Integer.valueOf(soProp.getProperty("top_base_option_id")), newSoId);
        soDao.updateLocalActionStatusForServiceOption(Integer.valueOf(soProp.getProperty("local_actions_only")),
                                                      newSoId);
        soDao.updateLocalPolicyStatusForServiceOption(Integer.valueOf(soProp.getProperty("local_policies_only")),
                                                      newSoId);
        db.commit();
    }

    /**
     * Imports each event through ixEvent and links the returned actions to the option, with one
     * updateOptionLinks call per event. Each action is encoded as id|status!, where status is 1
     * when its rule action is enabled and 0 otherwise; actions 31 (enabled) and 32 (disabled) give
     * '31|1!32|0!'. An event that yields no actions adds nothing.
     */
    @SuppressWarnings("rawtypes")
    private void updateServiceOptionActionLinkInfo(Enumeration eventEnum, String domain, int newSoId,
                                                   CService cServObj) throws Exception {
        RuleOperations ruleOperationsObj = new RuleOperations();
        while (eventEnum.hasMoreElements()) {
            Object obj = eventEnum.nextElement();
            if ((obj instanceof Properties)) {
                Properties eventProp = (Properties) obj;
                HashMap actionMap = new ixEvent(this.getFlags()).processEventObjects(eventProp, "", "", "",
                                                                                     domain, this.reader);

                if (!actionMap.isEmpty()) {
                    Iterator actObj = actionMap.values().iterator();
                    String actionStr = "";
                    while (actObj.hasNext()) {
                        String actionId = (String) actObj.next();
                        String actionStatus = ruleOperationsObj.isRuleActionEnabled(actionId) ? "1" : "0";
                        actionStr = actionStr + actionId + '|' + actionStatus + '!';
                    }
                    cServObj.updateOptionLinks("", "", String.valueOf(newSoId), actionStr, "add", "", false);
                }
            }
        }
    }

    /**
     * Imports each policy through ixPolicy, finds its local id by tracking id, and links all of
     * them to the option in one call. The list is 'add:' followed by ids joined with '|', with the
     * trailing '|' removed; ids 7 and 9 give 'add:7|9'. With no policies, 'add:' is passed as is.
     */
    @SuppressWarnings({ "rawtypes", "deprecation" })
    private void updateServiceOptionPolicyInfo(Enumeration policyEnum, String domain, int newSoId, CService cServObj)
        throws Exception {
        CommonDB db = CommonDB.getDB();
        ApplicationContext context = this.getApplicationContext();
        PolicyImportService policyImpServ = (PolicyImportService) context.getBean("PolicyImportService");
        String policyStr = "add:";
        ixPolicy ixPolObj = new ixPolicy(this.getFlags());
        while (policyEnum.hasMoreElements()) {
            Object obj = policyEnum.nextElement();
            if ((obj instanceof Properties)) {
                Properties policyProp = (Properties) obj;
                ixPolObj.importPolicy(policyProp, domain, null, policyImpServ);
                String newPolicyId = IxExportImportMapping.getObjectIdByStringUUID("usm_policy_entities",
                                                                                   policyProp.getProperty("trackId"),
                                                                                   domain);
                policyStr = policyStr + newPolicyId + '|';
            }
        }
        if (policyStr.lastIndexOf('|') == policyStr.length() - 1) {
            policyStr = policyStr.substring(0, policyStr.length() - 1);
        }
        cServObj.updatePolicyOptionLinks(db, newSoId, policyStr);
        db.commit();
    }

    /**
     * 
     * @param itemProp
     * @param itemObj
     * @param rpObj
     * @param offer
     * @param db
     * @param reader
     * @throws Exception
     */
    private void populateRateItem(Properties itemProp, DBObject itemObj, RatePlan rpObj, Offerings offer,
                                  IDataSource db, ixReader reader, Properties formIdProp, Properties appIdMapProp,
                                  Properties metricIdMapProp) throws Exception {
        int oldBaseId = -1;
        boolean contentPack = false;

        try {
            if (itemProp.containsKey("def_select")) {
                itemProp.remove("def_select");
            }

            ixTypeUtil.populateImportObject(itemProp, itemObj);
            // The local plan id replaces the file's plan id.
            itemObj.put("rate_plan_id", rpObj.getRatePlanID());

            // A folder block is used first, then form_association, then form.
            if ((itemProp.containsKey("form")) || (itemProp.containsKey("folder"))
                || (itemProp.containsKey("form_association"))) {
                Properties formProp = null;
                String typeOfFormObject = null;
                if (itemProp.containsKey("folder")) {
                    typeOfFormObject = "folder";
                } else {
                    if (itemProp.containsKey("form_association")) {
                        typeOfFormObject = "form_association";
                    } else {
                        typeOfFormObject = "form";
                    }
                }
                if (!Util.isEmpty(this.contentpackName)) {
                    contentPack = true;
                }
                formProp = (Properties) itemProp.get(typeOfFormObject);
                ixForm ixf = new ixForm(this.getFlags());
                // For form_association, the tracking id is set as the form id and as text_1, so
                // the id map returned by importForm is keyed by it.
                if (itemProp.containsKey("form_association")) {
                    ixf.includeFormAssociation = false;
                    formProp.setProperty("id", formProp.getProperty("trackId"));
                    itemObj.put("text_1", formProp.getProperty("trackId"));
                }
                ixf.setModifiedOnly(this.modifiedOnly);
                ixf.setDisallowDuplicates(this.disallowDuplicates);
                // importForm returns old to new form ids. A hit replaces text_1 and is recorded in
                // formIdProp for the enum_15 rewrite in importRateItem.
                Map<String, String> oldNewIdMap = ixf.importForm(reader, formProp, false, contentPack, true);
                String oldId = itemObj.getString("text_1", "");
                String newId = oldNewIdMap.get(oldId);
                if (newId != null) {
                    formIdProp.setProperty(oldId, newId);
                    itemObj.put("text_1", newId);
                }
                itemProp.remove(typeOfFormObject);
            }
            // Application metrics are imported only with the reader option, for items of type 4
            // with a non-empty text_2 and a cat_applications block. text_2 holds the application
            // id and gets the new one. text_3 holds a metric id mapped through metricIdMapProp,
            // and it becomes null when unmapped.
            if ((reader.includeApplicationMetric()) && itemObj.getInteger("item_type", -1) == 4
                && (!itemObj.getString("text_2", "").isEmpty()) && (itemProp.containsKey("cat_applications"))) {
                @SuppressWarnings("rawtypes")
                Enumeration applicationMetricEnum = ixReader.getChildData(itemProp, "cat_applications");
                itemProp.remove("cat_applications");
                int orgAppId = Integer.parseInt(itemObj.getString("text_2", "-1"));

                if (orgAppId > 0) {
                    int appId = new ixApplicationMetric().importOneApplicationMetric(CommonDB.getDB(),
                                                                                     applicationMetricEnum, "",
                                                                                     metricIdMapProp);
                    applicationMetricEnum = null;
                    if (!appIdMapProp.containsKey(appId)) {
                        appIdMapProp.put(orgAppId, appId);
                    }
                    itemObj.put("text_2", Integer.toString(appId));
                    int orgMetricId = Integer.parseInt(itemObj.getString("text_3", "-1"));
                    if (orgMetricId > 0) {
                        Integer mappedMetricId = (Integer) metricIdMapProp.get(orgMetricId);
                        itemObj.put("text_3", mappedMetricId == null ? null : mappedMetricId.toString());
                    }

                }
            }

            // text_3 is replaced with the id of the resource type imported under the file's text_3
            // key.
            if (itemProp.containsKey("resourcetype")) {
                @SuppressWarnings("rawtypes")
                Enumeration resourceTypeEnum = ixReader.getChildData(itemProp, "resourcetype");
                itemProp.remove("resourcetype");
                if (resourceTypeEnum != null) {
                    ixResourceType ixRT = new ixResourceType();
                    Map<String, HierachicalDataTypes> importedResourceTypes = ixRT.importResourceTypes(resourceTypeEnum,
                                                                                                       rpObj.getDomain(),
                                                                                                       !Util.isEmpty(this.contentpackName));
                    itemObj.put("text_3", importedResourceTypes.get(itemProp.getProperty("text_3")).getId());
                }
            }

            // A base_id above 0 is resolved first by tracking id, then through itemMap, else reset
            // to -1; for example, base_id 55 with itemMap 55 -> 610 becomes 610.
            oldBaseId = itemObj.getInteger("base_id", -1);
            if (oldBaseId > 0) {
                String baseId = getInheritedBaseId(4, itemProp, offer.getDomain(), db, reader);
                if (baseId != null) {
                    itemObj.put("base_id", baseId);
                } else {
                    Integer newBaseId = this.itemMap.get(oldBaseId);
                    if (newBaseId != null && newBaseId.intValue() > 0) {
                        itemObj.put("base_id", newBaseId.intValue());
                    } else {
                        itemObj.put("base_id", -1);
                        reader.info("ixOfferingRatePlan::populateRateItem() => Can not find the related base object base_id, reset to -1");
                    }
                }
            }

            // A text_2 longer than 50 characters is cut to 47 plus '...', so 60 characters become
            // 50.
            if (!itemObj.getString("text_2", "").isEmpty()) {
                String text2Value = itemObj.getString("text_2", "");
                itemObj.put("text_2", (text2Value.length() > 50) ? text2Value.substring(0, 47) + "..." : text2Value);
            }

        } catch (Exception e) {
            reader.info("Error in ixOfferingRatePlan::populateRateItem() ==> " + e.getMessage());
            e.printStackTrace();
            if (db != null) {
                db.rollback();
            }
        }
    }

    /**
     * Adds the plan-to-item row in usm_rateplan_inclusion unless the item has status 0; its id
     * comes from save. Errors go to the reader and are not rethrown.
     */
    private void insertRatePlanInclusion(RatePlan rpObj, DBObject itemObj, IDataSource db, ixReader reader)
        throws Exception {
        try {
            if (itemObj.getInteger("status") != 0) {
                DBObject rplanInclusion = new DBObject("usm_rateplan_inclusion");

                rplanInclusion.put("parent_id", rpObj.getRatePlanID());
                rplanInclusion.put("child_id", itemObj.getInteger("item_id"));
                save(db, rplanInclusion, reader, 0);
            }
        } catch (Exception e) {
            reader.error("Exception occured in ixOfferingRatePlan::insertRatePlanInclusion() ==>" + e.getMessage());
        }
    }

    /**
     * Saves the rate def inclusion with the offering
     * 
     * @param rpObj
     * @param itemObj
     * @param offer
     * @param prop
     * @param db
     * @param reader
     * @throws Exception
     */
    private void saveOfferingRateDefInclusion(RatePlan rpObj, DBObject itemObj, Offerings offer, Properties prop,
                                              IDataSource db, ixReader reader, boolean found) throws Exception {
        try {
            DBObject offRDInclusion = new DBObject("usm_offering_ratedef_inclusion");
            int rateDefIncId = 0;
            if (found) {
                Iterator itr = db.executeQuery("select id from usm_offering_ratedef_inclusion where parent_id=? and rate_plan_id=? and child_id=? ",
                                               Arrays.asList(new Object[] { Integer.valueOf(offer.getOfferingID()),
                                    Integer.valueOf(rpObj.getRatePlanID()),
                                    Integer.valueOf(itemObj.getInteger("item_id")) }));
                if (itr.hasNext()) {
                    DBObject obj = (DBObject) itr.next();
                    rateDefIncId = obj.getInteger("id", -1);
                    if (rateDefIncId != -1) {
                        offRDInclusion.setPersistent();
                        offRDInclusion.put("id", rateDefIncId);
                    }
                }
            }
            offRDInclusion.put("parent_id", offer.getOfferingID());
            offRDInclusion.put("rate_plan_id", rpObj.getRatePlanID());
            offRDInclusion.put("child_id", itemObj.getInteger("item_id"));
            offRDInclusion.put("selection", prop.getProperty("selection", "0"));
            String baseId = getInheritedOfferingId(1, prop, offer, reader);
            if (baseId != null) {
                offRDInclusion.put("base_id", Integer.parseInt(baseId));
            } else {
                offRDInclusion.put("base_id", offer.getBaseOfferingID());
            }
            if (!found) {
                this.save(db, offRDInclusion, reader, 0, found);
            } else {
                if ((found) && (offRDInclusion.get("id") != null)) {
                    db.executeUpdate("update usm_offering_ratedef_inclusion set selection =? , base_id =? where id =? ",
                                     offRDInclusion.get("selection").toString(), offRDInclusion.get("base_id").toString(),
                                     Integer.valueOf(rateDefIncId));
                }

            }
        } catch (Exception e) {
            log.error("Exception occured in ixOfferingRatePlan::saveOfferingRateDefInclusion()", e);
        }
    }

    /**
     * Inserts a usm_rateplan_inheritance row linking the item to its plan and a base plan. A
     * base_id above 0 is resolved by the RATEPLAN_BASE_INFO tracking id, then by rpInheritanceMap,
     * else set to -1; base_id '20' with '20' -> '88' gives 88. Each call saves a new row. Errors
     * go to the reader.
     */
    private void importRPInheritance(Properties iProp, RatePlan rpObj, DBObject itemObj, IDataSource db, ixReader reader) {
        int iBaseId = -1;

        try {
            String oldBaseId = iProp.getProperty("base_id", "-1");
            if (Integer.parseInt(oldBaseId) > 0) {
                String baseId = getInheritedBaseId(3, iProp, rpObj.getDomain(), db, reader);
                if (baseId != null) {
                    iBaseId = Integer.parseInt(baseId);
                } else {
                    String newBaseIdStr = this.rpInheritanceMap.get(oldBaseId);
                    if (newBaseIdStr == null) {
                        newBaseIdStr = "-1";
                    }
                    Integer newBaseId = Integer.valueOf(newBaseIdStr);
                    if (newBaseId != null && newBaseId > 0) {
                        iBaseId = newBaseId;
                    } else {
                        iBaseId = -1;
                        reader.info("ixOfferingRatePlan::importRPInheritance() => Can not find the related base object base_id, reset to -1");
                    }
                }
            }
            DBObject iObj = new DBObject("usm_rateplan_inheritance");
            iObj.put("item_id", itemObj.getInteger("item_id"));
            iObj.put("derived_id", rpObj.getRatePlanID());
            iObj.put("base_id", iBaseId);
            save(db, iObj, reader, 0);
        } catch (Exception e) {
            reader.error("ixOfferingRatePlan::importRPInheritance() => " + e.getMessage());
        }
    }

    /**
     * 
     * @param type
     * @param data
     * @param domain
     * @param db
     * @param reader
     * @return
     * @throws Exception
     */
    private String getInheritedBaseId(int type, Properties data, String domain, IDataSource db, ixReader reader)
        throws Exception {
        String mappedBaseId = null;
        Object propObj = null;
        String objFieldName = null;
        String objName = null;
        switch (type) {
        case 3:
            propObj = data.get("RATEPLAN_BASE_INFO");
            objFieldName = "rate_plan_id";
            objName = "usm_rate_plan";
            break;
        case 4:
            propObj = data.get("RATEITEM_BASE_INFO");
            objFieldName = "item_id";
            objName = "usm_rate_definition";
            break;
        default:
        }
        if ((propObj != null) && ((propObj instanceof Properties))) {
            Properties prop = (Properties) propObj;
            String trackingId = prop.getProperty("trackId");
            String baseId = IxExportImportMapping.getObjectIdByStringUUID(objName, trackingId, domain);
            if (baseId == null) {
                reader.info("[" + objFieldName + "] can't find its base id by its track id");
            } else if (Integer.parseInt(baseId) > 0) {
                mappedBaseId = baseId;
                reader.info("Related Base Id = " + baseId);
            }
        }
        return mappedBaseId;
    }

    /**
     * Resolves a base offering (type 1, baseOffInfo) or a top base offering (type 2,
     * topBaseOffInfo) by tracking id in the offering's domain. It returns the local id when found
     * and above 0, else null. A hit also maps the block's old offering_id to that id in
     * importedOffIdMap, unless the old id is -1, empty or already mapped.
     */
    private String getInheritedOfferingId(int type, Properties data, Offerings offer, ixReader reader) throws Exception {
        String mappedOfferingId = null;
        Object propObj = null;

        switch (type) {
        case 1:
            propObj = data.get("baseOffInfo");
            break;
        case 2:
            propObj = data.get("topBaseOffInfo");
            break;
        default:
        }
        if ((propObj != null) && ((propObj instanceof Properties))) {
            Properties prop = (Properties) propObj;
            String trackingId = prop.getProperty("trackId");
            String oldBaseId = prop.getProperty("offering_id");
            String baseId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackingId,
                                                                          offer.getDomain());
            if (baseId == null) {
                log.info(" offering_name [" + offer.getOfferingName()
                         + "] can't find its base or top offering by its track id. Reset it to -1");
            } else if (Integer.parseInt(baseId) > 0) {
                mappedOfferingId = baseId;
                log.info("Related Base Id = " + baseId);
                if (!Util.isEmpty(oldBaseId) && !"-1".equals(oldBaseId)) {
                    if (!this.importedOffIdMap.containsKey(Integer.valueOf(oldBaseId))) {
                        this.importedOffIdMap.put(Integer.valueOf(oldBaseId), Integer.valueOf(baseId));
                    }
                }
            }
        }
        return mappedOfferingId;
    }

    /**
     * Check if the offering is to be imported based on the last modified date
     * present in XML file and the last modified date of that offering in the
     * database
     * 
     * @param prop
     * @param reader
     */
    private boolean isOfferingToBeImported(Properties prop, ixReader reader) {
        if (!this.modifiedOnly) {
            log.info("Offering/Folder with name '" + prop.getProperty("offering_name")
                     + "' will be imported as is without any time stamps checks as '-modified_only' flag is not set.");
            return true;
        }
        boolean toBeImported = false;
        try {
            Offerings off = null;
            String trackId = prop.getProperty("trackId");
            // search by tracking id
            String offeringId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackId,
                                                                              prop.getProperty("domain"));
            if (offeringId != null) {
                off = ServiceOfferingHelper.getOffering(Integer.valueOf(offeringId).intValue(), true, false);
            }
            // knowing that offering hasn't be found with tracking id, system
            // will try to find offering by offering name to avoid duplication
            else if (this.disallowDuplicates) {
                off = Offerings.findOffering(prop.getProperty("domain"),
                                             prop.getProperty("offering_name"));
            }
            String statusInXML = prop.getProperty("status");
            if (off == null) {
                // new offering: import unless its status is 0
                if (!"0".equals(statusInXML)) {
                    reader.info("'" + prop.getProperty("offering_name")
                                + "' not found in local db and will be imported as is.");
                    toBeImported = true;
                }
            } else {
                if (off.isRoot()) {
                    if (off.getParentID() != -2) {
                        return true;
                    }
                }

                // Dates use the pattern MM/dd/yyyy HH:mm:ss. A missing file date imports; a file
                // date with no local date, or one not later than the local date, does not.
                Date dateDB = off.getLastModified();
                String strDate = prop.getProperty("date_last_modified");
                Date dateXML = DateTime.stringToWvDate(strDate, "MM/dd/yyyy HH:mm:ss", null);
                if ((dateXML == null) || ((dateDB != null) && (dateXML != null) && (dateXML.greaterThan(dateDB)))) {
                    boolean isIncludeDeleted = reader.getIsIncludeDeleted();
                    boolean isSubscr = false;

                    isSubscr = off.isSubscribed();
                    if (isIncludeDeleted) {
                        if (isSubscr) {
                            if ("0".equals(statusInXML)) {
                                reader.info("-include_incomplete_sub switch provided, hence subscribed,inherited Offerings will be deleted.'"
                                            + off.getOfferingName() + "' will be deleted.");
                            }
                            // offering is subscribed and the status is not '0'
                            else {
                                reader.info("'" + prop.getProperty("offering_name")
                                            + "' found in local db and will be modified.");
                            }

                        } else {
                            if ("0".equals(statusInXML)) {
                                reader.info("'" + prop.getProperty("offering_name")
                                            + "' found in local db and will be deleted.");
                            } else {
                                reader.info("'" + prop.getProperty("offering_name")
                                            + "' found in local db and will be modified.");
                            }
                        }
                        toBeImported = true;
                    } else if (isSubscr) {
                        if ("0".equals(statusInXML)) {
                            reader.info("-include_incomplete_sub switch NOT provided, hence subscribed,inherited Offerings will NOT be deleted.'"
                                        + off.getOfferingName() + "' will not be deleted");
                        } else {
                            reader.info("'" + prop.getProperty("offering_name")
                                        + "' found in local db and will be modified.");
                            toBeImported = true;
                        }
                    } else {
                        if ("0".equals(statusInXML)) {
                            reader.info("'" + prop.getProperty("offering_name")
                                        + "' found in local db and will be deleted.");
                        } else {
                            reader.info("'" + prop.getProperty("offering_name")
                                        + "' found in local db and will be modified.");
                        }
                        toBeImported = true;
                    }

                }
            }
            // if offering not to be imported, then insert contentpack object id
            if (!toBeImported) {
                insertContentPackObjectTrackObject(trackId);
            }
        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan:: isToBeImported()", e);
        }
        return toBeImported;
    }

    /**
     * Check if the Rate Plan is to be imported based on the last modified date
     * present in XML file and the last modified date of that rate plan in the
     * database
     * 
     * @param dbRatePlanObj
     * @param xmlRatePlanProps
     * @throws Exception
     */
    boolean isSOGToBeImported(RatePlan dbRatePlanObj, Properties xmlRatePlanProps) throws Exception {
        if (!this.modifiedOnly) {
            this.reader.info("-modified_only flag is not set, SOG with name '"
                             + xmlRatePlanProps.getProperty("rate_plan_name")
                             + "' will be imported as is without any time stamps checks.");
            return true;
        }
        String statusInXML = xmlRatePlanProps.getProperty("status");
        boolean toBeImported = false;

        if (dbRatePlanObj != null) {
            Date dateDB = dbRatePlanObj.getLastModified();
            String strDate = xmlRatePlanProps.getProperty("date_last_modified");
            Date dateXML = DateTime.stringToWvDate(strDate, "MM/dd/yyyy HH:mm:ss", null);

            if (((dateDB == null) && (!dbRatePlanObj.getRatePlanName().equals("___SYSTEM_COST_ELEMENTS___")))
                || ((dateXML == null) || ((dateDB != null) && (dateXML != null) && (dateXML.greaterThan(dateDB))))
                || ((dbRatePlanObj.getStatus() == 0) && (!"0".equals(statusInXML)))) {
                if ("0".equals(statusInXML)) {
                    reader.info("'" + xmlRatePlanProps.getProperty("rate_plan_name")
                                + "' found in local db and will be deleted.");
                } else {
                    reader.info("'" + xmlRatePlanProps.getProperty("rate_plan_name")
                                + "' found in local db and will be modified.");
                }
                toBeImported = true;
            }
        } else if (!"0".equals(statusInXML)) {
            reader.info("'" + xmlRatePlanProps.getProperty("rate_plan_name")
                        + "' not found in local db and will be imported as is.");
            toBeImported = true;
        }
        return toBeImported;
    }

    /**
     * Deletes the rate plan from DB
     * 
     * @param dbRatePlanObj
     * @param db
     */
    void deleteSOG(RatePlan dbRatePlanObj, IDataSource db) {
        try {
            RatePlanDefinition rpd = dbRatePlanObj.queryRatePlanDefinition();

            int totalRows = rpd.getTotalRows() - 1;
            for (int i = 0; i < rpd.getTotalCols() * totalRows; i++) {
                this.reader.addCount("usm_rate_definition_del");
            }
            dbRatePlanObj.deleteRatePlan(db);
            this.reader.addCount("usm_rate_plan_del");
        } catch (Exception e) {
            this.reader.info("Error deleting the rate plan '" + dbRatePlanObj.getRatePlanName() + "'");
        }
    }

    /**
     * Modify the existing rate plan in DB
     * 
     * @param dbRatePlanObj
     * @param xmlRatePlanProps
     * @param dbNewRatePlanObj
     * @param db
     */
    boolean updateSOG(RatePlan dbRatePlanObj, Properties xmlRatePlanProps, RatePlan dbNewRatePlanObj, IDataSource db)
        throws Exception {
        boolean success = false;
        String status = xmlRatePlanProps.getProperty("status");
        String uuidStr = xmlRatePlanProps.getProperty("trackId");

        try {
            if ("0".equals(status)) {
                deleteSOG(dbRatePlanObj, db);
            } else {
                if ((status != null) && (status.length() != 0)) {
                    if (dbRatePlanObj.getStatus() == 0) {
                        dbRatePlanObj.setCancelled(null);
                    }
                    dbRatePlanObj.setStatus(Integer.parseInt(status));
                }
                ixTypeUtil.populateImportObject(xmlRatePlanProps, dbNewRatePlanObj);
                success = save(db, dbNewRatePlanObj, this.reader, 0, true);

                if (this.objectId == null) {
                    IxExportImportMapping.insertObjectIDTrackID("usm_rate_plan",
                                                                Integer.toString(dbNewRatePlanObj.getRatePlanID()),
                                                                uuidStr, true, dbNewRatePlanObj.getDomain(),
                                                                this.getFlags());
                } else {
                    IxExportImportMapping.updateLastExportedImportDate(false, "usm_rate_plan",
                                                                       this.objectId, uuidStr, this.getFlags());
                }
                this.reader.info("'" + xmlRatePlanProps.getProperty("rate_plan_name")
                                 + "' modified in local db.");
            }
            return success;
        } catch (Exception e) {
            this.reader.info("Error modifying the rate plan '"
                             + xmlRatePlanProps.getProperty("rate_plan_name") + "'");
            throw e;
        }
    }

    /**
     * Creates new rate plan in DB
     * 
     * @param xmlRatePlanProps
     * @param dbNewRatePlanObj
     * @param db
     */
    boolean createSOG(Properties xmlRatePlanProps, RatePlan dbNewRatePlanObj, IDataSource db) throws Exception {
        boolean success = false;
        String uuidStr = xmlRatePlanProps.getProperty("trackId");
        if (xmlRatePlanProps.getProperty("trackId") != null) {
            xmlRatePlanProps.remove("trackId");
        }

        ixTypeUtil.populateImportObject(xmlRatePlanProps, dbNewRatePlanObj);

        // Use the SP business unit if the exported one does not exist in DB
        String domain = dbNewRatePlanObj.getDomain();
        if (!isRatePlanDomainExist(domain)) {
            dbNewRatePlanObj.setDomain(getSPDomain());
        }
        if (xmlRatePlanProps.getProperty("date_last_modified") == null) {
            TimeZone tzGMT = CADate.GMT;
            CADate currentSystemTime = new CADate(tzGMT);
            Date wvDateLastModified = currentSystemTime.toWvDateAndGMT();
            dbNewRatePlanObj.put("date_last_modified", wvDateLastModified);
        }
        success = save(db, dbNewRatePlanObj, this.reader, 0);

        if (this.objectId == null) {
            IxExportImportMapping.insertObjectIDTrackID("usm_rate_plan",
                                                        Integer.toString(dbNewRatePlanObj.getRatePlanID()), uuidStr,
                                                        true, dbNewRatePlanObj.getDomain(), this.getFlags());
        } else {
            IxExportImportMapping.updateLastExportedImportDate(false, "usm_rate_plan",
                                                               this.objectId, uuidStr, this.getFlags());
        }
        return success;
    }

    private void importFeaturedOffering(Properties data, IDataSource db, ixReader reader, Offerings offering)
        throws Exception {
        if (Integer.valueOf((String) data.get("selection_type")).intValue() == 2) {
            int featuredOffrID = this.importedOffIdMap.get(Integer.valueOf((String) data.get("offering_id"))).intValue();
            Integer featuredInOffrID = this.importedOffIdMap.get(Integer.valueOf((String) data.get("featured-in")));
            if (featuredInOffrID == null) {
                log.warn("Featured offering not found, setting the featured offering to the root offering of the target domain.");
                featuredInOffrID = Integer.valueOf(ServiceOfferingHelper.getRootOffering(offering.getDomain()).getOfferingID());
            }
            int featureType = data.containsKey("featured-type") ? Integer.valueOf((String) data.get("featured-type")).intValue()
                                                                : 0;
            featureType = ((featureType == 0) || (featureType == 1)) ? featureType : 0;
            Iterator<IDataObject> obj = db.executeQuery("select * from usm_featured_offering where featured_offering_id=? and featured_in_offering_id= ? ",
                                                        new Object[] { Integer.valueOf(featuredOffrID), featuredInOffrID });
            if (!obj.hasNext()) {
                DBObject dbo = new DBObject("usm_featured_offering");
                dbo.put("featured_offering_id", Integer.valueOf(featuredOffrID));
                dbo.put("featured_in_offering_id", Integer.valueOf(featuredInOffrID.intValue()));
                dbo.put("feature_type", Integer.valueOf(featureType));
                db.save(dbo);
                db.commit();
            }
        }
    }

    /**
     * Stamps the current GMT time. A root whose name starts with 'Catalog:' loses its first nine
     * characters, so 'Catalog: Main' becomes 'Main'.
     */
    private void setCurrentTimeStamp(Offerings offering) {
        TimeZone tzGMT = CADate.GMT;
        CADate currentSystemTime = new CADate(tzGMT);
        Date wvDateLastModified = currentSystemTime.toWvDateAndGMT();
        offering.put("date_last_modified", wvDateLastModified);
        String offName = offering.getOfferingName();
        if ((offName.startsWith("Catalog:")) && (offering.isRoot())) {
            offering.setOfferingName(offName.substring(9));
        }
    }

    /**
     * Processes the first offering import i.e sets parent id
     * 
     * @param data
     * @param offering
     * @param existsInDB
     * @param uuidStr
     * @return
     * @throws Exception
     */
    private boolean processFirstOfferingImport(Properties data, Offerings offering, boolean existsInDB, String uuidStr)
        throws Exception {
        boolean saveSuccess = false;
        String offeringAclPermissions = null;
        String oldOfferingId = data.getProperty("offering_id");

        saveSuccess = importFirstOffering(offering, data, this.reader, existsInDB);

        String newOfferingId = offering.getString("offering_id");

        if (this.objectId == null) {
            if (!"".equals(newOfferingId)) {
                IxExportImportMapping.insertObjectIDTrackID("usm_offering", newOfferingId, uuidStr, true,
                                                            offering.getDomain(), this.getFlags());
                this.report.getAddDetailReport().add(buildObjInfo(String.valueOf(offering.getOfferingID()),
                                                                  offering.getOfferingName(), OFFERING_ELEMENT_NAME,
                                                                  SOG_LIST_ELEMENT_NAME, new ArrayList<>()));
            }
        } else {
            IxExportImportMapping.updateLastExportedImportDate(false, "usm_offering", this.objectId, uuidStr,
                                                               this.getFlags());
            this.report.getModDetailReport().add(buildObjInfo(String.valueOf(offering.getOfferingID()),
                                                              offering.getOfferingName(), OFFERING_ELEMENT_NAME,
                                                              SOG_LIST_ELEMENT_NAME, new ArrayList<>()));
        }
        if (this.reader.getIsPermissions()) {
            // offering_acl loses its first and last character; when it is absent, an empty string
            // is applied.
            if (data.keySet().contains("offering_acl")) {
                offeringAclPermissions = data.getProperty("offering_acl").substring(1,
                                                                                    data.getProperty("offering_acl").length() - 1);
            } else {
                offeringAclPermissions = "";
            }

            if (offeringAclPermissions != null) {
                offering.setPermission(offeringAclPermissions, false);
            }
        }
        // The old id maps to the new id when one was saved, or to the root remembered for a dummy
        // parent, which is then cleared.
        if (this.mParentId == -1) {
            if (!Util.isEmpty(newOfferingId) && !this.importedOffIdMap.containsKey(Integer.valueOf(oldOfferingId))) {
                this.importedOffIdMap.put(Integer.valueOf(oldOfferingId), Integer.valueOf(newOfferingId));
            }
        } else {
            if (!this.importedOffIdMap.containsKey(Integer.valueOf(oldOfferingId))) {
                this.importedOffIdMap.put(Integer.valueOf(oldOfferingId), Integer.valueOf(this.mParentId));
            }
            this.mParentId = -1;
        }

        // Cleared so every later offering of the run goes through processOfferingImport.
        this.firstOffering = false;
        return saveSuccess;
    }

    /**
     * Processes offering import i.e sets every offering to their respective new
     * parents and new base, top base offerings
     * 
     * @param db
     * @param data
     * @param offering
     * @param existsInDB
     * @param uuidStr
     * @return
     * @throws Exception
     */
    private boolean processOfferingImport(IDataSource db, Properties data, Offerings offering, boolean existsInDB,
                                          String uuidStr) throws Exception {
        boolean saveSuccess;
        String offeringAclPermissions = null;
        String oldOfferingId = data.getProperty("offering_id");

        setParentBaseTopBaseId(data, offering, this.reader);
        saveSuccess = save(db, offering, this.reader, 0, existsInDB);
        if (this.objectId == null) {
            IxExportImportMapping.insertObjectIDTrackID("usm_offering", Integer.toString(offering.getOfferingID()),
                                                        uuidStr, true, offering.getDomain(), this.getFlags());
            this.report.getAddDetailReport().add(buildObjInfo(String.valueOf(offering.getOfferingID()),
                                                              offering.getOfferingName(), OFFERING_ELEMENT_NAME,
                                                              SOG_LIST_ELEMENT_NAME, new ArrayList<>()));
        } else {
            IxExportImportMapping.updateLastExportedImportDate(false, "usm_offering", this.objectId, uuidStr,
                                                               this.getFlags());
            insertContentPackObjectTrackObject(uuidStr);
            this.report.getModDetailReport().add(buildObjInfo(String.valueOf(offering.getOfferingID()),
                                                              offering.getOfferingName(), OFFERING_ELEMENT_NAME,
                                                              SOG_LIST_ELEMENT_NAME, new ArrayList<>()));
        }

        if (this.reader.getIsPermissions()) {
            // offering_acl loses its first and last character; when it is absent, an empty string
            // is applied.
            if (data.keySet().contains("offering_acl")) {
                offeringAclPermissions = data.getProperty("offering_acl").substring(1,
                                                                                    data.getProperty("offering_acl").length() - 1);
            } else {
                offeringAclPermissions = "";
            }

            if (offeringAclPermissions != null) {
                offering.setPermission(offeringAclPermissions, false);
            }

        }
        if (!this.importedOffIdMap.containsKey(Integer.valueOf(oldOfferingId))) {
            this.importedOffIdMap.put(Integer.valueOf(oldOfferingId), offering.getInteger("offering_id"));
        }
        String baseId = data.getProperty("base_offering");
        if (!Util.isEmpty(baseId) && !"-1".equals(baseId)) {
            if (!this.importedOffIdMap.containsKey(Integer.valueOf(baseId))) {
                this.importedOffSetBaseMap.put(Integer.valueOf(offering.getOfferingID()), Integer.valueOf(baseId));
            }
        }
        String topBaseId = data.getProperty("top_base_offering");
        if (!Util.isEmpty(topBaseId) && !"-1".equals(topBaseId)) {
            if (!this.importedOffIdMap.containsKey(Integer.valueOf(topBaseId))) {
                this.importedOffSetTopBaseMap.put(Integer.valueOf(offering.getOfferingID()), Integer.valueOf(topBaseId));
            }

        }
        return saveSuccess;
    }

    /**
     * Imports offering associations objects like CI Mapping, Request SLA and
     * Service Hour
     * 
     * @param offering
     * @param ciEnum
     * @param requestSLAEnum
     * @param serviceHourEnum
     * @throws Exception
     */
    private void importOfferingAssociatedObjects(Offerings offering, Enumeration ciEnum, Enumeration requestSLAEnum,
                                                 Enumeration serviceHourEnum) throws Exception {
        if (this.reader.getIsIncludeCmdbCi()) {
            if (ciEnum != null) {
                importCIMapping(ciEnum, offering);
                ciEnum = null;
            }
        }

        if (this.reader.includeRequestSLA()) {
            ixRequestSLAUtil.importRequestSLA(requestSLAEnum, offering, this.slaDefDao, this.getFlags());
            requestSLAEnum = null;
        }
        if (this.reader.includeServiceHour()) {
            ixRequestSLAUtil.importServiceHour(serviceHourEnum, offering, offering.getDomain(), this.getFlags());
            serviceHourEnum = null;
        }
    }

    /**
     * Returns the root offering of the offering's business unit, created when missing; a negative
     * root id is logged and raised as PARENT_OFFERING_NOT_EXIST.
     */
    private int getDefaultOfferingParentId(Offerings offering) throws Exception {
        Offerings root = ServiceOfferingHelper.getRootOffering(offering.getDomain());
        if (root == null) {
            root = ServiceOfferingHelper.createRootOffering(offering.getDomain());
        }
        int parentId = root.getOfferingID();
        if (parentId < 0) {
            IXException ex = new IXException(IXEnum.PARENT_OFFERING_NOT_EXIST);
            log.error(ex.getMessage());
            throw ex;
        }

        return parentId;
    }

    /**
     * Resolves links by tracking id: the parent in the offering's domain, and the base and top
     * base in base_domain and top_base_domain. An unresolved parent falls back to the business
     * unit root. An unresolved base or top base is parked as trackId:domain -> trackId:domain for
     * the end of the import, but only when base_trackId is present; without base_trackId, the
     * offering's base and top base are left as they are.
     */
    private void setParentBaseTopBaseIdWithTracking(Properties data, Offerings offering, ixReader reader) throws Exception {
        int newParentId = -1;
        int newBaseId = -1;
        int newTopBaseId = -1;
        String newBaseIdStr = "";
        String newTopBaseIdStr = "";
        boolean isOfferingInherited = false;

        String newParentIdStr = IxExportImportMapping.getObjectIdByStringUUID("usm_offering",
                                                                              data.getProperty("parent_trackId"),
                                                                              offering.getDomain());
        if (newParentIdStr != null) {
            newParentId = Integer.parseInt(newParentIdStr);
        }
        if (data.getProperty("base_trackId") != null) {
            newBaseIdStr = IxExportImportMapping.getObjectIdByStringUUID("usm_offering",
                                                                         data.getProperty("base_trackId"),
                                                                         data.getProperty("base_domain"));
            if (newBaseIdStr != null) {
                newBaseId = Integer.parseInt(newBaseIdStr);
            }
            isOfferingInherited = true;
        }
        if (data.getProperty("top_base_trackId") != null) {
            newTopBaseIdStr = IxExportImportMapping.getObjectIdByStringUUID("usm_offering",
                                                                            data.getProperty("top_base_trackId"),
                                                                            data.getProperty("top_base_domain"));
            if (newTopBaseIdStr != null) {
                newTopBaseId = Integer.parseInt(newTopBaseIdStr);
            }
        }
        if (newParentId != -1) {
            offering.setParentID(newParentId);
        } else {
            offering.setParentID(getDefaultOfferingParentId(offering));
        }

        if (newBaseId != -1) {
            offering.setBaseOfferingID(newBaseId);
        } else {
            if (isOfferingInherited) {
                this.offeringBaseTrackIDMap.put(data.getProperty("trackId") + ":"
                                                + offering.getDomain(), data.getProperty("base_trackId")
                                                                        + ":"
                                                                        + data.getProperty("base_domain"));
            }
        }

        if (newTopBaseId != -1) {
            offering.setTopBaseOfferingID(newTopBaseId);
        } else {
            if (isOfferingInherited) {
                this.offeringTopBaseTrackIDMap.put(data.getProperty("trackId") + ":"
                                                   + offering.getDomain(), data.getProperty("top_base_trackId")
                                                                           + ":"
                                                                           + data.getProperty("top_base_domain"));
            }
        }
    }

    /**
     * Returns the leaf offerings whose names appear in a comma-separated list, in id order. On an
     * error it logs, rolls the connection back and returns null.
     */
    private Iterator<IDataObject> getLeafOfferingByName(String name, IDataSource db) throws Exception {
        Iterator<IDataObject> offerItr = null;

        try {
            offerItr = db.executeQuery(SELECT_LEAF_OFFERING_BY_NAME + Util.buildInQuery(name.split(",")) + ORDER_BY_CLAUSE,
                                       name.split(","));
        } catch (Exception ex) {
            log.error("Error in ixOfferingRatePlan::getOfferingByName()", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return offerItr;
    }

    /**
     * Works like getLeafOfferingByName without the leaf filter, so folders and offerings both
     * match.
     */
    private Iterator<IDataObject> getOfferingByFolderName(String name, IDataSource db) throws Exception {
        Iterator<IDataObject> offerItr = null;

        try {
            offerItr = db.executeQuery(SELECT_OFFERING_BY_FOLDER_NAME + Util.buildInQuery(name.split(",")) + ORDER_BY_CLAUSE,
                                       name.split(","));
        } catch (Exception ex) {
            log.error("Error in ixOfferingRatePlan::getOfferingByName()", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return offerItr;
    }

    /**
     * Returns the offerings or folders (chosen by isLeaf) in one domain that match a
     * comma-separated name list; the parameters follow the order of
     * SELECT_OFFERING_BY_NAME_BY_DOMAIN.
     */
    private Iterator<IDataObject> getOfferingByNameAndDomain(String name, String domain, boolean isLeaf, IDataSource db)
        throws Exception {
        Iterator<IDataObject> offerItr = null;

        try {
            int leafValue = isLeaf ? 1 : 0;
            List<String> params = new ArrayList();
            params.add(String.valueOf(leafValue));
            params.add(domain);
            String[] offeringNames = name.split(",");

            for (int i = 0; i < offeringNames.length; ++i) {
                params.add(offeringNames[i]);
            }
            offerItr = db.executeQuery(SELECT_OFFERING_BY_NAME_BY_DOMAIN + Util.buildInQuery(offeringNames) + ORDER_BY_CLAUSE,
                                       params);
        } catch (Exception ex) {
            log.error("Error in ixOfferingRatePlan::getOfferingByNameAndDomain()", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return offerItr;
    }

    /**
     * Returns the id of the lowest-id offering or folder with this exact name in the domain, or -1
     * when none matches or the query fails.
     */
    private int getOfferingIDOrFolderIDByName(String name, String domain, IDataSource db) throws Exception {
        Iterator<IDataObject> offerItr = null;
        int offId = -1;

        try {
            offerItr = db.executeQuery("select offering_id from usm_offering where offering_name = ? and domain = ? order by offering_id ",
                                       Arrays.asList(new String[] { name, domain }));
            if (offerItr.hasNext()) {
                offId = offerItr.next().getInteger("offering_id", -1);
            }
        } catch (Exception ex) {
            log.error("Error in ixOfferingRatePlan::getOfferingByName()", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return offId;
    }

    /**
     * Appends exportTagName and the identity vectors of off to offeringProps; nothing is added
     * when the identity info cannot be built.
     */
    private void exportParentOrInheritOfferingInfo(Offerings off, String exportTagName, Vector[] offeringProps)
        throws Exception {
        Vector[] extraInfo = getExportRelatedOfferingInfo(off);
        if (extraInfo != null) {
            offeringProps[0].addElement(exportTagName);
            offeringProps[1].addElement(extraInfo);
        }
    }

    /**
     * Writes one offering record. For an inherited offering, its top base and base are written
     * first through recursion, once each as a base thanks to exportedInheritParentsOfferingIds,
     * and are then referenced by topBaseOfferingInfo and baseOfferingInfo tags. In
     * argOfferingOption mode the offering carries parentInfo. Otherwise a start node is written
     * like a root, with parentInfo and no nested content, and any other offering is written with
     * its rate plans and children.
     */
    private void exportOfferingToWriter(IDataSource db, Offerings off, Vector[] parentVec, boolean NO_USE_FOLDER,
                                        boolean isStartNode, HashMap<Integer, Integer> exportedInheritParentsOfferingIds)
        throws Exception {
        if (this.argOfferingOption) {
            Vector[] pOffering = exportOfferingAndRatePlan(db, off);
            Offerings parentOffering = off.getParentOffering();
            if (parentOffering != null) {
                exportParentOrInheritOfferingInfo(parentOffering, "parentInfo", pOffering);
            }

            if (off.isInherited()) {
                int topBaseOffId = off.getTopBaseOfferingID();
                if (topBaseOffId != -1) {
                    Offerings topBaseOffering = (Offerings) db.getObject("usm_offering", topBaseOffId);
                    if (!exportedInheritParentsOfferingIds.containsKey(Integer.valueOf(topBaseOffId))) {
                        exportOfferingToWriter(db, topBaseOffering, parentVec, NO_USE_FOLDER, isStartNode,
                                               exportedInheritParentsOfferingIds);
                        exportedInheritParentsOfferingIds.put(Integer.valueOf(topBaseOffId), null);
                    }
                    exportParentOrInheritOfferingInfo(topBaseOffering, "topBaseOfferingInfo", pOffering);
                }
                int baseOffId = off.getBaseOfferingID();
                if (baseOffId != -1) {
                    Offerings baseOffering = (Offerings) db.getObject("usm_offering", baseOffId);
                    if (!exportedInheritParentsOfferingIds.containsKey(Integer.valueOf(baseOffId))) {
                        exportOfferingToWriter(db, baseOffering, parentVec, NO_USE_FOLDER, isStartNode,
                                               exportedInheritParentsOfferingIds);
                        exportedInheritParentsOfferingIds.put(Integer.valueOf(baseOffId), null);
                    }
                    exportParentOrInheritOfferingInfo(baseOffering, "baseOfferingInfo", pOffering);
                }
            }

            appendL10nStringsToObject(1, pOffering, off.getOfferingID());
            this.writer.put(pOffering[0], pOffering[1]);
            this.writer.export("offering");
            addOfferingToExportReport(pOffering);
        } else {
            Vector[] nodes = null;
            if (isStartNode) {
                nodes = exportRootOffering(off);
                Offerings parentOffering = off.getParentOffering();
                if (parentOffering != null) {
                    exportParentOrInheritOfferingInfo(parentOffering, "parentInfo", nodes);
                }

            } else {
                nodes = exportOfferingAndRatePlan(db, off);
            }
            if (off.isInherited()) {
                int topBaseOffId = off.getTopBaseOfferingID();
                if (topBaseOffId != -1) {
                    Offerings topBaseOffering = (Offerings) db.getObject("usm_offering", topBaseOffId);
                    if (!exportedInheritParentsOfferingIds.containsKey(Integer.valueOf(topBaseOffId))) {
                        exportOfferingToWriter(db, topBaseOffering, parentVec, NO_USE_FOLDER, isStartNode,
                                               exportedInheritParentsOfferingIds);
                        exportedInheritParentsOfferingIds.put(Integer.valueOf(topBaseOffId), null);
                    }
                    exportParentOrInheritOfferingInfo(topBaseOffering, "topBaseOfferingInfo", nodes);
                }

                int baseOffId = off.getBaseOfferingID();
                if (baseOffId != -1) {
                    Offerings baseOffering = (Offerings) db.getObject("usm_offering", baseOffId);
                    if (!exportedInheritParentsOfferingIds.containsKey(Integer.valueOf(baseOffId))) {
                        exportOfferingToWriter(db, baseOffering, parentVec, NO_USE_FOLDER, isStartNode,
                                               exportedInheritParentsOfferingIds);
                        exportedInheritParentsOfferingIds.put(Integer.valueOf(baseOffId), null);
                    }
                    exportParentOrInheritOfferingInfo(baseOffering, "baseOfferingInfo", nodes);
                }
            }

            appendL10nStringsToObject(1, nodes, off.getOfferingID());
            this.writer.put(nodes[0], nodes[1]);
            this.writer.export("offering");
            addOfferingToExportReport(nodes);
        }
    }

    /**
     * Export Method
     */
    @Override
    public IXUtilReport exportFile(Map props) throws IXException {
        IDataSource db = null;
        try {
            log.info("Starting Service Offering Export.");
            if (!props.containsKey("extract_translation")) {
                this.initializeExportEnv(new ixWriter());
                log.debug("Initialized Service Offering Export Environment.");
                this.ratePlanMap = new HashMap();
                this.itemMap = new HashMap(64);
                this.writer.checkInstalled("Billing");
                db = BillingManager.getBillingDB();
                if (this.includeForms == null) {
                    this.includeForms = Boolean.valueOf(false);
                }

                // includeApplicationMetrics and a new LocalizationUtil must be set before
                // validateProps, which prepares translations through l10nUtil.
                this.includeApplicationMetrics = props.containsKey("include_application_metric");
                this.l10nUtil = new LocalizationUtil();
                Iterator offerItr = validateProps(db, props);
                this.exportMainOfferings(offerItr);
                // When ix.getExportRecord returns a record, it stores the writer's count.
                DBObject exportObj = ix.getExportRecord(props);

                if (exportObj != null) {
                    log.debug("Create export record.");
                    exportObj.put("num_records", this.writer.getCount());
                    db.save(exportObj);
                }
                db.commit();
            }

        } catch (IXException ixex) {
            if (this.writer != null) {
                this.writer.release();
                if (this.writer.deleteOutputFile()) {
                    log.info("Following output file is deleted: " + this.writer.getOutputFile().getPath());
                }
            }
            if (db != null) {
                db.rollback();
            }
            throw ixex;
        } catch (Exception ex) {
            this.writer.critical("Error exporting offerings:", ex);
            if (db != null) {
                db.rollback();
            }
            return null;
        } finally {
            if (this.writer != null) {
                this.writer.release();
            }
            // Without a writer, the file comes from the -f option.
            File outputFile = getOutputFile(props);
            if ((props.containsKey("include_translation") || (props.containsKey("extract_translation")))
                && (outputFile != null)) {
                try {
                    this.l10nUtil = new LocalizationUtil();
                    File f = new File(outputFile.getAbsolutePath());
                    this.l10nUtil.writeDefaultStringsToFile(f);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Without a writer there are no counts to log or report.
        if (this.writer == null) {
            return this.report;
        }
        log.info("Exported offerings (this includes root offering, any folders and offerings): "
                 + this.writer.getCount("usm_offering"));
        log.info("Exported rate plan: " + this.writer.getCount("usm_rate_plan"));
        log.info("Exported rate item: " + this.writer.getCount("usm_rate_definition"));
        log.info("Exported rateplan_inheritance: " + this.writer.getCount("usm_rateplan_inheritance"));
        generateReport(this.writer);

        return this.report;
    }

    /**
     * Returns the writer's output file when a writer exists. Otherwise it uses the -f file, tried
     * again relative to ix.getFileLocation() and required to be readable. Any failure is raised as
     * CANNOT_READ_FILE.
     */
    private File getOutputFile(Map props) throws IXException {
        File outputFile = null;
        try {
            if (this.writer != null) {
                outputFile = this.writer.getOutputFile();
            } else {
                String fileName = "";
                String file = (String) props.get("f");
                if (!Util.isEmpty(file)) {
                    File in = new File(file);
                    if (!in.exists()) {
                        in = new File(ix.getFileLocation(), file);
                    }
                    if (!in.canRead()) {
                        IXException ex = new IXException(IXEnum.CANNOT_READ_FILE);
                        ix.out.println(ex.getMessage() + " '" + file + "'");
                        throw ex;
                    }
                    fileName = in.getCanonicalPath();
                }
                if (fileName == null) {
                    throw new Exception("Please provide the file name with flag -f");
                }
                outputFile = new File(fileName);
            }
            return outputFile;
        } catch (Exception e) {
            throw new IXException(IXEnum.CANNOT_READ_FILE);
        }
    }

    /**
     * Chooses the root offerings to export. Offering names select leaf offerings, in the given
     * domain if one is set, and turn on argOfferingOption. Folder names are first checked one by
     * one, with the first unknown name raising an error at once, and then fetched together. With
     * neither option, top-level offerings (parent_id -1) whose status is not 0 are taken,
     * optionally from one domain, and noUseFolder is set. An empty result raises the mode's own
     * error, or a generic one.
     */
    private Iterator validateProps(IDataSource db, Map props) throws Exception {
        String folder = Util.trimTokensInString((String) props.get("folder"), ",");
        String offeringName = Util.trimTokensInString((String) props.get("offering"), ",");
        db.getQueryExpr((Date) props.get("date_last_modified"));
        String domain = (String) props.get("domain");
        IXEnum exceptionEnum = null;
        Iterator offerItr = null;

        if (!Util.isEmpty(offeringName)) {
            if (!Util.isEmpty(domain)) {
                offerItr = getOfferingByNameAndDomain(offeringName, domain, true, db);
                if ((offerItr != null) && (!offerItr.hasNext())) {
                    exceptionEnum = IXEnum.SERVICE_INVALID_OFFERINGS_BU_INPUT_TRY_AGAIN;
                }
            } else {
                offerItr = getLeafOfferingByName(offeringName, db);
                if ((offerItr != null) && (!offerItr.hasNext())) {
                    exceptionEnum = IXEnum.SERVICE_INVALID_OFFERINGS_TRY_AGAIN;
                }
            }
            // PrepareForL10nInfo uses up the iterator and returns a fresh one over the same
            // offerings.
            offerItr = PrepareForL10nInfo(null, offerItr, false);
            this.argOfferingOption = true;
        } else if (!Util.isEmpty(folder)) {

            if (!Util.isEmpty(domain)) {
                String[] folders = folder.split(",");

                for (String folderName : folders) {
                    offerItr = getOfferingByNameAndDomain(folderName, domain, false, db);
                    if ((offerItr != null) && (!offerItr.hasNext())) {
                        throw new IXException(IXEnum.SERVICE_INVALID_FOLDERS_BU_INPUT_TRY_AGAIN);
                    }
                }

                offerItr = getOfferingByNameAndDomain(folder, domain, false, db);
                if ((offerItr != null) && (!offerItr.hasNext())) {
                    exceptionEnum = IXEnum.SERVICE_INVALID_FOLDERS_BU_INPUT_TRY_AGAIN;
                }
            } else {
                String[] folders = folder.split(",");
                for (String folderName : folders) {
                    offerItr = getOfferingByFolderName(folderName, db);
                    if ((offerItr != null) && (!offerItr.hasNext())) {
                        throw new IXException(IXEnum.SERVICE_INVALID_FOLDERS_TRY_AGAIN);
                    }
                }
                offerItr = getOfferingByFolderName(folder, db);
                if ((offerItr != null) && (!offerItr.hasNext())) {
                    exceptionEnum = IXEnum.SERVICE_INVALID_FOLDERS_TRY_AGAIN;
                }
            }
            offerItr = PrepareForL10nInfo(null, offerItr, true);
        } else {
            StringBuffer sql = new StringBuffer("parent_id= -1 AND status !=").append(0);
            if (!Util.isEmpty(domain)) {
                // escape quotes so the business unit cannot alter the query
                sql.append(" AND domain = '").append(domain.replace("'", "''")).append("'");
            }
            offerItr = db.queryObjects("usm_offering", sql.toString());
            this.noUseFolder = true;
            // Here translation data is prepared by domain and the query iterator is kept as it is.
            PrepareForL10nInfo(domain, null, false);
        }
        if ((offerItr != null) && (!offerItr.hasNext())) {
            IXException ixex;
            if (exceptionEnum != null) {
                ixex = new IXException(exceptionEnum);
            } else
                ixex = new IXException(IXEnum.SERVICE_NO_OFFERINGS_FOLDERS_FOUND_GIVEN_PARAMS);
            throw ixex;
        }
        return offerItr;
    }

    /**
     * Exports the minimal set of information related to an offering which is
     * required to identify it.
     * 
     * @param off offering object
     * @return the minimal set of information related to an offering which is
     *         required to identify it.
     * @throws Exception
     */
    private Vector[] getExportRelatedOfferingInfo(Offerings off) throws Exception {
        Vector field = null;
        Vector value = null;
        Vector[] vec = null;

        try {
            field = new Vector();
            value = new Vector();
            field.addElement("offering_name");
            field.addElement("domain");
            field.addElement("offering_id");
            value.addElement(off.getOfferingName());
            value.addElement(off.getDomain());
            value.addElement(Integer.toString(off.getOfferingID()));

            String offeringTrackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                                             Integer.toString(off.getOfferingID()),
                                                                             off.getDomain(), true, this.getFlags());
            if (!offeringTrackUUID.isEmpty()) {
                addFieldValue(field, value, "trackId", offeringTrackUUID);
            }

            vec = new Vector[2];
            vec[0] = field;
            vec[1] = value;

        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan:: getExportRelatedOfferingInfo()", e);
        }
        return vec;
    }

    /**
     * It exports the minimal set of information related to a base object
     * (RatePlan and RateItem) which is required to identify it.
     * 
     * @param type rate plan, rate item
     * @param objId - object id of the base object
     * @param domainId
     * @return the minimal set of information related to the object which is
     *         required to identify it.
     * @throws Exception
     */
    private Vector[] getExportRelatedBaseObjInfo(int type, int objId, String domainId) throws Exception {
        String objFieldName = null;
        String objName = null;
        switch (type) {
        case 3:
            objFieldName = "rate_plan_id";
            objName = "usm_rate_plan";
            break;
        case 4:
            objFieldName = "item_id";
            objName = "usm_rate_definition";
            break;
        default:
        }

        Vector field = null;
        Vector value = null;
        Vector[] vec = null;

        try {
            field = new Vector();
            value = new Vector();
            field.addElement(objFieldName);
            value.addElement(Integer.toString(objId));
            field.addElement("domain");
            value.addElement(domainId);

            String objTrackId = IxExportImportMapping.getTrackingUUID(objName, Integer.toString(objId), domainId, true,
                                                                      this.getFlags());
            field.addElement("trackId");
            value.addElement(objTrackId);

            vec = new Vector[2];
            vec[0] = field;
            vec[1] = value;

        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan:: getExportRelatedBaseObjInfo()", e);
        }
        return vec;
    }

    /**
     * Exports offering and its attributes.
     * 
     * @param db
     * @param offering
     * @return
     * @throws Exception
     */
    private Vector[] exportOfferingAndRatePlan(IDataSource db, Offerings offering) throws Exception {
        String offerName = "offering";

        Vector fields = offering.fieldsAsVector();
        Vector values = offering.valuesAsVector();
        log.trace("Exporting Offering with offering name : " + offering.getOfferingName());
        setOfferingTrackingIDDetails(fields, values, "usm_offering", offering, true);
        Vector[] xml = new Vector[2];
        xml[0] = fields;
        xml[1] = values;

        this.foh.exportObjects(db, offering.getOfferingID(), xml);

        IDataObject offeringDataObject = (IDataObject) offering;
        int offId = offering.getOfferingID();
        this.writer.info("a_offering_id = " + offId);

        // ACL policies are fetched on the first call only and reused from allPoliciesLst
        // afterwards.
        if ((this.includePermissions) && (this.count < 1)) {
            this.allPoliciesLst = retrieveACLPloclicies(null, null);
            this.count++;
        }
        if (offering.isLeaf()) {
            if ((this.includeCmdbCi != null) && (this.includeCmdbCi.booleanValue()))
                exportCIMapping(fields, values, offId);
            if (this.includePermissions) {
                exportPermissions(fields, values, offeringDataObject, null, this.allPoliciesLst);
            }
            if ((this.includeServiceHour != null) && (this.includeServiceHour.booleanValue()))
                ixRequestSLAUtil.exportServiceHour(fields, values, offering.getOfferingID(), offering.getDomain(),
                                                   this.getFlags());
            IDataSource billingDb = BillingManager.getBillingDB();
            exportRatePlans(billingDb, fields, values, offering);
            if ((this.includeRequestSLA != null) && (this.includeRequestSLA.booleanValue()))
                ixRequestSLAUtil.exportRequestSLA(fields, values, offering.getOfferingID(), offering.getDomain(),
                                                  this.getFlags());
        } else if (!this.argOfferingOption) {
            Iterator iter = offering.queryChildrenOfferings(false, true, this.lastModifiedDate, false);
            while (iter.hasNext()) {
                Offerings childOffer = (Offerings) iter.next();
                Vector[] child = exportOfferingAndRatePlan(db, childOffer);
                fields.addElement(offerName);
                values.addElement(child);
            }
        }
        this.writer.addCount("usm_offering");

        return xml;
    }

    /**
     * Adds trackId, parent_trackId when there is a parent, the base and top base tracking ids with
     * their domains when the offering is inherited, and path_trackId. Import uses parent_trackId
     * to choose placement by tracking id.
     */
    private void setOfferingTrackingIDDetails(Vector fields, Vector values, String tyOffering, Offerings offering,
                                              boolean b) throws Exception {
        String trackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                                 Integer.toString(offering.getOfferingID()),
                                                                 offering.getDomain(), true, this.getFlags());

        addFieldValue(fields, values, "trackId", trackUUID);
        log.trace("Adding tracking id to the offering. Offering ID: " + offering.getOfferingID()
                  + ". Offering Name : " + offering.getOfferingName() + ". tracking id : " + trackUUID);
        if (offering.getParentOffering() != null) {
            String parentTrackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                                           Integer.toString(offering.getParentID()),
                                                                           offering.getParentOffering().getDomain(),
                                                                           true, this.getFlags());

            addFieldValue(fields, values, "parent_trackId", parentTrackUUID);
        }
        if (offering.isInherited()) {
            if (offering.getBaseOffering() != null) {
                String baseTrackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                                             Integer.toString(offering.getBaseOfferingID()),
                                                                             offering.getBaseOffering().getDomain(),
                                                                             true, this.getFlags());

                addFieldValue(fields, values, "base_trackId", baseTrackUUID);
                addFieldValue(fields, values, "base_domain",
                              offering.getBaseOffering().getDomain());
            }
            if (offering.getTopBaseOffering() != null) {
                String topBaseTrackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                                                Integer.toString(offering.getTopBaseOfferingID()),
                                                                                offering.getTopBaseOffering().getDomain(),
                                                                                true, this.getFlags());

                addFieldValue(fields, values, "top_base_trackId", topBaseTrackUUID);
                addFieldValue(fields, values, "top_base_domain",
                              offering.getTopBaseOffering().getDomain());
            }
        }
        setPathTrackId(fields, values, offering);
    }

    /**
     * Adds the item's trackId, its base item's trackId, the plan's trackId and the offering's
     * trackId; the tracking ids of the item and its base are looked up in the plan's domain.
     */
    private void setServiceOptionTrackingIDDetails(Vector fields, Vector values, String serviceOptionTable,
                                                   Offerings offering, RatePlan ratePlan, RateItem rateItem, boolean b)
        throws Exception {
        String trackUUID = IxExportImportMapping.getTrackingUUID("usm_rate_definition",
                                                                 Integer.toString(rateItem.getItemID()),
                                                                 ratePlan.getDomain(), true, this.getFlags());
        addFieldValue(fields, values, "trackId", trackUUID);
        if ((rateItem.getBaseRateItem() != null) && (ratePlan != null)) {

            String baseTrackUUID = IxExportImportMapping.getTrackingUUID("usm_rate_definition",
                                                                         Integer.toString(rateItem.getBaseRateItem().getItemID()),
                                                                         ratePlan.getDomain(), true, this.getFlags());
            addFieldValue(fields, values, "base_trackId", baseTrackUUID);
        }
        if (ratePlan != null) {

            String rpTrackUUID = IxExportImportMapping.getTrackingUUID("usm_rate_plan",
                                                                       Integer.toString(ratePlan.getRatePlanID()),
                                                                       ratePlan.getDomain(), true, this.getFlags());
            addFieldValue(fields, values, "rate_plan_trackId", rpTrackUUID);
        }
        if (offering != null) {

            String offTrackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                                        Integer.toString(offering.getOfferingID()),
                                                                        offering.getDomain(), true, this.getFlags());
            addFieldValue(fields, values, "offering_trackId", offTrackUUID);
        }
    }

    @SuppressWarnings("unchecked")
    private void addFieldValue(Vector fields, Vector values, String fieldName, String fieldValue) {
        fields.addElement(fieldName);
        values.addElement(fieldValue);
    }

    @SuppressWarnings("unchecked")
    private void setPathTrackId(Vector fields, Vector values, Offerings offering) throws Exception {
        String path = offering.getPath();
        String[] ids = path.split("/");
        StringBuffer pathTrackId = new StringBuffer();

        String domain = offering.getDomain();
        for (String id : ids) {
            pathTrackId.append(IxExportImportMapping.getTrackingUUID("usm_offering", id, domain, true,
                                                                     this.getFlags()));
            pathTrackId.append("/");
        }
        addFieldValue(fields, values, "path_trackId", pathTrackId.toString());
    }

    /**
     * Exports root offering & DB attributes
     * 
     * @param offering
     * @return
     * @throws Exception
     */
    private Vector[] exportRootOffering(Offerings offering) throws Exception {

        Vector fields = offering.fieldsAsVector();
        Vector values = offering.valuesAsVector();
        log.debug("Exporting Root Offering.");
        this.trackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                               Integer.toString(offering.getOfferingID()),
                                                               offering.getDomain(), true, this.getFlags());

        setOfferingTrackingIDDetails(fields, values, "usm_offering", offering, true);
        Vector[] xml = new Vector[2];
        xml[0] = fields;
        xml[1] = values;

        this.writer.addCount("usm_offering");
        return xml;
    }

    /**
     * Exports rate plan inheritance
     * 
     * @param itemId
     * @param itemfields
     * @param itemvalues
     * @param domainId
     */
    @SuppressWarnings({ "unused", "unchecked" })
    private void addRatePlanInheritance(int itemId, Vector itemfields, Vector itemvalues, String domainId) {
        Iterator inhItr = null;
        int count = 0;
        IDataSource db = null;

        try {
            db = BillingManager.getBillingDB();
            inhItr = db.executeQuery(SELECT_RATE_PLAN_INHERITANCE, Integer.valueOf(itemId));
            while (inhItr.hasNext()) {
                DBObject obj = (DBObject) inhItr.next();
                Vector inheFields = obj.fieldsAsVector();
                Vector inheValues = obj.valuesAsVector();
                if ((inheFields != null) && (inheValues != null)) {
                    int rpBaseId = obj.getInteger("base_id", -1);
                    Vector[] baseVec = null;
                    if (rpBaseId != -1) {
                        baseVec = getExportRelatedBaseObjInfo(3, rpBaseId, domainId);
                        if (baseVec != null) {
                            inheFields.addElement("RATEPLAN_BASE_INFO");
                            inheValues.addElement(baseVec);
                            baseVec = null;
                        }
                    }
                    Vector[] inheVec = { inheFields, inheValues };
                    itemfields.addElement("inheritance");
                    itemvalues.addElement(inheVec);

                    count++;
                    this.writer.addCount("usm_rateplan_inheritance");
                }
            }
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("Exception occured in ixOfferingRatePlan::addRatePlanInheritance()");
        }
    }

    @SuppressWarnings("unchecked")
    private void exportRateItems(IDataSource db, Vector pfields, Vector pvalues, Offerings offering, RatePlan ratePlan)
        throws Exception {
        String itemName = "rate_item";
        String KEYWORD = "keyword";
        Iterator itemItr = null;
        int ratePlanID = ratePlan.getRatePlanID();
        try {

            Vector[] baseVec = null;
            // query all rate items for the export-selected rate plan
            itemItr = db.executeQuery(SELECT_RATEITEMS_TO_EXPORT, Integer.valueOf(ratePlanID));
            FormExportService frmRenServ = null;
            ApplicationContext context = this.getApplicationContext();
            frmRenServ = (FormExportService) context.getBean("FormExportService");

            while (itemItr.hasNext()) {
                RateItem item = (RateItem) itemItr.next();
                IDataObject riDataObject = (IDataObject) item;
                Vector itemFields = item.fieldsAsVector();
                Vector itemValues = item.valuesAsVector();
                int itemId = item.getItemID();

                setServiceOptionTrackingIDDetails(itemFields, itemValues, "usm_rate_definition", offering, ratePlan,
                                                  item, true);
                exportOfferRateDefInclusion(db, itemFields, itemValues, offering.getOfferingID(), ratePlanID, itemId);
                if (item.getItemType() == 5) {
                    // For type 5, the extension rows also yield the metric ids, and text_2 is read
                    // as the contract id.
                    List<Integer> metricList = exportRateItemExtension(itemFields, itemValues, itemId);

                    exportContract(itemFields, itemValues, item.getInteger("text_2"));
                    exportSLAMetrics(itemFields, itemValues, metricList);
                }
                if ((itemFields != null) && (itemValues != null)) {
                    addRatePlanInheritance(itemId, itemFields, itemValues, ratePlan.getDomain());
                    Vector[] itemVec = { itemFields, itemValues };
                    appendL10nStringsToObject(3, itemVec, itemId);
                    pfields.addElement(itemName);
                    pvalues.addElement(itemVec);
                    String keyword = Keyword.getKeywordList("usm_rate_definition", itemId);
                    itemFields.addElement(KEYWORD);
                    itemValues.addElement(keyword);
                    if ((this.getFlags().get("include_permissions") != null)
                        && (((Boolean) this.getFlags().get("include_permissions")).booleanValue()))
                        exportPermissions(itemFields, itemValues, riDataObject,
                                          Integer.toString(offering.getOfferingID()), this.allPoliciesLst);
                    if (!this.itemMap.containsKey(Integer.valueOf(itemId))) {
                        this.itemMap.put(Integer.valueOf(itemId), Integer.valueOf(itemId));
                        this.writer.addCount("usm_rate_definition");
                    }
                }

                if ((item.getStatus() == 1) && (item.getItemType() == 3)
                    && (this.getFlags().get("include_resource_type") != null)
                    && (((Boolean) this.getFlags().get("include_resource_type")).booleanValue())) {
                    ixResourceType ixRT = new ixResourceType();
                    ixRT.exportResourceTypes(itemFields, itemValues, item.getItemID());
                }

                if (item.getItemType() == 14) {
                    String formIdStr = "";
                    List<Form> fList = null;
                    Object formIdVal = item.get("text_1");
                    if (formIdVal != null) {
                        formIdStr = item.get("text_1").toString();
                    }
                    // text_1 must be numeric to be read as a form id, and the first form returned
                    // is exported.
                    if (Util.isNumber(formIdStr)) {
                        Long formId = Long.valueOf(Long.parseLong(formIdStr));
                        fList = frmRenServ.getForms(new Long[] { formId });
                        if (fList.size() > 0) {
                            FDObject fdObject = fList.get(0);
                            List<FDObject> listOfParents = null;
                            if (this.includeForms.booleanValue()) {
                                listOfParents = frmRenServ.getAllParentFolders(fdObject.getId());
                            }

                            ixForm ixf = new ixForm(this.getFlags());
                            ixf.includeFormAssociation = this.includeForms.booleanValue();
                            Vector[] form = ixf.exportRatePlanForm(this.writer, fdObject, listOfParents);

                            // Without include_forms the form goes out as form_association; with
                            // it, as folder when the form has parent folders and as form
                            // otherwise. Import reads folder first, then form_association, then
                            // form.
                            if (((listOfParents != null) && (!listOfParents.isEmpty())) || (!this.includeForms)) {
                                if (((listOfParents != null) && (!listOfParents.isEmpty()))
                                    || (this.includeForms.booleanValue())) {
                                    itemFields.addElement("folder");
                                } else {
                                    itemFields.addElement("form_association");
                                }
                            } else {
                                itemFields.addElement("form");
                            }
                            itemValues.addElement(form);
                        }
                    }
                }
                if ((item.getItemType() == 4) && (this.includeApplicationMetrics)) {
                    int appId = Integer.parseInt(item.getString("text_2", "-1"));
                    if (appId > 0) {
                        new ixApplicationMetric().exportApplicationMetric(itemFields, itemValues, item.getItemID(),
                                                                          ratePlan.getDomain());
                    }
                }
                if (item.isInherited()) {
                    baseVec = getExportRelatedBaseObjInfo(4, item.getInheritedID(), ratePlan.getDomain());
                    if (baseVec != null) {
                        itemFields.addElement("RATEITEM_BASE_INFO");
                        itemValues.addElement(baseVec);
                        baseVec = null;
                    }

                }
            }
        } catch (Exception e) {
            log.error("Exception occured in ixOfferingRatePlan::getRateItemsToExport()", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void exportOfferRateDefInclusion(IDataSource db, Vector field, Vector value, int offeringId, int ratePlanId,
                                             int itemId) throws Exception {
        Iterator itr = null;

        try {
            itr = db.executeQuery(SELECT_OFFER_RATEDEF_INCLUSION,
                                  Arrays.asList(new Object[] { Integer.valueOf(offeringId),
                            Integer.valueOf(ratePlanId), Integer.valueOf(itemId) }));
            if (itr.hasNext()) {
                DBObject obj = (DBObject) itr.next();
                Vector inField = obj.fieldsAsVector();
                Vector inValue = obj.valuesAsVector();
                int baseId = obj.getInteger("base_id", -1);
                if (baseId != -1) {
                    Vector[] baseVec = null;
                    baseVec = getExportRelatedOfferingInfo((Offerings) db.getObject("usm_offering", baseId));
                    if (baseVec != null) {
                        inField.addElement("baseOffInfo");
                        inValue.addElement(baseVec);
                        baseVec = null;
                    }
                }

                Vector[] vec = new Vector[2];
                vec[0] = inField;
                vec[1] = inValue;

                field.addElement("offer_ratedef_inclusion");
                value.addElement(vec);
            }
        } catch (Exception e) {
            log.error("Exception occured in ixOfferingRatePlan::exportOfferRateDefInclusion()", e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Integer> exportRateItemExtension(Vector itemFields, Vector itemValues, int itemId) throws Exception {
        IDataSource db = null;
        Iterator itr = null;
        Vector inField = null;
        Vector inValue = null;
        Vector[] vec = null;
        List<Integer> metricList = new ArrayList();
        try {
            StringBuffer buff = new StringBuffer();
            buff.append("select * from usm_rate_def_ext where item_id = ").append(itemId);
            db = BillingManager.getBillingDB("");
            itr = db.executeQuery(buff.toString(), new ArrayList());
            db.commit();
            while (itr.hasNext()) {
                DBObject obj = (DBObject) itr.next();
                String key = obj.getString("ext_key");
                if (("contractual_metric".equalsIgnoreCase(key)) || ("incentive_metric".equalsIgnoreCase(key))) {
                    metricList.add(Integer.valueOf(Integer.parseInt(obj.getString("ext_value"))));
                }

                inField = obj.fieldsAsVector();
                inValue = obj.valuesAsVector();

                vec = new Vector[2];
                vec[0] = inField;
                vec[1] = inValue;

                itemFields.addElement("usm_rate_def_ext");
                itemValues.addElement(vec);
            }
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("Exception occured in ixOfferingRatePlan::exportRateItemExtension()", e);
        }
        return metricList;
    }

    @SuppressWarnings("unchecked")
    private void exportContract(Vector itemFields, Vector itemValues, int contractId) {
        Iterator itr = null;
        Vector inField = null;
        Vector inValue = null;
        Vector[] vec = null;
        IDataSource db = null;
        try {
            List<Integer> list = new ArrayList();
            list.add(Integer.valueOf(contractId));
            db = BillingManager.getBillingDB("");
            String query = "select * from usm_contract where contract_id = ?";
            itr = db.executeQuery(query, list);
            db.commit();
            while (itr.hasNext()) {
                DBObject obj = (DBObject) itr.next();

                inField = obj.fieldsAsVector();
                inValue = obj.valuesAsVector();

                vec = new Vector[2];
                vec[0] = inField;
                vec[1] = inValue;

                itemFields.addElement("usm_contract");
                itemValues.addElement(vec);
            }
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("Exception occured in ixOfferingRatePlan::exportContract()", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void exportSLAMetrics(Vector itemFields, Vector itemValues, List<Integer> metrics) {
        Iterator itr = null;
        Vector incFields = null;
        Vector incValues = null;
        Vector[] incVec = null;
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            StringBuffer buff = new StringBuffer();
            buff.append("select * from usm_sla_metric_instance where sla_metric_instance_id in (");

            List<Integer> metricList = new ArrayList();

            boolean flag = true;
            for (Integer metricId : metrics) {
                if (flag) {
                    buff.append("?");
                    flag = false;
                } else {
                    buff.append(", ?");
                }
                metricList.add(metricId);
            }
            buff.append(")");

            itr = db.executeQuery(buff.toString(), metricList);
            db.commit();
            while (itr.hasNext()) {
                DBObject obj = (DBObject) itr.next();

                obj.getInteger("sla_metric_instance_id");

                incFields = obj.fieldsAsVector();
                incValues = obj.valuesAsVector();

                incVec = new Vector[2];
                incVec[0] = incFields;
                incVec[1] = incValues;

                itemFields.addElement("usm_metric");
                itemValues.addElement(incVec);
            }
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("Exception occured in ixOfferingRatePlan::exportSLAMetrics()", e);
        }
    }

    @SuppressWarnings({ "unchecked", "unused" })
    private void exportCIMapping(Vector field, Vector value, int offeringId) throws Exception {
        IDataSource db = null;
        Iterator itr = null;
        Vector inField = null;
        Vector inValue = null;
        Vector[] vec = null;

        try {
            StringBuffer buff = new StringBuffer();
            buff.append("select * from usm_link_offering_ci where offering_id = ");
            buff.append(offeringId);
            db = BillingManager.getBillingDB("");
            itr = db.executeQuery(buff.toString());
            db.commit();
            while (itr.hasNext()) {
                DBObject obj = (DBObject) itr.next();
                obj.remove("offering_id");
                inField = obj.fieldsAsVector();
                inValue = obj.valuesAsVector();
                String sUUID = "";
                int index = inField.indexOf("ci_uuid");
                byte[] sCIId = (byte[]) inValue.get(index);
                sUUID = Util.convertBytesToString(sCIId);
                inValue.remove(index);
                inValue.add(index, sUUID);

                vec = new Vector[2];
                vec[0] = inField;
                vec[1] = inValue;

                field.addElement("offer_CI_mapping");
                value.addElement(vec);
            }
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("Exception occured in ixOfferingRatePlan::exportCIMapping()", e);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void importCIMapping(Enumeration ciEnum, Offerings offering) throws Exception {
        TreeSet<String> ciSet = new TreeSet();
        HashMap<String, ArrayList<String>> associations = new HashMap();
        ArrayList<String> ciList = new ArrayList();
        try {
            while (ciEnum.hasMoreElements()) {
                StringBuffer assocEntry = new StringBuffer();

                Object obj = ciEnum.nextElement();
                if ((obj instanceof Properties)) {

                    Properties prop = (Properties) obj;
                    ciSet.add(prop.getProperty("ci_uuid"));

                    assocEntry.append(prop.getProperty("ci_uuid"));
                    ciList.add(assocEntry.toString());
                }
            }
            associations.put(Integer.valueOf(offering.getOfferingID()).toString(), ciList);
            CCMDB.associateCISelections(ciSet, associations, null);
        } catch (Exception e) {
            log.error("Error occured in ixOfferingRatePlan::importCIMapping()", e);
        }
    }

    @Override
    public boolean checkParams(Map params) throws IXException {
        try {
            ixReader reader = new ixReader();

            String domain = (String) params.get("domain");

            String dateLastModified = (String) params.get("date_last_modified");

            if (dateLastModified != null) {
                reader.info(" date_last_modified = " + dateLastModified);

                params.put("date_last_modified", parseDate(dateLastModified, true, domain));
            }
        } catch (Throwable th) {
            System.err.println("Invalid date format!");
            return false;
        }
        return super.checkParams(params);
    }

    @SuppressWarnings("unchecked")
    private void deleteOffering(Properties data, ixReader reader) throws Exception {
        String offeringId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering",
                                                                          data.getProperty("trackId"),
                                                                          data.getProperty("domain"));
        if (offeringId != null) {
            Offerings off = ServiceOfferingHelper.getOffering(offeringId);
            if (off != null) {
                Vector<Offerings> offList = new Vector();
                offList.add(off);
                if (!off.isLeaf()) {
                    offList.addAll(IteratorUtils.toList(off.queryAllChildrenOfferings(false)));
                }

                for (Offerings offer : offList) {
                    Iterator itr = offer.queryIncludedRatePlans(true, false);
                    while (itr.hasNext()) {
                        RatePlan rp = (RatePlan) itr.next();
                        RatePlanDefinition rpd = rp.queryRatePlanDefinition();
                        int totalRows = rpd.getTotalRows() - 1;
                        for (int i = 0; i < rpd.getTotalCols() * totalRows; i++) {
                            reader.addCount("usm_rate_definition_del");
                        }
                        reader.addCount("usm_rate_plan_del");
                    }
                    reader.addCount("usm_offering_del");
                    offer.deleteOffering(null, Boolean.valueOf(true));
                }
            }
        }
    }

    @SuppressWarnings({ "unchecked", "unused" })
    private void exportRatePlans(IDataSource db, Vector fields, Vector values, Offerings offering) throws Exception {
        String itemName = "rate_item";
        String rplanName = "rate_plan";
        String offerName = "offering";
        String keyword = "keyword";

        Iterator rpItr = offering.queryIncludedRatePlans(false, false);
        while (rpItr.hasNext()) {
            RatePlan rp = (RatePlan) rpItr.next();

            rp.remove("iid");
            Vector pfields = rp.fieldsAsVector();
            Vector pvalues = rp.valuesAsVector();

            this.trackUUID = IxExportImportMapping.getTrackingUUID("usm_rate_plan",
                                                                   Integer.toString(rp.getRatePlanID()), rp.getDomain(),
                                                                   true, this.getFlags());

            addFieldValue(pfields, pvalues, "trackId", this.trackUUID);

            String offeringTrackUUID = IxExportImportMapping.getTrackingUUID("usm_offering",
                                                                             Integer.toString(offering.getOfferingID()),
                                                                             offering.getDomain(), true, this.getFlags());

            addFieldValue(pfields, pvalues, "offering_trackId", offeringTrackUUID);

            String ratePlanId = rp.getString("rate_plan_id");

            if (!this.ratePlanMap.containsKey(ratePlanId)) {
                this.ratePlanMap.put(ratePlanId, ratePlanId);
                this.writer.addCount("usm_rate_plan");
            }

            if ((this.getFlags().get("include_permissions") != null)
                && (((Boolean) this.getFlags().get("include_permissions")).booleanValue())) {
                exportPermissions(pfields, pvalues, rp, Integer.toString(offering.getOfferingID()),
                                  this.allPoliciesLst);
            }
            if ((this.getFlags().get("include_associated_policies_and_actions") != null)
                && (((Boolean) this.getFlags().get("include_associated_policies_and_actions")).booleanValue())) {
                exportServiceOptionDependencies(pfields, pvalues, ratePlanId, rp.getDomain());
            }
            exportRateItems(db, pfields, pvalues, offering, rp);
            Vector[] rateplan = { pfields, pvalues };
            appendL10nStringsToObject(2, rateplan, Integer.valueOf(ratePlanId));
            fields.addElement(rplanName);
            values.addElement(rateplan);
        }
        rpItr = null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void exportServiceOptionDependencies(Vector pfields, Vector pvalues, String ratePlanId, String domainId)
        throws Exception {
        IDataSource db = null;

        db = BillingManager.getBillingDB();
        Iterator<?> itr = db.executeQuery(FIND_SERVICEOPTION_BY_RATEPLAN_ID, Arrays.asList(new Object[] { ratePlanId }));

        db.commit();
        while (itr.hasNext()) {
            DBObject obj = (DBObject) itr.next();
            String serviceoptionId = obj.getString("service_option_id", "");
            Vector[] vec = new Vector[2];
            vec[0] = obj.fieldsAsVector();
            vec[1] = obj.valuesAsVector();
            Hashtable<String, String> policyHt = ServiceOptionHelper.getPolicyInfoforServiceOptionID(db,
                                                                                                     Integer.valueOf(serviceoptionId));
            Enumeration<String> e = policyHt.keys();
            ixPolicy ixPolObj = new ixPolicy(this.getFlags());
            while (e.hasMoreElements()) {
                String policyId = e.nextElement();
                vec[0].addElement("policy");
                vec[1].addElement(ixPolObj.exportPolicyById(policyId, domainId));
            }

            Hashtable<String, String> actionListHT = ServiceOptionHelper.getActionForServiceOptionID(db,
                                                                                                     Integer.valueOf(serviceoptionId));
            Iterator iterator = actionListHT.keySet().iterator();
            RuleOperations ruleOps = new RuleOperations();

            ixEvent ixevtObj = new ixEvent(this.getFlags());
            HashMap groupEventMap = new HashMap();
            HashMap groupRuleMap = new HashMap();
            while (iterator.hasNext()) {
                String actionId = iterator.next().toString();
                IDataObject actionObj = ruleOps.getActionInformation((CommonDB) db, actionId);

                String actionName = actionObj.getString("display_name", "");
                actionObj.getString("rule_id", "");
                String ruleName = actionObj.getString("rule_name", "");
                String eventKey = actionObj.getString("event_type_id", "");
                if (!groupRuleMap.containsKey(ruleName)) {
                    groupRuleMap.put(ruleName, actionName);
                } else {
                    String actions = (String) groupRuleMap.get(ruleName);
                    actions = actions + "," + actionName;
                    groupRuleMap.put(ruleName, actions);
                }
                if (!groupEventMap.containsKey(eventKey)) {
                    groupEventMap.put(eventKey, ruleName);
                } else {
                    String rules = (String) groupEventMap.get(eventKey);
                    rules = rules + "," + ruleName;
                    groupEventMap.put(eventKey, rules);
                }
            }
            Iterator eventIterator = groupEventMap.keySet().iterator();
            while (eventIterator.hasNext()) {
                String event_type_id = (String) eventIterator.next();
                String ruleNames = (String) groupEventMap.get(event_type_id);
                String[] rules = ruleNames.split(",");
                String actionNames = "";
                for (int i = 0; i < rules.length; i++) {
                    String rule = rules[i];
                    actionNames = actionNames + groupRuleMap.get(rule) + ",";
                }
                HashMap<String, Object> eventInfo = ixevtObj.exportEventObj(db,
                                                                            ruleOps.getEvent((CommonDB) db,
                                                                                             event_type_id), ruleNames,
                                                                            actionNames, domainId);

                Vector<String> evtFields = (Vector) eventInfo.get("eventFields");
                Vector<Object> evtValues = (Vector) eventInfo.get("eventValues");
                if ((!evtFields.isEmpty()) && (!evtValues.isEmpty())) {
                    Vector[] eventParams = new Vector[2];
                    eventParams[0] = evtFields;
                    eventParams[1] = evtValues;
                    vec[0].addElement("event");
                    vec[1].addElement(eventParams);
                }
            }
            pfields.addElement("service_option");
            pvalues.addElement(vec);
        }
    }

    @SuppressWarnings("unchecked")
    void exportMainOfferings(Iterator offerItr) throws Exception {
        IDataSource db = BillingManager.getBillingDB();
        boolean getParentOffInfo = true;
        boolean getBaseOffInfo = true;
        boolean getTopBaseOffInfo = true;
        Vector[] pOffering = null;
        Vector[] parentVec = null;

        ArrayList<Offerings> rootOfferings = new ArrayList<Offerings>();
        HashMap<Integer, Integer> exportedInheritParentsOfferingIds = new HashMap<Integer, Integer>(32);
        while ((offerItr != null) && (offerItr.hasNext())) {
            Vector[] baseVec = null;
            Vector[] topBaseVec = null;
            Offerings root = (Offerings) offerItr.next();
            rootOfferings.add(root);
            if (getParentOffInfo) {
                parentVec = getExportRelatedOfferingInfo((Offerings) db.getObject("usm_offering",
                                                                                  root.getParentID()));
                // Once a root whose parent id is -1 or above has been seen, parent info is no
                // longer fetched for later roots.
                if (root.getParentID() >= -1) {
                    getParentOffInfo = false;
                }
            }
            if (this.argOfferingOption) {
                pOffering = exportOfferingAndRatePlan(db, root);
                if (parentVec != null) {
                    pOffering[0].addElement("parentInfo");
                    pOffering[1].addElement(parentVec);
                    parentVec = null;
                }

                if ((getBaseOffInfo) && (root.isInherited())) {
                    baseVec = getExportRelatedOfferingInfo((Offerings) db.getObject("usm_offering",
                                                                                    root.getBaseOfferingID()));
                    if (baseVec != null) {
                        pOffering[0].addElement("baseOffInfo");
                        pOffering[1].addElement(baseVec);
                        baseVec = null;
                    }

                }
                if ((getTopBaseOffInfo) && (root.isInherited()) && (root.getTopBaseOfferingID() != -1)) {

                    topBaseVec = getExportRelatedOfferingInfo((Offerings) db.getObject("usm_offering",
                                                                                       root.getTopBaseOfferingID()));
                    if (topBaseVec != null) {
                        pOffering[0].addElement("topBaseOffInfo");
                        pOffering[1].addElement(topBaseVec);
                        topBaseVec = null;
                    }
                }
                appendL10nStringsToObject(1, pOffering, root.getOfferingID());
                this.writer.put(pOffering[0], pOffering[1]);
                this.writer.export("offering");
                addOfferingToExportReport(pOffering);
            } else {
                Vector[] child = exportRootOffering(root);
                if (parentVec != null) {
                    child[0].addElement("parentInfo");
                    child[1].addElement(parentVec);
                    parentVec = null;
                }

                if ((getBaseOffInfo) && (root.isInherited())) {
                    baseVec = getExportRelatedOfferingInfo((Offerings) db.getObject("usm_offering",
                                                                                    root.getBaseOfferingID()));
                    if (baseVec != null) {
                        child[0].addElement("baseOffInfo");
                        child[1].addElement(baseVec);
                        baseVec = null;
                    }
                }
                if ((getTopBaseOffInfo) && (root.isInherited()) && (root.getTopBaseOfferingID() != -1)) {
                    topBaseVec = getExportRelatedOfferingInfo((Offerings) db.getObject("usm_offering",
                                                                                       root.getTopBaseOfferingID()));
                    if (topBaseVec != null) {
                        child[0].addElement("topBaseOffInfo");
                        child[1].addElement(topBaseVec);
                        topBaseVec = null;
                    }
                }

                appendL10nStringsToObject(1, child, root.getOfferingID());
                if (this.includePermissions) {
                    // In this mode the policy list is fetched again for each root before its
                    // permissions are exported.
                    this.allPoliciesLst = retrieveACLPloclicies(null, null);
                    exportPermissions(child[0], child[1], root, null, this.allPoliciesLst);
                }
                this.writer.put(child[0], child[1]);
                this.writer.export("offering");
                addOfferingToExportReport(child);
            }

        }
        for (Offerings root : rootOfferings) {
            Iterator iter = root.queryChildrenOfferings(false, true, this.lastModifiedDate, false);

            while (iter.hasNext()) {
                Offerings child = (Offerings) iter.next();
                exportOfferingToWriter(db, child, parentVec, this.noUseFolder, false, exportedInheritParentsOfferingIds);
            }
        }

        db.commit();
    }

    /**
     * Fills the base and top base links parked in importedOffSetBaseMap and
     * importedOffSetTopBaseMap from importedOffIdMap, saving each offering; an old id that is
     * still unknown disables that link with -1. Entries stay in the maps, so a later call after
     * another record can fill a link that was left at -1.
     */
    void setOfferingAssociations() throws Exception {
        Set<Integer> setOffIds = null;
        Iterator itr = null;
        Integer offId = null;
        Offerings off = null;
        Integer oldBaseId = null;
        Integer newBaseId = null;
        Integer oldTopBaseId = null;
        Integer newTopBaseId = null;

        if (!this.importedOffSetBaseMap.isEmpty()) {
            setOffIds = this.importedOffSetBaseMap.keySet();
            for (itr = setOffIds.iterator(); itr.hasNext();) {
                offId = (Integer) itr.next();
                off = ServiceOfferingHelper.getOffering(offId.intValue());
                oldBaseId = this.importedOffSetBaseMap.get(offId);
                newBaseId = this.importedOffIdMap.get(oldBaseId);
                if (newBaseId == null) {
                    off.setBaseOfferingID(-1);
                    this.reader.info("\tImported offering doesn't have information about its inherit base offering. Therfore, disable its inheritance: [Offering ID:"
                                     + offId + ", Offering Name:" + off.getOfferingName() + "]");
                } else {
                    off.setBaseOfferingID(newBaseId);
                }
                off.save();
            }

        }

        if (!this.importedOffSetTopBaseMap.isEmpty()) {
            setOffIds = this.importedOffSetTopBaseMap.keySet();
            for (itr = setOffIds.iterator(); itr.hasNext();) {
                offId = (Integer) itr.next();
                off = ServiceOfferingHelper.getOffering(offId.intValue());
                oldTopBaseId = this.importedOffSetTopBaseMap.get(offId);
                newTopBaseId = this.importedOffIdMap.get(oldTopBaseId);
                if (newTopBaseId == null) {
                    off.setTopBaseOfferingID(-1);
                    this.reader.info("\tImported offering doesn't have information about its inherit top base offering. Therfore, disable its inheritance: [Offering ID:"
                                     + offId + ", Offering Name:" + off.getOfferingName() + "]");
                } else {
                    off.setTopBaseOfferingID(newTopBaseId);
                }
                off.save();
            }

        }
    }

    /**
     * Adds an offering to the report's add details unless an entry with the same id exists; that
     * entry then only gets an empty sogs list if it had none. The vectors must contain
     * offering_name and offering_id.
     */
    void addOfferingToExportReport(Vector[] offeringAttributes) {
        int nameIndex = offeringAttributes[0].indexOf("offering_name");
        int idIndex = offeringAttributes[0].indexOf("offering_id");
        String offeringKey = offeringAttributes[1].elementAt(idIndex).toString();
        String offeringName = offeringAttributes[1].elementAt(nameIndex).toString();
        boolean offeringObjInfoAlreadyExists = false;
        for (Iterator localIterator = this.report.getAddDetailReport().iterator(); localIterator.hasNext();) {
            HashMap<String, Object> currentOfferingObjInfo = (HashMap) localIterator.next();
            if ((currentOfferingObjInfo.containsKey("id"))
                && (((String) currentOfferingObjInfo.get("id")).equals(offeringKey))) {
                offeringObjInfoAlreadyExists = true;
                if (!currentOfferingObjInfo.containsKey("sogs")) {
                    currentOfferingObjInfo.put("sogs", new ArrayList());
                }
                break;
            }
        }
        if (!offeringObjInfoAlreadyExists)
            this.report.getAddDetailReport().add(buildObjInfo(offeringKey, offeringName, OFFERING_ELEMENT_NAME,
                                                              SOG_LIST_ELEMENT_NAME, new ArrayList<>()));
    }

    /**
     * Runs once, after the whole file has been read, because a base offering can appear later in
     * the file than the offering that inherits from it. Base and top base links are resolved
     * independently of each other.
     */
    private void setOfferingAssociationWithTrackingId() throws Exception {
        if (!this.offeringBaseTrackIDMap.isEmpty()) {
            setOfferingAssociationWithTrackingId(this.offeringBaseTrackIDMap, 1);
        }
        if (!this.offeringTopBaseTrackIDMap.isEmpty()) {
            setOfferingAssociationWithTrackingId(this.offeringTopBaseTrackIDMap, 2);
        }
    }

    /**
     * Fills parked tracking-id links. Each key and value is split on ':' into tracking id and
     * domain, and both offerings are looked up. Then the base (type 1) or top base (type 2) is
     * set, or set to -1 when the associated offering is still unknown, and the offering is saved.
     */
    void setOfferingAssociationWithTrackingId(HashMap<String, String> associatedObjectsMapName,
                                              int associatedObjectsMapType) throws Exception {
        Set<String> setOffDomainIds = null;
        Iterator itr = null;
        String offDomain = null;
        String[] offDomainArray = null;
        String offId = null;
        Offerings off = null;
        String associatedOffDomain = null;
        String[] associatedOffDomainArray = null;
        String associatedOffId = null;

        setOffDomainIds = associatedObjectsMapName.keySet();
        for (itr = setOffDomainIds.iterator(); itr.hasNext();) {
            offDomain = (String) itr.next();
            offDomainArray = offDomain.split(":");
            offId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", offDomainArray[0],
                                                                  offDomainArray[1]);
            off = ServiceOfferingHelper.getOffering(offId);
            associatedOffDomain = associatedObjectsMapName.get(offDomain);
            associatedOffDomainArray = associatedOffDomain.split(":");
            associatedOffId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering",
                                                                            associatedOffDomainArray[0],
                                                                            associatedOffDomainArray[1]);
            switch (associatedObjectsMapType) {
            case 1:
                if (associatedOffId != null) {
                    off.setBaseOfferingID(Integer.parseInt(associatedOffId));
                } else {
                    off.setBaseOfferingID(-1);
                    this.reader.info("\tImported offering doesn't have information about its inherit base offering. Therefore, disable its inheritance: [Offering ID:"
                                     + offId + ", Offering Name:" + off.getOfferingName() + "]");
                }
                off.save();
                break;
            case 2:
                if (associatedOffId != null) {
                    off.setTopBaseOfferingID(Integer.parseInt(associatedOffId));
                } else {
                    off.setTopBaseOfferingID(-1);
                    this.reader.info("\tImported offering doesn't have information about its inherit top base offering. Therefore, disable its inheritance: [Offering ID:"
                                     + offId + ", Offering Name:" + off.getOfferingName() + "]");
                }
                off.save();
            }
        }
    }

    /**
     * Copies the offerings into a list, so translation preparation and the caller each get their
     * own iterator over them. With no iterator, preparation runs by domain and the null is
     * returned.
     */
    private Iterator PrepareForL10nInfo(String domain, Iterator offeringIterator, boolean isFolder) throws Exception {
        Iterator clonedIterator = null;
        Iterator l10nIterator = offeringIterator;
        if (offeringIterator != null) {
            List list = IteratorUtils.toList(offeringIterator);
            List clonedList = new ArrayList();
            clonedList.addAll(list);
            clonedIterator = list.iterator();
            // the original iterator is exhausted by toList, hand over a fresh one
            l10nIterator = clonedList.iterator();
        }
        this.l10nUtil.prepareForL10nExport(domain, l10nIterator, isFolder);
        return clonedIterator == null ? offeringIterator : clonedIterator;
    }

    @SuppressWarnings("unchecked")
    private void appendL10nStringsToObject(int objectType, Vector[] objectFieldsAndValues, int objectId)
        throws Exception {
        this.l10nUtil.addL10nStringsToObject(objectType, objectFieldsAndValues, objectId);
    }

    @Override
    public boolean checkObjectSpecificParam(String parameterName) {
        if (("folder".equals(parameterName)) || ("offering".equals(parameterName)))
            return true;
        return super.checkObjectSpecificParam(parameterName);
    }
}
