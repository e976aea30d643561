/*
 * Extends the budget rate item with a tier type and an association-to-rate-plan flag, stored in
 * the row's enum_6 and enum_5 fields. Export appends the tier type as a name, import maps the name
 * back to its number and sets the flag from the association id, and tier lookup hands the tier
 * type to the rate plan definition.
 */
package com.ca.usm.billing.ServiceManager;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

public class ChargeableAssocRateItem extends BudgetRateItem {

  public ChargeableAssocRateItem(int type) {
    super(type);
  }

  @Override
  public Vector<String> getExportFields() {
    Vector<String> fields = super.getExportFields();
    fields.addElement("tier_type");
    return fields;
  }

  @Override
  public Vector<Object> getExportValues() throws Exception {
    Vector<Object> values = super.getExportValues();
    switch(getTierType()){
      case 0:
        values.addElement("LOOKUP"); break;

      case 1:
        values.addElement("LOOKUP_MULTIPLE"); break;

      case 2:
        values.addElement("FIXED"); break;

      case 3:
        values.addElement("FIXED_INCREMENTAL"); break;

      case 4:
        values.addElement("FIXED_DECREMENTAL"); break;

      case 5:
        values.addElement("FIXED_INCREMENTAL_DECREMENTAL"); break;

      case 6:
        values.addElement("VARIABLE_LOOKUP"); break;

      case 7:
        values.addElement("VARIABLE_FIXED"); break;

      case 8:
        values.addElement("VARIABLE_FIXED_INCREMENTAL"); break;

      case 9:
        values.addElement("VARIABLE_FIXED_DECREMENTAL"); break;

      case 10:
        values.addElement("VARIABLE_FIXED_INCREMENTAL_DECREMENTAL"); break;

      // Any unlisted number, including the -1 that import stores for N/A, is exported as N/A, so
      // N/A survives an export and re-import.
      default:
        values.addElement("N/A");
    }

    return values;
  }

  @Override
  public void importData(Properties data) throws Exception {
    super.importData(data);

    // An association id other than -1 marks the item as tied to a rate plan, stored as 1 in enum_5
    // and otherwise 0.
    setAssociatedToRatePlan(getAssociationID() != -1);

    String cValue = data.getProperty("tier_type");
    // A missing or empty tier_type fails the whole import instead of falling back to a default.
    if (cValue == null || (cValue.length() == 0)) {
      throw new InvalidObjectException("rate_item/tier_type not defined");
    }
    // Names match case-insensitively, so fixed and FIXED both give 2; anything not listed throws.
    if (cValue.equalsIgnoreCase("N/A")) {
      setTierType(-1);
    } else if (cValue.equalsIgnoreCase("LOOKUP")) {
      setTierType(0);
    } else if (cValue.equalsIgnoreCase("LOOKUP_MULTIPLE")) {
      setTierType(1);
    } else if (cValue.equalsIgnoreCase("FIXED")) {
      setTierType(2);
    } else if (cValue.equalsIgnoreCase("FIXED_INCREMENTAL")) {
      setTierType(3);
    } else if (cValue.equalsIgnoreCase("FIXED_DECREMENTAL")) {
      setTierType(4);
    } else if (cValue.equalsIgnoreCase("FIXED_INCREMENTAL_DECREMENTAL")) {
      setTierType(5);
    } else if (cValue.equalsIgnoreCase("VARIABLE_LOOKUP")) {
      setTierType(6);
    } else if (cValue.equalsIgnoreCase("VARIABLE_FIXED")) {
      setTierType(7);
    } else if (cValue.equalsIgnoreCase("VARIABLE_FIXED_INCREMENTAL")) {
      setTierType(8);
    } else if (cValue.equalsIgnoreCase("VARIABLE_FIXED_DECREMENTAL")) {
      setTierType(9);
    } else if (cValue.equalsIgnoreCase("VARIABLE_FIXED_INCREMENTAL_DECREMENTAL")) {
      setTierType(10);
    } else {
      throw new InvalidObjectException("Invalid rate_item/tier_type: "+cValue);
    }
  }

  public void setAssociatedToRatePlan(boolean associatedToRatePlan) {
    put("enum_5", associatedToRatePlan ? 1 : 0);
  }
  @Override
  public boolean isAssociatedToRatePlan() {
    // Only a stored 1 counts as associated; any other value reads as false.
    return getInteger("enum_5")== 1 ? true : false;
  }

  public void setTierType(int tierType) {
    put("enum_6", tierType );
  }
  @Override
  public int getTierType() {
    return getInteger("enum_6");
  }

  /**
   * Get list of rate tiers for this rate item with the specified ratePlan.
   */
  @Override
  public Vector<?> getTieredRateItems(ISubscriptionInfo info, RatePlan arp) throws Exception {
    // The tiers come from the plan's rate definition, selected by this item's tier type and the
    // tier value taken from the subscription info.
    RatePlanDefinition rpd = arp.queryRatePlanDefinition();
    return rpd.getTieredRateItems(info, getTierType(), getTierValue(info));
  }
}
