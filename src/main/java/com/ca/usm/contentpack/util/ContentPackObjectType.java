package com.ca.usm.contentpack.util;

import java.io.File;

/**
 * <p>Enum class for mapping content pack objects to the classes which will perform <i>invocation</i> operation
 * on these objects once they are accessible on CA Service View server. This enum will help in finding specific
 * <b>invoker</b> class for different objects when importing <b>content pack</b>. The invoker classes will import
 * and overwrite these objects depending on integration module they are associated with. Objects will be found under
 * parent field folder path on CA Service View server. These objects can be listed as following;</p>
 * <li>Policies</li>
 * <li>Processes</li>
 * <li>Forms</li>
 * <li>Services</li>
 * <li>Plugins</li>
 * <li>Scripts</li>
 * <li>Events</li>
 * <li>Report data</li>
 * <li>Image rate plans</li>
 * <li>Image offerings</li>
 *
 * <p>The <i>invocation</i> classes will receive objects as POJO class and responsible for creating their
 * DB records and/or copying them on CA Service View server under their specific folder path (e.g.: processes are found under "processes" folder)
 * </p>
 *
 */
public enum ContentPackObjectType {

    /**
     * Arguments are object name, folder name, file type, validate status and invoker type. The
     * status values used here are allow, userinputrequired and deny.
     */
    EVENT ("event","events","xml","userinputrequired",ContentPackObjectInvokerType.IX),
    FORM ("form","forms","xml","allow", ContentPackObjectInvokerType.IX),
    /**
     * Nested folder names are built with File.separator so they match paths on the running
     * platform, e.g. images/offerings on Unix.
     */
    IMAGE_OFFERING("image-offering", "images"+ File.separator +"offerings", "directory", "allow", ContentPackObjectInvokerType.FILECOPY),
    IMAGE_RATEPLAN("image-rateplan", "images"+ File.separator +"rateplans", "directory", "allow",ContentPackObjectInvokerType.FILECOPY),
    PLUGIN ("plugin", "plugins", "directory", "allow", ContentPackObjectInvokerType.FILECOPY),
    POLICY ("policy", "policies", "xml", "userinputrequired", ContentPackObjectInvokerType.IX),
    /**
     * SCRIPT and COMMAND share object name "script" and folder "*" and differ only in file type,
     * bat versus cmd. A search over values() by object name alone meets SCRIPT first.
     */
    SCRIPT ("script", "*", "bat", "deny" , ContentPackObjectInvokerType.SCRIPT),
    PROCESS ("process", "processes", "xml", "userinputrequired", ContentPackObjectInvokerType.PAM),
    REPORT_DATA ("report_data", "reports", "xml", "allow", ContentPackObjectInvokerType.IX),
    SERVICE ("service", "services", "xml", "allow", ContentPackObjectInvokerType.IX),
    COMMAND ("script", "*", "cmd", "deny" , ContentPackObjectInvokerType.SCRIPT);

    String objName;//Name of object
    String folderName;//name of folder(including expected characters)
    String fileType;//Type of folder content type (xml or directory)
    String validateStatus;//Flag indicating if the given file type should be managed on import validation list or not, or will be installed automatically.
    ContentPackObjectInvokerType invocationType;

     ContentPackObjectType(String objName, String folderName, String fileType, String validateStatus, ContentPackObjectInvokerType invocationType) {
        this.objName = objName;
        this.folderName = folderName;
        this.fileType = fileType;
        this.validateStatus = validateStatus;
        this.invocationType = invocationType;
    }

    public String getObjName() {
        return objName;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getValidateStatus() {
        return validateStatus;
    }

    public ContentPackObjectInvokerType getInvocationType() {
        return invocationType;
    }
}
