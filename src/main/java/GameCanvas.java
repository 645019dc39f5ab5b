import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen, its loop and the world state. The canvas made with a mode is the start-up
 * screen of the first start; the one made from the Midlet alone is the game.
 */
public class GameCanvas extends Canvas implements Runnable {

   /**
    * The name and vendor this game is built with; the manifest carries the same pair.
    */
   static final String APP_NAME = "Village";
   static final String APP_VENDOR = "Village Team";
   /**
    * Hash of the running jar's name and vendor, recorded by the start-up canvas; -1 until it ran.
    */
   static int appHash = -1;
   /**
    * Ticks in an hour of play; the loop runs about 12 ticks a second.
    */
   static final int HOUR_TICKS = 100;
   static final int START_MAP = 1;
   static final int START_X = 10;
   static final int START_Y = 10;
   /**
    * The player's house and the bed tile an exhausted player wakes on.
    */
   static final int HOME_MAP = 60;
   static final int HOME_X = 10;
   static final int HOME_Y = 10;
   static final int START_GOLD = 500;
   // Tile steps for directions 0 up, 1 down, 2 right, 3 left.
   static final int[] DX = new int[]{0, 0, 1, -1};
   static final int[] DY = new int[]{-1, 1, 0, 0};

   Midlet midlet;
   NpcManager npcManager;
   boolean startUp;
   volatile boolean paused;
   Random random = new Random();
   Image screen;

   int state;
   int previousScreen = 5;
   int subState;
   int pendingKey = -999;
   int pendingMessage = -1;
   byte stage;
   boolean needsRedraw;
   boolean cutsceneActive;
   boolean isSoundOn;
   boolean soundEnabled = true;
   boolean clearScreen;
   boolean menuEnabled;
   int soundId = -1;
   byte[] flags;
   int[] progress = new int[1];
   int chosenIndex;
   int bonusLevel;

   byte hour;
   byte frameTick;
   int lastHour;
   int[] dayState = new int[1];
   /**
    * [0] year, [1] season 0..3, [2] date 1..30, [4] the stock contest A spends.
    */
   int[] playerStats = new int[5];
   String statusText = "";
   Image timeImage;
   int taskCount;

   int cursorX;
   int cursorY;
   int playerFacing;
   int facing;
   int expBonus;
   int frameCount;
   int selectedIndex = -1;
   int selectionStep;
   int[] selectionCursor = new int[2];
   /**
    * The id of the map shown, and of the map the player stands on, which script P's map -1 goes
    * back to.
    */
   int currentMap;
   int playerMap;
   int originX;
   int originY;
   int scrollX;
   int scrollY;
   int tileSize = 16;
   int viewWidth;
   int viewHeight;
   int optionCount;
   int mapWidth;
   int mapHeight;
   Image mapBuffer;
   /**
    * Per tile of the current map: the tile image, and [0] the object on it (-1 none).
    */
   int[][] mapTiles;
   int[][][] mapObjects;
   Image tileSheet;
   Image objectSheet;
   Image playerImage;

   int queuedChoices;
   String playerName;
   String cardName;
   String caption;
   int captionTicks;
   int textOffset;
   Image talkOverlay;
   /**
    * [2] the entity the badge [3] is drawn over.
    */
   int[] badgeIndex = new int[]{-1, 0, -1, 0};
   /**
    * The fade: [0] 0 while it runs, [1] 0 to dark or 1 back, [2] progress, [3] 1 while dark.
    */
   byte[] fadeState = new byte[]{-1, 0, 0, 0};
   int fadeTicks;
   int menuIndex;
   int cursorIndex;
   String popupText;
   int popupType;
   int popupTicks;

   /**
    * [0] gold, [2] contest wins.
    */
   int[] playerCounters = new int[6];
   /**
    * The bag: {item id (-1 empty), count} per slot.
    */
   byte[][] bagItems = new byte[72][2];
   /**
    * The seeds, laid out as the bag.
    */
   byte[][] seedSlots = new byte[8][2];
   /**
    * [8] bag level.
    */
   byte[] skillLevels = new byte[10];
   byte[] ownedCards = new byte[100];
   byte[] pets = new byte[15];
   int petCount;
   int lastCard;
   /**
    * Farm plots: {crop (-1 empty), growth}.
    */
   byte[][] farmPlots = new byte[8][2];

