/*
 * Counts value intervals and returns one by row index.
 */
package app.nexus.ui;

public interface RegionSource {
    public int getCount();
    public ValueInterval getItem(int row);
}
