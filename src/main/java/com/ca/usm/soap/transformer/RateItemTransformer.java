/*
 * Turns billing rate items into the SOAP RateDefinition beans, and database rows into
 * RateItemModel beans. convertToRateDefinitionBean first copies the fields that every RateItem
 * has. It then switches on the numeric item type and casts the item to the matching subclass to
 * copy that kind's extra fields. Most values are rendered as text with Integer, Double and Boolean
 * toString. convertToRateItemModelBeans sends each DBObject row of a Vector through
 * convertToRateItemModelBean and keeps their order. No state is kept between calls apart from the
 * shared static logger.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.billing.ServiceManager.AdjustmentRateItem;
import com.ca.usm.billing.ServiceManager.AgreementRateItem;
import com.ca.usm.billing.ServiceManager.ApplicationRateItem;
import com.ca.usm.billing.ServiceManager.BooleanRateItem;
import com.ca.usm.billing.ServiceManager.DateRangeRateItem;
import com.ca.usm.billing.ServiceManager.DateRateItem;
import com.ca.usm.billing.ServiceManager.DayOfRateItem;
import com.ca.usm.billing.ServiceManager.NumericRangeRateItem;
import com.ca.usm.billing.ServiceManager.NumericRateItem;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.ServiceManager.TextRateItem;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.soap.axisInterfaces.RateDefinition;
import com.ca.usm.soap.axisInterfaces.RateItemModel;
import com.ca.usm.util.Util;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @(#) RateItemTransformer.java
 *
 * This Class Converts <code> RateItem </code> Object into a Bean Object <code> RateDefinition </code>
 * and from <code> DBObject </code> Object into Bean Object <code> RateItemModel </code>
 *
 */

public class RateItemTransformer {

