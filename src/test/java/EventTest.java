/*
 * Drives event cases straight through npcManager.runEventCase on paused games and checks the talk
 * each opens, the bag, the gold in playerCounters[0] and the contest counters. A contest keeps its
 * running state in game.counters, which its last case sets back to null. flags[26], flags[28] and
 * flags[29] are set by hand to move a contest into the phase under test, and each Phone.press adds
 * one tick after its key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Event cases, the sell list and the contests.
 */
public class EventTest {

   /**
    * An event's answer shows as state 6, with talkState[7] holding the talk and talkState[8] the
    * message within it.
    */
   static void assertTalk(GameCanvas game, int talk, int msg) {
      assertEquals(6, game.state);
      assertEquals(talk, game.npcManager.talkState[7]);
      assertEquals(msg, game.npcManager.talkState[8]);
   }

   /**
    * A slot is [item id, count], both cast to bytes, so values above 127 wrap to negatives.
    */
   static void bag(GameCanvas game, int slot, int id, int count) {
      game.bagItems[slot][0] = (byte)id;
      game.bagItems[slot][1] = (byte)count;
   }

   @Test
   public void eventCasesWeighTheBagAndTheGold() {
      GameCanvas game = Phone.newGame();
      // Six of item 5 are one short for case 1. After slot 2 adds three, the 7 it takes empty slot
      // 0 (id -1) and leave 2 of the 9.
      bag(game, 0, 5, 6);
      game.npcManager.runEventCase(1);
      assertTalk(game, 3, 13);
      bag(game, 2, 5, 3);
      game.npcManager.runEventCase(1);
      assertTalk(game, 3, 14);
      assertEquals(-1, game.bagItems[0][0]);
      assertEquals(2, game.countItems(5));
      // Across the two runs of case 4 the gold falls from 6000 to 1000, and the second run answers
      // with message 20 instead of 19.
      game.playerCounters[0] = 6000;
      game.npcManager.runEventCase(4);
      assertTalk(game, 11, 19);
      game.npcManager.runEventCase(4);
      assertTalk(game, 11, 20);
      assertEquals(1000, game.playerCounters[0]);
      // Case 17 takes 123 from 1234, leaving 1111, and raises popup type 1 beside its talk.
      game.playerCounters[0] = 1234;
      game.npcManager.runEventCase(17);
      assertTalk(game, 7, 41);
      assertEquals(1111, game.playerCounters[0]);
      assertEquals(1, game.popupType);
   }

   @Test
   public void theSellListSellsOneUnitForItsPrice() {
      GameCanvas game = Phone.newGame();
      // With an empty bag case 87 opens message 584 instead of the list.
      game.npcManager.runEventCase(87);
      assertTalk(game, 0, 584);
      game = Phone.newGame();
      // Slot 3's item 60 never enters the list: it still holds one at the end, and two DOWN
      // presses reach only index 1, so the list shows items 5 and 7.
      bag(game, 3, 60, 1);
      bag(game, 4, 5, 2);
      bag(game, 6, 7, 1);
      game.npcManager.runEventCase(87);
      assertEquals(11, game.state);
      // The list's ends hold the choice.
      Phone.press(game, Canvas.UP);
      assertEquals(11, game.state);
      assertEquals(0, game.menuIndex);
      // Selling one of slot 4's two item 5s adds 35 to the 500 a new game starts with.
      Phone.press(game, Canvas.FIRE);
      assertEquals(1, game.bagItems[4][1]);
      assertEquals(500 + 35, game.playerCounters[0]);
      Phone.press(game, Canvas.DOWN);
      Phone.press(game, Canvas.DOWN);
      assertEquals(11, game.state);
      assertEquals(1, game.menuIndex);
      // Selling slot 6's only item 7 empties the slot, and the shorter list pulls the choice back
      // to index 0.
      Phone.press(game, Canvas.FIRE);
      assertEquals(-1, game.bagItems[6][0]);
      assertEquals(0, game.menuIndex);
      Phone.press(game, Canvas.LEFT);
      assertEquals(5, game.state);
      assertEquals(1, game.bagItems[3][1]);
   }

   @Test
   public void contestAAddsThePlayersStockAndEndsAt5000() {
      GameCanvas game = Phone.newGame();
      // Case 73 starts contest A; its phase and the player's stock are then set by hand before
      // FIRE.
      game.npcManager.runEventCase(73);
      game.flags[26] = 4;
      game.playerStats[4] = 3;
      Phone.press(game, Canvas.FIRE);
      // After the press's tick and three more, the player's lane counters[0] stands at 150 while
      // counters[10] is still 0.
      Phone.ticks(game, 3);
      assertEquals(150, game.counters[0]);
      assertEquals(0, game.counters[10]);
      // A lane at 5000 ends the race on the next tick and moves flags[26] to 5.
      game.counters[0] = 5000;
      game.tick();
      assertEquals(5, game.flags[26]);
      assertTalk(game, 23, 49);
      game.npcManager.runEventCase(74);
      assertTalk(game, 23, 50);
      assertEquals(1, game.playerCounters[2]);
      // A villager's lane winning leaves the player's wins alone.
      game.counters[0] = 0;
      game.counters[1] = 5000;
      game.npcManager.runEventCase(74);
      assertTalk(game, 23, 51);
      assertEquals(1, game.playerCounters[2]);
      game.counters[0] = 5000;
      // Case 75 closes the contest, setting flags[26] back to 1 and dropping the counters.
      game.npcManager.runEventCase(75);
      assertTalk(game, 0, 566);
      assertEquals(1, game.flags[26]);
      assertNull(game.counters);
   }

