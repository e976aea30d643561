package com.ca.usm.ix;

import java.util.Map;
import java.util.Vector;

/**
 * Contract for an import/export processor. checkParams validates the flags before importFile or
 * exportFile runs, and both of those return the report of the run.
 */
public interface ixProcessor {
    // get the processor id.
    public int getID();
   
    // get the processor name.
    public String getName();
   
    // return the fields of this processor.
    public Vector getFields();
   
    // return the formats supported by this processor. 
    public Vector getFormats();
   
    // import the file.
    public IXUtilReport importFile(Map params ) throws Exception;
 
    // export the file.
    public IXUtilReport exportFile(Map params  ) throws Exception;
   
    // initialize the processor..
    public void initialize( int id, String name );
   
    // set the flags to the processor.
    public void setFlags( Map<String, Object> flags);
   
    // get the help of the specific parameter.
    public String getParamHelp( int id );
   
    // check the flags of the processor.
    public boolean checkParams( Map params ) throws IXException;
   
    // query the content of the processor for a specific domain..
    public Object queryContent( String domain ) throws Exception;
    
    // Perform Import 
	public void importData(ixReader reader) throws Exception;
	
	// check whether the parameter is specific to the object
	public boolean checkObjectSpecificParam(String param);
}
