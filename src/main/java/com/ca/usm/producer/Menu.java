package com.ca.usm.producer;

import com.ca.usm.common.Install;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.producer.cache.CacheManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Cache;
import com.ca.usm.util.NamedVector;
import com.ca.usm.xmlt.XmltDomImp;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * This Menu class retrieves the menu structure from the launchpads and
 * returns it as a document object.
 */
public class Menu 
{
	private static final Log log = LogFactory.getLog(Menu.class);
	
    /** XML tag for 'menu' */
    private static String TAG_MENU = "menu";
    
    private static String TAG_CHILDREN = "children";
    private static String TAG_PARENT = "parent";
    private static String TAG_SIBLINGS = "siblings";
    private static String TAG_PATH = "path";
    private static String TAG_MENU_TYPE = "menu_type";
    
    private static String FLD_SELECTED = "is_selected";
    
    private static String FLD_LAUNCHPAD_PARENT_ID = "launchpad_parent_id";

    protected static final String FLD_LAUNCHPAD_INFO = "iclaunchpadinfo";
    protected static final String FLD_ACL_INFO = "icaclinfo";

    //The id of the node, user clicked
    private String m_startNodeID = null;
    private String m_domain = null;
    private CacheManager m_cacheMgr = null; 
    
    //Cached menu content
    private static Cache contentCache = new Cache(1000);

    //The current logged in user
    private LoggedInUser m_userObj = null;

    /**
     * Creates a menu object based on a launchpad ID and the logged in user's
     * profile.
     */
    public Menu(String startNodeID, String domain, LoggedInUser userObj, CacheManager cacheMgr) 
    {
    	// Fields are assigned before validation. A failed check is logged under MENU0000 and then
    	// reported to the caller as an IllegalArgumentException.
    	try{    	        
	        m_startNodeID = startNodeID;
	        m_userObj = userObj;
	        m_domain = domain;
	        m_cacheMgr = cacheMgr;
	        
	        if (m_startNodeID == null || m_startNodeID.length() == 0)
	            throw new Exception("Start Node id is null");

		    if (m_userObj == null) 
	            throw new Exception("User Object is null");
		    
	        if (m_domain == null || m_domain.length() == 0)
	            throw new Exception("Domain is null");
	        
    	} catch(Exception ignore) {
		    log.error("MENU0000", ignore);
		    throw new IllegalArgumentException(ignore.getMessage());
    	}
    }    
    
    /**
     * Never returns null. It returns an empty list when there is no user or when no node is
     * installed; otherwise it returns the installed nodes that pass a batch READ check.
     */
    private List havePermission(List nodes) throws ProducerException
    {
        if (m_userObj == null)
            return new LinkedList();
        
        LinkedList installedList = getInstalledList(nodes);
        List allowedList = null;
        
        // The batch permission lookup is skipped entirely when nothing is installed.
        if (installedList.size() > 0) {
            allowedList = Permission.getBatchPermissions(installedList, m_userObj,
                    Permission.AccessType.READ_ACCESS);        
        }
        
        return (allowedList == null) ? new LinkedList() : allowedList;
    }
    
    private LinkedList getInstalledList(List nodes)
    {
        LinkedList installedList = new LinkedList();
        
        for (int i = 0; i < nodes.size(); i++) {
            if (isInstalled((LaunchPad) nodes.get(i)))
                installedList.add(nodes.get(i));
        }
                
        return installedList;
    }
    
    /**
     * A node counts as installed when the menu of any one of its product codes is installed. An
     * empty code vector means not installed.
     */
    private boolean isInstalled(LaunchPad node)
    {
        boolean isInstalled = false;
        
        Iterator itr = node.getProductCodeVector().iterator();
        
        while (itr.hasNext()) {
            String productCode = (String) itr.next();
            isInstalled = Install.isProductMenuInstalled(productCode);
            if (isInstalled)
                break;
        }        
                
        return isInstalled;        
    }
    
