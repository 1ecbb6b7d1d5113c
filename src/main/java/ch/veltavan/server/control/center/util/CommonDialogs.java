package ch.veltavan.server.control.center.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class CommonDialogs
{

  /**
   * Button choices for the option pane dialogs; toString gives the button text, which
   * setDefaultButton uses to find the button.
   */
  public static enum Option
  {
    Yes("Yes"),
    YesAll("Yes to all"),
    No("No"),
    NoAll("No to all"),
    Ok("Ok"),
    Cancel("Cancel");

    private String fLabel;

    private Option(String label)
    {
      fLabel = label;
    }

    @Override
    public String toString()
    {
      return fLabel;
    }
  };

  /**
   * Converts an arbitrary return value to the one of the options.
   * 
   * @param returnValue
   *          any result from a modal dialog
   * @return the corresponding option
   */
  private static Option selectOption(Object returnValue)
  {
    // A dialog closed without pressing a button returns null, which maps to Cancel; any other
    // value must be an Option or the cast fails.
    return returnValue == null ? Option.Cancel : (Option) returnValue;
  }

  /**
   * The related dialog. A message runs with the specified array of objects.
   * 
   * @param parent
   *          JParent
   * @param message
   *          MultiPurpose Message
   * @param objects
   *          List of Objects to chose from
   * @return selected object
   */
  public static Object chooseDialog(Component parent, String message, Object[] objects)
  {
    DefaultListModel<Object> listModel = new DefaultListModel<Object>();
    final JList<Object> list = new JList<Object>(listModel);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    for (int i = 0; i < objects.length; i++)
    {
      listModel.addElement(objects[i]);
    }

    Object[] msgArr = new Object[] {message, new JScrollPane(list)};

    final JOptionPane optionPane = new JOptionPane(msgArr);

    JButton okButton = new JButton("ok");
    // The custom ok button closes the dialog itself, so the option pane value stays unset on ok;
    // only "cancel" sets it to options[1], which the check below relies on.
    Object[] options = new Object[] {okButton, "cancel"};

    optionPane.setOptions(options);
    optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
    final JDialog dialog = optionPane.createDialog(parent, "Choose");
    // Asks for focus before the dialog is shown.
    list.requestFocus();
    setDefaultButton(dialog, okButton);

    list.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent me)
      {
        Object obj = list.getSelectedValue();
        // A double click on a selected entry acts like pressing ok.
        if ((me.getClickCount() == 2) && (obj != null))
        {
          okButton.doClick();
        }
      }
    });

    okButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent ev)
      {
        dialog.setVisible(false);
        dialog.dispose();
      }
    });

    showDialogAndWait(dialog);

    int result = JOptionPane.CANCEL_OPTION;
    // Anything other than the cancel button, including closing the window, keeps the selection if
    // there is one.
    if (optionPane.getValue() != options[1])
    {
      if (list.getSelectedValue() != null)
      {
        result = JOptionPane.OK_OPTION;
      }
      else
      {
        result = JOptionPane.CANCEL_OPTION;
      }
    }

    // In every other case null is returned, as on cancel.
    return (JOptionPane.OK_OPTION == result) ? list.getSelectedValue() : null;
  }

  /**
   * Opens a confirm dialog with the specified message and title.
   * 
   * @param parent
   *          the parent
   * @param title
   *          the title
   * @param message
   *          the message
   * @return result
   */
  public static boolean confirmDialog(Component parent, String title, String message)
  {
    JOptionPane optionPane = new JOptionPane(message);
    CommonDialogs.Option[] options = new CommonDialogs.Option[] {CommonDialogs.Option.Yes, CommonDialogs.Option.No};
    optionPane.setOptions(options);
    optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
    JDialog dialog = optionPane.createDialog(parent, title);
    // No is the default button, so pressing Enter does not confirm.
    setDefaultButton(dialog, CommonDialogs.Option.No.toString());
    showDialogAndWait(dialog);
    return CommonDialogs.selectOption(optionPane.getValue()).equals(CommonDialogs.Option.Yes);
  }

  /**
   * Opens a confirm dialog with the specified message and title <code>Confirm</code>.
   * 
   * @param parent
   *          the parent
   * @param message
   *          the message
   * @return result
   */
  public static boolean confirmDialog(Component parent, String message)
  {
    return confirmDialog(parent, "Confirm", message);
  }

  /**
   * Opens a message dialog.
   * 
   * @param parent
   *          the parent
   * @param message
   *          the message
   */
  public static void messageMonolog(Component parent, String message)
  {
    monolog(parent, JOptionPane.INFORMATION_MESSAGE, "Message", message);
  }

  private static void monolog(Component parent, int type, String title, String message)
  {
    JOptionPane optionPane = new JOptionPane(message);
    Option[] options = new Option[] {Option.Ok};
    optionPane.setOptions(options);
    optionPane.setMessageType(type);
    JDialog dialog = optionPane.createDialog(parent, title);
    setDefaultButton(dialog, Option.Ok.toString());
    showDialogAndWait(dialog);
  }

  /**
   * @param dialog
   *          the dialog to show
   */
  public static void showDialogAndWait(final Dialog dialog)
  {
    // Off the event dispatch thread the modal dialog is shown through invokeAndWait, so the caller
    // blocks until it closes either way; failures are only printed.
    if (SwingUtilities.isEventDispatchThread())
    {
      dialog.setVisible(true);
    }
    else
    {
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            dialog.setVisible(true);
          }
        });
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  private static void setDefaultButton(JDialog dialog, JButton defaultButton)
  {
    dialog.getRootPane().setDefaultButton(defaultButton);
  }

  private static void setDefaultButton(JDialog dialog, String defaultButtonText)
  {
    JButton defaultButton = findButton(dialog.getContentPane(), defaultButtonText);
    dialog.getRootPane().setDefaultButton(defaultButton);
  }

  /**
   * Depth first search by exact button text; the first match wins, and null is returned if no
   * button has that text.
   */
  private static JButton findButton(Container container, String buttonText)
  {
    Component[] components = container.getComponents();
    JButton button;
    for (int pos = 0; pos < components.length; pos++)
    {
      if ((components[pos] instanceof JButton) && (((JButton) components[pos]).getText() != null)
          && ((JButton) components[pos]).getText().equals(buttonText))
      {
        return (JButton) components[pos];
      }
      else if (components[pos] instanceof Container)
      {
        button = findButton((Container) components[pos], buttonText);
        if (button != null)
        {
          return button;
        }
      }
    }
    return null;
  }
}
