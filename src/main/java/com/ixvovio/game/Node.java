/*
 * Plain data holder with public counters, flags, parent and child links and two TreeNode edges.
 * Its four two-element box arrays are allocated in the constructor, so a new Node never has a null
 * box.
 */
package com.ixvovio.game;

public final class Node
{
    public int kind;

    public int index;

    public int[] minBox;
    public int[] maxBox;

    public int[] lowBox;
    public int[] highBox;

    public int flags;

    public TreeNode leftEdge;
    public TreeNode rightEdge;

    public Node parent;
    public Node child;

    public int weight;
    public int height;

    public int count;

    public int offset;

    public int mask;

    /**
     * Create a blank node with its coordinate arrays allocated
     */
    public Node()
    {
        minBox = new int[2];
        maxBox = new int[2];
        lowBox = new int[2];
        highBox = new int[2];
    }
}
