package com.ca.usm.oblicore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class to fetch the SLA related details from the XML.
 * User of this class should instantiate this class by passing
 * org.apache.axis.message.MessageElement[] object as a parameter.
 *
 */
public class SLAReportData {
    /**
     * Each XPath below selects label text nodes and value elements separately, and parseXmlData
     * pairs them by position. LABLE must match the element name in the report as written. The
     * incentive paths, unlike the others, do not filter on ByY, so any Revenue series under
     * REPORT_INFO matches.
     */
    private static final Log LOG = LogFactory.getLog(SLAReportData.class);
    // XPath to get the compliance metric value i.e. Terminate, Scale Up, Accept etc.
    private static final String LABEL_DEVIATION_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/ByY[text()='Deviation']/../GRID/SERIES/TITLE[text()='Violation']/../DATA/LABLE/text()";

    // XPath to get the value corresponding to each compliance metric i.e. 0, 1, 77 etc.
    private static final String VALUE_DEVIATION_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/ByY[text()='Deviation']/../GRID/SERIES/TITLE[text()='Violation']/../DATA/VALUE";

    // XPath to get the SLA metric value i.e. Compliant, Violation etc.
    private static final String LABEL_SLA_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/ByY[text()='Service Level']/../GRID/SERIES/TITLE[text()='Compliant']/../DATA/LABLE/text()";

    // XPath to get the value corresponding to each SLA metric i.e. 0, 1, 77 etc.
    private static final String VALUE_SLA_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/ByY[text()='Service Level']/../GRID/SERIES/TITLE[text()='Compliant']/../DATA/VALUE";

    // XPath to get the value corresponding to violation
    private static final String VIOLATION_SLA_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/ByY[text()='Service Level']/../GRID/SERIES/TITLE[text()='Violation']/../DATA/VALUE";

    // XPath to get the target metric value i.e. Compliant, Violation etc.
    private static final String LABEL_TARGET_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/ByY[text()='Service Level']/../GRID/SERIES/TITLE[text()='Target']/../DATA/LABLE/text()";

    // XPath to get the value corresponding to each Target metric i.e. 0, 1, 77 etc.
    private static final String VALUE_TARGET_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/ByY[text()='Service Level']/../GRID/SERIES/TITLE[text()='Target']/../DATA/VALUE";

    // XPath to get the incentive metric value i.e. Compliant, Violation etc.
    private static final String LABEL_INCENTIVE_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/GRID/SERIES/TITLE[text()='Revenue']/../DATA/LABLE/text()";

    // XPath to get the incentive value corresponding to each incentive metric i.e. 0, 1, 77 etc.
    private static final String VALUE_INCENTIVE_XPATH = "/RESULT/ITEM/ITEM/REPORT_INFO/GRID/SERIES/TITLE[text()='Revenue']/../DATA/VALUE";

    /**
     * Only element 0 is ever read, and every getter parses it into a new Document.
     */
    private MessageElement[] xmlContent = null;

    /*
     * Should be instantiated with the MessageElement[] object.
     */
    public SLAReportData(MessageElement[] xmlContent) {
        this.xmlContent = xmlContent;
    }

    /*
     * Returns a map with all the compliance metrics (like Terminate, Scale up etc.) as keys and
     * its corresponding values as value of map.
     */
    public Map<String, Integer> getViolationDetails() throws Exception {
        Map<String, Integer> violationMap = new HashMap<String, Integer>();

        // Deviation values have no fallback path, so a blank value becomes "0".
        HashMap<String, Object> map =
                parseXmlData(LABEL_DEVIATION_XPATH, VALUE_DEVIATION_XPATH, null);

        // map is null when no MessageElement was given, so an empty map is returned in that case.
        if (null != map && !map.isEmpty()) {
            Set<Map.Entry<String, Object>> resourceNameSet = map.entrySet();
            for (Map.Entry<String, Object> entry : resourceNameSet) {
                try {
                    // A value that is not a plain integer, such as "77.5" or " 77", is logged and
                    // left out. The other entries are still returned.
                    violationMap.put(entry.getKey(),
                            Integer.valueOf((String) entry.getValue()).intValue());
                } catch (NumberFormatException e) {
                    LOG.error("NumberFormatException occured during conversion of value for "
                            + entry.getKey() + "metric.");
                }
            }
        }
        return violationMap;
    }

    /*
     * Returns a map with all the SLA metrics (like Compliant, Violation etc.) as keys and
     * its corresponding values as value of map.
     */
    public Map<String, Float> getSLADetails() throws Exception {
        Map<String, Float> slaMap = new HashMap<String, Float>();

        // A blank Compliant value is taken from the Violation series at the same position, and
        // becomes "0" only if that is blank too.
        HashMap<String, Object> map =
                parseXmlData(LABEL_SLA_XPATH, VALUE_SLA_XPATH, VIOLATION_SLA_XPATH);

        if (null != map && !map.isEmpty()) {
            Set<Map.Entry<String, Object>> resourceNameSet = map.entrySet();
            for (Map.Entry<String, Object> entry : resourceNameSet) {
                try {
                    // Float.valueOf accepts decimals such as "99.5". Values it cannot parse are
                    // logged and skipped.
                    slaMap.put(entry.getKey(), Float.valueOf((String) entry.getValue()));
                } catch (NumberFormatException e) {
                    LOG.error("NumberFormatException occured during conversion of value for "
                            + entry.getKey() + "metric.");
                }
            }
        }
        return slaMap;
    }

