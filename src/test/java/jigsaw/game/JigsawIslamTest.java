/*
 * The tests start the MIDlet once in MicroEmulator's headless host, then before each test return
 * to the title screen and begin a fresh basic game, so every test starts from a shuffled 3x3 board
 * with help shown. They act only through key presses and command actions, and check results by
 * reading PuzzleCanvas's static fields (board, gridSize, state, frameCounter, slidingTile) and by
 * painting screens into off-screen images and sampling single pixels. Because the game advances on
 * its own loop thread, every check polls with waitFor until its condition holds or five seconds
 * pass. Helpers also count live game-loop threads by scanning stack traces.
 */
package jigsaw.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless host and drives it as the phone does: key codes and
 * commands through the host's DisplayAccess.
 */
public class JigsawIslamTest {
    /**
     * The tests send these key codes alongside the numeric keys; as the tests use them, UP slides
     * the tile below the blank upward and DOWN the tile above it downward.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    /**
     * The colour the game paints behind the help and win text; helpShown and winShown compare one
     * sampled pixel with it.
     */
    private static final int HELP_BAND = 0x96CF6A;

    @Before
    public void startGame() throws Exception {
        // The host is started only when no MIDlet instance exists: before the first test, and
        // again after the Exit test clears the instance.
        if (JigsawIslam.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "jigsaw.game.JigsawIslam"});
        }
        // Every test therefore begins on a freshly shuffled basic game that is not already solved.
        titleGame(Canvas.KEY_NUM5);
    }

    @Test
    public void startShowsTheTitleCentredOnWhite() throws Exception {
        // Calling startApp on the running MIDlet brings back the title screen, which is then
        // painted into an image of its own size so pixels can be read.
        MIDletBridge.getMIDletAccess().startApp();
        waitFor("the title screen", () -> display().getCurrent() == JigsawIslam.titleScreen);
        TitleCanvas title = JigsawIslam.titleScreen;
        Image shot = Image.createImage(title.getWidth(), title.getHeight());
        title.paint(shot.getGraphics());
        assertEquals(0xFFFFFF, pixel(shot, 1, 1));
        assertEquals(0xC0C0C0, pixel(shot, title.getWidth() / 2, title.getHeight() / 2));
    }

    @Test
    public void anyKeyOnTheTitleBeginsABasicGameWithHelpAndCommands() {
        // The key pressed in startGame began the basic level, which is 3x3.
        assertEquals(3, PuzzleCanvas.gridSize);
        assertTrue(helpShown());
        assertEquals(Arrays.asList("Shuffle", "Advanced Level", "Help", "About", "Exit"), commandLabels());
    }

    @Test
    public void directionKeysSlideTheNeighbouringTileIntoTheBlankAndHideHelp() {
        int[] blank = blank();
        boolean tileOnRight = blank[1] < PuzzleCanvas.gridSize - 1;
        // KEY_NUM4 moves the tile right of the blank left into it (dc 1), KEY_NUM6 the tile on its
        // left; the side that has a tile is chosen, e.g. a blank in column 2 has no right
        // neighbour, so KEY_NUM6 is used.
        slide(tileOnRight ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6, 0, tileOnRight ? 1 : -1);
        assertFalse(helpShown());
        blank = blank();
        boolean tileBelow = blank[0] < PuzzleCanvas.gridSize - 1;
        slide(tileBelow ? UP : DOWN, tileBelow ? 1 : -1, 0);
    }

    @Test
    public void theLastMoveWinsShowsThePictureAndStopsMoves() {
        // One move from solved: the blank is at (2,1) with tile 8 to its right, so KEY_NUM4
        // finishes the puzzle.
        int[][] oneShort = {{1, 2, 3}, {4, 5, 6}, {7, 0, 8}};
        PuzzleCanvas.board = oneShort;
        // A pixel near the bottom-left is sampled before the win so the test can show that the win
        // picture changes it.
        int background = framePixel(2, PuzzleCanvas.screenHeight - 3);
        assertFalse(winShown());
        slide(Canvas.KEY_NUM4, 0, 1);
        waitFor("the win", () -> PuzzleCanvas.state == 1);
        // On a win the blank cell becomes tile 9, making the board the full picture.
        assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}}, PuzzleCanvas.board);
        assertNotEquals(background, framePixel(2, PuzzleCanvas.screenHeight - 3));
        assertTrue(winShown());
        // After the win, KEY_NUM6 would normally slide tile 8 back, but moves must be ignored now.
        display().keyPressed(Canvas.KEY_NUM6);
        waitFrames(3);
        assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}}, PuzzleCanvas.board);
    }

    @Test
    public void shuffleStartsANewGameAtTheSameLevelWithoutHelp() {
        commandGame("Shuffle");
        assertEquals(3, PuzzleCanvas.gridSize);
        assertFalse(helpShown());
        // Shuffle replaces the game screen, so the old screen's loop thread has to finish until
        // only one run method is left.
        waitFor("the old game loop to end", () -> gameLoops() == 1);
    }

    @Test
    public void levelCommandsSwitchBetweenFourByFourAndThreeByThree() {
        commandGame("Advanced Level");
        assertEquals(4, PuzzleCanvas.gridSize);
        assertTrue(commandLabels().contains("Basic Level") && !commandLabels().contains("Advanced Level"));
        commandGame("Basic Level");
        assertEquals(3, PuzzleCanvas.gridSize);
        assertTrue(commandLabels().contains("Advanced Level") && !commandLabels().contains("Basic Level"));
    }

    @Test
    public void helpShowsTheTextUntilTheNextKey() {
        // The first key only hides the help left over from startGame, so Help is then tested from
        // a hidden state.
        display().keyPressed(Canvas.KEY_NUM5);
        waitFor("help hidden", () -> !helpShown());
        command("Help");
        assertTrue(helpShown());
        display().keyPressed(Canvas.KEY_NUM5);
        waitFor("help hidden", () -> !helpShown());
    }

    @Test
    public void aboutOpensPagesAndBackLeadsToTheMenuThenTheGame() {
        Canvas menu = openAbout();
        display().keyPressed(DOWN);
        // The selector starts on the first page; one DOWN then FIRE opens the second page.
        display().keyPressed(FIRE);
        Form page = waitForPage("Legal Rights");
        assertTrue(((StringItem) page.get(0)).getText().length() > 0);
        back(menu);
        // View opens the page still selected after Back, so the same page appears again.
        command("View");
        waitForPage("Legal Rights");
        back(menu);
        // Back from the menu returns to the very same game screen object, not a new game.
        back(JigsawIslam.gameScreen);
    }

    @Test
    public void exitStopsTheLoopAndEndsTheMIDlet() {
        // The reference is kept because Exit sets JigsawIslam.instance to null.
        JigsawIslam midlet = JigsawIslam.instance;
        command("Exit");
        assertFalse(PuzzleCanvas.running);
        assertNull(JigsawIslam.instance);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        waitFor("the game loop to end", () -> gameLoops() == 0);
    }

    @Test
    public void pauseThenStartShowsTheTitleAgainAndAKeyBeginsANewGame() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        // titleGame calls startApp after the pause, so a pause followed by a start shows the title
        // again.
        titleGame(Canvas.KEY_NUM8);
        assertTrue(helpShown());
    }

    @Test
    public void drawTextMeasuresWrappedTextByItsLines() {
        Font font = Font.getDefaultFont();
        int lineWidth = font.stringWidth(" WWWW");
        // The width fits one word with its leading space but not two, so the three words take
        // three lines; the expected height adds the last two arguments, 3 and 2, around three font
        // heights.
        int height = TextRenderer.drawText(JigsawIslam.titleScreen, font, "WWWW WWWW WWWW", 0, lineWidth + 10, 5, 5, 3, 2);
        assertEquals(3 + 3 * font.getHeight() + 2, height);
    }

    // Rules the jobs rest on

    @Test
    public void shuffledBoardsHoldEachTileOnceWithOneBlankAndCanBeSolved() {
        assertSolvableShuffle();
        commandGame("Advanced Level");
        assertSolvableShuffle();
    }

    @Test
    public void aKeyWithNoTileOnThatSideChangesNothing() {
        int[][] blankBottomLeft = {{1, 2, 3}, {4, 5, 6}, {0, 7, 8}};
        PuzzleCanvas.board = blankBottomLeft;
        for (int key : new int[] {Canvas.KEY_NUM6, UP, RIGHT, Canvas.KEY_NUM2}) {
            display().keyPressed(key);
            waitFrames(2);
        }
        assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}, {0, 7, 8}}, PuzzleCanvas.board);
        // State 0 means the game is still being played; state 1 is the win.
        assertEquals(0, PuzzleCanvas.state);
    }

    @Test
    public void aboutSelectorStopsAtTheFirstAndLastPageAndEveryOpenKeyOpensIt() {
        Canvas menu = openAbout();
        // UP on the first page keeps the selection there.
        display().keyPressed(UP);
        display().keyPressed(FIRE);
        waitForPage("About Us");
        back(menu);
        // Eight DOWNs are more than the menu needs, so the selector stops on the last page,
        // Suggestions.
        for (int i = 0; i < 8; i++) {
            display().keyPressed(DOWN);
        }
        // 10 and 13 are the line-feed and carriage-return codes.
        for (int open : new int[] {Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND, 10, 13}) {
            display().keyPressed(open);
            waitForPage("Suggestions");
            back(menu);
        }
    }

    @Test
    public void drawTextCountsOneLineForTextThatFitsOrHasNoSpace() {
        Font font = Font.getDefaultFont();
        int oneLine = 3 + font.getHeight() + 2;
        assertEquals(oneLine, TextRenderer.drawText(JigsawIslam.titleScreen, font, "Hi there", 0, 176, 5, 5, 3, 2));
        // A word with no space cannot be split, so it counts as one line even though it is wider
        // than 60.
        assertEquals(oneLine, TextRenderer.drawText(JigsawIslam.titleScreen, font, "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", 0, 60, 5, 5, 3, 2));
    }

    // Helpers

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static List<String> commandLabels() {
        List<String> labels = new ArrayList<String>();
        // Labels come from the host's UI for the current screen, in the order it holds them.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    private static void command(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                // The command is delivered the way the host delivers a user's choice; a missing
                // label fails the test.
                display().commandAction(c, display().getCurrent());
                return;
            }
        }
        fail("no command " + label + " on " + display().getCurrent());
    }

    /**
     * Starts a game from the title screen with key. A shuffle can end on the solved picture (about
     * one 3x3 game in 260), which the first frame takes as won; then the game is started again.
     */
    private static void titleGame(int key) throws Exception {
        // If the first frame finds the shuffle already solved (state 1), the title is shown again
        // and the key pressed again.
        do {
            MIDletBridge.getMIDletAccess().startApp();
            waitFor("the title screen", () -> display().getCurrent() == JigsawIslam.titleScreen);
            newGame(() -> display().keyPressed(key));
        } while (PuzzleCanvas.state == 1);
    }

    /** Starts a game with the command label, then shuffles again while the shuffle came out solved. */
    private static void commandGame(String label) {
        newGame(() -> command(label));
        while (PuzzleCanvas.state == 1) {
            newGame(() -> command("Shuffle"));
        }
    }

    /** Runs start, then waits until a new game is shown and its first frame has shuffled the board. */
    private static void newGame(Runnable start) {
        // The old screen and board are remembered so the wait cannot pass on the previous game.
        PuzzleCanvas before = JigsawIslam.gameScreen;
        int[][] oldBoard = PuzzleCanvas.board;
        start.run();
        // frameCounter at 2 or more means the first frame has run; a board being played has one
        // blank, a won board none.
        waitFor("a new shuffled game", () -> JigsawIslam.gameScreen != before
                && display().getCurrent() == JigsawIslam.gameScreen && PuzzleCanvas.board != oldBoard
                && PuzzleCanvas.frameCounter >= 2 && count(PuzzleCanvas.board, 0) == (PuzzleCanvas.state == 0 ? 1 : 0));
    }

    private static Canvas openAbout() {
        command("About");
        waitFor("the About menu", () -> display().getCurrent() instanceof AboutMenuCanvas);
        return (Canvas) display().getCurrent();
    }

    private static void back(Displayable to) {
        command("Back");
        waitFor("Back to " + to, () -> display().getCurrent() == to);
    }

    private static Form waitForPage(String title) {
        waitFor("the page " + title, () -> display().getCurrent() instanceof Form
                && title.equals(display().getCurrent().getTitle()));
        return (Form) display().getCurrent();
    }

    private static void waitFrames(int frames) {
        // The target is relative to the loop's current frame count, so this waits for that many
        // further frames.
        int until = PuzzleCanvas.frameCounter + frames;
        waitFor(frames + " frames", () -> PuzzleCanvas.frameCounter >= until);
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // Polls every 5 ms for up to 5000 ms; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses key and checks that the tile at (dr, dc) from the blank slid into it. */
    private static void slide(int key, int dr, int dc) {
        int[] blank = blank();
        // The tile is read before the key, e.g. blank at (1,1) with dc 1 takes the tile at (1,2).
        int tile = PuzzleCanvas.board[blank[0] + dr][blank[1] + dc];
        display().keyPressed(key);
        waitFor("the tile to move", () -> PuzzleCanvas.board[blank[0]][blank[1]] == tile);
        assertEquals(0, PuzzleCanvas.board[blank[0] + dr][blank[1] + dc]);
        // The board changes before the slide animation ends; waiting for slidingTile 0 keeps the
        // next key from landing mid-slide.
        waitFor("the slide to end", () -> PuzzleCanvas.slidingTile == 0);
    }

    private static int gameLoops() {
        int loops = 0;
        // A game-loop thread shows PuzzleCanvas.run in its stack, so this counts running loops.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                loops += frame.getClassName().equals(PuzzleCanvas.class.getName()) && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return loops;
    }

    private static int[] blank() {
        for (int r = 0; r < PuzzleCanvas.gridSize; r++) {
            for (int c = 0; c < PuzzleCanvas.gridSize; c++) {
                if (PuzzleCanvas.board[r][c] == 0) {
                    // Returns the first blank found in row-major order.
                    return new int[] {r, c};
                }
            }
        }
        throw new AssertionError("no blank");
    }

    private static int count(int[][] board, int value) {
        int n = 0;
        for (int[] row : board) {
            for (int v : row) {
                n += v == value ? 1 : 0;
            }
        }
        return n;
    }

    /** Every tile once and one blank; a legal shuffle leaves the permutation parity equal to the blank's distance parity. */
    private static void assertSolvableShuffle() {
        int n = PuzzleCanvas.gridSize;
        int[] cells = new int[n * n];
        for (int i = 0; i < cells.length; i++) {
            // Flattens the board row by row, so index i is row i / n, column i % n.
            cells[i] = PuzzleCanvas.board[i / n][i % n];
        }
        int[] sorted = cells.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            // The sorted cells must be exactly 0 to n*n-1: each tile once and one blank.
            assertEquals(i, sorted[i]);
        }
        int inversions = 0;
        for (int i = 0; i < cells.length; i++) {
            for (int j = i + 1; j < cells.length; j++) {
                // The blank is counted as n*n, the largest value, so the solved order with the
                // blank last has no inversions.
                int a = cells[i] == 0 ? n * n : cells[i], b = cells[j] == 0 ? n * n : cells[j];
                inversions += a > b ? 1 : 0;
            }
        }
        int[] blank = blank();
        // Each slide swaps the blank with a tile, flipping the inversion parity, and moves the
        // blank one cell, flipping the parity of its distance 2n-2-r-c from the bottom-right; e.g.
        // a 3x3 blank at (0,0) is 4 away, so the inversions must be even.
        assertEquals((2 * n - 2 - blank[0] - blank[1]) % 2, inversions % 2);
    }

    private static int framePixel(int x, int y) {
        // Repaints the whole game screen into a fresh image on each call.
        Image frame = Image.createImage(PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
        JigsawIslam.gameScreen.paint(frame.getGraphics());
        return pixel(frame, x, y);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result compares with plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    private static boolean helpShown() {
        // When help is shown, the pixel at (2,3) near the top-left corner lies in its coloured
        // band.
        return framePixel(2, 3) == HELP_BAND;
    }

    private static boolean winShown() {
        // The win text band covers the left edge at mid-height.
        return framePixel(2, PuzzleCanvas.screenHeight / 2) == HELP_BAND;
    }
}
