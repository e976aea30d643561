package com.ca.usm.billing.ServiceManager;

/**
 * Utility to define request status ranges in relation to the common abstracted status
 * eg: A request waiting for approval has a RequestState status between 400-600.
 */
public class RequestStatusRange {
    /** The Constant NOT_SUBMITTED_RANGE. */
    public static int NOT_SUBMITTED_RANGE = 1;

    /** The Constant SUBMITTED_RANGE. */
    public static int SUBMITTED_RANGE = 2;

    /** The Constant PENDING_APPROVAL_RANGE. */
    public static int PENDING_APPROVAL_RANGE = 3;

    /** The Constant REJECTED_RANGE. */
    public static int REJECTED_RANGE = 4;

    /** The Constant APPROVED_RANGE. */
    public static int APPROVED_RANGE = 5;

    /** The Constant PENDING_FULFILLMENT_RANGE. */
    public static int PENDING_FULFILLMENT_RANGE = 6;

    /** The Constant HOLD_RANGE. */
    public static int HOLD_RANGE = 7;



    /**
     * Gets the status clause for the given status range.
     *
     * @param statusRange one of the range constants
     * @return the status clause, or an empty string for an unknown range
     */
    public static String getClause(int statusRange) {
        // An unknown range yields an empty clause, so a caller that appends it adds no status
        // condition at all.
        String clause = "";
        switch (statusRange) {
        // The cases use literal values rather than the public, non-final constants, so reassigning
        // a constant does not change which case matches.
        case 1:
            clause = buildStatusClause(100, 200);
            break;
        case 2:
            clause = buildStatusClause(200, 400);
            break;
        case 3:
            clause = buildStatusClause(400, 600);
            break;
        case 4:
            clause = buildStatusClause(600, 800);
            break;
        case 5:
            clause = buildStatusClause(800, 1000);
            break;
        // Pending fulfillment covers 1000 to 1999, because the upper bound 2000 is exclusive.
        case 6:
            clause = buildStatusClause(1000, 2000);
            break;
        case 7:
            clause = buildStatusClause(3000, 4000);
            break;
        default:
            break;
        }
        return clause;
    }

    /**
     * Builds the status clause as a range between from and to e.g.:
     * " status >= 400 and status < 600"
     *
     * @param statusFrom min status number for the range (included in range)
     * @param statusTo max status number for the range (not included in range)
     * @return the string clause
     */
    private static String buildStatusClause(int statusFrom, int statusTo) {
        // For example, (400, 600) gives " status >= 400 and status < 600". The result has a
        // leading space and a fixed column name, status.
        StringBuilder clause =new StringBuilder();

        clause.append(" status >= ");
        clause.append(statusFrom);
        clause.append(" and ");
        clause.append("status < ");
        clause.append(statusTo);
        return clause.toString();
    }
}
