/*
 * A rate item whose tier value is a single boolean, stored as 1 or 0 in enum_3. It is exported as
 * boolean_value after the tier type and handed to the tier lookup as a Boolean.
 */
package com.ca.usm.billing.ServiceManager;

import java.util.Properties;
import java.util.Vector;

public class BooleanRateItem extends AssociatingRateItem
   {
  public BooleanRateItem()
      {
      super( 7 );
      }

  public Vector<String> getExportFields()
      {
      Vector<String> fields = super.getExportFields();

      fields.addElement( "boolean_value" );

      return fields;
      }

  public Vector<Object> getExportValues() throws Exception
      {
      Vector<Object> values = super.getExportValues();

      values.addElement( getBooleanValue() ? "1" : "0" );

      return values;
      }

   public void importData( Properties data )
         throws Exception
      {
      super.importData( data );

      // A missing boolean_value, or anything but exactly 1, imports as false.
      setBooleanValue(
            data.getProperty( "boolean_value", "0" ).equals( "1" ));
      }

   public void setBooleanValue( boolean booleanValue )
      {
      put( "enum_3", booleanValue ? 1 : 0 );
      }

   public boolean getBooleanValue()
      {
      return( getInteger( "enum_3" ) != 0 );
      }

   public Object getTierValue(ISubscriptionInfo info)
      {
      return(Boolean.valueOf(getBooleanValue()));
      }
   }
