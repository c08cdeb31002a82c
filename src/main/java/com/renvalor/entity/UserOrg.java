/*
 * Plain bean with no validation. The first five fields mirror user_org columns, and the last four
 * are filled only by joined selects. On a raw select, name, email and orgName stay null and
 * verified stays false.
 */
package com.renvalor.entity;

/**
 * One user's mapping to an org, as read from user_org and, for the joined selects, the user's
 * name, email, verified flag and the org's name.
 */
public class UserOrg {

    private int userOrgId;
    private int userId;
    private int orgId;
    private boolean isYCAdmin;
    /**
     * Free-form string with no fixed set of values. The tests use ACCEPTED, INVITED, PENDING,
     * DECLINED and n/a, and the admin queries are expected to skip PENDING rows.
     */
    private String invitationStatus;
    private String name;
    private String email;
    /**
     * Defaults to false, so after a raw select, false here does not mean the user is unverified.
     */
    private boolean verified;
    private String orgName;

    public int getUserOrgId() {
        return userOrgId;
    }

    public void setUserOrgId(int userOrgId) {
        this.userOrgId = userOrgId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public boolean isYCAdmin() {
        return isYCAdmin;
    }

    public void setYCAdmin(boolean isYCAdmin) {
        this.isYCAdmin = isYCAdmin;
    }

    public String getInvitationStatus() {
        return invitationStatus;
    }

    public void setInvitationStatus(String invitationStatus) {
        this.invitationStatus = invitationStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
