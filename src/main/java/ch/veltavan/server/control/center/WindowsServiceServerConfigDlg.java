/*
 * Modal dialog that edits a WindowsServiceServer's account, start type and dependencies, and
 * registers or unregisters it. The constructor builds every control first, then fills and enables
 * them from the service's current state through updateGui. Register and unregister act on the
 * service at once and then refresh the whole form. Dependency additions and removals are also
 * applied immediately. Start type and account changes are written only by Ok, and Cancel or
 * closing the window discards them.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.server.ServerState;
import ch.veltavan.server.control.center.util.AWTUtil;
import ch.veltavan.server.control.center.util.CommonDialogs;
import ch.veltavan.server.control.center.util.ErrorDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.apache.commons.lang3.StringUtils;

public class WindowsServiceServerConfigDlg extends JDialog
{
  private static final long serialVersionUID = 1L;
  /**
   * The server being edited; every read and write of service settings goes through it.
   */
  private WindowsServiceServer service;

  private IvyPanel pServiceUser;
  private IvyPanel pStartKind;
  private IvyPanel pRegister;
  private IvyPanel pDependOnServices;

  // controls:
  private JButton btRegister;
  private JButton btUnregister;
  private JButton btAddDependsOnService;
  private JButton btRemoveDependsOnService;
  private JList<String> lDependsOnServices;
  private JTextField tfUsername;
  private JLabel lUsername;
  private JPasswordField tfPassword;
  private JLabel lPassword;
  private JCheckBox cbSystemUser;
  private JRadioButton rbAuto;
  private JRadioButton rbManual;
  private JRadioButton rbDisabled;
  
  /**
   * Placeholder put into the password field when the service is registered, so ok() can tell an
   * untouched field from a typed password.
   */
  private static final String PASSWORD = "DeFaUlT PaSsWoRd";

  public WindowsServiceServerConfigDlg(final Frame frame, final WindowsServiceServer service)
  {
    super(frame, "Windows Service configuration", true);
    this.service = service;
    // createGui must run first, since updateGui uses the controls it creates. pack follows so the
    // dialog is sized to its filled content before being centered.
    createGui();
    updateGui();
    this.pack();
    AWTUtil.centerOn(this, frame);
  }

  private void createGui()
  {
    var cont = this.getContentPane();
    cont.setLayout(new GridBagLayout());

    // Closing the window goes through cancel, so nothing pending is applied.
    this.addWindowListener(new WindowsServiceServerConfigDlgWindowListener());
    
    this.pServiceUser = this.createServiceUserPanel();
    AWTUtil.constrain(cont, this.pServiceUser, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0, 10, 10, 0, 10);
    this.pStartKind = this.createStartKindPanel();
    AWTUtil.constrain(cont, this.pStartKind, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0, 10, 10, 0, 10);
    this.pDependOnServices = this.createDependsOnServicesPanel();
    // The dependency list panel is the only one given GridBagConstraints.BOTH, so it takes up
    // extra space when the dialog is resized.
    AWTUtil.constrain(cont, this.pDependOnServices, 0, 2, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1, 1, 10, 10, 0, 10);
    this.pRegister = this.createRegisterPanel();
    AWTUtil.constrain(cont, this.pRegister, 0, 3, 1, 1,  GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1, 0, 10, 10, 0, 10);
    AWTUtil.constrain(cont, this.createButtonPanel(), 0, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0, 10, 10, 10, 10);
  }

  private void enableRegisterPanel()
  {
    // Without a binary path neither registration action is possible, so the whole panel is
    // disabled.
    if (this.service.getIvyServiceBinary().equals(""))
    {
      this.pRegister.setEnabled(false);
    }
    else
    {
      this.pRegister.setEnabled(true);
      // Register is offered only for an unregistered service. Unregister is offered only for a
      // stopped one, so a running service must be stopped before it can be deleted.
      this.btRegister.setEnabled(this.service.getServerState() == ServerState.UNREGISTERED);
      this.btUnregister.setEnabled(this.service.getServerState() == ServerState.STOPPED);
    }
  }

  
  private void enableServiceUserPanel()
  {
    // An unregistered service has no account to edit.
    if (service.getServerState() == ServerState.UNREGISTERED)
    {
      this.pServiceUser.setEnabled(false);
    }
    else
    {
      this.pServiceUser.setEnabled(true);
      // Ticking System user disables the name and password controls. This method also runs from
      // the checkbox's change listener, so they follow the box as it is toggled.
      this.lPassword.setEnabled(!this.cbSystemUser.isSelected());
      this.tfPassword.setEnabled(!this.cbSystemUser.isSelected());
      this.lUsername.setEnabled(!this.cbSystemUser.isSelected());
      this.tfUsername.setEnabled(!this.cbSystemUser.isSelected());
    }
  }
  
  private void updateGui()
  {
    this.enableRegisterPanel();

    // Fields are filled only for a registered service, since the getters would otherwise return
    // fallback values.
    if (service.getServerState() != ServerState.UNREGISTERED)
    {
      this.tfPassword.setText(PASSWORD);
      // An empty account name is shown as System user.
      if (StringUtils.isEmpty(this.service.getServiceUserName()))
      {
        this.cbSystemUser.setSelected(true);
      }
      else
      {
        this.cbSystemUser.setSelected(false);
        this.tfUsername.setText(service.getServiceUserName());
      }
      // The values 2, 3 and 4 select Automatically, Manually and Disabled. Any other value leaves
      // no button selected.
      this.rbAuto.setSelected(service.getServiceStartKind() == 2);
      this.rbManual.setSelected(service.getServiceStartKind() == 3);
      this.rbDisabled.setSelected(service.getServiceStartKind() == 4);
    }
    // Enabling runs after the checkbox is set, so the user fields match its new state.
    this.enableServiceUserPanel();
    this.pStartKind.setEnabled(service.getServerState() != ServerState.UNREGISTERED);
    this.pDependOnServices.setEnabled(service.getServerState() != ServerState.UNREGISTERED);
  }

  private IvyPanel createDependsOnServicesPanel()
  {
    var panel = new IvyPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderFactory.createTitledBorder("Service depends on service(s):"));

    // The list is filled once from the service here; later edits update the service and this model
    // together.
    lDependsOnServices = new JList<String>(new DefaultListModel<String>());
    lDependsOnServices.setVisibleRowCount(4);
    // Single selection lets removeDependsOnService act on exactly one service.
    lDependsOnServices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    List<String> services = this.service.getDependOnServices();
    for(String serviceName : services)
    {
      ((DefaultListModel<String>)lDependsOnServices.getModel()).addElement(serviceName);
    }

    var sp = new JScrollPane(lDependsOnServices);
    AWTUtil.constrain(panel, sp, 0, 0, 1, 2, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1, 1, 0, 10, 10, 0);
    this.btAddDependsOnService = new JButton("Add ...");
    btAddDependsOnService.addActionListener(event -> addDependsOnService());
    AWTUtil.constrain(panel, this.btAddDependsOnService, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0, 0, 0, 10, 10, 10);
    
    this.btRemoveDependsOnService = new JButton("Remove ...");
    btRemoveDependsOnService.addActionListener(event -> removeDependsOnService());
    btRemoveDependsOnService.setEnabled(false);
    AWTUtil.constrain(panel, this.btRemoveDependsOnService, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTHWEST, 0, 0, 10, 10, 10, 10);
    
    // The remove button starts disabled and is enabled only when an entry exists and is selected.
    if (lDependsOnServices.getModel().getSize() > 0)
    {
      lDependsOnServices.setSelectedIndex(0);
      btRemoveDependsOnService.setEnabled(true);
    }
    
    return panel;
  }

  private IvyPanel createRegisterPanel()
  {
    var panel = new IvyPanel();
    panel.setBorder(BorderFactory.createTitledBorder("Register/Unregister service:"));

    this.btRegister = new JButton("Register service");
    this.btRegister.addActionListener(event -> register());
    this.btUnregister = new JButton("Unregister service");
    this.btUnregister.addActionListener(event -> unregister());

    var box = Box.createHorizontalBox();
    box.add(Box.createHorizontalGlue());
    box.add(this.btRegister);
    box.add(Box.createHorizontalGlue());
    box.add(Box.createHorizontalStrut(10));
    box.add(this.btUnregister);
    box.add(Box.createHorizontalGlue());
    panel.add(box);

    return panel;
  }

  private IvyPanel createServiceUserPanel()
  {
    var panel = new IvyPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderFactory.createTitledBorder("Service user:"));

    this.cbSystemUser = new JCheckBox(" System user");
    // Zeroing the left and top margin lines the checkbox up with the labels below it.
    var inset = this.cbSystemUser.getInsets();
    inset.left = 0;
    inset.top = 0;
    this.cbSystemUser.setMargin(inset);
    this.cbSystemUser.addChangeListener(event -> enableServiceUserPanel());
    AWTUtil.constrain(panel, this.cbSystemUser, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0, 0, 10, 0, 0);

    this.lUsername = new JLabel("User name (Domainname\\username)");
    AWTUtil.constrain(panel, this.lUsername, 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0, 10, 10, 0, 0);
    this.tfUsername = new JTextField();
    this.tfUsername.setColumns(20);
    AWTUtil.constrain(panel, this.tfUsername, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0, 10, 10, 0, 10);

    this.lPassword = new JLabel("Password");
    AWTUtil.constrain(panel, this.lPassword, 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0, 10, 10, 10, 0);
    this.tfPassword = new JPasswordField();
    AWTUtil.constrain(panel, this.tfPassword, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0, 10, 10, 10, 10);

    return panel;
  }

  private IvyPanel createStartKindPanel()
  {
    var panel = new IvyPanel();
    panel.setBorder(BorderFactory.createTitledBorder("Service start kind:"));

    this.rbAuto = new JRadioButton("Automatically");
    this.rbManual = new JRadioButton("Manually");
    this.rbDisabled = new JRadioButton("Disabled");

    var bgStartKind = new ButtonGroup();
    bgStartKind.add(this.rbAuto);
    bgStartKind.add(this.rbManual);
    bgStartKind.add(this.rbDisabled);

    var box = Box.createHorizontalBox();
    box.add(Box.createHorizontalGlue());
    box.add(this.rbAuto);
    box.add(Box.createHorizontalGlue());
    box.add(this.rbManual);
    box.add(Box.createHorizontalGlue());
    box.add(this.rbDisabled);
    box.add(Box.createHorizontalGlue());
    panel.add(box);

    return panel;
  }
  
  private Component createButtonPanel()
  {
    var btCancel = new JButton("Cancel");
    btCancel.addActionListener(event -> cancel());
    var btOk = new JButton("Ok");
    btOk.addActionListener(event -> ok());
    
    var buttonBox = Box.createHorizontalBox();
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(btOk);
    buttonBox.add(Box.createHorizontalStrut(10));
    buttonBox.add(btCancel);
    
    return buttonBox;
  }

  private void ok()
  {
    try
    {
      // A start type is written only when the selected button differs from the current value. If
      // no button is selected, the start type is left alone.
      if (this.rbAuto.isSelected() && this.service.getServiceStartKind()!= 2)
      {
        service.setServiceStartType(2);
      }
      else if(this.rbManual.isSelected() && service.getServiceStartKind() != 3)
      {
        service.setServiceStartType(3);
      }
      else if (this.rbDisabled.isSelected() && this.service.getServiceStartKind() != 4)
      {
        service.setServiceStartType(4);
      }
      
      if (cbSystemUser.isSelected())
      {
        // Switching to System user is sent only when the service currently has a named account.
        if (StringUtils.isNotEmpty(this.service.getServiceUserName()))
        {
          this.service.setServiceUser(null, null);
        }
      }
      else
      {
        // Credentials are written when either the user name changed or the password was edited
        // away from the placeholder; a placeholder left in place is passed as null, no new password.
        if (!tfUsername.getText().equals(this.service.getServiceUserName())
            || !tfPassword.getText().equals(PASSWORD))
        {
          this.service.setServiceUser(tfUsername.getText(), tfPassword.getText().equals(PASSWORD) ? null : tfPassword.getText());
        }
      }
      // The dialog closes only when every write succeeded. If a write fails, a message is shown
      // and the dialog stays open, but any changes already written stay applied.
      dispose();
    }
    catch(Exception ex)
    {
      CommonDialogs.messageMonolog(this, ex.getMessage());
    }
  }

  private void cancel()
  {
    dispose();
  }

  private void register()
  {
    try
    {
      this.service.registerService();
      // The state is re-evaluated before updateGui reads it, so the buttons and panels reflect the
      // new registration.
      this.service.evaluateServerState();
      updateGui();
    }
    catch(Exception ex)
    {
      CommonDialogs.messageMonolog(this,
                                   "Could not register service because\n" + ex.getMessage());
    }
  }

  private void unregister()
  {
    try
    {
      this.service.unregisterService();
      // After deletion, updateGui sees UNREGISTERED and disables the settings panels.
      this.service.evaluateServerState();
      updateGui();
    }
    catch(Exception ex)
    {
      CommonDialogs.messageMonolog(this,
                                   "Could not unregister service because\n"
                                   + ex.getMessage());
    }
  }

  private final class WindowsServiceServerConfigDlgWindowListener extends WindowAdapter
  {
    @Override
    public void windowClosing(WindowEvent e)
    {
      cancel();
    }
  }

  private void addDependsOnService()
  {
    try
    {
      // The choices leave out this service and the dependencies already listed. A null result
      // means nothing was chosen.
      String addedServiceName = (String)CommonDialogs.chooseDialog(this,
                                                                   "Add a service, the service '" + this.service.getServerName()
                                                                   + "' depends on",
                                                                   getPossibleDependOnServices());
      if (addedServiceName != null)
      {
        // The service is changed before the list, so on failure the list keeps matching the
        // service.
        this.service.addDependOnService(addedServiceName);

        ((DefaultListModel<String>)lDependsOnServices.getModel()).addElement(addedServiceName);
        // The new entry is last in the model, so it is selected and the remove button is enabled.
        this.lDependsOnServices.setSelectedIndex(lDependsOnServices.getModel().getSize()-1);
        btRemoveDependsOnService.setEnabled(true);
      }
    }
    catch(Throwable th)
    {
      ErrorDialog.showError(AWTUtil.getTopLevelJParent(this),
                                 "Could not add a service to the service dependencies",
                                 th, false);
    }
  }

  private String[] getPossibleDependOnServices()
  {
    // A copy is made because getAvailableServices may return a list that cannot be modified.
    // Example: available [A, B, C, self] with [B] listed gives [A, C].
    List<String> availableServices = new ArrayList<>(WindowsServiceServer.getAvailableServices());
    availableServices.remove(this.service.getServerName());
    var enumeration = ((DefaultListModel<?>)this.lDependsOnServices.getModel()).elements();

    while (enumeration.hasMoreElements())
    {
      // remove drops only the first match, which is enough while service names are unique.
      availableServices.remove(enumeration.nextElement());
    }
    return availableServices.toArray(new String[availableServices.size()]);
  }

  private void removeDependsOnService()
  {
    try
    {
      var removedServiceName = lDependsOnServices.getSelectedValue();

      if (CommonDialogs.confirmDialog(this,
                                      "Remove service from dependencies",
                                      "Are you sure that service '" + this.service.getServerName()
                                      + " is no longer dependent of service '"
                                      + removedServiceName + "'?"))
      {
        // The service is updated first; the list entry is removed only after that succeeds.
        this.service.removeDependOnService(removedServiceName);

        ((DefaultListModel<String>)lDependsOnServices.getModel()).removeElement(removedServiceName);
        // With the list empty, removal is disabled. Otherwise the first entry is selected so the
        // button always has a target.
        if (lDependsOnServices.getModel().getSize() == 0)
        {
          btRemoveDependsOnService.setEnabled(false);
        }
        else
        {
          lDependsOnServices.setSelectedIndex(0);
        }        
      }
    }
    catch(Throwable th)
    {
      ErrorDialog.showError(AWTUtil.getTopLevelJParent(this),
                                 "Could not remove a service from the service dependencies",
                                 th, false);
    }
  }
}
