/*
 * Turns a CSV of offerings, rate plans and rate items into an XML file and then imports that file.
 * importFile opens an ixReader, which calls importData once per line. The header line is mapped to
 * target fields through the ix.getConfig() properties, whose prefixes service, sog, soe and folder
 * pick the target, and 'defaults.' keys are collected at the same time. Every later line then goes
 * through importOffering, setFolders, setOfferings, setRatePlans and setRateItems in that order.
 * Each record is a Vector[] pair of parallel name and value lists whose values are strings or
 * nested pairs, nested as root, folders, offerings, rate plans, rate items and inclusions. Rows
 * with blank names continue the pending offering, latest plan and current folder tree kept in
 * fields, and after the last line the root is written with an ixWriter and that file's path is
 * passed to ix.main with an import command.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Plugin driven by ixReader: importFile starts the read and receives importData callbacks, and all
 * state carried from row to row lives in the instance fields below, which only the constructor
 * initialises.
 */
public class ixOfferingRatePlan_CSV extends ixPlugin

{

    private static final Log log = LogFactory.getLog(ixOfferingRatePlan_CSV.class);

    /**
     * Name of the XML file set on the writer in setWriter, and appended by getOutputFilePath to
     * build the path passed on for the follow-up import.
     */
    private final String FILE_NAME = "export_csv.xml";
   
    /**
     * Used by setRootOffering as the root's domain and offering_name when the domain passed in is
     * null or empty; m_domain itself is left as it was.
     */
    private final String DEF_DOMAIN = "BSO";
    
    /**
     * Subfolder under the view folder used by getOutputFilePath when the ix.file.location property
     * is absent or empty.
     */
    private final String DEF_IX_FOLDER = "exports";
    
    /**
     * Attribute that folders, offerings, rate plans and rate items receive with today's GMT date
     * whenever neither the row nor a default has supplied it.
     */
    private final String DATE_AVAILABLE = "date_available";
    
    String m_file; //filename

    int m_test=0;

    int m_rec; //current row number for display purposes

    //vectors to get the entire CSV file in order to parse
    Vector m_rawData = new Vector();

    Vector m_AllFields = new Vector();

    /**
     * Root node: names in [0], values in [1], where a value is either a String attribute or a
     * nested Vector[] node. setRootOffering fills it, finished folder trees and offerings are
     * appended as 'offering' children, and writeToFile strips the root's seven own attributes
     * before output.
     */
    Vector[] m_rootObject = new Vector[2];

    //offering folders
    String m_domain=null ; //provide default domain!

    /**
     * CSV headers whose mapping ends in offering_name; each such column holds the name of one
     * folder level, in header order from the top level down.
     */
    Vector m_FoldersFields_Map_Names;

    /**
     * Remaining folder columns: CSV header mapped to the mapping text after its first dot, which
     * setFolderAttributes searches for the folder header it contains.
     */
    HashMap m_FoldersFields_Map ;

    Vector m_FoldersValues ;

    /**
     * Folder defaults keyed by the config key text after 'defaults.folder.'; addDefaultsToFolder
     * applies those whose key contains the lowercased folder header.
     */
    HashMap m_FoldersFields_Map_Defaults ;

    /**
     * Top folder node of the tree being built. Its [1] stays null until the first folder row,
     * which is how other methods tell whether any folder exists; resetFolders empties it in place
     * when a new tree starts.
     */
    Vector[] m_Folders_XML; //ordered names and values for folder

        /**
         * Deepest folder created by the latest folder row; its offering_id becomes the parent_id
         * of offerings built after it.
         */
        Vector[] m_LeafFolder; //ordered names and values for leaf folder

    /**
     * True when the current row has at least one non-blank folder name; set by importOffering.
     */
    boolean m_b_Folders;

    /**
     * True when the current row's folder names differ from the current tree; it makes setOfferings
     * build an offering from the row even when the offering name is unchanged.
     */
    boolean m_b_Is_NewFolder=false;

    /**
     * Next folder id; setRootOffering takes the first value, so the root gets 20000 and the first
     * folder 20001.
     */
    long m_folder_id=20000;

    //offerings
    Vector m_OfferingsFields = new Vector();

    /**
     * Headers of the offering columns, index-aligned with m_OfferingsFields, which holds the
     * target field names; both lists must keep the same length and order.
     */
    Vector m_OfferingsFields_Map  = new Vector(); //offerings config names (FirstName, SVBundName, etc) 	

    Vector m_OfferingsValues = new Vector();

    /**
     * Offering node built from the latest offering row but not yet placed in the tree; it is
     * placed when a later row names another offering or starts new folders, or after the last row.
     */
    Vector[] m_Offerings_XML; //ordered names and values for offerings

    /**
     * Offering defaults keyed by the text after the last dot of 'defaults.service...' config keys.
     */
    HashMap m_Offerings_Defaults = new HashMap();

    /**
     * Set by importOffering from the row's offering columns and set true whenever setOfferings
     * builds an offering; setOfferings reads it to decide whether a finished offering without
     * folders goes under the root.
     */
    boolean m_b_Offering=false;

    /**
     * True when the current row names an offering different from the pending one, meaning the
     * pending one has just been placed.
     */
    boolean m_b_Offering_done=false;

    //rate_plans
    Vector m_RatePlanFields  = new Vector(); //rate_plan table field names

    /**
     * Headers of the rate plan columns, index-aligned with m_RatePlanFields.
     */
    Vector m_RatePlanFields_Map  = new Vector(); //rate_plan config names   	

    Vector m_RatePlanValues  = new Vector(); 

    /**
     * Latest rate plan built. It is never cleared, so its rate_plan_name is what isNewRatePlan
     * compares against, even after a new offering has started.
     */
    Vector[] m_RatePlan_XML; //ordered names and values for rate_plan

    /**
     * The copy of the latest plan that sits inside the offering node; rows with rate item values
     * but no plan values append their items here. It keeps pointing at the last plan added by
     * addRatePlanToOffering, whichever offering holds it.
     */
    Vector[] m_ParentPlan ; //ordered names and values for parent

    /**
     * Rate plan defaults keyed by the text after the last dot of 'defaults.sog...' keys.
     */
    HashMap m_RatePlan_Defaults  = new HashMap();

    /**
     * True when the current row has rate plan values; setRateItems uses it to choose between the
     * new plan and m_ParentPlan as the item's parent.
     */
    boolean m_b_plans=false;

    /**
     * Next rate plan id, starting at 10000.
     */
    long m_rate_plan_id=10000;

    //rate_items
    Vector[] m_RateItem_XML; //ordered names and values for rate_item
    
    /**
     * Rate item target field names, index-aligned with the header list in m_RateItemFields_Map.
     */
    Vector m_RateItemFields  = new Vector(); //rate_item table field names 

    Vector m_RateItemFields_Map  = new Vector();   	

    Vector m_RateItemValues  = new Vector(); 

    /**
     * Rate item defaults keyed by the text after the last dot of 'defaults.soe...' keys.
     */
    HashMap m_RateItem_Defaults  = new HashMap(); 

    /**
     * Column given to the latest rate item; it counts up while consecutive items of the same plan
     * share a rate_row.
     */
    long m_RateItem_Col; //resetting per 0 per rate_plan

    /**
     * rate_row of the latest rate item, compared with the next item's rate_row to decide whether
     * the column continues or restarts at 0.
     */
    long m_RateItem_Last_Row; 

    long m_rate_item_id=10000;

    HashMap m_ImportingFieldsMap = null;

    BufferedReader m_read ;

    /**
     * Writer for the generated XML; most methods also log errors through it, so setWriter must run
     * before any row is processed.
     */
    ixWriter m_writer = null;

