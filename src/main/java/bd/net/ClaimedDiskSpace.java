/*
 * Holds a fixed size as a long and a mutable byte flag that starts at 1.
 */
package bd.net;

public class ClaimedDiskSpace {

    private long size;
    private byte flag;


    public ClaimedDiskSpace(long size) {
        this.size = size;
        flag = 1;
    }


    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public long getSize() {
        return size;
    }

}
