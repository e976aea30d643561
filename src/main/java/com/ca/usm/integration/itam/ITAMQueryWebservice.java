/*
 * Fetches the assets assigned to one user from an ITAM webservice using two form-encoded POSTs:
 * the first selects asset records by the contact's UUID, and the second selects cost-link records
 * for the returned asset ids. Query XML is built from constant templates by replacing placeholder
 * tokens. Responses are parsed with DOM and XPath into ITAMAsset objects. The cost pass then sums
 * unit amounts per asset onto those same objects. Both requests share one HttpClient and one
 * HttpPost, and the client is shut down once the call ends.
 */
package com.ca.usm.integration.itam;

import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.StringEncoder;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no per-call state besides the constant templates, since each getAssignedAssets call
 * creates its own client.
 */
public class ITAMQueryWebservice {

	private static final Log log = LogFactory.getLog(ITAMQueryWebservice.class);
	
	// XML QUERY to fetch assets
	// Input: ASSET_CONTACT_UUID : the contact's universal unique id converted to a string.
	private final String QUERY_ASSETS = "<querydefinition distinct=\"true\" treenodejoin=\"\" subclass=\"asset\"><fields>" +
			"<field compound_name=\"asset.assetid\" hidden=\"false\"/><field compound_name=\"asset.assetname\" hidden=\"false\"/>" +
			"<field compound_name=\"asset.resourcedescription\" hidden=\"false\"/><field compound_name=\"asset.itemid\" hidden=\"false\"/>" +
			"<field compound_name=\"asset.item.itemname\" hidden=\"false\"/><field compound_name=\"asset.item.description\" hidden=\"false\"/>" +
			"</fields><selectedcriteriafields><selectedcriteriafield compound_name=\"asset.contactid\"/></selectedcriteriafields><criterion>" +
			"<criteria><criteriafield compound_name=\"asset.contactid\" operator=\"=\" value=\"'ASSET_CONTACT_UUID'\" index=\"0\"/></criteria>" +
			"</criterion></querydefinition>";
	
	// XML QUERY to fetch asset costs - (Reference UUID and the unit cost)
	public final String QUERY_ASSET_COST = "<querydefinition distinct=\"true\" treenodejoin=\"\" subclass=\"linkassetcost\"><fields>" +
			"<field compound_name=\"linkassetcost.cost.costid\" hidden=\"true\"/><field compound_name=\"linkassetcost.cost.unitamount\" hidden=\"true\"/>" +
			"<field compound_name=\"linkassetcost.cost.currencytypekey\" hidden=\"true\"/><field compound_name=\"linkassetcost.asset.assetid\" hidden=\"true\"/>" +
			"</fields><selectedcriteriafields>" +
			"<selectedcriteriafield compound_name=\"linkassetcost.asset.assetid\"/></selectedcriteriafields><criterion>" +
			"ASSET_COST_CRITERIA</criterion></querydefinition>";
	
	/**
	 * Criteria for the first asset id. ASSET_UUID is replaced by the id, which ends up inside
	 * single quotes, and the block is spliced into QUERY_ASSET_COST at its ASSET_COST_CRITERIA
	 * token.
	 */
	public final String QUERY_ASSET_COST_CRITERIA = "<criteria>" +
			"<criteriafield compound_name=\"linkassetcost.asset.assetid\" operator=\"=\" value=\"'ASSET_UUID'\" index=\"0\"/></criteria>";
	
	/**
	 * Used for every id after the first, so ids A, B, C give one plain criteria block followed by
	 * two OR-connected blocks.
	 */
	public final String QUERY_ASSET_COST_CRITERIA_OR = "<criteria connector=\"OR\">" +
			"<criteriafield compound_name=\"linkassetcost.asset.assetid\" operator=\"=\" value=\"'ASSET_UUID'\" index=\"0\"/></criteria>";
	
