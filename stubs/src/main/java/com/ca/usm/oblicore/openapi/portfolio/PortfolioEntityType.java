// Stand-in for the generated client of the SLA server (portfolio service): the kind of a portfolio item.
package com.ca.usm.oblicore.openapi.portfolio;

public enum PortfolioEntityType {

	CATALOG, SERVICE_DEFINITION
}