    /**
     * This function returns the xml document representing the menu in string 
     * format.
     * 
     * @return String
     * @exception Exception
     */
    public String getMenuAsString() throws Exception
    {
        String xmlStr = null;
        
        Document doc = getMenuAsDoc();
        if (doc != null) {
    	    xmlStr = XmltDomImp.generateXMLString(doc);
        }
        
        return xmlStr;
    }

    /**
     * Generates a DOM tree representing the menu.
     *
     * @return Document object representing the menu's contents
     * @throws Exception thrown if an error occurs while building the menu
     */
    public Document getMenuAsDoc() throws Exception
    {
        XmltDomImp xmlt = new XmltDomImp();
        xmlt.setIncludeLiteral(false);
        xmlt.setIncludeCData(true);

        // getMenu returns [selected id, menu content]. If building failed, the vector is empty and
        // elementAt(1) throws.
        Vector menu = getMenu();
        // read back the second object, menuContent
	    xmlt.addObject(menu.elementAt(1));
	    return xmlt.getDocument();
    }

    /**
     * Siblings are the children of the parent. They differ from getParentSiblings only in the tag
     * name given to the result.
     */
    private Vector getSiblings(String nodeId) throws ProducerException
    {
        return getChildren(LaunchPad.getParentID(nodeId), TAG_SIBLINGS);
    }

    private Vector getParentSiblings(String nodeId) throws ProducerException
    {
        return getChildren(LaunchPad.getParentID(nodeId), TAG_PARENT);
    }


    private Vector getChildren(String nodeId)  throws ProducerException
    {
        return getChildren(nodeId, TAG_CHILDREN);
    }
    
    /**
     * Returns null, never an empty vector, when the node is missing, has no links, or none of its
     * children survive the installed and permission filters.
     */
    private Vector getChildren(String nodeId, String colName) throws ProducerException
    {
        LaunchPad node = null;
        if (m_cacheMgr == null)
            node = LaunchPad.getLaunchPad(nodeId);
        else 
            node = (LaunchPad) m_cacheMgr.getNode("iclaunchpad", nodeId);
        
        if (node == null) return null;

        Vector lpadLinks = node.getLaunchPadLinks();
        if (lpadLinks == null || lpadLinks.size() == 0) return null;

        NamedVector childNodes = new NamedVector(colName);
        Vector vID = new Vector();

        Iterator itr = lpadLinks.iterator();
 
        while (itr.hasNext()) {
            String childLaunchPadID = itr.next().toString();
            vID.add(childLaunchPadID);
        }

        Hashtable kidMap = null;
        
        // With a cache manager, only installed pads are put in the map, each as a clone with its
        // id set again.
        if (m_cacheMgr == null) {
            //Get the chidren of the current node
            kidMap = LaunchPad.setupLaunchpads(vID, true);
        } else {
            kidMap = new Hashtable();
            
            itr = vID.iterator();
            while (itr.hasNext()) {
                String id = (String) itr.next();
                LaunchPad pad = 
                    (LaunchPad) m_cacheMgr.getNode("iclaunchpad", id);
                
                if (pad != null && isInstalled(pad)) {
                    //Clone the launchpad obj
                    LaunchPad clone = (LaunchPad) pad.clone();
                    //Set it's id to be used as a key in the map.
                    clone.setLaunchPadID(pad.getLaunchPadID());
                    //Save the clone in the map.
                    kidMap.put(id, clone);
                }
            }
        }

        // The Hashtable has no order, so the list is rebuilt in link order. Ids absent from the
        // map are dropped.
        LinkedList list = new LinkedList();
        for (int i = 0; i < vID.size(); i++) {
            if (kidMap.get(vID.elementAt(i)) != null)
                list.add(kidMap.get(vID.elementAt(i)));
        }

        List allowed = havePermission(list);
        childNodes.addAll(allowed);

        return ((childNodes.size() > 0) ? childNodes : null);
    }
    
