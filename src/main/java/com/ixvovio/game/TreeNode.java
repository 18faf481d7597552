/*
 * A mutable tree node with a parent link, four preallocated child slots, a two-int offset and
 * several byte and int fields.
 */
package com.ixvovio.game;

public final class TreeNode {
    public TreeNode parent;
    public TreeNode[] children;
    public byte state;
    public byte level;
    public byte flags;
    public int kind;
    public Node model;
    public int index;
    public int depth;
    public int[] offset;

    public TreeNode()
    {
      offset = new int[2];
      children = new TreeNode[4];
    }
}
