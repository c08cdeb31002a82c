/*
 * Runs the DAO from the command line. args[0] is the org id and each later argument is a user id
 * that gets one mapping with status n/a. The org's mappings are then printed one per line.
 */
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.UserOrg;

/**
 * Maps the first user id given as the org's admin and the rest as members, then prints the org's
 * mappings. Usage: UserOrgExample orgId userId [userId ...]
 */
public class UserOrgExample {

    public static void main(String[] args) {
        int orgId = Integer.parseInt(args[0]);
        UserOrgDAO dao = new UserOrgDAO();
        for (int i = 1; i < args.length; i++) {
            // Only i == 1 sets the admin flag, so args 5 7 8 make user 7 the admin and user 8 a
            // plain member of org 5.
            dao.insert(Integer.parseInt(args[i]), orgId, i == 1, "n/a");
        }
        for (UserOrg userOrg : dao.selectByOrgId(orgId)) {
            System.out.println("user " + userOrg.getUserId() + ", org " + userOrg.getOrgId()
                    + ", admin " + userOrg.isYCAdmin() + ", invitation status " + userOrg.getInvitationStatus());
        }
    }
}
