/*
 * Forwards table model events to a listener held only by weak reference; once that listener has
 * been collected, the next event schedules this wrapper's removal from the model that sent it.
 */
package app.ui.table;

import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class WeakTableModelListener
    implements TableModelListener
{
    WeakReference<TableModelListener> ref;

    public WeakTableModelListener(TableModelListener referent)
    {
        ref = new WeakReference(referent);
    }

    public void tableChanged(TableModelEvent e)
    {
        TableModelListener listener = ref.get();
        if (listener == null)
            this.removeFromModel(e.getSource());
        else
            listener.tableChanged(e);
    }

    private void removeFromModel(Object model)
    {
        if (model != null)
        {
            final Object fmodel = model;
            // invokeLater queues the removal on the event dispatch thread instead of running it
            // inside this tableChanged call, while the model is still notifying its listeners.
            SwingUtilities.invokeLater(new Runnable() {
            public void run()
                {
                    ((TableModel)fmodel).removeTableModelListener(WeakTableModelListener.this);
                }
            });
        }
    }
}