	/**
	 * @param assignedUserID : Fetch the assets assigned to this userid
	 */
	public List<ITAMAsset> getAssignedAssets(LoggedInUser loggedInUser, String assignedUserID) throws Exception {
		List<ITAMAsset> assetList = new ArrayList<ITAMAsset>();
		// This one client serves both requests. Its connection manager is shut down in the finally
		// block on success and failure alike.
		HttpClient client = new DefaultHttpClient();
		try {
			
			// 1. Convert the assignedUserID to a UUID to look up assets in ITAM
			User assignedUser = ContactHelper.getUser(assignedUserID);
			// An unknown id raises here, and the outer catch logs it and rethrows a new Exception
			// carrying the same message.
			if(assignedUser == null) {
				throw new Exception("UserId passed is not valid. AssignedUserID: " + assignedUserID);
			}
			
			// The cast assumes getUserUUID returns raw bytes, which Util converts to the string
			// form the query criteria compare against.
			byte[] uuid = (byte[])assignedUser.getUserUUID();
						
			// Convert the byte[] to String
			String contactUUID = Util.getUuiDString(uuid);
			
			// 2.1 Fetch the asset details
			URL allowedUrl = new URL(ITAMIntegrationManager.getITAMWebserviceGetObectInformationURL());
			// The same HttpPost is reused for the cost request, where only its entity is replaced.
			HttpPost method = new HttpPost(allowedUrl.toString());
			
			// Fetch the ITAM auth token from logged in user.
			String loginToken = null;
			// The same token is sent as a form field with both requests.
			loginToken = ITAMIntegrationManager.getITAMAuthToken(loggedInUser);
			

			// Fetch the Asset query
			String assetQuery = null;
			// An empty contactUUID yields an empty string, which is still sent as queryDefXML.
			assetQuery = getAssetQuery(contactUUID);
			
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("loginToken", loginToken));
			params.add(new BasicNameValuePair("queryDefXML", assetQuery));	
			params.add(new BasicNameValuePair("showFieldInfo","true"));
			method.setEntity(new UrlEncodedFormEntity(params));
			
			HttpResponse httpResponse = client.execute(method);
			// A 501 is logged with the URL first. The range check below then still throws, because
			// 501 is outside 2xx.
			if(httpResponse.getStatusLine().getStatusCode() == 501){
				log.error("The Post method is not implemented by URI: " + allowedUrl.toString());
			}
			// Any status outside 200 to 299 aborts. For example, 404 becomes "ITAM webservice
			// returned HTTP status 404", which the outer catch rewraps.
			if(httpResponse.getStatusLine().getStatusCode() < 200 || httpResponse.getStatusLine().getStatusCode() >= 300){
				throw new Exception("ITAM webservice returned HTTP status " + httpResponse.getStatusLine().getStatusCode());
			}
			
			// Reading the body fully consumes the entity, which frees the client's connection for
			// the second execute.
			String assetResp = EntityUtils.toString(httpResponse.getEntity());
			
			// Parse the response to fetch asset ids and asset names. 
			assetList = getAssetsFromResponse(assetResp);
			
			// Fetch the costs for assets
			if(assetList == null || assetList.size() == 0) {
				// With no asset records the cost request is skipped, and the empty list from the
				// parser is returned.
				return assetList;
			}
			String costQuery = null;
			// A single query covers every asset id through OR-joined criteria.
			costQuery = getAssetCostsQuery(assetList);
			
			params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("loginToken", loginToken));
			params.add(new BasicNameValuePair("queryDefXML", costQuery));	
			params.add(new BasicNameValuePair("showFieldInfo","true"));
			// Replaces the first request's body on the shared method object.
			method.setEntity(new UrlEncodedFormEntity(params));
			
			httpResponse = client.execute(method);
			if(httpResponse.getStatusLine().getStatusCode() == 501){
				log.error("The Post method is not implemented by URI: " + allowedUrl.toString());
			}
			if(httpResponse.getStatusLine().getStatusCode() < 200 || httpResponse.getStatusLine().getStatusCode() >= 300){
				throw new Exception("ITAM webservice returned HTTP status " + httpResponse.getStatusLine().getStatusCode());
			}
			
			String costResp = EntityUtils.toString(httpResponse.getEntity());
			
