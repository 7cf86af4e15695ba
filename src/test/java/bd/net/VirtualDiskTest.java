package bd.net;

import app.util.UserInputException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A user's virtual disk: its quota, the space projects have used and the space uploads in
 * progress have claimed.
 */
public class VirtualDiskTest {

    @Test
    public void aDiskSentAsAMapComesBackWithItsQuotaAndUse() {
        VirtualDisk disk = VirtualDisk.fromMap(new VirtualDisk("lab-disk", 5000000000L, "shared", 1200L).toMap());

        assertEquals("lab-disk", disk.getName());
        assertEquals(5000000000L, disk.getQuota());
        assertEquals(1200L, disk.getUsedSpace());
        assertEquals("shared", disk.getNotes());
    }

    @Test
    public void claimsReduceFreeSpaceUntilTheUploadLandsAsUsedSpace() throws Exception {
        VirtualDisk disk = new VirtualDisk("d", 1000, "", 100);
        disk.claimDiskSpace("P1", 600);
        assertEquals(300, disk.getFreeSpace());

        disk.removeUploadedProject("P1");

        assertEquals(700, disk.getUsedSpace());
        assertEquals(300, disk.getFreeSpace());
    }

    @Test
    public void aClaimLargerThanTheFreeSpaceOrMadeTwiceIsRefused() throws Exception {
        VirtualDisk disk = new VirtualDisk("d", 1000, "", 100);
        try {
            disk.claimDiskSpace("P1", 901);
            fail();
        } catch (UserInputException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Project requires "));
        }
        disk.claimDiskSpace("P1", 900);
        try {
            disk.claimDiskSpace("P1", 1);
            fail();
        } catch (UserInputException e) {
            assertEquals("Project P1 has already claimed space.", e.getMessage());
        }
    }

    @Test
    public void aClaimNotKeptAliveIsDroppedOnTheSecondSweep() throws Exception {
        VirtualDisk disk = new VirtualDisk("d", 1000, "", 0);
        disk.claimDiskSpace("alive", 100);
        disk.claimDiskSpace("stale", 200);

        disk.adjustClaimedSpace();
        assertTrue(disk.maintainClaimedSpace("alive"));
        disk.adjustClaimedSpace();

        assertEquals(900, disk.getFreeSpace());
        assertFalse(disk.maintainClaimedSpace("stale"));
    }
}
