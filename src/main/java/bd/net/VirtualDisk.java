/*
 * Tracks one disk's quota, committed used space, and pending per-project space claims. A project
 * first reserves space with claimDiskSpace; removeUploadedProject later moves that claim into used
 * space. Between those steps, each call to adjustClaimedSpace drops every claim whose flag is 0
 * and resets surviving flags to 0, so a claim lasts past a sweep only if maintainClaimedSpace
 * marked it since the previous one. The space methods synchronize on the instance, so claim
 * checks, sweeps and free-space sums each see a consistent map. toMap and fromMap carry name,
 * quota, used space and notes, but no claims.
 */
package bd.net;

import app.util.TextUtil;
import app.util.UserInputException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents a backend virtual disk.
 * 
 */

public class VirtualDisk {

    /**
     * Name.
     */
    public static final String NAME = "Name";

    /**
     * Quota.
     */
    public static final String QUOTA = "Quota";

    /**
     * Notes.
     */
    public static final String NOTES = "Notes";

    /**
     * Used space.
     */
    public static final String USED_SPACE = "Used Space";

    /**
     * 
     * Constructor.
     * 
     * @param n name
     * @param q quota
     * @param notes the notes supplied with the quota
     * @param usedSpace the used space in the virtual disk
     */

    public VirtualDisk(String n, long q, String notes, long usedSpace) {
        name = n;
        quota = q;
        this.notes = notes;
        this.usedSpace = usedSpace;
        // The claim map always starts empty, so a disk rebuilt through fromMap has no pending
        // claims.
        claimedDiskSpaceMap = new HashMap<String, ClaimedDiskSpace>();
    }

    /**
     * Gets name.
     * 
     * @return name.
     */

    public String getName() {
        return name;
    }

    /**
     * Gets quota.
     * 
     * @return quota.
     */

    public synchronized long getQuota() {
        return quota;
    }

    /**
     * Sets the quota.
     * 
     * @param q long the quota.
     */

    public synchronized void setQuota(long q) {
        quota = q;
    }

    /**
     * Sets the notes.
     * 
     * @param n String notes.
     */
    public void setNotes(String n) {
        notes = n;
    }

    /**
     * Gets the notes.
     * @return notes String notes.
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Gets the used space.
     * @return usedSpace.
     */
    public synchronized long getUsedSpace() {
        return usedSpace;
    }

    /**
     * Sets the used space.
     * @param us the used space
     */
    public synchronized void setUsedSpace(long us) {
        usedSpace = us;
    }

    /**
     * Claims the disk space for the project to be submitted.
     * 
     * @param id the project id
     * @param sz the size to claim
     * @throws UserInputException if the project already claimed space or there is not enough free space
     */
    public synchronized void claimDiskSpace(String id, long sz) throws UserInputException {
        // Free space is computed before the duplicate check, so a repeated id is rejected even
        // when there would be room.
        long freeSpace = getFreeSpace();
        if (claimedDiskSpaceMap.containsKey(id)) {
            throw new UserInputException("Project " + id + " has already claimed space.");
        } else if (freeSpace >= sz) {
            ClaimedDiskSpace cds = new ClaimedDiskSpace(sz);
            claimedDiskSpaceMap.put(id, cds);
        } else {
            throw new UserInputException("Project requires " + TextUtil.formatSize(sz)
                    + " but available free space for your account is " + TextUtil.formatSize(freeSpace));
        }
    }

