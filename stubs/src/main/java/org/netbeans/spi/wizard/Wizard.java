// Stands in for the NetBeans Wizard library (org.netbeans.spi.wizard): a wizard's pages and state.
package org.netbeans.spi.wizard;

import java.util.HashMap;
import java.util.Map;

/**
 * The pages of a wizard in order, the page shown, and the data they share. Moves ask the page
 * shown first and go ahead only when it answers {@link WizardPanelNavResult#PROCEED}.
 */
public final class Wizard {

    private final WizardPage[] pages;
    private final WizardPage.WizardResultProducer producer;
    private final Map<Object, Object> data = new HashMap<Object, Object>();
    private int current;

    Wizard(WizardPage[] pages, WizardPage.WizardResultProducer producer) {
        if (pages.length == 0) {
            throw new IllegalArgumentException("A wizard needs at least one page");
        }
        this.pages = pages.clone();
        this.producer = producer;
        for (WizardPage page : this.pages) {
            page.joinWizard(data);
        }
    }

    public WizardPage getCurrentPage() {
        return pages[current];
    }

    public int getCurrentIndex() {
        return current;
    }

    public int getPageCount() {
        return pages.length;
    }

    public WizardPage getPage(int index) {
        return pages[index];
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoNext() {
        return current < pages.length - 1;
    }

    public boolean canFinish() {
        // Finish is allowed only on the last page; in the real library a page can also offer
        // Finish earlier through its forward navigation mode.
        return current == pages.length - 1;
    }

    /**
     * Shows the first page; called once as the wizard is displayed.
     */
    public void start() {
        current = 0;
        pages[current].render();
    }

    /**
     * @return whether the next page is now shown
     */
    public boolean next() {
        WizardPage page = pages[current];
        if (!canGoNext() || page.allowNext(page.getStepId(), data, this) != WizardPanelNavResult.PROCEED) {
            return false;
        }
        current++;
        pages[current].render();
        return true;
    }

    /**
     * @return whether the previous page is now shown
     */
    public boolean back() {
        WizardPage page = pages[current];
        if (!canGoBack() || page.allowBack(page.getStepId(), data, this) != WizardPanelNavResult.PROCEED) {
            return false;
        }
        current--;
        pages[current].render();
        return true;
    }

    /**
     * Asks the page shown whether the wizard may finish; only the last page can.
     */
    public boolean allowFinish() {
        WizardPage page = pages[current];
        return canFinish() && page.allowFinish(page.getStepId(), data, this) == WizardPanelNavResult.PROCEED;
    }

    /**
     * Builds the wizard's result; call once {@link #allowFinish()} said yes.
     */
    public Object finish() throws WizardException {
        return producer.finish(data);
    }

    /**
     * @return whether the wizard may close without a result
     */
    public boolean cancel() {
        return producer.cancel(data);
    }
}
