/*
 * A modal dialog that collects the sender, recipients, subject and body, and on Send mails the
 * message through Mailer. The dialog closes only after a send returns normally. The layout is
 * built first, so the overloaded constructor can fill in the subject and body fields it creates.
 */
package app.ui;

import bd.net.Mailer;
import app.util.AppException;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Pop up window with email form.
 */
@Deprecated
public class EmailDialog extends JDialog
{
  private JTextField toField;
  private JTextField fromField;
  private JTextField subjectField; 
  private JTextArea bodyArea;

  public EmailDialog(Dialog parent)
  {
    super(parent);
    buildLayout();
    // The size comes from DialogUtils with the factors 0.6 and 0.35, and the dialog is then
    // centred over its parent.
    setSize(DialogUtils.getClampedDialogSize(0.6, 0.35));
    setLocation(DialogUtils.getComponentCenterLocation(parent));
    setModal(true);
  }

  public EmailDialog(Dialog parent, String subject, String body)
  {
    this(parent);
    subjectField.setText(subject);
    bodyArea.setText(body);
  }

  private void buildLayout()
  {
    setTitle("Email");
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Each row pairs a label fixed at 50 by 25 pixels with a field that may stretch up to 1000
    // wide but stays 25 high, so BoxLayout does not grow these rows vertically.
    Box hbox = Box.createHorizontalBox();
    JLabel label = new JLabel("To:");
    label.setPreferredSize(new Dimension(50, 25));
    label.setMinimumSize(new Dimension(50, 25));
    label.setMaximumSize(new Dimension(50, 25));
    hbox.add(label);
    toField = new JTextField();
    toField.setPreferredSize(new Dimension(100, 25));
    toField.setMinimumSize(new Dimension(100, 25));
    toField.setMaximumSize(new Dimension(1000, 25));
    hbox.add(toField);
    mainPanel.add(hbox);
    mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

    hbox = Box.createHorizontalBox();
    label = new JLabel("From:");
    label.setPreferredSize(new Dimension(50, 25));
    label.setMinimumSize(new Dimension(50, 25));
    label.setMaximumSize(new Dimension(50, 25));
    hbox.add(label);
    fromField = new JTextField();
    fromField.setPreferredSize(new Dimension(100, 25));
    fromField.setMinimumSize(new Dimension(100, 25));
    fromField.setMaximumSize(new Dimension(1000, 25));
    hbox.add(fromField);
    mainPanel.add(hbox);
    mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

    hbox = Box.createHorizontalBox();
    label = new JLabel("Subject:");
    label.setPreferredSize(new Dimension(50, 25));
    label.setMinimumSize(new Dimension(50, 25));
    label.setMaximumSize(new Dimension(50, 25));
    hbox.add(label);
    subjectField = new JTextField();
    subjectField.setPreferredSize(new Dimension(100, 25));
    subjectField.setMinimumSize(new Dimension(100, 25));
    subjectField.setMaximumSize(new Dimension(1000, 25));
    hbox.add(subjectField);
    mainPanel.add(hbox);
    mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

    hbox = Box.createHorizontalBox();
    // The body row sets no size limits, so its scroll pane can take the space left over by the
    // fixed-height rows.
    bodyArea = new JTextArea();
    hbox.add(new JScrollPane(bodyArea));
    mainPanel.add(hbox);

    mainPanel.add(Box.createHorizontalGlue());

    add(mainPanel);
    add(ButtonBar.create(new Action[] {
      new AbstractAction("Send")
      {
        public void actionPerformed(ActionEvent ev)
        {
          // A validation failure returns false and keeps the dialog open so the user can correct
          // the fields. A mail error leaves sendMessage as an AppException and also skips close.
          if (!sendMessage())
            return;
          close();     
        }
      },
      new AbstractAction("Cancel")
      {
        public void actionPerformed(ActionEvent ev)
        {
          close();
        }
      },
    }, true, 5), BorderLayout.SOUTH);
  }
  
  private boolean sendMessage()
  {
    try
    {
      String fromAddr = fromField.getText();
      // Blank means null or only whitespace. The sender is checked before the recipients, so when
      // both are empty only the From message appears.
      if (isBlank(fromAddr))
      {
        JOptionPane.showMessageDialog(EmailDialog.this, "The From field is empty.");
        return false;
      }

      String toField_ = toField.getText();
      if (isBlank(toField_))
      {
        JOptionPane.showMessageDialog(EmailDialog.this, "The To field is empty.");
        return false;
      }
      // The To text is split on commas, giving one entry per recipient.
      String[] recipients = TextUtil.split(toField_, ',');
  
      Mailer mailer = new Mailer("smtp.office365.com", fromAddr, Mailer.getAuthenticator("mailer@mail.example", "PASSWORD_PLACEHOLDER"));
      mailer.send(recipients, subjectField.getText(), bodyArea.getText());
      return true;
    }
    catch (AddressException ex)
    {
      throw new AppException(ex);
    }
    catch (MessagingException ex)
    {
      throw new AppException(ex);
    }
  }

  private boolean isBlank(String string)
  {
    return string == null || "".equals(string.trim());
  }

  /**
   * Only disposes the dialog; both the Send and Cancel buttons route through here.
   */
  private void close()
  {
    dispose();
  }
}
