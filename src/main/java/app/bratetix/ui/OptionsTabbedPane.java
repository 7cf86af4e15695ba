/*
 * Tabbed pane holding PlotPanel tabs under a fixed title; it counts as active when any of its tabs
 * is active. Tabs go in only through addOptionsPanel, which calls the superclass add directly,
 * because the overridden add(String, Component) always throws.
 */
package app.bratetix.ui;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class OptionsTabbedPane extends JTabbedPane implements Toggleable {

    private final String name;

    public OptionsTabbedPane(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public void addOptionsPanel(String title, PlotPanel plotPanel) {
        super.add(title, plotPanel);
    }

    @Override
    public Component add(String title, Component component) {
        throw new IllegalArgumentException("Use addOptionsPanel instead");
    }

    @Override
    public boolean isActive() {
        boolean optionsActive = false;
        for (int i = 0; i < getTabCount(); i++) {
            final PlotPanel plotPanel = (PlotPanel) getComponent(i);
            optionsActive |= plotPanel.isActive();
        }
        return optionsActive;
    }
    
}
