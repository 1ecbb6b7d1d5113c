/*
 * Provides a Swing dialog for creating or editing a server entry that runs as a Windows cluster
 * resource, on top of the shared server edit dialog. createGui first calls the inherited setup,
 * then lays the inherited components and its own resource combo, program field and browse button
 * on a grid. On OK it builds a new WindowsClusterResourceServer when none is being edited, copies
 * the chosen name into the inherited name combo, and hands over to the inherited OK handling.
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

/**
 * Maintain a cluster resource server.
 */
public class WindowsClusterResourceEditDlg extends ServerEditDlg
{
  private static final long serialVersionUID = 1L;
  private JComboBox<String> cbResourceNames;
  private JLabel lConfigurationProgram;
  private JTextField tfConfigurationProgram;
  private JButton btBrowse;

  /**
   * Create the dialog
   */
  public WindowsClusterResourceEditDlg(Frame frame)
  {
    super(frame);
  }

  /**
   * Edit this server
   */
  public WindowsClusterResourceEditDlg(Frame frame, Server _server)
  {
    super(frame, _server);
  }

  /**
   * Create GUI components
   */
  @Override
  protected void createGui()
  {
    // Get Panel
    Container cont = getContentPane();
    // The inherited components placed below with AWTUtil.constrain rely on this grid layout being
    // set on the content pane.
    cont.setLayout(new GridBagLayout());
    super.createGui();

    // resource servers
    AWTUtil.constrain(cont, lServerName, 0, 0, 1, 1, GridBagConstraints.NONE,
                      GridBagConstraints.WEST, 0.0, 0.0, 10, 10, 0, 0);
    cbResourceNames = new JComboBox<String>();
    cbResourceNames.setEditable(true);
    // getAvailableResources returns an empty list when the cluster query fails, so the combo may
    // start empty; being editable, it still accepts a typed resource name.
    cbResourceNames.setModel(new DefaultComboBoxModel<String>(WindowsClusterResourceServer.getAvailableResources().toArray(new String[0])));
    AWTUtil.constrain(cont, cbResourceNames, 1, 0, 2, 1, GridBagConstraints.HORIZONTAL,
                      GridBagConstraints.WEST, 1.0, 0.0, 10, 10, 0, 10);

    // configuration programm
    lConfigurationProgram = new JLabel("Configuration program");
    tfConfigurationProgram = new JTextField();
    btBrowse = new JButton("...");
    // The browse button fills the program field through a file chooser.
    btBrowse.addActionListener(e -> browse());
    AWTUtil.constrain(cont, lConfigurationProgram, 0, 1, 1, 1, GridBagConstraints.NONE,
                      GridBagConstraints.WEST, 0.0, 0.0, 10, 10, 0, 0);
    AWTUtil.constrain(cont, tfConfigurationProgram, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                      GridBagConstraints.WEST, 1.0, 0.0, 10, 10, 0, 0);
    AWTUtil.constrain(cont, btBrowse, 2, 1, 1, 1, GridBagConstraints.NONE,
                      GridBagConstraints.WEST, 0.0, 0.0, 10, 10, 0, 10);

    // Description
    AWTUtil.constrain(cont, lDescription, 0, 3, 1, 1, GridBagConstraints.NONE,
                      GridBagConstraints.NORTHWEST, 0.0, 0.0, 10, 10, 0, 0);
    AWTUtil.constrain(cont, spDescription, 1, 3, 2, 1, GridBagConstraints.BOTH,
                      GridBagConstraints.WEST, 1.0, 1.0, 10, 10, 0, 10);

    // Button Box
    AWTUtil.constrain(cont, buttonBox, 0, 4, 3, 1, GridBagConstraints.HORIZONTAL,
                      GridBagConstraints.WEST, 1.0, 0.0, 10, 10, 10, 10);
  }
  
  /**
   * Update the gui with selected value
   */
  @Override
  protected void updateGui()
  {
    super.updateGui();
    // Keeps the resource combo in step with the name held by the inherited name combo.
    cbResourceNames.setSelectedItem(cbServerName.getSelectedItem().toString());
  }

  /**
   * Create a new server, or modify the server.
   */
  @Override
  protected void ok()
  {
    // Only a dialog opened without a server builds a new one here; an existing server object is
    // kept as is.
    if (server == null)
    {
      server = new WindowsClusterResourceServer(
          (String)cbResourceNames.getSelectedItem(),
          tfConfigurationProgram.getText(),
          taDescription.getText());
    }
    // The chosen resource name is copied into the inherited name combo before super.ok runs.
    cbServerName.setSelectedItem(cbResourceNames.getSelectedItem());
    super.ok();
  }

  private void browse()
  {
    // The chooser opens at the path currently in the program field.
    JFileChooser fileChooser = new JFileChooser(new File(tfConfigurationProgram.getText()));
    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      // The chosen file is stored through the inherited getRelativeOrAbsolutePath, not as its raw
      // path.
      tfConfigurationProgram.setText(getRelativeOrAbsolutePath(fileChooser.getSelectedFile()));
    }
  }
}
