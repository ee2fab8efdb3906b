/*
 * Declares a SchemaScanner implementation that adds no members of its own.
 */
package t3.utils.mongodb.schemascanner;

import t3.utils.schemascanner.SchemaScanner;

public class SchemaScannerMongoDB implements SchemaScanner {
}
