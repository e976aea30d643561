// Stand-in for the generated client of the SLA server (repository service): the port interface.
package com.ca.usm.oblicore.openapi.repository;

public interface IRepository {

	ArrayOfEntityListItemData getServiceComponents(String nameFilter);

	DomainCategoryData getDomainCategoryDetails(long domainCategoryId);
}
