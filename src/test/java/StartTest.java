/*
 * Starts Midlet instances as the system would, calling startApp, pauseApp and refreshScreen from
 * test threads. It checks that one GameCanvas reaches state 5 on map 1 and survives a pause.
 * waitForGame polls every 50 ms, at most 100 times. gameLoops counts threads with GameCanvas.run
 * on their stack, so an extra game loop raises the count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

   static GameCanvas waitForGame(Midlet midlet) {
      for(int i = 0; i < 100 && (midlet.gameScreen == null || midlet.gameScreen.state != 5); ++i) {
         Phone.sleep(50);
      }

      return midlet.gameScreen;
   }

   static int gameLoops() {
      int n = 0;
      java.util.Iterator stacks = Thread.getAllStackTraces().values().iterator();
      while(stacks.hasNext()) {
         StackTraceElement[] stack = (StackTraceElement[])stacks.next();
         for(int i = 0; i < stack.length; ++i) {
            if(stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
               ++n;
               break;
            }
         }
      }

      return n;
   }

   @Test
   public void firstStartShowsTheStartUpScreenThenTheGame() {
      Phone.setUp();
      Midlet midlet = new Midlet();
      // launchCount 0 leads through the start-up screen, and startApp raises it to 1.
      Midlet.launchCount = 0;
      midlet.startApp();
      // The system may pause the app before the start-up screen hands over.
      midlet.pauseApp();
      assertEquals(1, Midlet.launchCount);
      GameCanvas game = waitForGame(midlet);
      game.pause();
      assertEquals(5, game.state);
      assertEquals(1, game.currentMap);
      // The map is drawn: the player's tile shows the tile sheet's colour.
      assertEquals(0x4CA050, Phone.pixel(game.mapBuffer, 88, 88));
      // Both hash checks return false under the real name and vendor, and villager file 0 can be
      // read.
      assertFalse(GameCanvas.verifyHash13() || GameCanvas.verifyHash17());
      assertNotNull(game.npcManager.readNpcFile(0));
   }

   @Test
   public void aResumeDuringTheHandOverMakesOneGame() throws InterruptedException {
      Phone.setUp();
      final Midlet midlet = new Midlet();
      Midlet.launchCount = 1;
      // Threads from earlier tests may still run loops, so the count before the start is the
      // baseline.
      int loops = gameLoops();
      // The start-up screen hands over while the system resumes the app.
      Thread handOver = new Thread() {
         public void run() {
            midlet.refreshScreen();
         }
      };
      handOver.start();
      midlet.startApp();
      handOver.join();
      midlet.gameScreen.pause();
      Phone.sleep(200);
      // The racing refreshScreen and startApp together add exactly one loop.
      assertEquals(loops + 1, gameLoops());
   }

   @Test
   public void aRenamedJarIsRefused() {
      Phone.setUp();
      int recorded = GameCanvas.appHash;
      try {
         // A hash of another name with the same vendor makes a check fail, and a game built then
         // activates no villagers. The finally block restores appHash for later tests.
         GameCanvas.appHash = GameCanvas.hashOf("Other" + GameCanvas.APP_VENDOR);
         assertTrue(GameCanvas.verifyHash13() || GameCanvas.verifyHash17());
         GameCanvas game = Phone.newGame();
         assertEquals(0, game.npcManager.activeCount);
      } finally {
         GameCanvas.appHash = recorded;
      }
   }

   @Test
   public void pauseKeepsTheGameAndAStartResumesIt() {
      Phone.setUp();
      Midlet midlet = new Midlet();
      Midlet.launchCount = 1;
      midlet.startApp();
      GameCanvas game = waitForGame(midlet);
      // Waiting for frameTick 2 ensures the loop has run before the pause.
      for(int i = 0; i < 40 && game.frameTick < 2; ++i) {
         Phone.sleep(50);
      }

      midlet.pauseApp();
      Phone.sleep(200);
      game.cursorX = 3;
      int tick = game.frameTick;
      Phone.sleep(300);
      // While paused, frameTick holds still for 300 ms.
      assertEquals(tick, game.frameTick);
      game.pendingKey = 99;
      game.needsRedraw = false;
      midlet.startApp();
      Phone.sleep(300);
      game.pause();
      // startApp resumes the same instance, keeping cursorX 3 set during the pause and advancing
      // frameTick again.
      assertSame(game, midlet.gameScreen);
      assertEquals(3, game.cursorX);
      assertTrue(game.frameTick != tick);
      assertTrue(game.soundEnabled && game.clearScreen && game.menuEnabled);
   }
}
