/*
 * Declares a StoredJSManagementController implementation that adds no members of its own.
 */
package t3.utils.storedjs;

public class MongoStoredJSManagementController implements StoredJSManagementController {
}
