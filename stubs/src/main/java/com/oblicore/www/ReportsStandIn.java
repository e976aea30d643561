// Stand-in for the SLA server's older report service, in process. The stand-in holds no reports or report
// folders (the project's code cannot create any), so listings are empty tables and a report asked for by
// ID is not found.
package com.oblicore.www;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.axis.message.MessageElement;

public class ReportsStandIn implements ReportsSoap {

	private static MessageElement[] none(String sessionID, String table) throws RemoteException {
		if (!OblicoreAuthStandIn.isSession(sessionID)) {
			throw new RemoteException("Invalid session " + sessionID);
		}
		try {
			return DataSets.table(table, new String[] { "ID", "NAME" }, new ArrayList<String[]>());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private static RemoteException notFound(String sessionID, int reportID) {
		return new RemoteException(OblicoreAuthStandIn.isSession(sessionID) ? "Report " + reportID + " not found"
				: "Invalid session " + sessionID);
	}

	public GetAllReportsResponseGetAllReportsResult getAllReports(String sessionID) throws RemoteException {
		return new GetAllReportsResponseGetAllReportsResult(none(sessionID, "Reports"));
	}

	public GetMyReportsResponseGetMyReportsResult getMyReports(String sessionID) throws RemoteException {
		return new GetMyReportsResponseGetMyReportsResult(none(sessionID, "Reports"));
	}

	public GetFolderListResponseGetFolderListResult getFolderList(String sessionID) throws RemoteException {
		return new GetFolderListResponseGetFolderListResult(none(sessionID, "Folders"));
	}

	public GetReportsByFolderIDResponseGetReportsByFolderIDResult getReportsByFolderID(String sessionID, int folderID)
			throws RemoteException {
		return new GetReportsByFolderIDResponseGetReportsByFolderIDResult(none(sessionID, "Reports"));
	}

	public GetReportsByFolderNameResponseGetReportsByFolderNameResult getReportsByFolderName(String sessionID,
			String folderName) throws RemoteException {
		return new GetReportsByFolderNameResponseGetReportsByFolderNameResult(none(sessionID, "Reports"));
	}

	public GetReportParameterizedXMLResponseGetReportParameterizedXMLResult getReportParameterizedXML(String sessionID,
			int reportID) throws RemoteException {
		throw notFound(sessionID, reportID);
	}

	public GetReportDataAndExportResponseGetReportDataAndExportResult getReportDataAndExport(String sessionID, int reportID,
			String parameterXML, String exportXML, String criteriaXML) throws RemoteException {
		throw notFound(sessionID, reportID);
	}
}
