package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopwatchTest {

    @Test
    public void theMainCreatesTheOneInstanceAndItsKeyOnce() {
        Stopwatch.main(new String[0]);
        Stopwatch watch = Stopwatch.getInstance();
        assertSame(watch, Stopwatch.getInstance());
        String key = watch.getKey2();
        // eight key bytes written as signed decimals with no separator
        assertTrue(key, key.matches("(-?\\d{1,3}){8}"));
        assertEquals(key, Stopwatch.getInstance().getKey2());
    }
}
