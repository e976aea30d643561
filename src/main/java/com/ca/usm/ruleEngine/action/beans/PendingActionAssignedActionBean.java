package com.ca.usm.ruleEngine.action.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * Backend bean for the PendingActionBean, which represents the parameters to be
 * set for the action that is to processed. The actual action bean class will
 * represent actual activity to be done.
 * </p>
 */
@XmlRootElement
public class PendingActionAssignedActionBean implements Serializable
{
    /**
     * <p>
     * Property to store the parameter list.
     * </p>
     */
    private List<Parameter> parameterList = new ArrayList<Parameter>();

    /**
     * <p>
     * Method to get the parameterList.
     * </p>
     * 
     * @return List<Parameter> returns the parameterList to the caller.
     * 
     */
    @XmlElements(value = @XmlElement(name = "parameter"))
    public List<Parameter> getParameterList()
    {
        // Returns the live list, not a copy, so changes made by callers are seen by this bean.
        // Each entry is marshalled as a repeated parameter element with no wrapper element.
        return parameterList;
    }

    /**
     * <p>
     * Method to set the parameterList.
     * </p>
     * 
     * @param parameterList
     *            the parameterList to set
     */
    public void setParameterList(List<Parameter> parameterList)
    {
        // Replaces the list itself rather than copying it. addParameter appends to whatever list
        // is set here, so a null or unmodifiable list makes addParameter throw.
        this.parameterList = parameterList;
    }

    /**
     * <P>
     * Method to addParameter into list.
     * </P>
     * 
     * @param mapKey mapKey
     * @param paramKey paramKey
     * @param type type
     */
    public void addParameter(String mapKey, String paramKey, String type)
    {
        // Duplicates are kept: adding the same keys twice yields two entries. The new entry's db
        // stays null until setDb is called.
        this.parameterList.add(new Parameter(mapKey, paramKey, type));
    }

    /**
     * <p>
     * Parameter class to have the details of a parameter to be set for action.
     * </p>
     */
    @XmlRootElement
    public static class Parameter
    {
        /**
         * <p>
         * Property to store the type.
         * </p>
         */
        private String type;

        /**
         * <p>
         * Property to store the map key.
         * </p>
         */
        private String mapKey;

        /**
         * <p>
         * Property to store the param key.
         * </p>
         */
        private String paramKey;

        /**
         * <p>
         * Property to store the db.
         * </p>
         */
        private String db;

        /**
         * <p>
         * Default constructor.
         * </p>
         */
        public Parameter()
        {
        }

        /**
         * <p>
         * Custom constructor to use.
         * </p>
         * 
         * @param mapKey mapKey
         * @param paramKey paramKey
         * @param type type
         */
        public Parameter(String mapKey, String paramKey, String type)
        {
            // The no-arg constructor above lets JAXB instantiate this static nested class while
            // unmarshalling. This one sets three of the four fields and leaves db null. Arguments
            // come as mapKey, paramKey, type, matching addParameter.
            super();
            this.type = type;
            this.mapKey = mapKey;
            this.paramKey = paramKey;
        }

        /**
         * <p>
         * Method to get the type.
         * </p>
         * 
         * @return String returns the type to the caller.
         * 
         */
        public String getType()
        {
            return type;
        }

        /**
         * <p>
         * Method to set the type.
         * </p>
         * 
         * @param type
         *            the type to set
         */
        public void setType(String type)
        {
            this.type = type;
        }

        /**
         * <p>
         * Method to get the mapKey.
         * </p>
         * 
         * @return String returns the mapKey to the caller.
         * 
         */
        public String getMapKey()
        {
            return mapKey;
        }

        /**
         * <p>
         * Method to set the mapKey.
         * </p>
         * 
         * @param mapKey
         *            the mapKey to set
         */
        public void setMapKey(String mapKey)
        {
            this.mapKey = mapKey;
        }

        /**
         * <p>
         * Method to get the paramKey.
         * </p>
         * 
         * @return String returns the paramKey to the caller.
         * 
         */
        public String getParamKey()
        {
            return paramKey;
        }

        /**
         * <p>
         * Method to set the paramKey.
         * </p>
         * 
         * @param paramKey
         *            the paramKey to set
         */
        public void setParamKey(String paramKey)
        {
            this.paramKey = paramKey;
        }

        /**
         * <p>
         * Method to get the db.
         * </p>
         * 
         * @return String returns the db to the caller.
         * 
         */
        public String getDb()
        {
            return db;
        }

        /**
         * <p>
         * Method to set the db.
         * </p>
         * 
         * @param db
         *            the db to set
         */
        public void setDb(String db)
        {
            this.db = db;
        }
    }
}
