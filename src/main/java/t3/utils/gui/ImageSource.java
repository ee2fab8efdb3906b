package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** Images from the class path, loaded once each. */
public final class ImageSource {
  private static final Map<String, Image> IMAGES = new HashMap<>();

  private ImageSource() {
  }

  /** The image at that class-path path, or null when there is none. */
  public static Image getImage(String path) {
    return IMAGES.computeIfAbsent(path, p -> {
      try (InputStream in = ImageSource.class.getResourceAsStream(p)) {
        return in == null ? null : new Image(Display.getDefault(), in);
      } catch (IOException e) {
        return null;
      }
    });
  }
}
