/*
 * Moves the clock on paused games with nextHour, updateTime or event cases, then checks villager
 * places, date rollover, daily affection and the gauges. nextHour sets frameTick one short of
 * HOUR_TICKS, so the single tick after it crosses into the next hour. Villager 20 is on map 4 for
 * hours 8 to 17 and on map 3 otherwise.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The clock, calendar, schedules, affection and gauges. Villager 20's test file keeps it on map 3
 * at (5, 5), and from 8 to 18 on map 4 at (6, 6).
 */
public class TimeTest {

   static void nextHour(GameCanvas game) {
      game.frameTick = GameCanvas.HOUR_TICKS - 1;
      game.tick();
   }

   @Test
   public void aVillagerStartsWhereItsHourPutsIt() {
      GameCanvas game = Phone.newGame();
      assertEquals(3, game.npcManager.entityData[20][0]);
      game.hour = 12;
      // initEntities places villagers by the current hour: 12 falls in the map 4 span, and 20 is
      // outside it.
      game.npcManager.initEntities();
      assertEquals(4, game.npcManager.entityData[20][0]);
      assertEquals(6, game.npcManager.entityData[20][1]);
      game.hour = 20;
      game.npcManager.initEntities();
      assertEquals(3, game.npcManager.entityData[20][0]);
   }

   @Test
   public void villagersFollowTheirScheduleAsHoursPass() {
      GameCanvas game = Phone.newGame();
      game.hour = 7;
      game.lastHour = 7;
      nextHour(game);
      assertEquals(8, game.hour);
      assertEquals(4, game.npcManager.entityData[20][0]);
      game.hour = 17;
      game.lastHour = 17;
      // Hour 18 is past the span, so villager 20 returns to map 3 with entry 2 at 5.
      nextHour(game);
      assertEquals(3, game.npcManager.entityData[20][0]);
      assertEquals(5, game.npcManager.entityData[20][2]);
   }

   @Test
   public void entity55VisitsOnDate25UnlessItIsTheChosenPartner() {
      GameCanvas game = Phone.newGame();
      game.playerStats[2] = 25;
      // At hour 6 on date 25 entity 55 moves to map 54; with flags[46] at 3 and flags[42] at 7 it
      // goes elsewhere.
      game.updateTime(6, false);
      assertEquals(54, game.npcManager.entityData[55][0]);
      game = Phone.newGame();
      game.playerStats[2] = 25;
      game.flags[46] = 3;
      game.flags[42] = 7;
      game.updateTime(6, false);
      assertTrue(game.npcManager.entityData[55][0] != 54);
   }

   @Test
   public void datesSeasonsAndYearsRollOver() {
      GameCanvas game = Phone.newGame();
      game.playerStats[2] = 30;
      game.playerStats[1] = 3;
      game.talkedToday[0] = 4;
      game.hour = 23;
      game.lastHour = 23;
      // The last hour of date 30 in season index 3 turns to date 1, season 0 and year 1 and clears
      // talkedToday. statusText shows year and season one above their indices.
      nextHour(game);
      assertEquals(1, game.playerStats[0]);
      assertEquals(0, game.playerStats[1]);
      assertEquals(1, game.playerStats[2]);
      assertEquals(0, game.talkedToday[0]);
      assertEquals("Y2 S1 D1 00:00 500G", game.statusText);
   }

   @Test
   public void aCandidateGivesItsDailyAffectionOnceADate() {
      GameCanvas game = Phone.newGame();
      game.npcManager.setEntityPlace(2, 1, 10, 11);
      game.playerFacing = 1;
      // Facing candidate 2 and pressing FIRE opens talk 3, message 5, and adds 5 points to
      // entityData[2][21].
      Phone.press(game, GameCanvas.FIRE);
      assertEquals(6, game.state);
      assertEquals(3, game.npcManager.talkState[7]);
      assertEquals(5, game.npcManager.talkState[8]);
      assertEquals(5, game.npcManager.entityData[2][21]);
      Phone.typeOut(game);
      Phone.press(game, GameCanvas.FIRE);
      Phone.press(game, GameCanvas.FIRE);
      // Talking again on the same date adds nothing.
      assertEquals(5, game.npcManager.entityData[2][21]);
      Phone.typeOut(game);
      Phone.press(game, GameCanvas.FIRE);
      // A new date: 98 + 5 points make a level.
      game.npcManager.entityData[2][21] = 98;
      game.updateTime(0, true);
      Phone.press(game, GameCanvas.FIRE);
      // The 103 points make level 1, and the 3 left show that the level used 100.
      assertEquals(1, game.npcManager.entityData[2][20]);
      assertEquals(3, game.npcManager.entityData[2][21]);
   }

   @Test
   public void theYearEndsAfterTheHouseTalk() {
      GameCanvas game = Phone.newGame();
      // With flags[21] set and location 60, closing the house talk sets nextFlag, and the next
      // tick starts year 1 on date 1.
      game.flags[21] = 1;
      game.setLocation(60);
      game.enterMessageScreen(0, 1, "");
      Phone.typeOut(game);
      Phone.press(game, GameCanvas.FIRE);
      assertEquals(1, game.npcManager.nextFlag);
      game.tick();
      assertEquals(1, game.playerStats[0]);
      assertEquals(1, game.playerStats[2]);
   }

   @Test
   public void gaugesFallAndEmptyOnesSendThePlayerHomeToWake() {
      GameCanvas game = Phone.newGame();
      game.npcManager.runEventCase(3);
      assertEquals(2000, game.gauges[0]);
      assertEquals(2000, game.gauges[1]);
      // Case 70 sends the player to HOME_MAP at HOME_X and refills gauges[0] to 5000, and the next
      // tick opens message 508 of talk 0.
      game.npcManager.runEventCase(70);
      assertEquals(GameCanvas.HOME_MAP, game.currentMap);
      assertEquals(GameCanvas.HOME_X, game.cursorX);
      assertEquals(5000, game.gauges[0]);
      game.tick();
      assertEquals(6, game.state);
      assertEquals(0, game.npcManager.talkState[7]);
      assertEquals(508, game.npcManager.talkState[8]);
   }
}
