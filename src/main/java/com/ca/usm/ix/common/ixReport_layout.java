/*
 * Imports and exports report layouts as XML, together with each layout's object-list rows and the
 * data view each row refers to. importFile passes this plugin to the reader, and importData
 * handles one record: it saves the layout, points every child row at the saved layout's id, and
 * maps the row's data view to a local one found by name, folder and time stamp. It then stores the
 * row unless an identical one already exists. exportFile writes layouts, from one folder if given,
 * with each object-list row nested under report_layout_obj_list and its data view's name, folder
 * and time stamp nested under report_dataview, the same keys importData reads. Both directions
 * commit as they go, roll back on failure, and return the inherited report, or null after an
 * error.
 */
package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.reporting.ReportDataView;
import com.ca.usm.reporting.ReportLayout;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public  class ixReport_layout extends ixPlugin
{
    public String getParamHelp(int cmd)
    {
      // cmd 0 and 1 each get their own usage string, and any other cmd falls back to the
      // superclass text.
      switch (cmd)
      { case 0:
        return "[-format xml] [-folder name]";
        case 1:
        return "[-folder name]";
        default:
        return super.getParamHelp(cmd);
      }
    }

    public IXUtilReport importFile(Map props)
       throws IXException
     {
         checkParams(props);
         IDataSource db = null;
         ixReader reader = null;
         try
         {
             // The format is forced to XML whatever the caller passed, matching the one format
             // this plugin adds in getFormats.
             props.put("format", "XML");

             reader = new ixReader();
             reader.initialize("IXREPORT_LAYOUT0000", props);
             reader.checkInstalled("Billing");

             BillingManager.connect(null);

             // This billing DB handle is committed or rolled back for the whole file, while
             // importData commits its own CommonDB handle for each record.
             db = BillingManager.getBillingDB("");
             // A record error inside importData is logged and rolled back there without reaching
             // this catch, so later records still run.
             reader.importFile(props, this);
             db.commit();
             reader.info("Imported REPORT_LAYOUT: "+reader.getCount());
          }
       catch (Exception ex)
       {
       // Any failure here, including a missing Billing install, ends the whole import with a null
       // report.
       reader.critical("Error importing Report_Layout", ex);
       if (db != null) db.rollback();
       report = null;
       }
       finally
       {
       if (reader != null) reader.release();
       }
       return report;
       }

       /**
        * Imports one layout record and its child rows in one CommonDB transaction; an error
        * anywhere rolls back the layout and every row of this record, and it is logged, not
        * thrown.
        */
       public void importData(ixReader reader) throws Exception
       {
         CommonDB db = null;

          try
          {
             reader.skipVerification();
            db = CommonDB.getDB();
            Properties data = reader.getData(null);

            ReportLayout layoutObj = new ReportLayout();
            layoutObj.importData(data);
            //get the import folder, if xml attr exists
            String importFolder = reader.getFolder();
            // A non-empty folder from the reader overrides the folder carried in the record data.
            if (importFolder != null && importFolder.length() > 0 )
              layoutObj.setFolder(importFolder);
            
            if (reader.isVerifyOnly())
                reader.debug("Check report_layout: " +layoutObj.getReportLayoutID());
            else
                reader.debug("Import report_layout: " +layoutObj.getReportLayoutID());

            boolean isSaved = false;
            // The result decides both how child rows are handled below and whether the record is
            // counted; the comment further down treats false as the layout already existing.
            isSaved = layoutObj.saveImport(db);

            // Read after saveImport so the children use the id the layout was actually saved
            // under.
            String rptLayoutId = layoutObj.getReportLayoutID();

            //importing the child properties.
            Enumeration e = ixReader.getChildData(data, "report_layout_obj_list");
            while (e != null && e.hasMoreElements())
            {
              Object obj = e.nextElement();
              // Child entries that are not property sets are skipped silently.
              if (!(obj instanceof Properties))
                continue;

              Properties ObjlistProp = (Properties) obj;

              String layoutId = ObjlistProp.getProperty("report_layout_id");
              // Each child row is re-pointed at the saved layout id, so a row exported under L1
              // and imported into a layout saved as L7 is stored under L7.
              if (!rptLayoutId.equalsIgnoreCase(layoutId))
                ObjlistProp.put("report_layout_id", rptLayoutId);

              if (reader.isVerifyOnly())
              reader.debug("Check ReportLayout: report_layout_id = " +rptLayoutId);
              else
              reader.debug("Import ReportLayout: report_layout_id = " +rptLayoutId);

              String dataViewID = ObjlistProp.getProperty("report_dataview_id");

              // Only rows that carry a data view id are remapped, using the nested report_dataview
              // properties (name, folder, time stamp) to find the matching local data view.
              if ( dataViewID != null && dataViewID.length() > 0)
              {
                  Properties viewProp = (Properties) ObjlistProp.get("report_dataview");
                  String newDataViewId = getNewReportDataViewID(db,viewProp);

                  if (!dataViewID.equalsIgnoreCase(newDataViewId))
                      dataViewID = newDataViewId;
              }
            // For an existing layout a row is added only when no stored row matches its layout id,
            // data view id and object list, so importing the same file twice does not duplicate
            // rows.
            if (!isSaved)
                {  //The rows exists in layout list and objlist, two cases:
                  // 1: same layout list but with different objlist or
                  // 2: different layout list but same objlist.
                  if (isLayoutObjListExist(db,ObjlistProp, dataViewID))
                    continue;
                  else
                    saveLayoutObjList(db,ObjlistProp, dataViewID);
                }
            else // new layout list and new objlist
                saveLayoutObjList(db,ObjlistProp, dataViewID);

              reader.debug("Writing report_layout...");
            }
          // One commit covers the layout and all its rows; addCount runs only for newly saved
          // layouts, so an existing layout is not counted even when rows were added to it.
          db.commit();
            if (isSaved)
                reader.addCount();
        }
        catch (Exception ex)
        {
         reader.error("Error importing report_layout", ex);
         if(db != null)
         db.rollback();
        }
      }

       /**
        * True when a stored row has this layout id, this data view id when one is given, and an
        * object list equal ignoring case; with an empty dataViewId the data view is left out of
        * the match. A query or read error is logged and counts as no match, which makes importData
        * save the row.
        */
       private boolean isLayoutObjListExist(CommonDB db,Properties prop, String dataViewId) throws Exception
          {
            String OBJ_LIST = "layout_object_list";
            String LAYOUT_ID = "report_layout_id";
            ixWriter wrt = new ixWriter();
            StringBuffer query = new StringBuffer();
            String layoutId = prop.getProperty(LAYOUT_ID);
            String ObjectList = prop.getProperty(OBJ_LIST);

            query.append("select * from usm_report_layout_obj_list where ");
            query.append(LAYOUT_ID).append(" = '");
            query.append(escapeSql(layoutId)).append("'");

            if (dataViewId != null && dataViewId.length() >0)
                query.append(" and report_dataview_id").append(" = '").append(escapeSql(dataViewId)).append("'");

            try
              {
                Iterator itr = db.executeQuery(query.toString());
                DBObject Obj = null;

                while (itr.hasNext())
                 {
                    Obj = (DBObject)itr.next();
                    String ObjList = Obj.getString(OBJ_LIST);

                    if (ObjectList.equalsIgnoreCase(ObjList))
                    {wrt.info(" A duplicated row exist in "+"report_layout_obj_list"+ " with report_layout_id = "+layoutId);
                      return true;
                    }
                 }
               }
             catch (Exception e)
             {wrt.info("Error occured in ixReport_Layout::isLayoutObjListExist()");
               return false;
             }

           return false;
         }

        /**
         * True when at least one layout row has exactly this folder; an empty result or any error
         * gives false, and an error is logged as critical.
         */
        private boolean isExportFolderExist(String folder, IDataSource db, ixWriter writer) throws Exception
        {
            try{
                String whereSQL = "folder = '"+ escapeSql(folder) +"'";
                Iterator LayoutItr = db.queryObjects("usm_report_layout",whereSQL);
                db.commit();
                if (!LayoutItr.hasNext())
                    return false;
            }
            catch(Exception e){
                writer.critical("Error in ixReport_Layout::isExportFolderExist()", e);
                return false;
            }

            return true;
        }
    public IXUtilReport exportFile(Map props)
      {
        IDataSource db = null;
       ixWriter writer = null;
       String FOLDER = "folder";

       try
       {
          props.put("format", "XML");
          writer = new ixWriter();
          writer.initialize("IXREPORTLAYOUT0000", props);
          writer.checkInstalled("Billing");
          db = CommonDB.getDB();

         //Restrict the export to the given folder, if one is set
          String folder = (String) props.get(FOLDER);
          // A folder that no layout uses stops the export with an error and a null return before
          // anything is written.
          if (folder != null && folder.length() > 0 && !isExportFolderExist(folder,db,writer))
          {
            writer.error("The "+"entered folder is not found, please"+" enter a valid folder again.");
            return null;
          }
          // The folder name becomes a where clause, e.g. Sales becomes folder = 'Sales'; without a
          // folder the value is passed on unchanged as the filter.
          if (folder != null && folder.length() > 0)
            folder = FOLDER+" = '"+escapeSql(folder)+"'";

          Iterator i = db.queryObjects("usm_report_layout", folder );
          ReportLayout layoutObj = null;

          while (i.hasNext())
          {  layoutObj = (ReportLayout)i.next();

            // Fields and values are parallel vectors; each child row is appended as one more
            // report_layout_obj_list entry, so a layout with three rows carries that key three
            // times.
            Vector layoutFields = layoutObj.getExportFields();
            Vector layoutValues = layoutObj.getExportValues();
            //report_layout export information
            Iterator itr = layoutObj.getObjListExport();

            while (itr.hasNext())
            {
              DBObject Objlist = (DBObject) itr.next();
              String dataViewId = Objlist.getString("report_dataview_id");
              Vector viewFields = null;
              Vector viewValues  = null;

              // The data view vectors are created whenever the id is non-empty, so a row whose
              // data view cannot be loaded still gets an empty report_dataview entry.
              if (dataViewId != null && dataViewId.length() > 0)
                {
                    viewFields = new Vector();
                    viewValues = new Vector();
                    getReportDataViewFields(db,dataViewId, viewFields,viewValues);
                }

              Vector ObjlistFields = getExportFields(Objlist);
              Vector ObjlistValues = getExportValues(Objlist);
            //different vectors for each data obj.
              if ( viewFields != null && viewValues != null)
                {
                // A nested row is a two-element array holding the field vector and then the value
                // vector.
                Vector[] viewRow = {viewFields, viewValues};

                ObjlistFields.addElement("report_dataview");
                ObjlistValues.addElement(viewRow);
                }

              Vector[] ObjlistRow = {ObjlistFields, ObjlistValues};

              layoutFields.addElement("report_layout_obj_list");
              layoutValues.addElement(ObjlistRow);
            }

           // Each layout is written and counted on its own, after all its child rows have been
           // attached.
           writer.put(layoutFields,layoutValues);
           writer.export("report_layout");
           writer.addCount();
          }
          db.commit();
          // The export record, when ix returns one, stores how many layouts were written.
          DBObject exportObj = ix.getExportRecord(props);

         if (exportObj != null)
         {
          writer.debug("Create export record.");
          exportObj.put("num_records", writer.getCount());
          db.save(exportObj);
         }
          db.commit();
        }
       catch (Exception ex)
       {
        writer.critical("Error exporting report_layout1:", ex);
        if (db != null) db.rollback();
        report = null;
      }
      finally
      {
        if (writer != null) writer.release();
      }

      writer.info("Exported report_layout: " + writer.getCount());

      return report;
     }

    /**
     * Fields with null or empty values are left out of the row. A save error rolls back, is
     * logged and is thrown again, so the caller abandons that record.
     */
    private void saveLayoutObjList(CommonDB db, Properties prop, String dataViewID) throws Exception
     {
        String TBL_NAME = "usm_report_layout_obj_list";
        String LAYOUT_ID = "report_layout_id";
        String LAYOUT_OBJECT = "layout_object_list";
        String DATAVIEW_ID = "report_dataview_id";
        ixWriter wrt = new ixWriter();

        DBObject ObjList = new DBObject(TBL_NAME);
        String layoutId = prop.getProperty(LAYOUT_ID);
        String layout_Obj_list = prop.getProperty(LAYOUT_OBJECT);

        if (layoutId != null && layoutId.length() >0)
          ObjList.put(LAYOUT_ID,layoutId);
        if (layout_Obj_list != null && layout_Obj_list.length() >0)
          ObjList.put(LAYOUT_OBJECT,layout_Obj_list);

        // The dataViewID argument, already remapped by getNewReportDataViewID, is stored rather
        // than the id in prop.
        if (dataViewID != null && dataViewID.length() >0)
            ObjList.put(DATAVIEW_ID, dataViewID);

        try
          {db.save(ObjList);
           wrt.info("report_layout_Obj_list is saved with report_layout_id = "+ layoutId);
          }
         catch (Exception e)
         {
             if (db != null) db.rollback();
               wrt.info(" Error occured in ixReport_Layout::saveLayoutObjList()");
             throw e;
         }
      }

       /**
        * Searches local data views that match the exported name, folder and time stamp, with a
        * missing value matched by is null. If a match has the original id, that id is kept;
        * otherwise the id of the last row read wins. If no row was read, because there was no
        * match or because of an error, the original id is returned even when it is null. E.g.
        * original D1 with matches D4 then D9 gives D9, while matches D4 then D1 give D1.
        */
       private String getNewReportDataViewID(CommonDB db, Properties prop) throws Exception
       {
        ixWriter wrt = new ixWriter();
        StringBuffer query = new StringBuffer();
        query.append("select report_dataview_id").append(" from ").append("usm_report_dataview");
        query.append(" where " );

        String name = prop.getProperty("name");
        String folder = prop.getProperty("folder");
        String time = prop.getProperty("time_stamp");
        String originId = prop.getProperty("report_dataview_id");
        String newDataViewID = null;
        String timeStamp = null;
        Iterator itr = null;

        try{
            // Strings of ten characters or fewer are not parsed as dates, so the query then asks
            // for a null time stamp.
            if (time != null && time.length() > 10)
            {
                // The text is read as a GMT date and turned into the database's own date
                // expression, which is appended unquoted.
                CADate date = new CADate(time, CADate.GMT);
                timeStamp = db.getQueryExpr(date);
            }

            if (name != null && name.length() > 0)
                query.append(" name = ").append("'").append(escapeSql(name)).append("'");
            else
                query.append("name is null");
            if ( folder != null && folder.length() > 0)
                query.append(" and folder = ").append("'").append(escapeSql(folder)).append("'");
            else
                query.append(" and folder is null");

            if (timeStamp != null && timeStamp.length() >2)
                query.append(" and time_stamp = ").append(timeStamp);
            else
                query.append(" and time_stamp is null");

            itr = db.executeQuery(query.toString());
            while (itr.hasNext())
            {
              ReportDataView dataviewObj = (ReportDataView)itr.next();
              newDataViewID = dataviewObj.getReportDataViewID();

              if(originId.equalsIgnoreCase(newDataViewID))
                return originId;
            }
        }
       catch (Exception e)
       {wrt.info(" Error occured in ixReport_Layout::getNewReportDataViewID()");
       }

        if (newDataViewID != null)
          {
            wrt.info(" found: new "+"report_dataview_id = "+newDataViewID
                +"  its old report_dataview_id = "+originId) ;
            return newDataViewID;
          }
       else
        //return originId even if it is null.
          return originId;
      }

        /**
         * Appends report_dataview_id, name, folder and time_stamp, in that order, to the caller's
         * vectors; these are the keys getNewReportDataViewID reads back on import. A missing data
         * view or a load error leaves the vectors untouched.
         */
        private void getReportDataViewFields(IDataSource db, String dataViewId,
              Vector Fields, Vector Values) throws Exception
         {
          ixWriter writer = new ixWriter();
          try
          {ReportDataView Obj = (ReportDataView)db.getObject("usm_report_dataview",dataViewId);
          if(Obj != null)
            {Fields.addElement("report_dataview_id");
             Values.addElement(dataViewId);
             Fields.addElement("name");
             Values.addElement(Obj.getName());
             Fields.addElement("folder");
             Values.addElement(Obj.getFolder());
             Fields.addElement("time_stamp");
             Values.addElement(Obj.getTimeStamp());
            }
          }
       catch(Exception e)
       {writer.info("Error in ixReportDataview::getReportDataViewFields()");
       }
    }

        /**
         * exportFile pairs this vector by position with getExportValues for the same object, so
         * both must walk the object in the same order.
         */
        private Vector getExportFields(DBObject obj)
        {
        Iterator itr = null;
        Vector fieldVec = new Vector();

        for (itr = obj.fields(); itr.hasNext(); )
          fieldVec.addElement(itr.next());

        return fieldVec;
      }

    /**
     * Adds XML to the superclass formats; importFile and exportFile force XML regardless of the
     * requested format.
     */
    public Vector getFormats()
    {
      Vector formats = super.getFormats();
      formats.addElement("XML");
      return formats;
    }

    private Vector getExportValues(DBObject obj)
    {
      Iterator itr = null;
      Vector valueVec = new Vector();
      for (itr = obj.values(); itr.hasNext(); )
        valueVec.addElement(itr.next());

      return valueVec;
    }

    // doubles single quotes so the value stays inside a quoted SQL literal
    private static String escapeSql(String value)
    {
      if (value == null)
        return null;
      return value.replace("'", "''");
    }
}
