/*
 * Runs a game session on an MIDP canvas: it shows a loading screen, runs the game loop on its own
 * thread, paints each frame and turns key events into bit masks on the session. Loading and play
 * share the run method, and the mode field picks the branch. The loop calls session.update about
 * every 100 ms, while paint reads the session's unit arrays, actors, layers and timer to draw the
 * frame. Key handlers write pressedKeys, heldKeys and releasedKeys under session.inputLock. The
 * session must be reset before the game thread starts, and clearing gameThread ends the loop at
 * its next pass.
 */
package com.ixvovio.game;

import com.ixvovio.util.CommandCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three threads touch an instance: the UI thread for paint and keys, the game thread for the loop,
 * and a one-shot loading thread.
 */
public class GameScreen extends CommandCanvas implements Runnable {

   GameSession session;
   private GameMIDletDRV midlet;
   
   /**
    * Volatile, so the loop sees it when another thread sets it to null or replaces it; run
    * compares it to its own thread.
    */
   private volatile Thread gameThread = null;
   public boolean paused;

   /**
    * The view geometry is static, so each instance overwrites it and other classes can read it
    * without a reference.
    */
   public static int viewWidth;
   public static int viewHeight;
   public static int viewX;
   public static int viewY;
   public static int centerY;
   public static int centerX;
   public static int screenWidth;
   public static int screenHeight;   

   private Font smallFont = null;
    private Font largeFont = null;

   /**
    * Selects behaviour in run, paint and the key handlers. MENU_MODE paints nothing and ignores
    * keys.
    */
   int mode = 0;
   private static final int MENU_MODE = 0;
   private static final int LOAD_MODE = 1;
   private static final int INGAME_MODE = 2;
   boolean active = true;
   public Command command;

   /**
    * Drawn in array order by drawSpriteFrame; a null entry ends the walk.
    */
   public Sprite[] sprites = new Sprite[8];
   /**
    * Cursor into sprites that paint resets to entry 0 each frame and drawSpriteFrame advances.
    */
   private Sprite currentSprite;
   private int spriteIndex = 0;

   /**
    * One instance is reused for every unit and one for every actor marker, so each draw must set
    * frames, position and frame again.
    */
   Sprite unitSprite = new Sprite();
   Sprite effectSprite = new Sprite();

   /**
    * Read by the loading branch of run, so showLoading must set them before starting that thread.
    */
   private int song;
   private int delay;
   Image loadingImage = null;


   /**
    * Width and height size the view, not the screen, which is read from the canvas. A 240-wide
    * view gives centerX = 120. A null session leaves the field unset, so startGame and the in-game
    * paths need a session passed here.
    */
   public GameScreen(GameSession session, GameMIDletDRV midlet, int width, int height) {
      super();      
      screenWidth = getWidth();
      screenHeight = getHeight();      
      viewWidth = width;
      viewHeight = height;
      viewX = 0;
      viewY = 0;
      centerX = viewWidth >> 1;
      centerY = viewHeight >> 1;      
      this.midlet = midlet;
      if (session != null) {
         this.session = session;
      }
   }

   /**
    * Starts the game thread
    */
   public void startGame() {

      // The session is reset and its state set before the thread starts, so the first update never
      // sees stale data.
      session.setRunning(true);
      session.setScreen(this);
      session.reset();
      session.setState(1);
      startThread();
   }

