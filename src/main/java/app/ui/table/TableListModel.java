/*
 * Presents the rows of an ObjectTableModel as a Swing list, where each element is that row's typed
 * object. Every table change, whatever its kind or range, is passed on to list listeners as a
 * single contents-changed event that covers the whole list.
 */
package app.ui.table;

import java.util.HashSet;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This class wraps an ObjectTableModel to provide a ListModel.
 */
public class TableListModel<T> implements ListModel {
  private ObjectTableModel model;
  /**
   * Being a set, it notifies a listener that was added twice only once, and it gives no fixed
   * notification order.
   */
  Set<ListDataListener> listeners;

  public TableListModel(ObjectTableModel<T> model) {
    this.model = model;
    listeners = new HashSet<ListDataListener>();
    // This listener is never removed, so the table model keeps this list model reachable for as
    // long as the table model lives.
    this.model.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        fireContentsChanged();
      }
    });
  }

  private void fireContentsChanged() {
    ListDataEvent ev = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, model.getRowCount());
    for (ListDataListener listener : listeners) {
      listener.contentsChanged(ev);
    }
  }

  // ListModel implementation.....................................

  @Override
  public int getSize() {
    return model.getRowCount();
  }

  @Override
  public Object getElementAt(int n) {
    return model.getTypedValue(n);
  }

  @Override
  public void removeListDataListener(ListDataListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void addListDataListener(ListDataListener listener) {
    listeners.add(listener);
  }
}
