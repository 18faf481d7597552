package com.ixvovio.game;

public final class Vehicle
{
    /** vehicle data */
    public Node data;

    /**
     * Create a blank, allocated vehicle
     */
    public Vehicle()
    {
        // Each vehicle owns its own Node, allocated once here.
        data =
            new Node();
    }
}
