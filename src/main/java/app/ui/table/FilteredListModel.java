/*
 * Keeps a list of the source model's elements that pass the subclass's accept test, and serves it
 * as its own list model. The list is rebuilt from scratch at construction and on every add, remove
 * or change event from the source, and each rebuild sends one contents-changed event to every
 * registered listener. Listeners are stored as WeakListDataListener proxies in a set. Registering
 * a listener also clears out proxies whose listener has gone.
 */
package app.ui.table;

import app.ui.WeakListDataListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class FilteredListModel implements ListModel,ListDataListener{

    ListModel source;

    List filtered;

    HashSet<WeakListDataListener> listeners=new HashSet<>();

    public FilteredListModel(ListModel source){
        this.source=source;
        this.filtered=new ArrayList();
        // The source holds this model only through a WeakListDataListener proxy, not as a direct
        // listener.
        source.addListDataListener(new WeakListDataListener(this));
        refresh();
    }

    public void intervalAdded(ListDataEvent e) {
        refresh();
    }

    public void intervalRemoved(ListDataEvent e) {
        refresh();
    }

    public void contentsChanged(ListDataEvent e) {
        refresh();
    }

    /**
     * Scans every source index, so accept receives the source index, not the position in the
     * filtered list.
     */
    private void refresh(){
        filtered.clear();
        for(int i=0;i<source.getSize();i++){
            Object object=source.getElementAt(i);
            if(accept(i,object))
                filtered.add(object);
        }
        fireContentsChanged();
    }

    private void fireContentsChanged(){
        // The event spans 0 to the new size, so listeners treat the whole list as changed.
        ListDataEvent event=new ListDataEvent(this,ListDataEvent.CONTENTS_CHANGED,0,getSize());
        for(ListDataListener listener:listeners)
            listener.contentsChanged(event);
    }

    abstract protected boolean accept(int index,Object object);

    public int getSize() {
        return filtered.size();
    }

    public Object getElementAt(int index) {
        return filtered.get(index);
    }

    public void addListDataListener(ListDataListener l) {
        // drops proxies whose listener is gone
        removeListDataListener(null);
        if(!(l instanceof WeakListDataListener))
            listeners.add(new WeakListDataListener(l));
        else
            listeners.add((WeakListDataListener)l);
    }

    public void removeListDataListener(ListDataListener l) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            WeakListDataListener sol = (WeakListDataListener)it.next();
            // Matches when the caller passes the proxy object itself.
            if (sol == l) {
                it.remove();
                continue;
            }
            ListDataListener listener = sol.getListener();
            // A null listener marks a stale proxy, so removeListDataListener(null) only prunes
            // those proxies.
            if (listener == null || listener == l)
                it.remove();
        }
    }

}
