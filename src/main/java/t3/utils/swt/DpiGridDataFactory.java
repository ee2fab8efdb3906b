/*
 * Wraps a JFace GridDataFactory and passes each setting through to it. Hints and indents, given in
 * logical pixels, are scaled to this display's pixels through SwtUtils on the way in, while
 * alignment, grab and span pass through unchanged. Each call mutates the one wrapped factory and
 * returns this, so calls chain and create builds the GridData from all the settings made so far.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.layout.GridData;

/** GridDataFactory with its sizes given in logical pixels. */
public final class DpiGridDataFactory {
  private final GridDataFactory factory;

  private DpiGridDataFactory(GridDataFactory factory) {
    this.factory = factory;
  }

  public static DpiGridDataFactory swtDefaults() {
    return new DpiGridDataFactory(GridDataFactory.swtDefaults());
  }

  public static DpiGridDataFactory fillDefaults() {
    return new DpiGridDataFactory(GridDataFactory.fillDefaults());
  }

  public DpiGridDataFactory align(int h, int v) {
    factory.align(h, v);
    return this;
  }

  public DpiGridDataFactory grab(boolean h, boolean v) {
    factory.grab(h, v);
    return this;
  }

  public DpiGridDataFactory span(int h, int v) {
    factory.span(h, v);
    return this;
  }

  /** -1 (SWT.DEFAULT) keeps the computed size. */
  public DpiGridDataFactory hint(int x, int y) {
    factory.hint(x < 0 ? x : SwtUtils.logical2PhysicalX(x), y < 0 ? y : SwtUtils.logical2PhysicalY(y));
    return this;
  }

  public DpiGridDataFactory indent(int x, int y) {
    // Unlike hint, indent scales negative values too.
    factory.indent(SwtUtils.logical2PhysicalX(x), SwtUtils.logical2PhysicalY(y));
    return this;
  }

  public GridData create() {
    return factory.create();
  }
}
