// Stands in for the NetBeans Wizard library (org.netbeans.spi.wizard): one page of a wizard.
package org.netbeans.spi.wizard;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * One page of a wizard. Pages share one map of wizard data, and each may refuse a move away from
 * it by answering {@link WizardPanelNavResult#REMAIN_ON_PAGE}.
 */
@SuppressWarnings("serial")
public class WizardPage extends JPanel {

    /**
     * Builds the wizard's result from its data once the last page allows Finish.
     */
    public interface WizardResultProducer {

        Object finish(Map wizardData) throws WizardException;

        /**
         * @return whether the wizard may close without a result
         */
        boolean cancel(Map settings);
    }

    private final String stepId;
    private final String description;
    /** The data of the wizard this page belongs to; the page's own until it joins one. */
    private Map<Object, Object> wizardData = new HashMap<Object, Object>();

    public WizardPage(String stepId, String description) {
        this.stepId = stepId;
        this.description = description;
    }

    /**
     * Makes a wizard showing the pages in the given order.
     */
    public static Wizard createWizard(WizardPage[] pages, WizardResultProducer producer) {
        return new Wizard(pages, producer);
    }

    public String getStepId() {
        return stepId;
    }

    public String getDescription() {
        return description;
    }

    void joinWizard(Map<Object, Object> data) {
        data.putAll(wizardData);
        wizardData = data;
    }

    /**
     * Values reach the shared map only through this call; the real library's pages also store the
     * values of their named components automatically.
     */
    protected void putWizardData(Object key, Object value) {
        wizardData.put(key, value);
    }

    protected Object getWizardData(Object key) {
        return wizardData.get(key);
    }

    /**
     * Called each time just before the page is shown; lays the page out anew.
     */
    protected void renderingPage() {
        revalidate();
    }

    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    void render() {
        renderingPage();
    }
}