    /**
     * True until setOfferings builds the first offering; while it is true importOffering builds
     * the root, and only once it is false does a folder row place the pending tree.
     */
    boolean m_b_first = true;

    /**
     * Next offering id, starting at 10000.
     */
    long m_offering_id = 10000;
    
    /**
     * Stays 0 until the header line has been mapped; importData treats every later call as a data
     * row.
     */
    int intFisrt = 0 ;

    //=============================constructor===============
    public ixOfferingRatePlan_CSV() 
    {
        // The node pairs start with null halves, and methods test [0] or [1] for null to mean that
        // the node has not been built yet.
        m_b_Offering=false;	
        m_OfferingsFields = new Vector();
        m_OfferingsFields_Map  = new Vector();
        m_OfferingsValues = new Vector(); 
        m_Offerings_Defaults = new HashMap();
        
        m_RatePlanFields  = new Vector(); 
        m_RatePlanFields_Map  = new Vector(); 
        m_RatePlanValues  = new Vector();
        m_RatePlan_Defaults  = new HashMap();
        
        m_RateItemFields = new Vector();
        m_RateItemFields_Map = new Vector();
        m_RateItemValues = new Vector();
        m_RateItem_Defaults = new HashMap();
        
        m_ImportingFieldsMap = new HashMap();
        
        m_rawData = new Vector<String>();
        m_AllFields = new Vector<String>();
        m_rootObject = new Vector[2]; 
        
        m_FoldersValues = new Vector();
        m_FoldersFields_Map = new HashMap();
        m_FoldersFields_Map_Names  = new Vector();
        m_FoldersFields_Map_Defaults = new HashMap();
        
        m_Folders_XML = new Vector[2]; 
        m_LeafFolder = new Vector[2]; 
        m_Offerings_XML = new Vector[2]; 
        m_RatePlan_XML = new Vector[2]; 
        m_RateItem_XML = new Vector[2];
    }

    //==============================ID generator for Rate Item, Offerings, etc===============
    private long incrementFolderID()
    {
        // Returns the current value and then advances it, so ids are handed out in call order:
        // 20000, 20001, and so on.
        return m_folder_id++;
    }

    private long incrementRateItemID()
    {
        // Post-increment as above, so the first rate item gets 10000.
        return m_rate_item_id++;
    }

    private long incrementOfferingID()
    {
        return m_offering_id++;
    }

    private long incrementRatePlanID()
    {
        return m_rate_plan_id++;
    }

    //============================Release writer======================
    private void releaseWriter( ixWriter writer)
    {
        // The null check lets importFile's finally block call this even after the success path has
        // released and nulled m_writer.
        if(writer!=null)
        {
            writer.release();	
        }
    }

    //======================Adds Default Folder values from IX config===========================

    private void addDefaultsToFolder(HashMap defaults, Vector[] curr,String folder_name)
    {
        String key = null;

        String value = null;

        String pName = null;

        int index = 0;
        
        // A node with no names vector has had no attributes added yet, so no defaults are applied
        // to it.
        if(curr[0] == null){
        	return ; 
        }
        
        Iterator iterator = defaults.keySet().iterator();
        
        try
        {
            while (iterator.hasNext())
            {
                key = (String)iterator.next();

                value = (String)defaults.get(key);

                // Matching is by substring of the lowercased folder header, so a header contained
                // in another header's text also collects that header's defaults. Example: stored
                // key 'region.class' with value 5 and folder header 'Region' give the attribute
                // class=5.
                if(key.indexOf(folder_name.toLowerCase()) >= 0)
                {	
                        index= key.lastIndexOf(".");
                        // The attribute name is the text after the last dot; a key without a dot
                        // gives null, which addAttribute ignores. Since addAttribute keeps
                        // existing names, values already read from the row win over these
                        // defaults.
                        pName = (index >= 0)? key.substring(index + 1) : null;
                        addAttribute(curr,pName,value); //e.g. domain,cls
                }
            }
        } catch (Exception ex)
        {
            m_writer.critical("Error in addDefaultsToFolder", ex);
        }	    
    }
	//================Adds Default Rate Item, Rate Plan, Offering values from IX config file===========================	    
    private void addDefaults(HashMap defaults, Vector[] curr)
    {
       
        Object value = null;		    
        
        Object key = null;
        
        if(curr[0] == null){
        	return ; 
        }
        
        Iterator iterator = defaults.keySet().iterator();
        
        try
        {
            while (iterator.hasNext())
            {
                key = iterator.next();
                value = defaults.get(key);

                // Blank defaults are skipped; addAttribute ignores names already present, so
                // defaults only fill gaps left by the row and by the fixed attributes added before
                // this call.
                if ((value != null) && !(value.toString().equals("")) )
                {	
                        addAttribute(curr,key.toString(),value.toString()); //e.g. domain,cls
                }
            }
        } catch (Exception ex)
        {
            m_writer.critical("Error in addDefaults", ex);
        }
    }

    //=======================Collects all offerings, etc and Folder Default values from IX config=============================

    private void setDefaults()
    {
        String key=null;

        String value =null;

        String pName = null; 

        int index = 0;	

        Properties prop = ix.getConfig(); //IXUTIL.CFG file properties

        Enumeration k = prop.keys(); //all Keys

        // keys() and elements() of the same Properties are walked in step, relying on the
        // Hashtable returning both in the same order while it is not modified.
        Enumeration v = prop.elements();

        try
        {
            while(k.hasMoreElements())
            {
                key = (String) k.nextElement(); 
                value = (String) v.nextElement(); 

                if(key.startsWith("defaults"))
                {
                     index= key.indexOf(".");

                     // Example: 'defaults.service.domain' gives 'service.domain', and the matching
                     // branch below keeps only 'domain'.
                     pName = (index >= 0)? key.substring(index + 1): null; //domain, firstname, etc

                     if(pName != null && pName.startsWith("service"))
                     {
                            index= pName.lastIndexOf(".");
                            pName = (index >= 0 )? pName.substring(index + 1) : pName; //domain, colName

                            if(value !=null && pName != null)
                            {
                                    m_Offerings_Defaults.put(pName,value);	//store domain, colName default values for Offering
                            }   
                     }

                     else if(pName != null && pName.startsWith("sog"))
                     {
                            index= pName.lastIndexOf(".");
                            pName = (index >= 0 )? pName.substring(index + 1) : pName; //domain, colName

                            if(value !=null && pName != null)
                            {
                                    m_RatePlan_Defaults.put(pName,value);	//store domain, colName default values for RatePlan
                            }   
                     }
                     else if(pName != null && pName.startsWith("soe"))
                     {
                            index= pName.lastIndexOf(".");
                            pName = (index >= 0 )? pName.substring(index + 1) : pName; //domain, colName

                            if(value !=null && pName != null)
                            {
                                    m_RateItem_Defaults.put(pName,value);	//store domain, colName default values for RateItem
                            }   
                     }
                     else if(pName != null && pName.startsWith("folder"))

                     {
                            // For folders, everything after the first dot is kept:
                            // 'defaults.folder.region.class' is stored as 'region.class', so
                            // addDefaultsToFolder can later match it against a folder header.
                            index= pName.indexOf(".");
                            pName = (index >= 0 )? pName.substring(index + 1) : pName; //e.g. folder1 or domain, colName

                            if(value !=null && pName != null)
                            {	
                                //folder1.0.class							    
                                m_FoldersFields_Map_Defaults.put(pName,value);	//store folder1 or domain, colName default values for Folder Default
                            }   
                    }
                }	
            }
        }
        catch (Exception e)
        {
          m_writer.error("Exception occured in ixOfferingRatePlan_CVS::setDefaults() ==> "+e.getMessage());
        }
    }

