/*
 * Declares a UserManagementController implementation that adds no members of its own.
 */
package t3.utils.userrolemanagement;

public class UserManagementControllerMongoDB_2_6 implements UserManagementController {
}
