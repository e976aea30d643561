/*
 * A WebServiceException subtype with no added members, named by the clients' throws clauses.
 */
package com.ca.usm.util.syncutil;

public class ContentAccessDeniedException extends WebServiceException {
}
