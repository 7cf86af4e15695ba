// Stands in for the HDF5 Java library (HDF-Java, ncsa.hdf.hdf5lib): its constants.
package ncsa.hdf.hdf5lib;

/**
 * Constants of the HDF5 library.
 */
public final class HDF5Constants {

    /** Open a file for reading only. */
    public static final int H5F_ACC_RDONLY = 0;

    private HDF5Constants() {
    }
}
