package ch.veltavan.server.control.center.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for placing windows, GridBagLayout placement and label mnemonics.
 */
public class AWTUtil
{
  public static final char NO_MNEMONIC = (char)0;

  /**
   * Center the given window on the screen.
   * 
   * @param w
   * @see #centerOn
   */
  public static void center(Window w)
  {
    Rectangle r = w.getBounds();
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    // Clamped at 0 so a window larger than the screen keeps its top left corner visible; e.g. a
    // width of 2000 on a 1920 screen gives -40, which becomes 0.
    int x = (screenDim.width - r.width) / 2;
    x = Math.max(0, x);
    int y = (screenDim.height - r.height) / 2;
    y = Math.max(0, y);
    w.setLocation(x, y);
  }

  /**
   * When the 'window' has a parent, this parent is passed relativ location to
   * the GUI object. Otherwise the location is passed to 'center'.
   * 
   * @param window
   * @param parent
   * @see #center
   */
  public static void centerOn(Window window, Container parent)
  {
    if (parent != null)
    {
      window.setLocationRelativeTo(parent);
    }
    else
    {
      center(window);
    }
  }

  /**
   * Use an GridBagLayout, then this tool can be used the constrain the
   * components to the container.
   * 
   * @param container
   * @param component
   * @param gridX
   * @param gridY
   * @param gridW
   * @param gridH
   * @param fill
   * @param anchor
   * @param wX
   * @param wY
   * @param top
   * @param left
   * @param bottom
   * @param right
   */
  public static void constrain(Container container, Component component, int gridX, int gridY, int gridW, int gridH, int fill, int anchor,
      double wX, double wY, int top, int left, int bottom, int right)
  {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = gridX;
    c.gridy = gridY;
    c.gridwidth = gridW;
    c.gridheight = gridH;
    c.fill = fill;
    c.anchor = anchor;
    c.weightx = wX;
    c.weighty = wY;
    // Insets are set only when at least one margin is nonzero; otherwise GridBagConstraints keeps
    // its default zero insets.
    if (top + bottom + right + left > 0)
    {
      c.insets = new Insets(top, left, bottom, right);
    }
    ((GridBagLayout) container.getLayout()).setConstraints(component, c);
    container.add(component);
  }

  /**
   * Walks up the parent hierarchy to the root component.
   * 
   * @param c
   * @return the root component if it is a JFrame, otherwise null
   */
  public static JFrame getTopLevelJParent(Component c)
  {
    // Stops at the outermost ancestor; a JFrame nested inside another container is not returned.
    while (c.getParent() != null)
    {
      c = c.getParent();
    }
    if (c instanceof JFrame)
    {
      return (JFrame) c;
    }
    return null;
  }

  /**
   * Get the top level parent of a given component. E.g. when
   * popping up a dialog or window this is the associated frame
   * 
   * @param comp
   *          the component to get the top level parent from
   */
  public static Window getTopLevelWindow(Component comp)
  {
    // Returns the nearest Frame or Dialog, so a component inside a dialog gives the dialog rather
    // than its owner frame.
    while (comp != null)
    {
      if (comp instanceof Frame)
      {
        return (Frame) comp;
      }
      if (comp instanceof Dialog)
      {
        return (Dialog) comp;
      }
      comp = comp.getParent();
    }
    return null;
  }

  /**
   * Get the mnemonic out of a label with an mnemonic
   */
  public static char getMnemonic(String name)
  {
    int idx = name.indexOf('&');
    // A trailing '&' has no following character and counts as no mnemonic; e.g. "&Save" gives 'S',
    // while "Save&" gives NO_MNEMONIC.
    if ((idx >= 0) && (idx < name.length() - 1))
    {
      return name.charAt(idx + 1);
    }
    return NO_MNEMONIC;
  }

  /**
   * Remove all mnemonics from a label
   */
  public static String getWithoutMnemonic(String name)
  {
    // Removes every '&', not just the one getMnemonic uses, so "A&&B" becomes "AB".
    return StringUtils.remove(name, '&');
  }
}
