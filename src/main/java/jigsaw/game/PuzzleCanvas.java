/*
 * A sliding-tile jigsaw game for a MIDP canvas that plays a 3x3 or 4x4 board on a background
 * thread. launch() starts run(), which sizes the grid from the level, picks a picture size that
 * fits the screen and loads the picture. It then ticks update() and repaint() about every 35 ms.
 * keyPressed() writes a direction code into the static moveDirection. The next update() consumes
 * it by sliding one tile in state 0 (playing) and clears it. State 1 (solved) is entered by the
 * win check inside slideTiles(). Most game state is static, so every canvas instance reads and
 * writes the same board, flags and sizes.
 */
package jigsaw.game;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas
        extends Canvas
        implements Runnable, CommandListener {

    /**
     * Start time of the previous frame, used to pace the loop; starting at 0 lets the first frame
     * run without sleeping.
     */
    private long lastFrameTime = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Side in pixels of the square picture, one of 240, 150, 96 or 60; it also names the image
     * resource that is loaded.
     */
    public static int pictureSize;
    public static int cellSize;
    public static int colorPrimary;
    public static int colorSecond;
    public static int colorBorder;
    public static int colorText;
    public static Font titleFont;
    public static int gap;
    public static int bottomMargin;
    public static int topMargin;
    /**
     * Tiles per side: 3 for level 1, 4 for any other level.
     */
    public static int gridSize;
    public static int cellCount;
    public static Random random;
    /**
     * Pending direction: 1 up, 2 down, 3 left, 4 right; 5 and 6 come from other keys, and 0 means
     * none. keyPressed sets it and each update() clears it.
     */
    public static int moveDirection;
    public static boolean running;
    /**
     * 0 while playing, 1 once solved; update() and paint() branch on it.
     */
    public static int state;
    public static int frameCounter;
    /**
     * Row-major goal values 1..cellCount, for example 1..9 on a 3x3 board.
     */
    public static int[][] solvedGrid;
    /**
     * Current layout using the same values as solvedGrid, with 0 marking the blank cell.
     */
    public static int[][] board;
    /**
     * Value of the tile being animated, or 0 when no slide is in progress.
     */
    public static int slidingTile;
    /**
     * Pixel offset from the sliding tile's new cell back toward its old one; slideTiles halves it
     * every frame until it reaches 0.
     */
    public static int slideOffsetX;
    public static int slideOffsetY;
    public static Image tileImage;
    private boolean shuffled;
    /**
     * 1-based row-major position of the blank, tracked only while shuffle() scrambles the board.
     */
    private static int blankIndex;
    /**
     * Direction of the previous shuffle step, which tryMove uses to avoid stepping straight back;
     * -1 before any step.
     */
    private static int lastMove;
    static {
        random = new Random(System.currentTimeMillis());
        moveDirection = 0;
        running = true;
        state = 0;
        frameCounter = 0;
        slidingTile = 0;
        slideOffsetX = 0;
        slideOffsetY = 0;
        blankIndex = 0;
        lastMove = -1;
        // Background colour that paint() uses once the puzzle is solved.
        colorSecond = 0x009910;
    }
    public Font font;
    private boolean showIntro;
    private boolean showWin;
    private Command shuffleCommand;
    private Command basicCommand;
    private Command advancedCommand;
    private Command helpCommand;
    public final Command aboutCommand;
    public final Command exitCommand;
    private int level;

    public void reset() {
    }

    public PuzzleCanvas() {
        shuffled = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        showIntro = true;
        showWin = false;
        shuffleCommand = new Command("Shuffle", Command.SCREEN, 1);
        basicCommand = new Command("Basic Level", Command.SCREEN, 1);
        advancedCommand = new Command("Advanced Level", Command.SCREEN, 1);
        helpCommand = new Command("Help", Command.HELP, 29);
        aboutCommand = new Command("About", Command.SCREEN, 30);
        exitCommand = new Command("Exit", Command.SCREEN, 99);
        level = 1;
    }

    /**
     * Stores the level and intro flag before starting the thread, because run() reads level to
     * size the grid.
     */
    public void launch(int level, boolean showIntro) {
        this.level = level;
        this.showIntro = showIntro;
        new Thread(this).start();
    }

    public final void run() {
        try {
            // running is static, so this also sets back to true the flag that commandAction
            // cleared on the canvas being replaced.
            running = true;
            if (level == 1) {
                gridSize = 3;
            } else {
                gridSize = 4;
            }
            // Builds solvedGrid from a fresh array, so boards of a different size from an earlier
            // game are replaced.
            cellCount = gridSize * gridSize;
            board = new int[gridSize][gridSize];
            int[][] goalState = new int[gridSize][gridSize];
            int count = 1;
            for (int row = 0; row < goalState.length; ++row) {
                for (int col = 0; col < goalState[row].length; ++col) {
                    goalState[row][col] = count;
                    ++count;
                }
            }
            solvedGrid = goalState;
            screenWidth = getWidth();
            screenHeight = getHeight();
            // On the matched platform with a 176-pixel width, the height is forced to 208 instead
            // of the value getHeight() reports.
            if ((System.getProperty("microedition.platform") != null) && System.getProperty("microedition.platform").startsWith("Nokia") && screenWidth == 176) {
                screenHeight = 208;
            }
            // Picks the largest picture that fits the width and the height below topMargin; with
            // topMargin 0, a 176x208 screen fails 240 and gets 150.
            if (screenWidth >= 240 && (screenHeight - topMargin) >= 240) {
                pictureSize = 240;
            } else if (screenWidth >= 150 && (screenHeight - topMargin) >= 150) {
                pictureSize = 150;
            } else if (screenWidth >= 96 && (screenHeight - topMargin) >= 96) {
                pictureSize = 96;
            } else {
                pictureSize = 60;
            }

            // Integer division, so a 150-pixel picture gives 50-pixel cells on 3x3 and 37-pixel
            // cells on 4x4, losing the remainder.
            cellSize = pictureSize / gridSize;
            // If the resource fails to load, tileImage stays as it was, and paint() draws nothing
            // while it is null.
            loadTileImage();
            addCommand(shuffleCommand);
            // Only the level that is not being played is offered as a switch.
            if (level == 1) {
                addCommand(advancedCommand);
            } else {
                addCommand(basicCommand);
            }
            addCommand(helpCommand);
            addCommand(aboutCommand);
            addCommand(exitCommand);
            setCommandListener(this);

            // Enters the playing state; shuffled is still false, so the first update() scrambles
            // the board.
            setState(0);

            // Main loop, roughly one frame every 35 ms. It ends when running is cleared or when a
            // new game replaces this canvas as the game screen.
            while (running && JigsawIslam.gameScreen == this) {
                // Sleeps for the rest of the 35 ms slot; when a frame takes longer, the next one
                // starts at once.
                long elapsed = System.currentTimeMillis() - lastFrameTime;
                if (elapsed < 35L) {
                    try {
                        Thread.sleep(35L - elapsed);
                    } catch (InterruptedException ex) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                update();
                repaint();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the picture for the current pictureSize, for example "/Jigsaw150.png".
     */
    private static void loadTileImage() {
        try {
            tileImage = Image.createImage("/Jigsaw" + pictureSize + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == basicCommand) {
            // The new game replaces this canvas as the game screen, which ends this canvas's loop.
            running = false;
            JigsawIslam.instance.startGame(1, false);
        } else if (c == advancedCommand) {
            running = false;
            JigsawIslam.instance.startGame(2, false);
        } else if (c == shuffleCommand) {
            // Shuffle restarts a new game at the same level rather than reshuffling this board.
            running = false;
            showWin = false;
            JigsawIslam.instance.startGame(level, false);
        } else if (c == exitCommand) {
            running = false;
            JigsawIslam.instance.quit();
        } else if (c == aboutCommand) {
            // The about screen gets this canvas, and the loop keeps running because running and
            // the game screen are unchanged.
            JigsawIslam.display.setCurrent(new AboutMenuCanvas(this));
        } else if (c == helpCommand) {
            // The intro text is drawn again on the next paint, and the next key press hides it.
            showIntro = true;
        }
    }

    /**
     * Advances one frame. Because clearMove() always runs afterwards, a key press acts on at most
     * one frame. A press that arrives while a slide is still animating is dropped.
     */
    private void update() {
        ++frameCounter;
        switch (state) {
            case 0:
                slideTiles();
                break;
            case 1:
                idle();
        }
        clearMove();
    }

    /**
     * Shuffle step on the 1-based blankIndex; here a direction moves the blank, so 1 swaps it with
     * the cell above. Returns false when the blank is on the edge in that direction.
     */
    private boolean tryMove(int direction) {
        // Skip a direction that would undo the previous move
        if (direction == 1 && lastMove == 2) {
            // For example, up (1) right after down (2) becomes down (2), which the next check lets
            // through because lastMove is 2.
            ++direction;
        }
        if (direction == 2 && lastMove == 1) {
            ++direction;
        }
        if (direction == 3 && lastMove == 4) {
            ++direction;
        }
        if (direction == 4 && lastMove == 3) {
            ++direction;
        }
        boolean canMoveUp = false;
        boolean canMoveDown = false;
        boolean canMoveLeft = false;
        boolean canMoveRight = true;
        // Blank not in the top row; on 3x3, index 4 or higher can move up.
        if (blankIndex > gridSize) {
            canMoveUp = true;
        }
        if (blankIndex <= gridSize * (gridSize - 1)) {
            canMoveDown = true;
        }
        // Blank not in the first column; on 3x3, indexes 1, 4 and 7 fail this test.
        if ((blankIndex - 1) % gridSize != 0 && (blankIndex - 1) != 0) {
            canMoveLeft = true;
        }
        // Blank in the last column, such as index 3, 6 or 9 on 3x3.
        if (blankIndex % gridSize == 0) {
            canMoveRight = false;
        }
        if (direction == 1) {
            if (!canMoveUp) {
                return false;
            } else {
                swapTiles(blankIndex - gridSize);
                blankIndex -= gridSize;
            }
        }
        if (direction == 2) {
            if (!canMoveDown) {
                return false;
            } else {
                swapTiles(blankIndex + gridSize);
                blankIndex += gridSize;
            }
        }
        if (direction == 3) {
            if (!canMoveLeft) {
                return false;
            } else {
                swapTiles(blankIndex - 1);
                --blankIndex;
            }
        }
        if (direction == 4) {
            if (!canMoveRight) {
                return false;
            } else {
                swapTiles(blankIndex + 1);
                ++blankIndex;
            }
        }
        return true;
    }

    /**
     * Percentage of cells whose value differs from their row-major position number, rounded down.
     * The blank's 0 always counts.
     */
    private int percentMisplaced() {
        int count = 0;
        int expected = 1;
        for (int row = 0; row < board.length; ++row) {
            for (int col = 0; col < board[row].length; ++col) {
                if (board[row][col] != expected) {
                    ++count;
                }
                ++expected;
            }
        }

        // A 3x3 board with 8 of 9 cells wrong gives 800/9 = 88, and a 4x4 board with 15 of 16
        // gives 93. So the 97 cut-off in shuffle() is met only when every cell is wrong.
        return (count * 100) / (gridSize * gridSize);
    }

    /**
     * Swaps the board cell at the 1-based index with the blank's cell; it must run before
     * blankIndex is updated.
     */
    private void swapTiles(int index) {
        int tileRow = 0;
        for (int i = 1; i <= gridSize; ++i) {
            if (index <= (i * gridSize)) {
                tileRow = i - 1;
                break;
            }
        }

        // For gridSize 3 and index 6, the loop stops at i = 2, giving row 1, and the column is 6 -
        // 3 - 1 = 2.
        int tileCol = index - (tileRow * gridSize) - 1;
        int blankRow = 0;
        for (int i = 1; i <= gridSize; ++i) {
            if (blankIndex <= (i * gridSize)) {
                blankRow = i - 1;
                break;
            }
        }

        int blankCol = blankIndex - (blankRow * gridSize) - 1;
        int tmp = board[blankRow][blankCol];
        board[blankRow][blankCol] = board[tileRow][tileCol];
        board[tileRow][tileCol] = tmp;
    }

    /**
     * Starts from the solved layout with the blank at the last index, then applies random legal
     * moves. Every arrangement is reached by real moves, so it stays solvable.
     */
    private void shuffle() {
        resetBoard(true);
        blankIndex = cellCount;
        if (gridSize <= 1) {
            return;
        }
        boolean blocked = false;
        // At most 27 successful moves on 3x3 or 64 on 4x4; the loop may end sooner if every cell
        // is already misplaced.
        int iterations = gridSize * gridSize * gridSize;

        for (int i = 0; i < iterations; ++i) {
            for (blocked = true; blocked;) {
                // nextInt() % 4 lies in -3..3, so abs plus 1 gives 1..4.
                int dir = Math.abs(random.nextInt() % 4) + 1;
                blocked = !tryMove(dir);
                lastMove = dir;
            }

            if (percentMisplaced() >= 97) {
                break;
            }
        }

        shuffled = true;
    }

    /**
     * Copies the goal values; with withBlank, the bottom-right cell becomes the blank, otherwise
     * the picture is shown complete.
     */
    private final void resetBoard(boolean withBlank) {
        for (int row = 0; row < board.length; ++row) {
            for (int col = 0; col < board[row].length; ++col) {
                board[row][col] = solvedGrid[row][col];
            }
        }

        if (withBlank) {
            board[gridSize - 1][gridSize - 1] = 0;
        }

    }

    /**
     * Runs each frame in state 0. In order, it finishes any slide animation, moves one tile toward
     * the blank for the pending direction, then checks for a win.
     */
    private void slideTiles() {
        if (!shuffled) {
            shuffle();
        }

        // Halving gives 50, 25, 12, 6, 3, 1, 0 for a 50-pixel cell, so a slide lasts six frames.
        // Negative offsets shrink to 0 the same way because division truncates toward zero.
        if (slidingTile != 0) {
            slideOffsetX /= 2;
            slideOffsetY /= 2;
            if (slideOffsetX != 0 || slideOffsetY != 0) {
                return;
            }

            slidingTile = 0;
        }

        int emptyCol = 0;
        int emptyRow = 0;

        // Finds the blank by scanning the whole board, because blankIndex is only kept up to date
        // during shuffle().
        for (int row = 0; row < board.length; ++row) {
            for (int col = 0; col < board[row].length; ++col) {
                if (board[row][col] == 0) {
                    emptyCol = col;
                    emptyRow = row;
                }
            }
        }

        // Here the direction moves a tile into the blank: left (3) pulls in the tile to the
        // blank's right. The offset starts it drawn one cell to the right, at its old place.
        if (moveDirection == 3) {
            if (emptyCol < gridSize - 1) {
                board[emptyRow][emptyCol] = board[emptyRow][emptyCol + 1];
                board[emptyRow][emptyCol + 1] = 0;
                slidingTile = board[emptyRow][emptyCol];
                slideOffsetX = cellSize;
            }
        } else if (moveDirection == 4) {
            if (emptyCol > 0) {
                board[emptyRow][emptyCol] = board[emptyRow][emptyCol - 1];
                board[emptyRow][emptyCol - 1] = 0;
                slidingTile = board[emptyRow][emptyCol];
                slideOffsetX = -cellSize;
            }
        } else if (moveDirection == 1) {
            if (emptyRow < gridSize - 1) {
                board[emptyRow][emptyCol] = board[emptyRow + 1][emptyCol];
                board[emptyRow + 1][emptyCol] = 0;
                slidingTile = board[emptyRow][emptyCol];
                slideOffsetY = cellSize;
            }
        } else if (moveDirection == 2) {
            if (emptyRow > 0) {
                board[emptyRow][emptyCol] = board[emptyRow - 1][emptyCol];
                board[emptyRow - 1][emptyCol] = 0;
                slidingTile = board[emptyRow][emptyCol];
                slideOffsetY = -cellSize;
            }
        }

        // Skipped while a slide has just started, so the win is only declared after the animation
        // ends. The blank may sit in any cell as long as every other value matches.
        if (slidingTile == 0) {
            boolean won = true;

            for (int row = 0; row < board.length; row++) {
                for (int col = 0; col < board[row].length; col++) {
                    if (board[row][col] != solvedGrid[row][col] && board[row][col] != 0) {
                        won = false;
                    }
                }
            }

            if (won) {
                setState(1);
                // Puts the last tile into the blank so the finished picture shows whole.
                resetBoard(false);
                showWin = true;
            }
        }
    }

    /**
     * Takes no action, so direction presses in the solved state change nothing.
     */
    private void idle() {
        if (moveDirection == 6 || moveDirection == 5) {
        }
    }

    /**
     * Draws only once the picture has loaded, the canvas is on screen and the game loop is
     * running.
     */
    public final void paint(Graphics g) {
        if (tileImage != null && isShown() && running) {
            g.setColor(state == 0 ? colorPrimary : colorSecond);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Centres the picture horizontally, and vertically within the height left after
            // bottomMargin and two gaps.
            g.translate((screenWidth - pictureSize) / 2, (screenHeight - bottomMargin - gap * 2 - pictureSize) / 2);
            for (int row = 0; row < board.length; ++row) {
                for (int col = 0; col < board[row].length; ++col) {
                    drawTile(g, col, row, board[row][col]);
                }
            }

            // Undoes the translation and the one-cell clip that drawTile leaves, so the text below
            // can use the whole screen.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
            if (showIntro) {
                g.setFont(font);
                TextRenderer.drawTextLines(g, "Use the 4 & 6, 2 & 8 keys to move left or right, up & down, or use your joystick. This puzzle is not impossible to solve! (press any key to start)", 0, 1, screenWidth, 5, 5, 5, 5, 0, 9883498, 1);
            }

            if (showWin) {
                g.setFont(font);
                TextRenderer.drawTextLines(g, "W E L L D O N E", 0, screenHeight / 2 - 5, screenWidth, 5, 5, 5, 5, 0, 9883498, 1);
            }
        }
    }

    /**
     * Draws the whole picture shifted so that only this value's piece shows through a one-cell
     * clip.
     */
    private static void drawTile(Graphics g, int col, int row, int tileValue) {
        int screenX = col * cellSize;
        int screenY = row * cellSize;
        int offset = 0;

        // Position of this tile's piece inside the full picture
        int pieceCol;
        // pieceCol and pieceRow find the value's cell in the goal layout. For gridSize 3 and value
        // 6, 6 % 3 is 0, so the column becomes 3 and then 2.
        if ((pieceCol = tileValue % gridSize) == 0) {
            pieceCol = gridSize;
        }

        --pieceCol;
        // For value 6 this gives 6 / 3 = 2, minus 1 = row 1. The blank's 0 gives row -1, so the
        // picture lands one cell below the clip and only the background shows.
        int pieceRow = (tileValue - tileValue % gridSize) / gridSize;
        if (tileValue % gridSize == 0) {
            --pieceRow;
        }

        // Clip and picture move by the same offset, so the piece is drawn between its old and new
        // cells.
        if (slidingTile == tileValue) {
            g.setClip(screenX + slideOffsetX, screenY + slideOffsetY, cellSize, cellSize);
            g.drawImage(tileImage, screenX - pieceCol * cellSize + slideOffsetX, screenY - pieceRow * cellSize + slideOffsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(screenX, screenY, cellSize, cellSize);
            g.drawImage(tileImage, screenX - pieceCol * cellSize, screenY - pieceRow * cellSize, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Any key hides the intro text. The resulting code is only stored, and the game loop acts on
     * it in the next frame.
     */
    public final void keyPressed(int keyCode) {
        showIntro = false;
        int key = 0;

        switch (keyCode) {
            // These codes map to 6 and 5, which slideTiles ignores.
            case -22:
            case -7:
            case 22:
            case Canvas.KEY_POUND:
                key = 6;
                break;
            case -21:
            case -6:
            case 21:
            case Canvas.KEY_STAR:
                key = 5;
                break;
            // Keypad 2, 4, 6 and 8 give up, left, right and down.
            case Canvas.KEY_NUM2:
                key = 1;
                break;
            case Canvas.KEY_NUM4:
                key = 3;
                break;
            case Canvas.KEY_NUM6:
                key = 4;
                break;
            case Canvas.KEY_NUM8:
                key = 2;
        }

        moveDirection = key;
        // Game actions override the key mapping; otherwise it is kept
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                key = 1;
                break;
            case Canvas.LEFT:
                key = 3;
                break;
            case Canvas.RIGHT:
                key = 4;
                break;
            case Canvas.DOWN:
                key = 2;
        }

        moveDirection = key;
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Clears moveDirection so that a key pressed before the change does not carry over into the
     * new state.
     */
    private void setState(int state) {
        if (state == 1) {
            showWin = true;
        }

        PuzzleCanvas.state = state;
        frameCounter = 0;
        clearMove();
    }

    /**
     * Clears the pending direction; it runs at the end of every frame and on every state change.
     */
    public static void clearMove() {
        moveDirection = 0;
    }
}
