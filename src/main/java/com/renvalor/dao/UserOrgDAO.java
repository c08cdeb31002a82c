/*
 * Reads and writes the user_org table, which links user ids to org ids with an admin flag and an
 * invitation status, and joins it with the org, user and api_access tables. Each public method
 * opens its own connection from JDBCConnector, binds its parameters into one prepared statement,
 * runs it, and closes both through try-with-resources, so no connection or transaction is shared
 * across calls. Query results go through one of three mappers: map for a single user_org row,
 * mapJoinedData or mapAllJoinedData for org rows that each carry one nested UserOrg, and mapAll
 * for queries whose column sets vary. Any failure, including one raised while mapping, is logged
 * with ExceptionUtil details and rethrown as an IllegalStateException with a generic message, so
 * callers never see the SQLException itself.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages operations on user_org table.
 */
public class UserOrgDAO {
	
	/**
	 * Public and static, so one logger is shared by every instance; every catch block in this
	 * class writes to it before rethrowing.
	 */
	public static final Logger s_logger = LogManager.getLogger(UserOrgDAO.class);

    /**
     * The four placeholders are bound in column order by the four-argument insert; user_org_id is
     * not listed, so no value for it is supplied here.
     */
    private static String INSERT_USER_ORG_SQL = "INSERT INTO user_org "
    		+ "(user_id, org_id, is_yc_admin, invitation_status) "
    		+ "VALUES (?, ?, ?, ?)";

    public void insert(UserOrg userOrg) {
    	// A null userOrg throws NullPointerException on this line, before any connection is
    	// opened, and that exception is neither logged nor wrapped. The entity's own user_org_id
    	// is not passed on.
    	insert(userOrg.getUserId(), userOrg.getOrgId(), userOrg.isYCAdmin(), userOrg.getInvitationStatus());
    }
    