    //===========Maps another set of names for Offering, etc that User wants============
    private void setFieldMapping(Vector flds)
    {
        String value =null;
        String pName = null; 
        String pNameLevel2 =null; 
        String map_name =null;
        int index = 0;	
        Properties prop = ix.getConfig(); //IXUTIL.CFG file properties
        Enumeration e1 = flds.elements(); // entire list of CSV file
        try
        {
            while(e1.hasMoreElements())
            {
                    pName=null;
                    pNameLevel2=null;
                    map_name= (String) e1.nextElement(); 
                    // The lookup uses the lowercased header, so the config keys must be lowercase;
                    // headers without a mapping are ignored.
                    value = prop.getProperty(map_name.toLowerCase()); //cls=Subscription Class
                    if(value !=null )
                    {
                            // The mapping's prefix picks the target kind and the text after its
                            // last dot becomes the field name, e.g. a header mapped to
                            // 'service.x.offering_name' adds offering_name to m_OfferingsFields
                            // and the header to m_OfferingsFields_Map at the same index.
                            if(value.startsWith("service"))
                            {
                                    index= value.lastIndexOf(".");
                                    pName = (index >= 0 )? value.substring(index + 1) : null; //Subscription Class
                                    m_OfferingsFields.addElement(pName);
                                    m_OfferingsFields_Map.addElement(map_name); //Subscription Class, cls
                            }

                            else if (value.startsWith("sog"))
                            {
                                    index= value.lastIndexOf(".");
                                    pName = (index >= 0 )? value.substring(index + 1) : null; //City
                                    m_RatePlanFields.addElement(pName);
                                    m_RatePlanFields_Map.addElement(map_name); //City, rpn
                            }
                            else if (value.startsWith("soe"))
                            {
                                    index= value.lastIndexOf(".");
                                    pName = (index >= 0 )? value.substring(index + 1) : null; //City
                                    m_RateItemFields.addElement(pName);
                                    m_RateItemFields_Map.addElement(map_name); //City, rpn
                            }
                            //folders are created dynamically during runtime so need to be added to hashmaps
                            else if (value.startsWith("folder"))
                            {
                                    // Example: 'folder.Region.offering_name' keeps
                                    // 'Region.offering_name', whose last part marks a folder name
                                    // column; 'folder.Region.class' stores 'Region.class' for
                                    // setFolderAttributes.
                                    index= value.indexOf(".");
                                    pName = (index >= 0 )? value.substring(index + 1) : null; //offering_name or domain
                                    if(pName != null)
                                    {
                                        index = pName.lastIndexOf(".");	
                                    }
                                    pNameLevel2 = (index >= 0)? pName.substring(index + 1) : null; //Level2 value
                                    if(pNameLevel2 !=null && pNameLevel2.equals("offering_name"))
                                    {

                                        m_FoldersFields_Map_Names.addElement(map_name); //folder1Name, folder2Name
                                    }
                                    else
                                    {
                                        m_FoldersFields_Map.put(map_name,pName); //map_name: folder1Name, folder2Name or domain and pName: such as 0.class 	
                                    }
                            }
                    }
            }
        } 
        catch (Exception e)
        {
          m_writer.error("Exception occured in ixOfferingRatePlan_CVS::setFieldMapping() ==> "+e.getMessage());
        }	
    }

    //==================Set XML format
    private void setWriter() 
    {
        Properties props = new Properties();

        m_writer = new ixWriter();

        try
        {
            // Output goes to FILE_NAME in XML format; if initialisation fails, the error is logged
            // on the writer, which is already assigned at this point.
            props.put("format", "XML");

            props.put("f", this.FILE_NAME);

            m_writer.initialize("IXOF0000", props);	

        } catch (Exception ex)
        {
            m_writer.critical("Error exporting offerings:", ex);
        }
    }

    //===============Reset Offering specific global variables
    private void resetOfferings()
    {
        // The pending offering is cleared in place; placed offerings are unaffected because the
        // tree holds copies of their top-level vectors made by addNodeToParent. Both halves of
        // m_Offerings_XML must already exist.
        m_OfferingsValues.clear();

        m_Offerings_XML[0].clear(); 

        m_Offerings_XML[1].clear();
    }
    
    //===============Reset Folder specific global variables
    private void resetFolders()
    {
        // Cleared in place, as for offerings; the tree attached to the root keeps its own copy of
        // the top folder's vectors.
        m_FoldersValues.clear(); 
        
        m_Folders_XML[0].clear(); 

        m_Folders_XML[1].clear();
    }

    //===============Reset Rate Plan specific global variables
    private void resetRatePlans()
    {
        // Only this scratch list is cleared; m_RatePlan_XML and m_ParentPlan keep the last plan.
        m_RatePlanValues.clear();
    }

    //==========Imports entire CSV File Mapping to XML======================
    private void importOffering(Properties propValues)
    {
        // Each flag is true when at least one column of that kind is non-blank in this row.
        m_b_Offering = hasValues(propValues,m_OfferingsFields_Map); //does current row have Offering values?  

        m_b_plans = hasValues(propValues,m_RatePlanFields_Map); //does current row have Rate Plan values?  

        m_b_Folders = hasValues(propValues,m_FoldersFields_Map_Names); //does current row have Folder values?  

        //any new Offering? then last Offering needs to be added somewhere under folders or rootObj
        if(m_b_Folders && !m_b_first)
        {
            // Any row carrying a folder name closes the current tree. The pending offering goes
            // into its deepest folder and a copy of the whole folder tree is added to the root,
            // or, when no folder exists yet, the offering goes under the root. Then the working
            // vectors are cleared. Rows that continue the same folder must leave the
            // folder columns blank; repeating the names starts a second tree.
            if(m_Folders_XML[1] != null)
            {
                addOfferingToFolder(m_Offerings_XML,m_Folders_XML); 
                addNodeToParent(m_rootObject,"offering",m_Folders_XML); 
            }
            else if(m_Offerings_XML[1] != null)
            {
                // No folders yet, so the pending offering is parented to the root's id before its
                // copy is attached.
                String parentID = getAttribute(m_rootObject,"offering_id");
                addAttribute(m_Offerings_XML,"parent_id",parentID); 
                addNodeToParent(m_rootObject,"offering",m_Offerings_XML); 
            }
            resetOfferings();
            resetRatePlans();
            // The null check skips clearing when no folder tree was ever started, because its
            // halves would still be null.
            if(m_Folders_XML[0] != null)
            {
                resetFolders();
            }
        } 
        else if(m_b_first)
        {
             // First data row: builds the root that every later node is parented to; m_b_first
             // stays true until setOfferings builds an offering.
             setRootOffering(m_domain);     
        }

        // Every row continues here, and setFolders hands on to setOfferings, setRatePlans and
        // setRateItems in turn.
        setFolders(m_Folders_XML,propValues); 
        m_RatePlanValues.clear();//essential for rate items mapping
    }

    //=================Checks whether the given field has any values in current Row 
    private boolean hasValues(Properties propValues, Vector fields){

        boolean rc = false;
        String val ="";
        Enumeration e1  = fields.elements();

        try
        {
            while (e1.hasMoreElements())
            {

                val = (String)propValues.get(e1.nextElement()); // get all Folder Name values

                // A single non-blank value is enough; whitespace-only counts as blank, and an
                // empty field list gives false.
                if(val != null && (val.trim().length() != 0 ))
                {
                    rc = true;
                }
            }

        } catch (Exception ex)
        {
            m_writer.critical("hasValues: ", ex);
        }
        return rc;
    }
    
