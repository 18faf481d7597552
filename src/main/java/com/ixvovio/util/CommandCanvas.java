/*
 * A full-screen canvas base that keeps its own priority-ordered command list, a listener, the
 * screen size, two bold system fonts and a one-slot color save for subclasses to draw with.
 */
package com.ixvovio.util;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public abstract class CommandCanvas extends FullCanvas {
    Vector commands  = new Vector();
    CommandListener commandListener = null;
    int width = getWidth();
    int height = getHeight();
    int color = 0x00FFFFFF;
    int savedColor;
    Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
    public void addCommand(Command c) {
        int pri = c.getPriority();
        int n = commands.size();
        // Adding a command already in the list changes nothing.
        if (commands.contains(c)) {
            return;
        }
        int i;
        // Starting at n appends by default; the first higher priority cuts in, so equal priorities
        // keep insertion order, e.g. [1,2,2,5] plus 2 inserts at 3.
        int index = n;
        for (i=0 ; i < n ; i++) {
            Command c2 = (Command) commands.elementAt(i);
                if (c2.getPriority() > c.getPriority()) {index = i; break;}
        }
        commands.insertElementAt(c,index);
    }

    public void removeCommand(Command c) {
        commands.removeElement(c);
    }

    /**
     * Only one earlier color is kept, so two pushes then one pop leave the color set by the first
     * push.
     */
    public void pushColor(int c) {
        savedColor = color;
        color = c;
    }

    public void popColor() {
        color = savedColor;
    }
	
    public void setCommandListener(CommandListener cl) {
        commandListener = cl;
    }
	
}
