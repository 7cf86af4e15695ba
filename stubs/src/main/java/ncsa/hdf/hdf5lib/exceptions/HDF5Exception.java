// Stands in for the HDF5 Java library (HDF-Java, ncsa.hdf.hdf5lib): its failure.
package ncsa.hdf.hdf5lib.exceptions;

/**
 * An HDF5 file could not be opened or read.
 */
public class HDF5Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public HDF5Exception(String message) {
        super(message);
    }

    public HDF5Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
