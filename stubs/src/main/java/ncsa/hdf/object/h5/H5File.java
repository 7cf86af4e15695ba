// Stands in for the HDF5 object library (HDF-Java, ncsa.hdf.object.h5): an HDF5 file.
package ncsa.hdf.object.h5;

import io.jhdf.HdfFile;
import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;
import io.jhdf.exceptions.HdfException;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import ncsa.hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;

/**
 * An HDF5 file, read with the pure-Java reader jhdf. Opening it builds a tree of its objects:
 * each group node holds the group's full name, each data set node an {@link H5CompoundDS} for a
 * compound data set or the data set's full name for any other.
 */
public class H5File {

    private final String fileName;
    private final int access;
    private HdfFile file;
    private DefaultMutableTreeNode root;

    public H5File(String fileName, int access) {
        this.fileName = fileName;
        this.access = access;
    }

    /**
     * @return 0 once the file is open and its tree built
     */
    public int open() throws Exception {
        // Only read-only access opens here; HDF-Java can also open files for writing.
        if (access != HDF5Constants.H5F_ACC_RDONLY) {
            throw new HDF5Exception("Only read-only access is supported: " + fileName);
        }
        if (file != null) {
            return 0;
        }
        try {
            file = new HdfFile(new File(fileName));
            root = new DefaultMutableTreeNode("/");
            addChildren(root, file);
            // Returns 0 rather than the file identifier that HDF-Java's open gives.
            return 0;
        } catch (HdfException e) {
            close();
            throw new HDF5Exception("Cannot open " + fileName + " as an HDF5 file", e);
        }
    }

    private static void addChildren(DefaultMutableTreeNode node, Group group) {
        for (Node child : group.getChildren().values()) {
            if (child instanceof Group) {
                DefaultMutableTreeNode n = new DefaultMutableTreeNode(child.getPath());
                addChildren(n, (Group) child);
                node.add(n);
            } else if (child instanceof Dataset) {
                Dataset ds = (Dataset) child;
                // Groups and non-compound data sets appear only as path strings, where HDF-Java
                // puts group and data set objects in the tree.
                node.add(new DefaultMutableTreeNode(ds.isCompound() ? new H5CompoundDS(ds) : ds.getPath(), false));
            }
        }
    }

    /**
     * @return the root of the object tree, null until the file is opened
     */
    public TreeNode getRootNode() {
        return root;
    }

    public void close() throws HDF5Exception {
        try {
            if (file != null) {
                file.close();
            }
        } catch (HdfException e) {
            throw new HDF5Exception("Cannot close " + fileName, e);
        } finally {
            file = null;
            root = null;
        }
    }
}
