/*
 * Rates an application's metered use for billing. The item's own settings live in the generic
 * fields of the underlying record: pricing structure, metric ID, application ID and display flags.
 * Per-subscription values live in the subscription details: metric ID, date offset, application ID
 * and name, and service config ID. Export and import translate the item settings to and from named
 * fields, and prePersist refuses to save without an application ID and a metric ID. At invoice
 * time, quantity and unit cost are computed per subscription info and mostly memoized in its
 * properties. Tiered pricing is resolved through the rate plan definition's tiered items.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Planning.PlanCache;
import com.ca.usm.billing.StatementEngine.UsageContainer;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.metering.Application;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplicationRateItem extends ChargeableAssocRateItem
   {
   private static final Log log = LogFactory.getLog( ApplicationRateItem.class );


   /**
    * Pricing structure codes stored in enum_5. PS_TOTAL is not a structure but the exclusive upper
    * bound that setPricingStructure checks, so the valid values are 0 to 2.
    */
   public static final int PS_SUBSCRIPTION = 0;
   public static final int PS_TIERED = 1;
   public static final int PS_USAGE_BASED = 2;
   public static final int PS_TOTAL = 3;

   /**
    * Property-name prefix for the cached invoice quantity. The item ID is appended, so item 42
    * caches its quantity under APP_RATE_QUANTITY42 in the subscription info.
    */
   private static final String SI_QUANTITY = "APP_RATE_QUANTITY";

   // Values of the "include_txns" statement engine setting
   public static final int TR_INCLUDE_ALL = 0;
   /**
    * In getDMMetricQuantity, 1 adds the bound date_1 >= last_invoice_date, 2 adds date_2 <
    * billing_cycle_date, 3 adds both and 0 adds neither. An unreadable setting counts as 0.
    */
   public static final int TR_INCLUDE_FUTURE = 1;
   public static final int TR_INCLUDE_PAST = 2;
   public static final int TR_CURRENT_ONLY = 3;

  public ApplicationRateItem()
      {
      // Default construction uses item type 4; the other constructor lets the caller choose the
      // type.
      super( 4 );
      }

  public ApplicationRateItem( int itemType )
      {
      super( itemType );
      }

  public Vector<String> getExportFields()
      {
      // Names are appended after the superclass fields, in the same sequence in which
      // getExportValues appends one value per name.
      Vector<String> fields = super.getExportFields();

      fields.addElement( "pricing" );
      fields.addElement( "metric_id" );
      fields.addElement( "show_metric_result" );
      fields.addElement( "application" );
      fields.addElement( "show_app_details" );
      fields.addElement( "no_service_config" );

      return fields;
      }

  public Vector<Object> getExportValues() throws Exception
      {
      Vector<Object> values = super.getExportValues();

      // Maps the stored code back to the names importData accepts. An unknown code exports as an
      // empty string, which importData would reject.
      switch( getPricingStructure() )
         {
         case PS_SUBSCRIPTION :
            values.addElement( "SUBSCRIPTION" );
            break;
         case PS_TIERED :
            values.addElement( "TIERED" );
            break;
         case PS_USAGE_BASED :
            values.addElement( "USAGE" );
            break;
         default :
            values.addElement( "" );
            break;
         }

      values.addElement( getMetricID() );

      values.addElement( getShowMetricResult() ? "1" : "0" );

      // The stored application ID must be numeric, or parseInt throws and the whole export fails.
      // An ID that matches no application still exports, with an empty name and type_id.
      Application appObj =
         Application.getApplicationByID( Integer.parseInt( getApplicationID() ));
      Vector<String> cFields = new Vector<String>();
      Vector<String> cValues = new Vector<String>();
      cFields.addElement( "name" );
      cFields.addElement( "type_id" );

      if( appObj != null )
         {
         cValues.addElement( appObj.getAppName() );
         // type_id carries the application ID, which is what importData passes to
         // getApplicationByID again.
         cValues.addElement( appObj.getAppID() + "" );
         }
      else
         {
         cValues.addElement( "" );
         cValues.addElement( "" );
         }
      //objects cannot be stored until they are serialized so cheat for info
      Vector<?> v[] = { cFields, cValues };
      // The nested application entry is exported as an array of two parallel vectors, field names
      // first and values second.
      values.addElement( v );

      values.addElement( getShowAppDetails() ? "1" : "0" );

      // Exports 1 when the service config option is set, which is the inverse of
      // isUsingDataCollector and matches how importData reads no_service_config.
      values.addElement( !isUsingDataCollector() ? "1" : "0" );

      return values;
      }

   public void importData( Properties data )
         throws Exception
      {
      // The superclass fields are imported first. After that, pricing and metric_id are required,
      // and a missing or unknown value aborts the import with InvalidObjectException.
      super.importData( data );

      String cValue = data.getProperty( "pricing" );

      if( cValue == null || cValue.length() == 0 )
         {
         throw new InvalidObjectException( "rate_item/pricing not defined" );
         }

      // Pricing names match case-insensitively, so "tiered" and "TIERED" both give PS_TIERED.
      if( cValue.equalsIgnoreCase( "SUBSCRIPTION" ))
         {
         setPricingStructure( PS_SUBSCRIPTION );
         }
      else if( cValue.equalsIgnoreCase( "TIERED" ))
         {
         setPricingStructure( PS_TIERED );
         }
      else if( cValue.equalsIgnoreCase( "USAGE" ))
         {
         setPricingStructure( PS_USAGE_BASED );
         }
      else
         {
         throw new InvalidObjectException( "Invalid rate_item/pricing: " + cValue );
         }

      cValue = data.getProperty( "metric_id" );

      if( cValue == null || cValue.length() == 0 )
         {
         throw new InvalidObjectException( "rate_item/metric_id not defined" );
         }

      setMetricID( cValue );
      // An absent flag defaults to 0, and only the exact string 1 turns a flag on.
      setShowMetricResult( data.getProperty( "show_metric_result", "0" ).equals( "1" ));
      setServiceConfigOption( data.getProperty( "no_service_config", "0" ).equals( "1" ));

      // Uses get rather than getProperty because the application entry is a nested Properties
      // object, not a string.
      Object obj = data.get( "application" );

      if( obj == null )
         {
         throw new InvalidObjectException( "rate_item/application not defined" );
         }
      if( !(obj instanceof Properties ))
         {
         throw new InvalidObjectException( "rate_item/application format error" );
         }

      Properties child = (Properties ) obj;
      String name = child.getProperty( "name" );
      // The name is only checked for presence and quoted in the warning; the lookup goes by
      // type_id alone.
      String type = child.getProperty( "type_id" );

      if( Util.isEmpty( name ))
         {
         throw new InvalidObjectException( "rate_item/application/name not defined" );
         }
      if( Util.isEmpty( type ))
         {
         throw new InvalidObjectException( "rate_item/application/type_id not defined" );
         }

      // If parseInt or the lookup throws, the error is logged and swallowed, and the import still
      // succeeds. In that case neither the application ID nor show_app_details is set, and
      // prePersist then rejects the item unless an application ID was already present. An unknown
      // application only logs a warning, and show_app_details is still read.
      try
         {
         Application appObj =
            Application.getApplicationByID( Integer.parseInt( type ));
         if( appObj == null )
            {
            log.warn( "Application not found for" +
                      " type_id='" + type + "' and" +
                      " name='" + name + "'" );
            }
         else
            {
            setApplicationID( String.valueOf( appObj.getAppID() ));
            }
         setShowAppDetails( data.getProperty( "show_app_details", "0" ).equals( "1" ));
         }
      catch( Exception e )
         {
         log.error( "APPLRI001", e );
         }
      }

   /**
    * Codes outside 0 to PS_TOTAL - 1, such as 3 or -1, throw PropertyNotSetException before
    * anything is stored.
    */
   public void setPricingStructure( int pricingStructure )
         throws PropertyNotSetException
      {
      if( pricingStructure < PS_SUBSCRIPTION ||
          pricingStructure >= PS_TOTAL )
         {
         throw new PropertyNotSetException(
                     "invalid argument passed to setPricingStructure()" );
         }

      put( "enum_5", pricingStructure );
      }

	public int getPricingStructure()
	   {
		return getInteger( "enum_5" );
	   }

	public void setShowMetricResult( boolean showMetricResult )
		{
		put( "enum_7", showMetricResult ? 1 : 0 );
		}

	public boolean getShowMetricResult()
		{
		// Any nonzero stored value reads as true.
		return( getInteger( "enum_7" ) != 0 );
		}

   public void setApplicationID( String applicationID )
      {
      put( "text_2", applicationID );
      }

	public String getApplicationID()
		{
		return( (String ) get( "text_2" ));
		}

   public void setMetricID( String metricID )
      {
      put( "text_3", metricID );
      }

	public String getMetricID()
		{
		return( (String ) get( "text_3" ));
		}
	
	/**
	 * Reads the metric ID from enum1 of the subscription details. Missing details or a value of 0
	 * or less give null, which callers treat as no metric; enum1 of 17 gives "17".
	 */
	private String getSdMetricID( ISubscriptionInfo info )
	   {
		SubscriptionDetails sd = info.getSubscriptionDetails();
		if( sd == null )
		   {
		   return( null );
		   }
		if( sd.getEnum1() <= 0 )
		   {
		   return( null );
		   }
		return( Integer.valueOf( sd.getEnum1() ).toString() );
	   }

   public void setShowAppDetails( boolean show )
      {
      put( "enum_12", show ? 1 : 0 );
      }

   /**
    * Unlike the other flags, only a stored value of exactly 1 counts as true.
    */
   public boolean getShowAppDetails()
      {
      int show = getInteger( "enum_12" );

      if( show == 1 )
         {
         return true;
         }
      else
         {
         return false;
         }
      }

   public void setServiceConfigOption( boolean noConfig )
      {
      put( "enum_15", noConfig ? 1 : 0 );
      }

	public int getServiceConfigOption()
		{
		return( getInteger( "enum_15" ));
		}

	/**
	 * The data collector counts as in use exactly when the no_service_config option is off, that
	 * is, when enum_15 holds 0.
	 */
	public boolean isUsingDataCollector()
	   {
	   boolean res = false;
	   if( getServiceConfigOption() == 0 )
		   res = true;
		return res;
      }

   protected IDataObject prePersist()
         throws Exception
      {
      // Both IDs are checked before the superclass builds the data object, so an incomplete item
      // never reaches it.
      String appID = getApplicationID();
      if( appID == null || appID.length() == 0 )
         {
         throw new InvalidObjectException( "You cannot pesist this object," +
                                           " the application ID has not been set." );
         }

      String metricID = getMetricID();

      if( metricID == null || metricID.length() == 0 )
         {
         throw new InvalidObjectException( "You cannot pesist this object," +
                                           " the metric ID has not been set." );
         }
      return( super.prePersist() );
      }

   /**
    ***************************************************************************
    * This method will return the metric ID value from the subscription info.
    * This is stored in one of the enum fields of the subscription details.
    *
    * @param info
    * @return the metric ID as String
    **/
  public String getMetricID( ISubscriptionInfo info )
      {
      // Unlike getSdMetricID, nothing is checked: an enum1 of 0 or below comes back as is, for
      // example "0", and null subscription details throw NullPointerException.
      String metricID = String.valueOf( 
      		info.getSubscriptionDetails().getEnum1() );

      return metricID;
      }

  /**
   * Same conversion as getMetricID(ISubscriptionInfo), for a details object the caller already
   * holds.
   */
  public String getMetricID( SubscriptionDetails sdObj )
     {
     String metricID = String.valueOf( sdObj.getEnum1() );

     return metricID;
     }

  
   /**
    ***************************************************************************
    * This method will return the metric date, date offset from system date in
    * number of days. This is stored in one of the enum fields of the
    * subscription details.
    *
    * @param info
    * @return the date offset.
    **/
   public int getQueryDateOffset( ISubscriptionInfo info )
      {
      int dateOffset = info.getSubscriptionDetails().getEnum2();

      return dateOffset;
      }

   /**
    ***************************************************************************
    * This method will return the application ID. This is stored in one of the
    * free_text fields in subscription.
    *
    * @param info
    * @return the application ID as String.
    **/
   public String getApplicationID( ISubscriptionInfo info )
      {
      String applicationID = info.getSubscriptionDetails().getText1();

      return applicationID;
      }

   /**
    ***************************************************************************
    * This method will return the application name. This is stored in one of
    * the free_text fields in subscription.
    *
    * @param info
    * @return the application name as String.
    **/
   public String getApplicationName( ISubscriptionInfo info )
      {
      String applicationName = info.getSubscriptionDetails().getText2();

      return applicationName;
      }
   
   /**
    * Reads the service config ID from text3 of the subscription details; the static overload below
    * reads the same field.
    */
   public String getServiceConfigID( ISubscriptionInfo info ) 
      {
      String serviceConfigID = info.getSubscriptionDetails().getText3();

      return serviceConfigID;
      }

   /**
    ***************************************************************************
    * This method will set the query date offset.
    *
    ***************************************************************************
    **/
   public void setQueryDateOffset( ISubscriptionInfo info, int offset )
      {
      info.getSubscriptionDetails().setEnum2( offset );
      }

   /**
    ***************************************************************************
    * This method will set the application Id.
    *
    ***************************************************************************
    **/
   public void setApplicationID( ISubscriptionInfo info, String ID )
      {
      info.getSubscriptionDetails().setText1( ID );
      }

   /**
    ***************************************************************************
    * This method will set the application name.
    *
    ***************************************************************************
    **/
   public void setApplicationName( ISubscriptionInfo info, String name )
      {
      info.getSubscriptionDetails().setText2( name );
      }

   /**
    ***************************************************************************
    * This method will set the service config ID.
    *
    ***************************************************************************
    **/
   public void setServiceConfigID( ISubscriptionInfo info, String ID )
      {
      info.getSubscriptionDetails().setText3( ID );
      }

   public boolean isShowOnInvoice( ISubscriptionInfo info )
      {
      // Every item the superclass shows is shown whatever the pricing structure, so the result
      // always equals the superclass result.
      if( !super.isShowOnInvoice( info ))
         {
         return( false );
         }
      if( getPricingStructure() == PS_SUBSCRIPTION )
         {
         return( true );
         }
      
      return( true );
      }

   /**
    * Tiered items report not chargeable even when the superclass allows it; the other structures
    * follow the superclass.
    */
   public boolean isChargeable( ISubscriptionInfo info )
      {
      if( !super.isChargeable( info ))
         {
         return( false );
         }

      if( getPricingStructure() == PS_TIERED )
         {
         return( false );
         }

      return( true );
      }

   public boolean isShowInvoiceQuantity( ISubscriptionInfo info )
      {
      // The quantity column depends on the show_metric_result flag alone; the subscription is not
      // consulted.
      return( getShowMetricResult() );
      }

   public String getInvoiceText( ISubscriptionInfo info )
         throws Exception
      {
      // With show_app_details on, the "text_2" value of the subscription details is appended.
      // "Hosting" with "Mail" gives "Hosting - Mail", empty item text gives "Mail", and missing
      // details give "Hosting - ".
      String text = getItemText();

      if( ! getShowAppDetails() )
         {
         return( text );
         }

		SubscriptionDetails sd = info.getSubscriptionDetails();
		String atext = "";
      if( sd != null )
         atext = sd.getString( "text_2" );
	
      if( text.length() > 0 )
         {
         text += " - " + atext;
         }
      else
         {
         text = atext;
         }
      
      return( text );
      }

   /**
    * Builds the cache key from the subscription details, as
    * BUD_RATE_UNITCOST_<offering>_<ratePlan>_<item>, for example BUD_RATE_UNITCOST_3_8_42. On a
    * miss it reads the plan cache, which must be present in the info. The result is cached even
    * when it is 0, so later calls with the same key return at once.
    */
   private double computeSubscriptionUnitCost( ISubscriptionInfo info )
      throws Exception
      {
      log.trace( "Getting unit cost based on Subscription model..." );
      double unitCost = 0.0;
      SubscriptionDetails sd = info.getSubscriptionDetails();

      StringBuffer key = new StringBuffer();
      key.append( "BUD_RATE_UNITCOST" ).append( "_" );
      key.append( sd.getOfferingID() ).append( "_" );
      key.append( sd.getRatePlanID() ).append( "_" );
      key.append( sd.getItemID() );

      Double cachedUnitCost = (Double) info.getProperty( key.toString() );
      log.debug( "cached unit cost: " + cachedUnitCost + " of key: " + key );
      if( cachedUnitCost != null )
         {
         return( cachedUnitCost.doubleValue() );
         }

      PlanCache pc = (PlanCache) info.getCachedProperty( "planCache" );
      double planData = pc.getData( Integer.parseInt( getPlanSet() ), sd );
      log.debug( "using cached plan object: " + planData );

      if( planData != 0 )
         {
         try
            {
            // The total usage is not available for subscriptions, so it
            // stays 0 and no unit cost is derived from the plan data.
            double totalUsage = 0;

            if( totalUsage != 0 )
               {
               unitCost = planData / totalUsage;
               }
            }
         catch( Exception ex )
            {
            log.error( "Failed doing getTotalMetricResult.", ex );
            }
         }

      log.debug( "Caching new computed unit cost: " + unitCost );
      cachedUnitCost = new Double( unitCost );
      info.setProperty( key.toString(), cachedUnitCost );

      return( cachedUnitCost.doubleValue() );
      }

   /**
    ***************************************************************************
    * @param info an ISubscriptionInfo-type object
    * @return a double value as unit cost
    * @throws Exception
    **/
   private double computeRatingUnitCost( ISubscriptionInfo info )
      throws Exception
      {
      log.trace( "Getting unit cost based on Rating model..." );
      double unitCost = 0;
      // info must be a UsageContainer or the cast throws; the offering, metric table, group and
      // data source all come from it.
      UsageContainer uc = (UsageContainer )info;
      int offeringID = uc.getOfferingID();
      String metricTable = uc.getMetricTable();
      int groupID = uc.getGroupID();
      IDataSource db = uc.getDB();

      // The key combines the container's offering with this item's own rate plan and item IDs, so
      // each such combination is computed once per container.
      StringBuffer key = new StringBuffer();
      key.append( "BUD_RATE_UNITCOST" ).append( "_" );
      key.append( offeringID ).append( "_" );
      key.append( getRatePlanID() ).append( "_" );
      key.append( getItemID() );

      Double cachedUnitCost = (Double) info.getProperty( key.toString() );
      log.debug( "fetched cached unit cost: " + cachedUnitCost + " of key: " + key );
      if( cachedUnitCost != null )
         {
         return( cachedUnitCost.doubleValue() );
         }

      PlanCache pc = (PlanCache) info.getCachedProperty( "planCache" );
      double planData = pc.getData( Integer.parseInt( getPlanSet() ),
                                    offeringID, getItemID() );
      // The planned amount is spread over total mediated usage: planData 500 and usage 200 give
      // 2.5. Zero plan data, zero usage or a failed usage query leave the unit cost at 0, and that
      // 0 is cached too.
      if( planData != 0 )
         {
         try
            {
            double totalUsage = ServiceManager.getTotalMediationResult
                                     ( db, metricTable, groupID, offeringID );
            if( totalUsage != 0 )
               {
               unitCost = planData / totalUsage;
               }
            }
         catch( Exception ex )
            {
            log.error( "Failed doing getTotalMediationResult.", ex );
            }
         }

      log.debug( "Caching new computed unit cost: " + unitCost );
      cachedUnitCost = new Double( unitCost );
      info.setProperty( key.toString(), cachedUnitCost );

      return( cachedUnitCost.doubleValue() );
      }

   public double getInvoiceUnitCost( ISubscriptionInfo info )
         throws Exception
      {
      double unitCost = 0.0;

      // Only cost type 4 with allocation method 3 takes the plan-based path. Info type 1 goes to
      // the subscription model, type 2 to the rating model, and any other info type yields 0. All
      // other items use the superclass unit cost.
      if( getCostType() == 4
      &&  getAllocMethod() == 3 )
         {
         log.debug( "getting invoice unit cost from ApplicationRateItem.");
         
         if( info.getType() == 1 )
            {
            unitCost = computeSubscriptionUnitCost( info );
            }
         else if( info.getType() == 2 )
            {
            unitCost = computeRatingUnitCost( info );
            }      
         }
      else
         {
         unitCost = super.getInvoiceUnitCost( info );
         }

      return( unitCost );
      }

   /**
    *
    * @see com.ca.usm.billing.ServiceManager.RateItem.getInvoiceQuantity( ISubscriptionInfo info )
    *
    * For rating, the quantity is the usage of the container. Otherwise the
    * quantity is cached per rate item: 1 for subscription pricing, and for
    * tiered or usage pricing the sum of the unbilled transactions when no
    * data collector is used, else 0.
    *
    ***************************************************************************
    **/
   public double getInvoiceQuantity( ISubscriptionInfo info )
         throws Exception
      {
      // A rating container returns its usage directly, and nothing is cached for it.
      if( info.getType() == 2 )
         {
         UsageContainer uc = (UsageContainer )info;
         
         return( uc.getUsage() );
         }

      double quantity = 0.0;
      Double qty = null;
      String qtyKey = SI_QUANTITY + String.valueOf( getItemID() );
      // A cached quantity, including 0, is returned before the pricing switch, so the quantity is
      // computed once per item for each subscription info.
      if( ( qty = (Double ) info.getProperty( qtyKey ) ) != null )
         {
         return( qty.doubleValue() );
         }

      switch( getPricingStructure() )
         {
         case PS_SUBSCRIPTION :
            log.debug( "Application item pricing structure is PS_SUBSCRIPTION." );
            quantity = 1.0;
				break;
         // Tiered and usage pricing take the same path; while a data collector is in use the
         // quantity stays 0.
         case PS_TIERED :
            log.debug( "Application item pricing structure is PS_TIERED_BASED." );
           if( ! isUsingDataCollector() )
				   quantity = getDMMetricQuantity( info, false );
				break;
         case PS_USAGE_BASED :
            log.debug( "Application item pricing structure is PS_USAGE_BASED." );
            if( ! isUsingDataCollector() )
				   quantity = getDMMetricQuantity( info, false );
				break;
         default : break;
         }
      
      info.setProperty( qtyKey, new Double( quantity ));
      
      return( quantity );
      }

   /**
    * Reads an integer statement engine setting for the current billing domain. A missing setting
    * or any exception gives 0, which for include_txns is TR_INCLUDE_ALL.
    */
   private int getConfigProperty( String configProperty )
      {
      int includeTxns = 0;
  		try
  		   {
   		String domain = BillingManager.getDomain();
   		BillingConfig bc = new BillingConfig();
   		BillingConfigObject bco = null;
   		bco = bc.getBillingConfigObject( domain, "statementengine", configProperty );
   		if ( bco != null )
   		   {
      		includeTxns = bco.getValueAsInt( 0 );
   		   }
  		   }
  		catch( Exception ex )
  		   {
  		   includeTxns = 0;
  		   }
  		return( includeTxns );
      }

   /**
    * Runs one SUM query for this account, offering, rate plan, rate item and metric. No metric ID,
    * an invalid account number, a failed query, or a SUM over no rows (SQL NULL) all return 0. The
    * totalResult argument does not change the query.
    */
   private double getDMMetricQuantity( ISubscriptionInfo info, boolean totalResult )
         throws Exception
      {
      double quantity = 0;
      
      try
         {
         String smMetricID = getSdMetricID( info );
         log.debug( "Metric ID: " + smMetricID );
         if( smMetricID == null || smMetricID.length() == 0 )
            {
            return( quantity );
            }

         SubscriptionDetails sd = info.getSubscriptionDetails();
         IDataSource db = null;
         DBObject mrObj = null;
         try
            {
            // Sum the unbilled transaction quantities of this rate item;
            // the include_txns setting adds date bounds.
            db = BillingManager.getBillingDB( "" );
            
            String acntNo = sd.getAccountNo();
            // The account number is put into the query unquoted
            if( acntNo != null && !acntNo.matches( "-?\\d+" ))
               {
               throw new InvalidObjectException( "Invalid account number: " + acntNo );
               }
            int offeringId = sd.getOfferingID();
            int ratePlanId = sd.getRatePlanID();
            int rateItemId = getItemID();
            
            int includeTxns = getConfigProperty( "include_txns" );

            StringBuffer sql = new StringBuffer();
            sql.append( "select sum( quantity ) as sm_total_quantity" );
            sql.append( " from usm_transaction tr," );
            sql.append( "usm_billing_account" + " ba" );
            sql.append( " where tr.account_no = " ).append( acntNo );
            sql.append( " and tr.account_no=ba.account_no" );
            sql.append( " and tr.statement_id=-1" );
            sql.append( " and tr.enum_2=" ).append( offeringId );
            sql.append( " and tr.enum_3=" ).append( ratePlanId );
            sql.append( " and tr.enum_4=" ).append( rateItemId );
            sql.append( " and tr.text_1=" ).append( smMetricID );
            // A setting of 3 passes both tests and so gets both date bounds.
            if ( includeTxns == 1 || includeTxns == 3 )
               {
               sql.append( " and tr.date_1 >= ba.last_invoice_date" );
               }
            if ( includeTxns == 2 || includeTxns == 3 )
               {
               sql.append( " and tr.date_2 < ba.billing_cycle_date" );
               }

            // The SUM yields a single row; if more arrive, the last non-null value wins.
            Iterator iter = db.executeQuery( sql.toString() );
            while( iter.hasNext() )
               {
               mrObj = (DBObject )iter.next();
               Object value = mrObj.get( "sm_total_quantity" );
               if( value != null )
                  {
                  // Any value other than a Double, such as another numeric type or a string, is
                  // converted by parsing its text form.
                  if( value instanceof Double )
                     {
                     quantity = ( (Number )value ).doubleValue();
                     }
                  else
                     {
                     quantity = Double.parseDouble( value.toString() );
                     }
                  }
               }
            
            // The read is committed to close the transaction. On failure the catch logs, rolls
            // back and leaves the quantity at 0.
            db.commit();
            if( mrObj == null )
               {
               log.debug( "No total result was returned from the query. Default to 0." );
               }
            }
         catch( Exception ex )
            {
            log.error( ex );
            if( db != null )
               {
               db.rollback();
               }
            }
         }
      catch( Exception ex )
         {
         log.error( ex );
         }

      log.debug( "The returned metric result value is: " + quantity );
      
      return( quantity );
      }

   public Vector<?> getTieredRateItems( ISubscriptionInfo info, RatePlan arp )
         throws Exception
      {
      // Returns null, meaning no tier items, unless pricing is tiered and the subscription carries
      // a metric ID. The invoice quantity, not getTierValue, is the value matched against the
      // tiers.
      if( getPricingStructure() != PS_TIERED )
         {
         return( null );
         }

      // Only process a transaction with metric ID set.
      String smMetricID = getSdMetricID( info );
      if( smMetricID == null || smMetricID.length() == 0 )
         {
         return( null );
         }

      int tierType = getTierType();
      // fixed and variable fixed tiers are charged only once
      if( ( tierType == 2 ||
            tierType == 7 ) &&
            info.isLastCharged() )
         {
         log.debug( "Application item was charged already" );
         return( null );
         }

      RatePlanDefinition rpd =
         arp.queryRatePlanDefinition();

      return( rpd.getTieredRateItems(
                  info, tierType, new Double( getInvoiceQuantity( info ))));
      }

   /**
    * Returns the tiered rate items used when rating application type
    * subscription usage.
    *
    * @param info the ISubscriptionInfo holding transaction
    * @param arp the RatePlan of subscription
    * @return a vector of RateItems
    *
    * @throws Exception
    **/
   public Vector<?> getTieredRateItemsForRating( ISubscriptionInfo info, RatePlan arp )
         throws Exception
      {
      // Unlike getTieredRateItems, neither the pricing structure nor the metric ID is checked
      // here; for a rating container the value passed is the container's usage.
      int tierType = getTierType();
      // only lookup, lookup multiple and variable lookup tiers apply
      if( tierType == 0 ||
          tierType == 1 ||
          tierType == 6 )
         {
         RatePlanDefinition rpd = arp.queryRatePlanDefinition();

         return( rpd.getTieredRateItems(
                     info, tierType, new Double( getInvoiceQuantity( info ))));
         }

      log.debug( "Application item not a valid tier type" );

      return( null );
      }

   /**
    * Static form of getServiceConfigID that reads text3 straight from a details object.
    */
   public static String getServiceConfigID( SubscriptionDetails sdObj )
      {
      return( sdObj.getText3() );
      }

   public boolean subscribe( ISubscriptionInfo info )
         throws Exception
      {
      // The installation check runs first, so the superclass subscribe runs only when the meter is
      // installed. On success the subscription type is set to 1.
      if( !BillingManager.isSMInstalled() )
         {
         log.trace( "iCan Meter not installed" );
         return( false );
         }
      if( !super.subscribe( info ))
         {
         return( false );
         }

      log.trace( "Subscribing to application rate item..." );

      SubscriptionDetails sd = info.getSubscriptionDetails();

      sd.setSubscriptionType( 1 );

      return true;
      }
      
   /**
    ***************************************************************************
    * Refresh the iCan Meter cache tables
    * 
    ***************************************************************************
    **/
   public boolean refresh( int invokedBy )
         throws Exception
      {
      // Only invokedBy 0 refreshes the tables, and every call returns true.
      if( invokedBy == 0 )
	      {
	      ServiceManager.refreshSmTables();
	      }
      return true;
      }

	}
