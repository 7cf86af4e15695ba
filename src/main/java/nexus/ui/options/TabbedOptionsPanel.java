/*
 * Abstract base for a preferences panel inside a dialog: subclasses register tabs in buildTabs,
 * each a label paired with a component in an insertion-ordered map. buildLayout then places the
 * labels in a bordered row and the components in a CardLayout keyed by label text. Clicking a
 * label, or calling selectTab with its text, highlights that label and flips to its card. Every
 * registered tab is also kept as a Toggleable; Save and Apply treat the options as changed when
 * any of them reports active, persist through OptionsManager and close the dialog.
 */
package nexus.ui.options;

import app.bratetix.ui.OptionsTabbedPane;
import app.bratetix.ui.PlotPanel;
import app.bratetix.ui.Toggleable;
import nexus.data.Project;
import app.nexus.ui.OptionsHelper;
import app.ui.ButtonBar;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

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

/**
 * A generic Nexus preferences dialog component. Consists of a set of
 * tabs for setting application preferences. Pick Apply, Save, Cancel, etc.
 * 
 */
public abstract class TabbedOptionsPanel extends JPanel {
   
    /**
     * Marks the selected tab; hover and exit handlers compare against it so the selected label
     * keeps this colour.
     */
    private final Color selectedColor = new Color(213,213,255); // light purple-ish  
    /**
     * Insertion order gives both the order of labels in the bar and the order of cards; label text
     * is also the card name used by showTab.
     */
    private final LinkedHashMap<JLabel,Component> tabs = 
        new LinkedHashMap<JLabel, Component>();    
    /**
     * Each tab registered through addScrollableTab or addNamedTab is added here for hasChanges.
     */
    private final ArrayList<Toggleable> toggleables = new ArrayList<Toggleable>();     
    private JPanel contentPanel;
    private CardLayout cardLayout;
    private final JDialog dialog;
       
    /**
     * buildLayout calls buildTabs immediately, so a subclass's tabs are registered during
     * construction, before that subclass's own field initializers and constructor body run.
     */
    TabbedOptionsPanel(JDialog owner, boolean showApply) {
        dialog = owner;
        buildLayout(showApply);
    }
    
    private JLabel createTabLabel(String text) {
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(JLabel.CENTER);                        
        label.setOpaque(true);
        label.setBackground(Color.white);
        return label;
    }
    
    /**
     * The scroller becomes the card, but the panel itself is recorded for change checks.
     */
    void addScrollableTab(PlotPanel panel, String name) {
        JScrollPane scroller = new JScrollPane(panel,                                         
                                         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tabs.put(createTabLabel(name), scroller);
        toggleables.add(panel);        
    }
    
    /**
     * Has to register tabs through addScrollableTab or addNamedTab; tabs added after construction
     * get no label or card.
     */
    protected abstract void buildTabs();
    
    /**
     * The tab's title becomes both the label text and the card name.
     */
    public void addNamedTab(OptionsTabbedPane tab) {
        tabs.put(createTabLabel(tab.getTitle()), tab);
        toggleables.add(tab);                
    }

    /**
     * Uses |= so isActive is called on every toggleable; the result is false when no tabs were
     * registered.
     */
    protected boolean hasChanges() {
        boolean hasChanges = false;        
        for(Toggleable toggleable: toggleables) {
            hasChanges |= toggleable.isActive();
        }
        return hasChanges;    
    }
    
    private class TabMouseListener extends MouseAdapter {
        
        @Override
        public void mouseClicked(MouseEvent evt) {    
            onTabClicked((JLabel)evt.getSource());
        }
        
        @Override
        public void mouseEntered(MouseEvent evt) {
            // The hand cursor is set on the whole panel, not the label, and mouseExited restores
            // the default.
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            JLabel label = (JLabel)evt.getSource();
            if (!selectedColor.equals(label.getBackground())) {
                label.setBackground(Color.lightGray);
            }
        }

        @Override
        public void mouseExited(MouseEvent evt) {
            setCursor(Cursor.getDefaultCursor());
            JLabel label = (JLabel)evt.getSource();
            if (!selectedColor.equals(label.getBackground())) {
                label.setBackground(Color.white);
            }
        }        
    }
    
    /**
     * Commits pending edits before checking so isActive reflects them; saves and closes only when
     * some tab is active.
     */
    protected void apply() {
        OptionsHelper.commitChanges();
        if (hasChanges()) {
            OptionsManager.getInstance().clearCurrentWindow();
            OptionsManager.getInstance().saveOptions(true);        
            closeDialog();
        }
    }
    
    private void closeDialog() {
        dialog.setVisible(false);
        dialog.dispose();
    }    
   
    /**
     * Flips to the card added under the label's text in buildLayout.
     */
    private void showTab(JLabel selectedLabel) {
        Component tab = tabs.get(selectedLabel);            
        cardLayout.show(contentPanel,selectedLabel.getText());                
    }
    
    private void buildLayout(boolean showApply) {
        // Runs first so the tab map is filled before the loops below read it.
        buildTabs();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));                               
        TabMouseListener tabLabelListener = new TabMouseListener();
        Box tabBar = Box.createHorizontalBox();
        tabBar.setBorder(BorderFactory.createLineBorder(Color.black));
        
