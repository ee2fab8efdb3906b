/*
 * Scales sizes on each axis by the ratio of the default display's DPI to a 96 DPI base, rounding
 * to the nearest pixel.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Display;

public final class SwtUtils {
  private static final int BASE_DPI = 96;

  private SwtUtils() {
  }

  /** Logical pixels (at 96 DPI) to this display's pixels. */
  public static int logical2PhysicalX(int x) {
    int dpi = Display.getDefault().getDPI().x;
    // For example, 10 at 144 DPI gives 15.
    return Math.round(x * (float) dpi / BASE_DPI);
  }

  public static int logical2PhysicalY(int y) {
    int dpi = Display.getDefault().getDPI().y;
    return Math.round(y * (float) dpi / BASE_DPI);
  }
}
