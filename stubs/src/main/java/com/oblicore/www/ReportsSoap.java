// Stand-in for the generated client of the SLA server's older web services: the report port.
package com.oblicore.www;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ReportsSoap extends Remote {

	GetAllReportsResponseGetAllReportsResult getAllReports(String sessionID) throws RemoteException;

	GetMyReportsResponseGetMyReportsResult getMyReports(String sessionID) throws RemoteException;

	GetFolderListResponseGetFolderListResult getFolderList(String sessionID) throws RemoteException;

	GetReportsByFolderIDResponseGetReportsByFolderIDResult getReportsByFolderID(String sessionID, int folderID)
			throws RemoteException;

	GetReportsByFolderNameResponseGetReportsByFolderNameResult getReportsByFolderName(String sessionID, String folderName)
			throws RemoteException;

	GetReportParameterizedXMLResponseGetReportParameterizedXMLResult getReportParameterizedXML(String sessionID, int reportID)
			throws RemoteException;

	GetReportDataAndExportResponseGetReportDataAndExportResult getReportDataAndExport(String sessionID, int reportID,
			String parameterXML, String exportXML, String criteriaXML) throws RemoteException;
}
