// Stand-in for the Processing serial library (processing.serial.Serial), which no registry serves.
// Only the members that Proc_MonitorPlus calls; jssc does the real serial work.
package processing.serial;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import processing.core.PApplet;

/**
 * Opens a port through jssc, buffers received bytes and reflectively calls the sketch's
 * serialEvent when the bufferUntil byte arrives.
 */
public class Serial {
  PApplet parent;
  SerialPort port;
  StringBuilder buffer = new StringBuilder();   // Received bytes as characters 0-255, not yet read.
  int until = -1;
  Method serialEvent;

  public static String[] list() {
    return SerialPortList.getPortNames();
  }

  public Serial(PApplet parent, String portName, int baudRate) throws SerialPortException {
    this.parent = parent;
    port = new SerialPort(portName);
    port.openPort();
    port.setParams(baudRate, 8, 1, 0);   // 8N1
    port.addEventListener(event -> received(), SerialPort.MASK_RXCHAR);
  }

  void received() {
    try {
      byte[] bytes = port.readBytes();
      if (bytes == null) { return; }
      for (byte b : bytes) {
        synchronized (buffer) { buffer.append((char) (b & 0xFF)); }
        if ((b & 0xFF) == until && serialEvent != null) { event(); }
      }
    }
    catch (SerialPortException e) {
      e.printStackTrace();
    }
  }

  void event() {   // an error in one serialEvent doesn't lose the bytes after it
    try {
      serialEvent.invoke(parent, this);
    }
    catch (Exception e) {
      // Unlike Processing, which disables serialEvent after it throws, this stub keeps calling it.
      e.printStackTrace();
    }
  }

  public void bufferUntil(int inByte) {
    until = inByte;
    try {
      serialEvent = parent.getClass().getMethod("serialEvent", Serial.class);
    }
    catch (NoSuchMethodException e) {
      serialEvent = null;
    }
  }

  public String readStringUntil(int inByte) {
    synchronized (buffer) {
      int end = buffer.indexOf(String.valueOf((char) inByte));
      if (end < 0) { return null; }
      String text = buffer.substring(0, end + 1);
      buffer.delete(0, end + 1);
      return text;
    }
  }

  public void write(String text) {
    try {
      port.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }
    catch (SerialPortException e) {
      throw new RuntimeException(e);
    }
  }

  public void clear() {
    synchronized (buffer) { buffer.setLength(0); }
  }

  public void stop() {
    try {
      port.closePort();
    }
    catch (SerialPortException e) {
      throw new RuntimeException(e);
    }
  }
}
