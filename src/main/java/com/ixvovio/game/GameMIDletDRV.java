/*
 * Drives the application's lifecycle and its whole menu flow, with each screen identified by an
 * integer id. initGame sets up the display, the image bank and the menu, and loads the high-score
 * table. startGame then creates the game session, its view and the sound player, and clears the
 * starting flag that showMainMenu waits on. showScreen turns an id into a dialog, option list or
 * game view, and sets that view's soft keys. commandAction maps each command on the current screen
 * to the next id. Scores, options and the saved game are kept in records of the "s.dat" store:
 * marker 1, scores 2, options 3, saved game 4.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.ixvovio.resource.ImageBank;
import com.ixvovio.sound.SoundPlayer;

public final class GameMIDletDRV extends MIDlet implements CommandListener, Runnable
{
  /**
   * Null until initGame runs, so startApp uses it to tell a first launch from a resume;
   * releaseResources sets it back to null.
   */
  public static Display display;
  public MenuScreen menu;
  /**
   * Ids -3 and -4 count as initializing, and commandAction ignores every command while screenId
   * holds either one.
   */
  private int screenId = -4;
  /**
   * Set by showScreen only when the id changes, so showing the same screen again keeps its Back
   * target; several cases overwrite it to force where Back goes.
   */
  private int previousScreen;
  private boolean started;
  private static GameMIDletDRV instance;
  public GameScreen view;
  GameSession game;
  public Font defaultFont;
  public Font titleFont;
  public Font smallFont;

  public static ImageBank resources;

  public final Command cmdQuit = new Command("Quit", Command.CANCEL, 1000);
  public final Command cmdExit = new Command("Exit", Command.EXIT, 1000);
  public final Command cmdOk = new Command("OK", Command.OK, 1000);
  public final Command cmdBack = new Command("Back", Command.BACK, 1000);
  public final Command cmdCancel = new Command("Cancel", Command.CANCEL, 1000);
  public final Command cmdPrevious = new Command("", Command.SCREEN, 2000);
  public final Command cmdNext = new Command("", Command.SCREEN, 2000);

  /**
   * Written by startGame and polled by showMainMenu; volatile makes that write visible to the
   * polling thread.
   */
  private volatile boolean starting = true;
  private boolean menuPending = true;
  private TextBox initialsBox = null;
  private boolean undercoverStarted = false;

  /**
   * The next four fields pass arguments into showScreen; keepItems is reset to false after every
   * showScreen call, so it affects one screen only.
   */
  private boolean continueGame;
  String message;
  String[] items;
  String title;
  boolean keepItems = false;

  /**
   * Index 0 is sound and 1 is vibration, 2 to 4 go to Renderer.applyOptions, and 5 adds two extra
   * driving games; the options screen lists only indices 0 to 4.
   */
  public boolean[] options = { false, true, false, true, false, false };
  public boolean[] savedOptions = new boolean[options.length];
  private String lastInitials;
  private String[] names;
  private int[] scores;
  public int volume = 2;
  public boolean muted = false;
  public boolean musicPlaying = false;
  private boolean loaded = false;

  public static SoundPlayer sound;

  public GameMIDletDRV()
  {
    defaultFont = Font.getDefaultFont();
    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    instance = this;
  }

  /**
   * The first call initializes everything. A later call resumes only when the game view is current
   * on screen 24; any other screen, such as the pause menu, is left as it is.
   */
  public void startApp()
  {
    if (display == null) {
      initGame();
    }
    else if ((view != null) && (display.getCurrent() == view) && (screenId == 24))
    {
      view.resume();
      display.setCurrent(view);
    }
  }

  void initGame()
  {
    display = Display.getDisplay(this);
    started = false;

    // ImageBank needs the midlet, and MenuScreen is built on it, so this order matters.
    resources = new ImageBank(this);

    menu = new MenuScreen(this, resources);

    resources.showMessage("Initializing...", null, null);
    // The arrays must exist before loadScoreFile, which writes defaults into them when the store
    // is new; readScores then overwrites them from record 2.
    names = new String[5];
    scores = new int[5];
    loadScoreFile();
    readScores();

    resources.start();
  }

  public void pauseApp()
  {
    // Clearing the key bitmasks stops a key from staying held after the midlet resumes.
    if (game != null)
    {
      game.pressedKeys = 0;
      game.heldKeys = 0;
      game.releasedKeys = 0;
      // In state 20 the game is left without the pause menu.
      if (game.state == 20)
      {
        return;
      }
    }

    // Only a game that is running in mode 2 and not yet paused is paused, and the pause menu (25)
    // is shown in its place.
    if ((view != null) && (!view.paused) && (view.mode == 2))
    {
      view.pauseGame();
      showScreen(25);
    }
  }

  public void destroyApp(boolean unconditional)
  {
    releaseResources();
    instance.notifyDestroyed();
    instance = null;
  }

  public void releaseResources()
  {
    menu.overlay = null;
    if (view != null)
    {
      view.stopGame();
      view = null;
    }
    display = null;
  }

  /**
   * Maps a main-menu label to the next screen id, or -1 for an unknown label. It uses game, so
   * startGame must have run first.
   */
  private int screenForLabel(String label)
  {
    int screen = -1;
    if (label.equals("Undercover"))
    {
      continueGame = false;
      game.reset();
      game.gameType = 0;
      game.missionIndex = 5;
      // The result of loadGame with apply false chooses between the Continue/New menu (45) and the
      // quick guide (22).
      undercoverStarted = loadGame(false);
      if (undercoverStarted)
        screen = 45;
      else
        screen = 22;
    }
    else if (label.equals("Driving Games")) {
      game.reset();
      continueGame = false;
      game.gameType = 1;
      game.missionIndex = 5;
      screen = 46;
    }
    else if (label.equals(GameText.mainMenuItems[2])) {
      screen = 30;
    }
    else if (label.equals("Options")) {
      screen = 4;
    }
    else if (label.equals("About")) {
      screen = 9;
    }
    else if (label.equals("How to Play"))
      screen = 6;
    return screen;
  }

  public void showMessage(int screen, String text)
  {
    message = text;
    showScreen(screen);
  }

  public void showMessageWithTitle(int screen, String text, boolean keep, String titleText)
  {
    message = text;
    keepItems = keep;
    title = titleText;
    showScreen(screen);
  }

  public void showItems(int screen, String[] list, boolean keep, String titleText)
  {
    items = list;
    keepItems = keep;
    title = titleText;
    showScreen(screen);
  }

  /**
   * Picks labels, text or a target for the id, with flags for which soft keys to show. It then
   * either updates the current menu in place, shows a new dialog, or makes the game view current.
   */
  public void showScreen(int screen)
  {
    Displayable current = null;
    Displayable target = null;
    String[] labels = null;
    String[] subitems = null;
    String text = null;
    Command left = null;
    Command right = null;

    String header = null;
    String subheader = null;

    boolean skip = false;
    boolean resume = false;
    boolean noHeader = false;
    menu.overlay = null;
    boolean repaint = false;
    boolean cancel = false;
    boolean clear = false;
    boolean exit = false;
    boolean confirm = false;
    boolean back = true;

    // Example: going from 1 to 4 makes previousScreen 1; showing 4 again after a toggle keeps it
    // at 1.
    if (screen != screenId) {
      previousScreen = screenId;
    }
    switch (screen)
    {
    case -3:
      text = "Initializing...";
      break;
    // The quit confirmation: in commandAction, OK on the first item acts as Back and any other
    // item destroys the app.
    case 0:
      labels = GameText.pauseSimpleItems;
      noHeader = true;
      confirm = true;
      break;
    case 1:
      labels = GameText.mainMenuItems;
      // Because back is false, clear makes Quit the right soft key of the main menu.
      clear = true;
      confirm = true;
      back = false;
      menu.showImage(2);
      break;
    case 4:
      header = "Options";
      // The snapshot is taken when coming from the main menu or the pause menu; Back on this
      // screen restores it. Only the first five options are listed and restored.
      if ((screenId == 1) || (screenId == 25))
        for (int i = 0; i < 5; i++)
        {
          savedOptions[i] = options[i];
        }
      labels = new String[5];
      for (int i = 0; i < 5; i++)
      {
        labels[i] = (options[i] ? GameText.optionOnLabels[i] : GameText.optionOffLabels[i]);
      }
      confirm = true;
      back = true;
      break;
    case 6:
      text = "Undercover\nYou are FBI Secret Agent Tanner on temporary assignment with the Miami P.D. Your assignment: track down an International gang of car thieves.\n\nYour progress will automatically be saved after completing each mission.\n\nChoose from Directional or Real Steering by pressing the * key while in game.\n\nOut of Car\nIn some missions, Tanner may exit his vehicle in order to complete the mission goals. To exit a vehicle, press the 0-key while it is stopped.\n\nScoring\nPoints are awarded for completing each mission. Bonus points can be earned if your car is in good condition at the end of the mission. In timed missions, a bonus is added for completing the mission quickly.";
      header = "How to Play";

      previousScreen = 1;
      confirm = true;
      break;
    case 9:
      header = "About";
      text = "DRIV3R v. 1.0\nDeveloped and published by Example Studio Ltd.\nwww.studio.example\n\nTerms of use: By accessing Example Studio's services, you accept and agree to the terms of service and agree to be bound by them. For complete information on legal notices and terms of service, go to our web site studio.example from your PC browser.\n\nDRIVER(TM) 3 and DRIV3R(TM) (c)2004 Example Publisher Corp. All rights reserved.\n\nGame code (c)2004 by Example Studio Ltd. All Rights Reserved.";

      break;
    case 22:
      text = "Quick Guide\n------------\nEnter/Exit vehicle: 0\n\nChange Steering Mode: *\n\nDirectional Steering\nMove Up: 2 or Up\nMove Down: 8 or Down\nMove Left: 4 or Left\nMove Right: 6 or Right\nReverse: 5 or OK\n\nReal Steering\nForward: 2 or Up\nReverse: 8 or Down\nTurn Left: 4 or Left\nTurn Right: 6 or Right\n\nReal Steering Burnout\nTurn Left: 1 or Up/Left\nTurn Right: 3 or Up/Right\n\nReal Steering E-Brake\nTurn Left: 7 or Down/Left\nTurn Right: 9 or Down/Right";
      // Opened from the pause menu, the screen gets no OK, no Back and no menu image.
      if (previousScreen != 25) {
        confirm = true;
        back = true;
        menu.showImage(2);
      }
      else {
        back = false;
      }
      break;
    case 24:
      // the game itself
      if (view == null)
      {
        resumeGame();
      }
      else if (!view.getPaused())
      {
        resumeGame();
      }
      else
      {
        view.resume();
      }
      target = view;
      // With confirm and back false, exit makes Exit the single soft key of the game view.
      exit = true;
      back = false;
      repaint = true;
      break;
    case 25:
      labels = GameText.pauseMenuItems;
      noHeader = true;
      // Forced so that Back, or "Return to game" which becomes Back, returns to the game.
      previousScreen = 24;
      back = false;
      confirm = false;
      break;
    case 29:
      // At most three characters. The box is shown here, so the generic path below is skipped.
      initialsBox = new TextBox("Enter Initials:", null, 3, TextField.ANY);
      initialsBox.addCommand(cmdOk);
      initialsBox.setCommandListener(this);
      display.setCurrent(initialsBox);
      skip = true;
      break;
    case 30:
      menu.clearMessage();
      showScores(true);
      skip = true;
      break;
    // A message whose Back leads to the main menu, used for the score save error.
    case 34:
      previousScreen = 1;
      text = message;
      break;
    case 35:
      text = message;
      back = false;
      repaint = true;
      // A message with Quit as its only key; in commandAction, Quit on this screen destroys the
      // app.
      clear = true;
      menu.backgroundColor = 0;
      break;
    // Drawn as a loading screen; the end of showScreen switches straight on to the game (24).
    case 39:
      menu.showImage(2);
      back = false;
      confirm = false;
      text = "Loading...";
      break;
    case 43:
      labels = items;
      header = title;
      confirm = false;
      back = false;
      // keepItems shows the menu image as background; otherwise the game view is drawn behind the
      // menu through the overlay.
      if (keepItems)
      {
        menu.showImage(2);
      }
      else
      {
        menu.overlay = view;
      }
      break;
    case 44:
      text = message;
      header = title;
      confirm = false;
      back = false;
      if (keepItems)
      {
        menu.showImage(2);
      }
      else
      {
        menu.overlay = view;
      }
      break;
    case 45:
      header = "Undercover";
      labels = GameText.continueMenuItems;
      back = true;
      confirm = true;
      previousScreen = 1;
      break;
    case 46:
      header = "Driving Games";

      // Option 5 adds two entries, giving indices 0 to 6; commandAction stores the chosen index as
      // missionIndex.
      if (options[5])
        labels = new String[] { "Drive", "Follow", "Evade", "Kill", "Defend", "*Speed Demon*", "*Fugitive*" };
      else
        labels = new String[] { "Drive", "Follow", "Evade", "Kill", "Defend" };
      back = true;
      confirm = true;
      previousScreen = 1;
      break;
    default:
      break;
    }

    if (!skip)
    {
      // Only case 24 sets a target without labels or text.
      if ((labels == null) && (text == null))
      {
        if (target != null)
        {
          current = target;
          // A Screen carries all its commands, so each one is added or removed to match the flags.
          if ((current instanceof Screen))
          {
            if (confirm)
            {
              current.addCommand(cmdOk);
            }
            else
            {
              current.removeCommand(cmdOk);
            }
            if (back)
            {
              current.addCommand(cmdBack);
            }
            else
            {
              current.removeCommand(cmdBack);
            }
            if (exit)
            {
              current.addCommand(cmdExit);
            }
            else
            {
              current.removeCommand(cmdExit);
            }
            if (clear)
            {
              current.addCommand(cmdQuit);
            }
            else
            {
              current.removeCommand(cmdQuit);
            }
          }
          else
          {
            // the game view shows a single soft key command
            if (confirm)
            {
              view.addCommand(cmdOk);

              view.command = cmdOk;
            }
            else if (back)
            {
              view.addCommand(cmdBack);
              view.command = cmdBack;
            }
            else if (exit)
            {
              view.addCommand(cmdExit);
              view.command = cmdExit;
            }
            else if (clear)
            {
              view.addCommand(cmdQuit);
              view.command = cmdQuit;
            }
          }
        }
      }
      else
      {
        // Showing the current screen again updates its contents in place. Example: Next on screen
        // 4 flips an option, commandAction calls showScreen(4), and updateOptions redraws the new
        // on/off labels. Screens 43 and 44 are always rebuilt.
        if ((screen == screenId) && (screenId != 44) && (screenId != 43))
        {
          if ((view != null) && (!keepItems) && (view.getPaused()))
          {
            menu.overlay = view;
          }
          if (labels != null)
          {
            menu.updateOptions(labels);
          }
          else
          {
            menu.showText(text);
          }
        }
        else
        {
          if (repaint)
          {
            menu.requestRepaint();
          }
          // noHeader drops the header even when the case set one.
          if (noHeader)
          {
            subheader = null;
            header = null;
          }
          if ((labels != null) || (text != null))
          {
            if ((view != null) && (!keepItems) && (view.getPaused()))
            {
              menu.overlay = view;
            }
            if (labels != null)
              menu.showOptionDialog(header, subheader, labels, subitems, resume);
            else
            {
              menu.showDialog(header, subheader, text);
            }
          }
        }

        // Right soft key priority is Back, Exit, Quit, Cancel. The left key is OK only on confirm
        // screens.
        right = back ? cmdBack : exit ? cmdExit : clear ? cmdQuit : cancel ? cmdCancel : null;

        left = confirm ? cmdOk : null;

        menu.setCommands(right, left);
        current = menu;
      }

      GameMIDletDRV.display.setCurrent(current);
    }

    // Updated after the display change, so the checks above still see the old id.
    screenId = screen;
    keepItems = false;
    // Example: OK on the quick guide goes to 39, which shows "Loading..." and then recurses into
    // showScreen(24) to start the game.
    if (screenId == 39)
      showScreen(24);
  }

  /**
   * Ignores commands while initializing. Otherwise it starts from the current id, turns OK or
   * SELECT into a next id for each screen, and then handles Back, Exit, Quit and Cancel. skip
   * marks cases that already showed something or have nothing to show. Any exception leaves the
   * current screen in place.
   */
  public void commandAction(Command c, Displayable d)
  {
    int newScreen = -1;

    if ((screenId == -3) || (screenId == -4))
    {
      return;
    }
    try
    {
      boolean consumed = false;
      boolean skip = false;
      newScreen = screenId;

      // index and selection come from a List or from MenuScreen; for any other displayable they
      // are -1 and null.
      int index = (d instanceof List) ? ((List)d).getSelectedIndex() : (d instanceof MenuScreen) ? ((MenuScreen)d).getSelectedIndex() : -1;

      String selection = (d instanceof List) ? ((List)d).getString(index) : (d instanceof MenuScreen) ? ((MenuScreen)d).getSelectedText() : null;

      if ((c == cmdOk) || (c == List.SELECT_COMMAND))
      {
        consumed = true;
        switch (screenId)
        {
        case 0:
          // Rewriting c to cmdBack lets the Back branch below handle it.
          if (index == 0)
          {
            c = cmdBack;
            break;
          }
          destroyApp(true);
          skip = true;
          break;
        case 1:
          sound.stopMusic();
          newScreen = screenForLabel(selection);
          break;
        case 4:
          // From the pause menu, the options are applied to each of the eight vehicle slots that
          // is filled before returning.
          if (previousScreen == 25)
          {
            for (int i = 0; i < 8; i++)
              if (game.vehicles[i] != null)
                Renderer.applyOptions(game.vehicles[i], options[1], options[4], options[3], options[2]);
            newScreen = previousScreen;
          }
          else {
            newScreen = 1;
          }
          break;
        case 6:
          newScreen = 1;
          break;
        case 22:
          if (previousScreen == 25)
          {
            newScreen = previousScreen;
          }
          else {
            newScreen = 39;
          }
          break;
        case 25:
          // Example: "Return to game" becomes Back, and previousScreen is 24 (forced by case 25),
          // so showScreen(24) resumes the paused view.
          if (selection.equals("Return to game"))
          {
            c = cmdBack;
          }
          else if (selection.equals("Options"))
          {
            newScreen = 4;
          }
          else if (selection.equals("Exit to menu"))
          {
            view.stopGame();

            newScreen = 1;
          } else if (selection.equals("Quick Guide"))
          {
            newScreen = 22;
          }
          else if (selection.equals("Show Mission"))
          {
            game.state = 7;
            // showMessageWithTitle displays screen 44 itself, so skip avoids a second showScreen
            // call.
            showMessageWithTitle(44, MissionText.getBriefing(game.missionId), false, null);
            skip = true;
          }

          break;
        case 29:
          // A failed write shows the error screen (34) in place of the scores; the initials box is
          // dropped in both cases.
          if (insertScore(initialsBox.getString(), game.score))
            newScreen = 30;
          else
          {
            skip = true;
            showMessage(34, "Error");
          }
          initialsBox = null;
          break;
        case 30:
          newScreen = 1;
          break;
        case 39:
          skip = true;
          break;
        case 43:
          // The session picks the next id, and only 24 is shown here.
          newScreen = game.handleMenuChoice(index);
          if (newScreen != 24)
            skip = true;
          break;
        case 44:
          newScreen = game.handleMenuChoice(-1);
          if ((newScreen != 24) && (newScreen != 25))
            skip = true;
          break;
        case 45:
          if (selection.equals("Continue Game"))
          {
            continueGame = true;
            // "Continue Game" loads the save with apply true and "New Game" resets the session;
            // both go to the quick guide.
            loadGame(true);
          }
          else if (selection.equals("New Game"))
          {
            continueGame = false;
            game.reset();
          }
          newScreen = 22;
          break;
        case 46:
          game.missionIndex = index;
          newScreen = 22;
          break;
        default:
          skip = true;
        }

      }
      else if (c == cmdPrevious)
      {
        if (screenId == 4)
        {
          consumed = true;
          toggleOption(index, -1);
        }
      }
      else if ((c == cmdNext) && (screenId == 4))
      {
        consumed = true;
        toggleOption(index, 1);
      }
      if (c == cmdBack) {
        newScreen = previousScreen;
        // Back on the options screen restores and saves the snapshot, so the toggles are kept only
        // when the screen is left with OK.
        if (screenId == 4)
        {
          for (int i = 0; i < 5; i++) {
            options[i] = savedOptions[i];
          }
          saveOptions();
        }
      }
      else if (c == cmdExit)
      {
        // Exit from the game view pauses it and opens the pause menu.
        view.pauseGame();

        newScreen = 25;
      }
      else if (c == cmdQuit)
      {
        if (screenId == 35)
        {
          skip = true;
          destroyApp(true);
        }
        else {
          newScreen = 0;
        }
      } else if ((c != cmdCancel) &&
        (!consumed))
      {
        skip = true;
      }

      if (!skip)
      {
        showScreen(newScreen);
      }
    }
    catch (Exception ex)
    {
    }
  }

  public void resumeGame()
  {
    // pauseApp treats mode 2 as a running game. It is set before startGame starts the loop, whose
    // run reads it, and stays set even if startGame throws.
    view.mode = 2;
    // An exception thrown by startGame is swallowed, and the caller still makes the view current.
    try
    {
      view.startGame();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Builds a single text of name, score and separator lines. Example: "XXX" with 0 gives
   * "XXX\n0\n----------\n". OK goes on the left key, and in commandAction it leads back to the
   * main menu.
   */
  private void showScores(boolean current)
  {
    String title = null;
    String subtitle = null;
    String[] n = null;
    int[] s = null;

    if (current)
    {
      title = "High Scores";
      n = names;
      s = scores;
    }

    String list = "";
    for (int i = 0; i < 5; i++)
    {
      list = list + n[i] + "\n" + s[i] + "\n----------\n";
    }

    menu.showDialog(title, subtitle, list);
    menu.setCommands(null, cmdOk);
    menu.showImage(2);
    GameMIDletDRV.display.setCurrent(menu);
  }

  /**
   * With flip true the sound option is inverted; with false it is assumed already changed and is
   * persisted. In both cases the current value is applied to the player.
   */
  public void toggleSound(boolean flip)
  {
    if (flip)
    {
      options[0] = !options[0];
    }
    else
    {
      saveOptions();
    }
    sound.setSoundEnabled(options[0]);
  }

  public void toggleVibration(boolean flip)
  {
    if (flip)
    {
      options[1] = !options[1];
    }
    else
    {
      saveOptions();
    }
    sound.setVibrationEnabled(options[1]);
  }

  /**
   * A record 1 of four bytes, each 1, marks an initialized store. Without it the store is deleted
   * and rebuilt in order: default scores, options, a 2048-byte record 4 reserved for the saved
   * game, and the marker last. If any earlier write fails, no marker is written and the next
   * launch rebuilds again. Even a valid store reports false when it is under 5120 bytes.
   */
  private boolean loadScoreFile()
  {
    boolean ok = false;
    byte[] b = GameSession.readRecord("s.dat", 1);
    if ((b == null) || (b.length != 4) || (b[0] != 1) || (b[1] != 1) || (b[2] != 1) || (b[3] != 1))
    {
      GameSession.deleteStore("s.dat");

      for (int i = 0; i < 5; i++)
      {
        names[i] = "XXX";
        scores[i] = 0;
      }
      lastInitials = "";
      if ((writeScores()) && (saveOptions()))
      {
        // reserve the saved game record
        byte[] buff = new byte[2048];

        if ((buff != null) && (GameSession.writeRecord("s.dat", 4, buff)))
        {
          b = new byte[4];
          b[3] = 1;
          b[2] = 1;
          b[1] = 1;
          b[0] = 1;
          if (GameSession.writeRecord("s.dat", 1, b))
          {
            ok = true;
          }
        }
      }
    } else { ok = true;
    }

    if ((ok) && (GameSession.getStoreSize("s.dat") < 5120))
    {
      ok = false;
    }

    return ok;
  }

  /**
   * Reads record 2 in the same layout writeScores produces. An exception stops reading, so entries
   * not yet read keep their previous values.
   */
  private void readScores()
  {
    try
    {
      DataInputStream in = GameSession.openRecord("s.dat", 2);

      for (int i = 0; i < 5; i++)
      {
        names[i] = in.readUTF();
        scores[i] = in.readInt();
      }
      lastInitials = in.readUTF();
      in.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Strictly greater than the fifth (lowest) score, so a tie does not qualify.
   */
  public boolean isHighScore(int score)
  {
    return score > scores[4];
  }

  /**
   * Keeps the table in descending order, and a tie goes below existing equal scores. Example:
   * {500,400,300,200,100} with 300 stops at i=3, moves 200 down to slot 4, and gives
   * {500,400,300,300,200}, dropping 100. The search stops below 5 only for a score that passes
   * isHighScore.
   */
  private boolean insertScore(String initials, int score)
  {
    int i = 0;
    for (; (i < 5) && (score <= scores[i]); i++) {
    }
    for (int j = 4; j > i; j--)
    {
      names[j] = names[(j - 1)];
      scores[j] = scores[(j - 1)];
    }
    names[i] = initials;
    lastInitials = initials;
    scores[i] = score;
    return writeScores();
  }

  /**
   * Writes record 2 and returns false if the write fails or throws.
   */
  private boolean writeScores()
  {
    boolean ok = false;
    try
    {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bs);
      for (int i = 0; i < 5; i++)
      {
        out.writeUTF(names[i]);
        out.writeInt(scores[i]);
      }
      out.writeUTF(lastInitials);
      return GameSession.writeRecord("s.dat", 2, bs.toByteArray());
    }
    catch (Exception ex)
    {
    }
    return ok;
  }

  /**
   * Writes all six options to record 3 in index order, the order loadOptions reads them back.
   */
  public boolean saveOptions()
  {
    boolean ok = false;
    try
    {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bs);
      for (int i = 0; i < options.length; i++)
      {
        out.writeBoolean(options[i]);
      }
      return GameSession.writeRecord("s.dat", 3, bs.toByteArray());
    }
    catch (Exception ex)
    {
    }
    return ok;
  }

  /**
   * A missing record leaves the defaults. A short record stops at the first failed read, keeping
   * the values already read.
   */
  private void loadOptions()
  {
    try
    {
      DataInputStream in = GameSession.openRecord("s.dat", 3);
      if (in != null)
      {
        for (int i = 0; i < options.length; i++)
        {
          options[i] = in.readBoolean();
        }
        in.close();
      }
    }
    catch (Exception ex)
    {
    }
  }

  private boolean loadGame(boolean apply)
  {
    return game.load(GameSession.openRecord("s.dat", 4), apply);
  }

  public boolean saveGame()
  {
    return GameSession.writeRecord("s.dat", 4, game.serialize(false));
  }

  public void run()
  {
  }

  /**
   * Flips the selected option, then applies sound (starting song 4 when turned on) or vibration
   * for indices 0 and 1, and persists the result.
   */
  private void toggleOption(int index, int direction)
  {
    if (index < options.length)
    {
      options[index] = !options[index];
    }
    if (index == 0)
    {
      toggleSound(false);

      if (options[index])
      {
        playMusic(4);
      }

    }
    else if (index == 1)
    {
      toggleVibration(false);
    }
    saveOptions();
  }

  public boolean isLoading() {
    return screenId == 39;
  }

  /**
   * Options are loaded before the sound player is created, so the saved sound and vibration
   * settings are the ones applied. Sound setup errors are swallowed. starting is cleared last, so
   * showMainMenu waits until everything here is ready.
   */
  public void startGame()
  {
    resources.loadSet(1, 1);

    resources.cacheSet(1, 2);

    game = new GameSession(this);
    view = new GameScreen(game, this, menu.screenWidth, menu.screenHeight);

    loadOptions();
    try {
      sound = new SoundPlayer(this);

      sound.load(GameText.songNumbers, GameText.songLoops);

      sound.setSoundEnabled(options[0]);

      sound.setVibrationEnabled(options[1]);
    }
    catch (Exception ex)
    {
    }
    view.loadingImage = resources.getImage(2);
    view.showLoading(0, 3000);

    // Releases the wait loop in showMainMenu.
    starting = false;
  }

  public void playMusic(int song)
  {
    // Negative song numbers are ignored. Otherwise any current track is stopped, and the new one
    // plays only when a player exists, sound is not muted and option 0 is on.
    if (song >= 0)
    {
      if (musicPlaying)
      {
        musicPlaying = false;
        sound.stop();
      }

      if ((sound != null) && (!muted) && (options[0]))
      {
        sound.play(song, 0);
      }
    }
  }

  public void showMainMenu()
  {
    // Polls every 100 ms until startGame clears starting, then shows the main menu.
    while (starting)
    {
      try {
        Thread.sleep(100L);
      } catch (Exception ex) {
      }
    }
    menu.requestRepaint();
    showScreen(1);
    System.gc();
  }
}
