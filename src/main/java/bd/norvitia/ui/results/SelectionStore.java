/*
 * Holds one lazily created, shared set of selected strings; reset drops the instance so the next
 * getInstance starts empty, and getItems returns the live set itself.
 */
package bd.norvitia.ui.results;

import java.util.HashSet;
import java.util.Set;

public class SelectionStore
{
   private static SelectionStore instance;

   private Set<String> items;

   private SelectionStore()
   {
      items = new HashSet<String>();
   }

   static public SelectionStore getInstance()
   {
      if (instance == null)
      {
         instance = new SelectionStore();
      }
      return instance;
   }

   static public void reset()
   {
      instance = null;
   }

   public void add(String item)
   {
      items.add(item);
   }

   public void remove(String item)
   {
      items.remove(item);
   }

   public Set<String> getItems()
   {
      return items;
   }
}