    //=====================Sets folders in CSV Folder vector
    private void setFolderAttributes( Vector[] v,String folder_name, Properties propValues)
    {
        Object key = null;

        String pName = null;

        String value = null;

        int index = 0; // used for parsing attr names such as offering_name
        
        Iterator iterator = m_FoldersFields_Map.keySet().iterator();
        
        try
        {
            while (iterator.hasNext())
            {
                key = iterator.next();

                value = (String)m_FoldersFields_Map.get(key); //e.g. folder1.0.class
                
                // Picks the mapping text that contains this folder's header, e.g. 'Region.class'
                // for header 'Region'. The attribute name is the text after the first dot,
                // 'class', and its value comes from the row's column for that attribute header.
                if(value.indexOf(folder_name) >= 0)
                {	
                        index= value.indexOf(".");
                        pName = (index >= 0 )? value.substring(index + 1) : null; //class or offering_name
                        if(pName != null)
                        {
                            addAttribute(v, pName,(String)propValues.get(key)); 
                        }					
                }
            }
        } catch (Exception ex)
        {
            m_writer.critical("Error in setFolderAttributes", ex);
        }	    
    }
	
	//================Sets Folder Vector in XML format
    private void setFolders(Vector[] parent_folder, Properties propValues)
    {
        String f_name ="";

        String val="";

        Vector[] lastFolder  = new Vector[2]; //contains folder tag at first vector 0 index 
    	
        Vector[] folder;

        Enumeration e1 = m_FoldersFields_Map_Names.elements();
        
        try
        {
            // Rows without folder names, or whose names spell the current path, go straight to
            // offering handling.
            m_b_Is_NewFolder = isNewFolder(propValues); //has current row a new folder?  

            if(!m_b_Folders || !m_b_Is_NewFolder)
            {
                setOfferings(propValues);
                return;
            }

            // Folder columns are visited in header order, so the first non-blank one becomes the
            // top folder and each later one nests under the one before it.
            while (e1.hasMoreElements())
            {
                    f_name = (String) e1.nextElement(); // get all Folder Name values

                    val = (String)propValues.get(f_name); // get folder1Name value or folder2Name value

                    // Blank levels are skipped, so a row with only the first and third folder
                    // names nests the third directly under the first.
                    if(val == null || (val.trim().length() == 0 ))
                    {
                        continue;
                    }

                    //Now if folder has values:

                    //Not the first folder ever:

                    if(m_Folders_XML[0] != null && m_Folders_XML[0].size() != 0 ) 
                    {   	
                            // A deeper level gets its own node with id and attributes complete
                            // before it is attached, because addNodeToParent stores a copy as it
                            // is at that moment.
                            folder = new Vector[2];

                            folder[0] = new Vector();

                            folder[1] = new Vector();

                            addAttribute(folder,"offering_id",String.valueOf(incrementFolderID())); 
                            addAttribute(folder,"status","1");	
                            addAttribute(folder,"is_leaf","0");	
                            addAttribute(folder,"offering_name",val); //e.g. "City" or "State"
                            addAttribute(m_Folders_XML,"domain",m_domain);

                            // Row values are added before defaults, so addAttribute keeps the
                            // row's value when both supply the same field.
                            setFolderAttributes(folder,f_name,propValues); 
                            addDefaultsToFolder(m_FoldersFields_Map_Defaults,folder,f_name); 
                            String date_availible = getAttribute(folder, DATE_AVAILABLE); 
                            if(date_availible == null){
                                Date todayAsGMT = Util.getTodayAsGMT();
                                String frmt_date = todayAsGMT.toString();
                                addAttribute(folder,DATE_AVAILABLE, frmt_date); 
                            }

                            // The second folder column goes directly under the top folder. From
                            // then on the last element is a folder node, and later columns are
                            // added under the deepest folder node.
                            if ( lastFolder[1].lastElement() instanceof Vector[] ) // is last folder a leaf?
                            {  
                               // The last element is the copy stored by addNodeToParent, so the
                               // walk follows copies down to where the newest subfolder actually
                               // sits in the tree.
                               Vector[] parentFolder = (Vector[])lastFolder[1].lastElement();
                               while ( parentFolder[1].lastElement() instanceof Vector[] )
                               {
                                   parentFolder = (Vector[])parentFolder[1].lastElement();
                               }
                               String  parentID = getAttribute(parentFolder,"offering_id");
                               addAttribute(folder,"parent_id",parentID); 
                               addAttribute(folder,"domain",m_domain); 
                               addNodeToParent(parentFolder,"offering",folder); 
                            }
                            else
                            {
                               String   parentID = getAttribute(lastFolder,"offering_id");
                               addAttribute(folder,"parent_id",parentID); 
                               addAttribute(folder,"domain",m_domain); 
                               addNodeToParent(lastFolder,"offering",folder); 
                            }
                              
                            // The local node is kept rather than the copy in the tree; only its
                            // offering_id is read later, and the copy holds the same value.
                            m_LeafFolder = folder; //offerings can be added to this folder 
                            folder=null;
                    }
                    else //first folder
                    {
                            // The halves are created only the first time; after resetFolders they
                            // exist but are empty, and this same branch fills them again.
                            if(m_Folders_XML[0] == null )
                            {
                                m_Folders_XML[0] = new Vector();
                                m_Folders_XML[1] = new Vector();
                            }

                            // Example: with the root holding 20000, the first top folder gets
                            // 20001 and a second level in the same row 20002.
                            addAttribute(m_Folders_XML,"offering_id",String.valueOf(incrementFolderID())); 
                            addAttribute(m_Folders_XML,"status","1");	
                            addAttribute(m_Folders_XML,"offering_name",val); 
                            addAttribute(m_Folders_XML,"base_offering","-1");	
                            addAttribute(m_Folders_XML,"top_base_offering","-1");	
                            addAttribute(m_Folders_XML,"is_leaf","0");	

                            // The top folder is parented to the root and gets base_offering and
                            // top_base_offering of -1, which deeper folders do not get.
                            String parentID = getAttribute(m_rootObject,"offering_id");
                            addAttribute(m_Folders_XML,"parent_id",parentID); 
                            addAttribute(m_Folders_XML,"domain",m_domain);
                            String date_availible = getAttribute(m_Folders_XML, DATE_AVAILABLE); 
                            if(date_availible == null){
                                Date todayAsGMT = Util.getTodayAsGMT();
                                String frmt_date = todayAsGMT.toString();
                                addAttribute(m_Folders_XML,DATE_AVAILABLE, frmt_date); 
                            }

                            setFolderAttributes(m_Folders_XML,f_name,propValues); 
                            addDefaultsToFolder(m_FoldersFields_Map_Defaults,m_Folders_XML,f_name); 
                            // The top folder is both the tree and, until a deeper level appears,
                            // the folder that offerings go into.
                            m_LeafFolder = m_Folders_XML;
                            lastFolder =m_Folders_XML;
                    }
            }
            // lastFolder is assigned only in the top-folder branch, so this keeps m_Folders_XML on
            // that same top node.
            m_Folders_XML = lastFolder;	

            // Offerings are handled after the folders so that their parent_id can come from
            // m_LeafFolder.
            setOfferings(propValues); 	

        } catch (Exception ex)
        {
            m_writer.critical("Error in setFolders:", ex);
        }
    }

    //==================Is current Offering a new one?
    private boolean isNewOffering(Properties propValues)
    {
        boolean rc = false;

        // A column mapped to offering_name is required; the header at the same index supplies the
        // row's name.
        int ind = m_OfferingsFields.indexOf("offering_name");

        String searchFor = (String) m_OfferingsFields_Map.elementAt(ind);

        String offering_name= propValues.getProperty(searchFor);

        String prev = getAttribute(m_Offerings_XML, "offering_name");

        // Example: pending 'Gold' and row 'Silver' give true; a blank row or 'Gold' gives false,
        // as does any row while no offering is pending, including right after resetOfferings.
        if((prev == null) || (offering_name.length() <= 0) || (prev.equals(offering_name)))
        {
            rc = false;
        }
        else 
        {
            rc = true;			
        }

        return rc;	
    }

