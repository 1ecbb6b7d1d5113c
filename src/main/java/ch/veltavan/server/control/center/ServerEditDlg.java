/*
 * Modal dialog that creates or edits a Server's name and description. Constructed without a server
 * it only builds the widgets; constructed with one, updateGui copies the server's name and
 * description into them. Ok writes the fields back into the held server and closes, while Cancel
 * or closing the window sets the server to null, so after the modal setVisible returns, getServer
 * tells the caller which way the dialog ended.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.io.FileUtil;
import ch.veltavan.io.FilenameUtils;
import ch.veltavan.server.control.center.util.AWTUtil;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ServerEditDlg extends JDialog
{
  private static final long serialVersionUID = 1L;

  /**
   * ok dereferences this field, so it must be non-null before Ok is pressed; cancel resets it to
   * null.
   */
  protected Server server;

  protected JComboBox<String> cbServerName;
  protected JLabel lServerName;
  protected JTextArea taDescription;
  protected JLabel lDescription;
  protected JScrollPane spDescription; 
  protected JButton btOk;
  protected JButton btCancel;
  protected Box buttonBox;

  public ServerEditDlg(Frame frame)
  {
    super(frame, "Create new Engine", true);

    this.server = null;
    createGui();
    pack();
    AWTUtil.centerOn(this, frame);
  }

  public ServerEditDlg(Frame frame, Server server)
  {
    super(frame, "Edit Engine", true);

    this.server = server;

    createGui();
    updateGui();
    // pack runs after updateGui so the size fits the loaded text.
    pack();
    AWTUtil.centerOn(this, frame);
  }

  protected void createGui()
  {
    // adds listeners
    addWindowListener(new ServerDlgWindowListener());

    // components:
    lServerName = new JLabel("Name");
    cbServerName = new JComboBox<String>();
    cbServerName.setEditable(true);
    // The editable combo starts with one preset name; users may type any other.
    cbServerName.addItem("Axon Ivy Engine");

    lDescription = new JLabel("Description");
    taDescription = new JTextArea();
    taDescription.setRows(5);
    spDescription = new JScrollPane(taDescription);

    btOk = new JButton("Ok");
    btOk.addActionListener(event -> ok());

    btCancel = new JButton("Cancel");
    btCancel.addActionListener(event -> cancel());

    buttonBox = Box.createHorizontalBox();
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(btOk);
    buttonBox.add(Box.createHorizontalStrut(10));
    buttonBox.add(btCancel);
  }

  protected void updateGui()
  {
    // Check if ServerName exists already in ComboBox:
    int pos;
    // Linear search for the server's name; if the loop runs to the end, the name is added so it
    // can be selected. With only the preset item and a name of "Prod", pos ends at 1, equal to the
    // count, and "Prod" is appended.
    for (pos = 0; (pos < cbServerName.getItemCount()) && !cbServerName.getItemAt(pos).equals(server.getServerName()); pos++)
      ;
    if (pos == cbServerName.getItemCount())
    {
      cbServerName.addItem(server.getServerName());
    }

    cbServerName.setSelectedItem(server.getServerName());
    taDescription.setText(server.getDescription());
  }

  protected void cancel()
  {
    // Nothing was written to the server before this, so an edited server keeps its old values.
    server = null;
    dispose();
  }

  protected void ok()
  {
    // The combo box is editable, so the selected item may be free text typed by the user rather
    // than one of the listed names, or none when the list is empty and nothing was typed.
    server.setServerName(Objects.toString(cbServerName.getSelectedItem(), ""));
    server.setDescription(taDescription.getText());
    dispose();
  }

  public Server getServer()
  {
    return server;
  }
  
  private final class ServerDlgWindowListener extends WindowAdapter
  {
    
    public ServerDlgWindowListener()
    {
      super();
    }
    
    @Override
    public void windowClosing(WindowEvent e)
    {
      // Closing the window counts as Cancel.
      cancel();
    }
  
  }
  
  /**
   * Returns a path relative to the working directory when the file lies inside it, else the
   * absolute path; an IOException from the relative computation also falls back to the absolute
   * path.
   */
  protected String getRelativeOrAbsolutePath(File file)
  {
    File workingDirectory = FileUtil.getWorkingDirectory();
    if (isFileInParentDirectory(workingDirectory, file))
    {
      try
      {
        return FilenameUtils.getRelativePath(workingDirectory, file);
      }
      catch (IOException ex)
      {
        return file.getAbsolutePath();
      }
    }
    else
    {
      return file.getAbsolutePath();
    }
  }

  /**
   * @return true if the file is in the directory or sub directory
   */
  private static boolean isFileInParentDirectory(File dir, File file)
  {
    try
    {
      // Canonical paths resolve ".", ".." and symbolic links before comparing; any exception makes
      // the answer false.
      String dirString = dir.getCanonicalPath();
      String fileString = file.getCanonicalPath();

      // Compares whole path elements, so a sibling whose name begins with the directory's is not
      // inside it.
      if (Path.of(fileString).startsWith(dirString))
      {
        return true;
      }
    }
    catch (Exception ex)
    {
      return false;
    }
    return false;
  }
}
