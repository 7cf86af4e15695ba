/*
 * Copies a string to the system clipboard as plain text, and the StringSelection also serves as
 * the clipboard owner.
 */
package app.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Puts text on the system clipboard.
 */
public class ClipboardWriter {

    public void write(String text) {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