   @Test
   public void contestBTakesThePlayersHitsOnLaneOne() {
      GameCanvas game = Phone.newGame();
      // After case 80 and flags[28] = 4, the first FIRE sets counters[4] to 2, which the ticks
      // bring back to 0 within 20.
      game.npcManager.runEventCase(80);
      game.flags[28] = 4;
      game.tick();
      Phone.press(game, Canvas.FIRE);
      assertEquals(2, game.counters[4]);
      for(int i = 0; i < 20 && game.counters[4] != 0; ++i) {
         game.tick();
      }

      Phone.ticks(game, 5);
      // A second FIRE sets counters[4] and counters[13] to 1, and five ticks later lane one's
      // counters[1] holds the hit.
      Phone.press(game, Canvas.FIRE);
      assertEquals(1, game.counters[4]);
      assertEquals(1, game.counters[13]);
      Phone.ticks(game, 5);
      assertEquals(1, game.counters[1]);
      game.counters[1] = 50;
      game.tick();
      assertTalk(game, 40, 39);
      game.npcManager.runEventCase(81);
      assertTalk(game, 40, 41);
      assertEquals(1, game.playerCounters[2]);
      game.npcManager.runEventCase(82);
      assertTalk(game, 0, 580);
      assertNull(game.counters);
   }

   @Test
   public void contestCDealsDishesAndScoresThenJudges() {
      GameCanvas game = Phone.newGame();
      // flags[29] = 3 makes the next tick deal contest C: nine counters, a dish below 8 at indices
      // 0, 2 and 4 and a score below 2000 at 6, 7 and 8.
      game.flags[29] = 3;
      game.tick();
      assertEquals(9, game.counters.length);
      for(int j = 0; j < 3; ++j) {
         assertTrue(game.counters[j << 1] >= 0 && game.counters[j << 1] < 8);
         assertTrue(game.counters[6 + j] >= 0 && game.counters[6 + j] < 2000);
      }

      // Fixed scores replace the random ones, so the judging runs on known values, with index 7's
      // 1500 the highest.
      game.counters[6] = 500;
      game.counters[7] = 1500;
      game.counters[8] = 900;
      game.npcManager.runEventCase(88);
      assertTalk(game, 53, 21);
      game.npcManager.runEventCase(89);
      assertTalk(game, 53, 27);
      game.npcManager.runEventCase(91);
      assertTalk(game, 59, 12);
      assertEquals(1, game.playerCounters[2]);
   }

   @Test
   public void theRaceCountsThePlayersPresses() {
      GameCanvas game = Phone.newGame();
      // Case 53 puts the player at cursorX 9, and one FIRE puts 10 in counters[1].
      game.npcManager.runEventCase(53);
      assertEquals(9, game.cursorX);
      Phone.press(game, Canvas.FIRE);
      assertEquals(10, game.counters[1]);
      // Five ticks bring counters[0] up to counters[3], three above where it started.
      game.counters[3] = game.counters[0] + 3;
      Phone.ticks(game, 5);
      assertEquals(game.counters[3], game.counters[0]);
      // With counters[0] at 5 and counters[2] at 7, case 54 answers with message 59 and counts a
      // win in playerCounters[2].
      game.counters[0] = 5;
      game.counters[2] = 7;
      game.npcManager.runEventCase(54);
      assertTalk(game, 4, 59);
      assertEquals(1, game.playerCounters[2]);
   }

   @Test
   public void contestAsEndRedrawsItsTilesWhereTheyLie() {
      Phone.setUp();
      final boolean[] misplaced = new boolean[1];
      // Records whether any redrawTile call places tile row ty anywhere but ty * tileSize -
      // scrollY, the row's place on the scrolled screen.
      GameCanvas game = new GameCanvas(new Midlet()) {
         public void redrawTile(Image buf, int tx, int ty, int px, int py) {
            misplaced[0] |= py != ty * this.tileSize - this.scrollY;
            super.redrawTile(buf, tx, ty, px, py);
         }
      };
      game.pause();
      Phone.sleep(150);
      // Case 75 needs counters in place; eleven zeros cover indices up to 10, the highest contest
      // A uses.
      game.counters = new int[11];
      game.npcManager.runEventCase(75);
      assertFalse(misplaced[0]);
   }
}
