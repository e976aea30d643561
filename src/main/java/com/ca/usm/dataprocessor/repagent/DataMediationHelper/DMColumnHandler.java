/*
 * Collects a COLS element's column names and types when dom4j reports its end. Each COL child with
 * a non-blank NAME adds its trimmed NAME and TYPE, so the two arrays stay index-aligned and
 * unnamed COLs are skipped. The element is then detached so the parsed tree does not keep it.
 */
package com.ca.usm.dataprocessor.repagent.DataMediationHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

public class DMColumnHandler implements ElementHandler 
{
   /**
    * Both arrays start empty rather than null and are replaced only when onEnd runs.
    */
   private String[] fields = new String[0];
   private String[] fields_type = new String[0];

   @Override
   public void onEnd(ElementPath path) 
   {
      
	   // get the element
      List<Element> colElements = path.getCurrent().elements("COL");
      ArrayList<String> cols = new ArrayList<String>();
      ArrayList<String> types = new ArrayList<String>();      
      for (int i = 0; i < colElements.size(); i++) 
      {
         // get the field name attribute
         String columnName = colElements.get(i).attributeValue("NAME");
         if (columnName != null && columnName.trim().length() > 0)
         {
        	 cols.add(columnName.trim());
        	 
        	 String colType = colElements.get(i).attributeValue("TYPE");
        	 types.add(colType.trim());        	
         } 
      }
 
      // prune the tree
      path.getCurrent().detach();

      fields = cols.toArray(new String[cols.size()]);
      fields_type = types.toArray(new String[types.size()]);      
   }

   @Override
   public void onStart(ElementPath path) 
   {
   
   }    

   public String[] getColumns() 
   {
      return fields;
   }
   
   public String[] getColumnsTypes() 
   {
      return fields_type;
   }
}
