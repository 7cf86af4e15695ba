// Stands in for the NetBeans Wizard library (org.netbeans.spi.wizard): a page's navigation answer.
package org.netbeans.spi.wizard;

/**
 * What a page answers when the user asks to leave it by Next, Back or Finish.
 */
public final class WizardPanelNavResult {

    /** The move goes ahead. */
    public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult("PROCEED");

    /** The move is refused and the page stays shown. */
    public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult("REMAIN_ON_PAGE");

    private final String name;

    private WizardPanelNavResult(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