    //==================Is current Rate Plan a new one?
    private boolean isNewRatePlan(Properties propValues)
    {
        boolean rc = false;

        int ind = m_RatePlanFields.indexOf("rate_plan_name");

        String searchFor = (String) m_RatePlanFields_Map.elementAt(ind);

        String rate_plan_name= propValues.getProperty(searchFor);

        String prev = getAttribute(m_RatePlan_XML, "rate_plan_name");

        // Unlike isNewOffering, having no previous plan counts as new. Example: previous 'Std'
        // with a blank row or 'Std' gives false, and 'Premium' gives true.
        if((prev != null) && ((rate_plan_name.length() <= 0) || (prev.equals(rate_plan_name))))
        {
            rc = false;
        }
        else 
        {
            rc = true;			
        }

        return rc;	
    }

    //==================Is current Folder a new one?
    private boolean isNewFolder(Properties propValues)
    {
        boolean rc=false;

        String field= null;

        String prev_folder = "";

        String cur_folder_path ="";

        String val="";

        /** build up new fold_path **/

        Enumeration e1 = m_FoldersFields_Map_Names.elements();

        while (e1.hasMoreElements())
        {
            field= (String) e1.nextElement(); // folder1Name, folder2Name

            val= (String) propValues.get(field); 
            if(val != null && val.trim().length() != 0)
            {
                // Names are concatenated without separators, e.g. 'Region' and 'North' give
                // 'RegionNorth'; blank levels are left out.
                cur_folder_path = cur_folder_path + val; //City/Boston/... (all Folder attrs)
            }
        }

        prev_folder = getFolderPath(m_Folders_XML);
        // A row with no folder names gives an empty path and never counts as new.
        if( !cur_folder_path.equals(prev_folder) && cur_folder_path.length() > 0)
        {
            rc = true;	
        }

        return rc;

    }

    //==================Returns only offering_name built from all folders, such as City/Boston/...
    private String getFolderPath(Vector[] folder_obj)
    {
        String folder_name= null;

        // A tree never started yields null, which no non-empty path equals.
        if(folder_obj[1] == null) //folder is empty
        {
            return folder_name;
        }

        Object obj = null;

        Enumeration e1 = folder_obj[1].elements();

        folder_name= getAttribute(folder_obj,"offering_name"); 

        // The node's own name comes first, followed by the paths of every child node in order;
        // offerings placed in folders are child nodes too, so their names are part of the string.
        while (e1.hasMoreElements())
        {
            obj= e1.nextElement(); 
            if(obj instanceof Vector[]) 
            {
                //folder
                folder_name += getFolderPath( (Vector[]) obj);	
            }
        }


        return folder_name;

    }

    //========================Sets Offering Vector in XML format but will be attached to root folder if rate plan is new and offering is old else
    // Offering will be dumped in XML under some RatePlan or folder 
    private void setOfferings(Properties propValues)
    {
        Vector fldValues ;

        Enumeration e1;

        String val="";  

        String parentID = null;

        // Placing happens before the new offering replaces m_Offerings_XML below; otherwise the
        // pending offering would be lost.
        m_b_Offering_done = isNewOffering(propValues);

        if(m_b_Offering_done)
        {
            // Without folders, the pending offering is parented to the root; this branch also
            // needs m_b_Offering, and when it is false the offering goes through
            // addOfferingToFolder.
            if(m_Folders_XML[1] == null && m_b_Offering) //no folder exists so use root as parent
            {
                parentID = getAttribute(m_rootObject,"offering_id");
                addAttribute(m_Offerings_XML,"parent_id",parentID);
                addAttribute(m_Offerings_XML,"domain",m_domain);	
                addNodeToParent(m_rootObject,"offering",m_Offerings_XML); 
            }
            else //folder exists so Offering Node will be added under the folders
            {
               
                // addOfferingToFolder descends to the deepest folder of the current tree and stops
                // at the first offering it meets there.
                addOfferingToFolder(m_Offerings_XML,m_Folders_XML); 
            }
        }
        // A continuation row, with the same offering name, not the first row and no new folder, so
        // only its plan and item values are used.
        if(! m_b_Offering_done && !m_b_first && !m_b_Is_NewFolder  ) //Offering hasn't changed yet?
        {
            setRatePlans(propValues);//rate plans under old offering
            return;
        }

        fldValues = new Vector(); //holds 'single' record from CSV file

        e1  = m_OfferingsFields_Map.elements();

        //collect Offering Fields from propValues

        while (e1.hasMoreElements())
        {
            // One value per offering column in header order, so the indexes line up with the field
            // names cloned below; columns missing from the row give null.
            val =(String)propValues.get(e1.nextElement());
            fldValues.addElement(val);	

        }    

        // The size is zero only when no header maps to an offering field.
        if(fldValues != null && fldValues.size() > 0)
        {
            m_b_Offering=true;

            // The clone gives each offering its own names vector, so the attributes appended below
            // do not grow the shared field list.
            m_Offerings_XML[0] = (Vector)m_OfferingsFields.clone(); ;//ordered field names   	
            m_Offerings_XML[1] = fldValues; //ordered values

            // Fixed attributes come before defaults, so a default for offering_id, status, is_leaf
            // or domain has no effect, while selection_type falls back to 1 only if neither the
            // row nor the defaults set it.
            addAttribute(m_Offerings_XML,"offering_id",String.valueOf(incrementOfferingID())); 
            addAttribute(m_Offerings_XML,"status","1");	
            addAttribute(m_Offerings_XML,"is_leaf","1");	
            addAttribute(m_Offerings_XML,"domain",m_domain);

            addDefaults(m_Offerings_Defaults,m_Offerings_XML); 
            if (getAttribute(m_Offerings_XML, "selection_type") == null){
                 addAttribute(m_Offerings_XML,"selection_type","1");                
            }
            // Inside a folder tree, the parent is the deepest folder from the latest folder row.
            if(m_Folders_XML[1] != null){
                String f_parentID = getAttribute(m_LeafFolder,"offering_id");
                addAttribute(m_Offerings_XML,"parent_id",f_parentID);                
            }
            
            String date_availible = getAttribute(m_Offerings_XML, DATE_AVAILABLE); 
            if(date_availible == null){
                 Date todayAsGMT = Util.getTodayAsGMT();
                 String frmt_date = todayAsGMT.toString();
                 addAttribute(m_Offerings_XML,DATE_AVAILABLE, frmt_date); 
            }

        } //if has offering attrs
        m_b_first=false; 
        setRatePlans(propValues);//rate plans under new offering

    }

    //====================Adds new field values to the vector
    private void addAttribute(Vector[] v, String field,String value)
    {
        // The first value wins: a name already present is left unchanged, which is how row values
        // take precedence over fixed attributes and defaults added later.
        if (field != null && getAttribute(v,field) == null)
        {	
            v[0].addElement(field);
            v[1].addElement(value);	
        }    	
    }

    //====================Gets the value of given field from vector
    private String  getAttribute(Vector[] v,String field)
    {

        String value = null;

        int i = 0;

        if(field != null && v[0] != null )
        {
            try
            {	
                java.util.Enumeration e1  = v[0].elements();//attribute names

                while(e1.hasMoreElements())
                 {
                     Object obj = e1.nextElement();

                     // Linear search of the names; the value at the same index is returned, so the
                     // first entry with that name wins. The result is null for a missing name or
                     // for a node whose names half is null.
                     if(obj.equals(field))
                     {	 
                         value = (String) v[1].elementAt(i);
                         return value;

                     }
                     i++;
                 }
            }
            catch (Exception ex)
            {
                m_writer.critical("Error in getAttribute", ex);
            }	
        }       
        return null;	
    }

