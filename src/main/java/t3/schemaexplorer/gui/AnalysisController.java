package t3.schemaexplorer.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The schema analysis; it keeps the toolbar items it enables and disables. */
public abstract class AnalysisController {
  protected final List<Consumer<Boolean>> toolbarEnablers = new ArrayList<>();

  public void addToolbarEnabler(Consumer<Boolean> enabler) {
    toolbarEnablers.add(enabler);
  }
}
