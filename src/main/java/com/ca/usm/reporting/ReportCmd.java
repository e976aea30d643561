/*
 * Command-line entry point that validates its arguments, loads the web application context and
 * then passes six arguments in order to ReportUtil.setPermissions for the setPermissions action.
 * Too few arguments log the usage text and end the process with status 1. An unknown action also
 * exits with status 1, without the usage text. An exception prints its stack trace and exits with
 * status 1, so the success message is logged only after a normal return.
 */
package com.ca.usm.reporting;

import com.ca.usm.system.SpringApplicationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Command interface to Reporting API
 *
 */
public class ReportCmd {

    private static final Log log = LogFactory.getLog(ReportCmd.class);

    /** Outputs valid args to the log
     *
     */
    public static void usage(){
        // The usage text is logged at debug level, so it appears only when debug logging is
        // enabled for this class.
        log.debug("----------------Usage-----------------");
        log.debug("Set iCan classpath: %ICAN_HOME%\\USMView\\bin\\tomcat env");
        log.debug("javac com.ca.usm.reporting.ReportCmd -<action> <arguments>");
        log.debug("where actions is: setPermissions");
        log.debug("arguments for setPermissions are:");
        log.debug("> userID,objectType,objectIDs,acl,owner,propagatePermissions");
        log.debug("> userID: userID who has autorization to set permision for this report");
        log.debug("> objectType: icreportdataview or icreportlayout");
        log.debug("> objectIDs: IDs of report dataview or layout whoes permissions are to be set");
        log.debug("> ACL: The acl to be applied");
        log.debug("> ACL format is:domain:<value>!groups:<value>!acGroups:<value>!permits:<value>");
        log.debug("> owner: Set who is the owner of this report, owner has full autorisation to this report");
        log.debug("> propagatePermissions: true / false, specifies if the same permissions need to be propogated from a layout to a dataview to the data object");
        log.debug("--------------------------------------");
    }
    /** The main method to invoke Reporting routines
     *
     *  @param args args[0] specifies the action to be performed on the Report. Valid action are: setPermissions
     *
     */
    public static void main(String[] args) {

        // This only checks that an action and one argument exist; the action-specific count is
        // checked below.
        if ( args.length < 2 ) {
            usage();
            System.exit(1);
        }
        String action = args[0];
        try {
            log.debug("Performing Action: " + action);
            if ( action.equals("setPermissions") ){
                if ( args.length < 7 ) {
                    log.debug("Wrong Number of Arguments for action: " + action);
                    usage();
                    System.exit(1);
                }
                // Loaded only after the argument checks pass, so a usage error exits without
                // starting the application context.
                SpringApplicationContext.loadWebAppContext();
                // args[1] to args[6] map to userID, objectType, objectIDs, acl, owner and
                // propagatePermissions as described in usage; any further arguments are ignored.
                ReportUtil.setPermissions(args[1],args[2],args[3],args[4],args[5],args[6]);
            }
            else {
                log.debug("Invalid action: " + action);
                System.exit(1);
            }

        }catch(Exception e){
            e.printStackTrace();
            System.exit(1);
        }

        // If no exception then successfully performed action.
        log.debug("Perfomed action: " + action + " sucessfully.");
    }

}