    /*
     * Returns a map with all the Target metrics (like Compliant, Violation etc.) as keys and
     * its corresponding values as value of map.
     */
    public Map<String, Float> getTargetDetails() throws Exception {
        Map<String, Float> targetMap = new HashMap<String, Float>();

        // Target values have no fallback path, so a blank value becomes "0".
        HashMap<String, Object> map =
                parseXmlData(LABEL_TARGET_XPATH, VALUE_TARGET_XPATH, null);

        if (null != map && !map.isEmpty()) {
            Set<Map.Entry<String, Object>> resourceNameSet = map.entrySet();
            for (Map.Entry<String, Object> entry : resourceNameSet) {
                try {
                    targetMap.put(entry.getKey(), Float.valueOf((String) entry.getValue()));
                } catch (NumberFormatException e) {
                    LOG.error("NumberFormatException occured during conversion of value for "
                            + entry.getKey() + "metric.");
                }
            }
        }
        return targetMap;
    }

    /*
     * Method to parse the XML for a given metric.
     * This method can be used with metric types, metric labels and values.
     */
    private HashMap<String, Object> parseXmlData(String labelPath, String valuePath,
            String violationPath) throws Exception {
        Document doc = null;
        HashMap<String, Object> map = null;
        try {
            // Make DOM Document
            if (null != xmlContent && null != xmlContent[0]) {
                // Only the first element is parsed. Any further elements in the array are ignored.
                doc = xmlContent[0].getAsDocument();

                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();

                // Prepare XPATH for compliance metric
                XPathExpression labelList = xpath.compile(labelPath);
                XPathExpression valueList = xpath.compile(valuePath);
                NodeList violationNodes = null;
                // Only getSLADetails passes a fallback path. The other callers pass null.
                if (null != violationPath) {
                    XPathExpression violationList = xpath.compile(violationPath);
                    violationNodes =
                            (NodeList) violationList.evaluate(doc, XPathConstants.NODESET);
                }

                // Extract the compliance metric from the XML
                NodeList labelNodes = (NodeList) labelList.evaluate(doc, XPathConstants.NODESET);
                NodeList valueNodes = (NodeList) valueList.evaluate(doc, XPathConstants.NODESET);

                if (null != labelNodes && null != valueNodes) {
                    map = new HashMap<String, Object>();

                    // Labels drive the loop, and the i-th label is paired with the i-th value. If
                    // there are fewer values than labels, item(i) returns null and that label is
                    // left out.
                    for (int i = 0; i < labelNodes.getLength(); i++) {
                        // If the metric value is empty, then the metric does not have a value associated
                        // hence put 0 as value
                        Node node = valueNodes.item(i);
                        if (null != node) {
                            String value = node.getTextContent();
                            // Blank means null, empty or whitespace only. A non-blank value is
                            // stored as read, without trimming.
                            if (null == value || value.trim().length() == 0) {
                                // Check the value in the violation tag. If value is present here, then that
                                // should be output of the SLA report.
                                if (null != violationNodes && null != violationNodes.item(i)) {
                                    // The fallback is read at the same index i and trimmed before
                                    // use.
                                    String tempValue = violationNodes.item(i).getTextContent();
                                    if (null == tempValue || tempValue.trim().length() == 0) {
                                        value = "0";
                                    } else {
                                        value = tempValue.trim();
                                    }
                                } else {
                                    value = "0";
                                }
                            }
                            // A repeated label overwrites the earlier entry, so the last one wins.
                            map.put(labelNodes.item(i).getNodeValue(), value);
                        }
                    }
                    LOG.trace(map.toString());
                }
            } else {
                // No exception is thrown here, and the method returns null, which callers treat as
                // "no data".
                LOG.error("Message Element is not provided to parse. Please set Message Element and then call getViolationDetails method.");
            }
        } catch (ParserConfigurationException e) {
            LOG.error("Parser Configuration Exception during document creation. Probable cause is "
                    + e.getMessage());
            // Each handler logs and rethrows the same exception, so callers still see its original
            // type.
            throw e;
        } catch (SAXException e) {
            LOG.error("SAX Exception during document creation. Probable cause is "
                    + e.getMessage());
            throw e;
        } catch (Exception e) {
            LOG.error("Exception during document creation. Probable cause is " + e.getMessage());
            throw e;
        }
        // This is null when xmlContent or its first element is null. Otherwise it is a map,
        // possibly empty.
        return map;
    }

    /*
     * Returns the incentive value for the given metric, or null when the report has no incentive data.
     */
    public Double getIncentiveMap(String metric) throws Exception {
        Double incentive = null;

        HashMap<String, Object> map =
                parseXmlData(LABEL_INCENTIVE_XPATH, VALUE_INCENTIVE_XPATH, null);
        if (null != map && !map.isEmpty() && null != map.get(metric)) {
            try {
                // Unlike the other getters, a value that does not parse is logged and then
                // rethrown instead of skipped.
                incentive = Double.valueOf((String) map.get(metric)).doubleValue();
            } catch (NumberFormatException e) {
                LOG.error("NumberFormatException occured during conversion of value for "
                        + metric + "metric.");
                throw e;
            }
        }
        // This is null when there is no MessageElement or the report has no Revenue entry for the metric.
        return incentive;
    }
}
