/*
 * Checks three helpers. IterableUtil.transform gives a lazy mapped view. Converters.allOf joins
 * boolean transformers and stops at the first false. BiMultiMap links left keys to right values so
 * that each right value has a single owner, and its ManyToOneMap inverse writes through to the
 * map.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CollectionsTest {

    @Test
    public void mappedIterablesConvertLazilyOnEachPass() {
        // Each apply records its argument, so the list shows how often conversion runs and when it
        // runs.
        final List<Integer> calls = new ArrayList<>();
        Transformer<Integer, String> describe = new Transformer<Integer, String>() {
            @Override
            public String apply(Integer i) {
                calls.add(i);
                return "#" + i;
            }
        };
        Iterable<String> view = IterableUtil.transform(Arrays.asList(1, 2), describe);
        // Creating the view has not converted anything yet.
        assertTrue(calls.isEmpty());
        assertEquals(Arrays.asList("#1", "#2"), ListUtil.toList(view.iterator()));
        assertEquals(Arrays.asList("#1", "#2"), ListUtil.toList(view.iterator()));
        // Two passes over two elements make four calls, so converted values are not kept between
        // iterators.
        assertEquals(4, calls.size());
    }

    @Test
    public void allOfAcceptsTransformersAndStopsAtTheFirstFalse() {
        final List<String> seen = new ArrayList<>();
        Transformer<String, Boolean> notEmpty = new Transformer<String, Boolean>() {
            @Override
            public Boolean apply(String s) {
                seen.add("notEmpty");
                return !s.isEmpty();
            }
        };
        Transformer<String, Boolean> shortText = new Transformer<String, Boolean>() {
            @Override
            public Boolean apply(String s) {
                seen.add("short");
                return s.length() < 4;
            }
        };
        Transformer<String, Boolean> both = Converters.allOf(notEmpty, shortText);
        assertTrue(both.apply("abc"));
        seen.clear();
        assertFalse(both.apply(""));
        // The empty string fails notEmpty, so shortText is never called and only one entry is
        // recorded.
        assertEquals(Collections.singletonList("notEmpty"), seen);
    }

    @Test
    public void biMultiMapMovesARightValueToItsNewOwner() {
        BiMultiMap<String, Integer> map = new BiMultiMap<>();
        map.link("a", 1);
        map.link("a", 2);
        // Linking 2 to "b" takes it away from "a", which keeps only 1; each right value belongs to
        // one left key.
        map.link("b", 2);
        assertEquals("b", map.ownerOf(2));
        assertEquals(Collections.singleton(1), map.getRightsOf("a"));
        assertEquals(Collections.singleton("b"), map.getLeftsOf(2));
        ManyToOneMap<Integer, String> inverse = map.inverse();
        assertEquals("a", inverse.getSingle(1));
        // putAll on the inverse links 5 and 6 to "c" in the map itself.
        inverse.putAll(Arrays.asList(5, 6), "c");
        assertEquals(2, map.getRightsOf("c").size());
        // Removing the left key "c" also unlinks its right values, so 5 is left with no owner.
        map.removeLeft("c");
        assertNull(map.ownerOf(5));
    }
}
