package t3.utils.schemascanner;

/** Analyses the schema of a collection's documents. */
public interface SchemaScanner {
}
