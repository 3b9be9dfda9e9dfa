package jigsaw.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Holds the static screens and the Display that other classes reach through instance and display.
 */
public class JigsawIslam extends MIDlet {
   /**
    * The Instance variable.
    */
   public static JigsawIslam instance = null;

   /**
    * The game screen.
    */
   public static PuzzleCanvas gameScreen;

   /**
    * The title screen.
    */
   public static TitleCanvas titleScreen;
   
   public static boolean started = false;
   
   public static Form form = null;
   
   private static long startTime;

   public static Display display = null;


   /**
    * The main constructor.
    */
   public JigsawIslam() {
      // instance is set before any screen exists, so a key press on the title screen can always
      // call startGame through it.
      instance = this;
      titleScreen = new TitleCanvas();
      JigsawIslam.display = Display.getDisplay (this);
   }
   
   /**
    * Called from MIDP when the application is started.
    */
   public void startApp() throws MIDletStateChangeException {
      Display display = Display.getDisplay(this);
      display.setCurrent(titleScreen);
   }

   /**
    * Starts the game, specifying the difficulty.
    * 
    * @param difficulty the difficulty level
    * @param showIntro whether the game opens with the help text shown
    */
   public final void startGame(final int difficulty, final boolean showIntro) {
      // Each call builds a new PuzzleCanvas and replaces the previous one. The System.gc() hint
      // that follows is there so the replaced canvas can be reclaimed before the new one starts.
      gameScreen = new PuzzleCanvas();

      System.gc();

      Display display = Display.getDisplay(this);
      display.setCurrent(gameScreen);
      // launch runs after setCurrent, so the canvas is already the current screen when the game
      // begins.
      gameScreen.launch(difficulty, showIntro);
   }
 
   /**
    * Pauses the application.
    */
   public void pauseApp() {
      if (gameScreen != null) {
         PuzzleCanvas.clearMove();
      }
   }

   /**
    * Called from MIDP when the program is killed.
    * 
    * @param unconditional if true, the app must comply to the request.
    */
   public void destroyApp(boolean unconditional) {
   }

   public final void quit() {
      destroyApp(true);
      this.notifyDestroyed();
      // instance is cleared only after notifyDestroyed.
      instance = null;
   }
}