        add(Box.createRigidArea(new Dimension(1, 10)));
        for(JLabel label: tabs.keySet()) {
            label.addMouseListener(tabLabelListener);
            tabBar.add(label);
        }
        // Trailing spacer after the last label.
        tabBar.add(Box.createRigidArea(new Dimension(1, 10)));
        add(tabBar);

        contentPanel = new JPanel();
        // CardLayout shows the first added card, the first registered tab, until a tab is clicked.
        contentPanel.setLayout(cardLayout = new CardLayout());
        for(JLabel name: tabs.keySet()) {
            Component tab = tabs.get(name);            
            contentPanel.add(name.getText(), tab);
        }
        add(contentPanel);
        
        Box savePanel = Box.createHorizontalBox();

        // Order is Save, Apply, Cancel; the showApply trim below depends on these indices.
        Action[] actions = new Action[]{
            new AbstractAction("Save") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (hasChanges()) {
                        OptionsManager.getInstance().saveOptions(true);
                        TabbedOptionsPanel.this.closeDialog();
                    }
                }
            },
            new AbstractAction("Apply") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (Project.getCurrent() == null) {
                        JOptionPane.showMessageDialog(dialog, "A project must be opened to apply changes.");
                    } else {
                        TabbedOptionsPanel.this.apply();
                    }
                }
            },
            new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TabbedOptionsPanel.this.closeDialog();
                }
            }};
        
        // Keeps Save at index 0 and Cancel at index 2, dropping Apply.
        if (!showApply) {
            actions = new Action[]{actions[0],actions[2]};
        }

        savePanel.add(ButtonBar.createButtonPanel(actions, true, 5));
        add(ButtonBar.createButtonPanel(actions, true, 5));
    }   
    
    private void onTabClicked(JLabel selectedLabel) {            
        // Every label is reset to white first, so the check below always sees white and the
        // clicked label always ends highlighted.
        for (JLabel labelItr: tabs.keySet()) {
            labelItr.setBackground(Color.white);
        }
        if (selectedLabel.getBackground().equals(selectedColor)) {
            selectedLabel.setBackground(Color.white);
        } else {
            selectedLabel.setBackground(selectedColor);
        }
        showTab(selectedLabel);
    }
    
    /**
     * Picks the first label whose text equals name exactly; with no match nothing changes.
     */
    protected void selectTab(String name) {
        JLabel selectedTab = null;
        Iterator<JLabel> iter = tabs.keySet().iterator();
        while(selectedTab == null && iter.hasNext()) {
            JLabel nextTab = iter.next();
            if (nextTab.getText().equals(name)) {
                selectedTab = nextTab;
            }
        }    
        if (selectedTab != null) {
            onTabClicked(selectedTab);
        }
    }
}
