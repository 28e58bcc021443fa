/*
 * Runs a Processing sketch that exchanges text lines with a controller over a serial port at
 * 115200 baud, in one of two screen modes picked by the button at the top right. In Mode 0, lines
 * starting with "~" are stored in Cmd$ and replayed by drawCmds as bars, lines, circles,
 * rectangles and text on a 128 by 64 grid; the alternative serial view lists the last 27 received
 * lines instead. In Mode 1 the sketch polls for comma-separated samples, keeps up to four traces
 * in ring buffers of GraphDepth entries, and plots or lists them with automatic or manual scaling.
 * serialEvent fills shared fields from the serial library's thread, while draw, the mouse and key
 * handlers and the 20 ms counters consume them. Outgoing text is queued in usbBuff and sent only
 * by usbPortOp in chunks, so flags such as drawFlag, G_Draw and RxCnt are the only coordination
 * between input, reception and redraw.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.event.MouseEvent;
import processing.serial.Serial;

/// 
///  Display monitor interface.
///  XY Scope interface.
///  USB serial interface to the connected controller.
///  

public class Proc_MonitorPlus extends PApplet {

/**
 * Opened by getCOMPort; draw reaches usbPortOp, the only method here that writes to it, only while
 * comFlag is above zero.
 */
Serial usbPort;

 String Released$ = "13/07/2024";
 String Version$ = "Monitor+ vR1";
 
 // Global Colour settings
 int BB = 0xFF;
 int BG = 0xFF;
 int BR = 0xFF;
 /**
  * Bright is the full channel level used by Ink 1 and as the strong channel of the tinted inks,
  * Bright_6 is their weak channel and Bright_3 the grey of Ink 9; setBrightness recomputes all
  * three together.
  */
 int Bright = 0xFF;
 int Bright_3 = 74;
 int Bright_6 = 37;
 
 /**
  * 1 while a port is open, 0 otherwise; it gates output in draw, picks the red or blue COM label
  * and allows the character-set page only at 0.
  */
 int comFlag = 0;
 int comListLength = 0;
 String comName = "";
 /**
  * Index into Serial.list() that getCOMPort advances before each attempt, so repeated clicks cycle
  * through the ports; starting from 0, the first attempt uses index 1 when two or more ports exist
  * and index 0 when only one does.
  */
 int comPnt = 0;
 
 /**
  * DispLock mirrors the last DL command sent; DispMon picks the graphic display view (true) or the
  * serial line view (false) of Mode 0.
  */
 boolean DispLock = false;
 boolean DispMon = true;
 int drawChars = 0;
 /**
  * Requests one full Mode 0 redraw; draw clears it before drawing, so a request raised while a
  * frame is being drawn is served on the next frame.
  */
 int drawFlag = 1;
 int FontSize = 10;
 
   PImage fore;
 String Help$ = "";
 String HelpLast$ = "";
 /**
  * Set to 10 when the controller sends a "$" help line and counted down by each drawHelpMsg call;
  * while it is above zero Help_Message keeps the received text instead of replacing it from the
  * pointer position.
  */
 int HelpOff = 0;
   PImage img;
 /**
  * Period in ms of the lamp timeout and keep-alive tick in draw's Mode 0 branch.
  */
 int interval = 20;
 int JoyX0 = 237;   // Joystick Range
 int JoyX1 = 595;
 int keyDwn = 0;
 boolean keySHIFT = false;
 int LastVal;
 boolean Link = false;
 int LF = 10;
 /**
  * Row separator appended after each sample row in copyGraphData.
  */
 char Ln = 10;
 /**
  * Set to 25 on a press and back to 0 on release, so it is non-zero exactly while a button is
  * held; Help_Message leaves the help text alone meanwhile.
  */
 int mDwn = 0;
 int mB;
 /**
  * Crosshair toggle driven by the top-left corner click; any value above zero shows drawMouseXY.
  */
 int mON;
 int mX;     // Mouse X
 int mXD;
 int mY;     // Mouse Y
 int Mode = 0;
 int mXL;
 int mYL;
 PFont myFont;
 /**
  * Stepped by exactly 20 per tick rather than reset to the current time, so after a stall draw
  * runs one overdue tick per frame until it catches up.
  */
 int next20ms = millis();
 int nextMillis = 0;
 /**
  * Reset to the current time after each output pass, and pushed 10 ms ahead by serialMode0; e.g. a
  * line received at 1000 ms sets it to 1010, so no chunk leaves before 1030 ms with a 20 ms
  * interval.
  */
 int nextUSBms = 0;
 /**
  * Result flag written by Extract2IntS, Extract3Int and Extract4Int; drawCmds reads it right after
  * each of these calls.
  */
 boolean OK = true;
   PImage plot;
  
 /**
  * msgRx holds the last trimmed received line; in Mode 1 msgRxLast holds the previous one for the
  * duplicate test in serialMode1.
  */
 String msgCh = "0";
 int msgCnt = 0;
 String msgCOM = "None";
 int msgPnt = 0;
 String msgRx = "Rx field";
 String msgRxLast = "";
 /**
  * Text shown in the Tx field by drawTxMsg; most outgoing messages are copied here as they are
  * queued.
  */
 String msgTx = "Off";
 /**
  * Hold-repeat countdown in 20 ms ticks, with repeatTx as the message resent by mouseRepeat.
  */
 int Repeat = 0;
 String repeatTx = "";
 String Rx$ = "";
 /**
  * Counts 20 ms ticks down to a periodic redraw; serialEvent sets it to 100 and the character page
  * to 500.
  */
 int RxCnt = 0;
 /**
  * SerialEn is toggled by the space key in the serial view and stops capture while false;
  * SerialFilter drops lines starting with "~".
  */
 boolean SerialEn = true;
 boolean SerialFilter = false;
 /**
  * Slot in Cmd$ of the newest line in the serial view; -1 means nothing has been captured and
  * drawSerial draws nothing.
  */
 int SerialPnt = -1;
 // Text colours.
 int TB = 0;
 /**
  * Text alignment for drawTxt: 0 left, 1 right, any other value centred.
  */
 int TextAlign = 2;
 int TG = 0;
 int TR = 0;
 /**
  * TxAuto counts interval ticks to the next "~" keep-alive; TxLamp is set to 500 by each received
  * "~" line and lapses after 500 ticks, 10 s at a 20 ms interval.
  */
 int TxAuto = 0;
 int TxLamp = 0;
 String Txt$ = "";

/**
 * Outgoing queue; usbPortWrite and the IncScp methods append to it, usbPortOp removes what it
 * sends and draw empties it while no port is open.
 */
String usbBuff = "";
int usbLen = 0;
String usbMsg = "";

 
 /**
  * usbInterval is the ms gap between output passes and usbChunk the most characters written per
  * pass.
  */
 int usbInterval = 20;
 int usbChunk = 64;
 int winH = 940;
 int winW = 1580;
 
/**
 * Loads the three images used as backgrounds and overlay, sets the font, and tries a first port
 * through getCOMPort before the first frame.
 */
public void setup() {
  
   mON = 0;
   // background(img) and background(plot) need images the same size as the 1580 by 940 window set
   // in settings.
   img = loadImage("Mirror.png");
   fore = loadImage("Foregnd.png");
   plot = loadImage("Plotter.png");

  surface.setTitle(Version$);
  delay(100);
  myFont = createFont("ARIALMTLIGHT.TTF", 24);
  textFont(myFont);
  textSize(15);
  getCOMPort();
  println("Ready!");
  surface.setLocation(170, 10);
}

int Ch_Cnt = 0;
boolean ClrFlg = false;
 int CmdIdx = 0;
/**
 * Shared by two uses: display commands in Mode 0 display view, and a 200-slot ring of received
 * lines in the serial view.
 */
