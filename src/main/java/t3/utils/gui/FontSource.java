package t3.utils.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

import t3.utils.properties.AppProperties;

/** The program's fonts. */
public final class FontSource {
  private FontSource() {
  }

  /** Sets JFace's text font, the one editors use, from the "font.fixed" property (name,height). */
  public static void initFromProperties() {
    String font = AppProperties.INSTANCE.getFixedFont();
    if (font == null || !font.contains(","))
      return;
    String[] parts = font.split(",", 2);
    try {
      JFaceResources.getFontRegistry().put(JFaceResources.TEXT_FONT, new FontData[] {
        new FontData(parts[0].trim(), Integer.parseInt(parts[1].trim()), SWT.NORMAL) });
    } catch (NumberFormatException e) {
      // A bad height leaves the system's font.
    }
  }
}
