package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import org.junit.Test;

public class ButtonBarTest {

    private static Action action(String name) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

    private static JButton buttonAt(ButtonBar bar, int index) {
        int seen = 0;
        for (int i = 0; i < bar.getComponentCount(); i++) {
            if (bar.getComponent(i) instanceof JButton) {
                if (seen++ == index) {
                    return (JButton) bar.getComponent(i);
                }
            }
        }
        throw new AssertionError("no button " + index);
    }

    @Test
    public void dialogBarKeepsTheActionOrderAndGivesButtonsOneWidth() {
        ButtonBar bar = ButtonBar.createButtonBar(new Action[] { action("Ok"), action("Cancel and close") }, true, 10);
        assertEquals("Ok", buttonAt(bar, 0).getText());
        assertEquals("Cancel and close", buttonAt(bar, 1).getText());
        assertEquals(buttonAt(bar, 1).getPreferredSize().width, buttonAt(bar, 0).getPreferredSize().width);
    }

    @Test
    public void toolbarKeepsEachButtonsOwnWidth() {
        JButton small = new JButton("A");
        JButton wide = new JButton("A much wider button");
        int smallWidth = small.getPreferredSize().width;
        ButtonBar bar = ButtonBar.create(new JButton[] { small, wide }, false, 4);
        assertSame(small, buttonAt(bar, 0));
        assertEquals(smallWidth, small.getPreferredSize().width);
    }

    @Test
    public void runOnEventThreadReturnsAfterTheTaskRan() {
        final int[] ran = new int[1];
        ButtonBar.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                ran[0]++;
            }
        });
        assertEquals(1, ran[0]);
    }

    @Test
    public void prototypeAndLabelHaveTheAskedLength() {
        assertEquals(40, ButtonBar.createPrototype(40).length());
        assertEquals("***", ButtonBar.getLabel(3));
    }
}
