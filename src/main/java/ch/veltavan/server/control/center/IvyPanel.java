/*
 * A panel whose enabled state cascades: enabling or disabling it also sets the same state on every
 * component inside it, descending recursively through each nested container.
 */
package ch.veltavan.server.control.center;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

public class IvyPanel
        extends JPanel
{

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    setEnabled(enabled, this);
  }

  private void setEnabled(boolean enabled, Container cont)
  {
    Component[] comps = cont.getComponents();
    for (int index = 0; index < comps.length; index++)
    {
      comps[index].setEnabled(enabled);
      if (comps[index] instanceof Container)
      {
        setEnabled(enabled, (Container) comps[index]);
      }

    }

  }

}
