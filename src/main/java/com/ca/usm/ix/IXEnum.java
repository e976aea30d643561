/*
 * Catalogue of import/export error conditions, each constant pairing a short code with a
 * user-facing message. IXException takes one of these constants in its constructor and copies its
 * code and message, so getErrorCode and getMessage on a thrown exception report exactly the values
 * listed here. To add an error, add a constant with the next unused code; no other change is
 * needed for IXException to throw it.
 */
package com.ca.usm.ix;

/**
 * <p>
 * Declare all exception messages in this Enum. New Error will be added in
 * IXEnum and it will be thrown using IXException.
 * 
 * </p>
 * */

public enum IXEnum {

    /**
     * Codes run from IX001 to IX035 in declaration order, with no gaps and no repeats, so each
     * code identifies exactly one message. A new constant should take IX036 to keep that true.
     * Every constant is part of one comma-separated list that ends with the semicolon after
     * CONFIGURATION_INVALID_BU_IMPORT, so a new constant must go before that semicolon.
     */
    CANNOT_READ_FILE("IX001", "Cannot read file"), INCORRECT_COMMAND("IX002", "Incorrect command." + "Command should be either import or export."), INCORRECT_COMMAND_PARAMETERS(
            "IX003", "Incorrect command parameters"), INCORRECT_PLUGIN("IX004",
            "Incorrect plugin"), PARENT_OFFERING_NOT_EXIST("IX005",
            "Parent offering does not exist, importing aborted!"), COMMON_INVALID_BUSINESSUNIT("IX006",
            "Incorrect businessunit specified"), UNSUCESSFUL_MESSAGE("IX007",
            "Export/Import is unsuccessful."), BUSINESSUNIT_NOT_SPECIFIED(
            "IX008", "Business Unit not specified"), SERVICE_NO_OFFERINGS_FOLDERS_FOUND_GIVEN_PARAMS(
            "IX009",
            "Could not find any service offering(s) or folder(s) to export using given parameters, please enter valid parameters and try again"), ERROR_EXPORTING_OFFERINGS(
            "IX010", "Error exporting offerings:"), TENANT_IMPORT_DISABLED(
            "IX011",
            "Tenant import is disabled because Common Multitenancy Administration is enabled"), COMMON_BUSINESSUNIT_VAL_REQ_SPECIFIED_FIELDS(
            "IX012", "Business Unit value required for specified field(s)"), SPECIFIED_BUSINESSUNIT_NOT_IN_IMPORT_HOST(
            "IX013", "Specified Business Unit does not exist in importing host"), SERVICE_INVALID_OFFERINGS_TRY_AGAIN(
            "IX014",
            "Invalid service offering(s) specified, please enter valid input and try again"), SERVICE_INVALID_FOLDERS_TRY_AGAIN(
            "IX015",
            "Invalid folder(s) specified, please enter valid input and try again"), SERVICE_INVALID_OFFERINGS_BU_INPUT_TRY_AGAIN(
            "IX016",
            "Invalid input of service offering(s) and/or business unit is specified, please enter valid input and try again"), SERVICE_INVALID_FOLDERS_BU_INPUT_TRY_AGAIN(
            "IX017",
            "Invalid input of folder(s) and/or business unit is specified, please enter valid input and try again"), COMMON_XML_OBJECT_TYPE_NO_MATCH(
            "IX018",
            "XML file to be imported doesn't match with the chosen object type. Please provide appropriate input and try again"), SERVICE_NO_OFFERINGS_FOLDERS_IN_LEAF_TENANT(
            "IX019",
            "Offerings or folders cannot be imported into this business unit as no sub business units are supported under this business unit"), REPORT_INVALID_REPORT_DATA_OBJECT_IDS_SPECIFIED(
            "IX020",
            "Invalid report data object ID(s) specified, please enter valid input and try again"), REPORT_INVALID_FOLDER_NAMES_SPECIFIED(
            "IX021",
            "Invalid folder name(s) specified, please enter valid input and try again"), CANNOT_PARSE_XML_FILE(
            "IX022", "Error Parsing XML file, please provide a valid file"), SPECIFIED_BUSINESSUNIT_NOT_SUPER_TENANT(
            "IX023", "Specified Business Unit cannot have Sub Business Units"), COMMON_NO_XML_EXISTS(
            "IX024", "No XML file exists"), FORM_INVALID_FORM_NAMES_SPECIFIED(
            "IX025",
            "Invalid form name(s) specified, please enter valid input and try again"), EVENT_INVALID_EVENTS_TRY_AGAIN(
            "IX026",
            "Invalid event(s) specified, please enter valid input and try again"), EVENT_INVALID_RULES_TRY_AGAIN(
            "IX027",
            "Invalid rule(s) specified, please enter valid input and try again"), EVENT_INVALID_ACTIONS_TRY_AGAIN(
            "IX028",
            "Invalid actions(s) specified, please enter valid input and try again"), EVENT_PROVIDE_EVENT_NAME(
            "IX029",
            "Provide the appropriate event(s) input for the corresponding rule(s) input"), EVENT_PROVIDE_BOTH_EVENT_AND_RULE_NAME(
            "IX030",
            "Provide both event(s) and rule(s) for the corresponding action(s) input"),

    /**
     * The blank lines only group constants visually; this constant is still part of the same
     * comma-separated list, and the comma after it is required.
     */
    CONFIGURATION_INVALID_GROUP(
            "IX031",
            "Invalid Group name(s) specified. Please enter valid input and try again"),

    /**
     * These policy constants use the same wording as the SERVICE ones for bad name and business
     * unit input and for leaf business units, with policies in place of offerings.
     */
    POLICY_INVALID_POLICIES_BU_INPUT_TRY_AGAIN(
            "IX032",
            "Invalid input of policy name(s) and/or business unit is specified, please enter valid input and try again"), POLICY_INVALID_FOLDERS_BU_INPUT_TRY_AGAIN(
            "IX033",
            "Invalid input of folder name(s) and/or business unit is specified, please enter valid input and try again"), POLICY_NO_POLICIES_FOLDERS_IN_LEAF_TENANT(
            "IX034",
            "Policies or folders cannot be imported into this business unit as no sub business units are supported under this business unit"), CONFIGURATION_INVALID_BU_IMPORT(
            "IX035", "Cannot Import Administration Configuration(s) into a Sub Business Unit");

    /**
     * This is the short identifier returned by getCode. IXException stores it as its error code.
     */
    private final String code;
    /**
     * This is the text returned by getMessage. IXException does not pass it to the Exception
     * superclass; instead it overrides getMessage to return this value.
     */
    private final String message;

    /**
     * Enum constructors are implicitly private and run once per constant when the class loads.
     * Because both fields are final, a constant's code and message never change at run time.
     */
    private IXEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * IXException copies this value at construction and returns it from its own getMessage.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * IXException returns this value from getErrorCode.
     */
    public String getCode() {
        return this.code;
    }

}
