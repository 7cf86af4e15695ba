package app.ui;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps track of registered windows so that they can all be hidden at once;
 * a window is disposed and dropped when it is closed.
 */
public class WindowRegistry {
    
    private ArrayList<Window> windows = new ArrayList<Window>();

    public WindowRegistry() {
    }
    
    public void register(Window w) {
        // The window is disposed and unregistered on close. Registering the same window twice adds
        // two listeners and two entries.
        w.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow(e.getWindow());
            }
        });
        windows.add(w);
    }
    
    private void closeWindow(Window w) {
        w.dispose();
        windows.remove(w);
    }
    
    public void hideAll() {
        // This only hides windows; they stay registered and can be shown again.
        for (Iterator i = windows.iterator(); i.hasNext();) {
            Window w = (Window) i.next();
            w.setVisible(false);
        }
    }
}
