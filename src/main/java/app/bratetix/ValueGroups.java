package app.bratetix;

import app.util.MapUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class ValueGroups {

    /**
     * A null validKeys keeps every key. The result holds each key's distinct values, sorted.
     */
    public static<T extends Attributes2> Map<java.lang.String, Set<java.lang.String>> valuesByKey(Collection<T> items, Set<java.lang.String> validKeys) {
        Map<java.lang.String, Set<java.lang.String>> values = new HashMap<>();
        for(T item : items) {
            Map<java.lang.String, java.lang.String> pairs = item.getValues();
            for(java.lang.String key : pairs.keySet()) {
                // skip keys that are not requested
                if (validKeys != null && !validKeys.contains(key)) {
                    continue;
                }
                // get the group or create it
                Set<java.lang.String> keySet = values.get(key);
                if(keySet == null) {
                    keySet = new TreeSet<>();
                    values.put(key, keySet);
                }
                // add the value
                keySet.add(pairs.get(key));
            }
        }
        return values;
    }

    public static Map<java.lang.String, Color> assignColors(java.lang.String uuid, Set<java.lang.String> values) {
        TreeSet<java.lang.String> sorted = new TreeSet<java.lang.String>(values);
        // Seeding with the uuid's hash gives the same colors for the same uuid and values.
        float rand = new Random(uuid.hashCode()).nextFloat();
        // Hues are spread evenly from the seeded start. With 4 values and a start of 0.3, the hues
        // are 0.3, 0.55, 0.8 and 1.05; getHSBColor uses only the fractional part, so 1.05 acts as
        // 0.05. An empty set gives an infinite step, the loop never runs, and the map is empty.
        float step = 1.0f / sorted.size();
        Map<java.lang.String, Color> colorLookup = new HashMap<java.lang.String, Color>();
        for(java.lang.String value : sorted) {
            colorLookup.put(value, Color.getHSBColor(rand,1.f, 1.f));
            rand += step;
        }
        return colorLookup;
    }

    public static <T extends Attributes2> Set<java.lang.String> collectKeys(Collection<T> items) {
        Set<java.lang.String> keys = new TreeSet<java.lang.String>();
        for(T item : items) {
            // get all keys
            keys.addAll(item.getValues().keySet());
        }
        return keys;
    }

    public static LinkedHashMap<java.lang.String, java.lang.String> pickValues(Attributes2 item, List<java.lang.String> keys) {
        Map<java.lang.String,java.lang.String> pairs = item.getValues();
        LinkedHashMap<java.lang.String, java.lang.String> picks = new LinkedHashMap<>();
        for(java.lang.String key : keys) {
            java.lang.String value = pairs.get(key);
            // Missing keys become "" so every pick has all grouping keys in list order, and items
            // lacking a key still group together.
            if(value == null) {
                value = "";
            }
            picks.put(key, value);
        }
        return picks;
    }

    public static <T extends Attributes2> Map<LinkedHashMap<java.lang.String, java.lang.String>, Set<T>>
    groupByValues(Collection<T> items, List<java.lang.String> groupers) {
        // Map keys compare by content, so items with equal picked values share one set.
        Map<LinkedHashMap<java.lang.String, java.lang.String>, Set<T>> map = new HashMap<>();
        for (T item : items) {
            LinkedHashMap<java.lang.String, java.lang.String> key = pickValues(item, groupers);
            // creates the set if missing
            MapUtils.getOrCreateSet(map, key).add(item);
        }
        return map;
    }
}
