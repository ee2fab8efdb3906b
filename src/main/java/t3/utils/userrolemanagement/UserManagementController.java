package t3.utils.userrolemanagement;

/** Manages a server's users and roles. */
public interface UserManagementController {
}
