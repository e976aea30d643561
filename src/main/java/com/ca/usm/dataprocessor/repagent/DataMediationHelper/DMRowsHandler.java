/*
 * Turns each REC child of a RECS element into a DMRow holding its trimmed VAL texts in order, then
 * detaches RECS so the parsed tree does not keep it. Rows from every RECS element in one parse
 * collect in the same list, and a row holds only the values present, so its length can differ from
 * the column count.
 */
package com.ca.usm.dataprocessor.repagent.DataMediationHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

public class DMRowsHandler implements ElementHandler 
{
	List<DMRow> rows = new ArrayList<DMRow>();
    
	@Override
   public void onEnd(ElementPath path) 
   {
	   Element usageDataRec = path.getCurrent();

      // Get RECS
      List<Element> rowElements = usageDataRec.elements("REC");      
      for (int i = 0; i < rowElements.size(); i++) 
      {
         // get the column values
         List<Element> colElements = rowElements.get(i).elements("VAL");
         DMRow row = new DMRow();
         for (int j = 0; j < colElements.size(); j++)
         {
        	 String colValue = colElements.get(j).getTextTrim();
        	 row.addColumnValue(colValue);   
         }
         rows.add(row);
      }
      usageDataRec.detach();
   }

   @Override
   public void onStart(ElementPath path) 
   {
   
   }    

   public List<DMRow> getRows() 
   {
      return rows;
   }   
}
