package app.util;

/**
 * A Union-Find over int elements using path compression and union by size.
 * Each set also keeps a chain of its members (via connector links from its
 * tail), and the set roots are kept in a circular doubly linked list.
 */
public class UnionFind
{
    private int[] parent;
    private int[] size;
    private int[] connector, tail;
    private int[] next, prev;


    /**
     * Every element starts as its own set, and all roots form one ring: for 3 elements next is
     * {1,2,0} and prev is {2,0,1}.
     */
    public UnionFind(int elements)
    {
        parent = new int[elements];
        size = new int[elements];
        connector = new int[elements];
        tail = new int[elements];
        next = new int[elements];
        prev = new int[elements];
        for( int i = 0; i < elements; i++ )
        {
            parent[i] = i;
            size[i] = 1;
            connector[i] = -1;
            tail[i] = i;
            next[i] = (i + 1) % elements;
            prev[i] = (i + elements - 1) % elements;
        }
    }


    /**
     * Returns the root of the merged set. Elements outside 0 to elements-1 throw
     * ArrayIndexOutOfBoundsException.
     */
    public int union(int e1, int e2)
    {
        return link(find( e1 ), find( e2 ));
    }


    private int link(int e1, int e2)
    {
        if( e1 == e2 )
            return e1;
        // keep the larger set's root as e1
        if( size[e1] < size[e2] )
        {
            int temp = e1;
            e1 = e2;
            e2 = temp;
        }

        // attach the smaller set under the larger one

        parent[e2] = e1;
        // size is kept current only at roots; a non-root keeps its old value.
        size[e1] += size[e2];

        // Appends the smaller set's member chain after the larger one's tail, so following getLink
        // from a root visits every member and ends at -1.
        connector[tail[e1]] = e2;
        tail[e1] = tail[e2];

        // Removes e2 from the root ring, so getNext from a root cycles through current roots only.
        // e2's own next and prev become stale.
        next[prev[e2]] = next[e2];
        prev[next[e2]] = prev[e2];

        return e1;
    }


    /**
     * Finds the root of the element's set, compressing the path to it.
     */
    public int find(int element)
    {
        if( element == parent[element] )
            return element;
        int root = parent[element];
        while( root != parent[root] )
        {
            root = parent[root];
        }
        // Second pass points every node on the path directly at the root.
        while( element != root )
        {
            int next = parent[element];
            parent[element] = root;
            element = next;
        }
        return element;
    }


    /**
     * @param element
     * @return the next member in the element's set chain, or -1 if it is the last
     */
    public int getLink(int element)
    {
        return connector[element];
    }


    public int getNext(int index)
    {
        return next[index];
    }


    /**
     * Only meaningful for a root; call find first.
     */
    public int getSize(int element)
    {
        return size[element];
    }
}
