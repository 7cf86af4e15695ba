/*
 * Builds an immutable binary tree in which each internal node has two children and every node
 * stores its size and height, computed once at construction. Iterating a tree walks all its nodes
 * in-order with an explicit stack instead of recursion, and the iterator cannot remove nodes.
 */
package app.util;

import java.util.Iterator;
import java.util.Stack;

public class Tree<T> implements Iterable<Tree<T>>
{

    private final T value;
    private final Tree<T> left, right;
    /**
     * Counts leaves only. A leaf has size 1 and an internal node has the sum of its children's
     * sizes.
     */
    private final int size;
    private final int height;

    public Tree( Tree<T> left, Tree<T> right )
    {
        this( null, left, right );
    }

    /**
     * Both children must be non-null, because their size and height are read here. A leaf's height
     * is 1, so an internal node over two leaves has height 2.
     */
    public Tree( T value, Tree<T> left, Tree<T> right )
    {
        this.value = value;
        this.left = left;
        this.right = right;
        this.size = left.size + right.size;
        this.height = 1 + Math.max( left.height, right.height );
    }

    public Tree( T value )
    {
        this.value = value;
        this.left = null;
        this.right = null;
        this.size = 1;
        this.height = 1;
    }

    public Tree<T> getLeft()
    {
        return left;
    }

    public Tree<T> getRight()
    {
        return right;
    }

    public T getValue()
    {
        return value;
    }

    public boolean isLeaf()
    {
        // Only the left child is checked, which works because the two-child constructor always
        // sets both.
        return left == null;
    }

    public int getHeight()
    {
        return height;
    }

    public int getSize()
    {
        return size;
    }

    @Override
    public Iterator<Tree<T>> iterator()
    {
        return new TreeIterator();
    }

    /**
     * In-order traversal over the nodes of the tree.
     */
    private class TreeIterator implements Iterator<Tree<T>>
    {

        /**
         * Holds the path of nodes whose left subtrees have been pushed but which have not yet been
         * returned. The top of the stack is the next node in order.
         */
        Stack<Tree<T>> stack;

        TreeIterator()
        {
            stack = new Stack<Tree<T>>();
            // Starts by stacking the root and its chain of left descendants, so the first node
            // returned is the leftmost leaf.
            pushLeft( Tree.this );
        }

        @Override
        public boolean hasNext()
        {
            return !stack.isEmpty();
        }

        @Override
        public Tree<T> next()
        {
            final Tree<T> pop = stack.pop();
            // After a node is returned, its right subtree's left spine is pushed. For a root R
            // with leaves L and Rt, the order is L, R, Rt.
            pushLeft( pop.getRight() );
            return pop;
        }


        private void pushLeft( Tree<T> node )
        {
            while( node != null )
            {
                stack.push( node );
                node = node.getLeft();
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException( "Not supported" );
        }
    }
}
