/*
 * Moves form-designer folders, forms and their nested components between the database and XML or
 * JSON files, as a plugin driven by ixReader and ixWriter. Export looks up the requested folders
 * or forms through FormExportService, turns each object tree into parallel vectors of field names
 * and values with exportForm, and hands them to the writer. Import receives parsed Properties
 * trees through importData, rebuilds FDObject trees with populateFDobject and getComponents, and
 * creates or updates each folder and form through FormImportService. Tracking ids recorded through
 * IxExportImportMapping let a later import find the local copy of an object and update it instead
 * of adding a new one. State such as allIds, rootId and oldNewIdMap builds up across every call on
 * the same instance.
 */
package com.ca.usm.ix.common;

import com.ca.share.formsdesigner.base.dto.AttributeValue;
import com.ca.share.formsdesigner.base.dto.CheckBox;
import com.ca.share.formsdesigner.base.dto.Column;
import com.ca.share.formsdesigner.base.dto.ColumnLayout;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.DateField;
import com.ca.share.formsdesigner.base.dto.DualList;
import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.FieldSet;
import com.ca.share.formsdesigner.base.dto.Folder;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.dto.Image;
import com.ca.share.formsdesigner.base.dto.LabelField;
import com.ca.share.formsdesigner.base.dto.Page;
import com.ca.share.formsdesigner.base.dto.PageLayout;
import com.ca.share.formsdesigner.base.dto.Radio;
import com.ca.share.formsdesigner.base.dto.RadioGroup;
import com.ca.share.formsdesigner.base.dto.SimpleComboBox;
import com.ca.share.formsdesigner.base.dto.SimpleComboValue;
import com.ca.share.formsdesigner.base.dto.Slider;
import com.ca.share.formsdesigner.base.dto.SpinnerField;
import com.ca.share.formsdesigner.base.dto.Table;
import com.ca.share.formsdesigner.base.dto.TableRow;
import com.ca.share.formsdesigner.base.dto.TextArea;
import com.ca.share.formsdesigner.base.dto.TextField;
import com.ca.share.formsdesigner.base.dto.field.LookupField;
import com.ca.share.formsdesigner.base.entity.FormEntity;
import com.ca.share.formsdesigner.base.service.FormExportService;
import com.ca.share.formsdesigner.base.service.FormImportException;
import com.ca.share.formsdesigner.base.service.FormImportService;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.base.exception.DuplicateObjectException;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationUtil;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.user.CAContact;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;
import com.ca.usm.util.seeddata.SeedDataL10nStringLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class to Export and Import forms and form objects in domain-neutral format
 * 
 *
 */
@Transactional
public class ixForm extends ixPlugin {
	private static final Log log = LogFactory.getLog(ixForm.class);
    /**
     * Set from the cawf import option. When true, an empty name falls back to the input file name,
     * and the created and last-modified timestamps in the file are skipped.
     */
    boolean isCAWF = false;
    /**
     * Holds the name of the first folder or form populated during import. It is set only while
     * still null, so later nodes never change it.
     */
    String rootFolder = null;
    String rootFolderTenantId = null;
    /** filename when CAWF folders/forms are imported. */
    String cawfFileName = "";
    /** Name of the content pack upgrade is performed for. */
    String contentPackName = null;
    /** Whether the update is only for updating the modified forms. */
    boolean modifiedOnly;
    /** Whether duplicates of folders/forms in same tenant are allowed. */
    boolean disallowDuplicates;
    /** the user of the incoming root folder object */
    User rootFolderUser = null;
    /**
     * Holds the first non-null id produced by the recursive importForm. A node that gets no id
     * leaves it null, so the next node can set it.
     */
    Long rootId = null;
    /**
     * Holds the ids of children that existed before an import. deleteUnspecifiedEntries iterates
     * this list, so it must be assigned before that method runs.
     */
    List<Long> folderOriginalChildIds = null;
    /**
     * Records every id from importForm in visiting order. Nodes that got no id add null entries.
     */
    List<Long> allIds = new ArrayList<Long>();
    /** Map of old form id vs new form id. */
    Map<String, String> oldNewIdMap = new HashMap<String, String>();

    /**
     * Compiles stylesheets in process when the DomProcessor template cache is off or has no entry
     * for the stylesheet.
     */
    TransformerFactory factory = TransformerFactory.newInstance();
    /**
     * Table name passed to IxExportImportMapping for every tracking-id lookup, insert and delete.
     * existsForm and existsFormOrFolderByName query the table of the same name directly.
     */
    private static final String TBL_USM_FORM_ENTITIES  = "usm_form_entities";
    /**
     * Static, so the N in generated field_N ids keeps counting across every import in the JVM
     * rather than restarting per form or per instance.
     */
    private static int uniqueFieldId = 1;

    /**
     * Parent id given to the top-level node of each import. getExportValues writes the same value
     * 1 as parentId for objects that have no parent.
     */
    private final Long rootParentId = Long.valueOf(1);

    private String FORM_NAME = "form";

    /**
     * When false, exportForm writes only each object's own fields, with no attributes or children.
     * importForm then links new tracking ids to dummyFormId instead of creating forms, and skips
     * updates of forms it finds.
     */
    public Boolean includeFormAssociation = true;
    /**
     * Used as the suffix of the writer name in exportFile. It is also the object id recorded for
     * tracking ids when includeFormAssociation is false.
     */
    private final String dummyFormId = "0000";
    
    public ixForm(Map<String, Object> flagsObj) {
        super(flagsObj);
    }

    public ixForm() {
        super();
    }

    /**
     * Method to get the parameters and their help string required for import/export
     * 
     *
     */
    @Override
    public String getParamHelp(int cmd) {
        // Command 0 describes import options (importFile reads cawf, contentpack, modified_only
        // and disallow_duplicates). Command 1 describes export options (exportFile reads format,
        // folder, form and domain). Any other command uses the base class text.
        switch (cmd) {
            case 0:
                return "[-format xml] [-cawf -businessunit id] [-contentpack name]"
                        + " [-modified_only] [-disallow_duplicates]";
            case 1:
                return "[-format xml,json] [-folder foldername]"
                        + "[-form formname] [-businessunit id]";
            default:
                return super.getParamHelp(cmd);
        }
    }
    
    /**
     * Method to get the formats supported by the plugin
     * 
     *
     */
    @Override
    public Vector getFormats() {
        // Adds XML and JSON to the base list. exportFile writes output only when the format value
        // equals one of these upper-case strings exactly.
        Vector formats = super.getFormats();
        formats.addElement("XML");
        formats.addElement("JSON");
        return formats;
    }


