// Stands in for the HDF5 object library (HDF-Java, ncsa.hdf.object): a data type.
package ncsa.hdf.object;

/**
 * The type of a data set or of a compound member: its HDF5 class and size in bytes.
 */
public class Datatype {

    private final int datatypeClass;
    private final int datatypeSize;

    /**
     * @param datatypeClass the HDF5 type class (0 integer, 1 float, 3 string, 6 compound, ...)
     * @param datatypeSize the size of one value in bytes
     */
    public Datatype(int datatypeClass, int datatypeSize) {
        this.datatypeClass = datatypeClass;
        this.datatypeSize = datatypeSize;
    }

    public int getDatatypeClass() {
        return datatypeClass;
    }

    public int getDatatypeSize() {
        return datatypeSize;
    }
}
