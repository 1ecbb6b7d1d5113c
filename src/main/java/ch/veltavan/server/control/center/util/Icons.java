package ch.veltavan.server.control.center.util;

import java.net.URL;

import javax.swing.ImageIcon;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Helper to load icons of the server control center bundle.
 */
public interface Icons
{
  /**
   * Returns the icon with a given name.
   * @param iconPath the icon path relative to the bundle's icons folder
   * @return the icon.
   * @throws IllegalArgumentException if the bundle or the icon wasn't found
   */
  @SuppressWarnings("nls")
  public static ImageIcon getIcon(String iconPath)
  {
    String pluginId = "ch.veltavan.ivy.server.control.center";
    Bundle bundle = Platform.getBundle(pluginId);
    if (bundle == null)
    {
      throw new IllegalArgumentException(
          "Could not load bundle " + pluginId + " of image " + iconPath);
    }
    // Entries are looked up in the bundle itself under icons, without searching fragments or the
    // class path.
    URL entry = bundle.getEntry("icons/" + iconPath);
    if (entry == null)
    {
      throw new IllegalArgumentException(
          "Could not find image " + iconPath + " in bundle " + pluginId);
    }
    return new ImageIcon(entry);
  }
}