String[] Cmd$ = new String[200];
 String CmdName$ = "";
 /**
  * Number of stored display commands; drawCmds replays slots 0 to CmdNum-1.
  */
 int CmdNum = 0;
    int CmdPnt = 0;
 String CR = "\r\n";
 String data = "";
 boolean Disp = false;
 boolean DMdwn = false;
 int fps = 0;
 int fpsSum = 0;
 int fpsCnt = 0;
 /**
  * Colour selector for the grid drawing primitives: 0 black, 1 full brightness, 2 exclusion blend,
  * 3 to 8 tints, 9 dim grey; other values keep the previous colours.
  */
 int Ink = 1;
 int LineWdth = 11;
 int Var0;
 int Var1;
 int Var2;
 int Var3;
 int wxyON = 0;
 /**
  * Grid to pixel mapping used by every grid primitive: pixel = X00 + grid × XYmult, e.g. grid x
  * 127 lands at 83 + 1397 = 1480 and grid y 63 at 96 + 693 = 789.
  */
 int X00 = 83;
 int XYmult = 11;
 int Y00 = 96;


 boolean G_Auto = true;
 /**
  * When true, manual limits come from G_ScaleMax and G_ScaleMin; when false, GraphMinMax uses
  * ±G_Scale.
  */
 boolean GAdj = false;
 boolean G_Draw = false;
 boolean G_First = true;
 String GFormat;
 float GMax;
 float GMax0, GMax1, GMax2, GMax3;
 float GMid;
 float GMin, GMin0, GMin1, GMin2, GMin3;
 int G_Mode = 0;    // 0 = Scope, 1 = Data
 boolean G_ON = false;
 boolean G_Once = true; 
 long GPms = millis();
 boolean G_Pause = false;
 boolean G_Plot0 = true;
 boolean G_Plot1 = true;
 boolean G_Plot2 = true;
 boolean G_Plot3 = true;
 int GPnn = 0;
 /**
  * Highest source index accepted by SetGPnn; a received "GM" line replaces it.
  */
 int GPnnMax = 100;
 int G_Pp, G_Ps;  // Graph Index
 int GPtime = 20;    // ms
 int G_Py0,G_Py1,G_Py2,G_Py3;
 /**
  * Pixels per sample; GraphWidth × G_PxInc is 1040 for each width SetGraphWidth allows, e.g. 260 ×
  * 4.
  */
 int G_PxInc = 4;
 /**
  * Scroll offset in samples while paused, kept between -GraphWidth and 0 by keyPressed; 0 shows
  * the newest data.
  */
 int G_PxOff = 0;
 int GraphDepth = 520;
 int GraphMargin = 208;
 /**
  * Next slot to be written in the four GraphVal ring buffers; the newest sample is the slot before
  * it.
  */
 int GraphPnt = 0;
 /**
  * Frame countdown before polling starts; draw sends the GP request when it reaches 6 and starts
  * "G." polling at 0.
  */
 int G_ReqCnt = 3;
 /**
  * Count of filled slots, capped at GraphDepth; InitGraphDraw sets it straight to GraphDepth, so
  * after the first request the full-buffer branches of drawGraph, drawData and copyGraphData are
  * taken.
  */
 int GraphRange = 0;
 boolean GraphSkip = true;
 String GraphTitle = "";
 String GraphTitle0 = "";
 String GraphTitle1 = "";
 String GraphTitle2 = "";
 String GraphTitle3 = "";
 float[] GraphVal0 = new float[GraphDepth];
 float[] GraphVal1 = new float[GraphDepth];
 float[] GraphVal2 = new float[GraphDepth];
 float[] GraphVal3 = new float[GraphDepth];
 int GraphWidth = 260;
 float G_Scale = 10.0f;
 float G_ScaleMax;
 float G_ScaleMin;
 int GTCX0, GTCX1, GTCX2, GTCX3;   // Title box text positions
 int G_Vy0,G_Vy1, G_Vy2, G_Vy3;
 /**
  * Pixel rows where GMin and GMax are drawn; map() sends larger values toward G_WinMin, higher on
  * screen.
  */
 float G_WinMax = 820.0f;  //Graph Window Bottom
 float G_WinMin = 79.0f;  //Graph Window Top
 int GX = 0;   //Graph location
 float GY = 0.0f;
   int NumTraces;
 int t0 = 0;   // Draw times.
 int t1 = 0;

  
  /**
   * Called every frame by Processing. Mode 0 repaints only when drawFlag is set, layering the
   * background image, replayed commands or serial lines, the overlay and the status fields; Mode 1
   * runs the request countdown and polling timer and repaints the graph when G_Draw is set or the
   * crosshair is on. Then, in every mode, it shows the character page if requested, drains usbBuff
   * every usbInterval ms and runs the shared 20 ms counters.
   */
  public void draw() {
  if (Mode == 0) {
    if (drawFlag > 0) { 
      drawFlag = 0;
      if (DispMon) {
      Ink = 1;
      blendMode(BLEND);
      stroke(Bright,Bright,Bright);
      fill(Bright,Bright,Bright);
      // The background image replaces every pixel, so each repaint starts from a clean screen.
      background(img);
        // Disp is set by a "~Disp" line and cleared inside drawCmds, so the commands appear only
        // on the first repaint after "~Disp"; later repaints show background and overlay until the
        // next "~Disp".
        if (Disp == true) {
          drawCmds();
        }
      // The overlay is drawn after the commands so it stays on top of them.
      image( fore, 0, 0);
      drawCOMMsg();
      drawHelpMsg();
      drawTxMsg();
      drawTxLamp();
      drawDispLock();
      if (mON > 0) {
         drawMouseXY();
      }
      if (wxyON > 0) {
        drawWinXY();
      }
      }
      else {    // Serial Monitor.
      background(img);
        drawSerial();
      image( fore, 0, 0);
      drawCOMMsg();
      drawHelpMsg();
      drawTxMsg();
      drawTxLamp();
      if (mON > 0) {
         drawMouseXY();
      }
      if (wxyON > 0) {
        drawWinXY();
      }
      }
    }
      // Adds interval instead of resetting to now, so ticks lost in a slow frame are caught up one
      // per frame.
      if (millis() - nextMillis >= interval) {
      nextMillis += interval;
      if (TxLamp > 0) {
        TxLamp--;
        // After 500 ticks with no "~" line the stored commands, Disp and DispLock are dropped.
        if (TxLamp == 0) {
          CmdNum = 0;
          Disp = false;
          DispLock = false;
          println("Timout");
        }
      }
      TxAuto--;
      if (TxAuto < 1) {
        // 25 ticks at 20 ms sends "~" about every 500 ms while Link is on.
        TxAuto = 25;  // auto ~ message.
        if (Link) {
           usbPortWrite("~");
           msgTx = "~";
        }
      }
    }
  }
    else if (Mode == 1) {
    // Traced from 9: the frames leave 8, 7, then 6, when the request goes out and the buffers are
    // reset; six more frames reach 0 and the tenth frame starts polling.
    if (G_ReqCnt > 0) {     //  Count down to issue msg request
      G_ReqCnt--;
      if (G_ReqCnt == 6) {  // Request data message part way through the count down.
        msgTx = "GP" + GPnn + ".";
        usbPortWrite(msgTx);
        InitGraphDraw();
        GPms = millis();
      }
    }
    else if (G_ReqCnt < 1) {
      // GPms restarts from now rather than being stepped, so a late frame delays every later poll.
      if (millis() - GPms >= GPtime) {          // Data request timing
          GPms = millis();
        if (!G_Pause) {
          usbPortWrite("G.");   // timer controlled request data command.
        }
        else {
          G_Draw = true;        // timer controlled redraw when paused.
        }
      }
    }
    if (G_Draw || mON > 0) {    //  Extra draws for more reactive Zoom and Mouse.
      // t0 marks this graph repaint; drawGraphFps uses t0 - t1 as the gap since the previous one
      // before t1 takes t0 below.
      t0 = millis();
        textSize(15);
      getGraphTitlePos();
      if (G_Mode == 0) {
          drawAxis();
          drawGraph();
      }
      else {
          drawData();
      }
      // The title frames are drawn only for source 0.
      if (GPnn == 0) {
        drawGraphTitleBoxes();
      } 
        textSize(15);
        drawGraphTitle();
        drawGraphRadButs();
        drawGraphFps();
        G_Draw = false;
      drawCOMMsg();
      drawHelpMsg();
      drawTxMsg();
      drawTxLamp();
      if (mON > 0) {
         drawMouseXY();
      }
      else {
        if (G_Pause) {    //  Marker on plot when paused for easy readout.
          // Limits match the plot area, so the pause marker never leaves the graph.
          if (mX >= 208 && mX <= 1267 && mY >= 79 && mY <= 820) {
            stroke(128f, 0f, 128f);   // Purple marker line.
            line(mX, 80, mX, 819);
          }
        }
      }
      t1 = t0;
    }
  }
  // The character page is drawn after everything else in this frame and stays up until RxCnt runs
  // out.
  if (drawChars > 0) {
      drawChars = 0;
    background(img);
    drawCharacterSet();
    RxCnt = 500;   // 10s pause before redisplaying normal screen.
  }
  
  // 20ms div
  if (millis() - nextUSBms >= usbInterval) {   // Output buffer to COM port
    // One chunk of at most usbChunk characters leaves per pass; e.g. 200 queued characters go out
    // as 64, 64, 64 and 8 over four passes, the last about 60 ms after the first.
    nextUSBms = millis();
      if (comFlag > 0) {
        usbPortOp();
      }
            else {
          // With no port open, queued text is discarded so the buffer cannot grow.
          usbBuff = "";
        }
  }
  // 20ms div
    if(millis() - next20ms >= 20) {   // Various counts and repeats at 20ms intervals.
        next20ms += 20;
    // serialEvent sets RxCnt to 100, so repaints come from here only after 2 s without received
    // lines, then every 5 ticks (100 ms).
    RxCnt--;
    if (RxCnt < 1) { 
    RxCnt = 5;
    if (Mode == 0) { drawFlag = 1; }  //  Periodic redraw when comms are quiet.
        if (Mode == 1) {G_Draw = true;}
    }
    if (Repeat > 0) {
      Repeat--;
      // Set to 25 on press, it reaches 1 after 24 ticks (480 ms); resetting to 11 then gives one
      // mouseRepeat every 10 ticks (200 ms) until release zeroes it.
      if (Repeat == 1) {   // Hold for time out repeats.
        Repeat = 11;
        mouseRepeat();
      }
    }
    }
}
 //  Key Presses
 public void keyPressed() {
  // In Mode 1 the space bar toggles pause and returns to the newest data; while paused the arrow
  // keys scroll one sample and recompute limits. In the serial view the space bar toggles capture.
  keyDwn = 1;
  if(keyCode == SHIFT){ keySHIFT = true;}
  if (Mode == 1) {
    if (key == ' ') {
      G_Pause = !G_Pause;
      G_PxOff = 0;
      return;
    }
    if (G_Pause) {
      if (keyCode == RIGHT) {  // Right Arrow
          // RIGHT moves toward newer data and stops at offset 0.
          if (G_PxOff < 0) {  
            G_PxOff++;
            GraphMinMax();
            G_Draw = true;
          }
        return;
      }
      if (keyCode == LEFT) {  // Left Arrow
          // LEFT moves toward older data and stops at -GraphWidth.
          if (G_PxOff > -GraphWidth) {  
            G_PxOff--;
            GraphMinMax();
            G_Draw = true;
          }
        return;
      }
    }
  }
  else {
    if (!DispMon) {
      if (key == ' ') {
        SerialEn = !SerialEn;
      }
    }
  }
}
  /**
   * Releasing any key clears keySHIFT, not only the shift key.
   */
  public void keyReleased() {
  keyDwn = 0;
  keySHIFT = false;
}
 // Drag
public void mouseDragged() {
  mX = mouseX;
  mY = mouseY;
}
 // Moved
public void mouseMoved() {
  mX = mouseX;
  mY = mouseY;
        if (mON > 0) {
          drawFlag = 1;
        }
         Help_Message();
}
 // Pressed
public void mousePressed() {
  // Hit-tests the press position against fixed pixel rectangles; most areas act and let later
  // tests run, while the mode button returns early.
  mX = mouseX;
  mY = mouseY;
    mB = mouseButton;
  mDwn = 25;
  cursor(HAND);

// Toggles
  if (mY < 30) {
     if (mX < 30) {
       if (mON < 1) {mON = 1;}
       else {
         mON = 0;
         drawFlag = 1;
       }
     }
     if (mX > winW - 30) {
       if (wxyON < 1) {wxyON = 1;}
       else {
         wxyON = 0;
         drawFlag = 1;
       }
     }
  }
  // The bottom-right corner shows the character page, only while no port is open.
  if (mX > winW - 30 && mY > 910 && comFlag == 0) {
    drawChars = 1;
  }
  // Mode button; Mode holds -1 during the switch, and serialEvent treats any non-zero Mode like
  // Mode 1.
  if (mX >= 1428 && mX <= 1535) {
    if (mY >= 20 && mY <= 61) {
      if (Mode == 0) {
        Mode = -1;
        // Only the first entry into graph mode resets title and limits and schedules the GP
        // request; later entries keep G_ReqCnt at 0, so polling resumes at once.
        if (G_Once) {
          G_Once = false;
          GraphTitle = "";
          GMax = 1f;
          GMin = -1f;
          G_ReqCnt = 9;           // Trigger data request message.
        }
        G_ON = true;
        G_Draw = true;
        Mode = 1;
      }
      else {
        // Leaving graph mode delays the next keep-alive, clears the display commands, drops
        // anything still queued, then queues "*GE." alone.
        Mode = -1;
        TxAuto = 25;
        G_ON = false;
        CmdNum = 0;
        Disp = false;
        drawFlag = 1;
        usbBuff = "";
        usbPortWrite("*GE.");
        Mode = 0;
        }
      return;
    }
  }
  if (Mode == 0) {
  // Display Monitor Mouse Action
  if (mX >= 44 && mX <= 1536 && mY >= 77 && mY <= 821) {
    if (Link == true) {
        // Integer division truncates; e.g. mX 800 gives 99 × 721 / 1407 = 50 and mY 450 gives 99 ×
        // 358 / 713 = 49, so the left message is "DM5049.".
        int zX = 99 * ( mX - 79 ) / 1407;  // X 1407
        int zY = 99 * ( mY - 92 ) / 713;  //Y   713
        zX = constrain(zX,0,99);
        zY = constrain(zY,0,99);
        zX = 100 * constrain(zX,0,99);
        zY = constrain(zY,0,99);
        zX += zY;
        if (mB == LEFT) {
          msgTx = "DM" + str(zX) + ".";
        }
        else {
          // Right clicks send X × 100 + Y + 1 followed by four zeros, e.g. "DM50500000." for the
          // same point.
          msgTx = "DM" + str(zX + 1) + "0000.";
        }
        if (keySHIFT) {
          // Shift prefixes the message with "DS.", so both go out in the same queue.
          msgTx = "DS." + msgTx;
        }
        usbPortWrite(msgTx);
        // DMdwn makes mouseReleased send "DM-."; repeatTx and Repeat set up hold repeats.
        DMdwn = true;
        repeatTx = msgTx;
        Repeat = 25;   // Initial delay before repeats.
    }
  }
  }
  else {
  // Graph Mouse Actions
    GraphPressed();
  }
  // Display/serial monitor toggle.
  if (Mode == 0 && mY >= 856 && mY <= 905) {
    if (mX >= 403 && mX <= 983) {
       clearCmdArray();
       CmdNum = 0;
      SerialPnt = -1;
      SerialEn = true;
      SerialFilter = false;
          if (DispMon) {
        DispMon = false;
        if (mB == RIGHT) {
          SerialFilter = true;
        }
      }
      else {
        if (mB == RIGHT) {
          SerialFilter = true;
        }
        else { DispMon = true; }
      }
      drawFlag = 1;
    }
  }
  if (Mode == 0 && mX >= 1054 && mX <= 1283 && mY >= 856 && mY <= 905) {
    if (mB == LEFT) {
      // Left sends "DD-1." and right "DD1.".
      msgTx = "DD-1.";
    }
    else {
      msgTx = "DD1.";
    }
    usbPortWrite(msgTx);
    drawFlag = 1;
  }
  if (mX >= 1298 && mX <= 1328 && mY >= 856 && mY <= 905) {
    // Only Link and the shown text change here; nothing is sent, but Link gates the keep-alive,
    // the display clicks and the hold repeats.
    Link = !Link;
    drawFlag = 1;
    if (Link == true) {msgTx = "~";} else {msgTx = "Off";}
  }
  if (mX >= 1341 && mX <= 1369 && mY >= 856 && mY <= 904) {
    // The command sent is chosen from the state before the toggle: unlocked sends "DL1.", locked
    // sends "DL0.".
    if (DispLock) {msgTx = "DL0.";} else {msgTx = "DL1.";}
    usbPortWrite(msgTx);
    DispLock = !DispLock;
    drawFlag = 1;
  }
  if (mX >= 191 && mX <= 328 && mY >= 856 && mY <= 905) {
    // Left click moves to the next port in the list, right click closes the current one.
    if (mouseButton == LEFT) {
      getCOMPort();
    }
    else if(mouseButton == RIGHT) {
      closeCOMPort();
    }
  }
}

  // Released
