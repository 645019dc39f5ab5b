/*
 * Opens talks from the test T1.tlk with enterMessageScreen, or by facing a villager and pressing
 * FIRE. It follows them through typing, paging, choices, end markers and follow-up scripts.
 * talkState[1] is -1 while text is still typing, 0 when a page is full and 1 when the text is
 * done, and Phone.typeOut ticks until it leaves -1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Talks of the test T1.tlk, villager 0's file.
 */
public class TalkTest {

   /**
    * Opens message msg of T1, types it out and closes it with FIRE.
    */
   static GameCanvas closeTalk(GameCanvas game, int msg) {
      game.enterMessageScreen(1, msg, "");
      Phone.typeOut(game);
      Phone.press(game, Canvas.FIRE);
      return game;
   }

   @Test
   public void aTalkTypesFiveCharactersATickAndClosesOnFire() {
      GameCanvas game = Phone.newGame();
      // Villager 0 stands at (10, 11), below the player's (10, 10), and facing 1 points at it.
      game.npcManager.setEntityPlace(0, 1, 10, 11);
      game.playerFacing = 1;
      Phone.press(game, Canvas.FIRE);
      assertEquals(6, game.state);
      assertEquals(1, game.npcManager.talkState[7]);
      // talkState[0] is 5 characters per tick, so one more tick finishes this short text.
      assertEquals(5, game.npcManager.talkState[0]);
      assertNotNull(game.npcManager.bubbleImage);
      // badgeIndex[2] is 0 while the talk is open and -1 once KEY_NUM5 closes it and frees
      // panelImage.
      assertEquals(0, game.badgeIndex[2]);
      game.tick();
      assertEquals(1, game.npcManager.talkState[1]);
      Phone.press(game, Canvas.KEY_NUM5);
      assertEquals(5, game.state);
      assertNull(game.npcManager.panelImage);
      assertEquals(-1, game.badgeIndex[2]);
   }

   @Test
   public void markupSetsNamesSoundAndLineBreaks() {
      GameCanvas game = Phone.newGame();
      game.enterMessageScreen(1, 1, "");
      Phone.typeOut(game);
      // Typing message 1 expands its markup: the text starts with both names, soundId becomes 7
      // and talkState[5] 26.
      assertTrue(game.npcManager.talkText.startsWith("Player/C0 Villager 2/C0 "));
      assertEquals(7, game.soundId);
      assertEquals(26, game.npcManager.talkState[5]);
   }

   @Test
   public void aLongTextTurnsItsPagesOnFire() {
      GameCanvas game = Phone.newGame();
      game.enterMessageScreen(1, 2, "");
      Phone.typeOut(game);
      // Message 2 outruns a page: typing stops at 0, and each FIRE turns a page in state 6 until
      // the last reports 1.
      assertEquals(0, game.npcManager.talkState[1]);
      Phone.press(game, Canvas.FIRE);
      assertEquals(6, game.state);
      while(game.npcManager.talkState[1] != 1) {
         Phone.typeOut(game);
         Phone.press(game, Canvas.FIRE);
      }

      Phone.press(game, Canvas.FIRE);
      assertEquals(5, game.state);
   }

   @Test
   public void aTextEndingInPWaitsForAKeyThenOpensThatMessage() {
      GameCanvas game = Phone.newGame();
      game.enterMessageScreen(1, 3, "");
      // Message 3 ends in P, so opening it queues one choice. Once typed, state 9 holds through
      // ticks until a key opens message 4 and empties the queue.
      assertEquals(1, game.queuedChoices);
      Phone.typeOut(game);
      assertEquals(9, game.state);
      game.tick();
      assertEquals(9, game.state);
      Phone.press(game, Canvas.FIRE);
      assertEquals(6, game.state);
      assertEquals(4, game.npcManager.talkState[8]);
      assertEquals(0, game.queuedChoices);
   }

   @Test
   public void aTextEndingInZRunsItsEventCase() {
      GameCanvas game = Phone.newGame();
      game.enterMessageScreen(1, 5, "");
      Phone.typeOut(game);
      // Message 5 ends in Z, so its event case has set flags[8] by the time the text is typed.
      assertEquals(1, game.flags[8]);
   }

   @Test
   public void aFollowUpScriptRunsEachCommand() {
      GameCanvas game = Phone.newGame();
      // Villager 3 on map 5 and three of item 5 let message 6's script show its move of villager 3
      // and its taking of two items.
      game.npcManager.setEntityPlace(3, 5, 1, 1);
      EventTest.bag(game, 0, 5, 3);
      closeTalk(game, 6);
      // Closing the talk sets nextFlag to 1, and the script's commands run over later ticks, up to
      // 40, until nextFlag changes.
      assertEquals(1, game.npcManager.nextFlag);
      for(int i = 0; i < 40 && game.npcManager.nextFlag == 1; ++i) {
         game.tick();
      }

      assertEquals(5, game.npcManager.entityData[2][1]);
      assertEquals(1, game.npcManager.entityData[2][19]);
      assertEquals(7, game.npcManager.entityData[2][5]);
      assertEquals(42, game.playerCounters[5]);
      assertEquals(-1, game.npcManager.entityData[2][6]);
      assertEquals(9, game.npcManager.entityData[2][7]);
      assertEquals(1, game.progress[0]);
      assertEquals(1, game.flags[8]);
      assertEquals(1, game.flags[30]);
      assertEquals(1, game.npcManager.entityData[3][0]);
      assertEquals(-1, game.npcManager.returnTalk);
      assertEquals(2000, game.playerCounters[0]);
      assertEquals(2, game.skillLevels[5]);
      assertEquals(1, game.countItems(5));
      assertEquals("Card 7", game.cardName);
      assertEquals(3, game.npcManager.entityData[2][22]);
      // The script ends in state 7, the state loadAnimation enters.
      assertEquals(7, game.state);
   }

   @Test
   public void scriptsGiveSeedsBagItemsAndPetsOrSayTheyAreFull() {
      // The tick after closing runs message 7's script, which puts seed 3 in the first seed slot
      // and answers with message 5 of talk 0.
      GameCanvas game = closeTalk(Phone.newGame(), 7);
      game.tick();
      assertEquals(3, game.seedSlots[0][0]);
      EventTest.assertTalk(game, 0, 5);
      closeTalk(game, 8);
      game.tick();
      assertEquals(4, game.bagItems[0][0]);
      EventTest.assertTalk(game, 0, 6);
      closeTalk(game, 9);
      game.tick();
      assertEquals(50, game.npcManager.entityData[9][0]);
      assertEquals(1, game.petCount);
      EventTest.assertTalk(game, 0, 7);
      closeTalk(game, 10);
      game.tick();
      EventTest.assertTalk(game, 1, 0);
      // With all eight seed slots taken and petCount at 15, message 7 only raises popup type 1 and
      // message 9 adds no pet.
      for(int i = 0; i < 8; ++i) {
         game.seedSlots[i][0] = 1;
      }

      game.petCount = 15;
      // The previous answer's talk is still open, so state goes back to 5 before the next close.
      game.state = 5;
      closeTalk(game, 7);
      game.tick();
      assertEquals(5, game.state);
      assertEquals(1, game.popupType);
      closeTalk(game, 9);
      game.tick();
      assertEquals(5, game.state);
      assertEquals(15, game.petCount);
   }
}
