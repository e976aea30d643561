/*
 * Turns a SOAP response held as Axis message elements into a list of Contract objects.
 * getCommittedContracts passes a fixed XPath for SearchResults nodes to parseXmlData. That method
 * reads only the second element as a DOM document, evaluates the XPath, and for each matched node
 * reads the SLA name, current version id and status into a new Contract. Parse errors are logged
 * rather than thrown, so callers get a list that may be empty or partial.
 */
package com.ca.usm.oblicore;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ContractData {
        
    private static Log log = LogFactory.getLog(ContractData.class);
    
    /**
     * Absolute XPath that matches SearchResults elements at any depth in the document.
     */
    private static final String LABEL_RESULT_XPATH = "//SearchResults";
    
    /**
     * {@link MessageElement} contains the values of the parameters returned for
     * the executed query.
     */
    private MessageElement[] xmlContent = null;

    /**
     * Parsing is deferred until getCommittedContracts; each call parses the stored elements again.
     */
    public ContractData(MessageElement[] xmlContent) {
        this.xmlContent = xmlContent;
        log.trace("Instantiation of ContractData object is done with MessageElement");
    }

    public List<Contract> getCommittedContracts() {
        String xPathString = LABEL_RESULT_XPATH;
        return parseXmlData(xPathString);
    }

    private List<Contract> parseXmlData(String xpathvalue) {
        Document doc = null;
        List<Contract> retList = new ArrayList<Contract>();
        try {
            // Only index 1 is parsed. A null array or null second element logs an error and
            // returns an empty list. An array shorter than two elements raises an index exception
            // that the generic catch below logs, which also gives an empty list.
            if (null != this.xmlContent && null != this.xmlContent[1]) {
                doc = this.xmlContent[1].getAsDocument();
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();
                XPathExpression labelList = xpath.compile(xpathvalue);
                NodeList resultNodes = (NodeList) labelList.evaluate(doc, XPathConstants.NODESET);
                log.trace("Got the Nodelist from the document with size: " + resultNodes.getLength());
                String slaName;
                String currentVersionId;
                String currentVersionStatus;
                // The child paths are relative and are evaluated against each SearchResults node,
                // so SLA_NAME/text() reads that node's own SLA_NAME child; a missing child yields
                // an empty string.
                for (int i = 0; i < resultNodes.getLength(); i++) {
                    XPathExpression slaNameCmd = xpath.compile("SLA_NAME/text()");
                    XPathExpression currentVersionIdCmd = xpath.compile("CUR_VER_ID/text()");
                    XPathExpression currentVersionStatusCmd = xpath.compile("CUR_VER_STATUS/text()");
                    Contract contract = new Contract();
                    slaName = (String) slaNameCmd.evaluate(resultNodes.item(i), XPathConstants.STRING);
                    contract.setName(slaName);
                    currentVersionId = (String) currentVersionIdCmd.evaluate(resultNodes.item(i), XPathConstants.STRING);
                    // A non-numeric or empty CUR_VER_ID makes parseInt throw, and the generic
                    // catch ends the loop. Contracts parsed before that node are returned, and
                    // later nodes are dropped.
                    contract.setID(Integer.parseInt(currentVersionId));
                    currentVersionStatus = (String) currentVersionStatusCmd.evaluate(resultNodes.item(i),
                            XPathConstants.STRING);
                    contract.setStatus(currentVersionStatus);
                    retList.add(contract);                    
                }
            } else {
                log.error("Message Element is not provided to parse. Please create the ContractData object again with proper data");
            }
        } catch (ParserConfigurationException e) {
            log.error("Parser Configuration Exception during document creation. Probable cause is " + e.getMessage());
        } catch (SAXException e) {
            log.error("SAX Exception during document creation. Probable cause is " + e.getMessage());
        } catch (Exception e) {
            log.error("Exception during document creation. Probable cause is " + e.getMessage());
        }
        log.trace("Before returning from the parseXmlData() method with the list size: " + retList.size());
        return retList;
    }
}