			// Parse the response to match the asset id with unit cost
			assetList = getAssetsWithCostFromResponse(assetList, costResp);
		} catch (Exception e) {
			// Only the message is logged and rethrown, so the new Exception carries neither the
			// original stack trace nor a cause.
			log.error("Error in fetching ITAM Assets. " + e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			// Runs after the early return and after any exception as well.
			client.getConnectionManager().shutdown();
		}
		return assetList;
	}
	
	/**
	 * Parse the response from webservices and convert them into List of ITAMAsset objects.
	 */
	private List<ITAMAsset> getAssetsFromResponse(String assetResp) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		// Canonicalize the XML
		String xmlSource = StringEncoder.canonicalize(assetResp);
		
		// A fresh factory is configured on every call, so parser settings are not shared between
		// responses.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the remote response
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder;

		builder = factory.newDocumentBuilder();
		StringReader sr = new StringReader(xmlSource);
        InputSource is = new InputSource(sr);
		
		// Malformed XML throws SAXException, which propagates to getAssignedAssets and is rethrown
		// from there.
		Document xmlDocument = builder.parse(is);
		
		// List of Assets to be returned.
		List<ITAMAsset> assetList = new ArrayList<ITAMAsset>();
		
		// Each record element becomes one asset. Its fields are read from child elements named
		// itemlookup.<field> through their value attributes, using XPath relative to the record.
		NodeList nodeList = xmlDocument.getElementsByTagName("record");
		
		for(int index=0;index<nodeList.getLength();index++) {
			ITAMAsset asset = new ITAMAsset();
			Node contextNode = nodeList.item(index);
			int unitCost = 0;
			String assetId = null;
			
			assetId = String.valueOf(XPathAPI.eval(contextNode, "itemlookup.assetid/@value"));
			
			asset.setAssetID(assetId);
			asset.setName(String.valueOf(XPathAPI.eval(contextNode, "itemlookup.assetname/@value")));
			asset.setDescription(String.valueOf(XPathAPI.eval(contextNode, "itemlookup.resourcedescription/@value")));
			asset.setModelID(String.valueOf(XPathAPI.eval(contextNode, "itemlookup.itemid/@value")));
			asset.setModelName(String.valueOf(XPathAPI.eval(contextNode, "itemlookup.item.itemname/@value")));
			asset.setModelDescription(String.valueOf(XPathAPI.eval(contextNode, "itemlookup.item.description/@value")));
			
			// Unit cost - If not available, set it as 0
			try {
				unitCost = Integer.valueOf(XPathAPI.eval(contextNode,"itemlookup.assetid/@value").toString()).intValue();
			} catch (Exception e) {
				// When parsing fails, unitCost stays 0. getAssetsWithCostFromResponse later
				// overwrites the cost of every asset it processes.
				log.warn("No unit cost available for AssetId: " + asset.getAssetID());
			}
			asset.setUnitCost(unitCost);
			
			assetList.add(asset);
		}
		
		return assetList;
	}
	
	/**
	 * Parses the assets with an unit cost.
	 * @param assetList
	 * @param costResp
	 */
	private List<ITAMAsset> getAssetsWithCostFromResponse(List<ITAMAsset> assetList, String costResp) {
		// Canonicalize the XML
		String xmlSource = StringEncoder.canonicalize(costResp);
		// Any parse or XPath failure is caught below, and only the assets handled before the
		// failure are returned. That can mean an empty list, and no exception reaches the caller.
		List<ITAMAsset> assetListWithCost = new ArrayList<ITAMAsset>();
		try {
			// Parse this xmlSource
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the remote response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDocument = builder.parse(new InputSource(new StringReader(xmlSource)));		
			
			// Find the nodes whose assetid matches
			for(ITAMAsset itamAsset : assetList) {
				// An asset may link to several cost records, so every record whose assetid child
				// matches this asset's id is selected.
				NodeList costList = XPathAPI.selectNodeList(xmlDocument, "//record[itemlookup.assetid[@value='" + itamAsset.getAssetID() + "']]");
				// The totals reset for each asset.
				int unitCost = 0;
				String costCurrency = null;
				for(int index=0; index<costList.getLength(); index++) {
					Node contextNode = costList.item(index);
					try {
						// Amounts are summed, so records of 100 and 250 give 350. A non-integer
						// amount such as 12.50 fails Integer.valueOf, is logged, and adds nothing.
						unitCost += Integer.valueOf(XPathAPI.eval(contextNode,"itemlookup.cost.unitamount/@value").toString()).intValue();
					} catch (Exception e) {
						log.warn("No unit cost available.");
					}
					String tempCurrency = String.valueOf(XPathAPI.eval(contextNode,"itemlookup.cost.currencytypekey/@value"));
					// costCurrency is null on the first record, so the comparison starts from the
					// second. A mismatch is only logged, and the last record's currency is the one
					// kept.
					if(!Util.isEmpty(costCurrency) && !costCurrency.equals(tempCurrency)) {
						log.warn("Fetch ITAM Asset Costs: Cost mismatch. AssetUUID: " + itamAsset.getAssetID() + " " + tempCurrency + " " + costCurrency);
						// TODO : Currencies are not same
					}
					costCurrency = tempCurrency;
				}
				// An asset with no matching record still gets cost 0 and a null currency, and it
				// stays in the list.
				itamAsset.setUnitCost(unitCost);
				itamAsset.setCostCurrency(costCurrency);
				// The caller's asset objects are updated in place and re-added in their original
				// order.
				assetListWithCost.add(itamAsset);
			}			
		} catch (Exception e) {
			log.error("Error fetching Asset Cost", e);
		}
		return assetListWithCost;
	}
	
	private String getAssetQuery(String contactUUID) {
		// Returns an empty query instead of one with the placeholder left in place.
		if(contactUUID == null || contactUUID.length() == 0) {
			return "";
		}
		// replace substitutes every occurrence of the token, though the template holds just one.
		return QUERY_ASSETS.replace("ASSET_CONTACT_UUID", contactUUID);
	}
	
	private String getAssetCostsQuery(List<ITAMAsset> assetList) {
		// getAssignedAssets calls this only after checking that the list is non-empty.
		if(assetList == null || assetList.size() == 0) {
			return "";
		}
		StringBuffer costCriteriaQuery = new StringBuffer();
		for(ITAMAsset itamAsset : assetList) {
			// An empty buffer marks the first id, which takes the criteria block without a
			// connector.
			if(costCriteriaQuery.toString().length() == 0) {
				costCriteriaQuery.append(QUERY_ASSET_COST_CRITERIA.replace("ASSET_UUID", itamAsset.getAssetID()));
			} else {
				costCriteriaQuery.append(QUERY_ASSET_COST_CRITERIA_OR.replace("ASSET_UUID", itamAsset.getAssetID()));
			}
		}
		// Wraps all the criteria blocks in the cost query definition in one substitution.
		return QUERY_ASSET_COST.replace("ASSET_COST_CRITERIA", costCriteriaQuery.toString());
		
	}
}
