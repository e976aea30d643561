/*
 * Stores a rated transaction's budget flag, metric ID and rated group in generic columns; the
 * constructor fixes the type as rated and clears the budget flag.
 */
package com.ca.usm.billing.AccountManager;

/**
 * Rated transactions contained within an Account.
 */
public class RatedTran extends StatementTran {

  public RatedTran() {
    try{
      setType(TY_RATED);
      setBudget(false);
    }catch(Exception e){ }
  }

  public void setBudget(boolean budget) {
    // The flag is kept as 1 or 0 in the suspension_id column.
    put("suspension_id", budget ? 1 : 0);
  }
  @Override
  public boolean isBudget() {
    int budget = getInteger("suspension_id");
    // Any stored value other than 1 reads as not budget.
    return ((budget == 1) ? true : false);
  }

  public void setMetricID(String metricID) {
    put("text_1", metricID);
  }

  public String getMetricID() {
    return (getString("text_1"));
  }

  public void setRatedGroup(String groupID) {
    put("text_2", groupID);
  }

  public String getRatedGroup() {
    return (getString("text_2"));
  }

}
