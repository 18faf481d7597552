/*
 * Shows menus, option lists and wrapped text dialogs on a canvas, with soft-key labels at the
 * bottom and up to two title lines above the list. A show call first clears the previous message,
 * then stores the titles and lines, and recalculateLayout derives the list area and visible row
 * count from the image, titles and fonts before a repaint. Key presses become game actions, and
 * handleAction either moves cursor and scrollOffset or forwards a command to the midlet. paint
 * draws the overlay game view or else the picture, then the labels, the list and the titles.
 */
package com.ixvovio.game;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends com.ixvovio.util.CommandCanvas {

    private GameMIDletDRV midlet;
    private com.ixvovio.resource.ImageBank resources;
    private int imageId;
    private int imageOffset;
    private int cursor;
    private String[] titleLines;
    private Command rightCommand;
    private Command leftCommand;
    private Image image;
    private String[] lines;
    private String[] rightTexts;
    private int originX;
    private int contentTop;
    private int padding;
    private int innerWidth;
    private int innerHeight;
    private int lineHeight;
    private int visibleLines;
    /**
     * Set by requestRepaint; paint clears it after filling the background once.
     */
    private boolean dirty;
    private boolean open;
    private boolean pending;
    /**
     * True for text dialogs: lines are already wrapped, no row is selectable, and the cursor is
     * the first shown line.
     */
    private boolean wrapped;
    private boolean showScrollbar;
    public int backgroundColor;
    public int screenWidth;
    public int screenHeight;
    public GameScreen overlay;
    /**
     * The cursor's row within the shown window, so the first drawn line is cursor minus
     * scrollOffset.
     */
    private int scrollOffset;
    private int panelColor;
    private int selectedColor;
    private int textColor;
    private Font listFont;
    private Font textFont;
    /**
     * Line k of the split list belongs to entry k - lineMap[k].
     */
    private int[] lineMap;
    /**
     * How many entries wrapLines split, so lines beyond the entry count; it stays 0 for wrapped
     * dialogs because recalculateLayout resets it and skips wrapLines.
     */
    private int extraLines;

    public MenuScreen(GameMIDletDRV gamemidlet, com.ixvovio.resource.ImageBank imagebank) {
        backgroundColor = 0;
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        overlay = null;
        lineMap = new int[15];
        midlet = gamemidlet;
        resources = imagebank;
        imageId = -1;
        imageOffset = 0;
        cursor = 0;
        image = null;
        listFont = midlet.defaultFont;
        lineHeight = listFont.getHeight();
        // titleLines must exist before setLayout, since recalculateLayout reads titleLines[0].
        titleLines = new String[2];
        screenHeight = getHeight();
        screenWidth = getWidth();
        // The list starts 15 pixels in from the view's left edge, with 15 pixels padding, a black
        // panel, white selected rows and gray other rows.
        setLayout(15 + GameScreen.viewX, 15, true, 0, 0xffffff, 0x707070);
    }

    public void showImage(int id) {
        setImage(id, 0);
    }

    public void setImage(int id, int offset) {
        // A new id drops the cached image so it is fetched again; the same id keeps it, and a
        // negative id leaves it null.
        if(id != imageId) image = null;
        imageId = id;
        imageOffset = offset;
        if(image == null && imageId >= 0) image = resources.getImage(imageId);
    }

    public void setCommands(Command right, Command left) {
        rightCommand = right;
        leftCommand = left;
        // A repaint is requested only when a label will show, but pending repaints are always
        // serviced.
        if(rightCommand != null || leftCommand != null) repaint();
        serviceRepaints();
    }

    public void requestRepaint() {
        dirty = true;
    }

    public void paint(Graphics g) {
        g.setClip(GameScreen.viewX, GameScreen.viewY, screenWidth, screenHeight);
        // The background is filled only when a repaint was asked for, a dialog is pending, or
        // no game view covers the screen.
        if(dirty || pending || overlay == null) {
            int color = g.getColor();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(color);
            dirty = false;
        }
        if(overlay != null) {
            g.setClip(GameScreen.viewX, GameScreen.viewY, screenWidth, screenHeight);
            overlay.active = true;
            overlay.paint(g);
        } else
        if(image != null) {
            int x = screenWidth >> 1;
            // "+" binds tighter than ">>". When a list is open, the image's bottom sits at its own
            // height, which puts its top at 0. Otherwise it is centred vertically: a screen of 208
            // and an image of 60 give bottom 134 and top 74.
            int y = isOpen() ? image.getHeight() : screenHeight + image.getHeight() >> 1;
            g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setFont(textFont);
        g.setColor(0xffffff);
        if(rightCommand != null) g.drawString(rightCommand.getLabel(), screenWidth - 4, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        if(leftCommand != null) g.drawString(leftCommand.getLabel(), 4, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        if(isOpen()) drawList(g);
        // Either the subtitle or the lone title is drawn one list line above contentTop; with a
        // subtitle, the title moves up one title-font height.
        int titleY = contentTop - lineHeight;
        int centerX = screenWidth >> 1;
        if(titleLines[0] != null) {
            g.setFont(midlet.titleFont);
            if(titleLines[1] != null) {
                drawOutlinedText(g, titleLines[1], centerX, titleY, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
                titleY -= midlet.titleFont.getHeight();
            }
            drawOutlinedText(g, titleLines[0], centerX, titleY, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void clearMessage() {
        open = false;
        pending = false;
        lines = null;
        rightTexts = null;
        setCommands(null, null);
        titleLines[1] = null;
        titleLines[0] = null;
    }

    public void keyReleased(int i) {
    }

    public void keyPressed(int key) {
        boolean handled = false;
        int action = getGameAction(key);
        // Digit and symbol keys override the device's game-action mapping; star, 0 and pound
        // become 0, which handleAction ignores unless loading.
        switch(key) {
            case KEY_STAR:
            case KEY_NUM0:
                action = 0;
                break;

            case KEY_POUND:
                action = 0;
                break;

            // Numpad keys
            case KEY_NUM2:
                action = UP;
                break;
            case KEY_NUM8:
                action = DOWN;
                break;
            case KEY_NUM4:
                action = LEFT;
                break;
            case KEY_NUM6:
                action = RIGHT;
                break;
            case KEY_NUM5:
                action = FIRE;
                break;

            // Game keys
            case KEY_NUM1:
                action = GAME_A;
                break;
            case KEY_NUM3:
                action = GAME_B;
                break;
            case KEY_NUM7:
                action = GAME_C;
                break;
            case KEY_NUM9:
                action = GAME_D;
                break;
        }
        // -7 fires the right command and -6 the left; both count as handled and repaint even with
        // no command set, while other keys act only when a list is open.
        if(key == -6 || key == -7) {
            if(key == -7 && rightCommand != null) midlet.commandAction(rightCommand, this);
            if(key == -6 && leftCommand != null) midlet.commandAction(leftCommand, this);
            handled = true;
        } else {
            if(isOpen()) handled = handleAction(action);
        }
        if(handled) {
            repaint();
            serviceRepaints();
        }
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isSelectable() {
        return open && !wrapped;
    }

    public void showMessage(String text) {
        showDialog(null, null, text);
    }

    public void showDialog(String title, String subtitle, String text) {
        // clearMessage also wipes titles and commands, so it runs before the new titles are
        // stored; commands set after this call do not shrink innerHeight until the next
        // recalculateLayout.
        clearMessage();
        titleLines[0] = title;
        titleLines[1] = subtitle;
        // The width leaves originX and padding on both sides plus 8 pixels for the scrollbar:
        // originX 15, padding 15 and a 176-pixel screen give 176 - 60 - 8 = 108.
        lines = wrapText(text, screenWidth - 2 * (originX + padding) - (showScrollbar ? 8 : 0), listFont);
        open = true;
        wrapped = true;
        recalculateLayout();
        repaint();
        serviceRepaints();
    }

    public void showOptions(String[] items) {
        showOptionDialog(null, null, items, null, false);
    }

    public void showOptionDialog(String title, String subtitle, String[] items, String[] rightTexts,
            boolean wrapped) {
        clearMessage();
        titleLines[0] = title;
        titleLines[1] = subtitle;
        lines = items;
        this.rightTexts = rightTexts;
        open = true;
        // When wrapped is true, entries are not split at newlines, no row is highlighted, and Down
        // scrolls by pages.
        this.wrapped = wrapped;
        recalculateLayout();
        repaint();
        serviceRepaints();
    }

    public void showText(String text) {
        showMessage(text);
    }

    public void updateOptions(String[] items) {
        if(lines == null) {
            showOptions(items);
            return;
        } else {
            // The new entries replace the old ones without recalculateLayout, so cursor,
            // scrollOffset, visibleLines, lineMap and extraLines stay from the previous list.
            open = true;
            lines = items;
            repaint();
            serviceRepaints();
            return;
        }
    }

    public void setLayout(int originX, int padding, boolean showScrollbar, int panelColor,
            int selectedColor, int textColor) {
        this.originX = originX;
        this.padding = padding;
        this.showScrollbar = showScrollbar;
        this.panelColor = panelColor;
        this.selectedColor = selectedColor;
        this.textColor = textColor;
        recalculateLayout();
        repaint();
        serviceRepaints();
    }

    /**
     * Worked case with viewY 0, no image or title, height 208, padding 15, no commands and
     * 14-pixel lines: innerHeight is 208 - 0 - 30 - 15 = 163, and (163 - 30) / 14 gives 9 visible
     * lines.
     */
    private void recalculateLayout() {
        cursor = 0;
        scrollOffset = 0;
        extraLines = 0;
        contentTop = GameScreen.viewY;
        // A positive imageOffset replaces the image height; otherwise only an image no taller than
        // half the screen pushes the list down.
        if(imageOffset > 0) {
            contentTop += imageOffset;
        } else
        if(image != null && image.getHeight() <= screenHeight >> 1) contentTop += image.getHeight();
        if(titleLines[0] != null) {
            int titleHeight = midlet.titleFont.getHeight();
            contentTop += titleHeight;
            if(titleLines[1] != null) contentTop += titleHeight;
        }
        innerHeight = screenHeight - contentTop - padding * 2 - 15;
        innerWidth = screenWidth - padding * 2;
        if(rightCommand != null || leftCommand != null) innerHeight -= lineHeight + 2;
        if(lines != null) {
            // Option lists are split here; dialog text already arrives as lines from wrapText.
            if(!wrapped) wrapLines(lines);
            visibleLines = lines.length;
        }
        // When lines is null, visibleLines keeps its last value and is only capped by the new
        // height.
        visibleLines = Math.min(visibleLines, (innerHeight - 2 * padding) / lineHeight);
    }

    /**
     * Splits each entry at its first newline only. lineMap grows to hold two lines per entry.
     */
    public void wrapLines(String[] entries) {
        Vector vector = new Vector();
        int i = 0;
        // lineMap is reallocated only when it is too small, so a larger array from an earlier list
        // is reused.
        if(lineMap.length < entries.length * 2) lineMap = new int[entries.length * 2];
        // number of entries split so far, stored per produced line
        int splitCount = 0;
        extraLines = 0;
        for(int j = 0; j < entries.length; j++) {
            if(entries[j].indexOf("\n") != -1) {
                vector.addElement(entries[j].substring(0, entries[j].indexOf("\n")));
                // For ["A", "B\nC", "D"], lineMap becomes 0,0,1,1 and extraLines becomes 1, so
                // cursor 2 maps to line 3, the first line k with k - lineMap[k] = 2.
                lineMap[i++] = splitCount++;
                vector.addElement(entries[j].substring(entries[j].indexOf("\n") + 1,
                        entries[j].length()));
                lineMap[i++] = splitCount;
                extraLines++;
                continue;
            }
            lineMap[i++] = splitCount;
            vector.addElement(entries[j]);
        }
        lines = new String[vector.size()];
        for(int k = 0; k < vector.size(); k++) lines[k] = (String) vector.elementAt(k);
    }

    public int getSelectedIndex() {
        if(cursor < lineMap.length) {
            // Turns the entry cursor into the index of its first line in the split lines array.
            int i = cursor;
            while(i - lineMap[i] < cursor) i++;
            return i;
        } else {
            return 0;
        }
    }

    public String getSelectedText() {
        // Returns the empty string when there is no list or the cursor lies beyond lineMap.
        if(lines != null && cursor < lineMap.length) {
            return lines[getSelectedIndex()];
        } else {
            return "";
        }
    }

    private boolean handleAction(int action) {
        boolean repaint = true;
        Command command = null;
        // While the loading text shows, any game action just confirms.
        if (midlet.isLoading()) {
            command = midlet.cmdOk;
        } else
        switch(action) {
            case UP:
                // In option lists the highlight climbs the window until scrollOffset reaches 0,
                // after which the window itself scrolls up.
                if(cursor > 0) {
                    cursor--;
                    if(!wrapped && scrollOffset > 0) scrollOffset--;
                }
                break;

            case LEFT:
                command = midlet.cmdPrevious;
                break;

            case RIGHT:
                command = midlet.cmdNext;
                break;

            case DOWN:
                int last = (lines.length - 1) - extraLines;
                if(wrapped) last -= visibleLines - 1;
                if(cursor < last) {
                    cursor++;
                    // In option lists the highlight moves down until the bottom row, then the
                    // window scrolls.
                    if(!wrapped && scrollOffset < (visibleLines - 1) - extraLines) scrollOffset++;
                }
                break;

            case FIRE:
                command = midlet.cmdOk;
                // FIRE returns false, so keyPressed does not repaint; cmdOk is still sent below.
                repaint = false;
                break;

            default:
                repaint = false;
                break;
        }
        if(command != null) midlet.commandAction(command, this);
        return repaint;
    }

    private void drawList(Graphics g) {
        int color = g.getColor();
        Font font = g.getFont();
        g.setFont(listFont);
        // The panel's top edge is contentTop plus originX, and drawing is clipped to the panel.
        g.setClip(originX, originX + contentTop, innerWidth, innerHeight);
        g.setColor(panelColor);
        g.fillRect(originX, originX + contentTop, innerWidth, innerHeight);
        int first = cursor - scrollOffset;
        int end = Math.min((cursor - scrollOffset) + visibleLines, lines.length);
        int x = originX + padding;
        int rightX = (screenWidth - x) - 2;
        int y = originX + contentTop + padding;
        for(int line = first; line < end; y += lineHeight) {
            int lineColor;
            // A line is highlighted when its entry, line - lineMap[line], is the cursor; in
            // wrapped text every line uses selectedColor.
            if(isSelectable() && (line - lineMap[line]) == cursor) {
                lineColor = selectedColor;
            } else {
                lineColor = wrapped ? selectedColor : textColor;
            }
            // The right-hand texts must line up index for index with lines.
            drawOutlinedText(g, lines[line], x, y, lineColor, 0, Graphics.TOP | Graphics.LEFT);
            if(rightTexts != null) drawOutlinedText(g, rightTexts[line], rightX, y, lineColor, 0, Graphics.TOP | Graphics.RIGHT);
            line++;
        }

        if(lines.length > visibleLines && showScrollbar) {
            int barX = originX + innerWidth - 5;
            int barY = 5 + (originX + contentTop);
            int barWidth = 2;
            int barHeight = innerHeight - 10;
            // The thumb scales the window by the line count: 20 lines, 5 shown, first 10 and bar
            // height 100 give thumb offset 50 and height 25.
            int thumbY = (first * barHeight) / lines.length;
            int thumbHeight = (visibleLines * barHeight) / lines.length;
            g.setColor(0);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0xffffff);
            g.fillRect(barX, barY + thumbY, barWidth, thumbHeight);
        }
        // The clip goes back to the whole screen, and the caller's font and colour are restored.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(color);
    }

    /**
     * Greedy word wrap. Characters are measured until the width passes maxWidth, then the break
     * moves back to the last space on the line, which is dropped. A line with no space is cut
     * after the character that overflowed, and a newline ends a line and is skipped. maxWidth must
     * be positive because it divides the text width to size the Vector.
     */
    public static final String[] wrapText(String text, int maxWidth, Font font) {
        int pos = 0;          // Position in text
        int lineStart = 0;
        int lineWidth = 0;
        int textLen = text.length();
        Vector lines = new Vector(font.stringWidth(text) / maxWidth, 4);
        int breakPos = 0;

        while (pos < textLen) {
            while (lineWidth <= maxWidth && pos < textLen &&
                   (text.charAt(pos) != '\n')) {
                lineWidth += font.charWidth(text.charAt(pos++));
            }
            breakPos = pos;
            if (pos < textLen) {
                if (text.charAt(pos) != '\n') {
                    while ((pos >= lineStart) &&
                           (text.charAt(pos) != ' ')) {
                        pos--;
                    }
                }
                if (pos >= lineStart) {
                    breakPos = pos + 1;
                } else {
                    pos = breakPos;
                }
            }
            // With 6-pixel characters and maxWidth 20, "ab cd" is measured up to index 4, backs up
            // to the space at 2, emits "ab" and resumes at 3 for "cd". Consecutive newlines yield
            // empty lines.
            lines.addElement((lineStart == pos) ? "" : text.substring(lineStart, pos));
            pos = breakPos;
            lineStart = pos;
            lineWidth = 0;
        }
        String[] linesArray = new String[lines.size()];
        for (int i = 0; i < linesArray.length; i++) {
           linesArray[i] = (String)lines.elementAt(i);
        }

        return linesArray;
    }

    /**
     * Draws text eight times in outlineColor, offset one pixel in every direction, then once in
     * color at (x, y). That makes nine drawString calls per text.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color,
            int outlineColor, int anchor) {
        g.setColor(outlineColor);
        x--;
        y--;
        g.drawString(text, x, y, anchor);
        x++;
        g.drawString(text, x, y, anchor);
        x++;
        g.drawString(text, x, y, anchor);
        y++;
        g.drawString(text, x, y, anchor);
        y++;
        g.drawString(text, x, y, anchor);
        x--;
        g.drawString(text, x, y, anchor);
        x--;
        g.drawString(text, x, y, anchor);
        y--;
        g.drawString(text, x, y, anchor);
        g.setColor(color);
        // After the eight outline passes, x is one left of the start and y is back at it, so this
        // step lands on the original point.
        x++;
        g.drawString(text, x, y, anchor);
    }
}