	/**
	 * Shared static logger. Only the rate case in convertToRateDefinitionBean writes to it, at
	 * trace level, when its guarded attributes cannot be read.
	 */
	private static final Log log = LogFactory.getLog(RateItemTransformer.class);
	/**
 	* Function to convert a RateItem into a RateDefinition Bean Object
 	* @param ri RateItem to convert
 	* @return RateDefinition Bean Object containing Rate Item information
 	*/
	public RateDefinition convertToRateDefinitionBean(RateItem ri){
		RateDefinition rdBean = new RateDefinition();

		// ri must not be null, or this first getter throws NullPointerException. Ids and type
		// become decimal strings, so item type 3 is sent as "3". Row, column, text and rate plan
		// id are passed through as they are.
		rdBean.setItemid(Integer.toString(ri.getItemID()));
		rdBean.setItemtype(Integer.toString(ri.getItemType()));
		rdBean.setRow(ri.getRow());
		rdBean.setCol(ri.getCol());
		rdBean.setItemtext(ri.getItemText());
		rdBean.setRateplanid(ri.getRatePlanID());

		// The inherited-from id is set only for inherited items. For any other item the bean's
		// inheritedfrom field is left untouched.
		if (ri.isInherited()){
			rdBean.setInheritedfrom(Integer.toString(ri.getInheritedID()));
		}

		// The hidden flag is sent as a number rather than a boolean: true becomes 1 and false
		// becomes 0.
		rdBean.setIshidden(ri.isHidden() ? 1 : 0);
		rdBean.setCode(ri.getCode());
		rdBean.setInfolink(ri.getInfoLink());

		// Each case casts without checking, so the item type value must match the object's
		// RateItem subclass; a mismatch throws ClassCastException. Types with no case here, such
		// as 1, get only the common fields set above.
		switch (ri.getItemType()){ 
			//putting the non-common attributes into the bean

			case 0: // text
				TextRateItem tr = (TextRateItem)ri;
				rdBean.setTextvalue(tr.getTextValue());
				rdBean.setAssociatedrateplan(Integer.toString(tr.getAssociationID()));
				rdBean.setTiertype(Integer.toString(tr.getTierType()));
				break;

			case 2: // numeric range
				NumericRangeRateItem nr = (NumericRangeRateItem)ri;
				// Bounds go out as Double.toString text, so a lower bound of 10 becomes "10.0".
				// The upper bound is copied even when the infinite flag is true.
				rdBean.setLowerbound(Double.toString(nr.getLowerBound()));
				rdBean.setIsinfiniteupperbound(Boolean.toString(nr.isInfiniteUpperBound()));
				rdBean.setUpperbound(Double.toString(nr.getUpperBound()));
				break;

			case 3: // rate
				RateRateItem rr = (RateRateItem)ri;
				rdBean.setUnitcost(Double.toString(rr.getUnitCost()));
				rdBean.setUnittype(rr.getUnitType());
				rdBean.setBillingcycle(Integer.toString(rr.getBillingCycle()));
				rdBean.setPeriodictype(Integer.toString(rr.getPeriodicType()));
				rdBean.setPeriodictypeinterval(Integer.toString(rr.getPeriodicTypeInterval()));
				rdBean.setInstallments(Integer.toString(rr.getNumInstallments()));
				rdBean.setChargetype(Integer.toString(rr.getChargeType())); 
				rdBean.setCosttype(Integer.toString(rr.getCostType()));

				// Plan set, budget and allocation method are copied in this order inside one try.
				// An exception on an earlier getter leaves the later fields unset, while the
				// quantity fields after the block are still filled.
				try {
					rdBean.setPlanset(rr.getPlanSet()); 
					rdBean.setBudget(Boolean.toString(rr.isBudget()));
					rdBean.setAllocationmethod(Integer.toString(rr.getAllocMethod()));
				}
				catch (Exception ex) {
					//Catching the exception because RateRateItems do not have these attributes
					log.trace("Unexpected exception", ex);
				}
				rdBean.setQuantitytype(Integer.toString(rr.getQuantityType()));
				rdBean.setQuantityvalue(Double.toString(rr.getQuantity()));
				rdBean.setShowquantity(Boolean.toString(rr.getShowQuantity()));
				rdBean.setAssociatedoffering(Integer.toString(rr.getOfferingIDForQuantity()));
				rdBean.setAssociatedrateitem(Integer.toString(rr.getRateItemIDForQuantity()));
				break;

			case 4: // application
				ApplicationRateItem ar = (ApplicationRateItem)ri;
				rdBean.setUnitcost(Double.toString(ar.getUnitCost()));
				rdBean.setUnittype(ar.getUnitType());
				rdBean.setBillingcycle(Integer.toString(ar.getBillingCycle()));
				rdBean.setPeriodictype(Integer.toString(ar.getPeriodicType()));
				rdBean.setPeriodictypeinterval(Integer.toString(ar.getPeriodicTypeInterval()));
				rdBean.setInstallments(Integer.toString(ar.getNumInstallments()));
				rdBean.setChargetype(Integer.toString(ar.getChargeType()));
				rdBean.setCosttype(Integer.toString(ar.getCostType()));
				// This is the same guarded trio as in the rate case, but an exception here is
				// ignored without logging.
				try {
					rdBean.setPlanset(ar.getPlanSet());
					rdBean.setBudget(Boolean.toString(ar.isBudget()));
					rdBean.setAllocationmethod(Integer.toString(ar.getAllocMethod()));
				}
				catch (Exception ex) {
					//Catching the exception because ApplicationRateItems do not have these attributes
				}
				rdBean.setAssociatedrateplan(Integer.toString(ar.getAssociationID()));
				rdBean.setTiertype(Integer.toString(ar.getTierType()));
				// The pricing structure int is sent as text, while the application and metric ids
				// are passed through unconverted.
				rdBean.setPricing(Integer.toString(ar.getPricingStructure()));
				rdBean.setShowappdetails(Boolean.toString(ar.getShowAppDetails()));
				rdBean.setShowmetricresult(Boolean.toString(ar.getShowMetricResult()));
				rdBean.setApplication(ar.getApplicationID());
				rdBean.setMetricid(ar.getMetricID());
				break;

			case 5: // agreement
				AgreementRateItem gr = (AgreementRateItem)ri;
				// Agreement items carry the SLA fields first, then the same cost, billing and
				// installment fields as rate items.
				rdBean.setShowagreementdetails(Boolean.toString(gr.getShowAgreementDetails()));
				rdBean.setSlapackagename(gr.getAgreementID());
				rdBean.setChargeforsla(Boolean.toString(gr.chargeForSLA()));
				rdBean.setUnitcost(Double.toString(gr.getUnitCost())); 
				rdBean.setUnittype(gr.getUnitType());
				rdBean.setBillingcycle(Integer.toString(gr.getBillingCycle()));
				rdBean.setPeriodictype(Integer.toString(gr.getPeriodicType()));
				rdBean.setPeriodictypeinterval(Integer.toString(gr.getPeriodicTypeInterval()));
				rdBean.setInstallments(Integer.toString(gr.getNumInstallments()));
				rdBean.setChargetype(Integer.toString(gr.getChargeType()));
				rdBean.setCosttype(Integer.toString(gr.getCostType()));
				// As in the application case, an exception here is ignored without logging. The
				// association and tier fields after the block are still set.
				try {
					rdBean.setPlanset(gr.getPlanSet());
					rdBean.setBudget(Boolean.toString(gr.isBudget()));
					rdBean.setAllocationmethod(Integer.toString(gr.getAllocMethod()));
				}
				catch (Exception ex) {
					//Catching the exception because AgreementRateItems do not have these attributes
				}
				rdBean.setAssociatedrateplan(Integer.toString(gr.getAssociationID()));
				rdBean.setTiertype(Integer.toString(gr.getTierType()));
				break;

			case 6: // numeric
				NumericRateItem ur = (NumericRateItem)ri;
				// Numeric items send only the quantity type and show flag, with no quantity value,
				// unlike the rate and day-of cases.
				rdBean.setQuantitytype(Integer.toString(ur.getQuantityType()));
				rdBean.setShowquantity(Boolean.toString(ur.getShowQuantity()));
				rdBean.setAssociatedrateplan(Integer.toString(ur.getAssociationID()));
				rdBean.setTiertype(Integer.toString(ur.getTierType()));
				break;

			case 7: // boolean
				BooleanRateItem br = (BooleanRateItem)ri;
				rdBean.setTiertype(Integer.toString(br.getTierType()));
				break;

			case 8: // adjustment
				AdjustmentRateItem jr = (AdjustmentRateItem)ri;
				// Adjustment items reuse the associatedoffering and associatedrateitem bean
				// fields, filling them from the adjustment offering id and the rate item id.
				rdBean.setChargetype(Integer.toString(jr.getChargeType()));
				rdBean.setAssociatedoffering(Integer.toString(jr.getOfferingIDForAdjustment()));
				rdBean.setAssociatedrateitem(Integer.toString(jr.getRateItemID()));
				break;

			case 9: // date
				DateRateItem dr = (DateRateItem)ri;
				rdBean.setAssociatedrateplan(Integer.toString(dr.getAssociationID()));
				rdBean.setTiertype(Integer.toString(dr.getTierType()));
				break;

			case 10: // date range
				DateRangeRateItem drr = (DateRangeRateItem)ri;
				// Date bounds are sent as the date text of the converted CADate, as for created
				// dates below.
				rdBean.setLowerbound(CADate.convert(drr.getLowerBound()).toString());
				rdBean.setIsinfiniteupperbound(Boolean.toString(drr.isInfiniteUpperBound()));
				rdBean.setUpperbound(CADate.convert(drr.getUpperBound()).toString());
				break;

			case 11: // day of
				DayOfRateItem or = (DayOfRateItem)ri;
				// Day-of items copy the rate case's cost and quantity fields but have no plan set,
				// budget or allocation method step.
				rdBean.setUnitcost(Double.toString(or.getUnitCost()));
				rdBean.setUnittype(or.getUnitType());
				rdBean.setBillingcycle(Integer.toString(or.getBillingCycle()));
				rdBean.setPeriodictype(Integer.toString(or.getPeriodicType()));
				rdBean.setPeriodictypeinterval(Integer.toString(or.getPeriodicTypeInterval()));
				rdBean.setInstallments(Integer.toString(or.getNumInstallments()));
				rdBean.setChargetype(Integer.toString(or.getChargeType()));
				rdBean.setCosttype(Integer.toString(or.getCostType()));
				rdBean.setQuantitytype(Integer.toString(or.getQuantityType()));
				rdBean.setQuantityvalue(Double.toString(or.getQuantity()));
				rdBean.setShowquantity(Boolean.toString(or.getShowQuantity()));
				rdBean.setAssociatedoffering(Integer.toString(or.getOfferingIDForQuantity()));
				rdBean.setAssociatedrateitem(Integer.toString(or.getRateItemIDForQuantity()));
				break;
		}

		return rdBean;
	}

/**
 * Method to convert a Vector of DBObject objects to an array of RateItemModel objects
 * @param modelDBObjVec - Input Vector of DBObject objects
 * @return RateItemModel[] array of RateItemModel objects
 */
	public RateItemModel[] convertToRateItemModelBeans(Vector<?> modelDBObjVec ) {
		// The size is read once. An empty Vector gives an empty array, and a null one throws
		// NullPointerException.
		int modelDbObjCount = modelDBObjVec.size();
		RateItemModel[] modelDbObjArray = new RateItemModel[modelDbObjCount];
		for (int counter=0; counter<modelDbObjCount; counter++) {
			// Each element is cast to DBObject, so any other element type throws
			// ClassCastException. Slot i of the array holds the conversion of element i.
			modelDbObjArray[counter] = convertToRateItemModelBean((DBObject)modelDBObjVec.elementAt(counter));
		}
		return modelDbObjArray;
	}

/**
 * Method to convert DBObject object to RateItemModel object
 * @param dbObj - Input DBObject object
 * @return RateItemModel RateItemModel object
 */

public RateItemModel convertToRateItemModelBean(DBObject dbObj ) {
		RateItemModel riModelBean = new RateItemModel();
		// model_uuid must hold a byte array, because the value is cast before Util.getUuiDString
		// formats it.
		riModelBean.setModelUUID(Util.getUuiDString((byte[])dbObj.get("model_uuid")));
		riModelBean.setRateItemID(dbObj.getInteger("rate_item_id"));
		// The created date is optional. When the row has none, the bean's created date is simply
		// not set.
		CADate createdDate = dbObj.getDate("created_date");
		if(createdDate!=null) {
			riModelBean.setCreatedDate(createdDate.toString());
		}
		riModelBean.setCreatedByUserId(dbObj.getString("created_by_user_id"));
		return riModelBean;
	}
}
