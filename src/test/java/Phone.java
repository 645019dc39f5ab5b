import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets MicroEmulator's device up once, so lcdui classes work in JUnit without a window, and
 * makes paused games the tests step tick by tick.
 */
public class Phone {

   /**
    * The jar's manifest attributes as the emulator would hand them to the MIDlet.
    */
   static Hashtable properties = new Hashtable();
   static boolean ready;

   static synchronized void setUp() {
      if(ready) {
         return;
      }

      final DisplayComponent component = new NoUiDisplayComponent();
      final InputMethod input = new J2SEInputMethod();
      final FontManager fonts = new J2SEFontManager();
      EmulatorContext context = new EmulatorContext() {
         DeviceDisplay display = new J2SEDeviceDisplay(this);
         public DisplayComponent getDisplayComponent() { return component; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return this.display; }
         public FontManager getDeviceFontManager() { return fonts; }
         public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
         public boolean platformRequest(String url) { return false; }
      };
      J2SEDevice device = new J2SEDevice();
      DeviceFactory.setDevice(device);
      device.init(context);
      MIDletBridge.setMicroEmulator(new MicroEmulator() {
         public RecordStoreManager getRecordStoreManager() { return null; }
         public Launcher getLauncher() { return null; }
         public String getAppProperty(String key) { return (String)properties.get(key); }
         public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
         public void notifyDestroyed(MIDletContext context) { }
         public void destroyMIDletContext(MIDletContext context) { }
         public int checkPermission(String permission) { return 1; }
         public boolean platformRequest(String url) { return false; }
      });
      // As the emulator's MIDlet threads do, threads the game starts carry its MIDlet, which
      // Image.createImage needs to find resources.
      try {
         java.lang.reflect.Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
         contexts.setAccessible(true);
         contexts.set(null, new InheritableThreadLocal());
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }

      properties.put("MIDlet-Name", GameCanvas.APP_NAME);
      properties.put("MIDlet-Vendor", GameCanvas.APP_VENDOR);
      ready = true;
   }

   /**
    * A new game whose loop is paused, so the test runs its ticks.
    */
   static GameCanvas newGame() {
      setUp();
      GameCanvas game = new GameCanvas(new Midlet());
      game.pause();
      sleep(150);
      return game;
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   static void ticks(GameCanvas game, int n) {
      for(int i = 0; i < n; ++i) {
         game.tick();
      }
   }

   /**
    * Presses a game action key (or a key code when it is no action) and runs one tick.
    */
   static void press(GameCanvas game, int action) {
      game.keyPressed(action > 0 && action <= Canvas.FIRE ? game.getKeyCode(action) : action);
      game.tick();
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   /**
    * Ticks until the talk's text is typed out or its page is full.
    */
   static void typeOut(GameCanvas game) {
      int i = 0;
      do {
         game.tick();
      } while(++i < 200 && game.npcManager.talkState[1] == -1);
   }
}
