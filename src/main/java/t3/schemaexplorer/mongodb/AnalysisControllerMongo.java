/*
 * Schema analysis for MongoDB; it only keeps the connection manager it is given, besides the
 * inherited toolbar enablers.
 */
package t3.schemaexplorer.mongodb;

import t3.schemaexplorer.gui.AnalysisController;
import t3.utils.connman.ConnectionManager;

public class AnalysisControllerMongo extends AnalysisController {
  private final ConnectionManager connectionManager;

  public AnalysisControllerMongo(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }
}
