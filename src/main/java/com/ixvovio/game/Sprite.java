package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image holding a single row of equal-width frames. Drawing clips to one frame and shifts the
 * strip so that frame shows.
 */
public class Sprite {

   private int frame = 0;
   private int frameCount;
   private int frameWidth;
   private int frameHeight;
   private Image image = null;
   private boolean visible;
   int posX = 0,  posY = 0;
   int originX, originY;
   boolean mirrored = false;
   Actor owner = null;
   boolean loop = false;

   /**
    * Gets the current frame of the sprite
    * @return current frame.
    * @see #setFrame
    */
   public int getFrame() {
      return (frame);
   }

   /**
    * Set the frame of the sprite.  The first frame is zero,
    * the second is one and so on.
    * @param videoFrame frame to be set
    * @see #getFrame
    */
   public void setFrame(int videoFrame) {
      frame = videoFrame;
   }

   /**
    * Frame width is the image width divided by frames, e.g. 96 / 4 = 24. With frames <= 0 or a
    * null image the old sizes remain. Origin and current frame are untouched.
    */
   public void setFrames(Image sprite, int frames) {
      image = sprite;
      if (frames > 0 && image != null) {
         frameWidth = sprite.getWidth() / frames;
         frameHeight = sprite.getHeight();
         frameCount = frames;
      }
   }

   /**
    * frameWidth <= 0 treats the whole image as one frame. An out-of-range frame resets to 0. The
    * origin becomes bottom-centre. A null image hides the sprite.
    */
   public void setImage(Image img, int frameWidth, int frames) {
      image = img;
      if (img == null) {
         frameCount = 0;
         frameHeight = 0;
         this.frameWidth = 0;
         visible = false;
         return;
      }
      frameHeight = img.getHeight();
      if (frameWidth > 0) {
         this.frameWidth = frameWidth;
         frameCount = img.getWidth() / frameWidth;
      } else {
         this.frameWidth = img.getWidth();
         frameCount = 1;
      }
      if (frame >= frameCount) {
         frame = 0;
      }
      originX = this.frameWidth / 2;
      originY = img.getHeight();
   }

   /**
    * Sets the visibility of the sprite.
    * @param v if the sprite is visible.
    */
   public void setVisible(boolean v) {
      visible = v;
   }

   /**
    * Sets the position of the sprite to x, y
    * @param x,y Position of the sprite.
    */
   public void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public int getPosX() {
      return (posX);
   }

   public int getPosY() {
      return (posY);
   }

   public int getFrameWidth() {
      return (frameWidth);
   }

   public int getFrameHeight() {
      return (frameHeight);
   }

   /**
    * Leaves the clip set to the frame rectangle, so callers must restore it.
    */
   public void draw(Graphics g) {
      if (!visible) {
         return;
      }
      if (image != null) {
         int x = posX - originX;
         int y = posY - originY;
         g.setClip(x, y, frameWidth, frameHeight);
         
         // Frame 2 of 24-pixel frames draws the image 48 pixels left, putting that frame inside
         // the clip.
         int frameOffset = frame * frameWidth;         
         
         g.drawImage(image, x - frameOffset, y, Graphics.LEFT | Graphics.TOP);
      }
   }
}