    /**
     * Inserts exactly one mapping row per call, and callers must pass nonzero ids. Nothing here
     * checks for an existing row for the same user and org, so whether a duplicate is rejected
     * depends on the table's constraints; such a rejection lands in the catch below.
     */
    public void insert(int userId, int orgId, boolean isYCAdmin, String invitationStatus) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_USER_ORG_SQL)) {
            // The id checks run inside the try, after the connection and statement are already
            // open. The specific "isn't valid" exceptions are therefore caught below, logged, and
            // replaced by the generic insert failure, which is the only message callers see. Only
            // zero is rejected; a negative id is passed on to the database.
            if (userId == 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (orgId == 0) {
                throw new IllegalStateException("Org Id isn't valid!");
            }
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.setBoolean(3, isYCAdmin);
            statement.setString(4, invitationStatus);
            // The boolean that execute returns is ignored; success is signalled only by not
            // throwing.
            statement.execute();
        } catch (Exception e) {
            // The log line carries all four inputs so a failed insert can be traced, while the
            // exception thrown to the caller stays generic.
            s_logger.error("Failed to insert user_org. userId: " + userId + ", orgId: " + orgId + ", isYCAdmin: " + isYCAdmin + ", invitationStatus: " + invitationStatus + ". Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the user cloud org mapping data");
        }
    }

    private static String SELECT_BY_USER_ID_SQL = "SELECT * FROM user_org WHERE user_id = ?";

    /**
     * Returns every user_org row of the user, one UserOrg each, through mapAll; a user with no
     * mappings gives an empty list, not null.
     */
    public List<UserOrg> selectByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            // mapAll must run inside the try, because try-with-resources closes the statement on
            // exit and the result set closes with it, so reading after the block would fail.
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Joins org onto user_org for one user and sets no ORDER BY. invitation_status is not
     * selected, so mapJoinedData's lenient getter returns null for it.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
      		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
      		"WHERE uo.user_id = ?";
    
    /**
     * Returns an Org built from only the first joined row the database yields, or null when the
     * user has no mapping. When the user is in several orgs, the query sets no order, so which one
     * comes back is up to the database.
     */
    public Org selectJoinedDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Same join as SELECT_JOINED_DATA_BY_USER_ID_SQL, but sorted by last_updated descending, so
     * the first row is the mapping updated most recently.
     */
    private static String SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
      		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
      		"WHERE uo.user_id = ? ORDER BY uo.last_updated DESC";
    
    /**
     * mapJoinedData keeps only the first row, so this returns the org whose mapping was updated
     * last. For example, with mappings updated on day 3 and day 7, the day-7 org comes back. Ties
     * in last_updated are ordered by the database.
     */
    public Org selectJoinedLatestDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * The scalar subquery resolves the key to one user id. If no api_access row matches, it yields
     * NULL and the outer query matches nothing. If more than one row matches, the database raises
     * an error, which reaches the method's catch.
     */
    private static String SELECT_JOINED_DATA_BY_APIKEY_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
    		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
    		"WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?)";

    /**
     * Returns the first org of the key's user, or null for an unknown key. Like
     * selectJoinedDataByUserId, it sets no order among several orgs.
     */
    public Org selectJoinedDataByAPIKey(String apiKey) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_SQL)) {
            statement.setString(1, apiKey);
            ResultSet resultSet = statement.executeQuery();
            return mapJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Adds an org_id filter to the key lookup, so a row comes back only when the key's user is
     * mapped to that specific org.
     */
    private static String SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
    		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
    		"WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?) AND uo.org_id = ?";
    
    /**
     * Returns null both when the key is unknown and when its user is not in org_id, so a null
     * result does not tell the caller which case held.
     */
    public Org selectJoinedDataByAPIKeyAndOrgId(String apiKey, int org_id) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL)) {
            statement.setString(1, apiKey);
            statement.setInt(2, org_id);
            ResultSet resultSet = statement.executeQuery();
            return mapJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    private static String SELECT_BY_ORG_ID_SQL = "SELECT * FROM user_org WHERE org_id = ?";

    /**
     * Lists every mapping row of one org through mapAll, with an empty list when the org has none.
     */
    public List<UserOrg> selectByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_ID_SQL)) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by orgId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    private static String SELECT_ALL_SQL = "SELECT * FROM user_org";

    /**
     * Loads the whole table into one in-memory list; the query has no limit or paging.
     */
    public List<UserOrg> selectAll() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL)) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Selects only user columns plus is_yc_admin. mapAll's column checks therefore leave
     * user_org_id, user_id, org_id and invitation_status unset on each result.
     */
    private static String SELECT_JOINED_DATA_BY_USER_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ?";

    /**
     * The parameter is an org id. Each result describes one member of that org with name, email,
     * verified flag and admin flag.
     */
    public List<UserOrg> selectJoinedDataByUser(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_SQL)) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    private static String SELECT_JOINED_DATA_BY_USER_EMAIL_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ? AND email = ?";

    /**
     * Narrows the org's member list to the given email. The list is empty when no member has that
     * email, and holds more than one entry only if several user rows share it.
     */
    public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_EMAIL_SQL)) {
            statement.setInt(1, orgId);
            statement.setString(2, emailId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Adds invitation_status to the member columns and sorts on it descending, using the
     * database's string ordering, so members with the same status end up next to each other.
     */
    private static String SELECT_JOINED_DATA_BY_ORG_ID_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin, uo.invitation_status from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ? ORDER BY uo.invitation_status DESC";

    /**
     * Same member listing as selectJoinedDataByUser, with each UserOrg also carrying its
     * invitation status through mapAll.
     */
    public List<UserOrg> selectJoinedDataByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_ID_SQL)) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    private static String SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin, uo.invitation_status from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.user_id = ? AND org_id = ?";

    /**
     * Each user_org row for the pair becomes one list element, so an empty list means the user has
     * no mapping in that org.
     */
    public List<UserOrg> selectJoinedDataByUserOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL)) {
        	statement.setInt(1, userId);
        	statement.setInt(2, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * The IN subquery first collects every org the user belongs to; the outer query then returns
     * every member row of those orgs, including the user's own. The LEFT JOIN keeps a member row
     * even when its org row is missing, in which case org_name is NULL. For example, a user in
     * orgs 1 and 2, each with three members, yields six rows.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL = "SELECT u.name, u.email, u.is_verified, o.org_name, o.org_id, u.user_id, uo.is_yc_admin, uo.invitation_status " +
      		"FROM user u " +
      		"INNER JOIN user_org uo ON u.user_id = uo.user_id " +
      		"LEFT JOIN org o ON o.org_id = uo.org_id " +
      		"WHERE uo.org_id IN (SELECT org_id FROM user_org WHERE user_id=?) " +
      		"ORDER BY uo.invitation_status DESC";
    
    /**
     * Each result carries user, org and mapping fields, because mapAll picks up every selected
     * column, org_name included. A user with no mappings gives an empty list.
     */
    public List<UserOrg> selectJoinedDataByUserOrg(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Unlike the other org-joined queries in this class, this one selects invitation_status, so
     * the UserOrg nested by mapJoinedData gets the stored status instead of null.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL ="SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin, uo.invitation_status " +
      		"FROM org o " +
      		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
      		"WHERE uo.user_id = ? AND uo.org_id = ?";
    
    /**
     * Returns the org with the user's mapping nested in it, or null when the user is not mapped to
     * that org.
     */
    public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL)) {
        	statement.setInt(1, userId);
            statement.setInt(2, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    private static String SELECT_JOINED_DATA_BY_ADMIN_USER_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ? AND is_yc_admin = ?";

    /**
     * isYCAdmin is a boxed Boolean. Passing null makes the unboxing for setBoolean throw
     * NullPointerException, which the catch turns into the generic IllegalStateException. The same
     * applies to the other Boolean parameters in this class.
     */
    public List<UserOrg> selectJoinedDataByAdminUser(int orgId, Boolean isYCAdmin) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ADMIN_USER_SQL)) {
            statement.setInt(1, orgId);
            statement.setBoolean(2, isYCAdmin);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * COUNT(*) without GROUP BY always returns exactly one row, so a single next() positions on
     * it, and an org with no matching rows yields 0.
     */
    private static final String TOTAL_ADMIN_COUNT_BY_USER_QUERY = "SELECT COUNT(*) AS total_count FROM user_org where org_id = ? AND is_yc_admin = ?";
    
    /**
     * Counts the org's mappings whose admin flag equals isYCAdmin. For example, passing true for
     * an org with two admins among five members returns 2, and passing false returns 3.
     */
    public int findTotalAdminCountByUser(int orgId, Boolean isYCAdmin) {
    	try (
    			Connection con = JDBCConnector.getConnection();
    			PreparedStatement statement = con.prepareStatement(TOTAL_ADMIN_COUNT_BY_USER_QUERY);
    			){
    		statement.setInt(1, orgId);
    		statement.setBoolean(2, isYCAdmin);
    		ResultSet resultSet = statement.executeQuery();
    		// The boolean from next() is not checked, because the count query above always
    		// produces its one row.
    		resultSet.next(); 
    		return resultSet.getInt("total_count");
    	}catch (Exception e) {
            s_logger.error("Failed to get total questions by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve count of all questions by userId");
        }
       
    }
    
    private static String SELECT_BY_ADMIN_SQL = "SELECT * FROM user_org WHERE user_id = ? AND is_yc_admin = ?";

    /**
     * Uses map, so only the first matching row is returned. For a user with that flag in several
     * orgs, which row comes back is up to the database; the result is null when none matches.
     */
    public UserOrg selectByAdmin(int userId, Boolean isYCAdmin) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ADMIN_SQL)) {
            statement.setInt(1, userId);   
            statement.setBoolean(2, isYCAdmin);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Only mappings whose invitation_status is exactly 'n/a' or 'ACCEPTED' qualify. Any other
     * status, or NULL, excludes the row even when the admin flag matches.
     */
    private static String SELECT_BY_ADMIN_ORG_SQL = "SELECT * FROM user_org WHERE user_id = ? AND org_id = ? AND is_yc_admin = ? AND (invitation_status = 'n/a' OR invitation_status = 'ACCEPTED')";

    /**
     * A non-null result means all three conditions hold for that user in that org with a
     * qualifying status; otherwise map returns null.
     */
    public UserOrg selectByAdminForSpecificOrg(int userId, int orgId, Boolean isYCAdmin) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ADMIN_ORG_SQL)) {
            statement.setInt(1, userId);   
            statement.setInt(2, orgId);
            statement.setBoolean(3, isYCAdmin);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    private static String UPDATE_ADMIN_SQL_BY_USERID = "UPDATE user_org set is_yc_admin = ?  WHERE user_id = ? AND org_id = ?";

    /**
     * Returns the number of rows changed. A result of 0 means the user has no mapping in that org;
     * no row is created in that case.
     */
    public int updateAdminByUserId(Boolean isYCAdmin, int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_ADMIN_SQL_BY_USERID);) {
            statement.setBoolean(1, isYCAdmin);
            statement.setInt(2, userId);
            statement.setInt(3, orgId);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update admin column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update admin column");
        }
    }
    
    private static String UPDATE_ORG_ID_SQL_BY_USERID = "UPDATE user_org set org_id = ?  WHERE user_id = ?";

    /**
     * The WHERE clause has only user_id, so every mapping of the user is moved to orgId. For
     * example, a user in orgs 1 and 2 ends with two rows that both point at orgId, and the method
     * returns 2.
     */
    public int updateOrgIdByUserId(int orgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_ID_SQL_BY_USERID);) {
            statement.setInt(1, orgId);
            statement.setInt(2, userId);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update orgId column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update orgId column");
        }
    }
    
    private static String UPDATE_INVITATION_STATUS_SQL_BY_USERID = "UPDATE user_org set invitation_status = ?  WHERE user_id = ?";
    
    /**
     * Also keyed only on user_id, so the status changes in every org the user belongs to;
     * updateInvitationStatusByUserIdOrgId limits the change to one org.
     */
    public int updateInvitationStatusByUserId(String invitationStatus, int userId) {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USERID);) {
            statement.setString(1, invitationStatus);
            statement.setInt(2, userId);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update is_invited column");
        }
    }
    
    private static String UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID = "UPDATE user_org set invitation_status = ?  WHERE user_id = ? AND org_id = ?";
    
    /**
     * Returns how many rows were changed, which is 0 when the user has no mapping in that org.
     */
    public int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID);) {
            statement.setString(1, invitationStatus);
            statement.setInt(2, userId);
            statement.setInt(3, orgId);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update is_invited column");
        }
    }

    private static String DELETE_ALL_SQL = "DELETE FROM user_org";

    /**
     * DBDeleteUtil.canDelete runs before the try, so anything it throws reaches the caller
     * directly, without the log line or the generic wrapper. The DELETE has no WHERE clause and
     * empties the whole table.
     */
    public void delete() {
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all user cloud org mappings");
        }
    }
    
    private static String DELETE_BY_USER_ID_ORG_ID_SQL = "DELETE FROM user_org where user_id = ? AND org_id = ?";
    
    /**
     * The delete methods return nothing, so callers cannot tell whether any row matched; deleting
     * a pair that does not exist completes without error.
     */
    public void deleteByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_ORG_ID_SQL)) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }
    
    private static String DELETE_BY_ORG_ID_SQL = "DELETE FROM user_org where org_id = ?";
    
    /**
     * Removes every mapping of one org; this statement touches only user_org, not the org table.
     */
    public void deleteByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_ORG_ID_SQL)) {
            statement.setInt(1, orgId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete records");
        }
    }
    
    private static String DELETE_BY_USER_ID_SQL = "DELETE FROM user_org where user_id = ?";
    
    /**
     * Removes every org mapping of the user.
     */
    public void deleteByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }

    /**
     * Reads at most the first row and returns null for an empty result, so callers must check for
     * null. Unlike mapAll, it reads all five user_org columns unconditionally, so it fits only
     * queries that select them, such as the SELECT * ones; a missing column throws and ends in the
     * caller's catch.
     */
    protected static UserOrg map(ResultSet resultSet) throws Exception {
        UserOrg userOrg = null; 
        if (resultSet.next()) {
            userOrg = new UserOrg();
            userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
            userOrg.setUserId(resultSet.getInt("user_id"));
            userOrg.setOrgId(resultSet.getInt("org_id"));
            userOrg.setYCAdmin(resultSet.getBoolean("is_yc_admin"));
            userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
        }
        return userOrg; 
    }
    
    /**
     * Builds one Org from the first row only and nests a UserOrg that repeats the org id; further
     * rows are ignored, and an empty result gives null. Each column goes through a lenient getter,
     * so a column the query did not select yields 0, false or null instead of an exception.
     * user_org_id is never read, so the nested UserOrg leaves it unset.
     */
    protected static Org mapJoinedData(ResultSet resultSet) throws Exception {
    	Org org = null;
    	if(resultSet.next()) {
    		org = new Org();
    		int orgId = getOrgId(resultSet);
    		String orgName = getOrgName(resultSet);
    		int acLimit = getACLimit(resultSet);
    		int icLimit = getICLimit(resultSet);
    		int userId = getUserId(resultSet);
    		boolean isYCAdmin = getIsYCAdmin(resultSet);
    		// Null for every joined query in this class except
    		// SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL, the only one that selects this column.
    		String invitationStatus = getInvitationStatus(resultSet);
    		
    		org.setOrgId(orgId);
			org.setOrgName(orgName);
			org.setACMonthlyLimit(acLimit);
			org.setICMonthlyLimit(icLimit);
			
			UserOrg userOrg = new UserOrg();
			userOrg.setOrgId(orgId);
			userOrg.setUserId(userId);
			userOrg.setYCAdmin(isYCAdmin);
			userOrg.setInvitationStatus(invitationStatus);
			org.setUserOrg(userOrg);
    	}
    	return org;
    }
    
    /**
     * The SQL text matches SELECT_JOINED_DATA_BY_USER_ID_SQL. The difference is the mapper:
     * mapAllJoinedData returns every org of the user instead of only the first.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
      		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
      		"WHERE uo.user_id = ?";
    
    /**
     * Returns one Org per mapping of the user, in the database's order, or an empty list when
     * there are none.
     */
    public List<Org> selectAllJoinedDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapAllJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Restricts the result to orgs where the user's admin flag is 1 and the status is 'n/a' or
     * 'ACCEPTED'; rows with any other status are left out.
     */
    private static String SELECT_ORG_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
      		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
      		"WHERE uo.user_id = ? AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED') AND uo.is_yc_admin = 1";
    
    /**
     * Each returned Org carries the user's mapping with isYCAdmin true, since the query admits
     * only admin rows.
     */
    public List<Org> selectOrgDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapAllJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Uses the same status filter as SELECT_ORG_DATA_BY_USER_ID_SQL but drops the admin condition,
     * so every org where the user holds a qualifying status is returned.
     */
    private static String SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
      		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
      		"WHERE uo.user_id = ? AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED')";
    
    public List<Org> selectOrgDataByUserIdOnDashboard(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL)) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapAllJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Filters by org name instead of id, so several orgs that share a name are all included.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_ORG_NAME_SQL = "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
      		"FROM org o " +
    		"INNER JOIN user_org uo ON o.org_id = uo.org_id " +
      		"WHERE o.org_name = ?";
    
    /**
     * Each member row becomes a separate Org object, so an org with four members appears four
     * times, each with a different nested UserOrg; the list is not merged by org id.
     */
    public List<Org> selectAllJoinedDataByOrgName(String orgName) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_ORG_NAME_SQL)) {
            statement.setString(1, orgName);
            ResultSet resultSet = statement.executeQuery();
            return mapAllJoinedData(resultSet); 
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e)); 
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }
    
    /**
     * Applies the same per-row mapping as mapJoinedData to every row. Because it is public and
     * static, any ResultSet with these column names can use it, and columns a query omits fall
     * back through the lenient getters.
     */
    public static List<Org> mapAllJoinedData(ResultSet resultSet) throws Exception {
        List<Org> orgs = new ArrayList<>();
        while (resultSet.next()) {

            Org org = new Org();
            int orgId = getOrgId(resultSet);
            String orgName = getOrgName(resultSet);
            int acLimit = getACLimit(resultSet);
            int icLimit = getICLimit(resultSet);
            int userId = getUserId(resultSet);
            boolean isYCAdmin = getIsYCAdmin(resultSet);
            String invitationStatus = getInvitationStatus(resultSet);
            
            org.setOrgId(orgId);
			org.setOrgName(orgName);
			org.setACMonthlyLimit(acLimit);
			org.setICMonthlyLimit(icLimit);
			
			UserOrg userOrg = new UserOrg();
			userOrg.setOrgId(orgId);
			userOrg.setUserId(userId);
			userOrg.setYCAdmin(isYCAdmin);
			userOrg.setInvitationStatus(invitationStatus);
			org.setUserOrg(userOrg);

            orgs.add(org);
        }
        return orgs;
    }
    
    /**
     * Walks the metadata columns 1 through getColumnCount and compares each getColumnName with the
     * given name, ignoring case, so "ORG_ID" matches "org_id". It checks only that a column is
     * present, never its value, and returns false for a result with no columns.
     */
    public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int numCol = meta.getColumnCount();
        for (int i = 1; i <= numCol; i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns every row into a UserOrg and sets only the fields whose columns appear in the result.
     * This lets one mapper serve the SELECT * queries and the user/org joins with narrower column
     * lists. Fields whose columns are absent keep whatever UserOrg starts with. Column presence is
     * checked on each row by a metadata scan, nine scans per row.
     */
    public static List<UserOrg> mapAll(ResultSet resultSet) throws Exception {
        List<UserOrg> userOrgs = new ArrayList<>();
        
        while (resultSet.next()) {

        	UserOrg userOrg = new UserOrg();
        	
        	if(doesColumnExist("user_org_id", resultSet)) {
        		userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
        	}
        	
        	if(doesColumnExist("user_id", resultSet)) {
        		userOrg.setUserId(resultSet.getInt("user_id"));
        	}
        	
        	if(doesColumnExist("org_id", resultSet)) {
        		userOrg.setOrgId(resultSet.getInt("org_id"));
        	}
        	
        	// is_yc_admin is the one column selected by every query that uses mapAll, so this
        	// field is always filled for them.
        	if(doesColumnExist("is_yc_admin", resultSet)) {
        		userOrg.setYCAdmin(resultSet.getBoolean("is_yc_admin"));
        	}
        	
        	if(doesColumnExist("invitation_status", resultSet)) {
        		userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
        	}
        	
        	// name, email and is_verified come only from the joins with the user table; the SELECT
        	// * queries over user_org lack them.
        	if(doesColumnExist("name", resultSet)) {
        		userOrg.setName(resultSet.getString("name"));
        	}
        	
        	if(doesColumnExist("email", resultSet)) {
        		userOrg.setEmail(resultSet.getString("email"));
        	}
        	
        	if(doesColumnExist("is_verified", resultSet)) {
        		userOrg.setVerified(resultSet.getBoolean("is_verified"));
        	}
        	
        	// Among the queries that use mapAll, only SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL
        	// selects org_name, and its LEFT JOIN can make the value NULL.
        	if(doesColumnExist("org_name", resultSet)) {
            	userOrg.setOrgName(resultSet.getString("org_name"));
            }

            userOrgs.add(userOrg);
        }
        return userOrgs;
    }
    
    /**
     * This getter and the ones below catch any exception, a missing column included, and return 0,
     * false or null; that is what lets the joined mappers serve queries with different column
     * lists. Under JDBC, getInt also returns 0 for SQL NULL, so a 0 cannot distinguish a missing
     * column, a NULL and a stored 0.
     */
    private static int getUserId(ResultSet resultSet) {
        try {
            return resultSet.getInt("user_id");
        }catch(Exception e){
        	return 0;
        }
    }
    
    /**
     * getBoolean returns false for SQL NULL as well as for a missing column, so false here does
     * not prove the stored flag is false.
     */
    private static boolean getIsYCAdmin(ResultSet resultSet) {
        try {
            return resultSet.getBoolean("is_yc_admin");
        }catch(Exception e){
        	return false;
        }
    }
    
    /**
     * A null result means either that the column was not selected or that it holds NULL.
     */
    private static String getInvitationStatus(ResultSet resultSet) {
        try {
            return resultSet.getString("invitation_status");
        }catch(Exception e){
        	return null;
        }
    }
    
    private static int getOrgId(ResultSet resultSet) {
        try {
            return resultSet.getInt("org_id");
        }catch(Exception e){
        	return 0;
        }
    }
    
    private static String getOrgName(ResultSet resultSet) {
        try {
            return resultSet.getString("org_name");
        }catch(Exception e){
        	return null;
        }
    }
    
    /**
     * A monthly limit of 0 may mean a stored 0, a NULL, or a column the query did not select;
     * every org-joined query here does select both limits.
     */
    private static int getACLimit(ResultSet resultSet) {
        try {
            return resultSet.getInt("ac_monthly_limit");
        }catch(Exception e){
        	return 0;
        }
    }
    
    private static int getICLimit(ResultSet resultSet) {
        try {
            return resultSet.getInt("ic_monthly_limit");
        }catch(Exception e){
        	return 0;
        }
    }

}
