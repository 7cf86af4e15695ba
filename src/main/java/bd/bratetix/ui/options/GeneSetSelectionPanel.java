/*
 * Shows a tree of gene set files found under a GeneSets directory, resolved against the working
 * directory, and keeps the chosen file paths in a selection store. The constructor builds the
 * tree, loads the store and preselects the files whose paths it holds. isActive clears the store
 * and writes back every leaf file under the current selection, so selecting a folder selects all
 * its files. If the directory is missing or holds no usable gmt file, no tree is built and
 * isActive returns false.
 */
package bd.bratetix.ui.options;

import bd.bratetix.annotations.SelectionStore;
import app.bratetix.ui.PlotPanel;
import app.ui.FileDialogs;
import bd.ui.tree.TreeSelectionHelper;

import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class GeneSetSelectionPanel extends PlotPanel {
    private JTree tree;
    private TreeSelectionHelper treeSelection;
    private SelectionStore enrichmentModel;
    /**
     * Holds every gmt leaf as buildTree creates it, so restoreSelection can match the leaves
     * against the store.
     */
    private ArrayList<DefaultMutableTreeNode> fileNodes;

    public GeneSetSelectionPanel(SelectionStore enrichmentModel) {
        this.enrichmentModel = enrichmentModel;
        fileNodes = new ArrayList<>();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        File dir = new File("GeneSets");
        if (dir.isDirectory()) {
            DefaultMutableTreeNode node = buildTree(dir);
            if (node != null) {
                tree = new JTree(node);
                tree.setRootVisible(false);
                treeSelection = new TreeSelectionHelper(tree);
                this.enrichmentModel.load();
                restoreSelection();

                add(new JScrollPane(tree));
            }
        }
    }

    /**
     * Recurses into subdirectories first and then adds gmt files with a non-empty base name, so
     * folders come before files under each node. Returns null when a directory has neither a
     * non-empty subfolder nor a usable gmt file, so empty branches are dropped.
     */
    private DefaultMutableTreeNode buildTree(File dir) {
        boolean anyChildren = false;
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(dir.getName());

        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                DefaultMutableTreeNode child = buildTree(file);
                if (child != null) {
                    node.add(child);
                    anyChildren = true;
                }
            }
        }

        for (File file : files) {
            if (!file.isDirectory()) {
                String filename = file.getName();
                if (FileDialogs.getExtension(filename).equals("gmt")) {
                    String basename = FileDialogs.getBaseName(filename);
                    if (basename.length() > 0) {
                        // The user object is the File, which later supplies the path for the
                        // store; the toString override shows only the base name in the tree.
                        DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(file) {
                            @Override
                            public String toString() {
                                return basename; // The set name appears not the filename
                            }
                        };
                        fileNodes.add(leaf);
                        node.add(leaf);
                        anyChildren = true;
                    }
                }
            }
        }

        return anyChildren ? node : null;
    }

    /**
     * Gathers the leaves whose file paths the store marks as selected; stored paths with no
     * matching leaf are passed over.
     */
    private void restoreSelection() {
        ArrayList<TreePath> list = new ArrayList<>();
        for (DefaultMutableTreeNode node : fileNodes) {
            File file = (File)node.getUserObject();
            if (enrichmentModel.isSelected(file.getPath())) {
                list.add(new TreePath(node.getPath()));
            }
        }
        // addSelectionPaths adds to the tree's selection rather than replacing it.
        treeSelection.getSelectionModel().addSelectionPaths(list.toArray(new TreePath[0]));
    }

    public boolean hasTree() {
        return tree != null;
    }

    @Override
    public boolean isActive() {
        if (treeSelection == null) {
            return false;
        } else {
            // Clearing first drops files that were deselected, so the store ends up holding only
            // the files under the selected paths.
            enrichmentModel.clearSelections();
            TreePath[] paths = treeSelection.getSelectionModel().getSelectionPaths();
            if (paths != null) {
                for (TreePath path : paths) {
                    addSelectedLeaves(path.getLastPathComponent());
                }
            }
            return true;
        }
    }

    private void addSelectedLeaves(Object node) {
        // Any leaf here is a gmt file node, because buildTree keeps a folder node only when it has
        // children.
        if (tree.getModel().isLeaf(node)) {
            File file = (File)((DefaultMutableTreeNode)node).getUserObject();
            enrichmentModel.addSelection(file.getPath());
        } else {
            int count = tree.getModel().getChildCount(node);
            for (int ii=0; ii<count; ii++) {
                addSelectedLeaves(tree.getModel().getChild(node,ii));
            }
        }

    }


    @Override
    public String getLabel() {
        return "Gene Enrichment Sets Selection";
    }
}
