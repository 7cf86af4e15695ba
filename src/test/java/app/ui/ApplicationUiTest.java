/*
 * Checks ConsoleDialogs, an ApplicationUi that works through System.out and System.in.
 * Constructing it makes it the shared instance, and it prints messages and error lists and reads
 * answers to questions and text prompts. Each test sends standard output to a buffer first.
 * Afterwards both streams are put back and ApplicationUi.instance is cleared, so a later test
 * doesn't find this test's dialogs.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApplicationUiTest {

    /**
     * The streams in place before the test; restore puts them back so other tests print and read
     * normally.
     */
    private PrintStream savedOut;
    private InputStream savedIn;
    private ByteArrayOutputStream out;

    @Before
    public void captureConsole() {
        savedOut = System.out;
        savedIn = System.in;
        out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(savedOut);
        System.setIn(savedIn);
        ApplicationUi.instance = null;
    }

    @Test
    public void callerFormsReachTheConsoleImplementation() {
        ApplicationUi ui = new ConsoleDialogs(true);
        // Constructing ConsoleDialogs is enough to make it the instance that getInstance returns.
        assertSame(ui, ApplicationUi.getInstance());

        ui.showMessage("done", "Export");
        ui.showErrors("Loading", Arrays.asList("bad row"));
        String printed = out.toString();
        assertTrue(printed.contains("Title: Export"));
        // The test expects the single error entry to be printed as "W 1 bad row".
        assertTrue(printed.contains("W 1 bad row"));

        // The dialogs were built before this stream was set, so the test relies on each question
        // reading the current System.in.
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));
        assertTrue(ui.confirm("Delete", "Delete the factor?"));
        // empty input keeps the offered text
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        assertEquals("Factor 1", ui.askText("Factor name", "Factor 1"));
        assertFalse(ui.isCancelled());
    }

    @Test(expected = IllegalStateException.class)
    public void aQuestionWithoutInteractiveInputIsRefused() {
        // Built with false, the dialogs have no interactive input, and a question must throw
        // IllegalStateException.
        new ConsoleDialogs(false).confirm("Delete", "Delete the factor?");
    }
}
