/*
 * Holds one org row's id, name and two monthly limits as a plain bean with no checks. Joined DAO
 * selects can also attach the UserOrg mapping of the user the org was selected for.
 */
package com.renvalor.entity;

/**
 * An org with its monthly limits and, when read through user_org, the mapping of the user it
 * was selected for.
 */
public class Org {

    private int orgId;
    private String orgName;
    private int acMonthlyLimit;
    private int icMonthlyLimit;
    /**
     * Null unless set. The tests call getUserOrg() on every joined result, so the joined selects
     * are expected to fill it.
     */
    private UserOrg userOrg;

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getACMonthlyLimit() {
        return acMonthlyLimit;
    }

    public void setACMonthlyLimit(int acMonthlyLimit) {
        this.acMonthlyLimit = acMonthlyLimit;
    }

    public int getICMonthlyLimit() {
        return icMonthlyLimit;
    }

    public void setICMonthlyLimit(int icMonthlyLimit) {
        this.icMonthlyLimit = icMonthlyLimit;
    }

    public UserOrg getUserOrg() {
        return userOrg;
    }

    public void setUserOrg(UserOrg userOrg) {
        this.userOrg = userOrg;
    }
}
