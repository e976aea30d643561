/*
 * Routes permission work to an IPermission implementation whose class is chosen once, at class
 * load, from a User.properties setting. Each Permission instance wraps its own implementation
 * instance, plus an optional user and data object. The static query methods run the implementation
 * call on a one-off worker thread with a timeout and turn any failure into a ProducerException.
 * The assign, append and copy helpers call a fresh implementation directly on the caller's thread.
 * Two helpers, ACL string validation and role sorting, stand apart from the implementation.
 */
package com.ca.usm.user.security;

import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.producer.ProducerException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Permission
{
  private static final Log   log                 = LogFactory
	                                               .getLog( Permission.class );

  /**
   * Default implementation class name; the static block replaces it with the "Permission.class"
   * property when the properties file loads.
   */
  private static String      permission_class    = "com.ca.usm.user.security.DBPermission";

  /**
   * Delegate that answers every has*Permission and getDescription call on this instance.
   */
  private IPermission      m_permission        = null;

  /**
   * Set only by the constructors that take a user; getPermissionMap and toString dereference it,
   * so instances built by the no-argument constructor must not reach them.
   */
  private User             m_user              = null;

  private IDataObject      m_data              = null;
  
  private static final String EEM_TIMEOUT				="eiamTimeout";

  /**
   * Shared by all callers and filled once by the static block; on a load failure it stays empty.
   */
  static Properties          m_props             = new Properties();

  /**
   * Loaded from permission_class by the static block; it stays null if Class.forName fails, and
   * each constructor that instantiates it depends on it.
   */
  private static Class<?>            cls                 = null;

  /*
   * Access types, each rendered by its short code in toString().
   */
  public static final class AccessType
  {
      private final String m_name;
      
      private AccessType( String name )
      {
          m_name = name;
      }
      public String toString()
      {
          return m_name;
      }
      
      /**
       * The short codes double as keys in getPermissionMap, so changing one changes the map
       * callers read.
       */
      public final static AccessType  READ_ACCESS        = new AccessType( "R" ); 
      public final static AccessType  MODIFY_ACCESS      = new AccessType( "M" );
      public final static AccessType  CREATE_ACCESS      = new AccessType( "C" );
      public final static AccessType  DELETE_ACCESS      = new AccessType( "D" );
      public final static AccessType  EXECUTE_ACCESS     = new AccessType( "E" );
      public final static AccessType  MODPERMIT_ACCESS   = new AccessType( "P" );
      public final static AccessType  LIST_ACCESS        = new AccessType( "L" );
      
      /**
       * Package-private, so only code in this package can pass these two to an implementation.
       */
      static final AccessType  ALL_ACCESS	         = new AccessType( "All" );
      static final AccessType  ISSYSTEM                  = new AccessType( "System" );
  }

  private Permission() throws Exception
  {
	  // Every call to this constructor creates a new implementation instance, so no state is
	  // shared between calls through m_permission.
	  m_permission = (IPermission) cls.newInstance();
  }
  
  private Permission( User user, IDataObject data ) throws Exception
  {
	  m_permission = (IPermission) cls.newInstance();
	  m_user = user;
	  m_data = data;
    }

  /**
   * Wraps an already resolved implementation; rejecting null here makes every has*Permission call
   * on the result dereference a real delegate.
   */
  private Permission( IPermission permission, User user, IDataObject data )
      throws Exception
  {
    if ( permission == null )
    {
      throw new Exception( "Permission cstr - [in] IPermission is null" );
    }

    this.m_permission = permission;
    this.m_user = user;
    this.m_data = data;
  }

  /**
   * Lookup order for the properties: the file named by the "User.properties" system property, then
   * User.properties under the usm.home directory, then three classpath lookups. Each later lookup
   * runs only if the earlier ones yielded no stream.
   */
  static
  {
    InputStream nameIs = null;
    try
    {
      String pfile = System.getProperty( "User.properties" );
      if ( pfile == null )
      {
        String home = System.getProperty( "usm.home" );
        if ( home == null )
        {
        	home = System.getProperty("usm.home");
        }
        log.trace( "The home directory: " + home );
        // When usm.home is unset, string concatenation turns the null into the text "null", so
        // this file lookup fails and the classpath fallbacks are tried.
        pfile = home + File.separator + "User.properties";
      }

      // A missing or unreadable file is ignored here on purpose so the classpath lookups below get
      // their turn.
      try
      {
        nameIs = new FileInputStream( pfile );
      }
      catch ( Exception ex )
      {}

      User u = new User();
      if ( nameIs == null )
      {
        nameIs = u.getClass().getResourceAsStream(
            "/com/ca/usm/user/User.properties" );
      }
      if ( nameIs == null )
      {
        nameIs = u.getClass().getClassLoader().getResourceAsStream(
            "User.properties" );
      }
      if ( nameIs == null )
      {
        nameIs = Thread.currentThread().getContextClassLoader()
            .getResourceAsStream( "User.properties" );
      }
      // If every lookup came back null, this throws; the generic catch below logs it and the
      // default class name stays in place.
      m_props.load( nameIs );
      permission_class = (String) m_props.get( "Permission.class" );
    }
    catch ( IOException ioex )
    {
      log.error( "failed to load properties for User...assuming defaults"
          + ioex.getMessage() );
    }
    catch ( Exception ex )
    {
      log.error( "Exception fetching User setting...assuming defaults"
          + ex.getMessage(), ex);
    }
    finally
    {
      // Closing in finally releases whichever of the four streams was opened, even when loading
      // failed.
      if ( nameIs != null )
      {
    	try {
    		nameIs.close();
    	} catch (IOException e) {
    		log.error(e.getMessage());
    	}
      }
    }
    try
    {
      // Runs even after a properties failure, so a usable class name still yields an
      // implementation.
      cls = Class.forName( permission_class );
      log.debug( "Permission implementation using: " + permission_class );
    }
    catch ( Exception e )
    {
      log.error( "failed to load properties for User...assuming defaults"
          + e.getMessage() );
    }
  }

  public static Class<?> getPermissionClass()
  {
    return cls;
  }

  /**
   * Builds an identifier for logging from whichever parts are set. For example, data class "Doc"
   * with id "7" and user "u1" gives "Doc.7 - u1"; with no data and user "u1" it gives " - u1";
   * with neither it gives "".
   */
  public String getPermissionID()
  {
	String id = "";
	if ( m_data != null )
  	{
		id = m_data.getDataClass() + "." + m_data.getDataID();
  	}
	
  	if ( m_user != null )
  	{
  		id += " - " + m_user.getUserID();
  	}
  	return id;
  }

  public boolean hasReadPermission()
  {
    return m_permission.hasReadPermission();
  }

  public boolean hasCreatePermission()
  {
    return m_permission.hasCreatePermission();
  }

  public boolean hasDeletePermission()
  {
    return m_permission.hasDeletePermission();
  }

  public boolean hasModifyPermission()
  {
    return m_permission.hasModifyPermission();
  }

  public boolean hasExecutePermission()
  {
    return m_permission.hasExecutePermission();
  }

  public boolean hasModPermission()
  {
    return m_permission.hasModPermission();
  }

  public boolean hasListPermission()
  {
    return m_permission.hasListPermission();
  }
  
  public String getDescription()
  {
	return m_permission.getDescription();
  }
  
  public User getUser()
  {
	  return m_user;
  }

  public IDataObject getDataObject()
  {
	  return m_data;
  }
  
  /**
   * Asks this instance's implementation to resolve the effective permission for the pair; the
   * result is wrapped by the callers.
   */
  private IPermission getIPermission( IDataObject data, LoggedInUser user ) throws Exception
  {
	  return m_permission.getPermission( data, user );
  }
  
  /**
   * Dispatches on the flags in a fixed order: access check, batch filter, batch maps, single
   * permission, component permissions. Only the first branch whose flag is set and whose required
   * arguments are non-null is submitted.
   */
  @SuppressWarnings("unchecked")
private static <T> T execute(final List<? extends IDataObject> dataL, final IDataObject data,  final LoggedInUser user, final AccessType access, boolean checkAccess, boolean getBPermissions, boolean getPermissionMa, boolean getPermis, boolean getCmpPermissions ) throws ProducerException
  {
	  // A new single-thread executor per call isolates each lookup on its own thread, so the
	  // timeout below can bound how long the caller waits.
	  ExecutorService executor = Executors.newSingleThreadExecutor(); 
      Future<?> future = null;
      // Wait time in seconds; 60 stays in force when the configuration value is absent or not an
      // integer.
      int timeout = 60;
     
      if (checkAccess && access!=null){
    	  future = executor.submit(new Callable<Boolean>() { 
			  public Boolean call() throws Exception 
			  { 
				  try
				  {
					  Boolean retval = false;
					  Permission p = new Permission(); 
					  retval= p.m_permission.checkAccess(data, user, access);
					  return retval; 
				  }
				  catch( Exception e )
				  {
					  throw e;
				  }
				  finally 
				  {
					  // The task's database session belongs to the worker thread, so it is ended
					  // there in finally; the caller's session is left alone.
					  ThreadDbSession.endSession();
				  }
			  }				  
		  });				  
      } else if(getBPermissions && access!=null && dataL!=null){
        future = executor.submit(new Callable<List<? extends IDataObject> >() { 
		  public List<? extends IDataObject> call() throws Exception 
		  { 
			  try
			  {
			      List<? extends IDataObject> retval = null;
                  Permission p = new Permission();
                  retval= p.m_permission.getBatchPermissions(dataL, user, access);
				  return retval; 
			  } 
			  catch( Exception e )
			  {
				  throw e;
			  }
			  finally 
			  {
				  ThreadDbSession.endSession();
			  }					 
		  }				  								
        });	                   		  
      }else if(getPermissionMa && dataL!=null){
        future = executor.submit(new Callable<List<HashMap<String, Comparable>>>() { 
          public List<HashMap<String, Comparable>> call() throws Exception 
          { 
                try
                {
                    List<HashMap<String, Comparable>> retval = null;
                    Permission p = new Permission();
                    retval= p.m_permission.getBatchPermissionMaps(dataL, user);
                    return retval; 
                } 
                catch( Exception e )
                {
                    throw e;
                }
                finally 
                {
                    ThreadDbSession.endSession();
                }                    
          }                                                                                   
        });                             
      }else  if(getPermis && data!=null)    
    	  future = executor.submit(new Callable<Permission>() { 
    		  public Permission call() throws Exception 
    		  { 
    			  try
    			  {
    				  Permission p = new Permission( user, data );
    				  // The implementation returns a resolved IPermission, which is wrapped with
    				  // the same user and data so getUser and getDataObject work on the result.
    				  return ( new Permission( p.getIPermission( data, user ), user, data ) );					  					  
    			  } 
    			  catch( Exception e )
    			  {
    				  throw e;
    			  }
    			  finally 
    			  {
    				  ThreadDbSession.endSession();
    			  }					 
    		  }				  					
    	  });		  	  
      else  if(getCmpPermissions && data!=null)    
    	  future = executor.submit(new Callable<List<PolicyPermission> >() { 
    		  public List<PolicyPermission> call() throws Exception 
    		  { 
    			  try
    			  {
    				  Permission p = new Permission();
    				  return p.m_permission.getComponentPermissions(data);
    			  } 
    			  catch( Exception e )
    			  {
    				  throw e;
    			  }
    			  finally 
    			  {
    				  ThreadDbSession.endSession();
    			  }					 
    		  }				  					
    	  });			  
      try
      {
          // Reads "eiamTimeout" from the "userdefaults" configuration; any exception, including a
          // non-numeric value, is swallowed and keeps the default.
          timeout = Integer.valueOf(Configuration.getConfigurationValue("userdefaults", EEM_TIMEOUT));
      }
      catch( Exception e ) 
      {
           
      }     
      try
      {
    	  // The unchecked cast relies on each public wrapper asking for the type its branch
    	  // produces, for example Boolean for checkAccess.
    	  return (T) future.get( timeout, TimeUnit.SECONDS );
      }
      catch( InterruptedException e )
      {
    	  throw new ProducerException();
      }
	  catch( ExecutionException e)
      {
    	  // The implementation's own exception arrives wrapped in ExecutionException; it is not
    	  // passed on to the new ProducerException.
    	  throw new ProducerException();
      }
      catch( TimeoutException e)
      {
    	  throw new ProducerException();
      }
      finally 
      {
		  // shutdown lets the worker thread finish its current task and then exit, so each call's
		  // executor is released.
		  executor.shutdown();
      }	  
  }
    
  /**
   * Runs on the worker thread under the timeout; the Boolean result is unboxed here.
   */
  public static boolean checkAccess( final IDataObject data, final LoggedInUser user, final AccessType access ) throws ProducerException
  {
	  return (Boolean) execute( null, data, user, access, true, false, false, false, false );					  
  }

  /**
   * Retrieves a list of Hash Map. The list will contain the permissions on all
   * objects in the list representing permission el.
   */
  public static List<HashMap<String, Comparable>> getBatchPermissionMaps(final List<? extends IDataObject> data,
                                                                    final LoggedInUser user) throws ProducerException
  {
    return (List<HashMap<String, Comparable>>) execute( data, null, user, null, false, false, true, false, false );
  }
    
  /**
   * Retrieves a list of IDataObject with the attached security. The list will
   * contain the permissions on all objects in the list representing permission
   * el.
   */
  public static List<? extends IDataObject> getBatchPermissions(final List<? extends IDataObject> data, 
		  														final LoggedInUser user, 
		  														final AccessType access ) throws ProducerException
  {
	  return (List<? extends IDataObject>) execute( data, null, user, access, false, true, false, false, false );
  }
  
  public static Permission getPermission( final IDataObject data, final LoggedInUser user ) throws Exception
  {
	  return (Permission) execute( null, data, user, null, false, false, false, true, false );
  }
  
  /**
   * Unlike the single-object getPermission, this resolves each object on the caller's thread with
   * no timeout and no session ending. The results follow the iterator's order.
   */
  public static Iterator<Permission> getPermission( Iterator<?> dataObjects, LoggedInUser user ) throws Exception
  {
	  Vector<Permission> objects = new Vector<Permission>();
	  while ( dataObjects.hasNext() )
	  {
		  IDataObject data = (IDataObject) dataObjects.next();
		  Permission p = new Permission( user, data );
		  objects.add( new Permission( p.getIPermission( data, user ), user, data ) );
	  }
	  return objects.iterator();
  }

  /**
   * Rules: null or blank is invalid; "ACL_NONE" and "ACL_SAME" are valid as they stand; otherwise
   * each ACL that Util.getArgs yields must split into 4 or 5 sub-arguments. The first ACL that
   * fails stops the scan, so a string whose second ACL has 3 sub-arguments returns false without
   * checking the rest.
   */
  public static boolean isValidAclString( String aclString )
  {
      boolean isValid = true;
      // ACL String can not be of null length
      if ( aclString == null || aclString.trim().length() <= 0 )
      {
          isValid = false;
      }
      
      // The special ACL values are always valid
      else if ( "ACL_NONE".equals( aclString ) || "ACL_SAME".equals( aclString ) )
        ;
      else
      {
          List<String> aclv = Util.getArgs( aclString );
          for ( String acl : aclv)
          {
              List<String> permissions = Util
                      .getSubArgs( acl );
              // if size is greater than 5 or less than 4, this ACL string is
              // deemed invalid
              if ( permissions.size() == 4 || permissions.size() == 5 )
              {
                  ;
              }
              else
              {
                  isValid = false;
                  break;
              }
          }
      }
      return isValid;
  }
  
  public static List<PolicyPermission> getComponentPermissions( final IDataObject data ) throws Exception
  {
	  return (List<PolicyPermission>) execute( null, data, null, null, false, false, false, false, true );
  }
  
	/**
	 * Keys are the AccessType codes "C", "D", "M", "R", "E", "P" and "L" with Boolean values, plus
	 * "user_id"; this needs a user, so use it on results of getPermission.
	 */
	public HashMap<String, Comparable> getPermissionMap()
	{
		HashMap<String, Comparable> PermissionMap = new HashMap<String, Comparable>();
		PermissionMap.put( AccessType.CREATE_ACCESS.toString() , hasCreatePermission() );
		PermissionMap.put( AccessType.DELETE_ACCESS.toString() , hasDeletePermission() );
		PermissionMap.put( AccessType.MODIFY_ACCESS.toString(), hasModifyPermission() );
		PermissionMap.put( AccessType.READ_ACCESS.toString(), hasReadPermission() );
		PermissionMap.put( AccessType.EXECUTE_ACCESS.toString(), hasExecutePermission() );
		PermissionMap.put( AccessType.MODPERMIT_ACCESS.toString(), hasModPermission() );
		PermissionMap.put( AccessType.LIST_ACCESS.toString(), hasListPermission() );
		PermissionMap.put( "user_id", getUser().getUserID() );
		return PermissionMap;
	}
    	
    /**
     * The assign, append and copy helpers run on the caller's thread with no timeout, and
     * exceptions from the implementation propagate unchanged.
     */
    public static void assignPermissions( List<IDataObject> dataList ) throws Exception
    {
    	Permission p = new Permission();
    	p.m_permission.assignPermissions( dataList );
    }
    
    
    public static void assignPermissions( IDataObject data, String aclsStr, boolean skipSync ) throws Exception
    {
    	Permission p = new Permission();
    	p.m_permission.assignPermissions( data, aclsStr, skipSync );
    }
    
    public static void assignPermissions( IDataObject data, String aclsStr ) throws Exception
    {
    	Permission p = new Permission();
    	p.m_permission.assignPermissions( data, aclsStr );
    }
    
    public static void appendPermission( final IDataObject data, List<?> permissionList ) throws Exception
    {
    	Permission p = new Permission();
    	p.m_permission.appendPermission( data, permissionList ); 
    }
    
    public static void copyPermissions( final IDataObject from, final IDataObject to ) throws Exception
    {
    	Permission p = new Permission();
    	p.m_permission.copyPermissions( from, to );
    }
    
	/**
	 * Exceptions are caught and printed, so the method returns whatever was appended before the
	 * failure. With a null user, the first append throws before it assigns anything, and the
	 * result is "".
	 */
	public String toString() 
	{
		String aclStr = "";
		try {
			aclStr += " PERM: " + m_user.getUserID();
			aclStr += " ICOBJ: " + m_data.getDataClass() + "." + m_data.getDataID();
			aclStr += " READ " + hasReadPermission();   
			aclStr += " MODIFY " + hasModifyPermission();
			aclStr += " CREATE " + hasCreatePermission();
			aclStr += " DELETE " + hasDeletePermission();
			aclStr += " EXECUTE " + hasExecutePermission();
			aclStr += " MODPERMIT " + hasModPermission();
			aclStr += " LIST " + hasListPermission();
		
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return aclStr;
	}
	
   /**
    * Returns the roles as one comma separated string, always in the same
    * order. Sorted alphanumerically.
    */
	public static String sortRoles (List<String> rolesList)
	{
        // A single element is returned as given, without trimming, which the loop below would
        // otherwise apply.
        if(rolesList!=null && rolesList.size()==1)
        {
           // only one elemt don't bother taking extra time
           // and sort it.
           return rolesList.get(0);
        }
	    // Sorts the caller's list in place, using case-sensitive natural order, so uppercase names
	    // come before lowercase ones.
	    Collections.sort(rolesList);
	    StringBuffer tmpRoles = new StringBuffer();
		int count = rolesList.size();
		for (int m=0; m<count; m++) {
			String tmpRole = rolesList.get(m).trim();
			// Blank entries add no text but still get a comma. For example, ["b", " ", "a"] sorts
			// to [" ", "a", "b"] and becomes ",a,b".
			if (tmpRole.length()>0) tmpRoles.append(tmpRole);
			if (m<count-1) tmpRoles.append(",");
		}
		return tmpRoles.toString();
	}
    
}
