package com.ixvovio.game;

public final class Renderer
{
    /** Bits of a vehicle's data.flags that hold the driving options. */
    public static final int DIRECTIONAL = 1, TRACTION = 2, ACTIVE_CAMERA = 4, LANE_CHANGE = 8;

    public static void applyOptions(Vehicle v, boolean directional, boolean traction, boolean activeCamera, boolean laneChange)
    {
        v.data.flags = (directional ? DIRECTIONAL : 0) | (traction ? TRACTION : 0)
            | (activeCamera ? ACTIVE_CAMERA : 0) | (laneChange ? LANE_CHANGE : 0);
    }
}