   int[] counters;
   int[] gauges = new int[2];
   int[] talkedToday = new int[2];
   int[] lootTable = new int[3];
   int[][][] partyData = new int[1][2][2];
   int[][] slotStates = new int[3][3];
   int farmCount;
   int farmProgress;

   Image[] imgHud;
   Image[] imgMarkers;
   Image[] badgeImages;
   Image[] endImages;
   Image[] chImages;
   Image[] iconSheets;

   /**
    * The start-up screen of the first start: records the running jar's name and vendor for the
    * integrity check, then its thread hands over to the game.
    */
   public GameCanvas(Midlet midlet, int mode) {
      this.midlet = midlet;
      this.startUp = true;
      appHash = hashOf(midlet.getAppProperty("MIDlet-Name") + midlet.getAppProperty("MIDlet-Vendor"));
      Display.getDisplay(midlet).setCurrent(this);
   }

   /**
    * The game: a new game on the start map, with its own loop thread.
    */
   public GameCanvas(Midlet midlet) {
      this.midlet = midlet;
      this.viewWidth = this.getWidth();
      this.viewHeight = this.getHeight();
      this.screen = Image.createImage(this.viewWidth, this.viewHeight);
      this.mapBuffer = Image.createImage(this.viewWidth, this.viewHeight);
      this.npcManager = new NpcManager(this);
      this.tileSheet = loadImage("/Image/Map/Tile.png");
      this.objectSheet = loadImage("/Image/Map/Object.png");
      this.playerImage = loadImage("/Image/Player.png");
      this.imgHud = loadImages("/Image/UI/Hud");
      this.imgMarkers = loadImages("/Image/UI/Marker");
      this.badgeImages = loadImages("/Image/UI/Badge");
      this.chImages = loadImages("/Image/UI/Ch");
      this.iconSheets = loadImages("/Image/UI/Icon");

      this.hour = 6;
      this.lastHour = this.hour;
      this.playerStats[2] = 1;
      this.playerCounters[0] = START_GOLD;
      this.gauges[0] = this.gauges[1] = 5000;
      for(int i = 0; i < this.bagItems.length; ++i) {
         this.bagItems[i][0] = -1;
      }

      for(int i = 0; i < this.seedSlots.length; ++i) {
         this.seedSlots[i][0] = -1;
      }

      this.resetFarm(0, 0);
      this.flags = new byte[100];
      this.playerName = "Player";
      // loadEntity reads hour and progress, so both are set first.
      this.npcManager.initEntities();
      this.cursorX = START_X;
      this.cursorY = START_Y;
      this.playerFacing = 1;
      this.setLocation(START_MAP);
      this.playerMap = this.currentMap;
      this.centerView(START_X, START_Y);
      this.setTimeImage(this.hour / 6);
      this.refreshStatus();
      this.state = 5;
      this.startThread();
   }

   static int hashOf(String text) {
      return text.hashCode() & 0x7fffffff;
   }

   /**
    * True when the running jar's name or vendor differs from the built ones.
    */
   static boolean verifyHash13() {
      return appHash >= 0 && appHash % 13 != hashOf(APP_NAME + APP_VENDOR) % 13;
   }

   static boolean verifyHash17() {
      return appHash >= 0 && appHash % 17 != hashOf(APP_NAME + APP_VENDOR) % 17;
   }

   public void startThread() {
      new Thread(this).start();
   }

