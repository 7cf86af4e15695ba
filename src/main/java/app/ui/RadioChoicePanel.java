/*
 * Shows one radio button per option string in a vertical column and keeps the text of the last
 * button clicked, starting from the preselected value given to the constructor.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A helper panel with several radio buttons for simple choice
 */
public class RadioChoicePanel extends JPanel implements ActionListener
{
  private List<String> options;
  private JRadioButton[] buttons;
  private String selected;

  public RadioChoicePanel(List<String> options, String selected)
  {
    this.options = options;
    this.selected = selected;
    buildLayout();
  }

  private void buildLayout()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    buttons = new JRadioButton[options.size()];
    // Starts at -1 because the index is pre-incremented before each use.
    int i = -1;
    // The group lets at most one button be selected at a time.
    ButtonGroup group = new ButtonGroup();
    for (String opt: options)
    {
      buttons[++i] = new JRadioButton(opt);
      add(buttons[i]);
      buttons[i].addActionListener(this);
      group.add(buttons[i]);
      // If selected matches no option, no button starts selected, and getSelected returns that
      // value until a button is clicked.
      if (opt.equals(selected))
        buttons[i].setSelected(true);
      add(Box.createVerticalStrut(5));
    }
  }

  public String getSelected()
  {
    return selected;
  }

  @Override
  public void actionPerformed(ActionEvent ev)
  {
    JRadioButton button = (JRadioButton) ev.getSource();
    selected = button.getText();
  }
}