public void mouseReleased() {
  // Ends hold repeats and sends "DM-." only if the press sent a display message.
  mX = mouseX;
  mY = mouseY;
    cursor(ARROW);
  mDwn = 0;
  Repeat = 0;
  if (DMdwn == true) {
    DMdwn = false;
    msgTx = "DM-.";   // Send release message.
    usbPortWrite(msgTx);
  }
}
  // Hold repeat
  public void mouseRepeat() {
    // Resends the held message while the pointer is still in the display area and Link is on, so
    // leaving the area pauses repeats without cancelling them.
    if (Mode == 0) {
      if (mX >= 44 && mX <= 1536 && mY >= 77 && mY <= 821) {
        if (Link == true) {
          msgTx = repeatTx;
          usbPortWrite(repeatTx);
          drawFlag = 1;
        }
      }
    }
  }
  // Scroll wheel.
  public void mouseWheel(MouseEvent event) {
  // Acts only in graph mode, with manual scaling and the plot view. It shifts both limits by a
  // twentieth of the span, keeping the span; e.g. -10 to 10 becomes -9 to 11 for a positive count.
  // The result is stored as manual limits so GraphMinMax keeps it.
  if (G_ON == false) {return;}
  if (G_Auto == true) {return;}
  if (G_Mode > 0) {return;}
  if (mX >= 209 && mX <= 1267 && mY >= 80 && mY <= 820) {    
    float zGinc = (GMax - GMin) / 20f;
    if (event.getCount() > 0) {
      GMax += zGinc;
      GMin += zGinc;
    }
    else {
      GMax -= zGinc;
      GMin -= zGinc;
    }
    G_ScaleMax = GMax;
    G_ScaleMin = GMin;
      GAdj = true;
    G_Draw = true;
  }
}

//   Receive loop
public void serialEvent(Serial usbPort) {
    // Called by the Serial library once bufferUntil(LF) sees a line end, and dispatched by mode.
    if (Mode == 0) {
      serialMode0();
    }
    else {
      serialMode1();
    }
    RxCnt = 100;   // 2s count down to periodic redraw.
}

public void serialMode0(){
    nextUSBms = millis() + 10;   // 10ms gap in output.
    // The line keeps its line end; data stays untrimmed for the prefix tests, msgRx is the trimmed
    // copy.
    data = usbPort.readStringUntil(LF);
    msgRx = trim(data);
          // Blank lines are dropped.
          if (msgRx.length() < 1) {return;}
  
      if (DispMon) {
        // Every "~" line restarts the lamp timeout. "~Clr" forgets the stored commands, "~Disp"
        // marks them ready to draw, and any other line is stored without its "~".
        if (data.indexOf("~") == 0) {
            TxLamp = 500;
            data = trim(data);
          if (data.equals("~Clr")) { CmdNum = 0; Disp = false; }
          else if (data.equals("~Disp")) { Disp = true; if (mON < 1) {drawFlag = 1;}    }
          else {
            Cmd$[CmdNum] = data.substring(1);
            // At 199 the count stops growing, so every further command overwrites Cmd$[199].
            if (CmdNum < 199) {CmdNum++;}
          }
        }
        else {
        // In the display view a "$" line becomes the help text; other lines are ignored.
        if (data.indexOf("$") == 0) {
          Help$ = data.substring(1);
          HelpOff = 10;
          if (mON < 1) {drawFlag = 1;}
        }
        }
      }
      else {      // Serial Data.
          if (SerialEn) {
            if (!SerialFilter) {
              SerialPnt++;
              // Ring of 200 lines; after slot 199 the next line goes to slot 0.
              if (SerialPnt >= 200) {SerialPnt = 0;}
              Cmd$[SerialPnt] = msgRx;
            }
            else {
              if (data.indexOf("~") != 0) {
                SerialPnt++;
                if (SerialPnt >= 200) {SerialPnt = 0;}
                Cmd$[SerialPnt] = msgRx;
              }
            }
          }
        // Each received line repaints the serial view, captured or not.
        drawFlag = 1;
      }
    data = "";
}

public void serialMode1() {
    data = usbPort.readStringUntil(LF);

    msgRx = trim(data);
    data = "";
    if (msgRx.length() < 1) { return; }
    // Keep-alive lines are ignored in graph mode.
    if (msgRx.substring(0,1).equals("~")) {
        data = "";
        return;
    }
    // Splits the title at its first three commas into four trace titles; e.g. "#Temp,Set,Out"
    // gives "Temp", "Set", "Out" and an empty fourth, and text after a third comma stays in
    // GraphTitle3. Clearing msgRxLast means the next data line must again arrive twice.
    if (msgRx.substring(0,1).equals("#")) { //  Graph Title message
                  GraphTitle = msgRx.substring(1);
                msgRx = "";
                msgRxLast = "";
                GraphTitle0 = "";
                GraphTitle1 = "";
                GraphTitle2 = "";
                GraphTitle3 = "";
              int CP = GraphTitle.indexOf(",");   // Comma position
              if (CP >= 0) {
                  GraphTitle0 = GraphTitle.substring(0,CP);
                  GraphTitle = GraphTitle.substring(CP + 1);
                  CP = GraphTitle.indexOf(",");
                  if (CP >= 0) {
                      GraphTitle1 = GraphTitle.substring(0,CP);
                      GraphTitle = GraphTitle.substring(CP + 1);
                      CP = GraphTitle.indexOf(",");
                      if (CP >= 0) {
                          GraphTitle2 = GraphTitle.substring(0,CP);
                          GraphTitle3 = GraphTitle.substring(CP + 1);
                      }
                      else {
                        GraphTitle2 = GraphTitle;
                      }
                  }
                  else {
                          GraphTitle1 = GraphTitle;
                      }
              }
              else {
                  GraphTitle0 = GraphTitle;
              }
    }
    else {
            msgCnt++;
            // A sample counts only when the same line arrives twice in a row; after an accepted
            // pair msgRx is emptied, so the line three identical copies make is stored as the
            // start of a new pair.
            if (msgRx.equals(msgRxLast)) { 
              // The first matching pair after InitGraphDraw is discarded; msgRxLast keeps the
              // line, so a third copy is accepted.
              if (GraphSkip) {    // Skip first repeated set
                  GMin = 0f;
                  GMax = 0.1f;
                  GraphSkip = false;
                return;      
                }
              // Fields that are not numbers parse to NaN.
              float[] values = PApplet.parseFloat(split(msgRx, ',')); // Split message into floats
              NumTraces = values.length;
              boolean zNaN = false;
              // Only NaN is unequal to itself.
              if (values[0] != values[0]) {   // NaN ?
                zNaN = true;
              }
              else {
                GraphVal0[GraphPnt] = values[0];
              }
              // Traces missing from the message are stored as 0.
              GraphVal1[GraphPnt] = 0f;
                if (NumTraces > 1) {
                  if (values[1] != values[1]) {
                    zNaN = true;
                  }
                  else {
                    GraphVal1[GraphPnt] = values[1];
                  }
                }
              GraphVal2[GraphPnt] = 0f;
                if (NumTraces > 2) {
                  if (values[2] != values[2]) {
                    zNaN = true;
                  }
                  else {
                    GraphVal2[GraphPnt] = values[2];
                  }
                }
              GraphVal3[GraphPnt] = 0f;
                if (NumTraces > 3) {
                  if (values[3] != values[3]) {
                    zNaN = true;
                  }
                  else {
                  GraphVal3[GraphPnt] = values[3];
                  }
                }
                // A sample with any NaN does not advance GraphPnt, so its slot is overwritten by
                // the next sample.
                if (!zNaN) {    // No NaN
                GraphPnt++;
                if (GraphPnt >= GraphDepth) {GraphPnt = 0;}
                if (GraphRange < GraphDepth) { GraphRange++; }
                GraphMinMax();
                  G_Draw = true;
                  // The first stored sample after a reset turns on the traces it contains.
                  if (G_First) {
                      G_First = false;
                       G_Plot0 = true;
                      if (NumTraces > 1) { G_Plot1 = true; }
                      if (NumTraces > 2) { G_Plot2 = true; }
                      if (NumTraces > 3) { G_Plot3 = true; }
                  }
                }
            msgRx = ""; 
            msgCnt = 0; 
          }
          else { // Not repeated second set of data
            // Lines that are not repeated can carry "GP" with the current source index or "GM"
            // with the highest one.
            if (msgRx.startsWith("GP")) { GPnn = PApplet.parseInt(msgRx.substring(2)); }
            if (msgRx.startsWith("GM")) { GPnnMax = PApplet.parseInt(msgRx.substring(2)); }
          }
          // Remembered for the duplicate test on the next line.
          msgRxLast = msgRx;
      }
}
 //  Draw primitives
public void drawBar(int zX, int zY, int zW, int zH) {
  int zX1 = zX + zW - 1;
    int zY1 = zY + zH - 1;
    //  Clipping.
    if (zX < 0) {zX = 0;}
    if (zX1 > 127) {zX1 = 127;}
    if (zY < 0) {zY = 0;}
    if (zY1 > 63) {zY1 = 63;}
  zW = zX1 - zX + 1;
  zH = zY1 - zY + 1;
  zX = X00 + (zX * XYmult);
  zY = Y00 + (zY * XYmult);
  zW = zW * XYmult;
  zH = zH * XYmult;
  // Ink 2 keeps the current colours and switches to exclusion blending; Ink 3 to 8 put Bright on
  // one or two channels and Bright_6 on the rest.
  if (Ink == 0) {
    stroke(0f,0f,0f);
    fill(0f,0f,0f);
  }
  else if (Ink == 1) {
    stroke(Bright,Bright,Bright);
    fill(Bright,Bright,Bright);
  }
  else if (Ink == 2) {
    blendMode(EXCLUSION);
  }
  else if (Ink == 3) {
    stroke(Bright,Bright_6,Bright_6);
    fill(Bright,Bright_6,Bright_6);
  }
  else if (Ink == 4) {
    stroke(Bright_6,Bright,Bright_6);
    fill(Bright_6,Bright,Bright_6);
  }
  else if (Ink == 5) {
    stroke(Bright_6,Bright_6,Bright);
    fill(Bright_6,Bright_6,Bright);
  }
  else if (Ink == 6) {
    stroke(Bright,Bright,Bright_6);
    fill(Bright,Bright,Bright_6);
  }
  else if (Ink == 7) {
    stroke(Bright_6,Bright,Bright);
    fill(Bright_6,Bright,Bright);
  }
  else if (Ink == 8) {
    stroke(Bright,Bright_6,Bright);
    fill(Bright,Bright_6,Bright);
  }
  else if (Ink == 9) {
    stroke(Bright_3,Bright_3,Bright_3);
    fill(Bright_3,Bright_3,Bright_3);
  }
    strokeWeight(LineWdth);
  rect(zX,zY,zW,zH);
    // Restores normal blending so exclusion does not leak into later drawing.
    if (Ink == 2) {
    blendMode(BLEND);
  }
}

/**
 * Lists codes 0 to 255 as a three-digit number and the glyph; rows step 26 px from y 120 and a new
 * column starts 120 px right once y passes 800, giving 27 rows per column.
 */
public void drawCharacterSet() {
    fill(Bright,Bright,Bright);
    textAlign(LEFT);
    textSize(24);
    String zT$ = "";
    int zX = 60;
    int zY = 120;
    for (int zC = 0; zC < 256; zC++) {
        zT$ = "";
        if (zC < 100) { zT$ = "0"; }
        if (zC < 10) { zT$ += "0"; }
        zT$ += (str(zC) + " ");
        zT$ += PApplet.parseChar(zC);
        text(zT$, zX, zY);
        zY += 26;
        if (zY > 800) {
            zY = 120;
            zX += 120;
        }
    }
}

 /**
  * Circle outline centred on a grid point; zR is doubled into a diameter, e.g. radius 5 gives 110
  * pixels. Unlike bars and rectangles it is not clipped to the grid. Ink works as in drawBar.
  */
 public void drawCircle(int zX, int zY, int zR) {
  zX = X00 + (zX * XYmult);
  zY = Y00 + (zY * XYmult);
  zR = (2 * zR) * XYmult;
  if (Ink == 0) {
    stroke(0f,0f,0f);
  }
  else if (Ink == 1) {
    stroke(Bright,Bright,Bright);
  }
  else if (Ink == 2) {
    blendMode(EXCLUSION);
  }
  else if (Ink == 3) {
    stroke(Bright,Bright_6,Bright_6);
  }
  else if (Ink == 4) {
    stroke(Bright_6,Bright,Bright_6);
  }
  else if (Ink == 5) {
    stroke(Bright_6,Bright_6,Bright);
  }
  else if (Ink == 6) {
    stroke(Bright,Bright,Bright_6);
  }
  else if (Ink == 7) {
    stroke(Bright_6,Bright,Bright);
  }
  else if (Ink == 8) {
    stroke(Bright,Bright_6,Bright);
  }
  else if (Ink == 9) {
    stroke(Bright_3,Bright_3,Bright_3);
  }
  noFill();
    strokeWeight(LineWdth);
  circle(zX,zY,zR);
    if (Ink == 2) {
    blendMode(BLEND);
  }
 }
 
 /**
  * Replays Cmd$ entries of the form Name(args) in stored order. State commands change fields that
  * later draws in the same pass use and that persist into later passes. Unknown names are printed
  * as errors and skipped.
  */
 public void drawCmds() {
  Disp = false;
  if (CmdNum < 1) {return;}
  CmdPnt = 0;
  while (CmdPnt < CmdNum) {
  // A name must have at least one character before "("; entries without one draw nothing.
  CmdIdx = Cmd$[CmdPnt].indexOf("(");
  if(CmdIdx > 0) { 
    CmdName$ = Cmd$[CmdPnt].substring(0,CmdIdx);

    if (CmdName$.equals("DrwBar")) {
      Extract4Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
      if (OK) { drawBar(Var0 ,Var1 ,Var2 ,Var3); }
      else { println("Error - " + Cmd$[CmdPnt]); }
    }
    else if (CmdName$.equals("DrwCle")) {
      Extract3Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
      if (OK) { drawCircle(Var0 ,Var1 ,Var2); }
      else { println("Error - " + Cmd$[CmdPnt]); }
    }
      else if (CmdName$.equals("DrwLin")) {
        Extract4Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        if (OK) { drawLine(Var0 ,Var1 ,Var2 ,Var3); }
        else { println("Error - " + Cmd$[CmdPnt]); }
      }
      else if (CmdName$.equals("DrwRec")) {
        Extract4Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        if (OK) { drawRect(Var0 ,Var1 ,Var2 ,Var3); }
        else { println("Error - " + Cmd$[CmdPnt]); }
      }
      else if (CmdName$.equals("LinWdh")) {
        // LinWdh, SetCol, SetFnt, SetLux and SetAlg apply their value without an OK check.
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        LineWdth = Var0;
      }
            else if (CmdName$.equals("SetAlg")) {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        setAlign(Var0);
      }
      else if (CmdName$.equals("SetCol")) {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        Ink = Var0;
      }
      else if (CmdName$.equals("SetFnt")) {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        setFont(Var0);
      }
      else if (CmdName$.equals("SetLux")) {
        Extract1Int(Cmd$[CmdPnt].substring(CmdIdx + 1));
        setBrightness(Var0);
      }
        else if (CmdName$.equals("DrwStr")) {
        // Text is everything after the second comma with the final ")" removed, so it may contain
        // commas; e.g. "DrwStr(10,20,A,B)" draws "A,B" at 10, 20.
        Extract2IntS(Cmd$[CmdPnt].substring(CmdIdx + 1));
        if (OK) { drawTxt(Var0 ,Var1 ,Txt$);}
      }
      else {
      println("Error - " + Cmd$[CmdPnt]);     
    }
  }
  else {
    CmdName$ = Cmd$[CmdPnt];
  }
  CmdPnt++;
  }
}

