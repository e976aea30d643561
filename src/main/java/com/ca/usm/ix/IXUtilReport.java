/*
 * Collects the results of an import or export run into a report made of a list of maps. Callers
 * fill the add, mod and del summary maps and detail lists, either through the getters or by
 * swapping in their own with the setters. They may append any entries with updateOverallReport,
 * then call generateOverallReport, which wraps summaries and details into two tagged maps and
 * appends them to overallReport. All fields are plain HashMap and ArrayList objects shared by
 * reference with callers, with no synchronisation.
 */
package com.ca.usm.ix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IXUtilReport {

    /**
     * Summary maps are placed by reference into summaryReport, so entries added after generation
     * still show up there.
     */
    private HashMap<String, Object> addSummaryReport = new HashMap<String, Object>();
    private HashMap<String, Object> modSummaryReport = new HashMap<String, Object>();
    private HashMap<String, Object> delSummaryReport = new HashMap<String, Object>();
    private HashMap<String, Object> summaryReport = new HashMap<String, Object>();
    private List<Object> addDetailReport = new ArrayList<Object>();
    private List<Object> modDetailReport = new ArrayList<Object>();
    private List<Object> delDetailReport = new ArrayList<Object>();

    private HashMap<String, Object> detailReport = new HashMap<String, Object>();

    /**
     * This list keeps insertion order: entries from updateOverallReport, then the summary map,
     * then the detail map.
     */
    private List<Object> overallReport = new ArrayList<Object>();

    public List<Object> getAddDetailReport() {
        return addDetailReport;
    }

    public void setAddDetailReport(List<Object> tasksAddDetailReport) {
        this.addDetailReport = tasksAddDetailReport;
    }

    public List<Object> getModDetailReport() {
        return modDetailReport;
    }

    public void setModDetailReport(List<Object> tasksModDetailReport) {
        this.modDetailReport = tasksModDetailReport;
    }

    public List<Object> getDelDetailReport() {
        return delDetailReport;
    }

    public void setDelDetailReport(List<Object> tasksDelDetailReport) {
        this.delDetailReport = tasksDelDetailReport;
    }

    public HashMap<String, Object> getDetailReport() {
        return detailReport;
    }

    public void setDetailReport(HashMap<String, Object> detailReport) {
        this.detailReport = detailReport;
    }

    public HashMap<String, Object> getAddSummaryReport() {

        return addSummaryReport;
    }

    public void setAddSummaryReport(HashMap<String, Object> summaryAddReport) {
        this.addSummaryReport = summaryAddReport;
    }

    public HashMap<String, Object> getModSummaryReport() {

        return modSummaryReport;
    }

    public void setModSummaryReport(HashMap<String, Object> summaryModReport) {
        this.modSummaryReport = summaryModReport;
    }

    public HashMap<String, Object> getDelSummaryReport() {

        return delSummaryReport;
    }

    public void setDelSummaryReport(HashMap<String, Object> summaryDelReport) {
        this.delSummaryReport = summaryDelReport;
    }

    public HashMap<String, Object> getSummaryReport() {

        return summaryReport;
    }

    public void setSummaryReport(HashMap<String, Object> summaryReport) {
        this.summaryReport = summaryReport;
    }

    public void setOverallReport(List<Object> report) {
        this.overallReport = report;
    }

    public List<Object> getOverallReport() {
        return overallReport;
    }

    /**
     * This appends to whichever list is current, so after setOverallReport it changes the caller's
     * own list.
     */
    public void updateOverallReport(Object rep) {
        this.overallReport.add(rep);
    }

    public void generateSummaryReport() {

        this.summaryReport.put("add", addSummaryReport);
        this.summaryReport.put("mod", modSummaryReport);
        this.summaryReport.put("del", delSummaryReport);
        // The empty-string key tags the map as the summary; the detail map carries "detailReport"
        // under the same key.
        this.summaryReport.put("", "summaryReport");
        // Each call appends the same map object again, so calling it twice leaves two references
        // to one map in overallReport.
        this.overallReport.add(this.summaryReport);
    }

    public void generateDetailReport() {

        this.detailReport.put("add", addDetailReport);
        this.detailReport.put("mod", modDetailReport);
        this.detailReport.put("del", delDetailReport);
        this.detailReport.put("", "detailReport");
        this.overallReport.add(this.detailReport);

    }

    /**
     * Example: on a fresh instance this yields [{add={}, mod={}, del={}, ""=summaryReport},
     * {add=[], mod=[], del=[], ""=detailReport}].
     */
    public void generateOverallReport() {
        generateSummaryReport();
        generateDetailReport();

    }

}
