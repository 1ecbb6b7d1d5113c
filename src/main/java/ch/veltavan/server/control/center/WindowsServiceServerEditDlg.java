/*
 * Dialog for creating or editing a WindowsServiceServer, extending the base server dialog with an
 * editable combo of available services and a service binary path field with a browse button.
 * createGui lays everything out on one GridBagLayout, and updateGui fills the fields from the
 * server. ok builds a new server or updates the existing one, copies the chosen service name into
 * the base name combo, then defers to the base class.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.server.control.center.util.AWTUtil;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class WindowsServiceServerEditDlg extends ServerEditDlg
{
  private static final long serialVersionUID = 1L;

  private JTextField tfServiceBinary;

  private JComboBox<String> cbServiceNames;

  /**
   * For create new
   * 
   * @param parent
   */
  public WindowsServiceServerEditDlg(Frame parent)
  {
    super(parent);
  }

  /**
   * For edit
   * 
   * @param parent
   * @param server
   */
  public WindowsServiceServerEditDlg(Frame parent, WindowsServiceServer server)
  {
    super(parent, server);
  }

  @Override
  protected void createGui()
  {
    Container cont = getContentPane();
    // AWTUtil.constrain casts the container's layout to GridBagLayout, so the layout must be set
    // before any constrain call.
    cont.setLayout(new GridBagLayout());

    super.createGui();

    AWTUtil.constrain(cont, lServerName, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 10,10,0,0);

    cbServiceNames = new JComboBox<String>();
    cbServiceNames.setEditable(true);
    // The service list is read once, when the dialog is built.
    cbServiceNames.setModel(
            new DefaultComboBoxModel<String>(WindowsServiceServer.getAvailableServices().toArray(new String[0])));
    // The combo spans columns 1 and 2, so it lines up with the binary field plus browse button in
    // row 2.
    AWTUtil.constrain(cont, cbServiceNames, 1, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 10,10,0,10);

    JLabel label = new JLabel("Service binary");
    AWTUtil.constrain(cont, label, 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 10,10,0,0);
    tfServiceBinary = new JTextField();
    AWTUtil.constrain(cont, tfServiceBinary, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 10,10,0,0);
    JButton btBrowse = new JButton("...");
    btBrowse.addActionListener(e -> browse());
    AWTUtil.constrain(cont, btBrowse, 2, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 10,10,0,10);

    AWTUtil.constrain(cont, lDescription, 0, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0, 10,10,0,0);

    AWTUtil.constrain(cont, spDescription, 1, 3, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 10,10,0,10);

    AWTUtil.constrain(cont, buttonBox, 0, 4, 3, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 10,10,10,10);
  }

  @Override
  protected void updateGui()
  {
    super.updateGui();
    tfServiceBinary.setText(((WindowsServiceServer) server).getIvyServiceBinary());
    // The service combo shows the same name that the base dialog selected.
    cbServiceNames.setSelectedItem(cbServerName.getSelectedItem().toString());
  }

  @Override
  protected void ok()
  {
    if (server == null)
    {
      // A new server takes its name, binary and description from the fields. For an existing
      // server, only the binary is written back here.
      server = new WindowsServiceServer((String) cbServiceNames.getSelectedItem(), tfServiceBinary.getText(), taDescription.getText());
    }
    else
    {
      ((WindowsServiceServer) server).setIvyServiceBinary(tfServiceBinary.getText());
    }
    // The base ok reads cbServerName, so it must hold the chosen service before super.ok runs.
    cbServerName.setSelectedItem(cbServiceNames.getSelectedItem());
    super.ok();
  }

  private void browse()
  {
    // The chooser opens at the current path in the field.
    JFileChooser fileChooser = new JFileChooser(new File(tfServiceBinary.getText()));
    // A cancelled chooser leaves the field unchanged, even with a file highlighted.
    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      tfServiceBinary.setText(getRelativeOrAbsolutePath(fileChooser.getSelectedFile()));
    }
  }
}
