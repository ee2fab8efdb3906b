/*
 * Makes brightened SWT colors and caches one Color per resulting RGB in a static map, so repeated
 * requests for the same shade reuse one instance.
 */
package t3.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class ColorSource {
  private static final Map<RGB, Color> COLORS = new HashMap<>();

  private ColorSource() {
  }

  /** The color moved toward white by factor (0 keeps it, 1 gives white). */
  public static Color brighter(Color color, float factor) {
    RGB rgb = color.getRGB();
    // Each channel moves factor of the way to 255: red 100 with factor 0.5 gives 100 + round(155 ×
    // 0.5) = 178.
    RGB bright = new RGB(rgb.red + Math.round((255 - rgb.red) * factor),
      rgb.green + Math.round((255 - rgb.green) * factor),
      rgb.blue + Math.round((255 - rgb.blue) * factor));
    return COLORS.computeIfAbsent(bright, c -> new Color(Display.getDefault(), c));
  }
}