    /**
     * Maintains the claim on disk space of a project reference by its id.
     * 
     * @param id the id of the project
     * @return true if the project reference still exists, false otherwise.
     */
    public synchronized boolean maintainClaimedSpace(String id) {
        ClaimedDiskSpace cds = claimedDiskSpaceMap.get(id);
        if (cds != null) {
            // Setting the flag to 1 protects the claim from the next adjustClaimedSpace call only,
            // since that call resets it to 0.
            cds.setFlag((byte)1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes disk space claims if not referenced by clients. 
     */
    public synchronized void adjustClaimedSpace() {
        Iterator<Map.Entry<String, ClaimedDiskSpace>> entries = (claimedDiskSpaceMap.entrySet()).iterator();
        while (entries.hasNext()) {
            Map.Entry<String, ClaimedDiskSpace> entry = entries.next();
            if (entry.getValue().getFlag() == 0) {
                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the entry set.
                entries.remove();
                Logger.getLogger(this.getClass().getName()).warning("Removed the claim on disk space for project "
                        + entry.getKey() + " in virtual disk " + name +
                        "It is expected that the client hasn't accomplished project submission.");
                
            } else {
                // After this reset the claim has to be maintained again before the following
                // sweep, or that sweep removes it.
                entry.getValue().setFlag((byte)0);
            }
        }
    }

    /**
     * Removes the claim on disk space for the uploaded project and adds its size to the used space.
     * @param id the id of the uploaded project
     */
    public synchronized void removeUploadedProject(String id) {
        ClaimedDiskSpace cds = claimedDiskSpaceMap.get(id);
        if (cds != null) {
            // The claimed size moves into used space, so completing an upload leaves free space
            // unchanged.
            usedSpace += cds.getSize();
            claimedDiskSpaceMap.remove(id);
        } else {
            // An unknown id is only logged; used space stays as it was.
            Logger.getLogger(this.getClass().getName()).severe("No claimed disk space found for the project " + id +
                    " in virtual disk " + name);
        }
    }

    /**
     * Gets free space in the virtual disk by excluding awaiting project submissions
     * @return the free space
     */
    public synchronized long getFreeSpace() {
        Collection<ClaimedDiskSpace> cdsCollection = claimedDiskSpaceMap.values();
        long cdsSize = 0;
        for (ClaimedDiskSpace cds : cdsCollection) {
            cdsSize += cds.getSize();
        }
        // The result can be negative if the quota was set below used plus claimed space; then no
        // claim passes, not even one of size 0.
        return quota - (usedSpace + cdsSize);
    }

    /**
     * Subtracts sz from the used space and logs a warning if the used space drops below 0.
     * @param sz the space to reclaim
     */
    public synchronized void reclaimSpace(long sz) {
        // No lower bound is enforced; a negative used space is kept, which makes free space exceed
        // the quota.
        usedSpace -= sz;
        if (usedSpace < 0) {
            Logger.getLogger(this.getClass().getName()).warning("Used Space for virtual disk " + name +
                  " dropped below 0.");
        }
    }

    /**
     * Converts to map.
     * 
     * @return map.
     */

    public Map toMap() {
        Map m = new HashMap();
        m.put(NAME, name);
        // Autoboxed to Long, which is the type fromMap casts back from.
        m.put(QUOTA, quota);
        m.put(USED_SPACE, usedSpace);
        m.put(NOTES, notes);
        return m;
    }

    /**
     * Converts from map.
     * 
     * @return the virtual disk, or null if the map is null.
     */

    public static VirtualDisk fromMap(Map m) {
        if (m == null) {
            return null;
        }
        String n = (String) m.get(NAME);
        // The map must hold Long values: a missing key throws NullPointerException and an Integer
        // value throws ClassCastException.
        long q = ((Long) m.get(QUOTA)).longValue();
        long us = ((Long) m.get(USED_SPACE)).longValue();
        String nt = (String) m.get(NOTES);
        return new VirtualDisk(n, q, nt, us);
    }

    /**
     * name.
     */
    private String name;

    /**
     * quota.
     */
    private long quota;

    /**
     * notes.
     */
    private String notes;

    /**
     * Used space.
     */
    private long usedSpace;

    /**
     * A map containing the claimed disk space mapped to the project reference id that
     * has not been claimed or saved yet.
     */
    private Map<String, ClaimedDiskSpace> claimedDiskSpaceMap;
}
