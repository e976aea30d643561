package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Planning.PlanDetail;
import com.ca.usm.datasource.CADate;

/**
 * Resource transactions contained within an Account.
 */
public class ResourceTran extends StatementTran {

  public ResourceTran() {
    // Type 8 marks a resource transaction.
    setType(TY_RESOURCE);
  }

  public ResourceTran(BillingAccount ba, CADate postDate, String description,
      String code, int chargeType, double value) {

    // Call the constructor to set the transaction type.
    this();

    // Now set the other members of the object that are being passed.
    setBillingAccount(ba);
    // postDate must not be null. It is stored as GMT.
    setPostDate(postDate.toWvDateAndGMT());
    setDescription(description);
    setChargeType(chargeType);
    setCode(code);

    // The rest of the values will be set based on the information in
    // the BillingAccount provided.
    setQuantity(0.0);
    setQuantityType(QT_QUANTITY);
    setUnitCost(0.0);
    setUnitCostText("0.00");
    setUnitType("");
    setCost(new Currency(0.0));
    setValue(ba.getActivity(), value);
  }

  public ResourceTran(BillingAccount ba, PlanDetail pd) {
    // This constructor does not call this(), so it sets the type itself.
    setType(TY_RESOURCE);
    setBillingAccount(ba);
    setFromPlanDetail(pd, ba.getActivity());
  }

  public void setFromPlanDetail(PlanDetail pd, int activity) {
    // Now set the other members of the object that are being passed.
    setPostDate(pd.getPostDate().toWvDateAndGMT());
    setDescription(pd.getDescription());
    setChargeType(pd.getChargeType());
    setCode(pd.getCode());

    // The rest of the values will be set based on the activity provided.
    setQuantity(0.0);
    setQuantityType(QT_QUANTITY);
    setUnitCost(0.0);
    setUnitCostText("0.00");
    setUnitType("");
    setCost(new Currency(0.0));
    setValue(activity, pd.getValue());
  }

  /**
   * Activity 0 sets cost, 1 sets unit cost and its text, and 2 sets quantity. Any other activity
   * changes nothing, so the zeroed defaults remain.
   */
  public void setValue(int activity, double value) {
    if (activity == 0) {
      setCost(new Currency(value));
    }
    else if (activity == 2) {
      setQuantity(value);
    }
    else if (activity == 1) {
      setUnitCost(value);
      setUnitCostText(String.valueOf(value));
    }
  }

  /**
   * getValue: A call-back routine for stacking procedures.
   * @param activity (int) The activity for this BillingAccount.
   * @return  double The value based on the activity for this transaction.
   */
  public double getValue(int activity) {
    // This mirrors setValue. An unknown activity returns 0.0.
    double value = 0.0;
    if (activity == 0) {
      value = this.getCost().doubleValue();
    }
    else if (activity == 2) {
      value = this.getQuantity();
    }
    else if (activity == 1) {
      value = this.getUnitCost();
    }
    return (value);
  }
}