public void drawCOMMsg() {
  // Red label while no port is open, blue once connected.
  if (comFlag < 1) {
      TR = 0xFF; TG = 0; TB = 0;
  }
  else {TR = 0; TG = 0; TB = 0xFF;}
  textSize(30);
  drawTxtCtrField(msgCOM,258,882);
}

public void drawDispLock() {
  // Shows 1 when locked; when unlocked it also draws a short white bar beside the digit.
  String zT$ = "0";
  if (DispLock) { zT$ = "1"; }
    else {
      stroke(255f,255f,255f);
        strokeWeight(9);
        line(1341,874,1350,874);
    }
    textSize(20);
    drawTxtCtrField(zT$,1355,888);
}

public void drawHelpMsg() {
  // Counts HelpOff down once per call, so received help text stays up for ten repaints.
  if (HelpOff > 0) {HelpOff--;}
  noStroke();
    textAlign(LEFT);
  drawTxtField(Help$,412,882);
}

 public void drawLine(int zX0, int zY0, int zX1, int zY1) {
  if (Ink == 0) {
    stroke(0f,0f,0f);
  }
  else if (Ink == 1) {
    stroke(Bright,Bright,Bright);
  }
  else if (Ink == 2) {
    blendMode(EXCLUSION);
  }
  else if (Ink == 3) {
    stroke(Bright,Bright_6,Bright_6);
  }
  else if (Ink == 4) {
    stroke(Bright_6,Bright,Bright_6);
  }
  else if (Ink == 5) {
    stroke(Bright_6,Bright_6,Bright);
  }
  else if (Ink == 6) {
    stroke(Bright,Bright,Bright_6);
  }
  else if (Ink == 7) {
    stroke(Bright_6,Bright,Bright);
  }
  else if (Ink == 8) {
    stroke(Bright,Bright_6,Bright);
  }
  else if (Ink == 9) {
    stroke(Bright_3,Bright_3,Bright_3);
  }
    strokeWeight(LineWdth);
    noFill();
  zX0 = X00 + (zX0 * XYmult);
  zY0 = Y00 + (zY0 * XYmult);
  zX1 = X00 + (zX1 * XYmult);
  zY1 = Y00 + (zY1 * XYmult);
  line(zX0,zY0,zX1,zY1);
    if (Ink == 2) {
    blendMode(BLEND);
  }
 }
 
 /**
  * Takes pixel coordinates directly, with no grid scaling or Ink colours.
  */
 public void drawLineNow(int zX0, int zY0, int zX1, int zY1) {
  line(zX0,zY0,zX1,zY1);
 }
 
/**
 * Red half-transparent crosshair with a coordinate box; past the window centre (790, 470) the box
 * moves to the other side of the pointer so it stays on screen.
 */
public void drawMouseXY() {
    stroke (255f,0f,0f,128f);
    strokeWeight(1);
    line(0,mY,winW,mY);
    line(mX,0,mX,winH);
    int zX;
    int zY;
    if (mX > 790) {zX = mX - 64;}
    else {zX = mX + 12;}
    if (mY > 470) {zY = mY - 38;}
    else {zY = mY + 8;}
    
    textSize(15);
    textAlign(LEFT);
    stroke (0f,0f,0f);
    fill(255f,255f,255f);
    rect(zX,zY,64f,30f);   // Insitu data.
    fill(0f,0f,0f);
    text("X=" + mX, zX + 4, zY + 14);
    text("Y=" + mY, zX + 4, zY + 28);
    mXL = mX;
    mYL = mY;
}

 /**
  * Outline version of drawBar with the same clipping and scaling; Ink works as in drawBar.
  */
 public void drawRect(int zX, int zY, int zW, int zH) {
  int zX1 = zX + zW - 1;
    int zY1 = zY + zH - 1;
    //  Clipping.
    if (zX < 0) {zX = 0;}
    if (zX1 > 127) {zX1 = 127;}
    if (zY < 0) {zY = 0;}
    if (zY1 > 63) {zY1 = 63;}
  zW = zX1 - zX + 1;
  zH = zY1 - zY + 1;
  zX = X00 + (zX * XYmult);
  zY = Y00 + (zY * XYmult);
  zW = zW * XYmult;
  zH = zH * XYmult;
  if (Ink == 0) {
    stroke(0f,0f,0f);
  }
  else if (Ink == 1) {
    stroke(Bright,Bright,Bright);
  }
  else if (Ink == 2) {
    blendMode(EXCLUSION);
  }
  else if (Ink == 3) {
    stroke(Bright,Bright_6,Bright_6);
  }
  else if (Ink == 4) {
    stroke(Bright_6,Bright,Bright_6);
  }
  else if (Ink == 5) {
    stroke(Bright_6,Bright_6,Bright);
  }
  else if (Ink == 6) {
    stroke(Bright,Bright,Bright_6);
  }
  else if (Ink == 7) {
    stroke(Bright_6,Bright,Bright);
  }
  else if (Ink == 8) {
    stroke(Bright,Bright_6,Bright);
  }
  else if (Ink == 9) {
    stroke(Bright_3,Bright_3,Bright_3);
  }
    strokeWeight(LineWdth);
    noFill();
  rect(zX,zY,zW,zH);
    if (Ink == 2) {
    blendMode(BLEND);
  }
}

public void drawRxMsg() {
      noStroke();
    textAlign(LEFT);
  drawTxtField(msgRx,412,882);
}

public void drawSerial() {
  // Shows the 27 lines ending at SerialPnt; e.g. SerialPnt 5 starts at 5 - 26 + 200 = 179 and
  // shows 179 to 199, then 0 to 5. The view toggle clears Cmd$ first, so slots not yet filled draw
  // as empty strings.
  if (SerialPnt < 0) {return;}
    fill(180f,180f,255f);
      textAlign(LEFT);
    textSize(24);
    int zD = 27;
      int zX = 80;
    int zY = 120;
    int zP = SerialPnt - zD + 1;
    if (zP < 0) {zP += 200;}
    for (int zPp = 0; zPp < zD; zPp++) {
          text(Cmd$[zP],zX,zY);
        zY += 26;
        zP++;
        if (zP >= 200) {zP = 0;}
    }
}

/**
 * Centred text in the colour held in TR, TG and TB, 12 px below the given y.
 */
public void drawTxtCtrField(String zM, int zX, int zY) {
  noStroke();
    textAlign(CENTER);
  fill(TR,TG,TB);
  text(zM,zX,zY+12);
}
 
public void drawTxLamp() {
    stroke(0f,0f,0f);
  strokeWeight(1);
  // Green only while Link is on and a "~" line arrived within the TxLamp window, red otherwise.
  if ((TxLamp > 0) && (Link == true)) {
    fill(0,255f,100f);
  }
  else {
    fill(255f,0,100f);
  }
  rect(1298, 858, 30, 47);
}

public void drawTxMsg() {
      noStroke();
    textAlign(LEFT);
  drawTxtField(msgTx,1060,882);
}

/**
 * Grid text: FontSize is added to y so the grid row marks the top of the text; with FontSize 10,
 * grid 0,0 puts the baseline at 83, 101. Ink works as in drawBar but sets the fill only.
 */
public void drawTxt(int zX, int zY, String zT$) {
  zX = X00 + zX * XYmult;    
  zY = Y00 + FontSize + zY * XYmult - 5;  // 5 = Vertical font fix.
  noStroke();
  if (Ink == 0) {
    fill(0f,0f,0f);
  }
  else if (Ink == 1) {
    fill(Bright,Bright,Bright);
  }
  else if (Ink == 2) {
    blendMode(EXCLUSION);
  }
  else if (Ink == 3) {
    fill(Bright,Bright_6,Bright_6);
  }
  else if (Ink == 4) {
    fill(Bright_6,Bright,Bright_6);
  }
  else if (Ink == 5) {
    fill(Bright_6,Bright_6,Bright);
  }
  else if (Ink == 6) {
    fill(Bright,Bright,Bright_6);
  }
  else if (Ink == 7) {
    fill(Bright_6,Bright,Bright);
  }
  else if (Ink == 8) {
    fill(Bright,Bright_6,Bright);
  }
  else if (Ink == 9) {
    fill(Bright_3,Bright_3,Bright_3);
  }
  if (TextAlign == 0) {
    textAlign(LEFT);
  }
  else if (TextAlign == 1) {
    textAlign(RIGHT);
  }
  else {  // Center.
    textAlign(CENTER);
  }
  // Replaces each character 247 with character 176; the three branches are the same substitution
  // at the start, end and middle, and the loop ends because each pass removes one occurrence.
  int zIdx = zT$.indexOf(PApplet.parseChar(247));
  while (zIdx >= 0) {
    if (zIdx == 0) {
      zT$ = PApplet.parseChar(176) + zT$.substring(1);
    }
    else if (zIdx == zT$.length()-1) {
      zT$ = zT$.substring(0,zT$.length()-1) + PApplet.parseChar(176);
    }
    else {
      zT$ = zT$.substring(0,zIdx) + PApplet.parseChar(176) + zT$.substring(zIdx + 1);
    }
    zIdx = zT$.indexOf(PApplet.parseChar(247)); 
  }
  text(zT$,zX,zY);
    if (Ink == 2) {
    blendMode(BLEND);
  }
}

/**
 * Text in TR, TG, TB colour, 4 px right and 12 px below the given point; the caller sets the
 * alignment.
 */
public void drawTxtField(String zM, int zX, int zY) {
  noStroke();
  fill(TR,TG,TB);
  text(zM,zX+4,zY+12);
}

/**
 * Shows the pointer three ways: window pixels, the 0 to 127 by 0 to 63 display grid, and the 0 to
 * 99 grid used by display clicks. E.g. mX 800 gives 127 × 721 / 1407 = 65.
 */
public void drawWinXY() {
    TextAlign = 0;
  TR = 0;
   TG = 0;
   TB = 0xFF;
  
  textSize(16);
    String zT$ = "WX=" + str(mX) + ", WY=" + str(mY);
    drawTxtField(zT$,1270,20);
    int zX = 127 * ( mX - 79 ) / 1407;  // X 1407
       if (zX > 127) {zX = 127;}
     if (zX < 0) {zX = 0;}
        int zY = 63 * ( mY - 92 ) / 713;  //Y   713
       if (zY > 63) {zY = 63;}
     if (zY < 0) {zY = 0;}
    zT$ = "DX=" + str(zX) + ", DY=" + str(zY);
    drawTxtField(zT$,1270,38);
    zX = 99 * ( mX - 79 ) / 1407;  // X 1407
        if (zX > 99) {zX = 99;}
     if (zX < 0) {zX = 0;}
        zY = 99 * ( mY - 92 ) / 713;  //Y   713
        if (zY > 99) {zY = 99;}
     if (zY < 0) {zY = 0;}
    zT$ = "%X=" + str(zX) + ", %Y=" + str(zY);
    drawTxtField(zT$,1270,56);
}
 // Graphics Functions

