package com.ca.usm.httpfilter;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class which manages the 'ssoauthentication' configuration options.
 */
public class SSOConfiguration {

   /** Singleton instance of this class. */
   private final static SSOConfiguration INSTANCE = new SSOConfiguration();

   /**
    * Values from the 'authtype' configuration option.
    */
   public enum AuthorizationType {
      COOKIE,
      HEADER,
      PARAMETER,
      REQUEST
   }

   /** The type of SSO filter enabled */
   public enum SSOType {

      /** SSO disabled */
      DISABLED(0),

      /** Provides support for fetching artifact from a HTTP request parameter */
      ARTIFACT_BASED_SSO(1),

      /** NTLM filter; maps the Windows identity to the USM user id. */
      NTLM(2),
      
      SAML(3);
    
      private final int valueInDB;

      private SSOType(int value) {
         valueInDB = value;
      }

      protected int getValueInDB() {
         return valueInDB;
      }

      public static SSOType getSSOType(String value) {
         return getSSOType(Integer.parseInt(value.trim()));
      
      }

      public static SSOType getSSOType(int value) {
         if (value == DISABLED.getValueInDB()) {
            return DISABLED;
         } else if (value == ARTIFACT_BASED_SSO.getValueInDB()) {
            return ARTIFACT_BASED_SSO;
         } else if (value == NTLM.getValueInDB()) {
            return NTLM;
		 } else if (value == SAML.getValueInDB()) {
            return SAML;
         } else {
            throw new AssertionError("Unknown SSOType value: " + value);
         }
      }
   }

   /**
    * Current value of the 'enablesso' configuration option. May be null.
    */
   private static SSOType ssoType = null;

   /**
    * Current value of the 'authtype' configuration option. May be null.
    */
   private static AuthorizationType authType = null;

   /** Current value of the 'artifactname' configuration option. May be null. */
   private static String artifactName;

   /** Current value of the 'loginpage' configuration option. May be null. */
   private static String loginPage;

   /** Current value of the 'bypassnodes' configuration option. */
   private static List<String> bypassNodes = new ArrayList<String>();

   /** Current value of the 'strip_domain' configuration option. */
   private static boolean strip_domain = true;
   private static final Log log = LogFactory.getLog(SSOConfiguration.class);
   
   private static String federationIssuer;
   private static String federationThumbprint;
   private static String federationFriendlyName;
   private static String federationAudienceuris; 
   private static String federationRealm;
   private static String federationEnableManualRedirect;
   private static String federationReply;
   
   /** Constructs an instance of this class. Empty constructor. */
   private SSOConfiguration() {
   }

   /**
    * Get the instance of the SSOConfiguration object that represents the
    * 'ssoauthentication' configuration options. The options are loaded on
    * the first call.
    *
    * @return instance of this object.
    */
   public synchronized static SSOConfiguration getInstance() {
      Configuration config = new Configuration();
      return getInstance(config);
   }

   /**
    * Get the instance of the SSOConfiguration object that represents the
    * 'ssoauthentication' configuration options. The options are loaded from
    * the given Configuration object as long as no SSO type has been loaded.
    *
    * @param config the Configuration object that is used to load the
    * configuration options.
    *
    * @return instance of this object.
    */
   public synchronized static SSOConfiguration getInstance(Configuration config) {
      if ((ssoType == null) && (config != null)) {
         Hashtable<String, ConfigurationObject> ssoCfg = config.
                 queryConfigurationObjects("USV", "", "ssoauthentication");
         INSTANCE.loadSSOConfiguration(ssoCfg);
      }
      return INSTANCE;
   }

