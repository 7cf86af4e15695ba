/*
 * Shows a modal dialog with a check-box tree of annotation items and returns the checked leaves as
 * slash-joined paths. Before the JTree is built, the constructor replaces the user object of every
 * node below the root with a CheckedName, all checked, so the renderer and editor can read and
 * write check state. Clicking a box ends the edit, and the editor then pushes the new state down
 * to descendants and up to ancestors. showAndGetSelection blocks until the dialog closes, then
 * walks the tree only if Download was pressed.
 */
package app.nexus.ui;

import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AnnotationDownloadDialog extends JDialog {

	/**
	 * The tree passed in; its nodes' user objects are rewritten in place by wrapNodes and by the
	 * editor, so the caller's nodes change too.
	 */
	private DefaultMutableTreeNode rootNode;
	/**
	 * Starts true so closing the window by its frame, which runs neither action, counts as a
	 * cancel and yields an empty list.
	 */
	private boolean cancelled = true;
	/**
	 * Replaced by a new list on each showAndGetSelection call and filled only after the dialog has
	 * closed.
	 */
	private List<String> selectedPaths;

	public AnnotationDownloadDialog(Frame owner,DefaultMutableTreeNode rootNode) {
		super(owner);		
		
        // Change each node below the root to hold
        // its name and a check box bit.
		wrapNodes((DefaultMutableTreeNode)rootNode.getRoot());

		this.rootNode = rootNode;
		buildUi();
	}

    /**
     * Visits every descendant of the given node depth-first but not the node itself, so the root
     * keeps its original user object. Every other node must have a non-null user object, or
     * toString throws NullPointerException.
     */
    private void wrapNodes(DefaultMutableTreeNode parentNode)
    {
		for (int i=0;i<parentNode.getChildCount();i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)parentNode.getChildAt(i);
			node.setUserObject(new CheckedName(node.getUserObject().toString(),true));
			wrapNodes(node);
		}
	}

	/**
	 * Because the dialog is modal, setVisible(true) returns only after an action or the window
	 * close has disposed it, so the list reflects the final check states. On cancel the result is
	 * an empty list, not null.
	 */
	public List<String> showAndGetSelection() {
		setVisible(true);
		selectedPaths = new ArrayList<String>();
		if (!cancelled) {			
			collectSelected((DefaultMutableTreeNode)rootNode.getRoot());
		}		
		return selectedPaths;
	}

	/**
	 * Test if a box is checked or not, and if so add its
	 * full unique path to a list.
	 */
	private void collectSelected(DefaultMutableTreeNode parentNode) {
		
		for (int i=0;i<parentNode.getChildCount();i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)parentNode.getChildAt(i);
			// Only leaves add paths; a checked folder contributes nothing itself, and its checked
			// leaves are found by the recursion in the else branch.
			if (node.isLeaf()) {								
				if (((CheckedName)node.getUserObject()).isChecked()) {
					// Need to use the whole path
					TreeNode[] treeNodes = node.getPath();
					StringBuffer path = new StringBuffer();
					// cnt counts only the CheckedName components appended, which excludes the
					// root. A slash follows each name but the last. For root, "a", "b", getPath
					// has three nodes: "a" makes cnt 1 < 2 and adds "/", "b" makes cnt 2 and adds
					// none, giving "a/b".
					int cnt = 0;
					for (TreeNode ln: treeNodes) {
						if (ln instanceof DefaultMutableTreeNode) {
							Object obj = ((DefaultMutableTreeNode)ln).getUserObject();
							if (obj instanceof CheckedName) {								
								path.append(
										((CheckedName)obj).getName());
								if (++cnt < treeNodes.length-1) {
									path.append("/");
								}
							}							
						}						
					}
					selectedPaths.add(path.toString());
				}
			} else {
				collectSelected(node);
			}			
		}		
	}
		
	private void buildUi() {
		// Closing by the window frame disposes the dialog without touching cancelled.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Annotations available for download");
			
		JTree tree = new JTree(rootNode);
		// With the root hidden, its children become the top rows.
		tree.setRootVisible(false);
		expandAll(tree);
		// Without editing enabled the editor never receives clicks, and the boxes could not
		// change.
		tree.setEditable(true);
		tree.setCellRenderer(new TreeCheckRenderer());
		tree.setCellEditor(new TreeCheckEditor(tree));		
		getContentPane().add(new JScrollPane(tree));
			
		AbstractAction okAction = new AbstractAction("Download") {

			@Override
			public void actionPerformed(ActionEvent e) {
			
				// Set before dispose so showAndGetSelection, which resumes once the modal dialog
				// closes, sees the choice.
				cancelled = false;
				AnnotationDownloadDialog.this.dispose();				
			}			
		};	
		JButton okButton = new JButton(okAction);
		// BoxLayout stretches components up to their maximum size, so both preferred and maximum
		// are set to keep each button at 100x25.
		okButton.setPreferredSize(new Dimension(100,25));
		okButton.setMaximumSize(new Dimension(100,25));		
		
		AbstractAction cancelAction = new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(ActionEvent e) {

				cancelled = true;				
				AnnotationDownloadDialog.this.dispose();				
			}			
		};	
		JButton cancelButton = new JButton(cancelAction);
		cancelButton.setPreferredSize(new Dimension(100,25));
		cancelButton.setMaximumSize(new Dimension(100,25));		
		
		Box buttonFrame = Box.createVerticalBox();		
		Box buttonBox = Box.createHorizontalBox();
		buttonFrame.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				
		// Glue on both sides centres the button pair.
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalStrut(5));
		buttonBox.add(cancelButton);
		buttonBox.add(Box.createHorizontalGlue());	
		
		buttonFrame.add(buttonBox);
		
		getContentPane().add(buttonFrame,BorderLayout.SOUTH);
		
		// Modality is what makes setVisible block inside showAndGetSelection.
		setModal(true);
		setSize(DialogUtils.getClampedDialogSize(0.3, 0.4));
		setLocation(DialogUtils.getCenteredLocation(this));
	}
	
    /**
     * Edits with its own renderer instance, so the check box being clicked is separate from the
     * one painting the other rows.
     */
    private class TreeCheckEditor extends AbstractCellEditor implements TreeCellEditor {

        private TreeCheckRenderer renderer;
        private JTree tree;  // Defines context for this editor

        private TreeCheckEditor(JTree tree) {
        	this.tree = tree;
        	this.renderer = new TreeCheckRenderer();
        }
        
        /**
         * Recursively update all check boxes (and their underlying data)
         * at the given level and below.
         */
        private void setSubtreeChecked(DefaultMutableTreeNode parentNode, boolean checked) {
			// Gives every descendant a fresh CheckedName with the same name. Nodes holding another
			// kind of object keep it but are still descended into.
			for (int i=0;i<parentNode.getChildCount();i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)parentNode.getChildAt(i);
				Object obj = node.getUserObject();
				if (obj instanceof CheckedName) {					
					String name = ((CheckedName)obj).getName();
					node.setUserObject(new CheckedName(name, checked));
				}
				setSubtreeChecked(node, checked);
			}        	
        }
        
        /**
         * Recursively update all ancestor check boxes (and their underlying data)
         * at the given level and up.
         */
        private void updateParentChecked(DefaultMutableTreeNode node, boolean checked) {
			// Stops at the root, whose parent is null. Checking a node leaves cnt at 0, so the
			// loop is skipped and every ancestor gets checked. Unchecking one of three leaves
			// while a sibling is still checked finds a differing sibling, so the parent stays
			// checked and the climb stops.
			if (node.getParent()!=null && (node.getParent() instanceof DefaultMutableTreeNode)) {				
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
				boolean allChildrenSame = true;
				int cnt = 0;
				
				if (checked) {
					// A checked box always checks its parent, no siblings examined
					cnt = 0;
				}
				else {
					// Only uncheck the parent if no sibling is still checked
					cnt = parentNode.getChildCount();
				}
				
				for (int i=0;i<cnt;i++) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode)parentNode.getChildAt(i);
					// The edited node is skipped because its user object still holds the old
					// state: the tree stores the editor's value only after getCellEditorValue
					// returns.
					if (node!=child) {
						Object obj = child.getUserObject();
						if ((obj instanceof CheckedName) && checked != ((CheckedName)obj).isChecked()) {
							allChildrenSame = false;
							break;
						}
					}
				}
				if (allChildrenSame) {
					Object obj = parentNode.getUserObject();
					if (obj instanceof CheckedName) {					
						String name = ((CheckedName)obj).getName();
						parentNode.setUserObject(new CheckedName(name, checked));
					}
					updateParentChecked(parentNode, checked);
				}
			}        	
        }
        
        public Object getCellEditorValue() {        	
        	// The cascade runs here because this is the call the tree makes when an edit is
        	// committed; the editing path names the clicked node.
        	TreePath tp = tree.getEditingPath();
        	if (tp!=null) {
        		Object obj = tp.getLastPathComponent();
        		if (obj!=null && obj instanceof DefaultMutableTreeNode) {
        			DefaultMutableTreeNode node = (DefaultMutableTreeNode)obj;
        			// Only folders cascade downward, since a leaf has no children to update.
        			if (!node.isLeaf()) {
        				setSubtreeChecked(node,renderer.isSelected());
        			}
        			updateParentChecked(node,renderer.isSelected());
        		}
        		tree.repaint();
        	}
        	// The tree model stores this object as the edited node's user object. The name comes
        	// from the renderer text, which was set from that node's CheckedName.
        	return new CheckedName(renderer.getText(), renderer.isSelected());
        }

        /**
         * Toggling the box ends the edit at once, so one click both changes and commits the state.
         */
        private final ItemListener itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                if (stopCellEditing()) {
                    fireEditingStopped();
                }
            }
        };

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
            // The listener is detached while the renderer is reset for the new row, because
            // setSelected fires item events and would otherwise end the edit early. It is
            // re-attached afterwards.
            renderer.removeItemListener(itemListener);
            Component editor = renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);

            if (editor instanceof JCheckBox) {
                ((JCheckBox)editor).addItemListener(itemListener);
            }
            return editor;
        }
    }

    /**
     * One check box paints every row: each call resets its text, state and colours from the node
     * and returns itself.
     */
    private class TreeCheckRenderer extends JCheckBox implements TreeCellRenderer {
    		
    	public TreeCheckRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            tree.convertValueToText(value, selected, expanded, leaf, row, false);
            // Default state for nodes without a CheckedName; it is overwritten below when one is
            // present.
            setSelected(true);
            setEnabled(tree.isEnabled());
            setForeground(tree.getForeground());
            setBackground(tree.getBackground());
            
            if (value!=null && (value instanceof DefaultMutableTreeNode)) {
            	DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            	Object obj = node.getUserObject();

	            if (obj instanceof CheckedName) {	            
	                CheckedName checkedItem = (CheckedName)obj;	                
	                setText(checkedItem.getName());
	                setSelected(checkedItem.isChecked()); 
	            } else if (obj instanceof String) {
	        		// Occurs for root node
	                setText(obj.toString());	            	
	            }
            }
            
            return this;
        }
    }
    
    /**
     * getRowCount is read again on each pass, so rows revealed by expanding earlier rows are also
     * visited and the whole tree ends up expanded.
     */
    private void expandAll(JTree tree) {
    	for (int row=0;row<tree.getRowCount();row++) {
    		tree.expandRow(row);
    	}
    }
    
	/**
	 * Has no setters: a change of state replaces a node's CheckedName instead of altering it.
	 */
	private class CheckedName {		
		
		private String name;
		private boolean checked;       
		
		private CheckedName(String name, boolean checked) {
			this.name = name;
			this.checked = checked;
		}      
		
		public String getName() {
			return name;
		}
		
		public boolean isChecked() {
			return checked;
		}
	}
}
