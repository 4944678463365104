/* A replacement for the procontroll gamepad library: it finds the gamepads as the Linux
 * joystick device files js* in /dev/input, or in the folder that the system property
 * procontroll.devices names. */
package procontroll;

import java.io.File;
import java.util.Arrays;

import processing.core.PApplet;

public class ControllIO {

  private static ControllIO instance;

  private final ControllDevice[] devices;

  private ControllIO() {
    File folder = new File(System.getProperty("procontroll.devices", "/dev/input"));
    File[] files = folder.listFiles((dir, name) -> name.startsWith("js"));
    if (files == null) {
      files = new File[0];
    }
    Arrays.sort(files);
    devices = new ControllDevice[files.length];
    for (int i = 0; i < files.length; i++) {
      devices[i] = new ControllDevice(files[i]);
    }
  }

  public static synchronized ControllIO getInstance(PApplet applet) {
    if (instance == null) {
      instance = new ControllIO();
    }
    return instance;
  }

  public int getNumberOfDevices() {
    return devices.length;
  }

  public ControllDevice getDevice(int index) {
    return devices[index];
  }
}