   /**
    * Prevents cloning of this singleton object.
    *
    * @throws CloneNotSupportedException
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
   }

   /**
    * Parse the map received from ConfigurationManager for ssoauthentication
    * options into individual configuration options.
    *
    * @param ssoCfg the list of configuration options and their values obtained
    * from the Configuration class.
    */
   protected void loadSSOConfiguration(Map<String, ConfigurationObject> ssoCfg) {

      Set<String> ssoCfgKeys = ssoCfg.keySet();
      for (String configKey : ssoCfgKeys) {
         String configKeyStr = configKey;
        
         ConfigurationObject configObj = ssoCfg.get(configKeyStr);
         
         if (configKeyStr.endsWith("artifactname")) {
            artifactName = configObj.getValue();
            if ((artifactName == null) || (artifactName.trim().length() == 0)) {
               log.error("artifactName configuration parameter not set");
            }
         } else if (configKeyStr.endsWith("authtype")){
            authType = AuthorizationType.valueOf(configObj.getValue());
         } else if (configKeyStr.endsWith("enablesso")){
            ssoType = SSOType.getSSOType(configObj.getValue());
         } else if (configKeyStr.endsWith("loginpage")) {
            loginPage = configObj.getValue();
            if ((loginPage != null) && (loginPage.trim().length() == 0))
            {
               loginPage = null;
            }
         } else if(configKeyStr.endsWith("bypassnodes")){
        	 
        	 String byPassNodesStrs = configObj.getValue();
        	 if (null != byPassNodesStrs && byPassNodesStrs.trim().length() > 0)
        	 {
        		 bypassNodes = new ArrayList<String>(Arrays.asList(byPassNodesStrs.trim().split("\\s*,\\s*")));
        		 bypassNodes.removeAll(Arrays.asList("")); 
        	 }
         } else if(configKeyStr.endsWith("strip_domain")) {
        	 String tempstrip = configObj.getValue();
             if (!Util.isEmpty(tempstrip)) {
                strip_domain = !tempstrip.equals("0");
             }
        } else if (configKeyStr.endsWith("federationissuer")) {
            federationIssuer = configObj.getValue();
            if ((federationIssuer == null) || (federationIssuer.trim().length() == 0)) {
               log.error("federationIssuer configuration parameter not set");
            }
        }  else if (configKeyStr.endsWith("federationthumbprint")) {
            federationThumbprint = configObj.getValue();
            if ((federationThumbprint == null) || (federationThumbprint.trim().length() == 0)) {
               log.error("federationThumbprint configuration parameter not set");
            }
        }  else if (configKeyStr.endsWith("federationfriendlyname")) {
            federationFriendlyName = configObj.getValue();
            if ((federationFriendlyName == null) || (federationFriendlyName.trim().length() == 0)) {
               log.error("federationFriendlyName configuration parameter not set");
            }
        } else if (configKeyStr.endsWith("federationaudienceuris")) {
            federationAudienceuris = configObj.getValue();
            if ((federationAudienceuris == null) || (federationAudienceuris.trim().length() == 0)) {
               log.error("federationAudienceuris configuration parameter not set");
            }
        } else if (configKeyStr.endsWith("federationrealm")) {
            federationRealm = configObj.getValue();
            if ((federationRealm == null) || (federationRealm.trim().length() == 0)) {
               log.error("federationRealm configuration parameter not set");
            }
        }  else if (configKeyStr.endsWith("federationenablemanualredirect")) {
            federationEnableManualRedirect = configObj.getValue();
            if ((federationEnableManualRedirect == null) || (federationEnableManualRedirect.trim().length() == 0)) {
               log.error("federationEnableManualRedirect configuration parameter not set");
            }
        }  else if (configKeyStr.endsWith("federationreply")) {
            federationReply = configObj.getValue();
            if ((federationReply == null) || (federationReply.trim().length() == 0)) {
               log.error("federationReply configuration parameter not set");
            }
        }  
            
      } // end of for loop

      if (log.isDebugEnabled()) {
         log.debug("AuthFilter initialized with:");
         log.debug("authType:" + authType);
         log.debug("artifactName:" + artifactName);
         log.debug("loginPage:" + loginPage);
         log.debug("bypassNodes:" + bypassNodes);
         log.debug("strip_domain:" + strip_domain);
         log.debug("federationIssuer:" + federationIssuer);
         log.debug("federationThumbprint:" + federationThumbprint);
         log.debug("federationFriendlyName:" + federationFriendlyName);
         log.debug("federationAudienceuris:" + federationAudienceuris);
         log.debug("federationRealm:" + federationRealm);
         log.debug("federationEnableManualRedirect:" + federationEnableManualRedirect);
         log.debug("federationReply:" + federationReply);
      }
   }
   
   public boolean getStripDomain(){
	   return strip_domain;
   }

    public String getFederationIssuer() {
      return federationIssuer;
    }

    public String getFederationThumbprint() {
      return federationThumbprint;
    }

	public String getFederationFriendlyName() {
      return federationFriendlyName;
    }

	public String getFederationAudienceuris() {
      return federationAudienceuris;
    }

	
    public String getFederationRealm() {
      return federationRealm;
    }

    public String getFederationEnableManualRedirect() {
      return federationEnableManualRedirect;
    }

    public String getFederationReply() {
      return federationReply;
    }

    /**
    * The authorization type from the 'authtype' option.
    *
    * @return the authorization type
    */
   public AuthorizationType getAuthType() {
      return authType;
   }

   /**
    * The kind of SSO filter in use.
    *
    * @return the type enabled
    */
   public SSOType getSSOType() {
      return ssoType;
   }

   /**
    * Get the name of the artifact query parameter
    *
    * @return the value of the artifact query parameter
    */
   public String getArtifactName() {
      return artifactName;
   }

   /**
    * Get the value of the 'loginpage' option
    *
    * @return the login page, or null if not set
    */
   public String getLoginPage() {
      return loginPage;
   }

   /**
    * List of nodes that should not be secured by the SSO filter
    *
    * @return the bypassed node names
    */
   public List<String> getBypassNodes() {
      return bypassNodes;
   }

}
