/*
 * Runs scripts from the test Animation.dat with loadAnimation and ticks, checking each command's
 * effect once the game returns to state 5. It also covers case 97's partner picture, which holds
 * state 12 until FIRE, and the bedtime rest. runUntil stops after 100 ticks, so a stuck script
 * fails an assertion instead of hanging.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Animation scripts (the test Animation.dat), the partner's picture and rest.
 */
public class SceneTest {

   static void runUntil(GameCanvas game, int state) {
      for(int i = 0; i < 100 && game.state != state; ++i) {
         game.tick();
      }
   }

   @Test
   public void anAnimationRunsEveryCommandThenReturnsToTheMap() {
      GameCanvas game = Phone.newGame();
      // Villager 3 starts on map 5 so the script's move of it to map 1 shows.
      game.npcManager.setEntityPlace(3, 5, 1, 1);
      game.npcManager.loadAnimation(0);
      assertEquals(7, game.state);
      runUntil(game, 8);
      assertEquals("Hello", game.caption);
      // The fade to dark of F00 ends while the caption shows.
      Phone.ticks(game, 8);
      assertEquals(8, game.state);
      assertEquals(1, game.fadeState[3]);
      // KEY_NUM5 dismisses the caption and hands back to the script in state 7.
      Phone.press(game, Canvas.KEY_NUM5);
      assertEquals(7, game.state);
      runUntil(game, 5);
      assertEquals(1, game.flags[10]);
      assertEquals(1, game.currentMap);
      assertEquals(2, game.playerMap);
      assertEquals(10, game.cursorX);
      assertEquals(12, game.cursorY);
      assertEquals(5, game.soundId);
      assertEquals(12, game.stage);
      assertEquals(1, game.npcManager.entityData[3][0]);
      assertEquals(7, game.hour);
      assertEquals(1, game.flags[8]);
      assertEquals(2, game.badgeIndex[2]);
      assertEquals(4, game.npcManager.entityData[3][22]);
      // Eight more ticks fade back, returning fadeState[3] to 0.
      Phone.ticks(game, 8);
      assertEquals(0, game.fadeState[3]);
      // Script 1 sets flags[20] on its first tick and ends on its second; script 2 opens talk 1 in
      // state 6.
      game.npcManager.loadAnimation(1);
      game.tick();
      assertEquals(1, game.flags[20]);
      game.tick();
      assertEquals(5, game.state);
      game.npcManager.loadAnimation(2);
      game.tick();
      assertEquals(6, game.state);
      assertEquals(1, game.npcManager.talkState[7]);
   }

   @Test
   public void aCaptionGivesWayByItselfAndAMissingScriptEndsAtOnce() {
      GameCanvas game = Phone.newGame();
      game.npcManager.loadAnimation(0);
      runUntil(game, 8);
      // Without a key the caption closes by itself within 24 ticks.
      Phone.ticks(game, 24);
      assertEquals(7, game.state);
      game.npcManager.scriptCode = null;
      // With scriptCode cleared, script 99 ends on the next tick.
      game.npcManager.loadAnimation(99);
      game.tick();
      assertEquals(5, game.state);
   }

   @Test
   public void theChosenPartnersPictureShowsEveryCandidatesAffection() {
      GameCanvas game = Phone.newGame();
      // Entity 2 has level 1 and 10 points and entity 8 has 5, so the score of 115 equals 100 for
      // the level plus 10 plus 5.
      game.chosenIndex = 3;
      game.npcManager.entityData[2][20] = 1;
      game.npcManager.entityData[2][21] = 10;
      game.npcManager.entityData[8][21] = 5;
      game.npcManager.runEventCase(97);
      assertEquals(12, game.state);
      assertNotNull(game.endImages[0]);
      assertEquals(60, game.npcManager.entityData[23][10]);
      assertEquals(115, game.npcManager.getAffectionScore());
      game.tick();
      Phone.press(game, Canvas.FIRE);
      assertEquals(5, game.state);
      assertNull(game.endImages);
   }

   @Test
   public void closingTheBedtimeTalkRestsUntilSixOnTheNextDate() {
      GameCanvas game = Phone.newGame();
      // Closing message 141 of talk 0 at hour 21 enters state 13, which rests until hour 6 and
      // leaves playerStats[2] at 2.
      game.hour = 21;
      game.lastHour = 21;
      game.enterMessageScreen(0, 141, "");
      Phone.typeOut(game);
      Phone.press(game, Canvas.FIRE);
      assertEquals(13, game.state);
      runUntil(game, 5);
      assertEquals(6, game.hour);
      assertEquals(2, game.playerStats[2]);
   }
}
