/*
 * Moves the player with arrow keys and places villagers with setEntityPlace to check blocking,
 * scrolling, facing, drawing, animation frames and badges on the start map.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Walking the start map (objects at (12, 10) among others) and its villagers.
 */
public class MapTest {

   @Test
   public void arrowKeysWalkUntilAnObjectAVillagerOrTheEdgeBlocks() {
      GameCanvas game = Phone.newGame();
      int scroll = game.scrollX;
      // A step right from (10, 10) moves cursorX to 11 and scrollX by 16. The next is blocked by
      // the object at (12, 10) but still turns the player to facing 2.
      Phone.press(game, Canvas.RIGHT);
      assertEquals(11, game.cursorX);
      assertEquals(scroll + 16, game.scrollX);
      Phone.press(game, Canvas.RIGHT);
      assertEquals(11, game.cursorX);
      assertEquals(2, game.playerFacing);
      // A villager at (11, 11) blocks DOWN, while UP stays free.
      game.npcManager.setEntityPlace(4, 1, 11, 11);
      Phone.press(game, Canvas.DOWN);
      assertEquals(10, game.cursorY);
      Phone.press(game, Canvas.UP);
      assertEquals(9, game.cursorY);
      // At cursorX 0, LEFT meets the map's edge, and scrollX stays at 0.
      game.cursorX = 0;
      Phone.press(game, Canvas.LEFT);
      assertEquals(0, game.cursorX);
      assertEquals(3, game.playerFacing);
      assertEquals(0, game.scrollX);
   }

   @Test
   public void villagersOnTheMapAreDrawnAnimatedAndBadged() {
      GameCanvas game = Phone.newGame();
      game.npcManager.setEntityPlace(4, 1, 10, 8);
      game.tick();
      assertEquals(120, Phone.pixel(game.screen, 85, 50) >> 8 & 255);
      int slot = 0;
      // Finds the activeData slot whose entry 0 is villager 4; its entry 6 is the frame that must
      // change within 40 ticks.
      while(game.npcManager.activeData[slot][0] != 4) {
         ++slot;
      }

      int frame = game.npcManager.activeData[slot][6];
      boolean changed = false;
      for(int i = 0; i < 40; ++i) {
         game.tick();
         changed |= game.npcManager.activeData[slot][6] != frame;
      }

      assertTrue(changed);
      game.npcManager.setEntityBadge(4, 3, 2);
      game.tick();
      assertEquals(0xFADC28, Phone.pixel(game.screen, 85, 32));
   }

   @Test
   public void aVillagerArrivingOnThePlayerStepsThePlayerAside() {
      GameCanvas game = Phone.newGame();
      // A villager placed on the player's own tile pushes the player down one row.
      game.npcManager.setEntityPlace(4, 1, 10, 10);
      assertEquals(10, game.cursorX);
      assertEquals(11, game.cursorY);
   }
}