    /**
     * Returns the id of the 1st node of the menu, which is to be selected.
     * 
     * @return String
     */
    public String getSelectedId()
    {
        // Rebuilds the menu, or reads it from the cache, and returns element 0. This throws if
        // menu building failed and left the vector empty.
        Vector content = getMenu(m_startNodeID);
        return (String)content.elementAt(0);
    }

    /**
     *
     * Returns the base menu. It includes the parents, siblings and children of
     * the node, the user clicked on.
     * 
     * @return Vector
     */
    public Vector getMenu()
    {
        return getMenu(m_startNodeID);
    }

    /**
     * The key has the form start node, "*", tenant id, "#", then the sorted roles. Sorting lets
     * users with the same role set in a different order share one cached menu.
     */
    private String constructMenuKeyName(String startNodeId)
    {
        LoggedInUser curUser = m_userObj;

        StringBuffer tmpMenuKey = new StringBuffer(128);
    	tmpMenuKey.append(startNodeId)
    	    .append("*").append(curUser.getLoggedInTenantID())
    	    .append("#").append(Permission.sortRoles(curUser.getRoles()));

    	return tmpMenuKey.toString();
    }

    /**
     * This function builds the initial menu structure. These components are:
     * 1.   The parents of the menu 2.   The siblings of the menu 3.   The
     * children of the menu 4.   The path map, which maps the nodes of the menu
     * to their names
     */
    private Vector getMenu(String startNodeId)
    {
    	String menuKey = constructMenuKeyName(startNodeId);

        Vector nodecontent = new Vector();

        log.trace("Fetching Menu for: " + menuKey);

        //Get Menu information from cache
        Vector curMenuItem = (Vector) contentCache.get(menuKey);
        if (curMenuItem != null) {
            log.trace("Fetched Menu from cache: " + menuKey);
            return curMenuItem;
        }
        
        NamedVector content = new NamedVector(TAG_MENU);
        DBObject path = new DBObject(TAG_PATH);

        try {

            content.setNameAsTagName();
            content.add(path);
            String nodeId = startNodeId;

            String parentID = null;

            Stack nodeStack = new Stack();
            LaunchPad defaultNode = null;
            LaunchPad selectedNode = null;

            // Walks from the start node up to the root until getParentID returns null, skipping
            // ids equal to "launch" in any case. For a chain start→P→R the stack pops R, P, start,
            // so levels are added root first.
            do {
                if (nodeId.equalsIgnoreCase("launch")) {
                    // skip this node
                    nodeId = LaunchPad.getParentID(nodeId);
                }
                else {
                // Parent should be the last to be popped out
                nodeStack.push(nodeId);
                nodeId = LaunchPad.getParentID(nodeId);
            }
            } while (nodeId != null);
            NamedVector siblings = null;
            while (!nodeStack.isEmpty()) {
                nodeId = (String) nodeStack.pop();
                // The start node's level is tagged "siblings" and every ancestor's level is tagged
                // "parent".
                if (nodeId.equals(startNodeId)) {
                    siblings = (NamedVector) getSiblings(nodeId);
                } else {
                    // parent section
                    siblings = (NamedVector) getParentSiblings(nodeId);
                }
                // A level with no visible siblings adds nothing to content or path.
                if (siblings == null) {
                    log.info("No Siblings found for launchpad node:" + nodeId);
                    continue;                 
                }
                for (int i = 0; i < siblings.size(); i++) {
                    LaunchPad sibling = (LaunchPad) siblings.get(i);

                    // Every sibling gets an explicit false first, so at most the matching id is
                    // true.
                    sibling.put(FLD_SELECTED, Boolean.valueOf(false));

                    if (nodeId.equals(sibling.getLaunchPadID())) {
                        sibling.put(FLD_SELECTED, Boolean.valueOf(true));
                        selectedNode = sibling;
                    }

                    if (sibling.getIsDefault())
                        defaultNode = sibling;

                    // Add the 'launchpad_parent_id' field to the node
                    parentID = LaunchPad.getParentID(sibling.getLaunchPadID());
                    if (parentID == null)
                        parentID = "";
                    sibling.put(FLD_LAUNCHPAD_PARENT_ID, parentID);
                }
                // selectedNode and defaultNode are not reset between levels. This fallback
                // (default node, else first sibling) runs only until some level has set a
                // selection.
                if (selectedNode == null) {

                    if (defaultNode != null) {
                        defaultNode.put(FLD_SELECTED, Boolean.valueOf(true));
                        selectedNode = defaultNode;
                    } else if (siblings != null) {
                        selectedNode = (LaunchPad) siblings.get(0);
                        selectedNode.put(FLD_SELECTED, Boolean.valueOf(true));
                    }

                }

                //Add the currently selected node to tree path
                path.put(selectedNode.getLaunchPadID(), selectedNode.getTitle());
                
                //Set the menu type as this series of siblings
                siblings.putAttribute(TAG_MENU_TYPE, selectedNode.getMenuType());

                content.add(siblings);
            }


            // If there are no siblings, then set the selected node as the one
            // set in startnode
            if (selectedNode == null) {
                nodeId = startNodeId;
                if (m_cacheMgr == null)
                    selectedNode = LaunchPad.getLaunchPad(nodeId);
                else
                    selectedNode = (LaunchPad) m_cacheMgr.getNode("iclaunchpad", nodeId);

                path.put(selectedNode.getLaunchPadID(), selectedNode.getTitle());
                content.add(siblings);
            }

            int loop = 0;

            String selectedNodeID = selectedNode.getLaunchPadID();
            NamedVector children = (NamedVector) getChildren(selectedNodeID);
            // Descends at most 7 child levels below the selected node, stopping earlier when a
            // level has no visible children.
            while (children != null && loop++ < 7) {

                selectedNode = null;
                defaultNode = null;

                for (int i = 0; i < children.size(); i++) {
                    LaunchPad child = (LaunchPad) children.get(i);

                    child.put(FLD_SELECTED, Boolean.valueOf(false));

                    // At child levels only the original start node can be matched. Otherwise the
                    // default child is selected, else the first.
                    if (startNodeId.equals(child.getLaunchPadID())) {

                        child.put(FLD_SELECTED, Boolean.valueOf(true));
                        selectedNode = child;

                    }

                    if (child.getIsDefault())
                        defaultNode = child;
                    
                    // Add the 'launchpad_parent_id' field to the node
                    parentID = LaunchPad.getParentID(child.getLaunchPadID());
                    if (parentID == null)
                    	parentID = "";
                    child.put(FLD_LAUNCHPAD_PARENT_ID, parentID);
                }

                if (selectedNode == null) {

                    if (defaultNode != null) {
                        defaultNode.put(FLD_SELECTED, Boolean.valueOf(true));
                        selectedNode = defaultNode;
                    } else if (children != null) {
                        selectedNode = (LaunchPad) children.get(0);
                        selectedNode.put(FLD_SELECTED, Boolean.valueOf(true));
                    }

                }
                
                //Set the menu type as this series of children
                children.putAttribute(TAG_MENU_TYPE, selectedNode.getMenuType());
                
                content.add(children);

                selectedNodeID = selectedNode.getLaunchPadID();

                path.put(selectedNode.getLaunchPadID(), selectedNode.getTitle());
                children = (NamedVector) getChildren(selectedNodeID);
            }

            m_startNodeID = startNodeId;
            log.trace("set m_startNodeID = " + m_startNodeID);

            // The result is [selected node id, content]. It is cached only when the whole build
            // succeeds. After an exception an empty vector is returned and not cached, so the next
            // call tries again.
            nodecontent.addElement((Object) selectedNodeID);
            nodecontent.addElement((Object) content);
            
            //Set it up in cache
            contentCache.put(menuKey, nodecontent);

        } catch (Exception ex) {
		    log.error("MENU0000", ex);
        }

        log.trace("Fetched Menu: " + startNodeId);
        
        return nodecontent;
    }

}
