package com.ca.usm.util;

import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BucketSearch {
    
    private static final Log log = LogFactory.getLog(BucketSearch.class);
    private static HashMap mNodeObjs = new HashMap();
    TimeZone m_tz = null;
    
    private final static int BUCKET_NUMBER	= 1 ;	// The default first bucket
    private final static int BUCKET_SIZE	= 40 ;	// The default size for a bucket
    
    public static IDataObject getNode(Vector args) throws Exception {
        log.trace("entered getNode");
        String  id;
        String  value;
        int	colon;
        DBObject obj;
        
        id = (String)args.elementAt(0);
        log.trace("entered getNode id: "+id);
        synchronized (mNodeObjs) {
            obj = (DBObject)mNodeObjs.get(id);
        }
        if (obj==null)
        {
            obj = new DBObject("icsearchnode") ;
            try {
                Search icobj=Search.getSearch(id);
                log.trace("got search");
                obj.put("icsearchnodeid",id) ;
                obj.put("icparamdomain"	,
                        icobj.getString("param_domain")) ;
                obj.put("icparamparentdomain" ,
                        icobj.getString("param_parent_domain")) ;
                obj.put("iccriteria",
                        icobj.getString("criteria")) ;
                obj.put("icorderby",
                        icobj.getString("order_by")) ;
                
                value = icobj.getString("default_param") ;
                if (value!=null && (colon=value.indexOf(":"))>0) {
                    obj.put("icdefaultparam",value.substring(0,colon));
                } else {
                    obj.put("icdefaultparam",value) ;
                }
                
                String tables = icobj.getString("table_name") ;
                obj.put("ictablename",tables.length()==0 ? id:tables) ;
                
                
                Vector vlist = new Vector();
                StringTokenizer param = new StringTokenizer(icobj.getString("params") , ",");
                while (param.hasMoreTokens()) {
                    String s = param.nextToken().trim();//field:flag:title
                    vlist.addElement(s) ;
                }
                
                obj.put("icparams",vlist);//array
                obj.put("ictotalcount","0") ;
                obj.put("icbucketnum","1") ;
                obj.put("icbucketsize", icobj.getString("bucket_size")) ;
                obj.put("icsearchlimit", icobj.getString("search_limit")) ;
                synchronized (mNodeObjs) {
                    mNodeObjs.put(id,obj) ;
                }
                
            } catch (Exception e)
            {
                log.error("error looking up info from database" + e.toString());
                throw e;
            }
        }
        
        obj = (DBObject)obj.clone() ;
        setValue(obj,"icbucketsize",args,1) ;
        setValue(obj,"icbucketnum",args,2) ;
        if (args.size()>4) checkOrderBy((String)args.elementAt(4)) ;
        setValue(obj,"icorderby",args,4) ;
        
        if (args.size()>3) {	// filter is there.
            obj.put("icfilter",Util.getArgs((String)args.elementAt(3))) ;
        } else {
            obj.put("icfilter",new Vector()) ;
        }
        
        return obj;
    }
    
    private static void setValue( DBObject node,
            String        field,
            Vector        args,
            int        n ) {
        String value = null;
        
        if ( n < args.size() )
        {
            value = (String) args.elementAt( n );
        }
        
        if ( value != null && value.length() > 0 )
        {
            node.put( field, value );
        }
    }
    
    private static void checkOrderBy(String sOrderBy) throws Exception {
        if (sOrderBy != null && sOrderBy.length() > 0
                && !sOrderBy.matches("\\s*[\\w.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(?i:asc|desc))?)*\\s*")) {
            throw new Exception("Invalid order by in bucket search");
        }
    }
    
    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    public static Vector select(IDataSource db,Vector args,String filter) throws Exception {
        return doSelect(db,getNode(args),filter) ;
    }
    
    public static Vector select(IDataSource db,IDataObject node,String filter) throws Exception {
        return doSelect(db,node,filter) ;
    }
    
    /* Get the the result from the returned values of select() */
    public static Vector getResultSet(Vector content) throws Exception {
        log.trace("entered getResultSet");
        if (content.size()>1) {
            Object obj = content.elementAt(1) ;
            if (obj instanceof Vector) {
                return (Vector)obj ;
            } else if (obj instanceof Iterator) {
                Iterator i = (Iterator)obj ;
                Vector rs = new Vector() ;
                while(i.hasNext()) rs.addElement(i.next()) ;
                content.setElementAt(rs,1) ;
                return rs ;
            }
        }
        return new Vector();
    }
    
    private static Vector doSelect(Object src,
            IDataObject node,
            String filter)
            throws Exception {
        log.trace("entered doSelect1");
        String sParam;
        int colon,colon2;
        HashMap fieldType = new HashMap();
        Vector /* of string; field_name */ vparams = new Vector() ;
        Iterator i = ((Vector)node.get("icparams")).iterator();
        while(i.hasNext())
        {
            sParam = (String)i.next() ;
            if ( (colon=sParam.indexOf(":")) >0 ) {
                //  Gets the Search Nodes Attribute Name / Type
                colon2 = sParam.indexOf(":",colon+1);
                fieldType.put(sParam.substring(0,colon),
                        sParam.substring(colon+1,(colon2<0?sParam.length():colon2)));
                
                // If its a control attribute - put it in vparams
                if (colon2<0) vparams.addElement(sParam);
            } else {
                fieldType.put(sParam,null) ;
            }
        }
        node.put("icparams",vparams);
        
        Vector vRet = new Vector() ;
        vRet.addElement(node) ;
        vRet.addElement(doDatabase((IDataSource)src,node,filter,fieldType)) ;
        
        // clean up.
        node.remove("ictablename") ;
        node.remove("iccriteria") ;
        node.remove("icparamdomain") ;
        node.remove("icparamparentdomain") ;
        node.remove("icsearchlimit") ;
        return vRet ;
    }
    
    private static Iterator doDatabase(IDataSource db,
            IDataObject node,
            String filter,
            HashMap fieldType) throws Exception {
        log.trace("entered doDatabase");
        ContentInfo cinfo = Util.getRequestContentInfo() ;
        
        // query string
        StringBuffer buf = new StringBuffer() ;
        String queryStr=(String)node.get("icquerystring") ;
        if (queryStr==null || queryStr.length()==0) {
            Iterator i = fieldType.keySet().iterator();
            buf.append("select ").append(i.next());
            while(i.hasNext()) {
                buf.append(", ").append(i.next());
            }
            buf.append(" from ").append(node.get("ictablename"));
        } else {
            buf.append(queryStr) ;
        }
        
        // the conditions
        TimeZone tz = (TimeZone)cinfo.getParameter(0);
        String sCond;
        StringBuffer wbuf = new StringBuffer() ;
        Iterator i = ((Vector)node.get("icfilter")).iterator();
        while(i.hasNext()) {
            sCond = (String)i.next() ;
            if (sCond.length()>0) {
                sCond = getCondition(Util.getSubArgs(sCond),fieldType,tz,db) ;
                if (sCond!=null) wbuf.append(" and ").append(sCond) ;
            }
        }
        if ((sCond=(String)node.get("iccriteria"))!=null && sCond.length()>0)
            wbuf.append(" and ").append(sCond) ;
        if ( filter!=null && filter.length()>0 )  {
            wbuf.append(" and ").append(filter);
        }
        
        // Add in the crieteria for the domain and domain tree, get all items
        // under the current tenant.
        Tenant tenantObj = (Tenant)cinfo.getParameter(3);
        if(!(tenantObj.isServiceProvider())) {  //not sp
            String myDomain=db.getQueryExpr(tenantObj.getTenantID());
            String parent = (String)node.get("icparamparentdomain");
            String domain = (String)node.get("icparamdomain");
            Vector flist =
                    (Vector)node.get("icparams") ;
            
            if(parent == null) {
                parent = "";
            }
            if(domain == null) {
                domain = "";
            }
            if(tenantObj.isSuperTenant()) {
                if (domain.length()>0 && parent.length()>0) {
                    wbuf.append(" and (").append(domain).append("=").append(myDomain) ;
                    wbuf.append(" or ").append(parent).append("=").append(myDomain) ;
                    wbuf.append(")") ;
                } else {
                    if (parent.length()>0) wbuf.append(" and ").append(parent).append("=").append(myDomain) ;
                    if (domain.length()>0) wbuf.append(" and ").append(domain).append("=").append(myDomain) ;
                }
                flist.remove(parent+":string");
            } else {
                if (domain.length()>0) wbuf.append(" and ").append(domain).append("=").append(myDomain) ;
                flist.remove(parent+":string");
                flist.remove(domain+":string");
            }
        }
        
        if (wbuf.length()>0) {
            buf.append(" where").append(wbuf.delete(0,4)) ;
        }
        
        // order by
        if ((sCond=(String)node.get("icorderby"))!=null &&
                sCond.length()>0) {
            buf.append(" order by ").append(sCond) ;
        }
        
        int iBktSize=Integer.parseInt((String)node.get("icbucketsize")) ;
        int iBktNum=Integer.parseInt((String)node.get("icbucketnum"))-1 ;
        
        if(log.isTraceEnabled()) {
            log.trace("entered doDatabase "+iBktSize+ " " +iBktNum);
            log.trace(buf.toString());
        }
        
        i = db.executeQuery(buf.toString(), iBktNum*iBktSize, iBktSize);
        node.put("ictotalcount",db.getCount()) ;
        return i ;
    }
    
    private static String getCondition(Vector vArgs,
            HashMap fieldType,
            TimeZone tz,IDataSource db) throws Exception {
        log.trace("entered getCondition");
        if (vArgs.size()<3) return null ;
        
        String sField=(String)vArgs.elementAt(0) ;
        int iOperId=Integer.parseInt((String)vArgs.elementAt(1)) ;
        String sValue=(String)vArgs.elementAt(2) ;
        String sType = (String)fieldType.get(sField) ;
        
        if (sType==null || sType.equalsIgnoreCase("hidden")) {
            return null ;
        } else if (sType.equalsIgnoreCase("date")) {
            boolean bTime=sValue.indexOf(" ")>0 ;
            CADate sDate = new CADate(sValue, bTime ? "MM/dd/yyyy HH:mm:ss":"MM/dd/yyyy",tz).toGMT() ;
            sValue=db==null?sDate.toString("yyyy/MM/dd HH:mm:ss"):db.getQueryExpr(sDate);
            if (iOperId==0 && !bTime) {
                sDate.add(Calendar.DAY_OF_MONTH,1) ;
                if (db==null) {
                    return sField+">="+sValue+")("+sField+"<="+sDate.toString("yyyy/MM/dd HH:mm:ss");
                } else {
                    return sField+">="+sValue+" and "+sField+"<"+db.getQueryExpr(sDate);
                }
            }
        } else if (sType.equalsIgnoreCase("string") ) {
            char c = db==null?'*':'%' ;
            switch (iOperId) {
                case 6: sValue=c+sValue+c;break;	// use LIKE
                case 7: sValue=sValue+c;break;	// starts with
                case 8: sValue=c+sValue;break;	// ends with
                
            }
            if (db!=null)   sValue=db.getQueryExpr(sValue) ;
        } else if (db!=null && sValue!=null && !isNumber(sValue)) {
            sValue=db.getQueryExpr(sValue) ;
        }
        
        switch (iOperId) {
            case 0: return sField+"="+sValue ;
            case 1: return sField+(db==null?">=":">")+sValue ;
            case 2: return sField+(db==null?"<=":"<")+sValue ;
            case 3: return sField+">="+sValue ;
            case 4: return sField+"<="+sValue ;
            case 5: return db==null?"!("+sField+"="+sValue+")":sField+"!="+sValue;
            case 6:
            case 7:
            case 8: return db==null?
            sField+"="+sValue:sField+" like "+sValue ;
        }
        return null;
    }
    
    
    
    private String mSearchNode = null;
    private IDataSource  mDb = null;
    
    /**
     * Constructs a new BucketSearch object with the given search node
     * and no IDataSource connection
     * @param sSearchNode
     */
    public BucketSearch(String sSearchNode) {
        mSearchNode = sSearchNode;
    }
    
    /**
     * Constructs a new BucketSearch object with the given search node
     * and the given IDataSource connection
     * @param sSearchNode
     * @param ids The IDataSource connection
     */
    public BucketSearch(String sSearchNode, IDataSource ids) {
        mSearchNode = sSearchNode;
        mDb = ids;
    }
    
    /**
     * Performs execution of a sql query against the database (using bucket search)
     * and returns an iterator over the resulting information.
     * @param sql
     * @throws java.lang.Exception
     * @return An Iterator object which contains 4 elements:
     * The first element is the result set of the query
     * The second element is the bucket object containing bucketno, totalbuckets, bucketsize,
     * total count, start count, end count
     * The third element is the search info object containing the searchtype and query
     * The fourth element is the search node
     */
    public Iterator select(String sql) throws Exception {
        log.trace("entered select(String sql)");
        Vector vResults = null;
        Vector vRet = new Vector();
        vResults = new Vector();
        try {
            DBObject oSearch = getNode();
            String sBktSize = oSearch.getString("icbucketsize");
            String sOrderBy = oSearch.getString("icorderby");
            
            int iBktSize = (sBktSize.length() == 0)
            ?BUCKET_SIZE
                    :Integer.parseInt(sBktSize);
            
            if ( sOrderBy.length() > 0 ) {
                sql += " order by " + sOrderBy;
            }
            
            // Perform the query
            int iTotal = getOneBucket(sql, BUCKET_NUMBER, iBktSize, vResults);
            
            // Get bucket info
            DBObject bckInfo = bucketInfo(BUCKET_NUMBER, iBktSize, iTotal);
            
            if (sOrderBy.length()>0) {
                bckInfo.put("orderby",sOrderBy) ;
            }
            
            vRet.addElement( vResults );
            vRet.addElement( bckInfo );
            vRet.addElement( getSearchInfo());
            vRet.addElement( oSearch );
            
            
        } catch(Exception e) {
            log.error("BUCKSECH010",e);
            throw e;
        }
        
        return vRet.iterator();
    }
    
    /**
     * Performs execution of a sql query against the database (using bucket search)
     * and returns an iterator over the resulting information.
     * @param sql
     * @param args The Vector of args:
     *   element 1: bucketsize
     *   element 2: bucketno
     *   element 3: search type
     *   element 4: list of search parameters
     *   element 5: search parameter display strings
     *   element 6: order by
     * if there is no search info supplied in the args vector then no search info
     * element is returned
     * @throws java.lang.Exception
     * @return An Iterator object which contains:
     * The result set of the query
     * The bucket object containing bucketno, totalbuckets, bucketsize,
     * total count, start count, end count
     * The search info map, if supplied in the args
     * The search node
     */
    public Iterator select(String sql, Vector args) throws Exception {
        log.trace("entered select(String sql, Vector args)");
        Vector vResults = null;
        Vector vRet = new Vector();
        vResults = new Vector();
        try {
            DBObject node = getNode();
            String arg1 = (String) args.elementAt( 1 );
            String arg2 = (String) args.elementAt( 2 );
            
            // Get the bucket size
            String sBktSize = (arg1!=null&&arg1.length()>0)
            ?arg1:node.getString("icbucketsize");
            int iBktSize = (sBktSize.length() == 0)
            ?BUCKET_SIZE
                    :Integer.parseInt(sBktSize);
            int iBktNum = (arg2!=null &&	arg2.length()>0)
            ?Integer.parseInt(arg2)	 // int
                    :BUCKET_NUMBER;
            
            // Determine the order by
            String sOrderBy = null;
            if(args.size() > 6) {
                sOrderBy = (String) args.elementAt(6);
                checkOrderBy(sOrderBy);
            }
            if(sOrderBy == null || sOrderBy.length() == 0) {
                sOrderBy = node.getString("icorderby");
            }
            if ( sOrderBy != null && sOrderBy.length() > 0 ) {
                sql += " order by " + sOrderBy;
            }
            
            // Get one bucket
            int iTotal = getOneBucket(sql, iBktNum, iBktSize, vResults);
            
            // Get bucket info
            DBObject bckInfo = bucketInfo(iBktNum, iBktSize, iTotal);
            if ( sOrderBy != null && sOrderBy.length() > 0 ) {
                node.put("icorderby", sOrderBy ) ;
            }
            vRet.addElement( vResults );
            vRet.addElement( bckInfo );
            
            // Get search info
            if (args.size() > 5) {
                vRet.addElement( parseSearchInfo(
                        (String) args.elementAt(4),
                        (String) args.elementAt(5),
                        (String) args.elementAt(3)));
            }
            vRet.addElement( node );
        } catch(Exception e) {
            log.error("BUCKSECH020",e);
            throw e;
        }
        
        return vRet.iterator();
    }
    
    /**
     * Creates a database specific query condition based
     * on an IC passed in query condition parameter
     * @param vArgs These should be single IC query 4 tuple construct (field, oper, widget type, value)
     * @throws java.lang.Exception
     * @return The created condition
     */
    public String dbCondition(Vector vArgs) throws Exception {
        return getCondition(vArgs, true);
    }
    
    /**
     * Retrieves the node of a search attributes object based on the
     * current search node
     * @throws java.lang.Exception
     * @return The search node
     */
    public DBObject getNode() throws Exception {
        log.trace("entered getNode2");
        // Wrap the search node in a vector for the getNode(Vector args) function
        Vector args = new Vector();
        args.addElement(mSearchNode);
        return (DBObject) getNode(args);
    }
    
    /**
     * Retrieves the bucket information (bucketno, totalbuckets, bucketsize, totalcount, startcount, endcount)
     * based on the input bucketno, bucketsize, and totalcount
     * @param iBktNum The bucket number
     * @param iBktSize The bucket size
     * @param iTotal The total count
     * @throws java.lang.Exception
     * @return The bucket object
     */
    private DBObject bucketInfo(int iBktNum, int iBktSize, int iTotal) throws Exception {
        log.trace("entered bucketInfo");
        int iStart = iBktSize * (iBktNum - 1);
        int iEnd = (iBktSize == 0) ? iTotal : iStart + iBktSize;
        int iTotalBkt = (iBktSize == 0) ? (iTotal > 0 ? 1 : 0)
                : ((iTotal/iBktSize) + (iTotal%iBktSize==0?0:1));
        if(iBktNum > iTotalBkt && iTotalBkt > 0) {
            iBktNum = iTotalBkt;
        }
        
        DBObject hBucket = new DBObject("iccount");
        hBucket.put("startcount", iStart + 1);
        hBucket.put("endcount", ((iEnd>iTotal)?iTotal:iEnd));
        hBucket.put("totalcount", iTotal);
        hBucket.put("bucketno", iBktNum);
        hBucket.put("bucketsize", iBktSize);
        hBucket.put("totalbuckets", iTotalBkt);
        
        return hBucket;
    }
    
    /**
     * Performs bucket search over a query string and the built in DB
     * @param sql The query string
     * @param iBktNum The bucket number
     * @param iBktSize The bucket size
     * @param vResults Vector for the results (input)
     * @throws java.lang.Exception
     * @return The total count
     */
    private int getOneBucket(String sql, int iBktNum, int iBktSize,
            Vector vResults) throws Exception {
        log.trace("entered getOneBucket sql");
        // Loop through all the resulting rows
        try {
            Iterator itrRow = (iBktSize==0)  // 0 means no boundary
            ?mDb.executeQuery(sql)
                    :mDb.executeQuery(sql, (iBktSize*(iBktNum-1)), iBktSize);
            int iCount = mDb.getCount();
            
            while(itrRow.hasNext()) {
                // Collect the rows of the current bucket
                vResults.addElement(itrRow.next());
            }
            
            mDb.commit() ;
            return iCount;
        } catch(Exception e) {
            mDb.rollback() ;
            throw e;
        }
    }
    
    
    /**
     * Creates a basic search information object for a generic search query
     * @return The search information object
     */
    private DBObject getSearchInfo() {
        log.trace("entered getSearchInfo");
        DBObject  hRet = new DBObject("AdditionalInfo");
        hRet.put("searchtype", "standard");
        HashMap queryValue = new HashMap();
        queryValue.put("query_value", "");
        HashMap queryItem = new HashMap();
        queryItem.put("query_item", queryValue);
        Vector vQuery = new Vector();
        vQuery.addElement(queryItem);
        hRet.put("query", vQuery);
        return hRet;
    }
    
    /**
     * Creates a search information object for a search query
     * @param queryStr Query parameter criteria
     * @param guiQueryStr Query parameter criteria with ids for GUI label
     * @param sSearchType the search type
     * @throws java.lang.Exception
     */
    private Map parseSearchInfo(String queryStr, String guiQueryStr, String sSearchType)
    throws Exception {
        log.trace("entered parseSearchInfo");
        // Parse query string out into an vector
        Vector vQuery = new Vector();	 // vector of queries
        Vector vQueryItems = Util.getArgs(queryStr);
        Vector vGuiQueryItems = Util.getArgs(guiQueryStr);
        
        for(int i = 0; i < vQueryItems.size(); i++) {
            HashMap hm = new HashMap();
            hm.put("", "query_item");
            hm.put("query_value", vQueryItems.elementAt(i));
            hm.put("display_str", Util.getSubArgs((String)vGuiQueryItems.elementAt(i)));
            vQuery.addElement(hm);
        }
        
        HashMap hm = new HashMap();
        hm.put("searchtype", sSearchType);
        hm.put("query", vQuery);
        
        HashMap hRet = new HashMap();
        hRet.put("AdditionalInfo",hm);
        return hRet;
    }
    
    /**
     * Creates a database specific query condition based
     * on an IC passed in query condition parameter, without
     * a table abbreviation prefix on the field
     * @param vArgs These should be single IC query 4 tuple construct (field, oper, widget type, value)
     * @param bDbType either queries for a database or the display queries
     * @return The created condition
     */
    private String getCondition(Vector vArgs, boolean bDbType)
    throws Exception {
        log.trace("entered getCondition2");
        return getCondition("", vArgs, bDbType);
    }
    
    /**
     * Creates a database specific query condition based
     * on an IC passed in query condition parameter
     * @param sAbbr The abbreviation for the search table
     * @param vArgs These should be single IC query 4 tuple construct (field, oper, widget type, value)
     * @param bDbType either queries for a database or the display queries
     * @return The created condition
     */
    private String getCondition(String sAbbr, Vector vArgs, boolean bDbType)
    throws Exception {
        log.trace("entered getCondition3");
        if (vArgs.size()!=4) return "" ;
        
        String sField=(String)vArgs.elementAt(0) ;
        int iOperId=Integer.parseInt((String)vArgs.elementAt(1)) ;
        String sType = (String)vArgs.elementAt(2) ;
        String sValue=(String)vArgs.elementAt(3) ;
        
        sField = sAbbr+sField;
        
        // Get the time zone field information
        if(m_tz == null) {
            ContentInfo cinfo = Util.getRequestContentInfo() ;
            m_tz = (TimeZone)cinfo.getParameter(0);
            if (m_tz==null) throw new Exception("could not get the timezone in bucket search") ;
        }
        
        if (sType.equalsIgnoreCase("date"))
        {
            if(sValue != null) {
                boolean bTime=sValue.indexOf(" ")>0 ;
                CommonDB db = null ;
                db= CommonDB.getDB() ;
                CADate sDate = new CADate(sValue, bTime ? "MM/dd/yyyy HH:mm:ss":"MM/dd/yyyy",m_tz).toGMT() ;
                sValue = sDate.toString("MM/dd/yyyy HH:mm:ss");
            }
            GregorianCalendar gcal =
                    DateTime.stringToCalendar(sValue, "MM/dd/yyyy HH:mm:ss");
            String sDate = (mDb==null)?DateTime.calendarToString(gcal, "yyyy/MM/dd HH:mm:ss"):mDb.getQueryExpr(gcal) ;
            switch (iOperId) {
                case 0: return "ua."+sField+"="+sDate ;
                case 1: return "ua."+sField+(mDb==null?">=":">")+sDate ;
                case 2: return "ua."+sField+(mDb==null?"<=":"<")+sDate ;
                case 3: return "ua."+sField+">="+sDate ;
                case 4: return "ua."+sField+"<="+sDate ;
                case 5: return bDbType?"ua."+sField+"!="+sDate
                        :"!(ua."+sField+"="+sDate+")";
                default: return "ua."+sField+"="+sDate;
            }
        }
        
        if (bDbType && sValue != null && !isNumber(sValue)
                && (sType.equalsIgnoreCase("numeric") || sType.equalsIgnoreCase("enum"))) {
            sValue = "'"+sValue.replace("'", "''")+"'";
        }
        
        if (sType.equalsIgnoreCase("numeric")) {
            switch (iOperId)
            {
                case 1: return "ua."+sField+">"+sValue ;
                case 2: return "ua."+sField+"<"+sValue ;
                case 3: return "ua."+sField+">="+sValue ;
                case 4: return "ua."+sField+"<="+sValue ;
                case 5: return bDbType?"ua."+sField+"!="+sValue
                        :"!(ua."+sField+"="+sValue+")";
                default: return "ua."+sField+"="+sValue;
            }
        }
        
        if (sType.equalsIgnoreCase("enum")) {
            switch (iOperId)
            {
                case 5: if (bDbType) {
                    return "ua."+sField+"!="+sValue ;
                } else {
                    return "!(ua."+sField+"="+(sValue.length()==0?"*":sValue)+")" ;
                }
                default: return !bDbType && sValue.length()==0?
                    "" :
                    "ua."+sField+"="+sValue;
            }
        }
        
        if (sType.equalsIgnoreCase("string")) {
            // escape single quotes for the SQL literal
            String sSqlValue = sValue==null?null:sValue.replace("'", "''");
            switch (iOperId)
            {
                case 1:
                    return bDbType
                    ?"ua."+sField+" like '%"+sSqlValue+"%'"
                            :"ua."+sField+"=*"+sValue+"*" ;
                case 2: return bDbType
                        ?"ua."+sField+" like '%"+sSqlValue+"'"
                                :"ua."+sField+"=*"+sValue ;
                case 3: return bDbType
                        ?"ua."+sField+" like '"+sSqlValue+"%'"
                                :"ua."+sField+"="+sValue+"*" ;
                case 4: return bDbType
                        ?"ua."+sField+"!='"+sSqlValue+"'"
                                :"!(ua."+sField+"="+"'"+sValue+"'"+")" ;
                default: return bDbType
                        ?"ua."+sField+"='"+sSqlValue+"'"
                                :"ua."+sField+"="+sValue;
            }
        }
        
        throw new Exception("Error: Invlid search type!");
    }
    
    
}
