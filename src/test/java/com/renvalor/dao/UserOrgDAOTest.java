/*
 * Integration tests for UserOrgDAO against a live database. schema.sql runs once before all tests.
 * Before each test every table is truncated and the same fixture is inserted, so tests don't
 * depend on each other or on their order. Results are mostly compared as sets of short strings
 * built by describe and describeMembers, so row order counts only where a List is compared. The
 * tests are grouped by area: inserts, raw selects, joined org and member selects, admin lookups,
 * updates and deletes.
 */
package com.renvalor.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.JDBCConnector;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs UserOrgDAO against the MariaDB named in the shipped db.properties. Fixture: Ann (1) admin
 * of Acme (1), ACCEPTED, and member of Beta (2), n/a, updated later; Bob (2) invited to Acme; Cid
 * (3) admin of Beta, n/a, owner of the api key "key-cid".
 */
public class UserOrgDAOTest {

    /**
     * Explicit ids let the fixture and the assertions refer to users and orgs by fixed numbers.
     * insertRow binds the values in the order of these column lists.
     */
    private static final String INSERT_USER_SQL = "INSERT INTO user (user_id, name, email, is_verified) VALUES (?, ?, ?, ?)";
    private static final String INSERT_ORG_SQL = "INSERT INTO org (org_id, org_name, ac_monthly_limit, ic_monthly_limit) VALUES (?, ?, ?, ?)";
    /**
     * last_updated is set explicitly so the latest-mapping query has a fixed answer: user 1's
     * org-2 row is the newer one.
     */
    private static final String INSERT_USER_ORG_SQL = "INSERT INTO user_org (user_id, org_id, is_yc_admin, invitation_status, last_updated) VALUES (?, ?, ?, ?, ?)";
    private static final String INSERT_API_ACCESS_SQL = "INSERT INTO api_access (user_id, api_key) VALUES (?, ?)";

    /**
     * JUnit makes a new test instance per test method by default, so each test gets its own DAO.
     * All shared state lives in the database.
     */
    private final UserOrgDAO dao = new UserOrgDAO();

