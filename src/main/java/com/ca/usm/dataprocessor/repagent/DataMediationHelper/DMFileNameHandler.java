/*
 * Reads the table name and usage date from the trimmed NAME and DATE children of a TBL_INFO
 * element and records whether it matched. The match compares the element's own path with the path
 * dom4j reports; if onEnd never runs, the getters return empty strings and false.
 */
package com.ca.usm.dataprocessor.repagent.DataMediationHelper;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

public class DMFileNameHandler implements ElementHandler 
{
   private String BSDescName  = "";
   private String BSUsageDate = "";
   private boolean isBSUsage = false;
    			
   @Override
   public void onEnd(ElementPath path) 
   {
      Element currentElement = path.getCurrent();

      isBSUsage = currentElement.getPath().equalsIgnoreCase(path.getPath());
      if (isBSUsage) 
      {
    	  BSDescName = currentElement.element("NAME").getTextTrim();
    	  BSUsageDate = currentElement.element("DATE").getTextTrim();       
      } 
      path.getCurrent().detach();
   }

   @Override
   public void onStart(ElementPath path) 
   {
   
   }    

   public String getBSDescName() 
   {
      return BSDescName;
   }
   
   public String getBSUsageDate() 
   {
      return BSUsageDate;
   }
   
   public boolean isBSUsage() 
   {
      return isBSUsage;
   }   
}
