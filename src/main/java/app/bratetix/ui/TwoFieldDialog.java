/*
 * An abstract panel that asks for two text values, each on its own labelled row, with Ok and
 * Cancel buttons below. Subclasses supply onOk and onCancel, which the buttons call. They read the
 * input through getFirstValue and getSecondValue, which return trimmed text.
 */
package app.bratetix.ui;

import app.ui.ButtonBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Very simple component for getting two-piece information from the user.
 */
public abstract class TwoFieldDialog extends JPanel 
{
    /**
     * Both fields are created in layoutFields, which the constructor calls, so the getters work on
     * any constructed instance.
     */
    private JTextField fld1, fld2;
    
    public TwoFieldDialog(String label1, String label2)
    {
        layoutFields(label1, label2);
    }
    
    private void layoutFields(String label1, String label2)
    {
        setLayout(new BorderLayout());
        JPanel itemPane = new JPanel();
        itemPane.setLayout(new BoxLayout(itemPane, BoxLayout.Y_AXIS));
        itemPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        Box box1 = Box.createHorizontalBox();
        JLabel min_label = new JLabel(label1);
        // Labels are pinned at 80 by 27 pixels, so both fields start at the same x position.
        min_label.setPreferredSize(new Dimension(80, 27));
        min_label.setMinimumSize(new Dimension(80, 27));
        min_label.setMaximumSize(new Dimension(80, 27));
        box1.add(min_label);
        fld1 = new JTextField();
        // Each field keeps a fixed 27-pixel height but can stretch from 10 to 1000 pixels wide
        // with its box.
        fld1.setPreferredSize(new Dimension(100, 27));
        fld1.setMinimumSize(new Dimension(10, 27));
        fld1.setMaximumSize(new Dimension(1000, 27));
        box1.add(Box.createHorizontalStrut(5));
        box1.add(fld1);
        itemPane.add(box1);
        itemPane.add(Box.createVerticalStrut(5));
        
        Box box2 = Box.createHorizontalBox();
        JLabel max_label = new JLabel(label2);
        max_label.setPreferredSize(new Dimension(80, 27));
        max_label.setMinimumSize(new Dimension(80, 27));
        max_label.setMaximumSize(new Dimension(80, 27));
        box2.add(max_label);
        fld2 = new JTextField();
        fld2.setPreferredSize(new Dimension(100, 27));
        fld2.setMinimumSize(new Dimension(10, 27));
        fld2.setMaximumSize(new Dimension(1000, 27));
        box2.add(Box.createHorizontalStrut(5));
        box2.add(fld2);
        itemPane.add(box2);
        // Vertical glue takes any leftover height, so the two rows stay at the top when the panel
        // grows.
        itemPane.add(Box.createRigidArea(new Dimension(3, 3)));
        itemPane.add(Box.createVerticalGlue());
        add(itemPane, BorderLayout.CENTER);
        
        // The actions only forward to the abstract hooks; nothing here closes or hides the panel.
        Action okAction = new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent e) {
                TwoFieldDialog.this.onOk();
            }           
        };
        Action cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                TwoFieldDialog.this.onCancel();
            }           
        };
        Action[] actions = new Action[] { okAction, cancelAction };
        add(ButtonBar.createButtonBar(actions, true, 5), BorderLayout.SOUTH);
    }
    
    
    protected abstract void onOk();
    
    protected abstract void onCancel();
    
    /**
     * @return the first value from our component.
     */
    public String getFirstValue()
    {
        // Leading and trailing whitespace is dropped, so a field holding only spaces yields an
        // empty string. Null comes back only if getText returns null.
        String result = fld1.getText();
        return result != null ? result.trim() : null;   
    }
    
    /**
     * @return the second value from our component
     */
    public String getSecondValue()
    {
        String result = fld2.getText();
        return result != null ? result.trim() : null;
    }
}
