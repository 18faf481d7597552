package com.ixvovio.tile;

/**
 * Fixed-point helpers with 10 fraction bits: 1024 stands for 1. Angles are in whole degrees,
 * 0 pointing up the map and growing clockwise.
 */
public final class TileMath
{
    public static void copy(int[] dst, int[] src)
    {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static int sin(int angle)
    {
        return (int) Math.floor(Math.sin(Math.toRadians(angle)) * 1024 + 0.5);
    }

    public static int cos(int angle)
    {
        return sin(angle + 90);
    }

    /**
     * Fills the 2x2 matrix row by row: {a, b} over {c, d}.
     */
    public static void setMatrix(int[] m, int a, int b, int c, int d)
    {
        m[0] = a;
        m[1] = b;
        m[2] = c;
        m[3] = d;
    }

    /**
     * dst = m * src; src may be dst.
     */
    public static void transform(int[] dst, int[] m, int[] src)
    {
        int x = src[0];
        int y = src[1];
        dst[0] = (m[0] * x + m[1] * y) >> 10;
        dst[1] = (m[2] * x + m[3] * y) >> 10;
    }
}
