// Stand-in for the SLA server's older contract-query service, in process. It lists the contracts held by
// the contract-service stand-in (IContractStandIn), filtered by the status given in the criteria.
package com.oblicore.www;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.ca.usm.oblicore.openapi.contract.IContractStandIn;

public class ContractsStandIn implements ContractsSoap {

	public GetContractsAdvancedResponseGetContractsAdvancedResult getContractsAdvanced(String sessionID, String criteriaXML)
			throws RemoteException {
		if (!OblicoreAuthStandIn.isSession(sessionID)) {
			throw new RemoteException("Invalid session " + sessionID);
		}
		try {
			String status = null;
			if (criteriaXML != null && criteriaXML.trim().length() > 0) {
				NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(criteriaXML))).getElementsByTagName("Status");
				if (nl.getLength() > 0) {
					status = nl.item(0).getTextContent().trim();
				}
			}
			List<String[]> rows = new ArrayList<String[]>();
			for (String[] c : IContractStandIn.listContracts()) {
				if (status == null || status.equalsIgnoreCase(c[2])) {
					rows.add(c);
				}
			}
			return new GetContractsAdvancedResponseGetContractsAdvancedResult(
					DataSets.table("SearchResults", new String[] { "SLA_NAME", "CUR_VER_ID", "CUR_VER_STATUS" }, rows));
		} catch (Exception e) {
			throw new RemoteException("Bad criteria: " + e.getMessage(), e);
		}
	}
}