   /**
    * The Graphics argument is unused. Fonts come from the system, and only smallFont is used here,
    * by drawTimer.
    */
   private void loadFonts(Graphics g) {

       smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);       
       largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
       
   }

   /**
    * One body serves two threads. In loading mode it runs once and shows the menu. Otherwise it is
    * the game loop.
    */
   public void run() {
      // showLoading sets LOAD_MODE before starting this thread. Any other mode runs the game loop.
      if (mode == LOAD_MODE) {
         try {
            if (song >= 0) {
               midlet.playMusic(song);
            }
            // serviceRepaints blocks until the loading image is painted, so it shows before the
            // wait begins.
            repaint();
            serviceRepaints();
            // wait needs this object's monitor. It sleeps up to delay ms unless something calls
            // notify on this canvas.
            synchronized (this) {
               wait(delay);
            }
            // Any exception ends the loading step quietly, and the main menu is then not shown.
            midlet.showMainMenu();
         } catch (Exception e) {
         }
      } else {
         // Each loop keeps its own thread so it can tell when pauseGame, stopGame or a new
         // startThread has replaced it.
         Thread thread = Thread.currentThread();
         try {
            while (true) {

               // This is the only way the loop ends normally; an exception from update also ends
               // it silently.
               if (thread != gameThread) {
                  return;
               }

               // Stamps the frame and bumps frameNumber, which drawTimer uses for blinking.
               session.frameStart = System.currentTimeMillis();
               session.frameNumber++;

               session.update();

               session.frameEnd = System.currentTimeMillis();
               session.frameTime = session.frameEnd - session.frameStart;

               // Pads each frame to at least 100 ms: an update that takes 30 ms is followed by a
               // 70 ms sleep. Slower frames run back to back.
               if (session.frameTime < 100) {
                  try {
                     Thread.sleep(100 - session.frameTime);
                  } catch (InterruptedException ie) {
                     // no action
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }

   public void pauseGame() {
      if (session != null) {
         // Clears all key masks so no key stays held across the pause.
         session.pressedKeys = 0;
         session.heldKeys = 0;
         session.releasedKeys = 0;
      }
      // Nulling the field makes the running loop return at its next check. paused is set only when
      // a thread was running, so resume does nothing after a pause with no game running.
      if (gameThread != null) {
         gameThread = null;
         paused = true;
      }
   }

   public void resume() {
      if (paused) {
         startThread();
      }
   }

   public boolean getPaused() {
      return paused;
   }

   public void startThread() {
      paused = false;
      // Only starts a thread when none is registered, so repeated calls while running add no
      // second loop.
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }

   public void drawSpriteFrame(Graphics g, int y, int scroll) {
      // Only row 0 draws. It draws sprites from the cursor while each lies above scroll + 16. With
      // scroll 0 and sprites at posY 5, 12 and 20, the first two are drawn and the cursor stops on
      // the third for the next call.
      if (y == 0) {
         while ((currentSprite) != null && ((currentSprite).posY < scroll + 16)) {
            (currentSprite).draw(g);
            if (++spriteIndex >= sprites.length) {
               currentSprite = null;
               break;
            }

            currentSprite = sprites[spriteIndex];
         }
      }

      // Sprite.draw narrows the clip to one frame, so the view clip is restored afterwards.
      g.setClip(viewX, viewY, viewWidth, viewHeight);
   }

   public void paint(Graphics g) {

      g.setClip(viewX, viewY, viewWidth, viewHeight);
      
      // Fonts load lazily on the first paint.
      if (smallFont == null)
        loadFonts(g);      
      
      if (mode == LOAD_MODE) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Centred on the whole canvas, not on the view.
         g.drawImage(loadingImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
         return;
      }       

      if (mode == INGAME_MODE) {     

         // The session prepares its frame data before anything reads it.
         session.prepareFrame();

         currentSprite = sprites[0];
         spriteIndex = 0;

         session.camera.render(g);     
         
         // Index [0] holds the camera's world origin, and [1][1] is used as the visible height for
         // culling.
         int [][] cameraRect = session.camera.getBounds();         

         for (int unit = 0; unit < 8; unit++) {

             if (!session.unitActive[unit])
                 continue;

             // Wrecked units, whose damage has reached unitMaxes, are not drawn. The damage doubles
             // as the frame index into a strip of unitMaxes frames.
             if (session.unitHealth[unit] < GameSession.unitMaxes[session.unitTypes[unit]]) {

                 // Each unit type has a horizontal strip of unitMaxes frames. setFrames divides
                 // the image width by that count.
                 unitSprite.setFrames(session.unitImages[session.unitTypes[unit]],
                         GameSession.unitMaxes[session.unitTypes[unit]]);

                 int frameWidth = unitSprite.getFrameWidth();
                 int frameHeight = unitSprite.getFrameHeight();

                 // Positions are fixed point with 10 fraction bits, so 51200 becomes pixel 50
                 // before the camera offset is subtracted.
                 int unitX = (session.unitPositions[unit][0] >> 10) - cameraRect[0][0];
                 int unitY = (session.unitPositions[unit][1] >> 10) - cameraRect[0][1];

                 // Culling is vertical only. A unit is skipped once more than half its frame is
                 // above the top or below the visible height.
                 if (unitY < -(frameHeight >> 1) || unitY > cameraRect[1][1] + (frameHeight >> 1))
                     continue;

                 // Shifts by half a frame so the frame is centred on the unit's point.
                 unitSprite.setPosition(unitX - (frameWidth >> 1), unitY - (frameHeight >> 1));
                 unitSprite.setVisible(true);
                 // The damage picks the frame, so a unit with damage 2 shows the third frame of
                 // its strip.
                 unitSprite.setFrame(session.unitHealth[unit]);
                 unitSprite.draw(g);

             }

         }

         for (int mapIndex = 0; mapIndex < 2; mapIndex++) {

               // In state 4 only the first actor in draw order is drawn.
               if (mapIndex == 1 && session.state == 4)
                   continue;

              // Only the first two entries of drawOrder get a marker. In state 4 only the first
              // one does.
              int actorIndex = session.drawOrder.indexAt(mapIndex);               

              Actor actor = session.actors[actorIndex];
              if (actor.visible) {
      
                 // Every actor marker uses strip 9 of the unit images.
                 effectSprite.setFrames(session.unitImages[9], GameSession.unitMaxes[9]);
      
                 int unitX = (session.actors[actorIndex].position[0] >> 10) - cameraRect[0][0];
                 int unitY = (session.actors[actorIndex].position[1] >> 10) - cameraRect[0][1];

                 // extent is fixed point like position, so it is shifted to pixels for the margin
                 // used in vertical culling.
                 if (unitY < (-session.actors[actorIndex].extent >> 10) || unitY > cameraRect[1][1] + (session.actors[actorIndex].extent >> 10))
                     continue;

                 int drawX = viewX + unitX - (effectSprite.getFrameWidth() >> 1);
                 // Puts the marker one pixel above the actor's top: with unitY 100, height 20 and
                 // an 8-pixel frame, drawY is viewY + 100 - 10 - 8 - 1 = viewY + 81.
                 int drawY = viewY + unitY - (session.actors[actorIndex].height >> 1) - effectSprite.getFrameHeight() - 1;
      
                 effectSprite.setPosition(drawX, drawY);
                 effectSprite.setVisible(true);
                 effectSprite.draw(g);
              }
          }

         session.backgroundLayer.draw(g);
         session.foregroundLayer.draw(g);
         session.hudLayer.draw(g);
         g.setClip(viewX, viewY, viewWidth, viewHeight);
         session.tileLayer.draw(g);
         g.setClip(viewX, viewY, viewWidth, viewHeight);
         g.setColor(0);
         
         // fillRect takes a width and height, so clipRect[1] holds a size, not the far corner.
         g.fillRect(session.clipRect[0][0], session.clipRect[0][1], session.clipRect[1][0], session.clipRect[1][1]);
         
         g.setClip(viewX, viewY, viewWidth, viewHeight);
         drawTimer(g);
         // Opens the clip to the full screen so the margins around the view can be painted black.
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, viewY);
         g.fillRect(0, 0, viewX, screenHeight);
         // The right and bottom bands assume equal margins on each side of the view. With viewX
         // and viewY at zero, as the constructor sets them, all four fills cover nothing.
         g.fillRect(screenWidth - viewX, 0, viewX, screenHeight);
         g.fillRect(0, screenHeight - viewY, screenWidth, viewY);
         g.setColor(0xFF0000);         

         // Uses whatever font is current, and centres on the camera's size rather than the view's.
         if (session.showMessage)
             g.drawString(session.message, session.camera.getWidth() >> 1, session.camera.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
         
         if (!getPaused()) {
            pushColor(0xFF0000);
            popColor();
         }

         return;
      }
   } 

    /**
     * Draws m:ss right-aligned at the view's top-right. timeLeft is in milliseconds, so 75000
     * gives "1:15" and 5000 gives "0:05". Nothing is drawn while timeLeft is negative.
     */
    public void drawTimer(Graphics g) {

        int posX = viewX+viewWidth; 
        int posY = viewY+ 1;
        int min, sec;


        int align = Graphics.TOP | Graphics.RIGHT;
        String time = "";

        if (session.timeLeft < 0)
            return;

        // blink during the last ten seconds
        if (session.timeLeft > 0 && session.timeLeft <= 10000)
            if (session.frameNumber % 3 == 0)
                return;

        // Any time from 10000 ms down to 0 is drawn in red. At exactly 0 there is no blinking, so
        // "0:00" stays on screen in red.
        int color = session.timeLeft <= 10000 ? 0xff0000 : 0xffffff;

        // Integer division truncates, so 75999 ms still shows "1:15".
        sec = (session.timeLeft / 1000) % 60;
        min = (session.timeLeft / 1000) / 60;

        time += min + ":";
        if (sec < 10)
            time += "0";

        time += sec;

        g.setFont(smallFont);
        g.setColor(color);
        g.drawString(time, posX, posY, align);
    }

   public void stopGame() {
      paused = false;
      // The loop ends at its next check, and MENU_MODE stops painting and key handling.
      gameThread = null;
      mode = MENU_MODE;      
      System.gc();
   }

   /**
    * Called when the canvas leaves the screen; the MIDlet handles the pause.
    */
   protected void hideNotify() {
      midlet.pauseApp();
   }

   public void keyPressed(int keyCode) {
      if (paused) {
         return;
      }
      if (mode == LOAD_MODE || mode == MENU_MODE)  {
          return;
      }
      // Key masks are changed under the same lock the session uses, so a frame never reads a
      // half-updated mask.
      synchronized (session.inputLock) {

          int action = getGameAction(keyCode);

          // Number keys override getGameAction. Key 2 then sets UP bit 0 and its own bit 6, so
          // pressedKeys gains 1 | 64 = 65.
          action = mapKeyToAction(keyCode, action);

          // Pound stops all sounds and calls both toggles with true. It still records bit 15
          // below.
          if (keyCode == KEY_POUND) {
              GameMIDletDRV.sound.stopAll();
              midlet.toggleSound(true);
              midlet.toggleVibration(true);
          }

         // -7 is the right soft key
         if (keyCode != -7) {
              // Bits 0 to 4 are the directions and fire. A new press sets both the pressed and
              // held bits.
              switch (action) {
                      case UP:
                              session.pressedKeys |= (1 << 0);
                              session.heldKeys |= (1 << 0);
                              break;
                      case DOWN:
                              session.pressedKeys |= (1 << 1);
                              session.heldKeys |= (1 << 1);
                              break;
                      case LEFT:
                              session.pressedKeys |= (1 << 2);
                              session.heldKeys |= (1 << 2);
                              break;
                      case RIGHT:
                              session.pressedKeys |= (1 << 3);
                              session.heldKeys |= (1 << 3);
                              break;
                      case FIRE:
                              session.pressedKeys |= (1 << 4);
                              session.heldKeys |= (1 << 4);
                              break;
              }

              // Bits 5 to 16 follow the key: digits 1 to 9, then 0, pound and star.
              switch (keyCode) {
                  case KEY_NUM1:
                      session.pressedKeys |= (1 << 5);
                      session.heldKeys |= (1 << 5);
                      break;
                  case KEY_NUM2:
                      session.pressedKeys |= (1 << 6);
                      session.heldKeys |= (1 << 6);
                      break;
                  case KEY_NUM3:
                      session.pressedKeys |= (1 << 7);
                      session.heldKeys |= (1 << 7);
                      break;
                  case KEY_NUM4:
                      session.pressedKeys |= (1 << 8);
                      session.heldKeys |= (1 << 8);
                      break;
                  case KEY_NUM5:
                      session.pressedKeys |= (1 << 9);
                      session.heldKeys |= (1 << 9);
                      break;
                  case KEY_NUM6:
                      session.pressedKeys |= (1 << 10);
                      session.heldKeys |= (1 << 10);
                      break;
                  case KEY_NUM7:
                      session.pressedKeys |= (1 << 11);
                      session.heldKeys |= (1 << 11);
                      break;
                  case KEY_NUM8:
                      session.pressedKeys |= (1 << 12);
                      session.heldKeys |= (1 << 12);
                      break;
                  case KEY_NUM9:
                      session.pressedKeys |= (1 << 13);
                      session.heldKeys |= (1 << 13) ;
                      break;
                  case KEY_NUM0:
                      session.pressedKeys |= (1 << 14) ;
                      session.heldKeys |= (1 << 14) ;
                      break;
                  case KEY_POUND:
                      session.pressedKeys |= (1 << 15);
                      session.heldKeys |= (1 << 15);
                      break;
                  case KEY_STAR:
                      session.pressedKeys |= (1 << 16);
                      session.heldKeys |= (1 << 16);
                      break;

              }               

         } else if (keyCode == -7) {
            // The right soft key sets no bits and sends the current command, if any, to the
            // MIDlet.
            if (command != null) {
               midlet.commandAction(command, this);
            }
         }
      }
   }

    public int mapKeyToAction(int keyCode, int action) {                      

        // Keys 1, 3, 7 and 9 become the GAME_A to GAME_D actions, which the key handlers ignore.
        // Other keys keep the action passed in.
        switch (keyCode) {
             case KEY_NUM1:
                 action = Canvas.GAME_A;
                 break;
             case KEY_NUM2:
                 action = Canvas.UP;
                 break;
             case KEY_NUM3:
                 action = Canvas.GAME_B;
                 break;
             case KEY_NUM4:
                 action = Canvas.LEFT;
                 break;
             case KEY_NUM5:
                 action = Canvas.FIRE;
                 break;
             case KEY_NUM6:
                 action = Canvas.RIGHT;
                 break;
             case KEY_NUM7:
                 action = Canvas.GAME_C;
                 break;
             case KEY_NUM8:
                 action = Canvas.DOWN;
                 break;
             case KEY_NUM9:
                 action = Canvas.GAME_D;
                 break;
             // 0, star and pound map to no action, so they set only their own bits.
             case KEY_NUM0:
             case KEY_STAR:
             case KEY_POUND:
                 action = 0;
        }

        return action;
    }

   public void keyReleased(int keyCode) {
      if (mode == LOAD_MODE || mode == MENU_MODE)  {
          return;
      }
      // Unlike keyPressed, there is no paused check, so releases during a pause still update the
      // masks.
      synchronized (session.inputLock) {

          int action = getGameAction(keyCode);

          action = mapKeyToAction(keyCode, action);

          // Release sets the released bit and clears the held bit, and leaves the pressed bit for
          // the session to clear.
          switch (action) {
              case UP:
                  session.releasedKeys |= (1 << 0);
                  session.heldKeys &= ~(1 << 0);
                  break;
              case DOWN:
                  session.releasedKeys |= (1 << 1);
                  session.heldKeys &= ~(1 << 1);
                  break;
              case LEFT:
                  session.releasedKeys |= (1 << 2);
                  session.heldKeys &= ~(1 << 2);
                  break;
              case RIGHT:
                  session.releasedKeys |= (1 << 3);
                  session.heldKeys &= ~(1 << 3);
                  break;
              case FIRE:
                  session.releasedKeys |= (1 << 4);
                  session.heldKeys &= ~(1 << 4);
                  break;
          }

          switch (keyCode) {
              case KEY_NUM1:
                  session.releasedKeys |= (1 << 5);
                  session.heldKeys &= ~(1 << 5);
                  break;
              case KEY_NUM2:
                  session.releasedKeys |= (1 << 6);
                  session.heldKeys &= ~(1 << 6);
                  break;
              case KEY_NUM3:
                  session.releasedKeys |= (1 << 7);
                  session.heldKeys &= ~(1 << 7);
                  break;
              case KEY_NUM4:
                  session.releasedKeys |= (1 << 8);
                  session.heldKeys &= ~(1 << 8);
                  break;
              case KEY_NUM5:
                  session.releasedKeys |= (1 << 9);
                  session.heldKeys &= ~(1 << 9);
                  break;
              case KEY_NUM6:
                  session.releasedKeys |= (1 << 10);
                  session.heldKeys &= ~(1 << 10);
                  break;
              case KEY_NUM7:
                  session.releasedKeys |= (1 << 11);
                  session.heldKeys &= ~(1 << 11);
                  break;
              case KEY_NUM8:
                  session.releasedKeys |= (1 << 12);
                  session.heldKeys &= ~(1 << 12);
                  break;
              case KEY_NUM9:
                  session.releasedKeys |= (1 << 13);
                  session.heldKeys &= ~(1 << 13) ;
                  break;
              case KEY_NUM0:
                  session.releasedKeys |= (1 << 14) ;
                  session.heldKeys &= ~(1 << 14) ;
                  break;
              case KEY_POUND:
                  session.releasedKeys |= (1 << 15);
                  session.heldKeys &= ~(1 << 15);
                  break;
              case KEY_STAR:
                  session.releasedKeys |= (1 << 16);
                  session.heldKeys &= ~(1 << 16);
                  break;
          }
      }
   }   

    /**
     * Only a positive delay starts the thread that plays music and then shows the main menu. A
     * negative song skips the music.
     */
    public void showLoading(int song, int delay) {
        // The canvas is made current first, so the loading image can be painted.
        Display.getDisplay(midlet).setCurrent(this);
        this.song = song;
        this.delay = delay;
        // Set before the thread starts, so run takes the loading branch.
        mode = LOAD_MODE;
        if (delay > 0) {
           new Thread(this).start();
        }
    }

}
