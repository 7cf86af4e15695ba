/*
 * Static helpers that collect and group Attributes items by their key/value pairs: they gather all
 * keys, gather the distinct sorted values for each key, pick an ordered subset of keys from one
 * item, group items by those picks, and give each value an evenly spaced hue.
 */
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
     * A null validKeys accepts every key, and the value sets are TreeSets, so they come back
     * sorted and without duplicates.
     */
    public static<T extends Attributes> Map<String, Set<String>> valuesByKey(Collection<T> items, Set<String> validKeys) {
        Map<String, Set<String>> values = new HashMap<>();
        for(T item : items) {
            Map<String, String> pairs = item.getValues();
            for(String key : pairs.keySet()) {
                // skip keys that are not requested
                if (validKeys != null && !validKeys.contains(key)) {
                    continue;
                }
                // get the group or create it
                Set<String> keySet = values.get(key);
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

    public static Map<String, Color> assignColors(String uuid, Set<String> values) {
        TreeSet<String> sorted = new TreeSet<String>(values);
        // Seeding with the uuid's hash gives the same uuid the same starting hue, and the step
        // spreads the values around the hue circle, so 4 values are 0.25 apart.
        float rand = new Random(uuid.hashCode()).nextFloat();
        float step = 1.0f / sorted.size();
        Map<String, Color> colorLookup = new HashMap<String, Color>();
        for(String value : sorted) {
            // Hues above 1 wrap around, because getHSBColor uses only the fractional part of the
            // hue.
            colorLookup.put(value, Color.getHSBColor(rand,1.f, 1.f));
            rand += step;
        }
        return colorLookup;
    }

    public static <T extends Attributes> Set<String> collectKeys(Collection<T> items) {
        Set<String> keys = new TreeSet<String>();
        for(T item : items) {
            // get all keys
            keys.addAll(item.getValues().keySet());
        }
        return keys;
    }

    /**
     * Missing keys map to an empty string, so items lacking a key still share a group, and the
     * result follows the order of keys.
     */
    public static LinkedHashMap<String, String> pickValues(Attributes item, List<String> keys) {
        Map<String,String> pairs = item.getValues();
        LinkedHashMap<String, String> picks = new LinkedHashMap<>();
        for(String key : keys) {
            String value = pairs.get(key);
            if(value == null) {
                value = "";
            }
            picks.put(key, value);
        }
        return picks;
    }

    /**
     * Group keys are compared with map equality, so items that agree on every picked value land in
     * the same set.
     */
    public static <T extends Attributes> Map<LinkedHashMap<String, String>, Set<T>>
    groupByValues(Collection<T> items, List<String> groupers) {
        Map<LinkedHashMap<String, String>, Set<T>> map = new HashMap<>();
        for (T item : items) {
            LinkedHashMap<String, String> key = pickValues(item, groupers);
            // creates the set if missing
            MapUtils.getOrCreateSet(map, key).add(item);
        }
        return map;
    }
}
