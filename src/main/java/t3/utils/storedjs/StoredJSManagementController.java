package t3.utils.storedjs;

/** Manages a database's stored JavaScript functions. */
public interface StoredJSManagementController {
}