//  UI graph functions
public synchronized void copyGraphData() {
  // Pauses the graph so the data stays put, builds one text row per sample with the enabled traces
  // separated by commas, and passes it to GClip.copy. Synchronized with GraphMinMax.
  G_Pause = true;
  String zCD = "";  // Clipboard string
  String zCS = "";  // Clipboard delimiter
    if (GraphRange < GraphDepth) {
      G_Pp = 1;
          while (G_Pp < GraphPnt) {
            boolean zDV = false;
            zCS = "";
            if (G_Plot0) {
            zCD += (zCS + str(GraphVal0[G_Pp]));
            zDV = true;
            zCS = ",";
          }
          if (G_Plot1) {
            zCD += (zCS + str(GraphVal1[G_Pp]));
            zDV = true;
            zCS = ",";
          }
          if (G_Plot2) {
            zCD += (zCS + str(GraphVal2[G_Pp]));
            zDV = true;
            zCS = ",";
          }
          if (G_Plot3) {
            zCD += (zCS + str(GraphVal3[G_Pp]));
            zDV = true;
            zCS = ",";
          }
            if (zDV) {zCD += (Ln);}
            G_Pp++;
      }
    }
    else {
      // Starts at the same window start as drawGraph and writes GraphWidth - 1 rows.
      G_Ps = GraphPnt - GraphWidth + 1 + G_PxOff;
      if (G_Ps < 0) { G_Ps += GraphDepth; }
      G_Pp = 1;
        while (G_Pp < GraphWidth) {
            boolean zDV = false;
            zCS = "";
          if (G_Plot0) {
            zCD += (zCS + str(GraphVal0[G_Ps]));
            zDV = true;
            zCS = ",";
          }
          if (G_Plot1) {
            zCD += (zCS + str(GraphVal1[G_Ps]));
            zDV = true;
            zCS = ",";
          }
          if (G_Plot2) {
            zCD += (zCS + str(GraphVal2[G_Ps]));
            zDV = true;
            zCS = ",";
          }
          if (G_Plot3) {
            zCD += (zCS + str(GraphVal3[G_Ps]));
            zDV = true;
            zCS = ",";
          }
            if (zDV) {zCD += (Ln);}
            G_Ps++;
              if (G_Ps >= GraphDepth) {G_Ps = 0;}
            G_Pp++;
      }
    }
    GClip.copy(zCD);   
}

