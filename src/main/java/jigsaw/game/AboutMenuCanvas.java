/*
 * Shows a seven-entry "About" menu with a movable selector image, and opens a read-only Form for
 * the chosen entry. keyPressed and commandAction change the 1-based selectedIndex and selectorY
 * together, and paint redraws from them. openSelected turns selectedIndex into a new Form, and
 * this one listener handles the canvas commands and the Form's Back command. Back on the canvas
 * returns to the game screen passed in, while Back on a Form returns to this canvas.
 */
package jigsaw.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class AboutMenuCanvas extends Canvas implements CommandListener {
    /**
     * Supplies the font for all measuring and drawing, and is the screen that backCommand returns
     * to.
     */
    private PuzzleCanvas gameScreen;

    /**
     * Stays null if "/selector.png" cannot be loaded; paint then draws no selector, but navigation
     * still works.
     */
    private Image selectorImage = null;

    /**
     * Replaced by a fresh Form every time an entry is opened.
     */
    private Form form = null;


    /**
     * The order must match cases 1 to 7 in openSelected: entry i is opened when selectedIndex
     * equals i + 1.
     */
    private String[] menuItems = {"About Us",
                                  "Legal Rights",
                                  "Earn $$",
                                  "Other Softwares",
                                  "Promotion",
                                  "Support",
                                  "Suggestion/bugs"};

    /**
     * 1-based, kept within 1..menuItems.length by the UP and DOWN guards in keyPressed.
     */
    private int selectedIndex = 1;

    /**
     * Top y of the selector image, moved in steps of itemHeight together with selectedIndex.
     */
    private int selectorY = 0;

    /**
     * The first item starts one pixel below the title row, which is one font height tall at y 0.
     */
    private int firstItemY = 0;

    int lastItemY = 0;

    String pageTitle = null;

    /**
     * Copied once from PuzzleCanvas's static fields, so a later change there does not resize this
     * screen.
     */
    int screenHeight = 0;
    int screenWidth = 0;

    String sectionTitle = "About Section";
    /**
     * Measured once so paint can centre the title without measuring it on every frame.
     */
    int titleWidth = 0;

    /** The view command. */
    private final Command viewCommand = new Command("View", Command.SCREEN, 1);

    /** The Back command. */
    private final Command backCommand = new Command("Back", Command.BACK, 2);
    /* Form Back Command */
    private final Command formBackCommand = new Command("Back", Command.BACK, 1);
    

    /**
     * Each item takes one font height, so row n starts at firstItemY + (n - 1) * itemHeight.
     */
    int itemHeight = 0;

    public AboutMenuCanvas (PuzzleCanvas gameScreen) {
        this.gameScreen = gameScreen;

        this.screenHeight = PuzzleCanvas.screenHeight;
        this.screenWidth = PuzzleCanvas.screenWidth;

        itemHeight = gameScreen.font.getHeight();

        firstItemY = gameScreen.font.getHeight() + 1;

        // Puts the selector half a line down, less 4 pixels, beside the first row; with a 12-pixel
        // font, firstItemY = 13 and selectorY = 13 + 6 - 4 = 15.
        selectorY = firstItemY + (itemHeight >> 1) - 4;
        // The same start offset moved down by six rows; with a 12-pixel font, 15 + 12 * 6 = 87.
        lastItemY = (firstItemY + (itemHeight >> 1) - 4) + (itemHeight * (menuItems.length - 1));

        titleWidth = gameScreen.font.stringWidth(sectionTitle);

        addCommand (this.viewCommand);
        addCommand (this.backCommand);
        setCommandListener (this);
        
	try {
            selectorImage = Image.createImage("/selector.png");
	}
	catch (IOException e) {
        }
    }

    /**
     * Fills the whole screen white first, because items, title and selector are drawn over
     * whatever the last frame left.
     */
    protected void paint (Graphics g) {
        g.setColor (0xFFFFFF);
        g.fillRect (0, 0, this.screenWidth, this.screenHeight);
        g.setColor (0x000000);

        // paint the menu items
        this.drawMenuItems (g);

        // draw the section title
        g.setColor (0x009910);
        // Set explicitly so titleWidth, which was measured with this font, matches the text as
        // drawn.
        g.setFont (this.gameScreen.font);
        // With a 176-pixel screen and a 100-pixel title, x = (176 - 100) >> 1 = 38; an anchor of 0
        // is treated as TOP | LEFT.
        g.drawString (sectionTitle, (this.screenWidth - this.titleWidth) >> 1, 0, 0);

        // Drawn last so the selector sits over the menu text. A missing selector image is skipped.
        if (selectorImage != null) {
            g.drawImage (selectorImage, 0, selectorY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Commands are told apart by identity; the two Back commands share a label but lead to
     * different screens.
     */
    public void commandAction (Command c, Displayable s) {
       if (c == backCommand) {
          JigsawIslam.display.setCurrent (this.gameScreen);
       }
       else if (c == viewCommand) {
       // check which item is selected and then launch that window
          openSelected();
       }
       else if (c == formBackCommand) {
        // Only the Forms built in openSelected carry formBackCommand, so this returns from a Form
        // to the menu.
        JigsawIslam.display.setCurrent(this);
       }
    }

    private void drawMenuItems (Graphics g) {
        int startX = 5;

        int startY = firstItemY;
        for (int i = 0; i < this.menuItems.length; i++) {
           // Labels are numbered from 1, which matches selectedIndex, e.g. "1. About Us".
           g.drawString ((i + 1) + ". " + this.menuItems[i], startX, startY, 0);
           startY += this.itemHeight;
        }
    }

    public final void keyPressed (final int keyCode) {
        // Taken before the key test, but only used for keys other than the five that open the
        // selection directly.
        int action = this.getGameAction(keyCode);

        // the enter keys, 5, * and # open the selected item directly
        if (keyCode != 10 && keyCode != 13 && keyCode != Canvas.KEY_NUM5
                && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND) {
            switch (action) {
            case Canvas.DOWN:
                // Stops at the last entry: from index 7, 8 <= 7 fails, so nothing moves and there
                // is no repaint.
                if ((selectedIndex + 1) <= this.menuItems.length) {
                    selectorY += itemHeight;

                    // increase the selectedIndex
                    selectedIndex += 1;
                    this.repaint ();
                }
                return;
            case Canvas.UP:
                // Both checks stop at the first row; selectorY and selectedIndex always move
                // together, so they agree.
                if (((selectorY - itemHeight) >= (firstItemY + (itemHeight >> 1) - 4)) && ((selectedIndex - 1) >= 1)) {
                    selectorY -= itemHeight;

                    // reduce the selectedIndex
                    selectedIndex -= 1;
                    this.repaint ();
                }
                return;
            case Canvas.FIRE:
                openSelected();
                return;
            default:
                return;
            }
        }

        // Reached only for enter (10 or 13), 5, * or #.
        openSelected();
    }

    /**
     * Any selectedIndex outside 1..7 matches no case, so nothing is shown.
     */
    private final void openSelected() {
        // show the form for the selected item
        switch (selectedIndex) {
        case 1:
           // About Us
           Image image = null;
           try {
            // A load failure is ignored, and the ImageItem is built with a null image.
            image = Image.createImage("/images/fileicon.png");
            } catch (IOException e) {   }

           form = new Form("About Us");
           ImageItem headingImage = new ImageItem("\u00a9 www.puzzleworks.example", image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
           String aboutUs = new String("Jigsaw Islamic Puzzle v1.0\nA refreshing brain stimulating puzzle based on Islamic themes\nAll rights reserved. Property of www.puzzleworks.example");
           String emailStr = new String("Email: support@puzzleworks.example");
           String urlStr = new String("URL: www.puzzleworks.example");
           form.append(headingImage);
           form.append(aboutUs);
           form.append(emailStr);
           form.append(urlStr);

           // Each Form gets the shared formBackCommand and this listener, so its Back returns here
           // and not to the game.
           form.addCommand(formBackCommand);
           form.setCommandListener(this);

           // switch to the form
           JigsawIslam.display.setCurrent(form);

            break;
        case 2:
            // Legal Rights
            this.form = new Form("Legal Rights");

            String legal1 = new String("puzzleworks.example reserves ALL rights to this software.\n\nBy using this software you agree to abide by the End User Lisense Agreement (EULA).\n\nYou may distribute this software to anyone but you may" +
                                       "not reproduce any part of it in any way or form.");
            form.append(legal1);

           form.addCommand(formBackCommand);
           form.setCommandListener(this);

           // switch to the form
           JigsawIslam.display.setCurrent(form);

            break;
        case 3:
           // Earn $$
           this.form = new Form("Earn $$");
           String earn = new String ("Become an Affiliate!\n\nIf you are interested in earning some quick $$ and wouldn't mind promoting our products on your website, " +
                                      "write to us at support@puzzleworks.example with details about your website/company and the average volume of visitors you receive per week and " +
                                      "we'll provide you with more details. Your request will be considered and you'll receive a response shortly thereafter.\n");
           this.form.append(earn);

           form.addCommand(formBackCommand);
           form.setCommandListener(this);

           // switch to the form
           JigsawIslam.display.setCurrent(form);


            break;
        case 4:
            // Other Softwares

           this.form = new Form("Other Softwares");
           String other = new String ("Check out our other popular products such as Quran Reader for Mobile phones and Prayer Times for mobile phones:");
           String url = new String ("URL: www.puzzleworks.example");
           String laptop = new String ("Now you can read and search through the Noble Qur'an and the Hadith of the Holy Prophet (sw) at your convenience!");
           this.form.append (other);
           this.form.append (url);
           this.form.append (laptop);

           form.addCommand(formBackCommand);
           form.setCommandListener(this);

           // switch to the form
           JigsawIslam.display.setCurrent(form);

            break;
        case 5:
            // Promotion

           this.form = new Form ("Promote puzzleworks.example");
           String promo = new String ("Promote Quran Reader and other great products available at www.puzzleworks.example by telling your friends and family about them. You can use the 'Tell a Friend' feature from the main Menu to send a SMS message to a friend about Quran Reader Pro");
           this.form.append (promo);

           form.addCommand(formBackCommand);
           form.setCommandListener(this);

           // switch to the form
           JigsawIslam.display.setCurrent(form);

            break;
        case 6:
            // Support
           this.form = new Form ("Support puzzleworks.example");
           String support = new String ("Please make sincere dua for the puzzleworks.example team and remember us in your prayers. You can also help us by buying our Professional softwares available online at www.puzzleworks.example");
           this.form.append (support);

           form.addCommand(formBackCommand);
           form.setCommandListener(this);

           // switch to the form
           JigsawIslam.display.setCurrent(form);

            break;
        case 7:
           this.form = new Form ("Suggestions");
           String suggestions = new String ("Suggestions and feedback is always welcomed as this only helps us server you better.");
           this.form.append (suggestions);

           form.addCommand(formBackCommand);
           form.setCommandListener(this);

           // switch to the form
           JigsawIslam.display.setCurrent(form);

            break;
        }
    }
}