    /**
     * Export Form for the given Id.
     * 
     * @return IXUtilReport
     */
    @Override
    public IXUtilReport exportFile(Map props) throws IXException {
    	
        String formNames = "";
        String folderNames = "";
        ixWriter util = null;
        List<FDObject> formsForName = null;
        List<FDObject> forms = new ArrayList<FDObject>();
        try {
            util = new ixWriter();
            log.info("Starting Form Export.");
            // The writer must be initialized with props before any put or export call. Its name
            // joins IXForm and dummyFormId.
            util.initialize("IXForm" + dummyFormId, props);
            log.debug("Initialized Form Export Environment.");
            String domain = (String)props.get("domain");
            formNames = (String)props.get("form");
            folderNames = (String)props.get("folder");
            ApplicationContext context = getApplicationContext();
            log.debug("Getting Form Export Service.");
            // Every lookup below uses this bean. With a domain, the tenant-scoped calls are used
            // (getFolders, getForms, getAllFolders). Without one, the unscoped calls are used
            // (getFolder, getForm, getRootFormFolder).
            FormExportService frmExpServ = (FormExportService)context.
                    getBean("FormExportService");
            // Domain argument was provided
            if (!Util.isEmpty(domain)) {
                // Only Folder argument is set
                if (!Util.isEmpty(folderNames) && Util.isEmpty(formNames)) {
                    // Folder names are split on commas and deduplicated through a HashSet, so
                    // "A,B,A" looks up A and B once each, in no fixed order. Names are not
                    // trimmed, so "A, B" searches for " B".
                    String[] allFolders = folderNames.split(",");
                    Set<String> folderSet = new HashSet<String>(Arrays.asList(allFolders));
                    for (String name : folderSet) {
                    	formsForName = frmExpServ.getFolders(name, domain);
                    	// return the FDObject (folder+form)
                    	if (formsForName != null) {
                            // A null result is skipped. An empty list for any single name aborts
                            // the whole export with the invalid-folder error, even after other
                            // names have matched.
                            if (formsForName.size() ==0) {
    							throw new IXException(IXEnum.REPORT_INVALID_FOLDER_NAMES_SPECIFIED);
                            }
                    	   forms.addAll(formsForName);
                    	}    
                    }
                // Form argument is set
                } else if (!Util.isEmpty(formNames)) {
                    // Form names are split but not deduplicated. With a domain, a name with no
                    // forms is ignored, whereas the folder branch and the form branch without a
                    // domain both throw.
                    String[] allForms = formNames.split(",");
                    for (String name : allForms) {
                    	formsForName = frmExpServ.getForms(name, domain);
                    	if (formsForName != null) {
                            if (formsForName.size() > 0) {
                                // Both Folder and Form are set
                                if (!Util.isEmpty(folderNames)) {
                                    // check if the folder and form names are valid
                                    validateInput(folderNames, frmExpServ, "1", domain);
                                    // check if specified folders has form as its children 
                                    log.debug("Both Folder and Form inputs provided. Checking for association");
                                    // For each form found, the first entry of getAllParentFolders
                                    // is tested against the folder argument. contains is a
                                    // substring test on the raw comma list, so the argument
                                    // "Sales,HR" also accepts a parent named "HR" or "Sale". On a
                                    // match, that parent's children are replaced by every form
                                    // found for this name, and the parent is exported in place of
                                    // the form.
                                    for (FDObject childForm : formsForName) {
                                        if ((frmExpServ.getAllParentFolders(
                                                childForm.getId())).size() > 0) {
                                            // always pick the immediate parent folder of the form
                                            FDObject immediateParentFolder = (FDObject) frmExpServ.getAllParentFolders(
                                                    childForm.getId()).get(0);
                                            // if the parent folder is the folder we are looking for
                                            // set it in FD Object so that it gets exported
                                            if (folderNames.contains(immediateParentFolder.getName())) {
                                                log.debug("Setting immediate parent folder link for form."
                                                        + " Form Name: " + childForm.getName());
                                                immediateParentFolder.setChildren(formsForName);
                                                forms.add(immediateParentFolder);
                                            } else {
                                            	log.warn("Could not find an association between Folder(s) and Form(s)");
                                            }
                                        } else {
                                            // A form with no parent folder adds the whole
                                            // formsForName list, once for each such form in that
                                            // list.
                                            forms.addAll(formsForName);
                                        }
                                    }
                                } else {
                                    forms.addAll(formsForName);
                                }
                            }
                    	}    
                    }    
                } else {
                    // Export all Form Folders for the specified Tenant
                	forms = frmExpServ.getAllFolders(domain);
                }
            } else {
                // Follows the same selection rules as the domain branch, but the lookups are not
                // tenant-scoped, and an empty form result throws the invalid-form-name error
                // instead of being ignored.
                if (!Util.isEmpty(folderNames) && Util.isEmpty(formNames)) {
                    String[] allFolders = folderNames.split(",");
                    Set<String> folderSet = new HashSet<String>(Arrays.asList(allFolders));
                    for (String name : folderSet) {
                    	formsForName = frmExpServ.getFolder(name);
                        if (formsForName != null) {
                            if (formsForName.size() == 0) {
                                throw new IXException(
                                        IXEnum.REPORT_INVALID_FOLDER_NAMES_SPECIFIED);
                            }
                            // return the FDObject (folder+form)
                            forms.addAll(formsForName);
                        }    
                    }
                // Form argument is set
                } else if (!Util.isEmpty(formNames)) {
                    String[] allForms = formNames.split(",");
                    for (String name : allForms) {
                    	formsForName = frmExpServ.getForm(name);
                        if (formsForName != null) {
                            if (formsForName.size() == 0) {
                                throw new IXException(
                                        IXEnum.FORM_INVALID_FORM_NAMES_SPECIFIED);
                            }
                            // Both Folder and Form are set
                            if (!Util.isEmpty(folderNames)) {
                                // check if the folder and form names are valid
                                validateInput(folderNames, frmExpServ, "1", domain);
                                // check if specified folders has form as its children 
                                log.debug("Both Folder and Form inputs provided. Checking for association");
                                for (FDObject childForm : formsForName) {
                                    if ((frmExpServ.getAllParentFolders(
                                            childForm.getId())).size() > 0) {
                                        // always pick the immediate parent folder of the form
                                        FDObject immediateParentFolder = (FDObject) frmExpServ.getAllParentFolders(
                                                childForm.getId()).get(0);
                                        // if the parent folder is the folder we are looking for
                                        // set it in FD Object so that it gets exported
                                        if (folderNames.contains(immediateParentFolder.getName())) {
                                            log.debug("Setting immediate parent folder link for form."
                                                    + " Form Name: " + childForm.getName());
                                            immediateParentFolder.setChildren(formsForName);
                                            forms.add(immediateParentFolder);
                                        } else {
                                        	log.warn("Could not find an association between Folder(s) and Form(s)");
                                        }    
                                    } else {
                                        forms.addAll(formsForName);
                                    }
                                }
                            } else {
                                forms.addAll(formsForName);
                            }
                        }    
                    }
                } else {
                    // Export all Form Folders
                    FDObject rootFolder = frmExpServ.getRootFormFolder();
                    // Exports the whole tree from the single root folder. Arrays.asList gives a
                    // fixed-size list, so nothing may be added to forms after this point.
                    forms = Arrays.asList(rootFolder);
                }
            }

            // JSON output serialises the whole selection as one string under fdObjects and writes
            // it with a single export call. A format other than exactly JSON or XML writes
            // nothing, but still returns the report.
            if ("JSON".equals(props.get("format"))) {
                JSONWriter writer = new JSONWriter();
                String json = writer.getJSONString(forms);
                util.put("fdObjects", json);
                // write FDObjects to the output file
                util.export();
            } else if ("XML".equals(props.get("format"))) {
                // Each top-level object becomes its own folder or form element. exportRatePlanForm
                // first wraps it in its chain of parent folders, so the tree written starts at the
                // outermost parent. child[0] and child[1] are the parallel name and value vectors.
                // An exception for one object is printed and the loop continues with the next.
                for (FDObject entity : forms) {
                    try {
                        // skip components whose Tenant ID doesn't match the domain param
                        if ((domain != null && entity.getTenant().getId().toString().equals(domain))
                                || domain == null) {
                            List<FDObject> listOfParents = frmExpServ.getAllParentFolders(entity.getId());
                            Vector[] child = exportRatePlanForm(util, entity,listOfParents);
                            util.put(child[0], child[1]);
                            if (entity instanceof Folder) {
                                util.export("folder");
                            } else if (entity instanceof Form) {
                                util.export("form");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (InvalidObjectException e) {
            throw new IXException(IXEnum.FORM_INVALID_FORM_NAMES_SPECIFIED);
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception ex) {
            util.critical("Error exporting FDObjects:", ex);
            report = null;
        } finally {
            if (report != null) {
                generateReport(FORM_NAME);
            }
            if (util != null) {
                util.release();
            }
        }
        // With include_translation, default localisation strings are written to the file the
        // writer produced. Failures are only printed and do not change the returned report.
        LocalizationUtil l10nUtil = new LocalizationUtil();
        File outputFile = util.getOutputFile();
        if (props.containsKey("include_translation") && (outputFile != null)) {
            try {
                l10nUtil = new LocalizationUtil();
                File f = new File(outputFile.getAbsolutePath());
                l10nUtil.writeDefaultStringsToFile(f);
            } catch (Exception e) {
                e.printStackTrace();
            } 
            
        }
        util.info("Exported FDObjects: " + util.getCount());
        return report;
    }

    /**
     * Method to validate if provided folders or forms exists 
     * @param inputNames folders/forms 
     * @param frmExpServ Form Export Service
     * @param type 1 for folders, 2 for forms
     * @throws IXException
     */
    private void validateInput(String inputNames, FormExportService frmExpServ, String type, String domain
    		) throws IXException {
        // Only type "1" (folders) is checked when a domain is given. Type "2" (forms) is checked
        // only without a domain. As in exportFile, a null lookup passes and an empty list throws,
        // so the first unknown name stops validation.
        String[] allNames = inputNames.split(",");
        List<FDObject> formsForName = null;
        Set<String> folderSet = new HashSet<String>(Arrays.asList(allNames));
        if (!Util.isEmpty(domain)) {
            // Check Folders
            if (type.equals("1")) {
                for (String name : folderSet) {
                	formsForName = frmExpServ.getFolders(name, domain);
                    if (formsForName != null) {
                        if (formsForName.size() == 0) {
                            throw new IXException(
                                    IXEnum.REPORT_INVALID_FOLDER_NAMES_SPECIFIED);
                        }
                    }    
                }
            }    
        }  else {
            if (type.equals("1")) {
                for (String name : folderSet) {
                	formsForName = frmExpServ.getFolder(name);
                    if (formsForName != null) {
                        if (formsForName.size() == 0) {
                            throw new IXException(
                                    IXEnum.REPORT_INVALID_FOLDER_NAMES_SPECIFIED);
                        }
                    }    
                }
            } else if (type.equals("2")) {
                // Check Forms
                for (String name : allNames) {
                	formsForName = frmExpServ.getForm(name);
                    if (formsForName != null) {
                        if (formsForName.size() == 0) {
                            throw new IXException(
                                    IXEnum.FORM_INVALID_FORM_NAMES_SPECIFIED);
                        }
                    }    
                }    
            }
        }

    }

    /**
     * Export Rate Plan Form for the given Id.
     * 
     * @param util  The util object used to write the export file.
     * @param fdObj The parent object of rate plan form.
     * @return Vector[]  The export file object.
     */
    
    public Vector[] exportRatePlanForm(ixWriter util, FDObject fdObj, List<FDObject> listOfParents) throws Exception {
    	   // Builds a single path of parents before exporting. The last parent gets fdObj as its
    	   // only child, each earlier parent gets the next parent, and the first parent is
    	   // exported. For parents [A, B, C]: C.children=[fdObj], B.children=[C], A.children=[B],
    	   // and A is written. Existing children of these parents are replaced. With no parents,
    	   // fdObj is exported directly.
    	   if(listOfParents==null || listOfParents.isEmpty()){
    		   return exportForm(util, fdObj);  
    	   }else{
    		   for(int i=listOfParents.size()-1;i>=0;--i){
    			   if( i == listOfParents.size()-1){
    				   listOfParents.get(i).setChildren(Arrays.asList(fdObj));
    			   }else if( (i+1) < listOfParents.size()){
    				   FDObject child = listOfParents.get(i+1);
    				   listOfParents.get(i).setChildren(Arrays.asList(child));
    			   }
    		   }
    		   return exportForm(util, listOfParents.get(0));
    	   }
    }

    /**
     * Export Form for the given Id.
     * 
     * @param util  The util object used to write the export file.
     * @param fdObj The form/form object.
     * @return Vector[]  The export file object.
     */
    public Vector[] exportForm(ixWriter util, FDObject fdObj) throws Exception {
        util.debug("Exporting form '" + "...");
        // Returns two parallel vectors: names in [0] and values in [1]. A value may itself be a
        // nested Vector[] pair for an attribute or a child. Repeated names such as form, folder or
        // component_attributes appear once per child, at the same index as that child's value, so
        // the writer pairs them by position.
        Vector<String> fieldsVec = new Vector<String>(Arrays.asList("id",
                "name", "type", "tenant", "createdBy", "created",
                "lastModifiedBy", "last_modified", "systemCompId", "systemObject", "parentId", "path"));
        Vector<String>[] xml = new Vector[2];
        // getExportValues returns values in exactly the order of fieldsVec above. The two lists
        // must change together or every later name is paired with the wrong value.
        Vector valuesVec = getExportValues(fdObj);
        String idStr = Long.toString(fdObj.getId());
        // Only forms and folders get a tracking id. It is appended as trackId after path, before
        // any attribute or child entries.
        if (fdObj instanceof Form || fdObj instanceof Folder) {
            String trackUUID = IxExportImportMapping.getTrackingUUID(TBL_USM_FORM_ENTITIES, idStr, fdObj.getTenant().getId(), true, getFlags());
            setTrackingIdInFormObj(valuesVec, trackUUID, fieldsVec);
        }
        xml[0] = fieldsVec;
        xml[1] = valuesVec;
        // Attributes and children are written only when includeFormAssociation is true. Otherwise
        // the object's own fields, plus trackId for forms and folders, are all that is exported.
        if(includeFormAssociation){
            if (fdObj instanceof Form || fdObj instanceof Component) {
                Collection<AttributeValue> col = null;
                col = ((Component) fdObj).getAttributeValues().values();
                // Each attribute becomes a nested locale/name/value/type pair. It is named
                // form_attributes on a Form and component_attributes on any other Component.
                for (AttributeValue attr : col) {
                    Vector<String> attFields = new Vector<String>(Arrays.asList(
                            "locale", "name", "value", "type"));
                    Vector<String> attValues = new Vector<String>();
                    attValues.addElement(attr.getLocale());
                    attValues.addElement(attr.getName());
                    attValues.addElement(attr.getValue());
                    attValues.addElement(attr.getType());
                    Vector[] child = { attFields, attValues };
                    // add child (Folder or Form or Component), childVaues
                    // (fields, values)
                    if (fdObj instanceof Form) {
                        fieldsVec.addElement("form_attributes");
                    } else if (fdObj instanceof Component) {
                        fieldsVec.addElement("component_attributes");
                    }
                    valuesVec.addElement(child);
                }

                // handling Locale Attributes for form and its components
                Collection<Map<String, AttributeValue>> localizedAttributes = ((Component) fdObj)
                        .getLocalAttributes().values();
                Component comp = ((Component) fdObj);
                // Read from the JVM system property localize.content.form. Boolean.getBoolean is
                // true only when that property holds the text "true", ignoring case.
                boolean localizeFormContent = Boolean.getBoolean("localize.content.form");
                for (Map<String, AttributeValue> localAttr : localizedAttributes) {
                    for (String key : localAttr.keySet()) {
                        fieldsVec.addElement("locale_attributes");
                        Vector<String> attFields = new Vector<String>(Arrays
                                .asList("locale", "name", "value"));
                        Vector<String> attValues = new Vector<String>();
                        String locale = localAttr.get(key).getLocale();
                        String attrName = localAttr.get(key).getName();
                        String attrValue = localAttr.get(key).getValue();
                        String attrType = localAttr.get(key).getType();
                        // A value ending in _$(LOCALE) names a localisation key. For the value
                        // "title_$(LOCALE)" in locale fr_FR, the key is "title" and the exported
                        // value becomes "title_fr_FR". For en_US entries, two lines are printed to
                        // standard output: the key mapped to the component name (for label) or to
                        // the attribute's base value, and the unreplaced value mapped to ${key}.
                        if (localizeFormContent && attrValue.endsWith("_$(LOCALE)")) {
                            String sysL10NPropName = attrValue.substring(0, attrValue.length()
                                    - "_$(LOCALE)".length());
                            if (locale.equals("en_US")) {
                                if (attrName.equals("label")) {
                                    System.out.println(sysL10NPropName + "=" + comp.getName());
                                } else {
                                    System.out.println(sysL10NPropName + "="
                                            + ((AttributeValue) comp.getAttributeValues().get(attrName)).getValue());
                                }
                                System.out.println(attrValue + "=${" + sysL10NPropName + "}");
                            }
                            attrValue = attrValue.replace("$(LOCALE)", locale);
                        }
                        attValues.addElement(locale);
                        attValues.addElement(attrName);
                        attValues.addElement(attrValue);
                        attValues.addElement(attrType);
                        Vector[] child = { attFields, attValues };
                        valuesVec.addElement(child);
                    }
                }

            }
            // Children are exported recursively in list order, depth first. The element name is
            // folder, form or component, decided by the child's class and checked in that order.
            // getChildren must not return null.
            List<FDObject> childObj = fdObj.getChildren();
            FDObject obj;
            if (childObj.size() > 0) {
                Iterator<FDObject> itrObj = childObj.listIterator();
                Vector[] child = null;
                while (itrObj.hasNext()) {
                    obj = itrObj.next();
                    child = null;
                    if (obj instanceof Folder) {
                        child = exportForm(util, obj);
                        fieldsVec.addElement("folder");
                    } else if (obj instanceof Form) {
                        child = exportForm(util, obj);
                        fieldsVec.addElement("form");
                    } else if (obj instanceof Component) {
                        child = exportForm(util, obj);
                        fieldsVec.addElement("component");
                    }
                    valuesVec.addElement(child);
                }
            }
        }
        // Only forms and folders are counted and added to the add report. The id and name are read
        // back from the vectors by index, so the reported key is the database id, not the tracking
        // id.
        if (fdObj instanceof Form || fdObj instanceof Folder) {
            addCount++;
            util.addCount();
            int idIndex = xml[0].indexOf("id");
            int nameIndex = xml[0].indexOf("name");
            String formKey = String.valueOf(xml[1].elementAt(idIndex));
            String formName = xml[1].elementAt(nameIndex).toString();
            processIxObjToExportReport(formKey, formName,
                    report.getAddDetailReport(), FORM_NAME);
        }
        return xml;
    }

    /**
     * Set export/import tracking id in form object
     * @param valuesVec
     * @param trackId
     * @param fieldsVec
     */
    private void setTrackingIdInFormObj(Vector valuesVec, String trackId,
            Vector<String> fieldsVec) {
        // Appends to the end of both vectors so the name and the value stay at the same index.
        fieldsVec.add("trackId");
        valuesVec.add(trackId);
    }

    /**
     * Get values from Form/Form Object to export
     * @param fdObj
     * @return
     */
	private Vector<Object> getExportValues(FDObject fdObj) {
		// Values are added in the order of the field list in exportForm. Any added or removed
		// value must be matched there.
		Vector<Object> valuesVec = new Vector<Object>();
        valuesVec.add(fdObj.getId());
        valuesVec.add(fdObj.getName());
        // Components write their own type. Folders write the fixed type "1", which import reads
        // back through getFormObjectType and populateFDobject to rebuild a Folder.
        if (fdObj instanceof Component) {
            valuesVec.add(((Component) fdObj).getType());
        } else if (fdObj instanceof Folder) {
            valuesVec.add("1");
        }
        valuesVec.add(fdObj.getTenant().getId());
        valuesVec.add(fdObj.getCreatedBy().getUserId());
        // Timestamp.valueOf needs text of the form yyyy-mm-dd hh:mm:ss[.f...] and throws
        // IllegalArgumentException otherwise. The value passes through convertToUTC and is written
        // as Timestamp text, which populateFDobject later parses and passes through
        // convertFromUTC.
        java.sql.Timestamp created = java.sql.Timestamp.valueOf(fdObj
                .getCreated());
        valuesVec.add(new java.sql.Timestamp(convertToUTC(created).getTime())
                .toString());
        valuesVec.add(fdObj.getLastModifiedBy().getUserId());
        java.sql.Timestamp lastModified = java.sql.Timestamp.valueOf(fdObj
                .getLastModified());
        valuesVec.add(new java.sql.Timestamp(
                convertToUTC(lastModified).getTime()).toString());
        valuesVec.add(fdObj.getSystemCompId());
        valuesVec.add(fdObj.isSystemObject());
        // Objects without a parent write 1, the same value as rootParentId used for top-level
        // import nodes.
        if (fdObj.getParent() != null) {
            valuesVec.add(fdObj.getParent().getId());
        } else {
            valuesVec.add(1);
        }
        valuesVec.add(fdObj.getPath());
		return valuesVec;
	}

    @Override
    // method invoked by ixReader ixReader is called from importFile
    public void importData(ixReader util) throws Exception {

        // Runs for the parsed root node of each file. A non-empty contentPackName makes
        // populateFDobject mark every imported object as a read-only system object. Ids are not
        // mapped on this path. Exceptions are logged and swallowed, so importFile never sees a
        // failure here.
        boolean contentPack = false;
        try {
            if (!Util.isEmpty(contentPackName)) {
                contentPack = true;
            }
            importForm(util, util.getData(null), true, contentPack, false);

        } catch (Exception ex) {
            log.error("Error importing Forms", ex);
        }
    }
    /**
     * import Each Form As Json
     * @param util
     * @param data
     * @throws Exception
     */
    public void importEachFormAsJson (ixReader util, Properties data) throws Exception {
        // Writes one JSON file per form without touching the database. Folders are not written
        // themselves; they recurse into their child forms first, then into child folders. Each
        // form becomes <id>.json, using the id from the data, with its tenant as domain and the
        // serialised one-element list under fdObjects.
        FDObject fdObject = populateFDobject(util, data, false);
        
        // populateFDobject leaves the id unset, so it is copied from the data here. It must be
        // numeric or Long.parseLong throws.
        fdObject.setId(Long.parseLong (data.getProperty("id")));
        
        String formObjectType = getFormObjectType(data.getProperty("type"));
        // creating json file per form for folder hierarchy if destination is json-file-per-form
        if (formObjectType.equals("1")) {
            Enumeration childForms = ixReader.getChildData(data,"form");
            while (childForms != null && childForms.hasMoreElements()) {
                 importEachFormAsJson(util, (Properties) childForms.nextElement());
            }
            Enumeration childFolds = ixReader.getChildData(data,"folder");
            while (childFolds != null && childFolds.hasMoreElements()) {
                 importEachFormAsJson(util, (Properties) childFolds.nextElement());
            }
        } else {
            List<FDObject> forms = new ArrayList<FDObject>();
            forms.add(fdObject);
            JSONWriter writer = new JSONWriter();
            String json = writer.getJSONString(forms);
            // create json file as <form id>.json and writer the json content under fdObjects elemnt 
            ixWriter out = new ixWriter();
            Properties props = new Properties();
            props.put("f", fdObject.getId() + ".json");
            props.put("domain", fdObject.getTenant().getId());
            props.put("format", "json");
            out.initialize("", props);
            out.put("fdObjects", json);
            out.export();
            out.release();
        }

    }
    /**
     * Process an individual form/folder node and call import for the children.
     * 
     * @param data        the data to import
     * @param deleteOriginal   whether this is the original data than needs to be deleted on update
     * @param mapIds whether ot map the old and new ids
     */
    public Map<String, String> importForm(ixReader util, Properties data,
                            boolean deleteOriginal, boolean contentPack, boolean mapIds) throws Exception {

        // The destination flag json-file-per-form switches to file output only. Otherwise,
        // localisation strings are loaded from usm.home and given to the service before the
        // recursive import starts at rootParentId. The returned map is the instance field, so it
        // also holds entries from earlier calls on this instance.
        if ((getFlags().get("destination") != null) && (getFlags().get("destination").equals("json-file-per-form"))){
            importEachFormAsJson(util,  data);
        } else {
            ApplicationContext context = getApplicationContext();
            FormImportService frmImpServ = (FormImportService)context.getBean("FormImportService");
            Properties l10nStrings = loadL10nStrings();
            frmImpServ.setL10nStrings(l10nStrings);
            importForm(util, data, rootParentId, deleteOriginal, contentPack, mapIds, frmImpServ);
        }
        return oldNewIdMap;
    }


    /**
     *
     * @param util
     * @param data
     * @param parentId
     * @param deleteOriginal
     * @param contentPack
     * @throws Exception
     */
    public void importForm(ixReader util, Properties data, Long parentId,
            boolean deleteOriginal, boolean contentPack, boolean mapIds, FormImportService frmImpServ) throws Exception {

        String objectId = "";
        Long formId = null;
        boolean foundForm = false;
        // Builds the object with its component tree, tenant and users; the id is not set at this
        // point.
        FDObject fdObject = populateFDobject(util, data, contentPack);
        // Falls back to the service provider tenant when the object's tenant does not exist.
        String tenantId = getFormObjectTenantId(fdObject);
        // The creating user is looked up again to build the User passed to the service.
        // getUserObj(CAContact) needs a non-null contact.
        CAContact user = ContactHelper.getUserFromDb(fdObject.getCreatedBy().getUserId(), false,false);
        User fdUser = getUserObj(user);
        String formObjectType = getFormObjectType(data.getProperty("type"));
        String uuidStr = data.getProperty("trackId");

        // getFormObjectType only returns "1" or "2", so this test holds for every node.
        if (formObjectType.equals("1") || formObjectType.equals("2")) {
            objectId = checkFormObjectExists(uuidStr, tenantId);
            // An existing object is updated in two cases: the tracking id maps to a live row, or,
            // without such a row, the node is a system form whose position is set and differs from
            // READ_ONLY_SYS_FORM. In the second case objectId stays empty and the service finds
            // the form itself. Otherwise, when disallowDuplicates is set, an object of the same
            // name and type in the tenant is updated instead of adding a copy.
            if (!Util.isEmpty(objectId)
                    || (formObjectType.equals("2")
                            && fdObject.isSystemObject()
                            && (fdObject.getPosition() != null)
                            && fdObject.getPosition() != FDConstants.READ_ONLY_SYS_FORM)) {
            	// we found the object already exists in database using tracking id
            	// So, object's formId from database is used.
		        if (!Util.isEmpty(objectId)) {
                    Long formObjectId = Long.valueOf(Long.parseLong(objectId));
                    fdObject.setId(formObjectId);
		        }

		        // only update when includeFormAssociation is enabled (don't update forms for rateplans)
                if (includeFormAssociation) {    
                    formId = updateFolderForm(fdObject, fdUser, parentId, objectId, tenantId, uuidStr, formObjectType, frmImpServ, contentPack);
				}
				// Set even when includeFormAssociation skipped the update, so no new object and no
				// dummy mapping is created for a found object.
				foundForm = true;
            } else if (disallowDuplicates) {
				// Check whether object already exists with same name in the same tenant
			    objectId = existsFormOrFolderByName(fdObject.getName(), tenantId, formObjectType);
				if (!Util.isEmpty(objectId)) {
                    fdObject.setId(Long.parseLong(objectId));
                    formId = updateFolderForm(fdObject, fdUser, parentId, objectId, tenantId, uuidStr, formObjectType, frmImpServ, contentPack);
                    foundForm = true;
                }
			}
        }
    	// associate rate plan forms with the dummy form id instead of importing them
        if (!includeFormAssociation && !foundForm) {
            // Records the tracking id against dummyFormId. formId stays null, so this node's
            // children are imported with a null parent id.
            IxExportImportMapping.insertObjectIDTrackID
            (TBL_USM_FORM_ENTITIES, dummyFormId, uuidStr, true,
            		tenantId, getFlags());
        } else if (!foundForm) {
            // importFolderForm creates the object, adds it to the report and records its tracking
            // id.
            formId = importFolderForm(fdObject, fdUser, parentId, tenantId, uuidStr, formObjectType , frmImpServ, contentPack);
        }
        // Uses the id of the matched row when the update was skipped (null) or returned -1.
        if (!Util.isEmpty(objectId) && (formId == null || formId == -1)){
            formId = Long.parseLong(objectId);
        }
        if (formId != null) {
            // Rows in usm_rate_definition whose text_1 holds this node's tracking id are given the
            // local id instead.
            updateUsmRateDefinition(uuidStr, formId);
        }
        
        // handle upgrade/import for the system folder
        if (formId == null && fdObject.getName().equals("System") && fdObject.isSystemObject()) {
            // A system folder named System that still has no id gets the fixed id 3. Its children
            // then use 3 as their parent id.
            formId = Long.valueOf(3);
        }
        
        // rootId keeps the first non-null id of the run. allIds records every node's id, including
        // null.
        if (rootId == null) {
        	rootId = formId;
        }
        allIds.add(formId);
        // With mapIds, the id from the file is mapped to the local id. A repeated file id
        // overwrites the earlier entry.
        if (mapIds && (formId != null)) {
            oldNewIdMap.put((data.getProperty("id")), formId.toString());
        }
        // Child folders are imported before child forms, each with this node's id as parent. The
        // same service, flags and options pass down the whole tree.
        Enumeration childFolds = ixReader.getChildData(data,"folder");
        while (childFolds != null && childFolds.hasMoreElements()) {
             importForm(util, (Properties) childFolds.nextElement(),
             		formId, deleteOriginal, contentPack, mapIds, frmImpServ);
        }

        Enumeration childForms = ixReader.getChildData(data,"form");
        while (childForms != null && childForms.hasMoreElements()) {
            importForm(util, (Properties) childForms.nextElement(),
            		formId, deleteOriginal, contentPack, mapIds, frmImpServ);
        }

    }

    /**
     * Check whether the corresponding object exists using its tracking id.
     * @param uuidStr
     * @param tenantId
     * @return
     * @throws Exception
     */
    private String checkFormObjectExists(String uuidStr, String tenantId) throws Exception {
        // Returns the local id only when the tracking id maps to a row that still exists in
        // usm_form_entities. A mapping whose row is gone is deleted and null is returned, so the
        // caller treats the object as new.
        log.trace("Checkig the existence of Form Object based on tracking id : " + uuidStr);
        String objectId = IxExportImportMapping.getObjectIdByStringUUID(TBL_USM_FORM_ENTITIES, uuidStr, tenantId);
        if (!Util.isEmpty(objectId)) {
            if (existsForm(objectId)) {
                log.trace("Form exists. ObjectId : " + objectId);
                return objectId;
            } else {
                log.trace("Form was deleted. Deleting the entry from usm_import_export_mapping.");
                IxExportImportMapping.deleteObjectIDTrackID(TBL_USM_FORM_ENTITIES, objectId, uuidStr);
            }
        }
        return null;
    }

    /**
     * Get whether the object is Form Folder or Form
     * @param type
     * @return
     */
    private String getFormObjectType (String type) {
        // Any type other than "1", including component type numbers, counts as a form. A null type
        // throws NullPointerException.
        if (type.equals("1"))  {
            // Folder
            return "1";
        } else {
            // Form
            return "2";
        }
    }

    /**
     * Get tenant id from the imported object. If it doesn't exist set serviceprovider tenant
     * id as the tenant id.
     * @param fdo
     * @return
     */
    private String getFormObjectTenantId(FDObject fdo) {
        // getTenant must be non-null; populateFDobject always sets one.
        String tenantId = fdo.getTenant().getId();
        if (!TenantHelper.isTenantExist(tenantId)) {
            tenantId = TenantHelper.getServiceProviderID();
        }
        log.trace("Getting tenant ID for the form Object. TenantId : " + tenantId);
        return tenantId;
    }

    /**
     * Load localized strings from the script file.
     * @return
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     * @throws IOException
     */
    private Properties loadL10nStrings()
            throws UnsupportedEncodingException, FileNotFoundException, IOException {
        // Reads the seed-data strings for the JVM default locale from view/scripts/MDB/SQL under
        // the usm.home system property. The result is given to FormImportService before each
        // database import.
        SeedDataL10nStringLoader loader = new SeedDataL10nStringLoader();
        log.trace("Loading L10n Strings.");
        return loader.loadL10nStrings(new File(System.getProperty("usm.home"),
                "view/scripts/MDB/SQL"), Locale.getDefault());
    }

    /**
     * Import Form/Form object
     * @param form
     * @param fdUser
     * @param parentId
     * @param tenantId
     * @param uuid
     * @param formObjectType
     * @param frmImpServ
     * @param contentPack
     * @return
     * @throws FormImportException
     * @throws Exception
     */
    private Long importFolderForm(FDObject form, User fdUser, Long parentId,
            String tenantId, String uuid, String formObjectType, FormImportService frmImpServ,
            boolean contentPack) throws FormImportException, Exception {
        // Starts at -1. The type comes from getFormObjectType, so exactly one branch runs. The new
        // id is counted, added to the add report and linked to the tracking id in the mapping
        // table.
        Long newFormId = -1l;
        if (formObjectType.equalsIgnoreCase("2")) {
            // Form
            newFormId = frmImpServ.importForm(fdUser, tenantId, parentId,
                    (Form)form, contentPack);
            log.debug("Imported new form Object. FormId : " + newFormId);
            addCount ++;
            processIxObjToExportReport(Long.toString(newFormId),
                    ((Form)form).getName(),
                    report.getAddDetailReport(), FORM_NAME);
        } else if (formObjectType.equalsIgnoreCase("1")) {
            // Folder
            newFormId = frmImpServ.importFolder(fdUser, tenantId, parentId,
                   (Folder)form, contentPack);
            log.debug("Imported new folder Object. FolderId : " + newFormId);
            addCount ++;
            processIxObjToExportReport(Long.toString(newFormId),
                    ((Folder)form).getName(),
                    report.getAddDetailReport(), FORM_NAME);
        }
        IxExportImportMapping.insertObjectIDTrackID
        (TBL_USM_FORM_ENTITIES, Long.toString(newFormId), uuid, true,
        tenantId, getFlags());
        return newFormId;
    }

    /**
     * Updating a form/folder object.
     *
     * @param root        the root node of the form
     * @param fdUser         the user object representing the user
     * @param parentId  the parentId of the node
     * @param objectId the objectId of the object in the database
     * @param tenantId         the tenant id of the node
     * @param uuid             the tracking id of the Form/Folder Object
     * @param formObjectType      the type of the Form/Folder Object (1 - Folder 2 - Form)
     * @return form id of updated object
     * @throws java.lang.Exception
     */
    private Long updateFolderForm(FDObject root, User fdUser,
            Long parentId, String objectId, String tenantId, String uuid, String formObjectType,
            FormImportService frmImpServ, boolean contentPack) throws Exception {
        // Starts at -1 and is the value returned when neither branch assigns it.
        Long updateFormId = -1l;
        if (formObjectType.equals("1")) {
            // Folder
            updateFormId = frmImpServ.updateFolder(fdUser, tenantId, parentId,
                    (Folder)root, modifiedOnly, contentPack);
            log.debug("Updated folder Object. FolderId : " + updateFormId);

        } else if (formObjectType.equals("2")) {
            // Form
            // For handling forms marked as system form, formId will be -1
            // Need to get the form id from db
            Long formIdToBeUpdated = frmImpServ.getFormIdToBeUpdated(fdUser,
                    tenantId, (Form)root);
            // The stored entity is fetched before updateForm runs, so oldForm still holds the
            // previous last-modified time for the report test below.
            FormEntity oldForm = (FormEntity) frmImpServ.getFDObjectEntityById
            (formIdToBeUpdated);
            updateFormId = frmImpServ.updateForm(fdUser, tenantId,
                    parentId, (Form)root, modifiedOnly, contentPack);

            // The update is reported as modified in two cases: the incoming form is a system
            // object, or a stored form existed and either modifiedOnly is off or the stored
            // last-modified text sorts before the incoming one. Timestamps are compared as
            // strings, not parsed. Folder updates are never counted here.
            if ((((Form)root).isSystemObject()) || (oldForm != null && (!modifiedOnly ||
                (oldForm.getLastModified().toString().compareTo(
                        ((Form)root).getLastModified()) < 0)))) {
                log.debug("Updated form Object. FormId : " + updateFormId);
                modCount++;
                processIxObjToExportReport(Long.toString(updateFormId),
                ((Form)root).getName(),
                report.getModDetailReport(), FORM_NAME);
            }
        }
        // The mapping for this tracking id is updated for both folders and forms, including when
        // updateFormId is still -1.
        IxExportImportMapping.updateLastExportedImportDate(false,
                TBL_USM_FORM_ENTITIES, Long.toString(updateFormId), uuid,
                getFlags());
        return updateFormId;
    }


    /**
     * Method to check whether the form exists.
     * 
     * @param objectId The object id to be checked.
     * @return true if object exists
     */
    private boolean existsForm(String objectId) throws Exception {
        // Queries by numeric id on the billing data source and commits. objectId must parse as a
        // long. Any row returned means the form still exists.
        String getFormIdStr =
                " select form_entity_id  from usm_form_entities"
                        + " where form_entity_id = ? ";
        log.debug("Checking form Existene. FormId : " + objectId);
        IDataSource db = BillingManager.getBillingDB("");
        Long formIdLng = Long.parseLong(objectId);
        Iterator<?> formIdItr = db.executeQuery(getFormIdStr, formIdLng);
        db.commit();
        if (formIdItr.hasNext()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to update usm_rate_definition to replace the form tracking id with the new form id
     * 
     * @param formTrackId  The generated UUID assigned to the id param from the input.
     * @param newFormId The new form id for the updated form id
     */
    private void updateUsmRateDefinition(String formTrackId, Long newFormId) {
        // TODO update this to have a no hard coded mapping and one that can persist
        // other column/value mappings
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            // Replaces text_1 only where it equals the tracking id exactly. Failures are logged at
            // debug level and swallowed, so the import continues.
            db.executeUpdate("update " + "usm_rate_definition"
                    + " set text_1=?"
                    + " where text_1 = ?",
                    Arrays.<Object>asList(newFormId, formTrackId));
            db.commit();
        } catch (Exception e) {
            log.debug("Error in updating"
                    + "usm_rate_definition. For Form TrackId: " + formTrackId);
            return;
        } finally {
            db.disconnect();
        }
    }

    private User getUserObj(CAContact user) {
        // Copies only the name, id and UUID. The contact must be non-null.
        User fdUser = new User();
        fdUser.setFirstName(user.getFirstName());
        fdUser.setLastName(user.getLastName());
        fdUser.setUserId(user.getUserID());
        fdUser.setUserUUID((byte[])user.getUserUUID());
        return fdUser;
    }
    /**
     * Delete the original child entries that were not part of the import.
     * 
     * @throws Exception
     */
    private void deleteUnspecifiedEntries(User user, String tenantId, FormImportService frmImpServ) throws Exception {
        //iterate on folder creates
        //check to see if in ids and delete object if not found
        String childIdStr = "";
        // Each original child id missing from allIds is deleted through the service. Its tracking
        // mapping, when one exists, is removed as well.
        for (Long childId : folderOriginalChildIds) {
            if (!allIds.contains(childId)) {
            	frmImpServ.deleteFDObjectEntity(childId, user, tenantId);
            	childIdStr = childId.toString();
                String trackUUID = IxExportImportMapping.
					getTrackingUUID(TBL_USM_FORM_ENTITIES, childIdStr, tenantId, false, false, false, getFlags());
             	if (!Util.isEmpty(trackUUID)) {
             	    IxExportImportMapping.deleteObjectIDTrackID(TBL_USM_FORM_ENTITIES, childIdStr, trackUUID);
             	}
            }
        }
    }

    /**
     * Build a Form/Folder object from the imported data.
     *
     * @param data
     * @return
     * @throws Exception
     */
    private FDObject populateFDobject(ixReader util, Properties data, boolean contentPack) throws Exception {
        Object o = null;
        Enumeration formAttrEnum = null;
        Enumeration localeAttrEnum = null;
        Map<String, AttributeValue> formAttrMap = new HashMap<String, AttributeValue>();

        String userId = "";
        log.trace("Populating Form/Folder definition. Form/Folder name : " + data.getProperty("name"));
        // type must be "2" (Form) or "1" (Folder). Any other value leaves no object for the casts
        // that follow.
        if (data.getProperty("type").equals("2")) {
            o = new Form();
            ((Form)o).setType(data.getProperty("type"));
        } else if (data.getProperty("type").equals("1")) {
            o = new Folder();
        }
        // In CAWF mode, an empty name is replaced by cawfFileName when that is non-empty;
        // otherwise the name stays unset.
        if (isCAWF) {
            if (data.getProperty("name").isEmpty()) {
                if (cawfFileName.length() > 0) {
                    ((FDObject)o).setName(cawfFileName);
                }
            } else {
                ((FDObject)o).setName(data.getProperty("name"));
            }
        } else {
            ((FDObject)o).setName(data.getProperty("name"));
        }
        if (this.rootFolder == null) {
            rootFolder = data.getProperty("name");
        }

        Tenant tenObject =  new Tenant();
        String tenant_id = data.getProperty("tenant") ;
        // The tenant is chosen in this order. With any destination flag, the file value is taken
        // as is. Otherwise, a value other than null or "null" is kept if that tenant exists, else
        // the service provider is used. Without a value, the reader's CAWF domain is used if it
        // exists, else the service provider. getComponents repeats these rules.
        if (getFlags().get("destination") != null) {
            tenObject.setId(tenant_id);
        } else if ((data.getProperty("tenant")!= null) && !tenant_id.equalsIgnoreCase("null")) {
            if (TenantHelper.isTenantExist(tenant_id)) {
                tenObject.setId(tenant_id);
            } else {
                tenObject.setId(TenantHelper.getServiceProviderID());
            }
        } else if (TenantHelper.isTenantExist(util.getCAWFDomain())) {
            tenObject.setId(util.getCAWFDomain());
        } else {
            tenObject.setId(TenantHelper.getServiceProviderID());
        }
        ((FDObject)o).setTenant(tenObject);
        // Content-pack objects are forced to read-only system objects. This position keeps
        // untracked content-pack forms out of the system-form update path in importForm.
        if (contentPack) { // If the form is for content pack, set it to readonly system form
            ((FDObject)o).setSystemObject(true);
            ((FDObject)o).setPosition(FDConstants.READ_ONLY_SYS_FORM);
        } else {
                // parseBoolean yields false for a missing value or any text other than "true",
                // ignoring case.
                boolean setSystemObjectValue = Boolean.parseBoolean(data.getProperty("systemObject"));
                ((FDObject)o).setSystemObject(setSystemObjectValue);
        }

        ((FDObject)o).setPath(data.getProperty("path"));

        User usr = new User();
        userId = data.getProperty("createdBy");
        // getUserObj(String, User) falls back to other administrator users when the id is unknown,
        // and skips the lookup when a destination flag is set.
        usr = getUserObj(userId, usr);
        ((FDObject)o).setCreatedBy(usr);

        // File timestamps are parsed and passed through convertFromUTC, reversing getExportValues.
        // CAWF imports skip them, and an empty value is also skipped.
        if (!isCAWF) {
            String strDateCreated = data.getProperty("created");
            if (!Util.isEmpty(strDateCreated)) {
                java.sql.Timestamp ts2 = java.sql.Timestamp.valueOf(strDateCreated);
                ((FDObject)o).setCreated(new java.sql.Timestamp(convertFromUTC(ts2).getTime()).toString());
            }
        }

        User usrLm = new User();
        userId = data.getProperty("lastModifiedBy");
        usrLm = getUserObj(userId, usrLm);
        ((FDObject)o).setLastModifiedBy(usrLm);

        if (!isCAWF) {
            String strDateLastModified = data.getProperty("last_modified");
            if (!Util.isEmpty(strDateLastModified)) {
                java.sql.Timestamp ts3 = java.sql.Timestamp.valueOf(strDateLastModified);
                ((FDObject)o).setLastModified(new java.sql.Timestamp(convertFromUTC(ts3).getTime()).toString());
            }
        }
        // Form attributes are keyed by name, so a repeated name keeps the last value. A missing
        // type defaults to "1". The map is stored whenever a form_attributes list exists, with the
        // object cast to Form.
        formAttrEnum = ixReader.getChildData(data, "form_attributes");
        while ((formAttrEnum != null) && (formAttrEnum.hasMoreElements())) {
            Object objFormAttr = formAttrEnum.nextElement();
            Properties formAtrData = (Properties)objFormAttr;
            AttributeValue formAttVal = new AttributeValue();
            formAttVal.setName(formAtrData.getProperty("name"));  //Key
            formAttVal.setValue(formAtrData.getProperty("value"));
            formAttVal.setLocale(formAtrData.getProperty("locale"));
            formAttVal.setType(formAtrData.getProperty("type", "1"));
            formAttrMap.put(formAttVal.getName(), formAttVal);
        }

        if (formAttrEnum != null) {
            ((Form)o).setAttributeValues(formAttrMap);
        }

        localeAttrEnum = ixReader.getChildData(data, "locale_attributes");
        String next_locale = null;
        String prev_locale = null;
        Map<String, AttributeValue> localeAttrMap = new HashMap<String, AttributeValue>();

        // Locale attributes are grouped by runs of the same locale. When the locale changes, the
        // map built so far is stored under the previous locale and a new map is started. For
        // locales en_US, en_US, fr_FR, en_US gets two entries, and fr_FR gets one, stored after
        // the loop. Each entry needs a non-null locale. Folders build the maps but never store
        // them.
        while ((localeAttrEnum != null) && (localeAttrEnum.hasMoreElements())) {

            Object objFormAttr = localeAttrEnum.nextElement();
            Properties localeAtrData = (Properties)objFormAttr;
            AttributeValue localeAttVal = new AttributeValue();
            localeAttVal.setName(localeAtrData.getProperty("name"));
            localeAttVal.setValue(localeAtrData.getProperty("value"));
            localeAttVal.setLocale(localeAtrData.getProperty("locale"));
            localeAttVal.setType(localeAtrData.getProperty("type", "1"));

            next_locale = localeAtrData.getProperty("locale");
            if (!next_locale.equals(prev_locale) && (prev_locale != null)) {
                if (o instanceof Form) {
                    
                    ((Form)o).setLocalAttributes(prev_locale, localeAttrMap);
                }
                localeAttrMap = null;
                localeAttrMap = new HashMap<String, AttributeValue>();
            }

            prev_locale = next_locale;
            localeAttrMap.put(localeAttVal.getName(), localeAttVal);
        }
        // With no locale entries, a Form still receives an empty map under a null locale.
        if (o instanceof Form && localeAttrMap != null) {
            ((Form)o).setLocalAttributes(prev_locale, localeAttrMap);
        }
        // Components are built recursively by getComponents and attached only to forms; for
        // folders they are dropped. Child folders and forms are handled by importForm, not here.
        List<FDObject> rootComps = new Vector<FDObject> ();
        Enumeration formComps = ixReader.getChildData(data, "component");
        while ((formComps != null) && (formComps.hasMoreElements())) {
                rootComps.add(getComponents(util, (Properties)formComps.nextElement()));
        }

        if (!(o instanceof Folder)) {
            ((FDObject)o).setChildren(rootComps);
        }
        return (FDObject)o;
    }
    /**
     * Build a component and its children from the imported data.
     *
     * @param data
     * @return
     * @throws Exception
     */
    private Component getComponents(ixReader util, Properties data) throws Exception {
        Enumeration compEnum = null;
        Enumeration compAttrEnum = null;
        Enumeration localeAttrEnum = null;
        String userId = "";
        List<FDObject> childComps = new Vector<FDObject>();
        Component rootComp = null;
        // Child components are built recursively before this component's own fields, so the tree
        // is filled depth first.
        compEnum = ixReader.getChildData(data, "component");
        Properties compData = data;
        // type must be an integer string. getCompObject maps it to a component class and returns
        // null for values it does not list.
        int compType = Integer.parseInt(compData.getProperty("type"));
        rootComp = getCompObject(compType);

        if (isCAWF) {
            if (compData.getProperty("name").isEmpty()) {
                if (cawfFileName.length() > 0) {
                    rootComp.setName(cawfFileName);
                }
            } else {
                rootComp.setName(compData.getProperty("name"));
            }
        } else {
            rootComp.setName(compData.getProperty("name"));
        }

        rootComp.setType(compData.getProperty("type"));

        // setChildren is called with the same growing list on each pass, so the final children are
        // all children in file order. With no children, none are set.
        while ((compEnum != null) && (compEnum.hasMoreElements())) {
                childComps.add(getComponents(util,(Properties) compEnum.nextElement()));
                rootComp.setChildren(childComps);
        }

        String comp_tenant_id = data.getProperty("tenant") ;
        Tenant tenObjectcomp =  new Tenant();
        if (getFlags().get("destination") != null) {
            tenObjectcomp.setId(comp_tenant_id);
        } else if ((data.getProperty("tenant") != null) && !comp_tenant_id.equalsIgnoreCase("null")) {
            if (TenantHelper.isTenantExist(comp_tenant_id)) {
                tenObjectcomp.setId(comp_tenant_id);
            } else {
                tenObjectcomp.setId(TenantHelper.getServiceProviderID());
            }
        } else if (TenantHelper.isTenantExist(util.getCAWFDomain())) {
            tenObjectcomp.setId(util.getCAWFDomain());
        } else {
            tenObjectcomp.setId(TenantHelper.getServiceProviderID());
        }

        rootComp.setTenant(tenObjectcomp);
        // systemCompId must be present. An empty string leaves it unset; any other value must
        // parse as a long.
        if (!compData.getProperty("systemCompId").isEmpty()) {
            rootComp.setSystemCompId(Long.parseLong(compData.getProperty("systemCompId")));
        }

        boolean comp_setSystemObjectValue = Boolean.parseBoolean(data.getProperty("systemObject"));
        rootComp.setSystemObject(comp_setSystemObjectValue);

        rootComp.setPath(data.getProperty("path"));

        // Unlike populateFDobject, component created and last-modified timestamps are not read.
        userId = data.getProperty("createdBy");
        User usrComp = new User();
        usrComp = getUserObj(userId, usrComp);
        rootComp.setCreatedBy(usrComp);

        User usrCompLmd = new User();
        userId = data.getProperty("lastModifiedBy");
        usrCompLmd = getUserObj(userId, usrCompLmd);
        rootComp.setLastModifiedBy(usrCompLmd);

        compAttrEnum = ixReader.getChildData(compData, "component_attributes");
        Map<String, AttributeValue> compAttrMap = new HashMap<String, AttributeValue>();

        while ((compAttrEnum != null) && (compAttrEnum.hasMoreElements())) {
            Object obj1 = compAttrEnum.nextElement();
            Properties comAtrData = (Properties)obj1;
            AttributeValue attVal = new AttributeValue();
            String name = comAtrData.getProperty("name");
            String value = comAtrData.getProperty("value");
            String locale = comAtrData.getProperty("locale");
            String type = comAtrData.getProperty("type", "1");       //default value
            //link components attributs
            if(value == null && (comAtrData.get("value") !=null) && comAtrData.get("value") instanceof Properties)
              {
                Properties props = (Properties)comAtrData.get("value");
                Properties a = (Properties)props.get("a");
                String val = a.getProperty("val");
                String href = a.getProperty("href");
                value = "<a href=\"" + href + "\">" +  val + "</a>";
             }
            attVal.setName(name);
            attVal.setValue(value);
            attVal.setLocale(locale);
            attVal.setType(type);
            // Keyed by name, so a repeated name keeps the last entry.
            compAttrMap.put(attVal.getName(), attVal);
        }
        rootComp.setAttributeValues(compAttrMap);
        // Runs after the map is stored on the component and may rewrite the _id value inside that
        // map.
        validateComponent (rootComp, compAttrMap);
        //handling locale attributes for components
        localeAttrEnum = ixReader.getChildData(data, "locale_attributes");
        String next_locale = null;
        String prev_locale = null;
        Map<String, AttributeValue> localeAttrMap = new HashMap<String, AttributeValue>();
        // Uses the same run-by-locale grouping as populateFDobject. A component always stores the
        // final map, which is empty and under a null locale when there are no entries.
        while ((localeAttrEnum != null) && (localeAttrEnum.hasMoreElements())) {
            Object objFormAttr = localeAttrEnum.nextElement();
            Properties localeAtrData = (Properties)objFormAttr;
            AttributeValue localeAttVal = new AttributeValue();
            localeAttVal.setName(localeAtrData.getProperty("name"));
            localeAttVal.setValue(localeAtrData.getProperty("value"));
            localeAttVal.setLocale(localeAtrData.getProperty("locale"));
            localeAttVal.setType(localeAtrData.getProperty("type", "1"));
            next_locale = localeAtrData.getProperty("locale");
            next_locale = localeAtrData.getProperty("locale");
            if (!next_locale.equals(prev_locale) && (prev_locale != null)) {
                rootComp.setLocalAttributes(prev_locale, localeAttrMap);
                localeAttrMap = null;
                localeAttrMap = new HashMap<String, AttributeValue>();
            }

            prev_locale = next_locale;
            localeAttrMap.put(localeAttVal.getName(), localeAttVal);
        }
        if (localeAttrMap != null) {
            rootComp.setLocalAttributes(prev_locale, localeAttrMap);
        }

        return rootComp;
    }
    
    private void validateComponent (Component rootComp, Map<String, AttributeValue> compAttrMap) {
        int compType = Integer.parseInt(rootComp.getType());
        AttributeValue attr = null;
        // check for associated report plugins of old ix and
        // notify users to check for the corresponding report object/plugin in new ix
        if (compType == 9 || compType == 19 || compType == 21) {
            attr = compAttrMap.get("reportobjid");
            if (attr != null) {
                log.warn(rootComp.getName() + ": is associated with report object/plugin."
                        + " Please ensure that corresponding report object/plugin exists"
                        + " in your environment");
            }
        }
        if (compType == 17) {
            attr = compAttrMap.get("onlookup");
            if (attr != null && attr.getValue().contains("ca_fdDoFieldLookup")) {
                log.warn(rootComp.getName() + ": is associated with report object/plugin."
                        + " Please ensure that corresponding report object/plugin exists"
                        + " in your environment");
            }
        }
        // replace id with a valid one. Needed only for fields where it would be used.
        attr = compAttrMap.get("_id");
        // Types 3, 4, 10, 11, 16 and 22 (ColumnLayout, Column, LabelField, SimpleComboValue,
        // FieldSet, TableRow) keep their _id. For every other type, an _id that is missing, blank,
        // or not matching [_a-z][a-z0-9_]* after lower-casing gets field_N from the static
        // counter. For example, "1abc" and "my id" fail, while "My_Id" passes. When no _id
        // attribute exists, the new id is only logged.
        if (compType != 3 && compType != 4
                && compType != 10 && compType != 11
                && compType != 16
                && compType != 22) {
            if ((attr == null) || attr.getValue().trim().length() == 0 
                    || !attr.getValue().trim().toLowerCase().matches("[_a-z][a-z0-9_]*")) {
                String newid = "field_" + uniqueFieldId++;
                if (attr != null) {
                    attr.setValue(newid);
                }
                log.warn("Id for " + rootComp.getName() + ": has been changed to:"
                        + newid + " because the supplied was invalid."
                        + " Please update your form and javascript accordingly.");
            }
        }
    }

    /**
     * Create the component object for the given component type.
     *
     * @param compType
     * @return
     */
    private Component getCompObject(int compType) {
        Object o = null;
        // Types 18 and 2 both yield a Form. Any type not listed returns null.
        switch(compType) {
            case 18: // FDConstants.VIEW_CATALOG_FORM:
            case 2: // FDConstants.FORM:
                o = new Form();
                break;
            case 4: // FDConstants.COLUMN:
                o = new Column();
                break;
            case 3: // FDConstants.COLUMN_LAYOUT:
                o = new ColumnLayout();
                break;
            case 5: // FDConstants.TEXT_FIELD:
                o = new TextField();
                break;
            case 7: // FDConstants.CHECKBOX:
                o = new CheckBox();
                break;
            case 8: // FDConstants.TEXTAREA:
                o = new TextArea();
                break;
            case 9: // FDConstants.SIMPLE_COMBOBOX:
                o = new SimpleComboBox();
                break;
            case 10: // FDConstants.LABEL_FIELD:
                o = new LabelField();
                break;
            case 11: // FDConstants.SIMPLE_COMBOVALUE:
                o = new SimpleComboValue();
                break;
            case 12: // FDConstants.RADIO_GROUP:
                o = new RadioGroup();
                break;
            case 13: // FDConstants.RADIO_CHOICE:
                o = new Radio();
                break;
            case 14: // FDConstants.DATE_FIELD:
                o = new DateField();
                break;
            case 15: // FDConstants.IMAGE:
                o = new Image();
                break;
            case 16: // FDConstants.CONTAINER:
                o = new FieldSet();
                break;
            case 17: // FDConstants.LOOKUP_FIELD:
                o = new LookupField();
                break;
            case 19:
                o = new DualList();
                break;
            case 20:
                o = new SpinnerField();
                break;
            case 21:
                o = new Table();
                break;
            case 22:
                o = new TableRow();
                break;
            case 23:
                o = new Slider();
                break;
            case 24:
                o = new PageLayout();
                break;
            case 25:
                o = new Page();
                break;
            default:
                break;
        }
        return (Component)o;
    }
    /**
     * Resolve the user for the given user id, falling back to spadmin or
     * any user with the spadministrator role.
     *
     * @param userId
     * @param usr
     * @return
     * @throws Exception
     */
    protected User getUserObj(String userId, User usr) throws Exception {
        // With any destination flag, the id is copied without a lookup. Otherwise the stored
        // contact is used if found; failing that, the contact spadmin; failing that, the first
        // user with the spadministrator role. If none exists, both id and UUID are set to null.
        // The passed User is filled and returned.
        if (getFlags().get("destination") != null) {
            //for json file no need to validate user
            usr.setUserId(userId);
            return usr;
        }

        CAContact m_user = ContactHelper.getUserFromDb(userId, false, false);
        log.trace ("Getting User Object. UserId : " + userId);
        String new_userID = null;
        Object new_UUID = null;
        if (m_user != null) {
            usr.setUserId(userId);
            usr.setUserUUID((byte[])m_user.getUserUUID());
            log.trace ("found user Object. UserId : " + userId);
        } else {
          log.trace ("searching for spadmin");
          m_user = ContactHelper.getUserFromDb("spadmin", true, false);
          if (m_user != null) {
              usr.setUserId("spadmin");
              usr.setUserUUID((byte[])m_user.getUserUUID());
              log.trace ("spadmin found in ca_contact table, hence using it");
          } else {
           log.trace ("spadmin not found, searching for any user with spadministrator role");
           Vector<com.ca.usm.user.User> vec = ContactHelper.getUsers4Role("spadministrator");
           Iterator<com.ca.usm.user.User> itr = vec.iterator();
           com.ca.usm.user.User new_user = null;
            if (itr.hasNext()) {
                new_user = itr.next();
                new_userID = new_user.getUserID();
                new_UUID = new_user.getUserUUID();
                log.trace ("user with spadministrator role found, UserId : " + new_userID);
            }

            usr.setUserId(new_userID);
            usr.setUserUUID((byte[])new_UUID);
           }
        }
        return usr;
    }

    /**
     * Import Form Folder for the given Id
     * @return IXUtilReport
     */
    @Override
    public IXUtilReport importFile(Map props) throws Exception  {
        // checkParams runs before anything else. Then translations, format, options and CAWF
        // handling are applied in that order, and each file is parsed by ixReader, which calls
        // back into importData.
        checkParams(props);
        
        ixReader util = null;

        try {
            log.trace("Starting Form Import");
            // With include_translation, translated strings are merged into the input file before
            // parsing, under //xml/folder. They replace existing strings for a destination
            // containing json and are appended otherwise. A file not found at the given name is
            // retried with ix.getFileLocation() as parent path.
            if (props.containsKey("include_translation")) {
                LocalizationUtil l10nUtil = new LocalizationUtil();
                String fileName = String.valueOf(props.get("f"));
                if (fileName == null) {
                    throw new Exception("Please provide the file name with flag -f");
                }
                File f = new File(fileName);
                if (!f.exists()) {
                    // look relative to the file location of the ix dir
                    f = new File(ix.getFileLocation(), fileName);
                }
                if ((getFlags().get("destination")  != null) && ((String)getFlags().get("destination")).contains("json")) {
                    l10nUtil.replaceTranslatedStrings(f, "//xml/folder");
                } else {
                    l10nUtil.appendTranslatedStrings(f, "//xml/folder");
                }
            }
            
            // Input is always parsed as XML, overriding any format given.
            props.put("format", "XML");
            // An import into a leaf tenant named by domain is rejected before any file is read.
            validateImportProperties (props);
            
            if (props.get("contentpack") != null ) {
                contentPackName = (String) props.get("contentpack");
            }

            // These options take effect by presence alone; their values are ignored.
            modifiedOnly = props.containsKey("modified_only") ? true : false;
            disallowDuplicates = props.containsKey("disallow_duplicates") ? true : false;

            util = new ixReader();
            log.trace("Initialized Form Import Environment");
            // cawf must hold a Boolean, or the cast fails.
            if (props.get("cawf") != null) {
                isCAWF = (Boolean) props.get("cawf");
            }
            if (isCAWF){
                // A path containing .xml is treated as one CAWF file: it is transformed to
                // GXTFormImport.xml, and that file is imported. Otherwise the path is read as a
                // directory, and each file in it is transformed and imported in turn, with f
                // replaced for each file. Each name must contain .xml for setcawfFileName.
                if (props.get("f").toString().contains(".xml")) {
                    setcawfFileName(props);
                    callCAWF2GXTTransfomer(props);
                    util.importFile(props, this);
                } else{
                    // Import Process for cawf of tar file
                    File cawfFolder = new File((String) props.get("f"));
                    File[] files = cawfFolder.listFiles();
                    props.remove("f");
                    for (File cawfInputFile : files) {
                        props.put("f", cawfInputFile);
                        setcawfFileName(props);
                        callCAWF2GXTTransfomer(props);
                        util.importFile(props, this);
                        props.remove("f");
                    }
                }
            } else {
                util.importFile(props, this);
            }

            util.info("--------------------------------");
            util.info("Forms Imported");
            util.info("--------------------------------");
        }catch (DuplicateObjectException dupEx) {
            util.error("Object already present", dupEx);
            report = null;
        } catch (IXException ixex) {
            throw ixex;
        } catch (Exception ex) {
            util.critical("Error importing FDObjects", ex);
            report = null;
        } finally {
            if (report != null) {
               generateReport(FORM_NAME);
          }
          if (util != null) {
        		util.release();
          }
        }

        return report;
    }

    private void validateImportProperties(Map props) throws IXException {
        // The domain value must name a tenant that getTenant can find.
        if ((props.get("domain") != null) && TenantHelper.getTenant((String)props.get("domain")).isLeafTenant()) {
            throw new IXException(IXEnum.SERVICE_NO_OFFERINGS_FOLDERS_IN_LEAF_TENANT);
        }
    }

    private void setcawfFileName(Map props) {
        String tempFileName = props.get("f").toString();
        // Keeps the text between the last file separator and ".xml". Example: "C:\forms\Order.xml"
        // gives "Order" on Windows, "/forms/Order.xml" elsewhere.
        cawfFileName = tempFileName.substring(tempFileName.lastIndexOf(File.separator) + 1, tempFileName.indexOf(".xml"));
    }

    private void callCAWF2GXTTransfomer(Map props) {
        try {
            System.out.println("Entering Transformation");
            // Transforms the f file with scripts/ixTransformer/ReadyForm.xsl under usm.home into
            // GXTFormImport.xml in the same place, then points f at that output. Each call
            // overwrites the same output file. Errors are printed and leave f unchanged, so the
            // untransformed file is imported.
            String inputFileName_Path = props.get("f").toString();
            File inputXmlFile = new File(inputFileName_Path);
            File outPutXmlFile = new File(System.getProperty("usm.home")
                    + File.separator + "GXTFormImport.xml");

            FileOutputStream outputXmlFile = new FileOutputStream (outPutXmlFile);
            File xslFile = new File(System.getProperty("usm.home")
                    + File.separator + "scripts" + File.separator + "ixTransformer" + File.separator + "ReadyForm.xsl");

            process(inputXmlFile, xslFile, outputXmlFile);
            outputXmlFile.close();
            System.out.println("Transformation Done");
            props.remove("f");
            props.put("f", outPutXmlFile.getPath());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void process(File xmlFile, File xslFile, OutputStream out)
            throws TransformerException {
        process(new StreamSource(xmlFile), new StreamSource(xslFile),
                new StreamResult(out));
    }
    public void process(Source xml, Source xsl, Result result)
            throws TransformerException {
        // With DomProcessor caching on, compiled templates are shared by stylesheet system id;
        // otherwise the stylesheet is compiled on every call. A new Transformer is created for
        // each transform.
        Templates template = null;
        if (DomProcessor.m_cache_enabled) {
            template = DomProcessor.templateCache.get(xsl.getSystemId());
            if (template == null) {
                template = factory.newTemplates(xsl);
                DomProcessor.templateCache.put(xsl.getSystemId(), template);
            }
        } else {
            template = factory.newTemplates(xsl);
        }
        template.newTransformer().transform(xml, result);
    }
    @Override
    protected void exportChild(DBObject cObj, String cElement, Vector fields,
            Vector values) throws Exception {
        // Copies the child's field and value iterators into two new vectors and appends them as
        // one nested pair under cElement. This keeps the element name and its pair at the same
        // index in fields and values.
        Iterator itr1 = cObj.fields();
        Iterator itr2 = cObj.values();
        Vector cFields = new Vector();
        Vector cValues = new Vector();
        while (itr1.hasNext()) {
            cFields.add(itr1.next());
        }
        while (itr2.hasNext()) {
            cValues.add(itr2.next());
        }
        Vector[] child = { cFields, cValues };
        fields.addElement(cElement);
        values.addElement(child);
    }

    /**
     * Check whether the Folder or Form exists by name.
     *
     * @param name The Form/Folder Name.
     * @param tenant  The Form/Folder Tenant.
     * @param formType The Form/Folder Type
     * @return the id of the Form/Folder, or null if it doesn't exist
     */
    private String existsFormOrFolderByName(String name, String tenant, String formType) throws Exception {
        // Returns the id of the first row whose name, tenant and type ("1" folder, "2" form) match
        // exactly, or null. importForm calls it only when disallowDuplicates is set.
        String getFormIdStr =
                " select form_entity_id  from usm_form_entities"
                        + " where  form_entity_name  = ? "
                        + " and tenant_id  = ? "
                        + " and form_entity_type = ? ";
        IDataSource db = BillingManager.getBillingDB("");
        Iterator<?> formIdItr = db.executeQuery(getFormIdStr, name, tenant, formType);
        db.commit();
        if (formIdItr.hasNext()) {
            return ((DBObject)formIdItr.next()).getString("form_entity_id");
        } else {
            return null;
        }
    }

    /**
     * @param modifiedOnly the modifiedOnly to set
     */
    public void setModifiedOnly(boolean modifiedOnly) {
        this.modifiedOnly = modifiedOnly;
    }

    /**
     * @param disallowDuplicates disallowDuplicates
     */
    public void setDisallowDuplicates(boolean disallowDuplicates) {
        this.disallowDuplicates = disallowDuplicates;
    }

    /**
     * Method overriden for checking for object specific params
     * 
     *
     */
    @Override
    public boolean checkObjectSpecificParam(String parameterName) {
        // Accepts folder and form as options for this plugin, in addition to those the base class
        // accepts.
        if ("folder".equals(parameterName) || "form".equals(parameterName)) {
            return true;
        }
        return super.checkObjectSpecificParam(parameterName);
    }
}