    //====================Offering RatePlan Inclusion is needed for CDR Preview
    private void addRateDefInclusion(Vector[]rateItem,String offering_id ,String plan_id ,String item_id,boolean b_selected)
    {

            // Builds an offer_ratedef_inclusion child linking the offering, plan and item ids,
            // with selection 1 or 0 from b_selected, and appends it to the rate item node; its id
            // is 10000 for every inclusion.
            Vector[] inclusion =  new Vector[2];

            inclusion[0] = new Vector();

            inclusion[1] = new Vector();

            addAttribute(inclusion,"id",String.valueOf(10000));
            addAttribute(inclusion,"parent_id",offering_id); 
            addAttribute(inclusion,"parent_plan_id",plan_id); 
            addAttribute(inclusion,"child_id",item_id); 
            addAttribute(inclusion,"base_id","-1"); 
            addAttribute(inclusion,"selection", b_selected ? "1" : "0"); 
            addAttribute(inclusion,"domain",m_domain);
            addNodeToParent(rateItem,"offer_ratedef_inclusion", inclusion);
    }

    //===================Adds node to XML format such as offerings tag at the beginning of each offering and its fields after that
    private void addNodeToParent(Vector[] parent, String name, Vector[] value)
    {
        Vector[] children = new Vector[2];	

        children[0]	= new Vector();

        children[1]	= new Vector();

        // The child is a new pair holding the same elements as value, so later additions to
        // value's own vectors do not show in the parent, while nested nodes stay shared; this lets
        // callers reset or replace their working nodes after attaching them.
        copyVector(value,children);

        try
         {
             // A null name attaches nothing.
             if(name != null)
             {
                 parent[0].addElement(name);
                 parent[1].addElement(children);	

             }
         }
         catch (Exception ex)
         {
             m_writer.critical("Error in addNodeToParent:", ex);
         }	
    }

    //====================Sets Root Object tag
    private void setRootOffering(String domain)
    {   
        m_rootObject[0] = new Vector();
        m_rootObject[1] = new Vector();

        if (domain == null || domain.length() == 0){
        	domain = this.DEF_DOMAIN; 
        	log.debug("Domain was not specified");
        }
        try
        {   
            // rootInfo becomes the root offering record that is written out, with a parentInfo
            // child describing a parent whose offering_id is -1.
            Vector[]rootInfo = new Vector[2];

            rootInfo[0] = new Vector();

            rootInfo[1] = new Vector();

            long folderId = incrementFolderID();

            rootInfo[0].addElement("offering_id");
            rootInfo[1].addElement(String.valueOf(folderId));

            rootInfo[0].addElement("status");
            rootInfo[1].addElement("1");

            rootInfo[0].addElement("is_leaf");
            rootInfo[1].addElement("0");

            rootInfo[0].addElement("parent_id");
            rootInfo[1].addElement("-1");

            rootInfo[0].addElement("base_offering");
            rootInfo[1].addElement("0");

            rootInfo[0].addElement("domain");
            rootInfo[1].addElement(domain);

            rootInfo[0].addElement("offering_name");
            rootInfo[1].addElement(domain);

            Vector[] parentInfo = new Vector[2];

            parentInfo[0] = new Vector();

            parentInfo[1] = new Vector();

            parentInfo[0].addElement("offering_name");
            parentInfo[1].addElement("dummy root offering");

            parentInfo[0].addElement("offering_id");
            parentInfo[1].addElement("-1");

            parentInfo[0].addElement("domain");
            parentInfo[1].addElement(domain);

            addNodeToParent(rootInfo,"parentInfo",parentInfo); 

            addNodeToParent(m_rootObject,"offering",rootInfo); //the root offering is subordinate to m_rootObject

            // The same attributes on m_rootObject let later code read the root id as parent_id;
            // writeToFile removes exactly these seven again, leaving rootInfo as the first node
            // written.
            addAttribute(m_rootObject,"offering_id",String.valueOf(folderId)); 
            addAttribute(m_rootObject,"status","1");	
            addAttribute(m_rootObject,"is_leaf","0");	
            addAttribute(m_rootObject,"parent_id","-1");	
            addAttribute(m_rootObject,"base_offering","0");	
            addAttribute(m_rootObject,"domain",domain);	
            addAttribute(m_rootObject,"offering_name",domain);	

        } catch (Exception ex)
        {
            m_writer.critical("Error setRootOffering:", ex);
        }
    }

    //===================Adds offering to folder, descending into the last subfolder until a leaf is found
    private void addOfferingToFolder(Vector[] offer,  Vector[] folders )
         {
             Object obj =null;
             try
             {  
                 obj = folders[1].lastElement();
                 if (obj instanceof Vector[] )
                 {
                    // Example: top folder A ends with subfolder B, and B ends with offering X
                    // (is_leaf 1), so the call recurses into B and appends the new offering to B.
                    // A last node without is_leaf fails the parse and is logged.
                    if((Integer.parseInt(getAttribute((Vector[])obj,"is_leaf"))) == 1 )
                    {
                        addNodeToParent(folders,"offering",offer); 
                    }
                    else
                    {
                        addOfferingToFolder(offer,(Vector[])folders[1].lastElement() );   
                    }	
                 }
                 else //is the root folder (no more subfolders)
                 {   
                     // The last entry is an attribute, so this folder has no child nodes yet and
                     // takes the offering.
                     addNodeToParent(folders,"offering",offer); 
                 }	
             } catch (Exception ex)
             {
                 m_writer.critical("Error in addOfferingToFolder:", ex);
             }		
         }

    //==================Adds RatePlan to Offering
    private void addRatePlanToOffering()
    {
        Vector[] plans;

        Vector[] rate_plans = new Vector[2];  

        rate_plans[0] = new Vector();

        rate_plans[1] = new Vector();

        // The plan is copied as it stands, including any rate item already appended by
        // setRateItems; m_ParentPlan then points at this copy, so later item-only rows reach the
        // plan stored in the offering.
        plans = getRatePlans();

        copyVector(plans,rate_plans);

        if(rate_plans != null)
        {
            // An offering must already be built, because its names half is used here.
            m_Offerings_XML[0].addElement("rate_plan");
            m_Offerings_XML[1].addElement(rate_plans);
            m_ParentPlan = (Vector[]) m_Offerings_XML[1].lastElement();
        }	
    }

    //===========================Adds RatePlans in XML format

