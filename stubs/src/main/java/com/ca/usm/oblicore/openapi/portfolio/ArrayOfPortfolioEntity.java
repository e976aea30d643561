// Stand-in for the generated client of the SLA server (portfolio service): a data bean.
package com.ca.usm.oblicore.openapi.portfolio;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPortfolioEntity {

	private List<PortfolioEntity> portfolioEntity;

	public List<PortfolioEntity> getPortfolioEntity() {
		if (portfolioEntity == null) {
			portfolioEntity = new ArrayList<PortfolioEntity>();
		}
		return portfolioEntity;
	}
}
