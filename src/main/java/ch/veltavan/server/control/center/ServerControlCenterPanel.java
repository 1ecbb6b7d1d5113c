/*
 * Swing panel that lists engine servers, shows the selected one's state and description, and lets
 * the user add, edit, remove, start, stop and configure them. The JList's DefaultListModel is the
 * single shared store: the constructor fills it from ServerConfig and then from *.server files in
 * the working directory, and saveConfigServers writes it back. Every selection change calls
 * update, which refreshes the selection-dependent buttons and details. A daemon thread, started
 * separately through startKeepServerStateUpToDateThread, polls the servers each second and posts a
 * UI refresh to the event thread when evaluateServerState reports true.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.server.ServerState;
import ch.veltavan.server.control.center.util.AWTUtil;
import ch.veltavan.server.control.center.util.CommonDialogs;
import ch.veltavan.server.control.center.util.ErrorDialog;
import ch.veltavan.server.control.center.util.Icons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;

public class ServerControlCenterPanel extends JPanel
{
  private static final long serialVersionUID = 1L;
  /**
   * Every method here casts getModel() to DefaultListModel, so the model set in createServerPanel
   * must stay a DefaultListModel of Server entries.
   */
  private JList<Server> lServers;
  private JTextField tfState;
  private JTextArea taDescription;
  private JButton btStart;
  private JButton btStop;
  private JButton btEdit;
  private JButton btRemove;
  private JButton btWindowsServiceConfig;

  
  /**
   * Handles Add: the user picks an engine type, the matching modal edit dialog runs, and its
   * result is added unless an equal server is already listed.
   */
  private class NewActionListener implements ActionListener
  {
    /**
     * These strings are both the choices shown to the user and the keys createServerEditDialog
     * dispatches on, so each shown option needs a branch there.
     */
    private static final String ENGINE = "Axon Ivy Engine";
    private static final String SERVICE = "Axon Ivy Engine as Windows Service";
    
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
      List<String> options = createOptions();
      
      Object obj = CommonDialogs.chooseDialog(ServerControlCenterPanel.this, null, options.toArray(i -> new String[i]));
      
      // A null choice ends the action with no change.
      if (obj == null)
      {
        return;
      }
      
      ServerEditDlg dialog = createServerEditDialog(obj.toString());
      // ServerEditDlg is modal, so this blocks until the dialog closes; getServer is null after
      // Cancel or closing the window, because cancel clears it.
      dialog.setVisible(true);
      if (dialog.getServer() != null)
      {
        addNewServer(dialog.getServer());
      }
      lServers.repaint();
      updateDetails();
    }

    private List<String> createOptions()
    {
      List<String> options = new ArrayList<>();
      options.add(ENGINE);
      // The service option is only offered on Windows.
      if (SystemUtils.IS_OS_WINDOWS)
      {
        options.add(SERVICE);
      }
      return options;
    }
    
    private ServerEditDlg createServerEditDialog(String choice)
    {
      if (ENGINE.equals(choice))
      {
        return new IvyServerEditDialog(AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this));
      }
      else if (SERVICE.equals(choice))
      {
        return new WindowsServiceServerEditDlg(AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this));
      }
      // Reached only for a choice matching neither constant; createOptions never produces one.
      throw new IllegalStateException("Not handled " + choice);
    }

  }

  /**
   * createGui must run first because the read methods use lServers and the buttons; configured
   * servers are read before running ones so their entries win the equality check in addNewServer.
   */
  public ServerControlCenterPanel()
  {
    createGui();

    readConfiguredServers();
    readRunningServers();
  }

  /**
   * Not started by the constructor; a caller starts it once after construction. As a daemon thread
   * it does not keep the JVM alive.
   */
  void startKeepServerStateUpToDateThread()
  {
    Thread thread = new Thread(this::keepServerStateUpToDate, "Server State Updater");
    thread.setDaemon(true);
    thread.start();
  }
  
  private void keepServerStateUpToDate()
  {
    // Runs until the thread is interrupted; sleepOneSecond restores the interrupt flag so this
    // check ends the loop.
    while (! Thread.currentThread().isInterrupted())
    {
      // anyMatch stops at the first server whose evaluateServerState returns true, so servers
      // after it are not evaluated in that round; the UI work is handed to the event thread
      // instead of touching Swing components from this thread.
      if (getServers().stream().anyMatch(Server::evaluateServerState))
      {
        SwingUtilities.invokeLater(this::updateStateOnUi);
      }
      
      sleepOneSecond();
    }
  }

  /**
   * Copies the model into a new list so the poller iterates a snapshot rather than the live list
   * model, which the UI thread can change meanwhile; toArray copies it under the model's lock.
   */
  private List<Server> getServers()
  {
    List<Server> servers = new ArrayList<>();
    for (Object server : ((DefaultListModel<Server>) lServers.getModel()).toArray())
    {
      servers.add((Server) server);
    }
    return servers;
  }
  
  private static void sleepOneSecond()
  {
    try
    {
      Thread.sleep(1000);
    }
    catch (InterruptedException ex)
    {
      // Re-sets the flag cleared by the caught exception, so the polling loop sees it and ends.
      Thread.currentThread().interrupt();
    }
  }

  private void createGui()
  {
    setLayout(new GridBagLayout());

    // The server list sits in column 0 spanning two rows with weight 0.2 against the detail
    // column's 1.0, so most extra width goes to the details; the config panel below takes no extra
    // height.
    AWTUtil.constrain(this, createServerPanel(), 0, 0, 1, 2, GridBagConstraints.BOTH, GridBagConstraints.WEST, 0.2, 1.0, 0, 0, 0, 0);

    AWTUtil.constrain(this, createDetailPanel(), 1, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);

    AWTUtil.constrain(this, createConfigPanel(), 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0 ,0 ,0);

  }

  private Component createConfigPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderFactory.createTitledBorder("Configuration:"));
    
    btWindowsServiceConfig = new JButton("Windows Service");
    // Stays disabled until updateConfig finds "Windows Service Configuration" among the selected
    // server's configurations; the action command repeats that name.
    btWindowsServiceConfig.setEnabled(false);
    btWindowsServiceConfig.setActionCommand("Windows Service Configuration");
    btWindowsServiceConfig.addActionListener(new ConfigActionListener());
    AWTUtil.constrain(panel, btWindowsServiceConfig, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 10, 10, 10, 10);
    
     
    // An empty filler panel with horizontal weight 1 takes the spare width and keeps the button at
    // the left.
    AWTUtil.constrain(panel, new JPanel() , 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0.0, 0,0,0,0);
    
    return panel;
  }

  private Component createDetailPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderFactory.createTitledBorder("Details:"));

    JLabel label = new JLabel("Status");
    AWTUtil.constrain(panel, label, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 10, 10, 0, 0);

    tfState = new JTextField();
    tfState.setColumns(20);
    tfState.setEditable(false);
    // Read-only and not opaque, so the state field blends with the panel background.
    tfState.setOpaque(false);

    AWTUtil.constrain(panel, tfState, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 10, 10, 0, 10);

    label = new JLabel("Description");
    AWTUtil.constrain(panel, label, 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0, 10, 10, 0, 0);

    taDescription = new JTextArea();
    taDescription.setEditable(false);
    taDescription.setOpaque(false);
    taDescription.setRows(5);
    taDescription.setColumns(30);
    JScrollPane scrollPane = new JScrollPane(taDescription);
    AWTUtil.constrain(panel, scrollPane, 1, 2, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 10, 10, 0, 10);

    
    AWTUtil.constrain(panel, createButtonPanel(), 1 , 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 10, 10, 10, 10);
    
    return panel;
  }

  private Component createServerPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(BorderFactory.createTitledBorder("Engines:"));

    lServers = new JList<Server>(new DefaultListModel<Server>());
    lServers.setBorder(BorderFactory.createLoweredBevelBorder());
    lServers.setCellRenderer(new ServerCellRenderer());
    lServers.addListSelectionListener(event -> update());

    AWTUtil.constrain(panel, lServers, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, 1, 1, 10, 10, 0, 10);

    JButton btNew = new JButton("Add");
    btNew.addActionListener(new NewActionListener());

    
    btRemove = new JButton("Remove");
    // Remove and Edit stay disabled until updateServer sees a selection.
    btRemove.setEnabled(false);
    btRemove.addActionListener(event -> remove());

    btEdit = new JButton("Edit");
    btEdit.setEnabled(false);
    btEdit.addActionListener(new EditActionListener());

    Box box = Box.createHorizontalBox();
    box.add(Box.createHorizontalGlue());
    box.add(btNew);
    box.add(Box.createHorizontalStrut(10));
    box.add(btRemove);
    box.add(Box.createHorizontalStrut(10));
    box.add(btEdit);

    AWTUtil.constrain(panel, box, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 10, 10, 10, 10);
    return panel;
  }

  private Component createButtonPanel()
  {
    btStart = new JButton(Icons.getIcon("ab_media_play_green_16.png"));
    btStart.addActionListener(new StartListener());
    // Start and Stop are enabled only by updateState, from the selected server's state.
    btStart.setEnabled(false);

    btStop = new JButton(Icons.getIcon("ab_media_stop_red_16.png"));
    btStop.addActionListener(new StopListener());
    btStop.setEnabled(false);
    
    Box box = Box.createHorizontalBox();
    box.add(btStart);
    box.add(Box.createGlue());
    box.add(btStop);
    return box;
  }

  private void readConfiguredServers()
  {
    // Each returned element is cast to Server, so anything else in the array fails with a
    // ClassCastException.
    Object[] servers = ServerConfig.readConfiguredServers();
    
    DefaultListModel<Server> serverModel = (DefaultListModel<Server>) lServers.getModel();
    for (Object server : servers)
    {
      serverModel.addElement((Server) server);
    }
    
    // Selecting the first entry makes the details and buttons show a server right after startup;
    // an empty list leaves everything disabled.
    if (serverModel.getSize() > 0)
    {
      lServers.setSelectedIndex(0);
      update();
    }
  }

  /**
   * Saves all listed servers in list order, including those picked up from *.server files and not
   * removed.
   */
  void saveConfigServers()
  {
    DefaultListModel<Server> model = (DefaultListModel<Server>) lServers.getModel();
    Server[] servers = new Server[model.getSize()];
    model.copyInto(servers);
    ServerConfig.saveConfigServers(servers);
  }

  private void readRunningServers()
  {
    String instanceName;
    String serverApplicationName;
    File serverFiles[];
    int pos;

    // Get all running servers from the *.server files in the working directory
    serverFiles = new File(".").listFiles(new ServerFileFilter());
    for (int index = 0; index < serverFiles.length; index++)
    {
      // Splits at the first underscore: "Engine_Main.server" gives application "Engine" and
      // instance "Main", "A_B_C.server" gives "A" and "B_C", and "Engine.server" gives "Engine"
      // with a null instance.
      pos = serverFiles[index].getName().indexOf("_");
      if (pos >= 0)
      {
        serverApplicationName = serverFiles[index].getName().substring(0, pos);
        // The .server suffix is cut off by length, which the filter guarantees is present.
        instanceName = serverFiles[index].getName().substring(pos + 1,
                serverFiles[index].getName().length() - ".server".length());
      }
      else
      {
        instanceName = null;
        serverApplicationName = serverFiles[index].getName().substring(0,
                serverFiles[index].getName().length() - ".server".length());
      }
      // Cluster instances are skipped; addNewServer ignores servers already in the list
      if ((instanceName == null) || (!instanceName.equals("Cluster")))
      {
        addNewServer(new IvyServer(serverApplicationName, instanceName));
      }
    }
  }

  /**
   * Adds the given server to the list if it is not yet present.
   * @return false if there is already a similar server in the list else true
   */
  private boolean addNewServer(Server newServer)
  {
    // Duplicates are judged by Server.equals through existsServer, not by identity.
    boolean already = existsServer(newServer);
    if (!already)
    {
      ((DefaultListModel<Server>)lServers.getModel()).addElement(newServer);
    }
    return !already;
  }

  /**
   * Linear scan over the model comparing each entry with equals; also used after editing to check
   * that the dialog's server is still listed.
   */
  private boolean existsServer(Server newServer)
  {
    Enumeration<?> enumeration = ((DefaultListModel<Server>)lServers.getModel()).elements();
    while (enumeration.hasMoreElements())
    {
      Server oldServer = (Server) enumeration.nextElement();
      if (oldServer.equals(newServer))
      {
        return true;
      }
    }
    return false;
  }

  private void updateServer()
  {
    // Both depend only on whether something is selected, not on the server's state.
    btEdit.setEnabled(lServers.getSelectedIndex() >= 0);
    btRemove.setEnabled(lServers.getSelectedIndex() >= 0);
  }

  private void updateConfig()
  {
    Server server = lServers.getSelectedValue();
    if (server == null)
    {
      btWindowsServiceConfig.setEnabled(false);
    }
    else
    {
      // This string must match the configuration names a Server reports; the same text is the
      // config button's action command.
      btWindowsServiceConfig.setEnabled(server.getConfigurations().contains("Windows Service Configuration"));
    }
  }

  private void updateDetails()
  {
    Server server = lServers.getSelectedValue();
    // updateState clears the state and buttons itself when nothing is selected.
    updateState();
    if (server != null)
    {
      taDescription.setText(server.getDescription());
    }
    else
    {
      taDescription.setText("");
    }
  }

  private void updateState()
  {
    Server server = lServers.getSelectedValue();
    if (server != null)
    {
      ServerState stateValue = server.getServerState();
      // Because every updateState call can raise this dialog, selection changes, start, stop and
      // poller refreshes may each show it for the selected server while hasStoppedUnexpected stays
      // true.
      if (stateValue == ServerState.STOPPED && server.hasStoppedUnexpected())
      {
        ErrorDialog.showError(AWTUtil.getTopLevelJParent(this),"Engine " + server.getServerName() + " has stopped unexpected with exit code " + server.getExitCode()
            + ".", server.getConsoleOutput());
      }
      tfState.setText(server.getServerStateName());

      // Start needs STOPPED plus isStartable and Stop needs RUNNING; any other state leaves both
      // disabled.
      btStart.setEnabled(stateValue == ServerState.STOPPED && server.isStartable());
      btStop.setEnabled(stateValue == ServerState.RUNNING);
    }
    else
    {
      tfState.setText("");
      btStart.setEnabled(false);
      btStop.setEnabled(false);
    }
  }

  private static class ServerFileFilter implements FileFilter
  {
    @Override
    public boolean accept(File pathname)
    {
      // Only the name is checked, case-sensitively, so a directory ending in .server is also
      // accepted.
      return pathname.getName().endsWith(".server");
    }

  }

  /**
   * Posted by the poller through invokeLater; refreshes the selected server's state fields and
   * repaints the list so its cells are redrawn with current data.
   */
  private void updateStateOnUi()
  {
    updateState();
    lServers.repaint();
  }

  /**
   * Starts the selected server with the panel as argument; a failure is shown in an error dialog
   * rather than thrown, and the state and list are refreshed after either outcome.
   */
  private class StartListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Server server = lServers.getSelectedValue();

      if (server != null)
      {
        try
        {
          server.startServer(ServerControlCenterPanel.this);
        }
        catch (Exception ex)
        {
          ErrorDialog.showError(AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this), "Could not start Engine '"+server.getServerName()+"'.", ex, false);
        }
        updateState();
        lServers.repaint();
      }

    }
  }

  /**
   * Same flow as StartListener but calls stopServer.
   */
  private class StopListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Server server = lServers.getSelectedValue();

      if (server != null)
      {
        try
        {
          server.stopServer();
        }
        catch (Exception ex)
        {
          ErrorDialog.showError(AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this), "Could not stop Engine '"+server.getServerName()+"'.", ex, false);
        }
        updateState();
        lServers.repaint();
      }
    }
  }

  private class ConfigActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Server server = lServers.getSelectedValue();

      if (server != null)
      {
        try
        {
          Container topLevel = getTopLevelAncestor();
          // Uses the window holding this panel when it is a Frame, otherwise JOptionPane's shared
          // root frame, so the configuration program always gets a non-null owner.
          final Frame frame = (topLevel instanceof Frame ? (Frame)topLevel : JOptionPane.getRootFrame());
          server.startConfigurationProgram(frame);
          // The dialog may have evaluated a new state already, which the poller then never reports.
          updateStateOnUi();
        }
        catch (RuntimeException ex)
        {
          // Only runtime exceptions are caught; the stack trace goes to standard error and the
          // user also sees an error dialog.
          ex.printStackTrace();
          ErrorDialog.showError
          (
            AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this),
            "Could not start configuration program for Engine '"+server.getServerName()+"'.",
            ex,
            false
          );
        }
      }
    }
  }

  private void remove()
  {
    Server server = lServers.getSelectedValue();
    if (server == null)
      return;

    // Removal takes effect only after confirmation and only in the list; the stored configuration
    // changes when saveConfigServers runs.
    if (CommonDialogs.confirmDialog(this, 
            "Do you really want to remove the Engine '" + server.toString() + "'"))
    {
      ((DefaultListModel<Server>) lServers.getModel()).removeElement(server);
      // The removed entry loses the selection, so update disables the selection-dependent buttons
      // and clears the details.
      update();
    }
  }

  /**
   * Handles Edit: after confirmation it picks the edit dialog by the server's runtime type, shows
   * it modally, then refreshes when getServer still matches a listed entry.
   */
  private class EditActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Server server = lServers.getSelectedValue();
      if (server != null)
      {
        if (CommonDialogs.confirmDialog(ServerControlCenterPanel.this, 
                "Are you sure you want to edit the Engine?\n" + "Any changes made can lead to Engines which aren't startable nor stoppable."))
        {
          final ServerEditDlg serverDlg;
          if (server instanceof IvyServer) 
          {
            serverDlg = new IvyServerEditDialog(AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this),(IvyServer)server);
          } 
          else if (server instanceof WindowsServiceServer)
          {
            serverDlg = new WindowsServiceServerEditDlg(AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this),(WindowsServiceServer)server);
          }
          else if (server instanceof WindowsClusterResourceServer)
          {
            serverDlg = new WindowsClusterResourceEditDlg(AWTUtil.getTopLevelJParent(ServerControlCenterPanel.this),server);
          }
          else
          {
            // Any other Server subclass ends the action with this exception, thrown out of the
            // listener.
            throw new IllegalStateException("server not handled " + server.getClass().getName());
          }
          
          serverDlg.setVisible(true);
          // The list is refreshed when the dialog changed the entry in place; a cancel gives null.
          if (existsServer(serverDlg.getServer()))
          {
            lServers.repaint();
            updateDetails();
          }
        }
      }
    }
  }

  /**
   * Refreshes every selection-dependent control; called on each selection change, after the
   * startup selection and after removal.
   */
  public void update()
  {
    updateConfig();
    updateDetails();
    updateServer();
  }
}
