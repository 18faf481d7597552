package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API full-screen canvas, which no package registry serves: a Canvas that
 * turns on MIDP 2.0 full-screen mode. Nothing else of the Nokia class is used here.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