   public void run() {
      if(this.startUp) {
         this.repaint();
         try {
            Thread.sleep(1500);
         } catch (InterruptedException e) {
         }

         this.midlet.refreshScreen();
         return;
      }

      while(true) {
         long start = System.currentTimeMillis();
         if(!this.paused) {
            this.tick();
            this.repaint();
         }

         long rest = 83 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 10 ? rest : 10);
         } catch (InterruptedException e) {
         }
      }
   }

   public void pause() {
      this.paused = true;
   }

   protected void showNotify() {
      // The start-up screen has no game to resume.
      if(!this.startUp) {
         this.midlet.resume();
         this.midlet.reset();
         this.paused = false;
      }
   }

   protected void paint(Graphics g) {
      if(this.startUp) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(16777215);
         g.drawString(APP_NAME, this.getWidth() / 2, this.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.drawImage(this.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   protected void keyPressed(int keyCode) {
      int action = 0;
      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      this.pendingKey = action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE ? action : keyCode;
   }

   /**
    * One step of the game: the current state handles the pending key, then the screen is drawn
    * into the off-screen image, so drawEntities(g, 1) runs exactly once a tick.
    */
   public void tick() {
      int key = this.pendingKey;
      // onTalkKey clears the key itself in state 6.
      if(this.state != 6) {
         this.pendingKey = -999;
      }

      switch(this.state) {
      case 5:
         if(++this.frameTick >= HOUR_TICKS) {
            this.frameTick = 0;
            this.hour = (byte)((this.hour + 1) % 24);
         }

         if(this.hour != this.lastHour) {
            this.updateTime(this.hour, this.hour == 0);
         }

         if(key == UP) {
            this.moveCursor(0);
         } else if(key == DOWN) {
            this.moveCursor(1);
         } else if(key == RIGHT) {
            this.moveCursor(2);
         } else if(key == LEFT) {
            this.moveCursor(3);
         } else if(key == FIRE || key == KEY_NUM5) {
            this.playerMove();
         } else if(this.npcManager.nextFlag == 1) {
            this.npcManager.runTalkScript();
         } else if(this.pendingMessage >= 0) {
            int msg = this.pendingMessage;
            this.pendingMessage = -1;
            this.enterMessageScreen(0, msg, "");
         }

         // The race: the two runners close in on their goals a step a tick.
         if(this.counters != null && this.counters.length == 5) {
            if(this.counters[0] < this.counters[3]) {
               ++this.counters[0];
            }

            if(this.counters[2] < this.counters[4]) {
               ++this.counters[2];
            }
         }
         break;
      case 6:
         if(key != -999) {
            this.npcManager.onTalkKey(key);
         }
         break;
      case 7:
         // Never past the script's end, where runScriptCommand would read beyond the text.
         if(this.npcManager.waitTicks > 0 || this.npcManager.scriptCode != null && this.npcManager.scriptPos < this.npcManager.scriptCode.length()) {
            this.npcManager.updateTalk();
         } else {
            this.state = 5;
         }
         break;
      case 8:
         if(++this.captionTicks >= 24 || key != -999) {
            this.state = 7;
            this.npcManager.advanceScript();
         }
         break;
      case 9:
         if(this.queuedChoices > 0) {
            --this.queuedChoices;
         } else if(key != -999) {
            this.state = this.previousScreen;
            if(this.npcManager.pendingGoto >= 0) {
               this.runFollowUp(this.npcManager.pendingGoto, 0, 0);
            } else if(this.npcManager.pendingCallback >= 0) {
               this.runFollowUp(this.npcManager.pendingCallback, 0, 1);
            }
         }
         break;
      case 11:
         // UP and DOWN stop at the ends; only other keys close the list.
         if(key == UP) {
            if(this.menuIndex > 0) {
               --this.menuIndex;
            }
         } else if(key == DOWN) {
            if(this.sellSlot(this.menuIndex + 1) >= 0) {
               ++this.menuIndex;
            }
         } else if(key == FIRE || key == KEY_NUM5) {
            int id = this.bagItems[this.sellSlot(this.menuIndex)][0];
            this.findItem(id, 0, true);
            this.playerCounters[0] += this.itemPrice(id);
            // The last unit of the last line sold closes the list.
            if(this.sellSlot(this.menuIndex) < 0 && --this.menuIndex < 0) {
               this.state = 5;
            }
         } else if(key != -999) {
            this.state = 5;
         }
         break;
      case 12:
         if(key != -999) {
            this.endImages = null;
            this.state = 5;
         }
         break;
      case 13:
         // Rest: the screen darkens, then the next date starts at 6:00.
         if(++this.dayState[0] >= 12) {
            this.dayState[0] = 0;
            this.hour = 6;
            this.frameTick = 0;
            this.updateTime(this.hour, true);
            this.state = 5;
         }
      }

      if(this.fadeState[0] == 0) {
         this.fadeTicks = 8 - ++this.fadeState[2];
         if(this.fadeTicks <= 0) {
            this.fadeTicks = 0;
            this.fadeState[0] = -1;
            this.fadeState[3] = (byte)(this.fadeState[1] == 0 ? 1 : 0);
         }
      }

      if(this.popupTicks > 0) {
         --this.popupTicks;
      }

      this.prepareScene();
      if(this.needsRedraw) {
         this.rebuildScene();
      }

      this.refreshStatus();
      this.render(this.screen.getGraphics());
   }

   /**
    * FIRE on the map: the player's move in a running contest, else talking to whoever is in
    * front.
    */
   void playerMove() {
      if(this.flags[26] == 4) {
         this.counters[10] = 1;
      } else if(this.flags[28] == 4) {
         // Lane 1 is the player's: a hit once it has been idle 5 ticks, a miss before.
         if(this.counters[4] == 0) {
            this.counters[4] = this.counters[13] = this.counters[10] >= 5 ? 1 : 2;
            this.counters[10] = 0;
         }
      } else if(this.counters != null && this.counters.length == 5) {
         this.counters[1] += 10;
      } else {
         this.interact();
      }
   }

   /**
    * Loads the pictures of a scene that draws them, and deals contest C's dishes and scores.
    */
   void prepareScene() {
      if(this.endImages == null) {
         int flag = this.flags[26] >= 3 ? 26 : this.flags[28] >= 3 ? 28 : this.flags[29] >= 2 ? 29 : this.flags[15] >= 3 ? 15 : -1;
         if(flag >= 0) {
            this.endImages = loadImages("/Image/UI/End" + flag + "/");
         }
      }

      if(this.flags[29] >= 3 && this.counters == null) {
         this.counters = new int[9];
         int icons = this.iconSheets[0].getWidth() / this.tileSize * (this.iconSheets[0].getHeight() / this.tileSize);
         for(int j = 0; j < 3; ++j) {
            this.counters[j << 1] = this.randomInt(icons);
            this.counters[6 + j] = this.randomInt(2000);
         }
      }
   }

   void render(Graphics g) {
      g.setFont(Font.getDefaultFont());
      if(this.state == 11) {
         g.setColor(0);
         g.fillRect(0, 0, this.viewWidth, this.viewHeight);
         g.setColor(16777215);
         g.drawString(this.playerCounters[0] + "G", this.viewWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
         // Nine lines show, scrolled to keep the chosen one in view.
         int top = this.menuIndex > 8 ? this.menuIndex - 8 : 0;
         for(int i = top; i < top + 9 && this.sellSlot(i) >= 0; ++i) {
            byte[] slot = this.bagItems[this.sellSlot(i)];
            g.setColor(i == this.menuIndex ? 16776960 : 16777215);
            g.drawString(this.itemName(slot[0]) + " x" + slot[1] + "  " + this.itemPrice(slot[0]) + "G", 4, 18 + (i - top) * 16, Graphics.TOP | Graphics.LEFT);
         }
      } else if(this.state == 12) {
         g.setColor(16777215);
         g.fillRect(0, 0, this.viewWidth, this.viewHeight);
         if(this.endImages != null && this.endImages[0] != null) {
            g.drawImage(this.endImages[0], this.viewWidth / 2, this.viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         }

         g.setColor(0);
         g.drawString("" + this.npcManager.getAffectionScore(), this.viewWidth / 2, this.viewHeight - 18, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.drawImage(this.mapBuffer, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
         this.npcManager.drawEntities(g, 0);
         if(this.playerImage != null) {
            g.drawImage(this.playerImage, this.originX + this.cursorX * this.tileSize - this.scrollX, this.originY + (this.cursorY + 1) * this.tileSize - this.scrollY - 4, Graphics.BOTTOM | Graphics.LEFT);
         }

         this.npcManager.drawEntities(g, 1);
         if(this.fadeState[0] == 0) {
            this.shade(g, this.fadeState[1] == 0 ? this.fadeState[2] : 8 - this.fadeState[2]);
         } else if(this.fadeState[3] == 1) {
            this.shade(g, 8);
         }

         g.setColor(0);
         g.fillRect(0, 0, this.viewWidth, 14);
         if(this.timeImage != null) {
            g.drawImage(this.timeImage, 1, 1, Graphics.TOP | Graphics.LEFT);
         }

         g.setColor(16777215);
         g.drawString(this.statusText, 16, 1, Graphics.TOP | Graphics.LEFT);
         if(this.state == 6 || this.state == 9) {
            // drawTalkBox types while the page is not full or a new page is due.
            if(this.state == 6 && (this.npcManager.talkState[1] == -1 || this.npcManager.talkState[3] <= 0)) {
               this.npcManager.drawTalkBox(g);
            }

            if(this.npcManager.panelImage != null) {
               g.drawImage(this.npcManager.panelImage, 0, this.viewHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            if(this.npcManager.bubbleImage != null) {
               g.drawImage(this.npcManager.bubbleImage, 4, this.viewHeight - 48, Graphics.BOTTOM | Graphics.LEFT);
            }
         } else if(this.state == 8) {
            g.setColor(0);
            g.fillRect(0, this.viewHeight / 2 - 12, this.viewWidth, 24);
            g.setColor(16777215);
            g.drawString(this.caption, this.viewWidth / 2, this.viewHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
         } else if(this.state == 13) {
            this.shade(g, this.dayState[0]);
         }
      }

      if(this.popupTicks > 0) {
         g.setColor(0);
         g.fillRect(0, this.viewHeight - 18, this.viewWidth, 18);
         g.setColor(this.popupType == 1 ? 16711680 : 16777215);
         g.drawString(this.popupText, this.viewWidth / 2, this.viewHeight - 16, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Darkens the view in black bands: 0 leaves it clear, 8 or more covers it.
    */
   void shade(Graphics g, int amount) {
      g.setColor(0);
      for(int y = 0; amount > 0 && y < this.viewHeight; y += 8) {
         g.fillRect(0, y, this.viewWidth, amount < 8 ? amount : 8);
      }
   }

   /**
    * Missing art gives null.
    */
   static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Loads prefix0.png, prefix1.png and so on up to the first one missing.
    */
   static Image[] loadImages(String prefix) {
      Vector list = new Vector();
      Image image;
      while((image = loadImage(prefix + list.size() + ".png")) != null) {
         list.addElement(image);
      }

      Image[] images = new Image[list.size()];
      list.copyInto(images);
      return images;
   }

   /**
    * The whole resource in memory, so available() is its length; null when it is missing.
    */
   static InputStream openResource(Class c, String path) {
      try {
         InputStream is = c.getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }

         is.close();
         return new ByteArrayInputStream(out.toByteArray());
      } catch (Exception e) {
         return null;
      }
   }

   public int readIntLE(byte[] b, int off) {
      return b[off] & 255 | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | b[off + 3] << 24;
   }

   /**
    * A count, then that many ints, all little-endian: {count, size_0, ...}.
    */
   public int[] readIntTable(String path) throws IOException {
      InputStream is = openResource(this.getClass(), path);
      byte[] data = new byte[is.available()];
      is.read(data);

      int[] table = new int[this.readIntLE(data, 0) + 1];
      for(int i = 0; i < table.length; ++i) {
         table[i] = this.readIntLE(data, i << 2);
      }

      return table;
   }

   public String decodeText(byte[] b) {
      try {
         return new String(b, "UTF-8");
      } catch (Exception e) {
         return new String(b);
      }
   }

   public int randomInt(int n) {
      return this.random.nextInt(n);
   }

   // ---- map and movement

   /**
    * Loads the map and its villagers, keeping the scroll that centerView may have set.
    */
   public void setLocation(int map) {
      byte[] data = this.npcManager.readDataEntry("/Data/Map", map);
      this.mapWidth = data[0];
      this.mapHeight = data[1];
      this.mapTiles = new int[this.mapWidth][this.mapHeight];
      this.mapObjects = new int[this.mapWidth][this.mapHeight][1];
      int size = this.mapWidth * this.mapHeight;
      for(int y = 0; y < this.mapHeight; ++y) {
         for(int x = 0; x < this.mapWidth; ++x) {
            this.mapTiles[x][y] = data[2 + y * this.mapWidth + x];
            this.mapObjects[x][y][0] = data[2 + size + y * this.mapWidth + x];
         }
      }

      this.currentMap = map;
      this.clampScroll();
      this.rebuildScene();
      this.npcManager.refreshActive(map);
   }

   public void reloadScene() {
      this.setLocation(this.currentMap);
   }

   void clampScroll() {
      this.scrollX = Math.max(0, Math.min(this.scrollX, this.mapWidth * this.tileSize - this.viewWidth));
      this.scrollY = Math.max(0, Math.min(this.scrollY, this.mapHeight * this.tileSize - this.viewHeight));
   }

   public void centerView(int tx, int ty) {
      this.scrollX = tx * this.tileSize + this.tileSize / 2 - this.viewWidth / 2;
      this.scrollY = ty * this.tileSize + this.tileSize / 2 - this.viewHeight / 2;
      this.clampScroll();
      this.rebuildScene();
   }

   public void rebuildScene() {
      Graphics g = this.mapBuffer.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      for(int ty = this.scrollY / this.tileSize; ty < this.mapHeight && ty * this.tileSize < this.scrollY + this.viewHeight; ++ty) {
         for(int tx = this.scrollX / this.tileSize; tx < this.mapWidth && tx * this.tileSize < this.scrollX + this.viewWidth; ++tx) {
            this.redrawTile(this.mapBuffer, tx, ty, tx * this.tileSize - this.scrollX, ty * this.tileSize - this.scrollY);
         }
      }

      this.needsRedraw = false;
   }

   /**
    * Draws the tile's cell of the tile sheet, then its object's cell of the object sheet.
    */
   public void redrawTile(Image buf, int tx, int ty, int px, int py) {
      Graphics g = buf.getGraphics();
      int columns = this.tileSheet.getWidth() / this.tileSize;
      g.drawRegion(this.tileSheet, this.mapTiles[tx][ty] % columns * this.tileSize, this.mapTiles[tx][ty] / columns * this.tileSize, this.tileSize, this.tileSize, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
      int object = this.mapObjects[tx][ty][0];
      if(object >= 0) {
         columns = this.objectSheet.getWidth() / this.tileSize;
         g.drawRegion(this.objectSheet, object % columns * this.tileSize, object / columns * this.tileSize, this.tileSize, this.tileSize, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
      }
   }

   public void setTileState(int tx, int ty, int value) {
      this.mapTiles[tx][ty] = value;
      this.redrawTile(this.mapBuffer, tx, ty, tx * this.tileSize - this.scrollX, ty * this.tileSize - this.scrollY);
   }

   public boolean isOnScreen(int x, int y, int w, int h) {
      return x < this.viewWidth && x + w > 0 && y < this.viewHeight && y + h > 0;
   }

   /**
    * The id of the villager standing on the tile, or -1.
    */
   int entityAt(int x, int y) {
      for(int i = 0; i < this.npcManager.activeCount; ++i) {
         if(this.npcManager.activeData[i][0] >= 0 && this.npcManager.activeData[i][4] == x && this.npcManager.activeData[i][5] == y) {
            return this.npcManager.activeData[i][0];
         }
      }

      return -1;
   }

   /**
    * A step from (x, y) stays on the map and meets no object and no villager.
    */
   public boolean canMoveDir(int dir, int x, int y, int mode) {
      x += DX[dir];
      y += DY[dir];
      return x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight && this.mapObjects[x][y][0] < 0 && this.entityAt(x, y) < 0;
   }

   public void moveCursor(int dir) {
      this.playerFacing = dir;
      if(this.canMoveDir(dir, this.cursorX, this.cursorY, 0)) {
         this.cursorX += DX[dir];
         this.cursorY += DY[dir];
      }

      this.centerView(this.cursorX, this.cursorY);
   }

   // ---- talk

   public void enterMessageScreen(int talkId, int msgIdx, String label) {
      // A message opened from a talk returns where that talk would have.
      if(this.state != 6) {
         this.previousScreen = this.state;
      }

      this.state = 6;
      this.cutsceneActive = true;
      this.npcManager.startTalk(talkId, msgIdx, label);
   }

   /**
    * Talks to the villager in front of the player; a candidate's first talk of the date also
    * gives its daily affection.
    */
   public void interact() {
      int id = this.entityAt(this.cursorX + DX[this.playerFacing], this.cursorY + DY[this.playerFacing]);
      if(id >= 0) {
         this.enterMessageScreen(id + 1, this.npcManager.entityData[id][5], "");
         if(this.npcManager.isCandidateTalk(id + 1) && (this.talkedToday[id / 32] & 1 << id % 32) == 0) {
            this.npcManager.addDailyAffection(id);
            this.talkedToday[id / 32] |= 1 << id % 32;
         }
      }
   }

   /**
    * Wait 1 queues the /P at a text's end, which then waits in state 9 for a key. Wait 0 acts:
    * kind 0 opens message id of this talk, kind 1 runs event case id.
    */
   public void runFollowUp(int id, int wait, int kind) {
      if(wait == 1) {
         ++this.queuedChoices;
         return;
      }

      this.queuedChoices = 0;
      if(kind == 0) {
         this.enterMessageScreen(this.npcManager.talkState[7], id, "");
      } else {
         this.npcManager.runEventCase(id);
      }
   }

   public void setPointer(int entityId, int variant) {
      this.badgeIndex[2] = entityId;
      this.badgeIndex[3] = variant;
   }

   /**
    * The host has no audio API, so only which sound plays is kept.
    */
   public void setPaused(int id, boolean paused) {
      if(paused) {
         if(id == this.soundId) {
            this.soundId = -1;
            this.isSoundOn = false;
         }
      } else if(this.soundEnabled) {
         this.soundId = id;
         this.isSoundOn = true;
      }
   }

   public void showMessage(String text, int type) {
      this.popupText = text;
      this.popupType = type;
      this.popupTicks = 24;
   }

   public void closePanel() {
      this.state = 5;
      this.npcManager.panelImage = null;
      this.npcManager.bubbleImage = null;
   }

   public void resetScreen() {
      this.state = 5;
      this.needsRedraw = true;
   }

   // ---- scenes

   public void showIllustration() {
      this.state = 12;
   }

   public void resetEvent() {
      this.flags[0] = this.flags[1] = 0;
      this.counters = null;
      this.endImages = null;
      this.state = 5;
   }

   // ---- time and the player

   /**
    * The hourly work: a new date rolls the calendar, then schedules, the period image, badge
    * ticks and the status line.
    */
   public void updateTime(int hour, boolean newDate) {
      this.lastHour = hour;
      if(newDate) {
         if(++this.playerStats[2] > 30) {
            this.playerStats[2] = 1;
            if(++this.playerStats[1] > 3) {
               this.playerStats[1] = 0;
               ++this.playerStats[0];
            }
         }

         this.talkedToday[0] = this.talkedToday[1] = 0;
      }

      this.npcManager.updateSpawns(hour);
      if(hour % 6 == 0) {
         this.setTimeImage(hour / 6);
      }

      for(int i = 0; i < this.npcManager.entityCount; ++i) {
         if(this.npcManager.entityData[i][23] > 0 && --this.npcManager.entityData[i][23] == 0) {
            this.npcManager.entityData[i][22] = -1;
         }
      }

      this.refreshStatus();
   }

   public void advanceYear() {
      ++this.playerStats[0];
      this.playerStats[1] = 0;
      this.playerStats[2] = 1;
   }

   public void setTimeImage(int period) {
      this.timeImage = loadImage("/Image/UI/Time" + period + ".png");
   }

   public void refreshStatus() {
      this.statusText = "Y" + (this.playerStats[0] + 1) + " S" + (this.playerStats[1] + 1) + " D" + this.playerStats[2] + " " + (this.hour < 10 ? "0" : "") + this.hour + ":00 " + this.playerCounters[0] + "G" + (this.taskCount > 0 ? " !" + this.taskCount : "");
   }

   public void refreshTasks() {
      this.taskCount = 0;
      for(int i = 0; i < this.npcManager.entityCount; ++i) {
         for(int j = 6; j <= 9; ++j) {
            if(this.npcManager.entityData[i][j] != -1) {
               ++this.taskCount;
            }
         }
      }
   }

   public void completeTask() {
      ++this.progress[0];
   }

   /**
    * Adds to the two gauges; an empty first gauge carries the player home to bed, rested.
    */
   public void changeGauges(int d0, int d1, int facing) {
      this.gauges[0] = Math.max(0, Math.min(5000, this.gauges[0] + d0));
      this.gauges[1] = Math.max(0, Math.min(5000, this.gauges[1] + d1));
      if(this.gauges[0] == 0) {
         this.cursorX = HOME_X;
         this.cursorY = HOME_Y;
         this.playerFacing = facing;
         this.centerView(HOME_X, HOME_Y);
         this.setLocation(HOME_MAP);
         this.playerMap = this.currentMap;
         this.gauges[0] = this.gauges[1] = 5000;
      }
   }

   public void resetPlayer(int facing) {
      this.clearSelection();
      this.playerFacing = facing;
   }

   public void clearSelection() {
      this.selectedIndex = -1;
   }

   // ---- items, money, cards, pets, farm

   int bagSize() {
      return 40 + (this.skillLevels[8] << 3);
   }

   /**
    * The first bag slot holding the item, or -1; take also takes one unit from it.
    */
   public int findItem(int id, int bag, boolean take) {
      for(int i = 0; i < this.bagSize(); ++i) {
         if(this.bagItems[i][0] == id) {
            if(take && --this.bagItems[i][1] <= 0) {
               this.bagItems[i][0] = -1;
            }

            return i;
         }
      }

      return -1;
   }

   public int countItems(int id) {
      int count = 0;
      for(int i = 0; i < this.bagSize(); ++i) {
         if(this.bagItems[i][0] == id) {
            count += this.bagItems[i][1];
         }
      }

      return count;
   }

   public void removeItems(int id, int count) {
      for(int i = 0; i < this.bagSize() && count > 0; ++i) {
         if(this.bagItems[i][0] == id) {
            int taken = Math.min(count, this.bagItems[i][1]);
            this.bagItems[i][1] = (byte)(this.bagItems[i][1] - taken);
            count -= taken;
            if(this.bagItems[i][1] <= 0) {
               this.bagItems[i][0] = -1;
            }
         }
      }
   }

   public int findEmptySlot(int bag) {
      return this.findItem(-1, bag, false);
   }

   public int findEmptySeedSlot() {
      for(int i = 0; i < this.seedSlots.length; ++i) {
         if(this.seedSlots[i][0] < 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The bag slot of the index-th item that can be sold (ids 0..57), or -1.
    */
   int sellSlot(int index) {
      for(int i = 0; i < this.bagSize(); ++i) {
         if(this.bagItems[i][0] >= 0 && this.bagItems[i][0] < 58 && index-- == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * An item entry is its UTF-8 name followed by its price, a little-endian int.
    */
   String itemName(int id) {
      byte[] entry = this.npcManager.readDataEntry("/Data/Item", id);
      byte[] name = new byte[entry.length - 4];
      System.arraycopy(entry, 0, name, 0, name.length);
      return this.decodeText(name);
   }

   int itemPrice(int id) {
      byte[] entry = this.npcManager.readDataEntry("/Data/Item", id);
      return this.readIntLE(entry, entry.length - 4);
   }

   public void openMenu(int id) {
      this.menuIndex = 0;
      this.state = 11;
   }

   public void setCard(int id) {
      this.ownedCards[id] = 1;
      this.cardName = this.decodeText(this.npcManager.readDataEntry("/Data/Card", id));
   }

   public void addPet(int id) {
      this.pets[this.petCount] = (byte)id;
      this.npcManager.moveEntityAway(id);
   }

   /**
    * Empties every farm plot.
    */
   public void resetFarm(int a, int b) {
      for(int i = 0; i < this.farmPlots.length; ++i) {
         this.farmPlots[i][0] = -1;
         this.farmPlots[i][1] = 0;
      }
   }

   /**
    * Plants crop a, grown to b, in the first empty plot.
    */
   public void plantDefault(int a, int b) {
      for(int i = 0; i < this.farmPlots.length; ++i) {
         if(this.farmPlots[i][0] < 0) {
            this.farmPlots[i][0] = (byte)a;
            this.farmPlots[i][1] = (byte)b;
            return;
         }
      }
   }

   public void drawIcon(Graphics g, int sheet, int icon, int x, int y, int anchor) {
      int columns = this.iconSheets[sheet].getWidth() / this.tileSize;
      g.drawRegion(this.iconSheets[sheet], icon % columns * this.tileSize, icon / columns * this.tileSize, this.tileSize, this.tileSize, Sprite.TRANS_NONE, x, y, anchor);
   }
}
