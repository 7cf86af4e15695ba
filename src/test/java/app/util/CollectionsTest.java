package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionsTest {

    @Test
    public void sortedArrayMapLooksUpAndIteratesInKeyOrder() {
        Map<String, Integer> source = new HashMap<>();
        source.put("pear", 3);
        source.put("apple", 1);
        source.put("fig", 2);
        SortedArrayMap<String, Integer> map = new SortedArrayMap<>(source);
        assertEquals(source, map);
        assertEquals(Arrays.asList("apple", "fig", "pear"), new ArrayList<>(map.keySet()));
        assertEquals(Integer.valueOf(2), map.get("fig"));
        assertNull(map.get("plum"));
        // a key of another type is simply absent
        assertFalse(map.containsKey(7));
    }

    @Test
    public void sortedArrayMapKeepsTheLaterValueOfARepeatedKey() {
        SortedArrayMap<String, Long> map = new SortedArrayMap<>(new String[]{"b", "a", "b"}, new Long[]{1L, 2L, 3L});
        assertEquals(2, map.size());
        assertEquals(Long.valueOf(3), map.get("b"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void sortedArrayMapIsReadOnly() {
        new SortedArrayMap<>(Collections.singletonMap("a", "b")).put("c", "d");
    }

    @Test
    public void peekableIteratorReturnsAPushedBackElementNext() {
        PeekableIterator<String> it = new PeekableIterator<>(Arrays.asList("a", "b").iterator());
        assertEquals("a", it.peek());
        assertEquals("a", it.next());
        String b = it.next();
        it.setPeeked(b);
        assertTrue(it.hasNext());
        assertEquals("b", it.next());
        assertFalse(it.hasNext());
        assertNull(it.next());
    }

    @Test
    public void pushingBackNullMarksTheEnd() {
        PeekableIterator<String> it = new PeekableIterator<>(Arrays.asList("a", "b").iterator());
        it.next();
        it.setPeeked(null);
        assertFalse(it.hasNext());
        assertNull(it.next());
        // the source is read again once the pushed-back end is consumed
        assertEquals("b", it.next());
    }

    @Test
    public void mappedIterablesConvertLazilyOnEachPass() {
        final List<Integer> calls = new ArrayList<>();
        Transformer<Integer, String> describe = new Transformer<Integer, String>() {
            @Override
            public String apply(Integer i) {
                calls.add(i);
                return "#" + i;
            }
        };
        Iterable<String> view = IterableUtil.transform(Arrays.asList(1, 2), describe);
        assertTrue(calls.isEmpty());
        assertEquals(Arrays.asList("#1", "#2"), ListUtil.toList(view.iterator()));
        assertEquals(Arrays.asList("#1", "#2"), ListUtil.toList(view.iterator()));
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
        assertEquals(Collections.singletonList("notEmpty"), seen);
    }

    @Test
    public void findFirstThroughTheCollectionUtilsName() {
        String found = CollectionUtils.findFirst(Arrays.asList("x1", "y2", "y3"), new Predicate<String, Boolean>() {
            @Override
            public Boolean apply(String s) {
                return s.startsWith("y");
            }
        });
        assertEquals("y2", found);
    }

    @Test
    public void biMultiMapMovesARightValueToItsNewOwner() {
        BiMultiMap<String, Integer> map = new BiMultiMap<>();
        map.link("a", 1);
        map.link("a", 2);
        map.link("b", 2);
        assertEquals("b", map.ownerOf(2));
        assertEquals(Collections.singleton(1), map.getRightsOf("a"));
        assertEquals(Collections.singleton("b"), map.getLeftsOf(2));
        ManyToOneMap<Integer, String> inverse = map.inverse();
        assertEquals("a", inverse.getSingle(1));
        inverse.putAll(Arrays.asList(5, 6), "c");
        assertEquals(2, map.getRightsOf("c").size());
        map.removeLeft("c");
        assertNull(map.ownerOf(5));
    }
}