    private void setRatePlans(Properties propValues)
    {
        try
        { 
            // Evaluated before m_RatePlan_XML is replaced, so this row's name is compared with the
            // previous plan.
            boolean b_isNew_RatePlan = isNewRatePlan(propValues); //has current row a new rate plan?  

            Vector fldValues = new Vector(); //holds 'single' record from CSV file

            if(!m_b_plans) 
            {	
               // No plan values in this row, so any item belongs to the last plan; with a blank
               // name isNewRatePlan is false once a plan exists, so the column numbering
               // continues.
               setRateItems(propValues,!b_isNew_RatePlan);   //rate items under old rate plan
            }
            else
            {	    
                Enumeration e1  = m_RatePlanFields_Map.elements();
                //collect Rate_Plan Fields from propValues

                while (e1.hasMoreElements())
                {
                    // One value per plan column in header order, matching the cloned field names.
                    fldValues.addElement(propValues.get(e1.nextElement()));
                }

                if(fldValues != null && fldValues.size() > 0)
                {
                    // Cloned for the same reason as offerings: each plan needs its own names
                    // vector.
                    m_RatePlan_XML[0] = (Vector)m_RatePlanFields.clone();   	
                    m_RatePlan_XML[1] = fldValues; //ordered values

                    addAttribute(m_RatePlan_XML,"rate_plan_id",String.valueOf(incrementRatePlanID())); 
                    addAttribute(m_RatePlan_XML,"status","1");	

                    addDefaults(m_RatePlan_Defaults,m_RatePlan_XML); 
                    // These fixed attributes are added after the defaults, so config defaults can
                    // set them, while row values still take precedence over both.
                    addAttribute(m_RatePlan_XML,"has_header","0");	
                    addAttribute(m_RatePlan_XML,"is_inherited","0");	
                    addAttribute(m_RatePlan_XML,"total_cols","1");
                    addAttribute(m_RatePlan_XML,"total_rows","1");
                    addAttribute(m_RatePlan_XML,"rate_plan_type","0");
                    addAttribute(m_RatePlan_XML,"domain",m_domain); 
                    String date_availible = getAttribute(m_RatePlan_XML, DATE_AVAILABLE); 
                    if(date_availible == null){
                         Date todayAsGMT = Util.getTodayAsGMT();
                         String frmt_date = todayAsGMT.toString();
                         addAttribute(m_RatePlan_XML,DATE_AVAILABLE, frmt_date); 
                    }

                  
                    // Items are added before the plan is copied into the offering, so that copy
                    // includes this row's item.
                    setRateItems(propValues,!b_isNew_RatePlan); 

                    addRatePlanToOffering(); 

                } //if has rate values
            } 
        } catch (Exception ex)
        {
            m_writer.critical("Error in setRatePlans:", ex);
        }

    }

    //===========================Add Rate Items in XML format
    private void setRateItems(Properties propValues, boolean same_rate_plan)
    {
        long curr_row=0;
        try
        { 
            boolean b_rate_item  =  hasValues(propValues,m_RateItemFields_Map); //does current row have Rate Item values?

            // Rows with no rate item value end the chain here.
            if(!b_rate_item)
            {
                return;	
            }

            Vector fldValues = new Vector(); //holds 'single' record from CSV file

            Enumeration e1  = m_RateItemFields_Map.elements();
            //collect Rate_Item Fields from propValues

            while (e1.hasMoreElements())
            {
                fldValues.addElement(propValues.get(e1.nextElement()));
            }

            // Cloned as for plans; the values were read in header order to match.
            m_RateItem_XML[0] = (Vector)m_RateItemFields.clone();		
            m_RateItem_XML[1] = fldValues; //ordered values

            String item_id = String.valueOf(incrementRateItemID());

            addAttribute(m_RateItem_XML,"item_id",item_id); 
            addAttribute(m_RateItem_XML,"is_hidden","0");
            addAttribute(m_RateItem_XML,"status","1");
            addAttribute(m_RateItem_XML,"domain",m_domain);

            if(same_rate_plan)
            {
                // rate_row must come from the row here, because defaults are merged only later; a
                // missing or non-numeric value throws and the item is dropped by the handler
                // below. Example under one plan: rate_row 1, 1, 2 gives rate_col 0, 1, 0.
                curr_row =Long.parseLong(getAttribute(m_RateItem_XML, "rate_row"));
                if (m_RateItem_Last_Row == curr_row)
                {
                    addAttribute(m_RateItem_XML,"rate_col",String.valueOf(++m_RateItem_Col));
                }
                else 
                {
                    m_RateItem_Col = 0;
                    addAttribute(m_RateItem_XML,"rate_col","0");
                }

            }
            else //new rate plan
            {
                // A new plan restarts the columns at 0.
                m_RateItem_Col = 0;
                addAttribute(m_RateItem_XML,"rate_col","0");
            }

            addAttribute(m_RateItem_XML,"base_id","-1");
            addAttribute(m_RateItem_XML,"association_id","-1");
            addAttribute(m_RateItem_XML,"effective","0");
            addAttribute(m_RateItem_XML,"changeto_item_id","-1");
            addAttribute(m_RateItem_XML,"auto_include","0");
            addAttribute(m_RateItem_XML,"auto_subscribe","0");
            // The ids come from the latest plan and offering built, which is where this item is
            // attached.
            String rate_plan_id = getAttribute(m_RatePlan_XML, "rate_plan_id");
            String offering_id = getAttribute(m_Offerings_XML, "offering_id");
            addAttribute(m_RateItem_XML,"rate_plan_id", rate_plan_id);
            
            addDefaults(m_RateItem_Defaults,m_RateItem_XML); 
            
            String date_availible = getAttribute(m_RateItem_XML, DATE_AVAILABLE); 
            
            if(date_availible == null){
                 Date todayAsGMT = Util.getTodayAsGMT();
                 String frmt_date = todayAsGMT.toString();
                 addAttribute(m_RateItem_XML,DATE_AVAILABLE, frmt_date); 
            }
            
            String defaultSelect = getAttribute(m_RateItem_XML,"select");
            boolean defaultSelectboolean = false;
            // Only a select value of exactly '1' marks the inclusion as selected; null, blank and
            // any other value give 0.
            if( defaultSelect != null && !defaultSelect.isEmpty() && defaultSelect.equals("1")){
            	defaultSelectboolean = true;
            }
            
            // The inclusion is appended to the item before the item is copied below, so it goes
            // along into the plan.
            addRateDefInclusion(m_RateItem_XML,offering_id,rate_plan_id,item_id,defaultSelectboolean);
            
            // Read after defaults, so a default rate_row counts for the next item's comparison.
            m_RateItem_Last_Row = Long.parseLong(getAttribute(m_RateItem_XML, "rate_row"));

            //rate items have to be added to right handle side of the current rate plan which is always the 1st element of parent

            Vector[] rate_items = new Vector[2];  

            rate_items[0] = new Vector();

            rate_items[1] = new Vector();

            Vector[] items = getRateItems(); 

            copyVector(items,rate_items);

            // Item-only rows append to m_ParentPlan, the plan already stored in the offering; rows
            // with plan values append to m_RatePlan_XML, which addRatePlanToOffering copies
            // afterwards.
            if(!m_b_plans)	 //no rate plan in this row so item belongs to the last rate plan
            {
                if(rate_items != null)
                {
                    m_ParentPlan[0].addElement("rate_item");

                    m_ParentPlan[1].addElement(rate_items);
                    rate_items = null;
                }
            }
            else
            {	//if new rate plan under the same offering	    	
                if(rate_items != null)
                {
                    m_RatePlan_XML[0].addElement("rate_item");	
                    m_RatePlan_XML[1].addElement(rate_items);	
                }
            } 

        } catch (Exception ex)
        {
            m_writer.critical("Error in setRateItems:", ex);
        }
    }

    //=====================Getter to return RatePlan vector 
    private Vector[] getRatePlans()
    {

        // Returns the working node itself, not a copy; callers copy it before attaching.
        return m_RatePlan_XML;	
    }

    //=====================Getter to return RateItem vector
    private Vector[] getRateItems()
    {
        return m_RateItem_XML;	

    }
    
    //=========================This part is responsible for writing entire data in XML format=====================    
    private void writeToFile(Vector[] node, ixWriter writer)
    {
    	try
        {   
    		//Remove the root's own attributes, keeping only its child nodes
    		for(int cnt =  1 ; cnt <= 7 ; cnt++){
    		    // Seven removals at index 1 drop offering_id, status, is_leaf, parent_id,
    		    // base_offering, domain and offering_name, which setRootOffering appended after
    		    // the rootInfo node at index 0; the count must match those attributes.
    		    node[0].remove(1);
    		    node[1].remove(1);
            }
    		
            // The remaining parallel lists, rootInfo followed by the placed folders and offerings,
            // are handed to the writer and then exported.
            writer.put(node[0], node[1]);	
           
            writer.export();
            
        } catch (Exception ex)
        {
            writer.critical("Error exporting offerings:", ex);
            // Rethrown so that importFile's handler marks the import as failed and the follow-up
            // import is not started.
            throw new RuntimeException(ex);
        }
    }

