/*
 * Dialog for creating or editing an IvyServer entry, adding instance name, start executable and
 * console fields to the shared name, description and button components of ServerEditDlg. createGui
 * lays all of them out on one grid, and updateGui copies an existing entry into the fields. ok
 * either builds a new IvyServer from the fields or writes them into the edited one, then hands
 * over to the base class.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.server.control.center.util.AWTUtil;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class IvyServerEditDialog extends ServerEditDlg {
    private static final long serialVersionUID = 1L;

    private JTextField tfInstanceName;
    private JTextField tfStartExecutable;
    private JCheckBox cbConsole;

    public IvyServerEditDialog(Frame owner) {
        super(owner);
    }

    public IvyServerEditDialog(Frame owner, IvyServer server) {
        super(owner, server);
    }

    /**
     * @see ch.veltavan.server.control.center.ServerEditDlg#createGui()
     */
    @Override
    protected void createGui() {
        Container cont = getContentPane();
        // The grid layout is installed before the base createGui call, and the shared components
        // are positioned on it only after that call.
        cont.setLayout(new GridBagLayout());
        // first row
        super.createGui();
        // next row
        AWTUtil.constrain(cont, lServerName, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0,
                10, 10, 0, 0);
        // Labels sit in column 0 and fields span columns 1 and 2, except in the executable row,
        // where the field takes column 1 and the browse button takes column 2.
        AWTUtil.constrain(cont, cbServerName, 1, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1,
                0, 10, 10, 0, 10);

        // next row
        JLabel label = new JLabel("Instance Name");
        AWTUtil.constrain(cont, label, 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0, 10, 10,
                0, 0);
        tfInstanceName = new JTextField();
        AWTUtil.constrain(cont, tfInstanceName, 1, 1, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1,
                0, 10, 10, 0, 10);
        // next row
        label = new JLabel("Engine start executable");
        AWTUtil.constrain(cont, label, 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0, 10, 10,
                0, 0);
        tfStartExecutable = new JTextField();
        tfStartExecutable.setColumns(20);
        AWTUtil.constrain(cont, tfStartExecutable, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST, 1, 0, 10, 10, 0, 0);
        JButton btBrowse = new JButton("...");
        btBrowse.addActionListener(e -> browse());
        AWTUtil.constrain(cont, btBrowse, 2, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0, 10,
                10, 0, 10);

        // next row
        label = new JLabel("Show console");
        AWTUtil.constrain(cont, label, 0, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0, 10, 10,
                0, 0);
        cbConsole = new JCheckBox();
        // The checkbox margin is set to the checkbox's own insets with left and top set to zero.
        Insets inset = cbConsole.getInsets();
        inset.left = 0;
        inset.top = 0;
        cbConsole.setMargin(inset);
        AWTUtil.constrain(cont, cbConsole, 1, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0,
                10, 10, 0, 0);
        // next row
        AWTUtil.constrain(cont, lDescription, 0, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0, 0, 10, 10, 0, 0);
        // Only the description row has a vertical weight, so it takes the extra height when the
        // dialog grows.
        AWTUtil.constrain(cont, spDescription, 1, 5, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1, 1, 10,
                10, 0, 10);

        // next row
        AWTUtil.constrain(cont, buttonBox, 0, 6, 3, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0,
                10, 10, 10, 10);
    }

    /**
     * @see ch.veltavan.server.control.center.ServerEditDlg#updateGui()
     */
    @Override
    protected void updateGui() {
        super.updateGui();
        // The casts assume the edited server is an IvyServer.
        tfInstanceName.setText(((IvyServer) server).getServerInstanceName());
        tfStartExecutable.setText(((IvyServer) server).getServerStartExecutable());
        cbConsole.setSelected(server.isConsole());
    }

    @Override
    protected void ok() {
        // With no server yet, a new entry is created from all fields; when editing, only the
        // instance name, executable and console flag are written here before the base ok runs.
        if (server == null) {
            server = new IvyServer(cbServerName.getSelectedItem().toString(), tfInstanceName.getText(),
                    tfStartExecutable.getText(), cbConsole.isSelected(), taDescription.getText());
        } else {
            IvyServer ivyServer = (IvyServer) server;
            ivyServer.setServerInstanceName(tfInstanceName.getText());
            ivyServer.setServerStartExecutable(tfStartExecutable.getText());
            ivyServer.setConsole(cbConsole.isSelected());
        }
        super.ok();
    }

    private void browse() {
        // The chooser opens at the path currently typed into the field.
        JFileChooser fileChooser = new JFileChooser(new File(tfStartExecutable.getText()));
        // Only an approved choice changes the field; a cancel keeps it, even with a file highlighted.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The chosen file is written back through the base class path helper.
            tfStartExecutable.setText(getRelativeOrAbsolutePath(fileChooser.getSelectedFile()));
        }
    }

}
