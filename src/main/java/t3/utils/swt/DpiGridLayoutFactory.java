/*
 * Wraps a JFace GridLayoutFactory so that margins and spacing can be given in logical pixels. Each
 * size is scaled to this display's pixels through SwtUtils on the way in, while the column count
 * and equal width pass straight through. Setters mutate the one wrapped factory and return this
 * for chaining, and create builds a GridLayout from everything set so far.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/** GridLayoutFactory with its sizes given in logical pixels. */
public final class DpiGridLayoutFactory {
  private final GridLayoutFactory factory;

  private DpiGridLayoutFactory(GridLayoutFactory factory) {
    this.factory = factory;
  }

  public static DpiGridLayoutFactory swtDefaults() {
    return new DpiGridLayoutFactory(GridLayoutFactory.swtDefaults());
  }

  public static DpiGridLayoutFactory fillDefaults() {
    return new DpiGridLayoutFactory(GridLayoutFactory.fillDefaults());
  }

  public DpiGridLayoutFactory numColumns(int numColumns) {
    factory.numColumns(numColumns);
    return this;
  }

  public DpiGridLayoutFactory equalWidth(boolean equal) {
    factory.equalWidth(equal);
    return this;
  }

  public DpiGridLayoutFactory margins(int width, int height) {
    factory.margins(SwtUtils.logical2PhysicalX(width), SwtUtils.logical2PhysicalY(height));
    return this;
  }

  public DpiGridLayoutFactory extendedMargins(int left, int right, int top, int bottom) {
    // Left and right scale by the horizontal DPI, and top and bottom by the vertical.
    factory.extendedMargins(SwtUtils.logical2PhysicalX(left), SwtUtils.logical2PhysicalX(right),
      SwtUtils.logical2PhysicalY(top), SwtUtils.logical2PhysicalY(bottom));
    return this;
  }

  public DpiGridLayoutFactory spacing(int h, int v) {
    factory.spacing(SwtUtils.logical2PhysicalX(h), SwtUtils.logical2PhysicalY(v));
    return this;
  }

  public GridLayout create() {
    return factory.create();
  }
}
