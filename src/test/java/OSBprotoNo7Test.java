/*
 * Drives the sketch end to end. The one-time setup builds a temporary sketch folder holding a 40 x
 * 20 level image and a named pipe that acts as a joystick device, starts the sketch and records
 * row 0 after the first frame. It then stops the sketch's own looping, so each test advances the
 * game only by calling draw itself. All tests share one running game, so each begins with fresh()
 * to reset the fields it relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/** Runs the sketch in a window on a 40 x 20 level, one frame at a time. */
public class OSBprotoNo7Test {

  /**
   * Fields that one test changes carry into the next unless fresh() sets them again.
   */
  static OSBprotoNo7 game;
  static File pad;
  static int[] startTypes;

  @BeforeClass
  public static void start() throws Exception {
    // This folder becomes the sketch path through --sketch-path below, so the level image is
    // written under its data folder.
    File dir = Files.createTempDirectory("osb").toFile();
    new File(dir, "data").mkdir();
    BufferedImage level = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    // Pure red, green and blue at x 1 to 3 of row 0; the start test expects types 1, 2 and 3 there
    // and 0 elsewhere.
    level.setRGB(1, 0, 0xff0000);
    level.setRGB(2, 0, 0x00ff00);
    level.setRGB(3, 0, 0x0000ff);
    ImageIO.write(level, "png", new File(dir, "data/level1.png"));
    pad = new File(dir, "js0");
    // A named pipe: the procontroll reader thread blocks opening it until the gamepad test opens
    // it for writing.
    new ProcessBuilder("mkfifo", pad.getPath()).start().waitFor();
    // Must be set before the sketch first calls ControllIO.getInstance, which builds its device
    // list once and caches it.
    System.setProperty("procontroll.devices", dir.getPath());
    game = new OSBprotoNo7();
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "OSBprotoNo7"}, game);
    // The first frame means setup has run and px is filled.
    while (game.frameCount < 1) {
      Thread.sleep(5);
    }
    // The line falls from row 1: row 0 keeps the level's cells until the first new line.
    startTypes = new int[5];
    for (int x = 0; x < 5; x++) {
      startTypes[x] = game.px[x][0].type;
    }
    // After noLoop the sleep lets any frame already under way finish, so later state changes come
    // only from the tests' draw calls.
    game.noLoop();
    Thread.sleep(300);
  }

  /** Play from the top of the level, the basin at 5 a column, red in the foreground. */
  static void fresh() {
    game.titleScreenCount = 0;
    game.depotFall = 0;
    game.fallSpeed = 1;
    game.currentForeground = 1;
    game.lowlandCount = 0;
    Arrays.fill(game.lifeLine, true);
    Arrays.fill(game.depot, 5);
    for (int x = 1; x <= 3; x++) {
      game.px[x][1].type = x;
    }
  }

  @Test
  public void startReadsTheLevelAndSizesTheCanvas() {
    assertArrayEquals(new int[] {0, 1, 2, 3, 0}, startTypes);
    assertEquals(120, game.width);
    assertEquals(90, game.height);
  }

  @Test
  public void theForegroundAndBlueStopTheLineAndSurvivorsFillTheBasin() {
    fresh();
    game.draw();
    assertFalse(game.lifeLine[1]);
    assertEquals(0, game.px[1][1].type);
    assertTrue(game.lifeLine[2]);
    assertEquals(2, game.px[2][1].type);
    assertFalse(game.lifeLine[3]);
    assertEquals(0, game.px[3][1].type);

    // At 29 the next draw wraps depotFall to 0, and only column 2, whose line survived, gains one:
    // 5 becomes 6.
    game.depotFall = 29;
    game.draw();
    assertEquals(0, game.depotFall);
    assertEquals(5, game.depot[1]);
    assertEquals(6, game.depot[2]);
  }

  @Test
  public void aFullColumnWinsAnEmptyBasinLosesAndTheTitleStartsTheNextGame() {
    fresh();
    game.nbPlays = 1;
    game.depot[7] = game.depotSize;
    game.draw();
    // A column at depotSize means a win (100), an empty basin a loss (-100); the next draw counts
    // one step toward zero and resets the level.
    assertEquals(100, game.titleScreenCount);
    game.px[1][0].type = 0;
    game.px[5][5].type = 2;
    game.draw();
    assertEquals(99, game.titleScreenCount);
    assertEquals(1, game.px[1][0].type);
    assertEquals(0, game.px[5][5].type);
    assertEquals(5, game.depot[7]);
    assertEquals(2, game.nbPlays);
    assertFalse(game.punkMode);

    fresh();
    Arrays.fill(game.depot, 0);
    game.draw();
    assertEquals(-100, game.titleScreenCount);
    game.draw();
    assertEquals(-99, game.titleScreenCount);
    assertEquals(3, game.nbPlays);
    assertTrue(game.punkMode);
  }

  @Test
  public void aKeySwapsTheForeground() {
    fresh();
    for (int expected : new int[] {2, 1}) {
      game.dispatchEvent(new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
      assertEquals(expected, game.currentForeground);
    }
  }

  @Test
  public void gamepadButtons0And1SwapTheForeground() throws Exception {
    int expected = game.currentForeground;
    try (OutputStream out = new FileOutputStream(pad)) {
      send(out, 1, 0x01, 0);
      expected = awaitSwap(expected);
      // a release, an axis, an initial state and button 2, each followed by a press of button 1
      int[][] records = {{0, 0x01, 1}, {1, 0x02, 1}, {1, 0x81, 1}, {1, 0x01, 2}};
      for (int[] record : records) {
        send(out, record[0], record[1], record[2]);
        send(out, 1, 0x01, 1);
        expected = awaitSwap(expected);
      }
    }
  }

  static void send(OutputStream out, int value, int type, int number) throws Exception {
    // Zero timestamp, value as low then high byte, type, number; a value of 1 gives the bytes 1,
    // 0.
    out.write(new byte[] {0, 0, 0, 0, (byte) value, (byte) (value >> 8), (byte) type, (byte) number});
    out.flush();
  }

  static int awaitSwap(int before) throws Exception {
    // 3 - before toggles between 1 and 2; the loop waits up to 100 x 20 ms for the reader thread.
    int expected = 3 - before;
    for (int wait = 0; wait < 100 && game.currentForeground != expected; wait++) {
      Thread.sleep(20);
    }
    assertEquals(expected, game.currentForeground);
    return expected;
  }

  @Test
  public void theLiquidTouchingALiveLineStartsANewLine() {
    fresh();
    game.depotFall = 25;
    game.depot[10] = 6;
    game.lifeLine[10] = false;
    game.draw();
    // With the line at column 10 dead, the fall only advances; a live line there resets it to 0.
    assertEquals(26, game.depotFall);
    game.depotFall = 25;
    game.lifeLine[10] = true;
    game.draw();
    assertEquals(0, game.depotFall);
  }

  @Test
  public void aFullerBasinDrainsLessOften() {
    int[][] bands = {{1, 1}, {2, 3}, {4, 4}, {5, 5}}; // level a column, lowlandCount modulus
    for (int[] band : bands) {
      for (int count = 2; count <= 3; count++) {
        fresh();
        Arrays.fill(game.depot, band[0]);
        game.lowlandCount = count;
        game.depotFall = 29;
        game.draw();
        // Example: level 2, count 2 gives 3 % 3 = 0, so column 20 stays at 2; count 3 gives 1, so
        // it rises to 3.
        assertEquals((count + 1) % band[1], game.lowlandCount);
        assertEquals(game.lowlandCount == 0 ? band[0] : band[0] + 1, game.depot[20]);
      }
    }
  }

  @Test
  public void neighbouringColumnsLevelOut() {
    fresh();
    game.titleScreenCount = 50;
    game.depot[10] = 9;
    game.depot[39] = 9;
    // Leveling runs even while the title counts down.
    game.draw();
    int[] expected = new int[40];
    Arrays.fill(expected, 5);
    // The total is kept: 208 before, and after 4 x 6 + 2 x 6 + 7 + 33 x 5 = 208; the right edge
    // keeps more at 39.
    Arrays.fill(expected, 8, 12, 6);
    Arrays.fill(expected, 37, 39, 6);
    expected[39] = 7;
    assertArrayEquals(expected, game.depot);
  }
}
