/*
 * Shows a white splash screen with the title image centred, and hands control to the game on any
 * key press.
 */
package jigsaw.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen. Any key starts the game at difficulty 1 with the help text shown.
 */
public class TitleCanvas extends Canvas {
   private static Image titleImage = null;

   static {    
    try {
        // Loaded once for the class; if loading fails, paint shows a blank white screen.
        titleImage = Image.createImage("/title.png");
    } catch (IOException e) {
        System.out.println("theres no image!");
    }        
   }

   public TitleCanvas() {
   }
   
   public void paint(Graphics g) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      
      if (titleImage != null) {
         // Centres the image as if it were 111 by 114 pixels, using fixed numbers rather than the
         // image's own size.
         g.drawImage(titleImage, (getWidth() - 111) >> 1, (getHeight() - 114) >> 1, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void keyPressed(final int keyCode) {
      JigsawIslam.instance.startGame(1, true); 
   }
}
