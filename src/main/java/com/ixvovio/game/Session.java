package com.ixvovio.game;

public final class Session
{
    public int mode;

    public Message input;

    public Node world;

    /**
     * Create a blank session with its message and node allocated
     */
    public Session()
    {
        // Each session owns its own input message and world node.
        input = new Message();
        world = new Node();
    }
}
