/*
 * Carries the "featured in" links of offerings through export and import. exportObjects reads the
 * offerings a given offering is featured in, maps each one to a tracking id, creating one when
 * none exists, and appends one featuredIn entry per link to the caller's vectors. On import,
 * prepareForImport buffers the entries per featured offering id in instance state.
 * importFeaturedOfferings is called afterwards; it resolves each tracking id back to an offering
 * in the target domain, writes the links and then empties the buffer.
 */
package com.ca.usm.ix.billing.helpers;

import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FeaturedOfferingHelper {

	/**
	 * fieldAndValues must hold two vectors: index 0 receives field names and index 1 the matching
	 * values, kept in step so that the nth name pairs with the nth value.
	 */
	public void exportObjects(IDataSource db, int offeringId,
			Vector[] fieldAndValues) throws Exception {
		List<IDataObject> featuredInOfferings = ServiceOfferingHelper
				.getFeaturedInOfferings(db, offeringId);
		if (!featuredInOfferings.isEmpty()) {
			Vector<String> resultFields = new Vector<String>();
			Vector<Vector<String>[]> resultValues = new Vector<Vector<String>[]>();
			for (IDataObject featuredInOffering : featuredInOfferings) {
				String featuredInOfferingId = featuredInOffering.getString(
						"featured_in_offering_id", "");

				String trackingId = IxExportImportMapping
						.getTrackingIDByObjectID("usm_offering",
								featuredInOfferingId);
				// A missing tracking id is registered here, under the linked offering's own
				// domain, so that the exported link can be resolved again on import.
				if (Util.isEmpty(trackingId)) {
					trackingId = IxExportImportMapping.insertObjectIDTrackID(
							"usm_offering", featuredInOfferingId, false,
							featuredInOffering.getString("domain", ""), null);
				}

				Vector<String> childFields = new Vector<String>();
				Vector<String> childValues = new Vector<String>();
				childFields.add("trackId");
				childValues.add(trackingId);

				childFields.add("featureType");
				// feature_type falls back to "0" when the row has none.
				childValues.add(featuredInOffering.getString("feature_type",
						"0"));

				resultFields.add("featuredIn");
				// Each link becomes a nested pair of vectors (names, then values) under the
				// repeated field name featuredIn.
				resultValues.add(new Vector[] { childFields, childValues });
			}

			if (!resultFields.isEmpty()) {
				fieldAndValues[0].addAll(resultFields);
				fieldAndValues[1].addAll(resultValues);
			}
		}

	}

	/**
	 * Keyed by featured offering id. It is filled by prepareForImport and cleared at the end of
	 * importFeaturedOfferings. A second prepare call for the same id replaces the earlier list.
	 */
	private Map<Integer, List<Properties>> featuredInOfferings = new HashMap<Integer, List<Properties>>();

	public void prepareForImport(int featuredOfferingId, Enumeration<?> featuredIn) {
		if (featuredIn == null || !featuredIn.hasMoreElements())
			return;

		ArrayList<Properties> data = new ArrayList<Properties>();
		while (featuredIn.hasMoreElements()) {
			Object o = featuredIn.nextElement();
			// Elements that are not Properties are skipped without notice.
			if (o instanceof Properties) {
				Properties p = (Properties) o;
				data.add(p);
			}
		}

		if (!data.isEmpty()) {
			featuredInOfferings.put(featuredOfferingId, data);
		}
	}
	
	public void importFeaturedOfferings(IDataSource db, String domain) throws Exception {
		int rootOffferingId = -1;
		// The root offering is looked up only when there is something to import, because it serves
		// only as the fallback target.
		if(!featuredInOfferings.isEmpty()){
			rootOffferingId = ServiceOfferingHelper.getRootOffering(domain).getOfferingID();
		}
		
		for (Map.Entry<Integer,  List<Properties>> e : featuredInOfferings.entrySet()) {
			int featuredOfferingId = e.getKey();
			HashMap<String, String> featureInOfferings = new HashMap<String, String>(e.getValue().size());
			for (Properties data : e.getValue()) {
				String featuredInTrackingId = data.getProperty("trackId");
				String featuredInOfferingId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", featuredInTrackingId, domain);
				String featureType = data.getProperty("featureType");
				// A tracking id that maps to no offering in this domain links to the root offering
				// instead. When two entries land on the same offering, the later featureType wins
				// in the map.
				if(featuredInOfferingId == null) {
					featureInOfferings.put(String.valueOf(rootOffferingId), featureType);	
				} else {
					featureInOfferings.put(featuredInOfferingId, featureType);
				}
			}
			ServiceOfferingHelper.featureOfferingsIn(featuredOfferingId, featureInOfferings, db);
		}
		featuredInOfferings.clear();
	}
}
