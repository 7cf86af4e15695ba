package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionsTest {

    private static void failToResolve() {
        throw new GenomeException("Failed to obtain chromosome chr99");
    }

    @Test
    public void readersCatchingAnyRegionProblemAlsoCatchGenomeFailures() {
        int skipped = 0;
        for (int i = 0; i < 3; i++) {
            try {
                failToResolve();
            } catch (InvalidRegionException e) {
                skipped++;
            }
        }
        assertEquals(3, skipped);
        assertTrue(new GenomeException("x") instanceof DataException);
        assertTrue(new RegionFormatException("x") instanceof RegionException);
    }

    @Test
    public void userExceptionKeepsTheCauseMessageAndTheDetail() {
        UserException e = new UserException(new java.io.IOException("clipboard busy"), "Could not paste");
        assertEquals("clipboard busy", e.getMessage());
        assertEquals("Could not paste\nclipboard busy", e.getDetail());
    }
}
