/*
 * Adds a tier type and a rate-plan association flag to rate items, stored as integers in enum_6
 * and enum_5. Export and import translate tier codes 0 to 10 to names such as LOOKUP or
 * VARIABLE_FIXED and back. getTieredRateItems passes the tier type and the value from getTierValue
 * to the rate plan definition, which picks the tier items.
 */
package com.ca.usm.billing.ServiceManager;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

public abstract class AssociatingRateItem extends RateItem
   {
   public AssociatingRateItem( int itemType )
      {
      // A new item starts with tier type -1, which exports as N/A, and is not associated with a
      // rate plan.
      super( itemType );

      setTierType( -1 );
      setAssociatedToRatePlan( false );
      }

   public Vector<String> getExportFields()
      {
      Vector<String> fields = super.getExportFields();

      fields.addElement( "tier_type" );

      return fields;
      }

   public Vector<Object> getExportValues() throws Exception
      {
      Vector<Object> values = super.getExportValues();

      // Codes outside 0 to 10 export as N/A, so an imported out-of-range number such as 12 comes
      // back as -1 on re-import.
      switch( getTierType() )
         {
         case 0 :
            values.addElement( "LOOKUP" );
            break;
         case 1 :
            values.addElement( "LOOKUP_MULTIPLE" );
            break;
         case 2 :
            values.addElement( "FIXED" );
            break;
         case 3 :
            values.addElement( "FIXED_INCREMENTAL" );
            break;
         case 4 :
            values.addElement( "FIXED_DECREMENTAL" );
            break;
         case 5 :
            values.addElement( "FIXED_INCREMENTAL_DECREMENTAL" );
            break;
         case 6 :
            values.addElement( "VARIABLE_LOOKUP" );
            break;
         case 7 :
            values.addElement( "VARIABLE_FIXED" );
            break;
         case 8 :
            values.addElement( "VARIABLE_FIXED_INCREMENTAL" );
            break;
         case 9 :
            values.addElement( "VARIABLE_FIXED_DECREMENTAL" );
            break;
         case 10 :
            values.addElement( "VARIABLE_FIXED_INCREMENTAL_DECREMENTAL" );
            break;
         default :
            values.addElement( "N/A" );
            break;
         }

      return values;
      }

   public void importData( Properties data )
         throws Exception
      {
      super.importData( data );

      // The association flag is not an imported field. It is derived from getAssociationID once
      // the superclass import has run, so it must follow that call.
      setAssociatedToRatePlan( getAssociationID() != -1 );

      String cValue = data.getProperty( "tier_type" );

      // A missing or empty tier_type keeps the current tier type. A number is stored as given
      // without a range check. Only a non-numeric value is matched by name, case-insensitively, so
      // "fixed" gives 2.
      if( cValue != null && cValue.length() > 0 )
         {
         try
            {
            setTierType( Integer.parseInt( cValue ));
            }
         catch( NumberFormatException ex )
            {
            if( cValue.equalsIgnoreCase( "N/A" ))
               {
               setTierType( -1 );
               }
            else if( cValue.equalsIgnoreCase( "LOOKUP" ))
               {
               setTierType( 0 );
               }
            else if( cValue.equalsIgnoreCase( "LOOKUP_MULTIPLE" ))
               {
               setTierType( 1 );
               }
            else if( cValue.equalsIgnoreCase( "FIXED" ))
               {
               setTierType( 2 );
               }
            else if( cValue.equalsIgnoreCase( "FIXED_INCREMENTAL" ))
               {
               setTierType( 3 );
               }
            else if( cValue.equalsIgnoreCase( "FIXED_DECREMENTAL" ))
               {
               setTierType( 4 );
               }
            else if( cValue.equalsIgnoreCase( "FIXED_INCREMENTAL_DECREMENTAL" ))
               {
               setTierType( 5 );
               }
            else if( cValue.equalsIgnoreCase( "VARIABLE_LOOKUP" ))
               {
               setTierType( 6 );
               }
            else if( cValue.equalsIgnoreCase( "VARIABLE_FIXED" ))
               {
               setTierType( 7 );
               }
            else if( cValue.equalsIgnoreCase( "VARIABLE_FIXED_INCREMENTAL" ))
               {
               setTierType( 8 );
               }
            else if( cValue.equalsIgnoreCase( "VARIABLE_FIXED_DECREMENTAL" ))
               {
               setTierType( 9 );
               }
            else if( cValue.equalsIgnoreCase
                           ( "VARIABLE_FIXED_INCREMENTAL_DECREMENTAL" ))
               {
               setTierType( 10 );
               }
            else
               {
               throw new InvalidObjectException( "Invalid rate_item/tier_type: " +
                                                 cValue );
               }
            }
         }
      }

   public void setAssociatedToRatePlan( boolean associatedToRatePlan )
      {
      put( "enum_5", associatedToRatePlan ? 1 : 0 );
      }

	public boolean isAssociatedToRatePlan()
	   {
		return( getInteger( "enum_5" ) != 0 );
	   }

   public void setTierType( int tierType )
      {
      put( "enum_6", tierType );
      }

	public int getTierType()
	   {
		return( getInteger( "enum_6" ));
	   }

   public Vector<?> getTieredRateItems( ISubscriptionInfo info, RatePlan arp )
         throws Exception
      {
      RatePlanDefinition rpd = arp.queryRatePlanDefinition();

      // The tier value comes from getTierValue, which subclasses supply; BooleanRateItem, for
      // example, supplies a Boolean.
      return( rpd.getTieredRateItems( info, getTierType(), getTierValue( info )));
      }

   }
