package org.netbeans.spi.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Pages are visited in order, and a page's navigation answer decides whether a move happens.
 */
public class WizardTest {

    private static final List<String> rendered = new ArrayList<String>();

    @SuppressWarnings("serial")
    private static class Page extends WizardPage {
        boolean ready;

        Page(String id) {
            super(id, "Page " + id);
        }

        @Override
        protected void renderingPage() {
            rendered.add(getStepId() + ":" + getWizardData("choice"));
        }

        @Override
        public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
            if (!ready) {
                return WizardPanelNavResult.REMAIN_ON_PAGE;
            }
            putWizardData("choice", stepName);
            return WizardPanelNavResult.PROCEED;
        }

        @Override
        public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
            return ready ? WizardPanelNavResult.PROCEED : WizardPanelNavResult.REMAIN_ON_PAGE;
        }
    }

    @Test
    public void navigationFollowsThePagesAnswers() throws WizardException {
        rendered.clear();
        Page first = new Page("one");
        Page second = new Page("two");
        Wizard w = WizardPage.createWizard(new WizardPage[] { first, second }, new WizardPage.WizardResultProducer() {
            public Object finish(Map data) throws WizardException {
                if (data.get("choice") == null) {
                    throw new WizardException("nothing chosen");
                }
                return "result of " + data.get("choice");
            }

            public boolean cancel(Map settings) {
                return settings.isEmpty();
            }
        });
        w.start();
        assertFalse(w.canGoBack());
        assertFalse(w.canFinish());

        assertFalse("a page that is not ready keeps the wizard on it", w.next());
        assertEquals(first, w.getCurrentPage());
        assertTrue("nothing stored yet, so cancel is allowed", w.cancel());

        first.ready = true;
        assertTrue(w.next());
        assertEquals(second, w.getCurrentPage());
        assertFalse(w.canGoNext());
        assertTrue(w.canFinish());
        assertFalse("the last page refuses Finish until ready", w.allowFinish());
        assertFalse("the producer refuses cancel once data is stored", w.cancel());

        assertTrue(w.back());
        assertEquals(first, w.getCurrentPage());
        assertTrue(w.next());
        second.ready = true;
        assertTrue(w.allowFinish());
        assertEquals("result of one", w.finish());
        assertEquals("each page is rendered as it is shown, seeing the data stored before",
                java.util.Arrays.asList("one:null", "two:one", "one:one", "two:one"), rendered);
    }

    @Test
    public void producerFailureIsPassedOn() {
        Page only = new Page("only");
        Wizard w = WizardPage.createWizard(new WizardPage[] { only }, new WizardPage.WizardResultProducer() {
            public Object finish(Map data) throws WizardException {
                throw new WizardException("cannot finish");
            }

            public boolean cancel(Map settings) {
                return true;
            }
        });
        try {
            w.finish();
            fail("the producer's failure was lost");
        } catch (WizardException e) {
            assertEquals("cannot finish", e.getMessage());
        }
        assertNull(only.getWizardData("choice"));
    }
}
