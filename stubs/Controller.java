// Stand-in for the robot controller (a device): a small program at the controller's end of a
// virtual serial port (see controller.sh). It prints each message it receives and answers
// from what it receives and its own state, with the protocol of Proc_MonitorPlus.
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Controller {
  OutputStream out;
  int touchX = -1, touchY = -1;   // Last touch on the 128 x 64 display, -1 = none
  boolean pressed, shift;
  int fps = 10;
  int lock = 0;
  int page = 0, lastPage = 3;
  int count = 0;
  int trace = 0;
  int[] size = {10, 10, 10, 10};

  public static void main(String[] args) {
    Controller controller = new Controller();
    try {
      controller.out = new FileOutputStream(args[0]);
      controller.run(new FileInputStream(args[0]));
    }
    catch (IOException e) {
      System.out.println("Controller: port closed");
    }
  }

  void run(InputStream in) throws IOException {
    StringBuilder msg = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0) {
      msg.append((char) c);
      if (msg.toString().equals("~") || c == '.') {
        System.out.println(msg);
        answer(msg.toString());
        msg.setLength(0);
      }
    }
  }

  void send(String line) throws IOException {
    out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
  }

  void answer(String msg) throws IOException {
    String arg = msg.length() > 2 ? msg.substring(2, msg.length() - 1) : "";
    if (msg.equals("~")) { frame(); }
    else if (msg.equals("DS.")) { shift = true; }
    else if (msg.equals("DM-.")) {
      pressed = false;
      send("$Released at " + touchX + "," + touchY);
      frame();   // a display that redraws on each touch
    }
    else if (msg.startsWith("DM")) {
      long n = Long.parseLong(arg);
      String button = "left";
      if (n >= 10000) { n = n / 10000 - 1; button = "right"; }
      touchX = (int) (n / 100) * 127 / 99;
      touchY = (int) (n % 100) * 63 / 99;
      pressed = true;
      send("$Touch " + button + (shift ? " shift" : "") + " at " + touchX + "," + touchY);
      shift = false;
      frame();
    }
    else if (msg.startsWith("DD")) { fps += Integer.parseInt(arg); }
    else if (msg.startsWith("DL")) { lock = Integer.parseInt(arg); }
    else if (msg.startsWith("GP")) {
      page = Integer.parseInt(arg);
      String titles = "#Sine " + size[0];
      if (page < 3) { titles += ",Cosine " + size[1]; }
      if (page < 2) { titles += ",Triangle " + size[2]; }
      if (page < 1) { titles += ",Square " + size[3]; }
      send(titles);
      send("GM" + lastPage);
      send("GP" + page);
    }
    else if (msg.equals("G.")) { sample(); }
    else if (msg.startsWith("GS")) { trace = Integer.parseInt(arg); }
    else if (msg.startsWith("GI")) { size[trace] += Integer.parseInt(arg); }
    else if (msg.startsWith("GD")) { size[trace] -= Integer.parseInt(arg); }
  }

  void frame() throws IOException {
    send("~Clr");
    send("~SetLux(255)");
    send("~SetCol(1)");
    send("~LinWdh(1)");
    send("~DrwRec(0,0,128,64)");
    send("~SetFnt(8)");
    send("~SetAlg(2)");
    send("~DrwStr(64,2,Controller stand-in)");
    send("~SetAlg(0)");
    send("~DrwStr(3,52,Fps " + fps + ")");
    send("~SetAlg(1)");
    send("~DrwStr(124,52,Lock " + lock + ")");
    if (touchX >= 0) {
      send("~SetCol(4)");
      send("~DrwLin(0," + touchY + ",127," + touchY + ")");
      send("~DrwCle(" + touchX + "," + touchY + ",4)");
      if (pressed) { send("~DrwBar(" + (touchX - 2) + "," + (touchY - 2) + ",5,5)"); }
    }
    send("~Disp");
  }

  void sample() throws IOException {
    count++;
    double phase = count * Math.PI / 50;
    String line = "" + Math.round(size[0] * Math.sin(phase) * 1000) / 1000.0;
    if (page < 3) { line += "," + Math.round(size[1] * Math.cos(phase) * 1000) / 1000.0; }
    if (page < 2) { line += "," + size[2] * (Math.abs(count % 100 - 50) - 25) / 25.0; }
    if (page < 1) { line += "," + (count % 100 < 50 ? size[3] : -size[3]); }
    send(line);
    send(line);
  }
}
