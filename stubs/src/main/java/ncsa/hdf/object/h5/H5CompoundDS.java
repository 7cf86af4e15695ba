// Stands in for the HDF5 object library (HDF-Java, ncsa.hdf.object.h5): a compound data set.
package ncsa.hdf.object.h5;

import io.jhdf.api.Attribute;
import io.jhdf.api.Dataset;
import io.jhdf.exceptions.HdfException;
import io.jhdf.object.datatype.CompoundDataType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Datatype;

/**
 * A data set of compound ("struct") rows, read column by column. After {@link #init()} the
 * selection covers the whole data set; a reader narrows it by changing the arrays that
 * {@link #getStartDims()} and {@link #getSelectedDims()} return, and {@link #read()} then reads
 * that block of rows along the first dimension.
 */
public class H5CompoundDS {

    private final Dataset dataset;
    private final String[] memberNames;
    private final Datatype[] memberTypes;
    private int rank;
    private long[] dims;
    private long[] startDims;
    private long[] selectedDims;
    /** Member name to all its values in row order, read on the first {@link #read()}. */
    private Map<String, Object> columns;

    H5CompoundDS(Dataset dataset) {
        this.dataset = dataset;
        List<CompoundDataType.CompoundDataMember> members = ((CompoundDataType) dataset.getDataType()).getMembers();
        memberNames = new String[members.size()];
        memberTypes = new Datatype[members.size()];
        for (int i = 0; i < memberNames.length; i++) {
            memberNames[i] = members.get(i).getName();
            memberTypes[i] = new Datatype(members.get(i).getDataType().getDataClass(),
                    members.get(i).getDataType().getSize());
        }
    }

    /**
     * @return the data set's path in the file, starting with "/"
     */
    public String getFullName() {
        String path = dataset.getPath();
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * @return the data set's attributes, each as its name and value
     */
    public List<Object> getMetadata() throws HDF5Exception {
        try {
            List<Object> metadata = new ArrayList<Object>();
            for (Attribute a : dataset.getAttributes().values()) {
                // Each attribute comes back as one "name=value" string, with array values written
                // as [a, b]; HDF-Java returns Attribute objects here instead.
                metadata.add(a.getName() + "=" + valueText(a.getData()));
            }
            return metadata;
        } catch (HdfException e) {
            throw new HDF5Exception("Cannot read the attributes of " + getFullName(), e);
        }
    }

    private static String valueText(Object value) {
        if (value != null && value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i > 0 ? ", " : "").append(valueText(Array.get(value, i)));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }

    /**
     * @return the number of dimensions; 0 until {@link #init()}
     */
    public int getRank() {
        return rank;
    }

    /**
     * Reads the dimensions and selects the whole data set.
     */
    public void init() {
        int[] d = dataset.getDimensions();
        rank = d.length;
        dims = new long[rank];
        startDims = new long[rank];
        selectedDims = new long[rank];
        for (int i = 0; i < rank; i++) {
            dims[i] = d[i];
            selectedDims[i] = d[i];
        }
    }

    public int getMemberCount() {
        return memberNames.length;
    }

    public String[] getMemberNames() {
        return memberNames.clone();
    }

    public Datatype[] getMemberTypes() {
        return memberTypes.clone();
    }

    public long[] getDims() {
        return dims;
    }

    public long[] getStartDims() {
        return startDims;
    }

    public long[] getSelectedDims() {
        return selectedDims;
    }

    /**
     * @return one array per member, in member order, holding the selected rows
     */
    public Object read() throws HDF5Exception {
        if (dims == null) {
            init();
        }
        // Only the first dimension's start and selected count narrow the read: every other
        // dimension is taken whole and there is no stride, unlike HDF-Java, which reads any
        // hyperslab. For dims {10, 4} with start 2 and count 3 in the first dimension, inner is 4,
        // so first is 8 and count is 12 values per member.
        long inner = 1;
        for (int i = 1; i < rank; i++) {
            inner *= dims[i];
        }
        long first = rank == 0 ? 0 : startDims[0] * inner;
        long count = rank == 0 ? 1 : selectedDims[0] * inner;
        try {
            // The whole data set is read into memory on the first call and kept, and later calls
            // only copy out of it; HDF-Java reads just the selection from the file.
            if (columns == null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> all = (Map<String, Object>) dataset.getData();
                columns = all;
            }
        } catch (HdfException e) {
            throw new HDF5Exception("Cannot read " + getFullName(), e);
        }
        Vector<Object> block = new Vector<Object>();
        // Every member is returned, since there is no member selection here, whereas HDF-Java
        // returns only the selected members.
        for (String name : memberNames) {
            Object flat = flatten(columns.get(name));
            if (first < 0 || count < 0 || first + count > Array.getLength(flat)) {
                throw new HDF5Exception("Rows " + first + " to " + (first + count) + " lie outside " + getFullName());
            }
            Object part = Array.newInstance(flat.getClass().getComponentType(), (int) count);
            System.arraycopy(flat, (int) first, part, 0, (int) count);
            block.add(part);
        }
        return block;
    }

    /**
     * @return the values of a multi-dimensional array in row order, as a one-dimensional array
     */
    private static Object flatten(Object values) {
        if (!values.getClass().getComponentType().isArray()) {
            return values;
        }
        List<Object> parts = new ArrayList<Object>();
        int total = 0;
        for (int i = 0; i < Array.getLength(values); i++) {
            Object p = flatten(Array.get(values, i));
            parts.add(p);
            total += Array.getLength(p);
        }
        Class<?> type = parts.isEmpty() ? Object.class : parts.get(0).getClass().getComponentType();
        Object flat = Array.newInstance(type, total);
        int at = 0;
        for (Object p : parts) {
            System.arraycopy(p, 0, flat, at, Array.getLength(p));
            at += Array.getLength(p);
        }
        return flat;
    }
}
