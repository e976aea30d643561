/*
 * Converts string property values into typed fields on a DBObject, using database column types
 * looked up per table, and reads or advances object ids through CommonDB. getMetaData caches one
 * table's column-name-to-type-name map in the static fields tableName and meta_data, and reloads
 * only when a different table name is asked for, compared ignoring case. getColumnType then maps a
 * cached type name to one of the int codes by checking the name lists in a fixed order, so it
 * relies on getMetaData having run first in the same call. populateImportObject drives this for
 * each property, while save, getNextObjectID, setNextObjectID and getMaxID work with id values
 * through CommonDB and the usm_lastid table. The logging helpers all write to one commons-logging
 * Log.
 */
package com.ca.usm.ix;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ixTypeUtil{

private static final Log log =LogFactory.getLog(ixTypeUtil.class);

  /**
   * Column name to type name map for tableName, shared by every caller; it is cleared and refilled
   * in place when the table changes.
   */
  static HashMap meta_data = null ;
  /**
   * Table whose columns are in meta_data; null means nothing is cached, and it is reset to null
   * after a failed load so the next call reloads.
   */
  static String tableName  = null ;
  static boolean newMetaData = false;

  /**
   * Type names classed as VARCHAR; "Date" is listed here too, but getColumnType tests Date first,
   * so a "Date" column yields DATE.
   */
  private static String [] allChar  = { "String",
                                        "Date",
                                        "object_key",
                                        "table_key",
                                        "money"
                                    } ;

  private static String [] allInt = { "Integer",
                                      "smallint",
                                      "bigint",
                                      "tinyint"
                                    } ;

  private static String [] Float = { "Double" ,
                                     "float",
                                     "float4",
                                     "decimal"
                                   };

  private static String [] bytes = { "byte",
                                     "long byte",
                                     "byte varying"
                                   };

  private static String Date       = "Date";

  /**
   * Codes returned by getMetaDataType; getMetaDataType returns -1 instead when the lookup throws.
   */
  public static final int VARCHAR = 1;
  public static final int INT     = 2;
  public static final int FLOAT   = 3;
  public static final int BYTE    = 4;
  public static final int DATE    = 5;
  public static final int UNKNOWN = 0;

/*
 Auto-assigned linkage fields that are not imported onto existing records:
 offering_id, rate_plan_id, item_id, parent_id, base_offering, top_base_offering, path
*/
static HashMap<String, String > skipFieldsMap = new HashMap<String, String> (8);

  /**
   * Only the keys matter and values stay empty; calling it again re-puts the same keys, so the map
   * keeps seven entries.
   */
  private static void setKeyFields() {
    skipFieldsMap.put("offering_id", "");
    skipFieldsMap.put("rate_plan_id", "");
    skipFieldsMap.put("item_id", "");
    skipFieldsMap.put("parent_id", "");
    skipFieldsMap.put("base_offering", "");
    skipFieldsMap.put("top_base_offering", "");
    skipFieldsMap.put("path", "");
  }

  /**
   * Table names are compared ignoring case, so asking for "ITEM" after "item" reuses the cache. If
   * loading fails, the map may be left empty or partly filled, but tableName becomes null so the
   * next call reloads, and the error goes to the reader instead of being thrown.
   */
  private static void getMetaData(String table,  ixReader reader )throws Exception {
    Vector metaVec = null ;
    CommonDB db    = null ;

    try {
      if (tableName == null ) {
        tableName      = table ;
        newMetaData = true ;
      }else if ( !tableName.equalsIgnoreCase ( table ) ) {
        tableName = table ;
        newMetaData = true ;
      }else {
        newMetaData = false ;
      }

      if (newMetaData) {
        db        = CommonDB.getDB () ;
        metaVec   = db.getMetaDataInfo( tableName ) ;
        if (meta_data == null) {
          meta_data = new HashMap () ;
        }else {
          meta_data.clear () ;
        }

        // Each metadata row supplies "name" and "type_name"; a later row with the same name
        // overwrites the earlier one.
        for ( int i = 0 ; i < metaVec.size () ; i++ ) {
          DBObject typeObj  = (DBObject) metaVec.get (i) ;
          String colName    = typeObj.getString ("name") ;
          String colType    = typeObj.getString("type_name")  ;
          meta_data.put(colName ,colType);
        }
      }
    } catch (Exception  e) {
        tableName = null ;
        reader.error("Exception occured in ixGeneric::getDataType() ==> "+e.getMessage ());
    }
  }

  /**
   * Column names are looked up exactly as given because meta_data is a HashMap, but type names
   * match ignoring case. Order: null or empty gives UNKNOWN, then Date, char, int, float and byte
   * lists, else UNKNOWN; e.g. "BIGINT" gives INT, "varchar" gives UNKNOWN as it is in no list. The
   * local constants hold the same values as the class constants.
   */
  private static int getColumnType(String colName,  ixReader reader ) {
    int VARCHAR = 1 ;
    int INT     = 2 ;
    int FLOAT   = 3 ;
    int BYTE    = 4 ;
    int DATE    = 5 ;
    int UNKNOWN = 0 ;

    int i   = 0;
    reader.info(" colName = "+colName);
    String colType = (String) meta_data.get(colName);
    reader.info("colType = "+colType);
    if ((colType == null) || (colType.length() == 0))
      return UNKNOWN;

    if (colType.equalsIgnoreCase(Date))
      return DATE;

    for (i = 0 ; i < allChar.length ; i++)
      if (colType.equalsIgnoreCase(allChar[i]))
        return VARCHAR;

    for ( i = 0 ; i < allInt.length ; i++)
      if (colType.equalsIgnoreCase(allInt[i]))
        return INT;

    for (i = 0 ; i < Float.length ; i++)
      if (colType.equalsIgnoreCase(Float[i]))
        return FLOAT;

    for ( i = 0 ; i < bytes.length ; i++)
      if (colType.equalsIgnoreCase(bytes[i]))
        return BYTE;

    return UNKNOWN;

  }

  /**
   * Variant that logs through the given reader; an exception from either step is logged and yields
   * -1.
   */
  public static int getMetaDataType(String colName, String tableName,  ixReader reader )throws Exception {
    int colType  = -1 ;
    try {
      ixTypeUtil.getMetaData(tableName,reader );
      colType = ixTypeUtil.getColumnType(colName,reader );
     } catch (Exception e) {
       reader.info("ERROR; Exception occured in ixTypeUtil:: getMetaDataType() ==> "+e.getMessage());
    }
    return colType;
  }

  /**
  * Logs the message as an error, and the stack trace when debug is enabled.
  * @param message   Message to log
  * @param ex        Exception, log as IX error
  */
  public static void trace (String message, Exception ex) {
    // With no message the exception text is logged instead; the stack trace is added only when
    // debug logging is enabled.
    if (message == null && ex != null)
      message = ex.getMessage ();
    if (message != null) {
      log.error(message);
    }
	if (ex != null && log.isDebugEnabled ())
	   log.error(message, ex);
}

/**
 * Logs the error's message, not msg, and only when msg is non-null; a null err logs an empty
 * string.
 */
public static void trace (String msg,NoClassDefFoundError err) {
	String errMsg="";
	if (err != null)
		errMsg=err.getMessage ();
	if (msg != null)
		log.error(errMsg);
}

public static void debug(String msg){
	log.debug(msg);
}

public static void info(String msg){
	log.info(msg);
}

public static void warn(String msg){
	log.warn(msg);
}

public static void error(String msg){
	log.error(msg);
}

public static void trace(String msg){
	log.trace(msg);
}

/**
 * Logs at trace level, the same as trace(String).
 */
public static void message(String msg){
	log.trace(msg);
}

 /**
  * Reads the stored id for name, returns it plus one and increments the stored row to match; e.g.
  * stored 41 returns 42 and leaves 42. Returns -1 when no row exists or on any exception, which is
  * logged, not rethrown.
  */
 public static int getNextObjectID(String name) throws Exception{
    int id    = -1;
    try {
      CommonDB db = CommonDB.getDB () ;
      // escape quotes so the name cannot break out of the SQL literal
      String safeName = (name == null) ? null : name.replace("'", "''");
      String query = "select id from usm_lastid where name = '"+safeName+"'";
      Iterator itr = db.executeQuery (query) ;
      db.commit () ;
      if ( itr.hasNext () ) {
          DBObject Obj = (DBObject) itr.next () ;
          id = Obj.getInteger ("id") +1;
          String where = " where name = '"+safeName+"'";
          db.executeUpdate ("update usm_lastid set id=id+1"+where);
          db.commit ();
      }
    }catch (Exception e ) {
        id = -1;
        trace ("Exception occured in ixTypeUtil::getNextObjectID()",e);
    }
    return id;
  }

 /**
  * The usm_lastid row name is Obj's first primary key, and the row is set to newId plus one; e.g.
  * newId 100 stores 101. Failures are rolled back and logged, not rethrown.
  */
 public static void setNextObjectID(DBObject Obj, int newId) throws Exception{
    CommonDB db     = null ;
    try {
      db                   = CommonDB.getDB () ;
      String name          = Obj.getPrimaryKeys ()[0] ;
      // escape quotes so the name cannot break out of the SQL literal
      String safeName      = (name == null) ? null : name.replace("'", "''");
      String where         = " where name = '"+safeName+"'";
      newId ++ ;
      db.executeUpdate ("update usm_lastid set id = "+newId+where);
      db.commit ();
    }catch (Exception e) {
      if ( db != null ) {
        db.rollback () ;
      }
      trace ("Exception occued in ixTypeUitl::setNextObjectID()",e);
    }
  }

  /**
   * Same lookup as the reader variant, logging through trace; populateImportObject uses this one.
   */
  public static int getMetaDataType(String colName, String tableName )throws Exception {
  	int colType  = -1 ;
    try {
      ixTypeUtil.getMetaData(tableName );
      colType = ixTypeUtil.getColumnType(colName);
    } catch (Exception e) {
      trace ("ERROR; Exception occured in ixTypeUtil:: getMetaDataType() ", e);
    }
   return colType;
  }

  /**
   * Same classification order as the reader variant, logging at trace level.
   */
  private static int getColumnType(String colName) {
    int VARCHAR = 1 ;
    int INT     = 2 ;
    int FLOAT   = 3 ;
    int BYTE    = 4 ;
    int DATE    = 5 ;
    int UNKNOWN = 0 ;

    int i   = 0;
    message (" colName = "+colName);
    String colType = (String) meta_data.get(colName);
	message ("colType = "+colType);
    if ( (colType == null) || (colType.length()==0))
      return UNKNOWN;

    if (colType.equalsIgnoreCase(Date))
      return DATE;

    for ( i = 0 ; i < allChar.length ; i++)
      if (colType.equalsIgnoreCase(allChar[i]))
        return VARCHAR;

    for ( i = 0 ; i < allInt.length ; i++)
      if (colType.equalsIgnoreCase(allInt[i]))
        return INT;

    for ( i = 0 ; i < Float.length ; i++)
      if (colType.equalsIgnoreCase(Float[i]))
        return FLOAT;

    for ( i = 0 ; i < bytes.length ; i++)
      if (colType.equalsIgnoreCase(bytes[i]))
        return BYTE;

    return UNKNOWN;

  }

  /**
   * Same per-table caching as the reader variant; failures reset tableName and are logged through
   * trace.
   */
  private static void getMetaData(String table )throws Exception {
    Vector metaVec = null ;
    CommonDB db = null ;

    try {
      if ( tableName == null ) {
        tableName = table ;
        newMetaData = true ;
      }else if ( !tableName.equalsIgnoreCase (table)) {
        tableName = table ;
        newMetaData = true ;
      }else {
        newMetaData = false ;
      }

      if ( newMetaData ) {

			db = CommonDB.getDB () ;
			metaVec = db.getMetaDataInfo (tableName) ;

			if (meta_data == null) {
			  meta_data = new HashMap () ;
			} else {
			  meta_data.clear () ;
			}

			for ( int i = 0 ; i < metaVec.size () ; i++ ) {
			  DBObject typeObj = (DBObject) metaVec.get (i) ;
			  String colName = typeObj.getString ("name") ;
			  String colType = typeObj.getString ("type_name") ;

			  meta_data.put (colName ,colType) ;

			}
      }

    } catch (Exception e) {
	  tableName = null ;
	  trace ("Exception occured in ixTypeUtil::getDataType()", e);
    }
  }

  /**
   * Treats the object as new, so only offering_id, rate_plan_id and item_id are skipped.
   */
  public static void populateImportObject (Properties data, DBObject Obj)
    throws Exception {

	populateImportObject (data, Obj, false);
  }
  /**
   * For each property, looks up the column type in Obj's data class table and stores the value
   * converted to that type. For existing records the seven linkage fields in skipFieldsMap are
   * skipped. Any exception, such as "12a" in an INT column, is logged and rethrown, leaving Obj
   * partly filled.
   */
  public static void populateImportObject (Properties data, DBObject Obj, boolean existsInDB)
    throws Exception {
    String fieldName = null ;
    String fieldValue = null ;
    String table = null ;

	Enumeration keyEnum = null;
	if (existsInDB)
		setKeyFields ();

    try {
      keyEnum = data.keys () ;
      table = Obj.getDataClass ();

      while ( keyEnum.hasMoreElements () ) {
		fieldName = (String) keyEnum.nextElement () ;
		// A key whose value is missing yields "" and takes the empty-value path below.
		fieldValue = data.getProperty (fieldName , "") ;
		if (existsInDB) {
			if (skipFieldsMap.containsKey(fieldName))
				continue;

		} else {
			if ("offering_id".equals (fieldName)
				|| "rate_plan_id".equals (fieldName)
				|| "item_id".equals (fieldName))
				continue;
		}

		// Empty values store null for INT or DATE columns and "" for VARCHAR; other types leave
		// the field unset.
		if (( fieldValue == null ) || ( fieldValue.length ()==0)) {

			int whichType = ixTypeUtil.getMetaDataType(fieldName, table);

			if ((whichType == ixTypeUtil.INT) || (whichType == ixTypeUtil.DATE)) {
			  Obj.put(fieldName, null);
			}else if ( whichType == ixTypeUtil.VARCHAR) {
			  Obj.put(fieldName, "");
			}

		  continue;
		}

        int dataType = ixTypeUtil.getMetaDataType(fieldName, table);
	  message ("fieldName = "+fieldName +"  fieldValue = "+fieldValue+"  dataType = "+dataType);
         // "keyword" is always stored as text, whatever its column type says.
         if (fieldName.equalsIgnoreCase("keyword"))
	  dataType = VARCHAR;
        if ( dataType == VARCHAR )
          Obj.put (fieldName , fieldValue ) ;
        else if ( dataType == INT )
          Obj.put (fieldName , Integer.parseInt (fieldValue)) ;
        else if ( dataType == FLOAT)
          Obj.put (fieldName , Double.parseDouble (fieldValue)) ;
        else if ( dataType == DATE) {
          // The value must match MM/dd/yyyy HH:mm:ss and is read as GMT.
          CADate date = new CADate (fieldValue,"MM/dd/yyyy HH:mm:ss", CADate.GMT);
          Obj.put (fieldName,date );
        } else if ( dataType == BYTE) {
          Obj.put (fieldName, fieldValue);
          message("byte data type is encountered in populating object");
        }else if ( dataType == UNKNOWN) {
          message( "Unknown data type is found in populating object; fieldName = "+fieldName);
        }
      }
    } catch (Exception e) {
		trace ("Exception occured in ixTYpeUtil::populateImportObject()", e);
		throw e;
    }
  }

 /**
  * Runs select max over the first primary key column of the data class table; returns -1 when no
  * row comes back or on any exception, which is logged, not rethrown.
  */
 public static int getMaxID(DBObject Obj) throws Exception {
    CommonDB db      = null;
    int      id      = -1;

    try {
      db = CommonDB.getDB ();
      String table = Obj.getDataClass ();
      String idName = Obj.getPrimaryKeys()[0];
	message ("idName = "+idName);

      String query = "select max( "+idName + " ) as "+idName +" from "+ table;

      Iterator  itr = db.executeQuery (query);
      db.commit ();
      if (itr.hasNext ()) {
        DBObject a_Obj =   (DBObject) itr.next ();
        id = a_Obj.getInteger(idName) ;
	message(" myId  = "+id);
	message("sec id = "+a_Obj.getInteger ("slo_threshold_id"));
      }
    }catch (Exception e) {
	trace ("ERROR Occured in ixTypeUtil::getMaxID()", e);
    }
  return id;

  }

 /**
  * With newIdYes, asks CommonDB for the next id by primary key name and stores it only if
  * positive, as a String when varcharYes (7 becomes "7") and as an int otherwise.
  */
 public static void save( DBObject Obj, boolean newIdYes,  boolean varcharYes) throws Exception{
    CommonDB db    = null ;
    int id         = -1 ;

    try {
      db = CommonDB.getDB () ;
      if (newIdYes) {
	String idName = Obj.getPrimaryKeys()[0];
	if ( ( idName != null ) && ( idName.length () > 0 ) ) {
          id = db.getNextObjectID (idName) ;
          if (id > 0 ) {
            if( varcharYes ) {
              Obj.put (idName,Integer.toString(id));
            }else {
              Obj.put (idName ,id) ;
            }
          }
        }
      }
      // Runs whether or not a new id was assigned. Any failure rolls back, is logged and is
      // rethrown.
      db.save (Obj) ;
      db.commit () ;
    }catch (Exception e) {
      if ( db != null ) {
        db.rollback () ;
      }
      trace ("Exception occured in ixTypeUtil::save()", e);
      throw e;
    }
  }

}
