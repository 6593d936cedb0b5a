/*
 * Makes MicroEmulator's MIDP classes usable in headless tests. It implements EmulatorContext with
 * a display component that shows no window and with J2SE display, input and font parts. start
 * installs it once as the emulator's device, which Image, Graphics and the game's canvas need.
 * call runs private static GameCanvas methods, so tests can drive one part of the game directly.
 */
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: MicroEmulator's MIDP implementation as the phone, without a window.
final class Phone implements EmulatorContext {

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    static void start() throws Exception {
        // The device is created only when none is set yet. Several test classes calling start
        // therefore share the first one. Headless mode is set before that, so AWT needs no screen.
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            DeviceFactory.setDevice(DeviceImpl.create(new Phone(), Phone.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
    }

    // Runs a GameCanvas member by name, for the tests that drive one part of the game.
    static Object call(String name, Object... args) throws Exception {
        // Picks the first declared method with this name and argument count, so overloads with the
        // same count are not told apart. The receiver is null, so only static methods can be
        // called.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper, so a test sees the exception the game itself
                    // threw.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources come from the test classpath.
        return Phone.class.getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        // Returns false for every URL, and nothing is opened.
        return false;
    }
}