    //=================Copying given set of Vector fields to new Vector
    private void copyVector(Vector[]source,Vector[]dest)

    {
        Object obj = null;
        // Appends every element of both halves to dest in order; nested nodes are added by
        // reference, so the copy is one level deep, and both branches add the same object.
        Enumeration e2 = source[0].elements();

        while( e2.hasMoreElements() ) 
         {
             obj = e2.nextElement();

             if ( obj instanceof Vector[] ) 
             {
                 dest[0].add((Vector[]) obj);
             }else
             {  
                 dest[0].addElement(obj);
             }
         }	
 

         e2 = source[1].elements();

         while( e2.hasMoreElements() ) 
         {
             obj = e2.nextElement();

             if ( obj instanceof Vector[] ) 
             {
                 dest[1].add((Vector[]) obj);
             }else
             { 
                 dest[1].addElement(obj);
             }
         }	
        	
    }  

    //=======================Importing..=========================
    @Override
    public IXUtilReport importFile(Map props) throws IXException 
    {
        // check to see if the required parameters are there
        checkParams(props);
        ixReader util = null;
        int NO_TENANT = 0;
        
        try
        {
            util = new ixReader();
             
            String domain = (String) props.get("domain");
            
            String fileName = (String) props.get("f");
            
            if (!Util.isEmpty(fileName))
             {
                 // The extension check applies only when the name has a dot: 'rates.csv' and
                 // 'rates' pass, while 'rates.txt' is rejected.
                 int index = fileName.lastIndexOf(".");
                 if (index >= 0)
                 {
                     String extention = fileName.substring(index + 1, fileName.length());
                     if (!"CSV".equalsIgnoreCase(extention))
                     {
                         log.error("The Entered File format is invalid, The Format of a file must be .CSV.");
                         throw new Exception("Error: The Entered File format is invalid, The Format of a file must be .CSV.");
                     }
                 }
             }
            if (!Util.isEmpty(domain))
            {
            	// Only an unknown domain is rejected; service provider and tenant domains are both
            	// accepted.
            	int flag = checkCommandlineDomain(domain);
            	if (flag == NO_TENANT )
                {
                    log.error("The Entered Domain is invalid, Please enter a valid domain for importing.");
                    throw new Exception("Error: The Entered Domain is invalid, Please enter a valid domain for importing.");
                }    
            }
            
            // Without a domain, the service provider id becomes the domain of every node built.
            if(domain != null && !domain.equals("")) {
            	m_domain = domain; 
            }else{
            	m_domain = TenantHelper.getServiceProviderID();
            }
            
            // The writer must exist before reading starts, because the row handlers log through
            // it.
            setWriter();

            //initialize the util - ixreader and connect
            props.put("format", "CSV");

            util.initialize("IXPS0000", props);
            
            //call the function to do the
            //importing through callback function importData()
            util.importFile(props,this);

            util.info("Imported CVS: " + util.getCount());

            log.debug("CSV Import is done");
            
            // After the last row the pending offering is still unplaced, so it is placed the same
            // way as when a new folder row arrives.
            if(m_Folders_XML[1] != null){
                addOfferingToFolder(m_Offerings_XML,m_Folders_XML);
                addNodeToParent(m_rootObject,"offering",m_Folders_XML); 
            }else if(m_Offerings_XML[1] != null){
                String parentID = getAttribute(m_rootObject,"offering_id");
                addAttribute(m_Offerings_XML,"parent_id",parentID); 
                addNodeToParent(m_rootObject,"offering",m_Offerings_XML); 
            }
           
            writeToFile(m_rootObject,m_writer); //1st writer obj
            releaseWriter(m_writer);
            // Nulling the writer keeps the finally block from releasing it a second time.
            m_writer = null;
            
            // The generated XML is then imported by passing an import command for
            // ixOfferingRatePlan, with the path from getOutputFilePath, to ix.main.
            String[] args = {"import", "ixOfferingRatePlan", "-f", getOutputFilePath(FILE_NAME)};
            ix.main(args);
        }
        catch (Exception ex)
        {
            util.critical("Error importing offerings:", ex);
            // Any failure, including one rethrown by writeToFile, sets report to null, and that is
            // what the caller receives.
            report = null;
        }
        finally
        {            
            if(util!=null)
            {
                util.release();
            }
            releaseWriter(m_writer);
        }
        return this.report;
    }

    //====================This is the callback function which is called within util.importFile() for each line of CSV file
    @Override
    public void importData(ixReader util) throws Exception 
    {

        try 
        {
            // The first callback carries the header line; m_AllFields is passed to util.getData
            // for every later row, and importOffering looks up the resulting Properties by these
            // header names.
            if(intFisrt == 0){
                Enumeration e1 = util.getCSVData().elements();
                Object obj = null;

                while (e1.hasMoreElements()) 
                {
                    obj = e1.nextElement();
                    m_AllFields.addElement(obj);
                }
                setFieldMapping(m_AllFields);
                // If no header maps to any kind of field, the process exits with status 1.
                if (m_OfferingsFields.isEmpty() && m_RateItemFields.isEmpty() && m_RatePlanFields.isEmpty()
                    && m_FoldersFields_Map_Names.isEmpty() && m_FoldersFields_Map.isEmpty()) {

                    util.error("Could not map fields in CSV file to known fields. Please check the file and ixutil.cfg and try again");
                    
                    System.exit(1);
                }
                 // Defaults are read once, after the mapping, and are only used by the row
                 // handlers that follow.
                 setDefaults(); //IXUTIL config defaults user provides, such as service.domain=BSO				
                 intFisrt ++; 
            }else{
                 importOffering(util.getData(m_AllFields));
            }
        }
        catch (Exception ex)
        {
            // A failed row is logged and the import continues with the next line.
            util.error("Error importing offerings", ex);
        }
    }

    private String getOutputFilePath(String file_name)
     {     
         // Example: usm.home '/opt/usm' and no ix.file.location give
         // '/opt/usm/view/exports/export_csv.xml' on a system whose separator is '/'.
         String path = System.getProperty("usm.home") +  File.separator +"view"; // get VIEW folder

         String fileloc = path + File.separator;

         String v = ix.getConfig().getProperty("ix.file.location");

         if(v ==null || v.length()== 0){
             fileloc = fileloc + DEF_IX_FOLDER;

         }
         else
         {
             fileloc  = fileloc + v;
         }

         fileloc  += File.separator;

         fileloc  += file_name; 

         return fileloc;

     }

    @Override
    public IXUtilReport exportFile(Map props)
    {
        // No export is done by this plugin; the inherited report is returned unchanged.
        return this.report;
    }


    @Override
    public String getParamHelp(int cmd)
    {
        // Command 0 lists the optional -domain argument; other commands use the parent's help
        // text.
        switch (cmd)
        {
        case 0:
            return "[-domain]";

        default:
            return super.getParamHelp(cmd);
        }
    }
    
    private int checkCommandlineDomain(String domain)
    {
    	int NO_TENANT = 0;
        int SP = 1;
        int TENANT  = 2;        
        // Returns 0 when no tenant exists for the domain, 1 for a service provider and 2 for any
        // other tenant; importFile only checks for 0.
        Tenant tenant = TenantHelper.getTenant(domain);
        if(tenant == null)
        	return NO_TENANT;
        
        if(tenant.isServiceProvider())
        	return SP;
        
        return TENANT;
    }
}
