package com.ixvovio.game;

public final class Message
{
    /** message data */
    public byte[] buffer;

    /** message length */
    public int length;

    public int[] indices;

    public TreeNode owner;

    /**
     * Create a blank, allocated message
     */
    public Message()
    {
        indices = new int[2];
        // The buffer is fixed at 128 bytes and is never grown here.
        buffer =
            new byte[128];
    }
}
