/*
 * Wraps a JTree, switches its selection model to discontiguous selection, and passes that model on
 * to callers.
 */
package bd.ui.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeSelectionModel;

/**
 * Sets a tree up so that any number of nodes, adjacent or not, can be selected together, and
 * gives access to that selection.
 */
public class TreeSelectionHelper {

    private final JTree tree;

    public TreeSelectionHelper(JTree tree) {
        this.tree = tree;
        // Only the model the tree holds now is switched. getSelectionModel reads the tree each
        // time, so a model set on the tree later would be returned without this mode.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    /**
     * The tree's selection model, so that selecting through it shows in the tree.
     */
    public TreeSelectionModel getSelectionModel() {
        return tree.getSelectionModel();
    }
}
