/*
 * Holds a list of selected strings and a target DB count, which starts at 1. getMap and setMap
 * convert both to and from a map for saving.
 */
package app.norvitia.settings;

import app.io.MapHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectionConfig implements MapHolder {
    private static final String SELECTION_LIST_KEY = "SelectionList";
    private static final String TARGET_DB_COUNT_KEY = "TargetDBCount";

    private List<String> selectionList = new ArrayList<String>();
    private int targetDbCount;

    {
        targetDbCount = 1;
    }

    @Override
    public Map getMap() {
        Map map = new HashMap();
        // The live list goes into the map, so later edits to the list show up in a map that was
        // already returned.
        map.put(SELECTION_LIST_KEY, selectionList);
        map.put(TARGET_DB_COUNT_KEY, targetDbCount);
        return map;
    }

    @Override
    public void setMap(Map map) {
        // A null map or a null entry leaves the field as it was. A present list is adopted without
        // copying, and the count value must be an Integer for the cast to succeed.
        if(map != null) {
            if(map.get(SELECTION_LIST_KEY) != null) {
                selectionList = (List<String>)map.get(SELECTION_LIST_KEY);
            }
            if(map.get(TARGET_DB_COUNT_KEY) != null) {
                targetDbCount = (Integer)map.get(TARGET_DB_COUNT_KEY);
            }
        }
    }

    public void setSelectionList(List<String> list) {
        selectionList = new ArrayList<String>(list);
    }

    public List<String> getSelectionList() {
        return selectionList;
    }

    public void setTargetDbCount(int count) {
        targetDbCount = count;
    }

    public int getTargetDbCount() {
        return targetDbCount;
    }

}
