/*
 * Word-wraps a string into a padded column and draws it line by line, with an optional background
 * band behind each line. It returns the total height used, so callers can stack blocks of text.
 * drawText gets that height without drawing on screen by rendering into a throwaway off-screen
 * image the size of the canvas.
 */
package jigsaw.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    public static int drawText(Canvas canvas, Font textFont, String text, int x, int right, int leftPadding, int rightPadding, int textPadding, int lineSpacing) {
	// The image only serves as a target for drawing, so the measured height can be obtained
	// without touching the screen.
	Image offScreen = Image.createImage(canvas.getWidth(), canvas.getHeight());
	Graphics g = offScreen.getGraphics();
	g.setFont(textFont);

        // Measures with left alignment from y 0, so the result is just the height of the block.
        int result = drawTextLines(g, text, x, 0, right, leftPadding, rightPadding, textPadding, lineSpacing, 0x000000, 0xffffff, 0);

        offScreen = null;
        g = null;

        return result;
    }

    // textAlignment: 0 = left, 1 = centered, anything else = right
    public static int drawTextLines(Graphics g, String text, int x, int y, int right, int leftPadding, int rightPadding, int textPadding, int lineSpacing, int textColor, int backgroundColor, int textAlignment) {
      // Wrapping is measured with the font already set on g, so callers must set it before
      // calling.
      Font textFont = g.getFont();

      int textHeight = textPadding;
      // Usable text width; for example x = 0, right = 176 and paddings of 4 and 4 give 168.
      int maxWidth = right - x - (leftPadding + rightPadding);
      int fontHeight = textFont.getHeight();

      // set the renderer's color to the background color

      if (backgroundColor > -1) {
        // Any negative backgroundColor turns off every background fill; this first band covers the
        // top padding.
        g.setColor (backgroundColor);
        g.fillRect(x, y, maxWidth + (leftPadding + rightPadding), textPadding);
      }

      // only attempt to wrap the string if required
      if ((textFont.stringWidth(text) > maxWidth) && (text.indexOf(" ") >= 0)) {
          String currentLine = "";
          String tempLine = "";
          String subString = "";
          int startIndex = 0;
          int endIndex = 0;

          while (true) {
              if (startIndex <= text.length()) {
                  // Each word runs up to the next space; after the last word endIndex is
                  // text.length(), so startIndex becomes length + 1.
                  endIndex = text.indexOf(" ", startIndex);
                  if (endIndex < 0) {
                      endIndex = text.length();
                  }

                  subString = text.substring(startIndex, endIndex);
                  // The measured candidate always has a leading space, even on an empty line, so a
                  // fit is judged a little strictly.
                  tempLine = currentLine + " " + subString;
                  if (textFont.stringWidth(tempLine) <= maxWidth) {
                      if (currentLine.length() > 0) {
                          subString = " " + subString;
                      }
                      currentLine = currentLine + subString;
                      // increase the startIndex
                      startIndex = (endIndex + 1);
                      continue;
                  }

                  // a word too wide for an empty line gets a line of its own
                  if (currentLine == "") {
                      // The oversized word is drawn alone and may overflow; without this, an empty
                      // line would never advance.
                      currentLine = subString;
                      startIndex = (endIndex + 1);
                  }
              }

              // Reached when a word does not fit or when no words are left, so the pending line is
              // drawn.
              if (backgroundColor > -1) {
                g.setColor (backgroundColor);
                // draw the background rectangle
                g.fillRect(x, y + textHeight, maxWidth + (leftPadding + rightPadding), fontHeight);
              }

              // draw the text line here
              g.setColor(textColor);

              if (textAlignment == 0) {
                g.drawString(currentLine, x + leftPadding, y + textHeight, Graphics.TOP | Graphics.LEFT);
              }
              else if (textAlignment == 1) {
                // Centres on the middle of the padded column; for x = 0, right = 176 and paddings
                // 4 and 4, the centre is 4 + 172 / 2 = 90.
                g.drawString(currentLine, x + leftPadding + (((right - (x + leftPadding + rightPadding)) / 2)), y + textHeight, Graphics.HCENTER | Graphics.TOP);
              }
              else {
                g.drawString(currentLine, (right - rightPadding), y + textHeight, Graphics.TOP | Graphics.RIGHT);
              }

              currentLine = "";

              // stop once every word has been drawn
              if (startIndex > text.length()) {
                  // The loop ends only after the last line is drawn, so the final line's height is
                  // added below and not here.
                  break;
              } else {
                  textHeight += fontHeight;
              }
          }
      }
      else {
        if (backgroundColor > -1) {
            g.setColor (backgroundColor);

            // draw the background rectangle
            g.fillRect(x, y + textHeight, maxWidth + (leftPadding + rightPadding), fontHeight);
        }

        // draw the text line here
        g.setColor(textColor);

        if (textAlignment == 0) {
          g.drawString(text, x + leftPadding, y + textHeight, Graphics.TOP | Graphics.LEFT);
        }
        else {
            if (textAlignment == 1) {
                g.drawString(text, x + leftPadding + (((right - (x + leftPadding + rightPadding)) / 2)), y + textHeight, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                g.drawString(text, (right - rightPadding), y + textHeight, Graphics.TOP | Graphics.RIGHT);
            }
        }
      }

      if (backgroundColor > -1) {
        g.setColor (backgroundColor);

        // Fills the lineSpacing gap below the last line, so a stacked block has no unpainted
        // strip.
        g.fillRect(x, y + textHeight + fontHeight, maxWidth + (leftPadding + rightPadding), lineSpacing);
      }

      // For example, textPadding 2, three wrapped lines of height 12 and lineSpacing 3 give 2 + 12
      // + 12 + 3 + 12 = 41.
      textHeight += lineSpacing + fontHeight;

      return textHeight;
    }
}
