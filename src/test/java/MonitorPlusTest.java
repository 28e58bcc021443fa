/*
 * Drives the Proc_MonitorPlus sketch end to end and checks what it draws, stores and sends. A
 * socat process joins two pseudo-terminals, and a daemon thread copies every byte the sketch
 * writes into received. System.out is also copied into console, so the sketch's printed messages
 * can be checked. Tests post mouse and key events to the shared sketch, wait for frames, and then
 * check sketch fields, pixels read back with get, or received text. Methods run in name order, so
 * each job test depends on the connected state left by earlier ones. The rules_ tests mostly use
 * fresh, unstarted instances.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// The sketch runs under Xvfb, connected by its own getCOMPort() to a virtual serial port (socat);
// this test plays the controller at the port's other end. Each job test leaves the sketch in the
// display mirror, connected, with Link on.
@TestMethodOrder(MethodOrderer.MethodName.class)
class MonitorPlusTest {
  /**
   * The sketch's end of the socat link; msgCOM is compared with it to show which port is open.
   */
  static final String PORT = "/dev/ttyUSB98";
  static final Path BAD_PORT = Paths.get("/dev/ttyUSB97");   // listed, but fails to open
  /**
   * Processing button codes, used both in posted mouse events and when setting mB directly.
   */
  static final int LEFT = PApplet.LEFT, RIGHT = PApplet.RIGHT;
  static Process socat;
  static OutputStream controller;
  /**
   * A StringBuffer because the reader thread appends to it while test threads read, count and
   * reset it.
   */
  static StringBuffer received = new StringBuffer();
  static ByteArrayOutputStream console = new ByteArrayOutputStream();
  static Proc_MonitorPlus sketch;

  @BeforeAll
  static void start() throws Exception {
    // Deleting first keeps a link left by an earlier run from making createSymbolicLink throw
    // FileAlreadyExistsException.
    Files.deleteIfExists(BAD_PORT);
    Files.createSymbolicLink(BAD_PORT, Paths.get("/nonexistent"));
    // raw with echo=0 passes bytes through unchanged and does not echo the sketch's own output
    // back to it; target/test-port is resolved from the working directory.
    socat = new ProcessBuilder("socat", "pty,link=" + PORT + ",raw,echo=0",
        "pty,link=target/test-port,raw,echo=0").start();
    // socat creates its links asynchronously, so opening the file before the link exists would
    // throw FileNotFoundException.
    waitFor(() -> new File("target/test-port").exists());
    controller = new FileOutputStream("target/test-port");
    InputStream in = new FileInputStream("target/test-port");
    // Each byte becomes one char, matching the ISO-8859-1 encoding that send uses; the loop ends
    // silently at end of stream or on an IOException.
    Thread reader = new Thread(() -> {
      try {
        for (int c = in.read(); c >= 0; c = in.read()) { received.append((char) c); }
      }
      catch (IOException e) { }
    });
    // As a daemon, the blocked reader does not keep the JVM alive after the tests finish.
    reader.setDaemon(true);
    reader.start();
    PrintStream out = System.out;
    // A tee with autoflush: each byte goes both to console and to the original stream, so output
    // still appears in the log.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) { console.write(b); out.write(b); }
    }, true));
    // runSketch returns before the sketch has set up, so readiness is judged from its printed
    // "Ready!" line.
    sketch = startSketch();
    waitFor(() -> console.toString().contains("Ready!"));
  }

  @AfterAll
  static void stop() throws IOException {
    // Destroying socat removes both ptys, which ends the reader thread's loop.
    socat.destroy();
    Files.deleteIfExists(BAD_PORT);
  }

  @BeforeEach
  void clearReceived() {
    // expectSent and count then see only what the sketch sends during the current test.
    received.setLength(0);
  }

  @AfterEach
  void backToTheDisplay() throws InterruptedException {
    // Resets the shared sketch: it unpauses, and if the sketch is in oscilloscope mode (Mode 1),
    // the mode button switches it back to the display.
    sketch.G_Pause = false;
    if (sketch.Mode == 1) { click(1480, 40, LEFT); }
  }

  static Proc_MonitorPlus startSketch() {
    Proc_MonitorPlus s = new Proc_MonitorPlus();
    s.comPnt = portIndex(PORT) - 1;   // getCOMPort() moves to the next listed port
    // Starts the sketch's own animation thread and window; the call does not wait for setup.
    PApplet.runSketch(new String[] {"Proc_MonitorPlus"}, s);
    return s;
  }

  static int portIndex(String name) {
    // Gives -1 when the name is not listed, which makes comPnt -2 in the callers.
    return Arrays.asList(Serial.list()).indexOf(name);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // An 8 s deadline polled every 20 ms. The condition is tested before the deadline, so a
    // condition that is already true passes at once, and a timeout fails the test with "timed
    // out".
    long end = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(20);
    }
  }

  static void frames() throws InterruptedException {   // until the posted events have been handled
    // Needing two increments means at least one whole frame starts and ends after the call, not
    // just the end of a frame that was already running.
    int frame = sketch.frameCount;
    waitFor(() -> sketch.frameCount > frame + 1);
  }

  static void send(String... lines) throws IOException {
    // Every line gets "\n", and ISO-8859-1 maps each char to exactly one byte.
    for (String line : lines) { controller.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1)); }
    controller.flush();
  }

  static void expectSent(String message) throws InterruptedException {
    // Matches anywhere in received since its last reset, so an earlier copy of the message also
    // satisfies it.
    waitFor(() -> received.indexOf(message) >= 0);
  }

  static int count(String message) {
    // split takes a regex, and only "." is escaped, so messages must hold no other regex
    // metacharacters. Limit -1 keeps trailing empty strings: "DM5049.DM5049." splits into three
    // pieces, giving a count of 2.
    return received.toString().split(message.replace(".", "\\."), -1).length - 1;
  }

  static void mouse(int action, int x, int y, int button) {
    // Null native event, no modifiers and a click count of 1; postEvent queues it for the sketch
    // thread to handle between frames.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
  }

  static void click(int x, int y, int button) throws InterruptedException {
    // Press and release are queued together and handled in the same wait, with no frame between
    // them.
    mouse(MouseEvent.PRESS, x, y, button);
    mouse(MouseEvent.RELEASE, x, y, button);
    frames();
  }

  static void key(int action, int key, int keyCode) throws InterruptedException {
    // For coded keys the char is PApplet.CODED and keyCode carries the key (16 Shift, 37 Left, 27
    // Esc, 32 space).
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) key, keyCode, false));
    frames();
  }

  static boolean colourNear(int x, int y, int rgb) {   // within a pixel of (x, y)
    // Searches the 3 x 3 block centred on (x, y).
    return colourIn(x - 1, y - 1, x + 1, y + 1, rgb);
  }

  static boolean colourIn(int x0, int y0, int x1, int y1, int rgb) {
    for (int x = x0; x <= x1; x++) {
      for (int y = y0; y <= y1; y++) {
        // get returns ARGB; the shifts below compare only red, green and blue and ignore alpha.
        int c = sketch.get(x, y);
        // Each channel must differ by less than 60; for example, the target 0x25FF25 also matches
        // pure green 0x00FF00, whose red and blue differ by 37.
        if (Math.abs((c >> 16 & 255) - (rgb >> 16 & 255)) < 60 && Math.abs((c >> 8 & 255) - (rgb >> 8 & 255)) < 60
            && Math.abs((c & 255) - (rgb & 255)) < 60) { return true; }
      }
    }
    return false;
  }

  static void connect() throws InterruptedException {
    // Earlier tests can move comPnt, so it is set again to just before PORT.
    sketch.comPnt = portIndex(PORT) - 1;
    // A left click on the COM field at (260, 880) opens the port after comPnt.
    click(260, 880, LEFT);
    assertEquals(PORT, sketch.msgCOM);
  }

  static void oscilloscope() throws InterruptedException {
    // (1480, 40) is the button that switches between the display and oscilloscope modes.
    click(1480, 40, LEFT);
    assertEquals(1, sketch.Mode);
  }

  @Test
  void job01_startsAndConnects() {
    Window window = SwingUtilities.getWindowAncestor((Component) sketch.getSurface().getNative());
    assertEquals("Monitor+ vR1", ((java.awt.Frame) window).getTitle());
    assertEquals(PORT, sketch.msgCOM);
    // Checks the order in which the sketch printed the port, the connection message and "Ready!".
    assertTrue(console.toString().contains(PORT + "\nUSB Connected\nReady!"));
  }

  @Test
  void job02_mirrorsTheDisplayAndReportsBadCommands() throws Exception {
    console.reset();
    send("~Clr", "~SetCol(1)", "~DrwBar(0,0,10,10)", "~SetCol(4)", "~DrwRec(20,0,10,10)",
        "~DrwBar(1,2,3)", "~Blink(1)", "~Disp");
    // The mirror draws each display pixel as 11 screen pixels from (83, 96), so display pixel (5,
    // 5) is at (138, 151). The bar drawn with colour 1 is white there, and the colour-4
    // rectangle's left edge at x 20 is green.
    waitFor(() -> colourNear(83 + 5 * 11, 96 + 5 * 11, 0xFFFFFF) && colourNear(83 + 20 * 11, 96 + 5 * 11, 0x25FF25));
    assertTrue(colourNear(83 + 25 * 11, 96 + 5 * 11, 0));   // an outline, not filled
    // These two commands are the malformed ones: DrwBar with three arguments and Blink.
    waitFor(() -> console.toString().contains("Error - DrwBar(1,2,3)\nError - Blink(1)"));
  }

  @Test
  void job03_linkSendsTildeAndTheLampShowsReplies() throws Exception {
    // Link is on from start-up, so the sketch already sends "~" regularly.
    expectSent("~");
    // (1310, 880) is the Link button and lamp; a click toggles Link.
    click(1310, 880, LEFT);
    assertEquals("Off", sketch.msgTx);
    // The 100 ms lets a "~" already in flight arrive before the reset; 1.2 s with no "~"
    // afterwards shows that polling has stopped.
    Thread.sleep(100);
    received.setLength(0);
    Thread.sleep(1200);
    assertEquals(0, count("~"));
    sketch.TxLamp = 0;   // no "~" line for 10 s
    click(1310, 880, LEFT);
    expectSent("~");
    // Red lamp while no display lines have come back.
    waitFor(() -> colourNear(1310, 880, 0xFF0064));
    send("~Clr", "~Disp");
    // "~" lines from the controller turn the lamp green.
    waitFor(() -> colourNear(1310, 880, 0x00FF64));
    console.reset();
    sketch.TxLamp = 2;   // the last of the 10 s
    waitFor(() -> console.toString().contains("Timout") && colourNear(1310, 880, 0xFF0064));
  }

  @Test
  void job04_showsHelpText() throws Exception {
    send("$Battery low");
    // Trimmed, because only the text is checked and not any padding around it.
    waitFor(() -> sketch.Help$.trim().equals("Battery low"));
  }

  @Test
  void job05_sendsTouches() throws Exception {
    // The middle of the mirror is coordinate (50, 49) on the 0-99 scale, sent as "DM5049.".
    mouse(MouseEvent.PRESS, 800, 450, LEFT);
    waitFor(() -> count("DM5049.") >= 2);   // held, it repeats
    mouse(MouseEvent.RELEASE, 800, 450, LEFT);
    expectSent("DM-.");
    key(KeyEvent.PRESS, PApplet.CODED, 16);   // Shift
    // At the same point, a right click with Shift gives "DS." and then 50500000, which is (5049 +
    // 1) * 10000, while a left click gives 5049.
    click(800, 450, RIGHT);
    key(KeyEvent.RELEASE, PApplet.CODED, 16);
    expectSent("DS.DM50500000.DM-.");
    // (50, 815) lies left of and below the mirror, so it clamps to x 0 and y 99, giving 0 * 100 +
    // 99 = 99.
    click(50, 815, LEFT);   // edges clamp to 0 and 99
    expectSent("DM99.");
  }

  @Test
  void job06_txFieldSendsFrameRateSteps() throws Exception {
    // The left click sends "DD-1." and the right click sends "DD1.", in that order.
    click(1100, 880, LEFT);
    click(1100, 880, RIGHT);
    expectSent("DD-1.");
    expectSent("DD1.");
  }

  @Test
  void job07_togglesDisplayLock() throws Exception {
    // (1355, 880) toggles DispLock, and each toggle sends DL with the new state.
    click(1355, 880, LEFT);
    assertTrue(sketch.DispLock);
    click(1355, 880, LEFT);
    assertFalse(sketch.DispLock);
    expectSent("DL1.");
    expectSent("DL0.");
  }

  @Test
  void job08_serialMonitorListsLines() throws Exception {
    // A left click on (500, 880) switches from the display to the serial monitor.
    click(500, 880, LEFT);
    assertFalse(sketch.DispMon);
    send("speed 3", "~DrwBar(1,1,1,1)");
    // Lines fill Cmd$ from index 0; SerialPnt is 1 once the second line is stored.
    waitFor(() -> sketch.SerialPnt == 1 && sketch.Cmd$[1].equals("~DrwBar(1,1,1,1)"));
    assertEquals("speed 3", sketch.Cmd$[0]);
    click(500, 880, RIGHT);   // only lines that don't start with "~"
    send("~Clr", "speed 4");
    waitFor(() -> sketch.Cmd$[0].equals("speed 4"));
    // Space toggles the pause, and "speed 5" arrives while the list is paused.
    key(KeyEvent.PRESS, ' ', 32);   // pause
    send("speed 5");
    Thread.sleep(300);
    key(KeyEvent.PRESS, ' ', 32);
    send("speed 6");
    waitFor(() -> sketch.Cmd$[1].equals("speed 6"));
    waitFor(() -> colourIn(80, 776, 160, 796, 0xB4B4FF));   // the list is drawn, "speed 6" last
    click(500, 880, LEFT);
    assertTrue(sketch.DispMon);
  }

  @Test
  void job09_comFieldClosesAndMovesToTheNextPort() throws Exception {
    console.reset();
    // A right click on the COM field closes the port.
    click(260, 880, RIGHT);
    assertEquals("----", sketch.msgCOM);
    assertTrue(console.toString().contains("COM Closed"));
    // Aims at the dangling link, so the first left click fails with "-Error-". The second reaches
    // PORT only because PORT is listed right after BAD_PORT.
    sketch.comPnt = portIndex(BAD_PORT.toString()) - 1;
    click(260, 880, LEFT);
    assertEquals("-Error-", sketch.msgCOM);
    click(260, 880, LEFT);
    assertEquals(PORT, sketch.msgCOM);
    received.setLength(0);
    // Link is still on, so polling resumes on the reopened port.
    expectSent("~");
  }

  @Test
  void job10_togglesOverlays() throws Exception {
    // (10, 10) toggles the cross-hair (mON). After the move to (700, 300), its lines are checked
    // at (300, 300) on the horizontal and at (700, 600) on the vertical.
    click(10, 10, LEFT);
    mouse(MouseEvent.MOVE, 700, 300, 0);
    waitFor(() -> colourNear(300, 300, 0x800000) && colourNear(700, 600, 0x800000));   // cross-hair
    click(10, 10, LEFT);
    assertEquals(0, sketch.mON);
    // (1560, 10) toggles wxyON.
    click(1560, 10, LEFT);
    assertEquals(1, sketch.wxyON);
    click(1560, 10, LEFT);
    assertEquals(0, sketch.wxyON);
  }

  @Test
  void job11_showsTheCharacterSetWhileNoPortIsOpen() throws Exception {
    // (1560, 920) toggles the character set, which is refused while a port is open.
    click(1560, 920, LEFT);
    assertEquals(0, sketch.drawChars);   // a port is open
    click(260, 880, RIGHT);
    click(1560, 920, LEFT);
    waitFor(() -> sketch.RxCnt > 400 && colourIn(60, 100, 110, 120, 0xFFFFFF));   // "000" at the top left
    // Reconnects so that later tests start connected.
    connect();
  }

  @Test
  void job12_oscilloscopePlotsTraces() throws Exception {
    oscilloscope();
    // Entering oscilloscope mode requests page 0.
    expectSent("GP0.");
    // Answers as the controller: trace titles, last page 3, current page 0; the sketch then asks
    // for samples with "G.".
    send("#Volts,Amps", "GM3", "GP0");
    expectSent("G.");
    // Each line is counted only when repeated, so these make 2 and 20 points.
    for (int i = 0; i < 4; i++) { send("4,-4"); }
    for (int i = 0; i < 40; i++) { send("2,-2"); }
    waitFor(() -> sketch.GMax == 4 && sketch.GMin == -4 && sketch.GraphTitle1.equals("Amps"));
    // map(2, -4, 4, 820, 79) = 820 - 6/8 * 741 = 264.25, so y0 is 264 and y1 is 634; trace 0 is
    // drawn black and trace 1 red.
    int y0 = (int) PApplet.map(2, -4, 4, 820, 79), y1 = (int) PApplet.map(-2, -4, 4, 820, 79);
    waitFor(() -> colourNear(1200, y0, 0) && colourNear(1200, y1, 0xFF0000));
    // Recomputes the range on the test thread for 1 s while the sketch draws, and asserts that no
    // read ever sees a range other than 4 to -4.
    for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
      sketch.GraphMinMax();   // as serialEvent runs it for each sample, while the plot is drawn
      sketch.G_Draw = true;
      assertTrue(sketch.GMax == 4 && sketch.GMin == -4, sketch.GMax + " to " + sketch.GMin);
    }
    frames();
    // Leaving the oscilloscope sends "*GE.".
    click(1480, 40, LEFT);
    assertEquals(0, sketch.Mode);
    expectSent("*GE.");
  }

  @Test
  void job13_oscilloscopeControls() throws Exception {
    oscilloscope();
    // (1320, 100) toggles between the graph and the data view; the second click restores the
    // graph.
    click(1320, 100, LEFT);
    assertEquals(1, sketch.G_Mode);   // Data view
    click(1320, 100, LEFT);
    // A left click at (1320, 200) hides trace 1, a right click at (1365, 200) hides trace 0, and a
    // left click there shows all four.
    click(1320, 200, LEFT);
    assertFalse(sketch.G_Plot1);
    click(1365, 200, RIGHT);
    assertFalse(sketch.G_Plot0);
    click(1365, 200, LEFT);
    assertTrue(sketch.G_Plot0 && sketch.G_Plot1 && sketch.G_Plot2 && sketch.G_Plot3);
    // (1320, 480) and (1320, 540) step the range up and down.
    click(1320, 480, LEFT);
    assertEquals(20, sketch.GMax);   // range + from 10
    click(1320, 540, LEFT);
    assertEquals(10, sketch.GMax);
    // Each manual step moves a limit by 5% of GMax - GMin: 10 to 11 (range 20), -10 to -11.05
    // (range 21), and with the wheel 11 to 12.1025 (range 22.05).
    click(170, 80, LEFT);   // max + in manual range
    assertEquals(11, sketch.GMax);
    click(170, 820, RIGHT);   // min -
    assertEquals(-11.05f, sketch.GMin, 0.001);
    mouse(MouseEvent.MOVE, 600, 400, 0);
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 600, 400, 0, 1));
    frames();
    assertEquals(12.1025f, sketch.GMax, 0.001);
    // (1320, 600) turns auto range back on.
    click(1320, 600, LEFT);
    assertTrue(sketch.G_Auto);
    // A left click doubles GraphWidth from 260 and a right click halves it.
    click(1320, 680, LEFT);
    assertEquals(520, sketch.GraphWidth);
    click(1320, 680, RIGHT);
    assertEquals(260, sketch.GraphWidth);
    received.setLength(0);
    // Stepping the page up and down requests GP1 and then GP0.
    click(1320, 730, LEFT);
    expectSent("GP1.");
    click(1320, 730, RIGHT);
    expectSent("GP0.");
    // (1320, 780) pauses the plot.
    click(1320, 780, LEFT);
    assertTrue(sketch.G_Pause);
    key(KeyEvent.PRESS, PApplet.CODED, 37);   // Left arrow scrolls back while paused
    assertEquals(-1, sketch.G_PxOff);
    key(KeyEvent.PRESS, ' ', 32);
    assertFalse(sketch.G_Pause);
    received.setLength(0);
    // A left click near the top selects trace 0 and sends GI1. A Shift right click further along
    // selects trace 3, sends GD5 and requests the page again.
    click(500, 60, LEFT);
    key(KeyEvent.PRESS, PApplet.CODED, 16);
    click(1100, 60, RIGHT);
    key(KeyEvent.RELEASE, PApplet.CODED, 16);
    expectSent("GS0.GI1.");
    expectSent("GS3.GD5.GP0.");
  }

  @Test
  void job14_copiesTheShownSamples() throws Exception {
    oscilloscope();
    waitFor(() -> sketch.G_ReqCnt < 1);   // the page request, and the graph's start, are done
    // A one-element array, so both the lambda and this thread can advance the shared sample
    // number.
    int[] sample = {0};
    // Preloads samples 0 to 299, each line twice so it is plotted.
    for (; sample[0] < 300; sample[0]++) { send(sample[0] + ",-" + sample[0], sample[0] + ",-" + sample[0]); }
    Thread controllerAnswers = new Thread(() -> {   // each "G." gets the next sample, sent twice
      try {
        // Runs until the sketch leaves oscilloscope mode, answering each "G." not yet answered
        // with the next sample.
        for (int asked = 0; sketch.Mode == 1; Thread.sleep(1)) {
          for (int requests = count("G."); asked < requests; asked++, sample[0]++) {
            send(sample[0] + ",-" + sample[0], sample[0] + ",-" + sample[0]);
          }
        }
      }
      catch (Exception e) { }
    });
    controllerAnswers.setDaemon(true);
    controllerAnswers.start();
    for (int copy = 0; copy < 30; copy++) {   // copies while the samples flow
      // The ring holds 520 slots, and (GraphPnt + 519) % 520 is the slot before GraphPnt, the
      // newest sample; when GraphPnt is 0 it gives 519.
      float newest = sketch.GraphVal0[(sketch.GraphPnt + 519) % 520];
      // Waiting for a value above 298 and above the last newest one means each copy is taken after
      // the preload, while new samples arrive.
      waitFor(() -> sketch.GraphVal0[(sketch.GraphPnt + 519) % 520] > Math.max(newest, 298));
      // (1320, 400) copies the shown samples to the clipboard and pauses.
      click(1320, 400, LEFT);
      assertTrue(sketch.G_Pause);
      String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
      String[] lines = copied.split("\n");
      // The copy must hold GraphWidth - 1 consecutive samples with no gap or repeat; for example,
      // a copy starting at 57 reads "57.0,-57.0", then "58.0,-58.0".
      assertEquals(sketch.GraphWidth - 1, lines.length);
      int first = (int) Float.parseFloat(lines[0].split(",")[0]);
      for (int i = 0; i < lines.length; i++) { assertEquals((first + i) + ".0,-" + (first + i) + ".0", lines[i]); }
      // Space unpauses before the next copy.
      key(KeyEvent.PRESS, ' ', 32);
    }
  }

  @Test
  void job15_hoverShowsHelp() throws Exception {
    // The move is posted again on every poll until the help text appears.
    waitFor(() -> {
      mouse(MouseEvent.MOVE, 1100, 880, 0);
      return sketch.Help$.equals("Tx field  -  click L/R to adjust fps");
    });
    mouse(MouseEvent.MOVE, 1480, 40, 0);
    frames();
    assertEquals("Switch to Oscilloscope mode", sketch.Help$);
    oscilloscope();
    mouse(MouseEvent.MOVE, 1480, 41, 0);
    frames();
    assertEquals("Switch to Display Monitor mode", sketch.Help$);
  }

  @Test
  void job16_exitSendsXX() throws Exception {
    for (String way : new String[] {"esc", "close"}) {
      received.setLength(0);
      // Runs main in a child JVM on the same classpath, with its output in target/exit-<way>.log.
      Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), "MonitorPlusTest", way)
          .redirectErrorStream(true).redirectOutput(new File("target/exit-" + way + ".log")).start();
      // The child must end within 60 s, and the sketch must have sent "XX." on the port.
      assertTrue(program.waitFor(60, TimeUnit.SECONDS));
      expectSent("XX.");
    }
  }

  // The program in a child JVM, closed with Esc or the window's close button.
  public static void main(String[] args) throws Exception {
    Proc_MonitorPlus program = startSketch();
    // Waits until the child's sketch has a port (comFlag nonzero) and has drawn 10 frames.
    while (program.comFlag == 0 || program.frameCount < 10) { Thread.sleep(20); }
    if (args[0].equals("esc")) {
      program.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) 27, 27, false));
    }
    else {
      Window window = SwingUtilities.getWindowAncestor((Component) program.getSurface().getNative());
      // The same WINDOW_CLOSING event that the window's close button produces.
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
    // Keeps main alive for 30 s while the sketch shuts itself down.
    Thread.sleep(30000);
  }

  @Test
  void rules_extractParsers() {
    // A fresh, unstarted instance: the parsers need no window or port.
    Proc_MonitorPlus s = new Proc_MonitorPlus();
    // Arguments end with ")". Extract4Int fails on three values, and Extract2IntS keeps everything
    // after two integers, commas included, as Txt$.
    s.Extract4Int("1,-2,30,4)");
    assertTrue(s.OK);
    assertArrayEquals(new int[] {1, -2, 30, 4}, new int[] {s.Var0, s.Var1, s.Var2, s.Var3});
    s.Extract4Int("1,2,3)");
    assertFalse(s.OK);
    s.Extract3Int("5,6,7)");
    assertTrue(s.OK);
    assertEquals(7, s.Var2);
    s.Extract3Int("5)");
    assertFalse(s.OK);
    s.Extract2IntS("3,4,Hi, there)");
    assertTrue(s.OK);
    assertEquals("Hi, there", s.Txt$);
    s.Extract2IntS("3)");
    assertFalse(s.OK);
    s.Extract1Int("9)");
    assertEquals(9, s.Var0);
  }

  @Test
  void rules_samplesTitlesAndPages() throws Exception {
    oscilloscope();
    send("#A");
    waitFor(() -> sketch.GraphTitle0.equals("A") && sketch.GraphTitle1.isEmpty());
    send("#A,B,C");
    waitFor(() -> sketch.GraphTitle2.equals("C") && sketch.GraphTitle3.isEmpty());
    send("#A,B,C,D");
    waitFor(() -> sketch.GraphTitle3.equals("D"));
    int pnt = sketch.GraphPnt;
    send("7,8", "GP2");   // a sample is plotted only when repeated
    waitFor(() -> sketch.GPnn == 2);
    assertEquals(pnt, sketch.GraphPnt);
    send("7,8", "7,8", "GM5");
    waitFor(() -> sketch.GPnnMax == 5);
    assertEquals((pnt + 1) % 520, sketch.GraphPnt);
    assertEquals(8, sketch.GraphVal1[pnt]);
    send("x,1", "x,1", "GP0");   // NaN: dropped
    waitFor(() -> sketch.GPnn == 0);
    assertEquals((pnt + 1) % 520, sketch.GraphPnt);
  }

  @Test
  void rules_autoScaling() {
    Proc_MonitorPlus s = new Proc_MonitorPlus();
    // With two traces, only GraphVal0 and GraphVal1 count, and trace 2 is switched off.
    s.NumTraces = 2;
    s.GraphWidth = 520;
    s.GraphVal0[5] = 3;
    s.GraphVal1[9] = -2;
    s.GraphMinMax();
    assertEquals(3, s.GMax);
    assertEquals(-2, s.GMin);
    assertFalse(s.G_Plot2);
    // With 65 shown points ending at GraphPnt 100, indexes 5 and 9 fall outside, so only zeros are
    // seen and the range is padded to ±0.1.
    s.GraphWidth = 65;   // only the shown points count
    s.GraphPnt = 100;
    s.GraphMinMax();
    assertEquals(0.1f, s.GMax);
    assertEquals(-0.1f, s.GMin);
    Arrays.fill(s.GraphVal0, 3);
    Arrays.fill(s.GraphVal1, 3);
    // When every shown value is 3, only the maximum gets the 0.1 padding.
    s.GraphMinMax();
    assertEquals(3.1f, s.GMax, 1e-6);
    assertEquals(3, s.GMin);
    // With auto range off, GraphMinMax sets ±10.
    s.G_Auto = false;
    s.GraphMinMax();
    assertEquals(10, s.GMax);
    assertEquals(-10, s.GMin);
  }

  @Test
  void rules_rangeStepsOneTwoFive() {
    Proc_MonitorPlus s = new Proc_MonitorPlus();
    // From the initial ±10, GraphPlus steps through 1-2-5 values and stops at 10000.
    for (float step : new float[] {20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 10000}) {
      s.GraphPlus();
      assertEquals(step, s.GMax);
      assertEquals(-step, s.GMin);
    }
    // GraphMinus stops at 0.5 and leaves auto range off.
    for (float step : new float[] {5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1, 0.5f, 0.5f}) {
      s.GraphMinus();
      assertEquals(step, s.GMax);
    }
    assertFalse(s.G_Auto);
    s.GMax = 7;   // after a manual change the step starts from the larger limit
    s.GMin = -3;
    s.GraphPlus();
    assertEquals(20, s.GMax);
  }

  @Test
  void rules_pointsAndPageWrap() {
    Proc_MonitorPlus s = new Proc_MonitorPlus();
    s.GraphWidth = 65;
    s.mB = LEFT;
    // GraphWidth doubles up to 520, and G_PxInc is 1040 / width, so 130 points are drawn 8 pixels
    // apart.
    for (int width : new int[] {130, 260, 520, 520}) {
      s.SetGraphWidth();
      assertEquals(width, s.GraphWidth);
      assertEquals(1040 / width, s.G_PxInc);
    }
    s.mB = RIGHT;
    for (int width : new int[] {260, 130, 65, 65}) {
      s.SetGraphWidth();
      assertEquals(width, s.GraphWidth);
      assertEquals(1040 / width, s.G_PxInc);
    }
    // Left from the last page wraps to 0, and right from page 0 wraps to GPnnMax.
    s.GPnnMax = 3;
    s.GPnn = 3;
    s.mB = LEFT;
    s.SetGPnn();
    assertEquals(0, s.GPnn);
    s.mB = RIGHT;
    s.SetGPnn();
    assertEquals(3, s.GPnn);
    assertEquals(9, s.G_ReqCnt);
  }

  @Test
  void rules_sendsInChunksOf64() throws Exception {
    Proc_MonitorPlus s = new Proc_MonitorPlus();
    // Borrows the shared sketch's open port, so the written bytes reach received.
    s.usbPort = sketch.usbPort;
    String text = "Z".repeat(150);
    s.usbBuff = text;
    // Each call writes at most 64 chars: 150 leaves 86, then 22, then none.
    s.usbPortOp();
    assertEquals(text.substring(64), s.usbBuff);
    s.usbPortOp();
    s.usbPortOp();
    assertEquals("", s.usbBuff);
    waitFor(() -> count("Z") == 150);
  }
}