    @BeforeAll
    static void createSchema() throws Exception {
        // The schema text is split on every ';', so schema.sql may use ';' only as a statement
        // separator.
        String schema;
        try (InputStream in = UserOrgDAOTest.class.getClassLoader().getResourceAsStream("schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection cxn = JDBCConnector.getConnection(); Statement statement = cxn.createStatement()) {
            for (String sql : schema.split(";")) {
                // Skips the blank piece after the final ';' and any empty gaps between statements.
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    @BeforeEach
    void loadFixture() throws Exception {
        try (Connection cxn = JDBCConnector.getConnection(); Statement statement = cxn.createStatement()) {
            // Truncating all four tables before inserting means every test sees exactly the rows
            // below and nothing left over from an earlier test.
            for (String table : new String[] {"user_org", "user", "org", "api_access"}) {
                statement.execute("TRUNCATE TABLE " + table);
            }
            // Users 1 and 3 are verified and user 2 is not. describeMembers reports this flag.
            insertRow(cxn, INSERT_USER_SQL, 1, "Ann", "ann@example.com", true);
            insertRow(cxn, INSERT_USER_SQL, 2, "Bob", "bob@example.com", false);
            insertRow(cxn, INSERT_USER_SQL, 3, "Cid", "cid@example.com", true);
            // The two orgs have different limits, so a test can tell which org's limits came back.
            insertRow(cxn, INSERT_ORG_SQL, 1, "Acme", 100, 10);
            insertRow(cxn, INSERT_ORG_SQL, 2, "Beta", 200, 20);
            // Four mappings: user 1 is ACCEPTED admin of org 1, user 2 is INVITED to org 1, user 1
            // is a member of org 2, and user 3 is admin of org 2. Both org-2 rows have status n/a.
            insertRow(cxn, INSERT_USER_ORG_SQL, 1, 1, true, "ACCEPTED", "2026-01-01 00:00:00");
            insertRow(cxn, INSERT_USER_ORG_SQL, 2, 1, false, "INVITED", "2026-01-02 00:00:00");
            insertRow(cxn, INSERT_USER_ORG_SQL, 1, 2, false, "n/a", "2026-02-01 00:00:00");
            insertRow(cxn, INSERT_USER_ORG_SQL, 3, 2, true, "n/a", "2026-01-03 00:00:00");
            // Only user 3 has an api key, so key lookups can only resolve to user 3's org.
            insertRow(cxn, INSERT_API_ACCESS_SQL, 3, "key-cid");
        }
    }

    /**
     * Binds each value by position with setObject; JDBC parameters start at 1, hence i + 1. The
     * number of values must equal the number of placeholders.
     */
    private static void insertRow(Connection cxn, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = cxn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    /**
     * Encodes a mapping as userId@orgId:admin:status, for example "1@1:true:ACCEPTED". Collecting
     * into a Set ignores order and would merge identical rows.
     */
    private static Set<String> describe(List<UserOrg> userOrgs) {
        return userOrgs.stream()
                .map(u -> u.getUserId() + "@" + u.getOrgId() + ":" + u.isYCAdmin() + ":" + u.getInvitationStatus())
                .collect(Collectors.toSet());
    }

    /**
     * Encodes name<email>:verified:admin for the joined member queries, which fill fields from the
     * user table.
     */
    private static Set<String> describeMembers(List<UserOrg> userOrgs) {
        return userOrgs.stream()
                .map(u -> u.getName() + "<" + u.getEmail() + ">:" + u.isVerified() + ":" + u.isYCAdmin())
                .collect(Collectors.toSet());
    }

    // Job 1
    @Test
    void insertAddsAMapping() {
        // isYCAdmin is never set, so it stays at the boolean default false. That is why the
        // expected entry is "3@1:false:INVITED".
        UserOrg userOrg = new UserOrg();
        userOrg.setUserId(3);
        userOrg.setOrgId(1);
        userOrg.setInvitationStatus("INVITED");
        dao.insert(userOrg);

        assertEquals(Set.of("1@1:true:ACCEPTED", "2@1:false:INVITED", "3@1:false:INVITED"), describe(dao.selectByOrgId(1)));
    }

    @Test
    void insertRefusesAZeroUserOrOrgIdAndWritesNothing() {
        // Each pair puts a zero in one position: user 0 with org 1, then user 3 with org 0.
        for (int[] ids : new int[][] {{0, 1}, {3, 0}}) {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> dao.insert(ids[0], ids[1], true, "n/a"));
            assertEquals("Sorry, couldn't insert the user cloud org mapping data", e.getMessage());
        }
        // Four is the fixture's mapping count, so neither refused insert left a row behind.
        assertEquals(4, dao.selectAll().size());
    }

    // Job 2
    @Test
    void selectsRawMappings() {
        assertEquals(Set.of("1@1:true:ACCEPTED", "1@2:false:n/a"), describe(dao.selectByUserId(1)));
        assertEquals(Set.of("1@2:false:n/a", "3@2:true:n/a"), describe(dao.selectByOrgId(2)));
        assertEquals(Set.of("1@1:true:ACCEPTED", "2@1:false:INVITED", "1@2:false:n/a", "3@2:true:n/a"),
                describe(dao.selectAll()));
    }

    // Job 3
    @Test
    void selectsAUsersOrgWithItsLimits() {
        // User 3's only mapping is to org 2, so org 2's limits of 200 and 20 are expected, with
        // user 3's own mapping attached.
        Org org = dao.selectJoinedDataByUserId(3);
        assertEquals(2, org.getOrgId());
        assertEquals("Beta", org.getOrgName());
        assertEquals(200, org.getACMonthlyLimit());
        assertEquals(20, org.getICMonthlyLimit());
        assertEquals(3, org.getUserOrg().getUserId());
        assertTrue(org.getUserOrg().isYCAdmin());

        Org invited = dao.selectJoinedDataByUserIdOrgId(2, 1);
        assertEquals("Acme", invited.getOrgName());
        assertEquals("INVITED", invited.getUserOrg().getInvitationStatus());

        // An unknown user, and user 3 with org 1 where it has no mapping, are both expected to
        // return null rather than throw.
        assertNull(dao.selectJoinedDataByUserId(99));
        assertNull(dao.selectJoinedDataByUserIdOrgId(3, 1));
    }

    @Test
    void selectsTheMostRecentlyUpdatedMapping() {
        // Ann's Beta mapping is the newer one though it was inserted after Acme's.
        Org org = dao.selectJoinedLatestDataByUserId(1);
        assertEquals(2, org.getOrgId());
        assertEquals(1, org.getUserOrg().getUserId());
    }

    // Job 4
    @Test
    void selectsTheOrgOfAnApiKeysOwner() {
        // key-cid belongs to user 3, whose only org is org 2.
        Org org = dao.selectJoinedDataByAPIKey("key-cid");
        assertEquals("Beta", org.getOrgName());
        assertEquals(3, org.getUserOrg().getUserId());

        assertEquals(2, dao.selectJoinedDataByAPIKeyAndOrgId("key-cid", 2).getOrgId());
    }

    @Test
    void unknownApiKeyOrAnOrgOutsideTheOwnersGivesNull() {
        assertNull(dao.selectJoinedDataByAPIKey("no-such-key"));
        // key-cid with org 1 gives null because the key's owner has no mapping to org 1.
        assertNull(dao.selectJoinedDataByAPIKeyAndOrgId("key-cid", 1));
    }

    // Job 5
    @Test
    void selectsAnOrgsMembers() {
        // The argument here is org 1, whose members are users 1 and 2. Each entry carries name,
        // email and the verified flag from the user table.
        assertEquals(Set.of("Ann<ann@example.com>:true:true", "Bob<bob@example.com>:false:false"),
                describeMembers(dao.selectJoinedDataByUser(1)));
        assertEquals(Set.of("Bob<bob@example.com>:false:false"),
                describeMembers(dao.selectJoinedDataByUserEmail(1, "bob@example.com")));
        assertEquals(Set.of("Ann<ann@example.com>:true:true"),
                describeMembers(dao.selectJoinedDataByAdminUser(1, true)));

        // This is the only ordered comparison in the group: for org 1 the test expects the INVITED
        // member before the ACCEPTED one.
        List<UserOrg> byStatus = dao.selectJoinedDataByOrgId(1);
        assertEquals(List.of("Bob:INVITED", "Ann:ACCEPTED"),
                byStatus.stream().map(u -> u.getName() + ":" + u.getInvitationStatus()).collect(Collectors.toList()));

        // User 2 in org 1 is expected to give exactly one joined row with the mapping's status.
        List<UserOrg> one = dao.selectJoinedDataByUserOrgId(2, 1);
        assertEquals(1, one.size());
        assertEquals("Bob", one.get(0).getName());
        assertEquals("INVITED", one.get(0).getInvitationStatus());
    }

    @Test
    void aNullAdminFlagIsRefused() {
        // A null admin flag is expected to surface as this IllegalStateException with the retrieve
        // message, not as a NullPointerException.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> dao.selectJoinedDataByAdminUser(1, null));
        assertEquals("Sorry, couldn't retrieve user cloud org mapping data", e.getMessage());
    }

    // Job 6
    @Test
    void selectsEveryMemberOfEveryOrgOfAUser() {
        // User 1 belongs to orgs 1 and 2, so every member of both comes back: all four fixture
        // mappings, each with user name and org name.
        Set<String> members = dao.selectJoinedDataByUserOrg(1).stream()
                .map(u -> u.getUserId() + "@" + u.getOrgId() + ":" + u.getName() + ":" + u.getOrgName())
                .collect(Collectors.toSet());
        assertEquals(Set.of("1@1:Ann:Acme", "2@1:Bob:Acme", "1@2:Ann:Beta", "3@2:Cid:Beta"), members);
    }

    @Test
    void aMemberOfAMissingOrgHasNoOrgNameAndOrgIdZero() {
        // Org 99 has no org row, so this mapping has nothing to join to on the org side.
        dao.insert(2, 99, false, "n/a");

        List<UserOrg> members = dao.selectJoinedDataByUserOrg(2).stream()
                .filter(u -> u.getOrgName() == null).collect(Collectors.toList());
        assertEquals(1, members.size());
        assertEquals("Bob", members.get(0).getName());
        // The expected org id is 0, not the 99 stored in user_org, alongside a null org name.
        assertEquals(0, members.get(0).getOrgId());
    }

    // Job 7
    @Test
    void countsAndFindsAdmins() {
        // User 1 is admin in one org (1) and non-admin in one (2), so both counts are 1.
        assertEquals(1, dao.findTotalAdminCountByUser(1, true));
        assertEquals(1, dao.findTotalAdminCountByUser(1, false));
        assertEquals(2, dao.selectByAdmin(3, true).getOrgId());
        // User 3's only mapping is an admin one, so asking for a non-admin mapping gives null.
        assertNull(dao.selectByAdmin(3, false));
        assertEquals("ACCEPTED", dao.selectByAdminForSpecificOrg(1, 1, true).getInvitationStatus());
    }

    @Test
    void adminQueriesLeaveOutOtherStatuses() {
        // User 1's only admin mapping is now PENDING. Both admin queries below are expected to
        // find nothing, while the same queries find it when it is ACCEPTED.
        dao.updateInvitationStatusByUserIdOrgId("PENDING", 1, 1);

        assertNull(dao.selectByAdminForSpecificOrg(1, 1, true));
        assertTrue(dao.selectOrgDataByUserId(1).isEmpty());
    }

    // Job 8
    @Test
    void listsAUsersOrgsEachWithItsMapping() {
        // Expected: one Org per mapping of user 1, each carrying that user's mapping.
        List<Org> all = dao.selectAllJoinedDataByUserId(1);
        assertEquals(Set.of("Acme:1", "Beta:1"),
                all.stream().map(o -> o.getOrgName() + ":" + o.getUserOrg().getUserId()).collect(Collectors.toSet()));

        // Only the org-1 mapping is an admin one, so a single Org is expected.
        List<Org> admin = dao.selectOrgDataByUserId(1);
        assertEquals(1, admin.size());
        assertEquals(1, admin.get(0).getOrgId());
        assertTrue(admin.get(0).getUserOrg().isYCAdmin());

        assertEquals(2, dao.selectOrgDataByUserIdOnDashboard(1).size());
        // User 2's only mapping is an INVITED one, and the dashboard query is expected to return
        // nothing for it.
        assertTrue(dao.selectOrgDataByUserIdOnDashboard(2).isEmpty());

        // Looked up by org name, each Org carries one member's mapping: users 1 and 2 of org 1.
        Set<String> members = dao.selectAllJoinedDataByOrgName("Acme").stream()
                .map(o -> o.getOrgId() + ":" + o.getUserOrg().getUserId() + ":" + o.getUserOrg().isYCAdmin())
                .collect(Collectors.toSet());
        assertEquals(Set.of("1:1:true", "1:2:false"), members);
    }

    // Job 9
    @Test
    void updatesReturnTheRowsChanged() {
        // Arguments are flag, user id, org id. User 2 has an org-1 mapping so one row changes;
        // user 3 has none so zero change.
        assertEquals(1, dao.updateAdminByUserId(true, 2, 1));
        assertEquals(0, dao.updateAdminByUserId(true, 3, 1));
        assertEquals(1, dao.updateInvitationStatusByUserIdOrgId("ACCEPTED", 2, 1));
        assertEquals(1, dao.updateOrgIdByUserId(2, 2));
        // The three updates add up on user 2's single row: admin set, status ACCEPTED and org
        // moved to 2.
        assertEquals(Set.of("2@2:true:ACCEPTED"), describe(dao.selectByUserId(2)));

        // User 1 has two mappings, so a status update by user id changes 2 rows.
        assertEquals(2, dao.updateInvitationStatusByUserId("DECLINED", 1));
        assertEquals(Set.of("1@1:true:DECLINED", "1@2:false:DECLINED"), describe(dao.selectByUserId(1)));
    }

    // Job 10
    @Test
    void deletesMappings() {
        dao.deleteByUserIdOrgId(1, 1);
        assertEquals(Set.of("1@2:false:n/a"), describe(dao.selectByUserId(1)));

        // Deleting org 2 removes the mappings of users 1 and 3 there, leaving only user 2's org-1
        // row.
        dao.deleteByOrgId(2);
        assertEquals(Set.of("2@1:false:INVITED"), describe(dao.selectAll()));

        // After this the table is empty, because user 2's row was the last one left.
        dao.deleteByUserId(2);
        assertTrue(dao.selectAll().isEmpty());
    }

    // Job 11
    @Test
    void deleteWipesEveryMappingOnlyWhenAllowed() {
        // Without the property the wipe is refused, and all four fixture rows remain.
        assertThrows(IllegalStateException.class, () -> dao.delete());
        assertEquals(4, dao.selectAll().size());

        // Setting the property at runtime is enough, because the gate reads it on each call.
        System.setProperty("db.delete.allowed", "true");
        try {
            dao.delete();
        } finally {
            // Cleared in finally so the permission can't carry over to later tests in the same
            // JVM, even if delete throws.
            System.clearProperty("db.delete.allowed");
        }
        assertTrue(dao.selectAll().isEmpty());
    }
}
