package com.ixvovio.resource;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.ixvovio.game.GameMIDletDRV;

/**
 * The game's resources in the jar: set s, index i is the file /s/i (images as /s/i.png). Images
 * of set 1 are kept in the bank that getImage serves.
 */
public class ImageBank implements Runnable
{
    private GameMIDletDRV midlet;

    private Image[] images = new Image[16];

    public ImageBank(GameMIDletDRV midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Shows the startup text (screen -3) while the resources load.
     */
    public void showMessage(String text, Image image, String title)
    {
        midlet.showMessage(-3, text);
    }

    /**
     * The MIDlet's startGame loads the images and the game off the caller's thread.
     */
    public void start()
    {
        new Thread(this).start();
    }

    public void run()
    {
        midlet.startGame();
    }

    /**
     * Null when the resource does not exist.
     */
    public InputStream getStream(int set, int index)
    {
        InputStream in = getClass().getResourceAsStream("/" + set + "/" + index);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * Reads image index of the set into the bank, replacing what it held.
     */
    public void loadSet(int set, int index)
    {
        try
        {
            images[index] = Image.createImage("/" + set + "/" + index + ".png");
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Like loadSet, but only if the bank does not hold the image yet.
     */
    public void cacheSet(int set, int index)
    {
        if (images[index] == null)
        {
            loadSet(set, index);
        }
    }

    public Image getImage(int index)
    {
        cacheSet(1, index);
        return images[index];
    }
}
