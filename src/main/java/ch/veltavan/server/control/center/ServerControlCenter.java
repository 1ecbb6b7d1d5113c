/*
 * Top-level modal window of the control center, hosting the server panel above a row with Help and
 * Exit buttons. The panel's state update thread is started once the window opens. Closing the
 * window or pressing Exit saves the configured servers and terminates the JVM. main runs start,
 * which builds and shows the window and turns any failure into an error dialog and exit code -1.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.ivy.Advisor;
import ch.veltavan.server.control.center.util.AWTUtil;
import ch.veltavan.server.control.center.util.CommonDialogs;
import ch.veltavan.server.control.center.util.ErrorDialog;
import ch.veltavan.server.control.center.util.Icons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;

public class ServerControlCenter extends JDialog {
    private static final long serialVersionUID = 1L;

    private ServerControlCenterPanel serverAdminPanel;

    /**
     * @throws HeadlessException
     */
    public ServerControlCenter() {
        // A null owner makes the dialog an independent top-level window.
        super((Window) null, "Engine Control Center");
        setModal(true);
        setIconImage(Icons.getIcon("ivy_servercontrolcenter_24.png").getImage());
        addWindowListener(new AdminWindowListener());
        createGui();
        pack();
        AWTUtil.center(this);
    }

    private void createGui() {
        Container cont = getContentPane();
        cont.setLayout(new GridBagLayout());

        serverAdminPanel = new ServerControlCenterPanel();
        AWTUtil.constrain(cont, serverAdminPanel, 0, 0, 1, 1, GridBagConstraints.BOTH,
                GridBagConstraints.NORTHWEST, 1, 1, 10, 10, 0, 10);
        AWTUtil.constrain(cont, createButtonPanel(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST, 1, 0, 10, 10, 10, 10);
    }

    private Component createButtonPanel() {
        JButton exit = new JButton("Exit");
        exit.addActionListener(e -> exit());
        JButton help = new JButton("Help");
        help.addActionListener(e -> help());

        Box box = Box.createHorizontalBox();
        box.add(help);
        box.add(Box.createGlue());
        box.add(exit);
        return box;
    }

    private void exit() {
        // The configuration is saved before the JVM is stopped; System.exit ends the process, so
        // nothing runs after this method.
        serverAdminPanel.saveConfigServers();
        dispose();
        System.exit(0);
    }

    private class AdminWindowListener extends WindowAdapter {
        /**
         * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
         */
        @Override
        public void windowClosing(WindowEvent e) {
            exit();
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // State polling begins only after the window is shown, not in the constructor.
            serverAdminPanel.startKeepServerStateUpToDateThread();
        }
    }

    private void help() {
        String url = getHelpLink();
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Throwable ex) {
            CommonDialogs.messageMonolog(this, "Error opening help link '" + url + "'. Error " + ex.getMessage());
        }
    }

    private static String getHelpLink() {
        // The help address is built from the documentation base URL that the Advisor supplies.
        return Advisor.instance().getDocBaseUrl() + "/engine-guide/reference/control-center.html";
    }

    /**
     * Main entry for ServerControlCenter
     */
    public static void main(String[] args) {
        System.exit(start());
    }

    static int start() {
        try {
            ServerControlCenter serverControlCenter = new ServerControlCenter();
            // Because the dialog is modal, this call blocks until the dialog is hidden.
            serverControlCenter.setVisible(true);
            return 0;
        } catch (Throwable th) {
            ErrorDialog.showError(null, "Could not start the Engine control center", th, true);
            // main passes this -1 on as the exit status.
            return -1;
        }
    }
}
