/* A replacement for the procontroll gamepad library: one gamepad, read from a Linux joystick
 * device file by a daemon thread. Each record is 8 bytes, little-endian: u32 time in ms,
 * s16 value, u8 type, u8 number. Type 0x01 is a button (value 1 pressed), 0x02 an axis,
 * and 0x80 marks the records that report the initial state. */
package procontroll;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControllDevice {

  private static final int BUTTON = 0x01;
  private static final int PRESS = 0;

  private record Plug(Object target, Method method, int eventType, int button) {}

  private final List<Plug> plugs = new CopyOnWriteArrayList<>();

  ControllDevice(File file) {
    Thread reader = new Thread(() -> read(file), "procontroll " + file.getName());
    reader.setDaemon(true);
    reader.start();
  }

  /** From now on, each press of the button calls target's public no-argument method. */
  public void plug(Object target, String methodName, int eventType, int button) {
    try {
      Method method = target.getClass().getMethod(methodName);
      plugs.add(new Plug(target, method, eventType, button));
    }
    catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  private void read(File file) {
    byte[] record = new byte[8];
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      while (true) {
        in.readFully(record);
        int value = (short) ((record[4] & 0xff) | (record[5] << 8));
        if (record[6] == BUTTON && value == 1) {
          pressed(record[7] & 0xff);
        }
      }
    }
    catch (IOException e) {
      // end of file, or the device is gone
    }
  }

  private void pressed(int button) {
    for (Plug plug : plugs) {
      if (plug.eventType == PRESS && plug.button == button) {
        try {
          plug.method.invoke(plug.target);
        }
        catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