public void drawAxis() {
    // The plot image repaints the whole graph screen. A purple zero line is drawn only when 0
    // falls within the limits; e.g. -10 to 10 puts it at row 449.
    background(plot);
    int zPy = (int)map(0f,GMin,GMax,G_WinMax,G_WinMin);
    if (zPy <= (int)G_WinMax) {
        if (zPy >= (int)G_WinMin) {
            stroke(128f, 0f, 128f);
            line(208,zPy,1267,zPy);
        }
    }
    fill(0f,0f,0f);
  int dp = 2;
  // Decimals shrink with size: above 999 none, so the value is rounded, above 99 one, otherwise
  // two; e.g. 250.3 shows as "250.3".
  if (GMax > 999f) { dp = 0; }
    else if (GMax > 99f) { dp = 1; }
    textAlign(RIGHT);
    text(nf(dp > 0 ? GMax : round(GMax),0,dp),204,88);
   GMid = GMin + ((GMax - GMin) / 2f); 
    if (GMid > 999f) { dp = 0; }
      else if (GMid > 99f) { dp = 1; }
      else { dp = 2; }
    text(nf(dp > 0 ? GMid : round(GMid),0,dp),204,458);
    if (GMin > 999f) { dp = 0; }
      else if (GMin > 99f){ dp = 1; }
      else { dp = 2; }
    text(nf(dp > 0 ? GMin : round(GMin),0,dp),204,826);
  textAlign(CENTER);
    if (G_Mode > 0) {
        text("Plot",1320,104);
    }
  else {text("Data",1320,104);}
  textAlign(CENTER);
  text(GraphWidth,1320,685);
  text(GPnn,1320,740);
}
     
 public void drawData() {  // Data readout mode.
  // Lists up to 49 of the newest samples, 14 px per row, each trace in its own colour under its
  // title position.
  int zListDepth = 49;
  int zCY = 98;
  background(plot);
  textAlign(CENTER);
  fill(0f,0f,0f);
    text("Plot",1320,104);
    text(GPnn,1320,740);
    fill(242f,242f,242f);
    rect(400,zCY,840,698);
    zCY += 4;
  textAlign(LEFT);
  if (GraphRange < GraphDepth) {
    if (GraphPnt < zListDepth) {    // Draw only data present when start of data buffer.
    for (int zP = 0; zP < GraphPnt; zP++) {
        if (G_Plot0) {
          TR = 0;
          TG = 0;
          TB = 0;
          drawTxtField(str(GraphVal0[zP]),GTCX0,zCY);
        }
          if (G_Plot1) {
            TR = 0xFF;
            TG = 0;
            TB = 0;
            drawTxtField(str(GraphVal1[zP]),GTCX1,zCY);
          }
          if (G_Plot2) {
            TR = 0;
            TG = 0;
            TB = 0xFF;
            drawTxtField(str(GraphVal2[zP]),GTCX2,zCY);
          }
          if (G_Plot3) {
            TR = 0;
            TG = 0xB4;     // Darker green 180 decimal
            TB = 0;
            drawTxtField(str(GraphVal3[zP]),GTCX3,zCY);
          }
        zCY += 14;
      }
    }
    else {        // 49 lines from end of data buffer.
      int zP = GraphPnt - zListDepth;
      for (int zN = 0; zN < zListDepth; zN++) {
        if (G_Plot0) {
          TR = 0;
          TG = 0;
          TB = 0;
          drawTxtField(str(GraphVal0[zP]),GTCX0,zCY);
        }
          if (G_Plot1) {
            TR = 0xFF;
            TG = 0;
            TB = 0;
            drawTxtField(str(GraphVal1[zP]),GTCX1,zCY);
          }
          if (G_Plot2) {
            TR = 0;
            TG = 0;
            TB = 0xFF;
            drawTxtField(str(GraphVal2[zP]),GTCX2,zCY);
          }
          if (G_Plot3) {
            TR = 0;
            TG = 0xB4;     // Darker green 180 decimal
            TB = 0;
            drawTxtField(str(GraphVal3[zP]),GTCX3,zCY);
          }
        zCY += 14;
        zP++;
      }
    }
  }
  else {    // Last 49 lines of the wrapped data buffer.
    // Steps back from the write slot and wraps through the end of the buffer.
    int zP = GraphPnt - zListDepth;
        if (zP < 0) { zP = GraphDepth + zP;}
    for (int zN = 0; zN < zListDepth; zN++) {
      if (G_Plot0) {
        TR = 0;
        TG = 0;
        TB = 0;
      drawTxtField(str(GraphVal0[zP]),GTCX0,zCY);
      }
      if (G_Plot1) {
        TR = 0xFF;
        TG = 0;
        TB = 0;
        drawTxtField(str(GraphVal1[zP]),GTCX1,zCY);
      }
      if (G_Plot2) {
        TR = 0;
        TG = 0;
        TB = 0xFF;
        drawTxtField(str(GraphVal2[zP]),GTCX2,zCY);
      }
      if (G_Plot3) {
        TR = 0;
        TG = 0xB4;     // Darker green 180 decimal
        TB = 0;
        drawTxtField(str(GraphVal3[zP]),GTCX3,zCY);
      }
      zCY += 14;
      zP++;
      if (zP >= GraphDepth) { zP = 0; }
    }
  }
  // Leaves the text colour black for later fields.
  TR = 0;
  TG = 0;
  TB = 0;
}

 /**
  * Joins successive samples with line segments G_PxInc apart from x 208, mapping each value into
  * the window rows and clamping it there. When paused, it also prints the value under the pointer
  * and each trace's stored value at that column.
  */
 public void drawGraph() {
  int zPx0 = GraphMargin;
  int zPx1 = zPx0 + G_PxInc;
  if (GMin == GMax) { GMax += 0.1f; }   // Fix for flat line.
  if (GraphRange < GraphDepth) {
    // Before the buffer is full it plots from slot 0 up to the newest sample.
    G_Py0 = (int)map(GraphVal0[0],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py0 > (int)G_WinMax) { G_Py0 = (int)G_WinMax; }
    if (G_Py0 < (int)G_WinMin) { G_Py0 = (int)G_WinMin; }
    G_Py1 = (int)map(GraphVal1[0],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py1 > (int)G_WinMax) { G_Py1 = (int)G_WinMax; }
    if (G_Py1 < (int)G_WinMin) { G_Py1 = (int)G_WinMin; }
    G_Py2 = (int)map(GraphVal2[0],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py2 > (int)G_WinMax) { G_Py2 = (int)G_WinMax; }
    if (G_Py2 < (int)G_WinMin) { G_Py2 = (int)G_WinMin; }
    G_Py3 = (int)map(GraphVal3[0],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py3 > (int)G_WinMax) { G_Py3 = (int)G_WinMax; }
    if (G_Py3 < (int)G_WinMin) { G_Py3 = (int)G_WinMin; }
    G_Pp = 1;
    while (G_Pp < GraphPnt) {
      G_Vy0 = (int)map(GraphVal0[G_Pp],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy0 > (int)G_WinMax) { G_Vy0 = (int)G_WinMax; }
      if (G_Vy0 < (int)G_WinMin) { G_Vy0 = (int)G_WinMin; }
      G_Vy1 = (int)map(GraphVal1[G_Pp],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy1 > (int)G_WinMax) { G_Vy1 = (int)G_WinMax; }
      if (G_Vy1 < (int)G_WinMin) { G_Vy1 = (int)G_WinMin; }
      G_Vy2 = (int)map(GraphVal2[G_Pp],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy2 > (int)G_WinMax) { G_Vy2 = (int)G_WinMax; }
      if (G_Vy2 < (int)G_WinMin) { G_Vy2 = (int)G_WinMin; }
      G_Vy3 = (int)map(GraphVal3[G_Pp],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy3 > (int)G_WinMax) { G_Vy3 = (int)G_WinMax; }
      if (G_Vy3 < (int)G_WinMin) { G_Vy3 = (int)G_WinMin; }
      if (G_Plot0) {
        stroke(0);
        // Each segment runs one pixel past the next point so neighbouring segments overlap.
        line(zPx0,G_Py0,zPx1 + 1,G_Vy0);
      }
      if (G_Plot1) {
        stroke(0xFF,0,0);
        line(zPx0,G_Py1,zPx1 + 1,G_Vy1);
      }
      if (G_Plot2) {
        stroke(0,0,0xFF);
        line(zPx0,G_Py2,zPx1 + 1,G_Vy2);
      }
      if (G_Plot3) {
        stroke(0,0xB4,0);
        line(zPx0,G_Py3,zPx1 + 1,G_Vy3);
      }
      zPx0 = zPx1;
      zPx1 += G_PxInc;
      G_Py0 = G_Vy0;
      G_Py1 = G_Vy1;
      G_Py2 = G_Vy2;
      G_Py3 = G_Vy3;
      G_Pp++;
    } 
  }
  else {                // Buffer wrapped, plot the latest GraphWidth points.
    // E.g. GraphPnt 10, width 260 and offset 0 give -249, wrapped to 271; the loop then walks to
    // slot 9, the newest sample.
    G_Ps = GraphPnt - GraphWidth + 1 + G_PxOff;
    if (G_Ps > (GraphDepth - 1)) { G_Ps -= GraphDepth; }
    else { if(G_Ps < 0) { G_Ps = GraphDepth + G_Ps; } }
    G_Py0 = (int)map(GraphVal0[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py0 > (int)G_WinMax) { G_Py0 = (int)G_WinMax; }
    if (G_Py0 < (int)G_WinMin) { G_Py0 = (int)G_WinMin; }
    G_Py1 = (int)map(GraphVal1[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py1 > (int)G_WinMax) { G_Py1 = (int)G_WinMax; }
    if (G_Py1 < (int)G_WinMin) { G_Py1 = (int)G_WinMin; }
    G_Py2 = (int)map(GraphVal2[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py2 > (int)G_WinMax) { G_Py2 = (int)G_WinMax; }
    if (G_Py2 < (int)G_WinMin) { G_Py2 = (int)G_WinMin; }
    G_Py3 = (int)map(GraphVal3[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
    if (G_Py3 > (int)G_WinMax) { G_Py3 = (int)G_WinMax; }
    if (G_Py3 < (int)G_WinMin) { G_Py3 = (int)G_WinMin; }
    G_Pp = 1;
    while (G_Pp < GraphWidth) {
      G_Vy0 = (int)map(GraphVal0[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy0 > (int)G_WinMax) { G_Vy0 = (int)G_WinMax; }
      if (G_Vy0 < (int)G_WinMin) { G_Vy0 = (int)G_WinMin; }
      G_Vy1 = (int)map(GraphVal1[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy1 > (int)G_WinMax) { G_Vy1 = (int)G_WinMax; }
      if (G_Vy1 < (int)G_WinMin) { G_Vy1 = (int)G_WinMin; }
      G_Vy2 = (int)map(GraphVal2[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy2 > (int)G_WinMax) { G_Vy2 = (int)G_WinMax; }
      if (G_Vy2 < (int)G_WinMin) { G_Vy2 = (int)G_WinMin; }
      G_Vy3 = (int)map(GraphVal3[G_Ps],GMin,GMax,G_WinMax,G_WinMin);
      if (G_Vy3 > (int)G_WinMax) { G_Vy3 = (int)G_WinMax; }
      if (G_Vy3 < (int)G_WinMin) { G_Vy3 = (int)G_WinMin; }
      if (G_Plot0) {
        stroke(0);
        line(zPx0,G_Py0,zPx1 + 1,G_Vy0);
      }
      if (G_Plot1) {
        stroke(0xFF,0,0);
        line(zPx0,G_Py1,zPx1 + 1,G_Vy1);
      }
      if (G_Plot2) {
        stroke(0,0,0xFF);
        line(zPx0,G_Py2,zPx1 + 1,G_Vy2);
      }
      if (G_Plot3) {
        stroke(0,0xB4,0);
        line(zPx0,G_Py3,zPx1 + 1,G_Vy3);
      }
      zPx0 = zPx1;
      zPx1 += G_PxInc;
      G_Py0 = G_Vy0;
      G_Py1 = G_Vy1;
      G_Py2 = G_Vy2;
      G_Py3 = G_Vy3;
        G_Ps++;
          if (G_Ps >= GraphDepth) {G_Ps = 0;}
            G_Pp++;
    } 
  }
  if (!G_Pause) {return;}
  if (mX >= GraphMargin && mX <= 1246 && mY >= 79 && mY <= 819) {
    // Column under the pointer; e.g. mX 610 at width 260 gives (610 - 208 - 2) / 4 = 100. GY is
    // the value at the pointer height.
    GX = (mX - GraphMargin - (G_PxInc/2)) / G_PxInc;
    GY = map(mY,G_WinMax,G_WinMin,GMin,GMax);
      // Three decimals below 10, two below 100, one above.
      if (abs(GY) < 10f) {
            GFormat = nf(GY, 1, 3);
        }
      else if(abs(GY) < 100f) {
            GFormat = nf(GY, 2, 2);
        }
      else if (abs(GY) < 1000f) {
            GFormat = nf(GY, 3, 1);
        }
      else { GFormat = nf(GY, 3, 1); }
        fill(0f,0f,0f);
      textAlign(LEFT);
        text(GFormat + "  @  " + GX,220,74);
      // Before the buffer is full, GX is the slot itself; "---.--" marks columns with no data yet
      // and "...." a trace that is off.
      if (GraphRange < GraphDepth) {
       if (G_Plot0) { 
        if (GX < GraphRange) {
            GY = GraphVal0[GX];
              if (abs(GY) < 10f) {
                  GFormat = nf(GY, 1, 3);
              }
              else if(abs(GY) < 100f) {
                  GFormat = nf(GY, 2, 2);
              }
              else if (abs(GY) < 1000f) {
                  GFormat = nf(GY, 3, 1);
              }
              else { GFormat = nf(GY, 3, 1); }
            }
            else { GFormat = "---.--"; }
       }  
         else { GFormat = "...."; }
        text(GFormat,220,838);   // Data field
       if (G_Plot1) { 
        if (GX < GraphRange) {
            GY = GraphVal1[GX];
            if (abs(GY) < 10f) {
                GFormat = nf(GY, 1, 3);
            }
            else if(abs(GY) < 100f) {
                GFormat = nf(GY, 2, 2);
            }
            else if (abs(GY) < 1000f) {
                GFormat = nf(GY, 3, 1);
            }
            else { GFormat = nf(GY, 3, 1); }
            }
            else { GFormat = "---.--"; }
       }  
         else { GFormat = "...."; }
      fill(0xFF,0,0); // Red
        text(GFormat,320,838);   // Data field
       if (G_Plot2) { 
        if (GX < GraphRange) {
            GY = GraphVal2[GX];
            if (abs(GY) < 10f) {
                GFormat = nf(GY, 1, 3);
              }
            else if(abs(GY) < 100f) {
                GFormat = nf(GY, 2, 2);
              }
            else if (abs(GY) < 1000f) {
                GFormat = nf(GY, 3, 1);
              }
            else { GFormat = nf(GY, 3, 1); }
            }
            else { GFormat = "---.--"; }
       }  
         else { GFormat = "...."; }
      fill(0,0,0xFF); // Blue
        text(GFormat,420,838);   // Data field
       if (G_Plot3) { 
        if (GX < GraphRange) {
            GY = GraphVal3[GX];
            if (abs(GY) < 10f) {
                GFormat = nf(GY, 1, 3);
              }
            else if(abs(GY) < 100f) {
                GFormat = nf(GY, 2, 2);
              }
            else if (abs(GY) < 1000f) {
                GFormat = nf(GY, 3, 1);
              }
            else { GFormat = nf(GY, 3, 1); }
            }
            else { GFormat = "---.--"; }
       }  
         else { GFormat = "...."; }
      fill(0,0xB4,0); // Green
        text(GFormat,520,838);   // Data field
      }
      else {    // Buffer is full, start from left.
      G_Ps = GraphPnt - GraphWidth + 1 + G_PxOff;
      if (G_Ps > (GraphDepth - 1)) { G_Ps -= GraphDepth; }
        else { if(G_Ps < 0) { G_Ps = GraphDepth + G_Ps; } }
      // After wrapping, GX is offset from the window start; e.g. start 271 and column 100 give
      // slot 371.
      GX = GX + G_Ps; 
        if (GX >= GraphDepth) { GX -= GraphDepth; }
       if (G_Plot0) { 
        GY = GraphVal0[GX];
        if (abs(GY) < 10f) {
            GFormat = nf(GY, 1, 3);
          }
        else if(abs(GY) < 100f) {
            GFormat = nf(GY, 2, 2);
          }
        else if (abs(GY) < 1000f) {
            GFormat = nf(GY, 3, 1);
          }
        else { GFormat = nf(GY, 3, 1); }
          }
       else { GFormat = "...."; }
        text(GFormat,220,838);   // Data field
       if (G_Plot1) { 
        GY = GraphVal1[GX];
        if (abs(GY) < 10f) {
            GFormat = nf(GY, 1, 3);
          }
        else if(abs(GY) < 100f) {
            GFormat = nf(GY, 2, 2);
          }
        else if (abs(GY) < 1000f) {
            GFormat = nf(GY, 3, 1);
          }
        else { GFormat = nf(GY, 3, 1); }
          }
       else { GFormat = "...."; }
      fill(0xFF,0,0); // Red
        text(GFormat,320,838);   // Data field
       if (G_Plot2) { 
        GY = GraphVal2[GX];
        if (abs(GY) < 10f) {
            GFormat = nf(GY, 1, 3);
          }
        else if(abs(GY) < 100f) {
            GFormat = nf(GY, 2, 2);
          }
        else if (abs(GY) < 1000f) {
            GFormat = nf(GY, 3, 1);
          }
        else { GFormat = nf(GY, 3, 1); }
          }
       else { GFormat = "...."; }
      fill(0,0,0xFF); // Blue
        text(GFormat,420,838);   // Data field
       if (G_Plot3) { 
        GY = GraphVal3[GX];
        if (abs(GY) < 10f) {
            GFormat = nf(GY, 1, 3);
          }
        else if(abs(GY) < 100f) {
            GFormat = nf(GY, 2, 2);
          }
        else if (abs(GY) < 1000f) {
            GFormat = nf(GY, 3, 1);
          }
        else { GFormat = nf(GY, 3, 1); }
          }
       else { GFormat = "...."; }
      fill(0,0xB4,0); // Green
        text(GFormat,520,838);   // Data field
    }
  }
}

public void drawGraphFps() {
  if (fpsCnt < 100) {fpsCnt++;}
    // Adds the newest rate and subtracts the current average, so fpsSum / fpsCnt settles toward a
    // moving average over up to 100 draws; e.g. draws 50 ms apart settle at 20.
    fpsSum = fpsSum + (1000 / (t0 - t1)) - fps;
    fps = fpsSum / fpsCnt;
    fill(0f,0f,0f);
  textAlign(LEFT);
  text("Fps: " + str(fps),1200,838);
}
 
/**
 * Marks the active scaling buttons: auto at y 590, or the two manual buttons at 458 and 525.
 */
public void drawGraphRadButs() {
  stroke(0f,0f,0f);
  fill(0f, 0xDC, 0f);  // Green 220
  if (G_Auto == true) {
    circle(1339,590,10);
  }
  else {
    circle(1339,458,10);
    circle(1339,525,10);
  }
}

public void drawGraphTitle() {
  textAlign(LEFT);
  int zGY = 55;
  if (G_Plot0) {
    TR = 0;
    TG = 0;
    TB = 0;
    drawTxtField(GraphTitle0,GTCX0,zGY);
  }
  if (G_Plot1) {
    TR = 0xFF;
    TG = 0;
    TB = 0;
    drawTxtField(GraphTitle1,GTCX1,zGY);
  }
  if (G_Plot2) {
    TR = 0;
    TG = 0;
    TB = 0xFF;
    drawTxtField(GraphTitle2,GTCX2,zGY);
  }
  if (G_Plot3) {

    TR = 0;
    TG = 0xB4;     // Darker green 180 decimal
    TB = 0;
    drawTxtField(GraphTitle3,GTCX3,zGY);
  }
  TR = 0;
  TG = 0;
  TB = 0;
}
/**
 * Draws the four title frames with dark bottom and right edges and light top and left edges.
 */
public void drawGraphTitleBoxes() {
    stroke(96f,96f,96f);
    strokeWeight(4);
    line(420,76,1267,76);
    line(628,48,628,76);
    line(840,48,840,76);
    line(1051,48,1051,76);
    line(1267,48,1267,76);
    stroke(200f,200f,200f);
    line(420,48,1267,48);
    line(420,48,420,76);
    line(632,48,632,76);
    line(844,48,844,76);
    line(1055,48,1055,76);
    strokeWeight(1);
}

public void getGraphTitlePos() {
  GTCX0 = 424;
  GTCX1 = 636;
  GTCX2 = 848;
  GTCX3 = 1059;
}

  //  Data/Graph logic
public void GraphAuto() {
    if (G_Auto == true) {
      G_Auto = false;
      if (keySHIFT) { GAdj = false; }
      if (!GAdj) {            
          G_ScaleMax = GMax;
          G_ScaleMin = GMin;
      }
      GAdj = true;
    }
    else {
      G_Auto = true;
      GraphMinMax();
    }
    G_Draw = true;
}

/**
 * Auto mode: per-trace min and max over the visible window, combined over the traces in the latest
 * message and widened if flat. Manual mode: ±G_Scale, or adjusted limits when GAdj is set. Finally
 * it turns off traces absent from that message.
 */
public synchronized void GraphMinMax() {
  int G_Ps, G_Pp;  // Own indices: serialEvent runs this while drawGraph uses the shared ones.
  if (G_Auto) {
    if (GraphWidth != GraphDepth) {
      // Same window start as drawGraph, so the limits fit exactly what is drawn.
      G_Ps = GraphPnt - GraphWidth + 1 + G_PxOff;
      if (G_Ps > (GraphDepth - 1)) { G_Ps -= GraphDepth; }
        else { if(G_Ps < 0) { G_Ps = GraphDepth + G_Ps; } }
          GMax0 = GraphVal0[G_Ps];
          GMin0 = GraphVal0[G_Ps];
          GMax1 = GraphVal1[G_Ps];
          GMin1 = GraphVal1[G_Ps];
          GMax2 = GraphVal2[G_Ps];
          GMin2 = GraphVal2[G_Ps];
          GMax3 = GraphVal3[G_Ps];
          GMin3 = GraphVal3[G_Ps];
          G_Pp = 1; 
        while (G_Pp < GraphWidth) {
            GMax0 = max(GMax0,GraphVal0[G_Ps]);
            GMin0 = min(GMin0,GraphVal0[G_Ps]);
            GMax1 = max(GMax1,GraphVal1[G_Ps]);
            GMin1 = min(GMin1,GraphVal1[G_Ps]);
            GMax2 = max(GMax2,GraphVal2[G_Ps]);
            GMin2 = min(GMin2,GraphVal2[G_Ps]);
            GMax3 = max(GMax3,GraphVal3[G_Ps]);
            GMin3 = min(GMin3,GraphVal3[G_Ps]);
            G_Ps++;
              if (G_Ps >= GraphDepth) {G_Ps = 0;}
            G_Pp++;
        }
    }
    else {     // Full width, use the whole buffer.
    // Covers all GraphDepth slots, including those not written since the last clear, which hold 0.
    GMax0 = max(GraphVal0);
    GMin0 = min(GraphVal0);
      if (NumTraces > 1) {
      GMax1 = max(GraphVal1);
      GMin1 = min(GraphVal1);
    }
      if (NumTraces > 2) {
      GMax2 = max(GraphVal2);
      GMin2 = min(GraphVal2);
    }
      if (NumTraces > 3) {
      GMax3 = max(GraphVal3);
      GMin3 = min(GraphVal3);
    }
}
    if (NumTraces == 1) {
      GMax = GMax0;
      GMin = GMin0;
    }
      if (NumTraces >= 2) {
      GMax = max(GMax0,GMax1);
      GMin = min(GMin0,GMin1);
    }
      if (NumTraces >= 3) {
      GMax = max(GMax,GMax2);
      GMin = min(GMin,GMin2);
    }
      if (NumTraces >= 4) {
      GMax = max(GMax,GMax3);
      GMin = min(GMin,GMin3);
    }
      // E.g. every value 5 gives 5 to 5.1; every value 0 gives -0.1 to 0.1.
      if (GMax == GMin) {    // Equal limits - flat line 
        if (GMin == 0f) {
        GMin = -0.1f;
        GMax = 0.1f;
      }
      else {
        GMax += 0.1f;
      }
    }
  }
  else {
    if (GAdj == false) {
      GMax = G_Scale;
      GMin = -G_Scale;
    }
    else {
      GMax = G_ScaleMax;
      GMin = G_ScaleMin;
    }  
  }
  // E.g. a two-value message leaves only traces 0 and 1 able to show.
  if (NumTraces < 2) { G_Plot1 = false; }
  if (NumTraces < 3) { G_Plot2 = false; }
  if (NumTraces < 4) { G_Plot3 = false; }
}

/**
 * Steps the symmetric manual range down the 1, 2, 5 sequence, starting from the larger limit
 * magnitude when limits were adjusted; e.g. -3 to 7 starts at 7 and gives ±2. Below 1 it stays as
 * it is.
 */
public void GraphMinus() { 
    if (G_Auto == true) {
      G_Auto = false;
    }
    if (GAdj) {
      G_Scale = max(abs(GMin),abs(GMax));
      GAdj = false;
    }
    if (G_Scale >= 10000f) {G_Scale = 5000f;}
    else if (G_Scale >= 5000f) {G_Scale = 2000f;}
    else if (G_Scale >= 2000f) {G_Scale = 1000f;}
    else if (G_Scale >= 1000f) {G_Scale = 500f;}
    else if (G_Scale >= 500f) {G_Scale = 200f;}
    else if (G_Scale >= 200f) {G_Scale = 100f;}
    else if (G_Scale >= 100f) {G_Scale = 50f;}
    else if (G_Scale >= 50f) {G_Scale = 20f;}
    else if (G_Scale >= 20f) {G_Scale = 10f;}
    else if (G_Scale >= 10f) {G_Scale = 5f;}
    else if (G_Scale >= 5f) {G_Scale = 2f;}
    else if (G_Scale >= 2f) {G_Scale = 1f;}
    else if (G_Scale >= 1f) {G_Scale = 0.5f;}
    GMax = G_Scale;
    GMin = -G_Scale;
    G_ScaleMax = G_Scale;
    G_ScaleMin = -G_Scale;
    GAdj = true;
    G_Draw = true;  
}

/**
 * Steps the range up the same sequence; e.g. 7 becomes 20, and anything above 10000 stays as it
 * is.
 */
public void GraphPlus()
{
    if (G_Auto == true) {
      G_Auto = false;
    }
    if (GAdj) {
      G_Scale = max(abs(GMin),abs(GMax));
      GAdj = false;
    }
    if (G_Scale <= 0.5f) {G_Scale = 1f;}
    else if (G_Scale <= 1f) {G_Scale = 2f;}
    else if (G_Scale <= 2f) {G_Scale = 5f;}
    else if (G_Scale <= 5f) {G_Scale = 10f;}
    else if (G_Scale <= 10f) {G_Scale = 20f;}
    else if (G_Scale <= 20f) {G_Scale = 50f;}
    else if (G_Scale <= 50f) {G_Scale = 100f;}
    else if (G_Scale <= 100f) {G_Scale = 200f;}
    else if (G_Scale <= 200f) {G_Scale = 500f;}
    else if (G_Scale <= 500f) {G_Scale = 1000f;}
    else if (G_Scale <= 1000f) {G_Scale = 2000f;}
    else if (G_Scale <= 2000f) {G_Scale = 5000f;}
    else if (G_Scale <= 5000f) {G_Scale = 10000f;}
    GMax = G_Scale;
    GMin = -G_Scale;
    G_ScaleMax = G_Scale;
    G_ScaleMin = -G_Scale;
    GAdj = true;
    G_Draw = true;  
}

/**
 * Clears all four buffers and hides every trace until the first accepted sample turns on the ones
 * it contains.
 */
public void InitGraphDraw() {
  clearArrays();
  GraphPnt = 0;
  // Marks the buffer full, so drawing uses the window walk from the start.
  GraphRange = GraphDepth;
  G_Pause = false;
  G_Draw = false;
  G_First = true;
  G_Plot0 = false;
  G_Plot1 = false;
  G_Plot2 = false;
  G_Plot3 = false;
    // Discards the first matching pair after the reset.
    GraphSkip = true;
}

/**
 * Moves the top limit by a twentieth of the span, up on left click and down on right, never to or
 * below GMin; e.g. -10 to 10 with a left click gives 11.
 */
public void maxAdjust() {
  float zGinc = (GMax - GMin) / 20;       // Adjustments
  if (mB == LEFT) { 
    GMax += zGinc; 
  }
  else if (mB == RIGHT) { 
    GMax -= zGinc; 
  }
  if (GMax <= GMin) {GMax = GMin + zGinc;}
  G_ScaleMax = GMax;
  GAdj = true;
  G_Draw = true;
}

/**
 * Bottom-limit counterpart of maxAdjust, kept below GMax.
 */
public void minAdjust() {
  float zGinc = (GMax - GMin) / 20;
  if (mB == LEFT) { 
    GMin += zGinc; 
  }
  else if (mB == RIGHT) { 
    GMin -= zGinc; 
  }
  if (GMin >= GMax) {GMin = GMax - zGinc;}
  G_ScaleMin = GMin;
  GAdj = true;
  G_Draw = true;
}

public void SetGraphWidth() {
  // Width doubles on left and halves on right between 65 and 520 while the pixel step halves or
  // doubles, keeping the plot 1040 px wide; clicks past either end change nothing.
  if (mB == LEFT) {
    switch(GraphWidth) {
      case 65:  GraphWidth = 130;
          G_PxInc = 8;
          break;
      case 130: GraphWidth = 260;
          G_PxInc = 4;
          break;
      case 260: GraphWidth = 520;
          G_PxInc = 2;
          break;
      }
  }
  else {
    switch(GraphWidth) {
      case 130: GraphWidth = 65;
          G_PxInc = 16;
          break;
      case 260: GraphWidth = 130;
          G_PxInc = 8;
          break;
      case 520: GraphWidth = 260;
          G_PxInc = 4;
          break;
      }
  }
  if (G_Pause) {G_Draw = true;}
  else { 
    G_ON = true;
    G_Pause = false;
    G_Draw = true;
  }
}

/**
 * Cycles the source index through 0 to GPnnMax in both directions, then restarts the request
 * countdown so new data is requested and the buffers are reset.
 */
public void SetGPnn() {
  if (mB == LEFT) {
    GPnn++;
    if (GPnn > GPnnMax) { GPnn = 0; }
  }
  else {
    GPnn--;
    if (GPnn < 0) { GPnn = GPnnMax; }
  }
    G_ReqCnt = 9;
}

/**
 * Zeroes every slot of all four traces.
 */
public void clearArrays() {
  for (int zP = 0; zP < GraphDepth; zP++) {
    GraphVal0[zP] = 0;
    GraphVal1[zP] = 0;
    GraphVal2[zP] = 0;
    GraphVal3[zP] = 0;
  }
}

 public void clearCmdArray() {
  for (int zP = 0; zP < 200; zP++) {
    Cmd$[zP] = "";
  }
 }
 
/**
 * Does nothing unless a port is open.
 */
public void closeCOMPort() {
  if (comFlag > 0) { 
    usbPort.clear();
    usbPort.stop();
    comFlag = 0;
    msgCOM = "----";
    Link = false;
    drawFlag = 1;
    msgTx = "COM Closed";
      println(msgTx);
  }
}

 // Exit application
 @Override
 public void exit() {
  // Queues "XX.", writes the whole queue straight away without the 20 ms spacing, then waits 20 ms
  // before shutting down.
  usbPortWrite("XX.");   // Send end message to the connected device
  while (usbBuff.length() > 0) { usbPortOp(); }
  delay(20);
  super.exit();
 }
 
/**
 * Drops the last character when a ")" appears after the first one, then parses; e.g. "3)" gives 3,
 * and text that is not a number gives Processing's parseInt default of 0.
 */
public void Extract1Int(String zCmd$) {
  CmdIdx = zCmd$.indexOf(")");
  if (CmdIdx > 0) {
    zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);
  }
  Var0 = PApplet.parseInt(zCmd$);
}

/**
 * Needs two commas or OK stays false; e.g. "10,20,5)" gives 10, 20, 5.
 */
public void Extract3Int(String zCmd$) {
  OK = false;
  CmdIdx = zCmd$.indexOf(")");
  if (CmdIdx > 0) {
    zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);
  }
 CmdIdx = zCmd$.indexOf(",");
 if (CmdIdx < 0) {return;}
 Var0 = PApplet.parseInt(zCmd$.substring(0,CmdIdx));
 zCmd$ = zCmd$.substring(CmdIdx + 1);
 CmdIdx = zCmd$.indexOf(",");
 if (CmdIdx < 0) {return;}
 Var1 = PApplet.parseInt(zCmd$.substring(0,CmdIdx));
 zCmd$ = zCmd$.substring(CmdIdx + 1);
 Var2 = PApplet.parseInt(zCmd$);
 OK = true;
 }
 
/**
 * Four-value version of Extract3Int; e.g. "1,2,3,4)" gives 1, 2, 3, 4.
 */
public void Extract4Int(String zCmd$) {
  OK = false;
  CmdIdx = zCmd$.indexOf(")");
  if (CmdIdx > 0) {
    zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);
  }
 CmdIdx = zCmd$.indexOf(",");
 if (CmdIdx < 0) {return;}
 Var0 = PApplet.parseInt(zCmd$.substring(0,CmdIdx));
 zCmd$ = zCmd$.substring(CmdIdx + 1);
 CmdIdx = zCmd$.indexOf(",");
 if (CmdIdx < 0) {return;}
 Var1 = PApplet.parseInt(zCmd$.substring(0,CmdIdx));
 zCmd$ = zCmd$.substring(CmdIdx + 1);
 CmdIdx = zCmd$.indexOf(",");
 if (CmdIdx < 0) {return;}
 Var2 = PApplet.parseInt(zCmd$.substring(0,CmdIdx));
 zCmd$ = zCmd$.substring(CmdIdx + 1);
 Var3 = PApplet.parseInt(zCmd$);
 OK = true;
}
 
public void Extract2IntS(String zCmd$) {
  OK = false;
  CmdIdx = zCmd$.indexOf(")");
  if (CmdIdx > 0) {
    zCmd$ = zCmd$.substring(0, zCmd$.length() - 1);
  }
 CmdIdx = zCmd$.indexOf(",");
 if (CmdIdx < 0) {return;}
 Var0 = PApplet.parseInt(zCmd$.substring(0,CmdIdx));
 zCmd$ = zCmd$.substring(CmdIdx + 1);
 CmdIdx = zCmd$.indexOf(",");
 if (CmdIdx < 0) {return;}
 Var1 = PApplet.parseInt(zCmd$.substring(0,CmdIdx));
 zCmd$ = zCmd$.substring(CmdIdx + 1);
 Txt$ = zCmd$;
 OK = true;
}

/**
 * Closes any open port first, waits 100 ms, then opens the next listed port with bufferUntil(LF)
 * so serialEvent fires per line. Failure shows "-Error-" and an empty list "- NA -"; either way a
 * repaint is requested.
 */
public void getCOMPort() {
  if (comFlag > 0) {
    closeCOMPort();
    delay(100);
    }
      Link = false;
      msgTx = "Off";
      comListLength = Serial.list().length;
      if (comListLength > 0) {
          comPnt++;
          if (comPnt >= comListLength) { comPnt = 0; }
          comName = Serial.list()[comPnt];
          println(comName);
          try {
            // Serial Connect (COM Port)
            usbPort = new Serial(this, comName, 115200);
            usbPort.bufferUntil(LF);  // Serial Event cr upon LF
            comFlag = 1;
            msgCOM = comName;
            Link = true;
            msgTx = "USB Connected";
                println(msgTx);
          }
          catch (Exception e) {
            comFlag = 0;
            msgCOM = "-Error-";
          }
      }
      else { 
          comFlag = 0;
          msgCOM = "- NA -";
      }
      drawFlag = 1;
}
  
  /**
   * Graph-mode clicks. With manual scaling the limit labels adjust the limits; the title frames
   * change a trace's source; the button column at x 1288 to 1351 works the listed controls; the
   * column beside it turns all traces on (left) or off (right).
   */
  public void GraphPressed() {
  if (!G_Auto) {
    if (mX >= 150 && mX <= 208) {
      if (mY >= 76 && mY <= 90) {
          maxAdjust();
        return;
      }
      if (mY >= 812 && mY <= 830) {
          minAdjust();
         return;
      } 
    }
  }

  // Each title frame queues the trace's GS command and then a step of 1, or 5 with shift, up on
  // left click and down on right.
  if (mY >= 47 && mY <= 78) {
    if (mX >= 420 && mX <= 630) {
        IncScpP0();
      return;
    }
    if (mX >= 431 && mX <= 843) {
        IncScpP1();
      return;
    }
    if (mX >= 844 && mX <= 1054) {
        IncScpP2();
      return;
    }
    if (mX >= 1055 && mX <= 1268) {
        IncScpP3();
      return;
    }
  }
  // Buttons top to bottom: data/plot view, the four trace toggles, copy, range up, range down,
  // auto, points per screen, source index, pause.
  if (mX >= 1288 && mX <= 1351) {
    if (mY >= 80 && mY <= 114) {
        if (G_Mode == 0) { G_Mode = 1; }
        else { G_Mode = 0; }
      return;
    }
    if (mY >= 130 && mY <= 186) {
          G_Plot0 = !G_Plot0;
      G_Draw = true;
      return;
    }
    if (mY > 186 && mY <= 241) {
            G_Plot1 = !G_Plot1;
        G_Draw = true;
        return;
    }
    if (mY > 241 && mY <= 296) {
            G_Plot2 = !G_Plot2;
        G_Draw = true;
        return;
    }
    if (mY > 296 && mY <= 353) {
            G_Plot3 = !G_Plot3;
            G_Draw = true;
            return;
        }
    if (mY >= 370 && mY <= 433) {
        copyGraphData();
        return;
    }
    if (mY >= 447 && mY <= 511) {
            GraphPlus();
        return;
    }
    if (mY > 511 && mY <= 576) {
            GraphMinus();
        return;
    }
    if (mY > 576 && mY <= 639) {
            GraphAuto();
        return;
    }
    if (mY >= 666 && mY <= 692) {
        SetGraphWidth();
        return;
    }
    if (mY >= 719 && mY <= 746) {
        SetGPnn();
        G_First = true;
        return;
    }
    if (mY >= 755 && mY <= 819) {
      G_Pause = !G_Pause;
      G_PxOff = 0;
        return;
    }
  }
  if (mX >= 1350 && mX <= 1381) {
    if (mY >= 130 && mY <= 353) {
          if (mB == LEFT) {  // Left
              G_Plot0 = true;
            G_Plot1 = true;
            G_Plot2 = true;
            G_Plot3 = true;
            G_Draw = true;
            return;
        }
          if (mB == RIGHT) {    // Right
              G_Plot0 = false;
            G_Plot1 = false;
            G_Plot2 = false;
            G_Plot3 = false;
            G_Draw = true;
          }
                return;
      }  
  }
}

/**
 * With manual scaling on, calls maxAdjust or minAdjust for pointer positions inside its two areas.
 */
public void GraphRepeat() {
  if (!G_Auto) {
    if (mX >= 42 && mX <= 92) {
      if (mY >= 14 && mY <= 62) {
          maxAdjust();
        return;
      }
      if (mY >= 734 && mY <= 762) {
          minAdjust();
       return;
      } 
    }
  }
}
  
/**
 * Appends straight to usbBuff, then restarts the request countdown and lets the next sample choose
 * the visible traces; IncScpP1 to IncScpP3 differ only in the trace number after GS.
 */
public void IncScpP0() {
  usbBuff += "GS0.";
      if (mB == LEFT) {                      
        if (!keySHIFT) {
            usbBuff += "GI1.";
        }
        else {
            usbBuff += "GI5.";
        }
    }
      else {
        if (!keySHIFT) {
            usbBuff += "GD1.";
        }
        else {
            usbBuff += "GD5.";
        }
    }
    G_ReqCnt = 9;
    G_First = true;
}

public void IncScpP1() {
  usbBuff += "GS1.";
      if (mB == LEFT) {                      
        if (!keySHIFT) {
            usbBuff += "GI1.";
        }
        else {
            usbBuff += "GI5.";
        }
    }
      else {
        if (!keySHIFT) {
            usbBuff += "GD1.";
        }
        else {
            usbBuff += "GD5.";
        }
    }
    G_ReqCnt = 9;
    G_First = true;
}

public void IncScpP2() {
  usbBuff += "GS2.";
      if (mB == LEFT) {                      
        if (!keySHIFT) {
            usbBuff += "GI1.";
        }
        else {
            usbBuff += "GI5.";
        }
    }
      else {
        if (!keySHIFT) {
            usbBuff += "GD1.";
        }
        else {
            usbBuff += "GD5.";
        }
    }
    G_ReqCnt = 9;
    G_First = true;
}

public void IncScpP3() {
  usbBuff += "GS3.";
      if (mB == LEFT) {                      
        if (!keySHIFT) {
            usbBuff += "GI1.";
        }
        else {
            usbBuff += "GI5.";
        }
    }
      else {
        if (!keySHIFT) {
            usbBuff += "GD1.";
        }
        else {
            usbBuff += "GD5.";
        }
    }
    G_ReqCnt = 9;
    G_First = true;
}

  // Mapping
public int mapInt(int zX, int zin_min, int zin_max, int zout_min, int zout_max)
{
  return (zX - zin_min) * (zout_max - zout_min) / (zin_max - zin_min) + zout_min;
}

  // Graphics checks
public void setAlign(int zAl) {
  // Value 3 maps to 2; drawTxt centres any value other than 0 and 1.
  if (zAl == 3) { zAl = 2; }  // Centre
  TextAlign = zAl;
}

/**
 * E.g. 128 gives Bright 143, Bright_3 = 111 × 42 / 223 + 32 = 52 and Bright_6 = 111 × 5 / 223 + 32
 * = 34.
 */
public void setBrightness(int zB) {
  Bright = mapInt(zB, 0, 255, 32, 255);
  Bright_3 = mapInt(Bright, 32, 255, 32, 74);
  Bright_6 = mapInt(Bright, 32, 255, 32, 37);
}
 
/**
 * Clamps to 5..24, and every case sets FontSize to 11 times that value, e.g. 10 gives 110; drawTxt
 * also adds FontSize to its y position.
 */
public void setFont(int zFs) {
  zFs = constrain(zFs, 5, 24);
  switch(zFs) {
    case 5: FontSize = 55; break;
    case 6: FontSize = 66; break;
    case 7: FontSize = 77; break;
    case 8: FontSize = 88; break;
    case 9: FontSize = 99; break;
    case 10: FontSize = 110; break;
    case 11: FontSize = 121; break;
    case 12: FontSize = 132; break;
    case 13: FontSize = 143; break;
    case 14: FontSize = 154; break;
    case 15: FontSize = 165; break;
    case 16: FontSize = 176; break;
    case 17: FontSize = 187; break;
    case 18: FontSize = 198; break;
    case 19: FontSize = 209; break;
    case 20: FontSize = 220; break;
    case 21: FontSize = 231; break;
    case 22: FontSize = 242; break;
    case 23: FontSize = 253; break;
    case 24: FontSize = 264; break;
  }
  textSize(FontSize);
}

// USB COM Port write fns

public void usbPortOp() {    // Output buffer in chunks
  // Writes the whole queue when it fits in one chunk, otherwise the first usbChunk characters,
  // keeping the rest for later passes.
  usbLen = usbBuff.length();
  if (usbLen < 1) { return; }
  if (usbLen <= usbChunk) {
    usbPort.write(usbBuff);
    usbBuff = "";
    usbLen = 0;
  }
  else {
    usbPort.write(usbBuff.substring(0,usbChunk));
    usbBuff = usbBuff.substring(usbChunk, usbBuff.length());
    usbLen = usbBuff.length();
  }
}

public void usbPortWrite(String zmsg) {
  // With no port open, the message and anything already queued are dropped.
  if (comFlag > 0) { usbBuff += zmsg; }
    else { usbBuff = ""; }
}

  public void Help_Message() {
  if (HelpOff > 0) { return; }    // Fudge delay timer from serial event.
  // Help text does not change while a button is held.
  if (mDwn > 0) { return; }
  // "-" stays when the pointer is over no known area.
  Help$ = "-";

    // Mode 1 graph
    if (Mode == 1) {
        if (mX >= 1428 && mX <= 1534 && mY >= 20 && mY <= 62) {
          Help$ = "Switch to Display Monitor mode";
          }
        if (GPnn == 0 && mX >= 420 && mX <= 1268 && mY >= 47 && mY <= 78) {
            Help$ = "Click left/right to select trace source";
          }
        if (mX >= 1287 && mX <= 1350) {
            if (mY >= 80 && mY <= 115) {
                Help$ = "Toggle Data/Plot modes";
                }
            else if (mY >= 131 && mY <= 185) {
                Help$ = "Toggle Black trace ON/OFF";
                }
            else if (mY > 185 && mY <= 241) {
                Help$ = "Toggle Red trace ON/OFF";
                }
            else if (mY > 241 && mY <= 295) {
                Help$ = "Toggle Blue trace ON/OFF";
                }
            else if (mY > 295 && mY <= 352) {
                Help$ = "Toggle Green trace ON/OFF";
            }
            else if (mY >= 369 && mY <= 433) {
                Help$ = "Copy data to clipboard";
            }
            else if (mY >= 447 && mY <= 512) {
                Help$ = "Increase trace manual range";
                }
            else if (mY > 512 && mY <= 575) {
                    Help$ = "Decrease trace manual range";
            }
            else if (mY > 575 && mY <= 639) {
                Help$ = "Set trace scaling to automatic";
            }
                else if (mY >= 666 && mY <= 692) {
                    Help$ = "Click left/right to change points range";
                }
            else if (mY >= 719 && mY <= 746) {
                    Help$ = "Click left/right to change requested data";
            }
            else if (mY >= 755 && mY <= 820) {
                Help$ = "Toggle Pause/Play modes";
            }
          }
          else if (mX >= 1351 && mX <= 1382) {
            if (mY >= 130 && mY <= 353) {
                Help$ = "Toggle All Traces ON/OFF";
            }
          }
    }
      else if (mX >= 1428 && mX <= 1534 && mY >= 20 && mY <= 62) {
        Help$ = "Switch to Oscilloscope mode";
      }

    if (mX >= 20 && mX <= 92 && mY >= 846 && mY <= 918) {
        Help$ = "Processing App:  https://processing.org/";
      }
  
  if (mY >= 857 && mY <= 905) {
    if (mX >= 402 && mX <= 982) {
        Help$ = "Released: " + Released$;
      }
      if (mX >= 190 && mX <= 328) {
        if (comFlag < 1) {
            Help$ = "COM port disconnected";
          }
        else {
            Help$ = "USB COM port";
          }
      }
    if (mX >= 1054 && mX <= 1282) {
        Help$ = "Tx field  -  click L/R to adjust fps";
      }
      if (mX >= 1297 && mX <= 1329) {
        Help$ = "Toggle ~";
      }
    if (mX >= 1338 && mX <= 1369) {
        Help$ = "Toggle display lock";
          if (DispLock) {
            Help$ += " - Locked";
          }
        else Help$ += " - Unlocked";
      }
    if (mX >= 1382 && mX <= 1546) {
        Help$ = "Author: Demo Author";
      }
  }
  // Requests a repaint only when the text changed and Link is off; with Link on, the new text
  // shows at the next repaint from another source.
  if (!Help$.equals(HelpLast$)) {
        if (!Link) {
            if (Mode == 0) {
                drawFlag = 1;
            }
            else {
                G_Draw = true;
            } 
        }
  }
  HelpLast$ = Help$;
}

public void settings() {
  // Must match winW and winH and the size of the background images.
  size(1580, 940);
}

public static void main(String[] passedArgs) {
  // Starts the sketch by class name and passes any command-line arguments after it.
  String[] appletArgs = {"Proc_MonitorPlus"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

}
