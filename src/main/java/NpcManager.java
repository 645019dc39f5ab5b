import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NpcManager {

   /**
    * Owning canvas. Almost every rule here reads or writes its fields (flags, counters, hour,
    * cursorX/cursorY, currentMap, state), so this class has very little state of its own beyond
    * the arrays below.
    */
   GameCanvas game;
   /**
    * Name tag built by buildTalkBubble for the current speaker; onTalkKey sets it to null when the
    * talk closes.
    */
   Image bubbleImage;
   /**
    * Off-screen page of the dialog box. drawTalkBox creates it at the start of every page and
    * draws characters into it one at a time, so the text appears gradually; onTalkKey sets it to
    * null on close.
    */
   Image panelImage;
   Graphics panelGraphics;
   /**
    * Sizes entityData and entityNames and bounds every per-entity loop, so entity ids run 0..64
    * and talk ids (id + 1) run 1..65.
    */
   int entityCount = 65;
   /**
    * Report of the last addAffection call: [0] the amount after the bonus, [1] set to 0, [2] 1
    * when a level was gained. It is only written while flags[46] < 2.
    */
   byte[] addResult = new byte[3];
   /**
    * Used only to measure each character's advance in drawTalkBox, while bubbleFont is the font
    * set for drawing. The two are created with the same face, style and size.
    */
   Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   Font bubbleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Per entity: [0] map (-1 none), [1]/[2] x/y, [5] set by scripts, [6..9] slots for
    * add/removeEntityItem (-1 empty), [10..12] alternate place, [13]/[14] hour bounds, [16..18]
    * default place, [19] lock against updateSpawns, [20] level, [21] points, [22] badge image (-1
    * none), [23] badge ticks.
    */
   byte[][] entityData = new byte[this.entityCount][24];
   /**
    * Per active slot: [0] entity id or -1 for a free slot, [1..3] the display time of frames 0..2,
    * [4]/[5] tile x/y, [6] current frame, [7] ticks left on that frame, and [8..13] the x/y pixel
    * offset pair of each frame, read from the NPC file.
    */
   byte[][] activeData = new byte[20][14];
   /**
    * Count of slots in use, free ones included. deactivateEntity only marks a slot -1 without
    * lowering this count, so loops up to activeCount must skip entries whose [0] is negative.
    */
   byte activeCount;
   /**
    * Three frame images per active slot, matching activeData [6]. Cleared together with the slot.
    */
   Image[][] activeImages = new Image[20][3];
   String[] entityNames = new String[this.entityCount];
   /**
    * Text of the open message. drawTalkBox may rewrite it in place when it expands a /N tag, so
    * its length can grow while it is shown.
    */
   String talkText;
   /**
    * Bytes after the text in a talk entry, decoded as a command string for runTalkScript; null
    * when the entry has nothing after its text.
    */
   String talkTextExtra;
   /**
    * Command string of the running animation, set by loadAnimation and read one command at a time
    * by runScriptCommand from scriptPos.
    */
   String scriptCode;
   /**
    * First byte of the loaded talk entry; this class stores it but does not read it.
    */
   int speakerId;
   Image spareImageA;
   Image spareImageB;
   /**
    * Created fresh by each startTalk as nine ints: [0] read position, [1] page status (-1
    * revealing, 0 page full, 1 text done), [2] position at page start, [3] page setup (0 new talk,
    * 1 page built, -1 build next page), [4]/[5] pen x/y, [6] color index, [7] talk id, [8] message
    * index. It stays null until the first startTalk, and runTalkScript reuses [0] as its position
    * in talkTextExtra.
    */
   int[] talkState;
   /**
    * Read position in scriptCode. Each command advances it past its own fixed-width fields before
    * the next updateTalk call reads the next letter.
    */
   int scriptPos;
   /**
    * Two-digit target set by a /P tag. When the text ends, a value >= 0 triggers
    * runFollowUp(pendingGoto, 0, 0), and it takes precedence over pendingCallback.
    */
   byte pendingGoto = -1;
   /**
    * Two-digit target set by a /Z tag, used at the end of the text as runFollowUp(pendingCallback,
    * 0, 1) when no /P was seen.
    */
   byte pendingCallback = -1;
   /**
    * 1 while talkTextExtra still holds commands after the current position, 0 otherwise; every
    * talk-script command recomputes it through hasScriptText.
    */
   byte nextFlag;
   /**
    * Indexed by hour. Entries 0..39 are {entity id, kind}, where kind 0 means the [10..12] place
    * and kind 1 means [16..18]. [hour][40][0] counts the entries.
    */
   byte[][][] spawnSlots = new byte[25][41][2];
   /**
    * Written only in this class: startTalk stores talkId - 1, and both a startTalk name override
    * and the talk command S store -1.
    */
   byte returnTalk = -1;
   /**
    * Number of updateTalk calls to skip before the next script command; set by the W command and
    * cleared by loadAnimation.
    */
   int waitTicks = 0;
   /**
    * Parallel to candidateMessages and indexed by flags[42] or chosenIndex. These eight ids are
    * also the cases of addDailyAffection.
    */
   byte[] candidateIds = new byte[]{2, 8, 11, 23, 33, 44, 47, 55};
   /**
    * Base message numbers for event case 95, in the same order as candidateIds: the candidate at
    * index i opens message 1 + candidateMessages[i] + flags[43].
    */
   byte[] candidateMessages = new byte[]{33, 50, 13, 27, 24, 19, 12, 11};
   
   // Text colors selectable in dialog text with /C<index>.
   int[] textColors = new int[]{16777215, 16711680, 65280, 65535, 12786717};


   /**
    * Stores the canvas only; initEntities must run before any entity is placed, drawn or talked
    * to, since the arrays start zeroed rather than at their -1 sentinels.
    */
   public NpcManager(GameCanvas game) {
      this.game = game;
   }

   /**
    * Prepares all entities: it sets the sentinels first, loads each file, and then applies fixed
    * overrides that must come after loading.
    */
   public void initEntities() {
      // Fields that loadEntity does not fill get their "none" value (-1 for map, item slots and
      // badge) first, so an entity whose file fails to load keeps these sentinels.
      for(int i = 0; i < this.entityCount; ++i) {
         this.entityData[i][0] = -1;
         this.entityData[i][6] = -1;
         this.entityData[i][7] = -1;
         this.entityData[i][8] = -1;
         this.entityData[i][9] = -1;
         this.entityData[i][22] = -1;
      }

      for(int i = 0; i < this.entityCount; ++i) {
         this.loadEntity(i);
      }

      // Field [5] values for four entities, written after loading so that they replace anything
      // the files set.
      this.entityData[2][5] = 5;
      this.entityData[3][5] = 13;
      this.entityData[4][5] = 4;
      this.entityData[5][5] = 4;
      // These entities start off every map whatever position or schedule their files give. Entity
      // 8 is also locked with [19] = 1, so updateSpawns leaves it there until a script unlocks it.
      this.entityData[8][0] = -1;
      this.entityData[8][19] = 1;
      this.entityData[14][0] = -1;
      this.entityData[15][0] = -1;
      this.entityData[16][0] = -1;
      this.entityData[37][0] = -1;
   }

   /**
    * Parses one NPC file: byte 0 is the name length n and bytes 1..n the name; bytes 31..33 the
    * default map, x and y; from byte 34 three sprite records; then six schedule bytes.
    */
   public void loadEntity(int id) {
      // Any exception, such as a null or too short file, abandons the rest of the parse, and the
      // fields written so far stay.
      try {
         byte[] data = this.readNpcFile(id);
         byte[] nameBytes = new byte[data[0]];
         System.arraycopy(data, 1, nameBytes, 0, data[0]);
         this.entityNames[id] = this.game.decodeText(nameBytes);
         
         // Current place [0..2] and default place [16..18] both start from the same three file
         // bytes, so a later restoreEntity returns the entity here.
         for(int i = 0; i < 3; ++i) {
            this.entityData[id][i] = this.entityData[id][16 + i] = data[31 + i];
         }

         // Each sprite record is a 4-byte image size, a duration byte, two 4-byte offsets (13
         // bytes, as loadActiveSprites reads them) and then the image bytes. With image sizes 200,
         // 180 and 190, pos goes 34 → 247 → 440 → 643, where the schedule starts.
         int pos = 34;

         for(int i = 0; i < 3; ++i) {
            pos += 13 + this.game.readIntLE(data, pos);
         }

         for(int i = 0; i < 6; ++i) {
            // The schedule bytes land in [10..15]. [10..12] are an alternate map, x and y, [13]
            // and [14] two hour bounds, and [15] is stored as read.
            this.entityData[id][10 + i] = data[pos + i];
            // A bound in 0..23 registers the entity under that hour in spawnSlots: kind 0 for [13],
            // kind 1 for [14]. updateSpawns for that hour then moves it to [10..12] or to [16..18].
            // Row 40 of each hour keeps the entry count, so an hour holds at most 40 entries.
            if((i == 3 || i == 4) && this.entityData[id][10 + i] >= 0 && this.entityData[id][10 + i] < 24) {
               this.spawnSlots[this.entityData[id][10 + i]][this.spawnSlots[this.entityData[id][10 + i]][40][0]][0] = (byte)id;
               this.spawnSlots[this.entityData[id][10 + i]][this.spawnSlots[this.entityData[id][10 + i]][40][0]][1] = (byte)(i - 3);
               ++this.spawnSlots[this.entityData[id][10 + i]][40][0];
            }
         }

         // The entity starts where resetEntityPos would put it: with [13] < [14] at the alternate
         // place while the hour lies strictly between the bounds (bounds 8 and 18 send hour 12 to
         // [10..12] and keep hour 5 or 20 at the default), with [13] > [14] while the hour lies
         // outside them. Equal bounds never switch.
         if(this.entityData[id][13] < this.entityData[id][14] && this.game.hour > this.entityData[id][13] && this.game.hour < this.entityData[id][14] || this.entityData[id][13] > this.entityData[id][14] && (this.game.hour > this.entityData[id][13] || this.game.hour < this.entityData[id][14])) {
            for(int i = 0; i < 3; ++i) {
               this.entityData[id][i] = this.entityData[id][10 + i];
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Rebuilds the active slot list for map from scratch: it frees all 20 slots, then gives each
    * entity whose [0] equals map the next slot in id order, loading its sprites and position.
    */
   public void refreshActive(int map) {
      this.activeCount = 0;

      for(int i = 0; i < 20; ++i) {
         this.activeData[i][0] = -1;
         this.activeImages[i][0] = null;
         this.activeImages[i][1] = null;
         this.activeImages[i][2] = null;
      }

      // Slots fill densely from 0, so right after this call activeCount equals the number of
      // entities on the map and no slot below it is free.
      for(byte i = 0; i < this.entityCount; ++i) {
         if(this.entityData[i][0] == map) {
            this.activeData[this.activeCount][0] = i;
            this.loadActiveSprites(i, this.activeCount);
            ++this.activeCount;
         }
      }

   }

   /**
    * Applies the spawn entries registered for hour. Entities 15 and 16 move only once flags[4] is
    * 1; locked entities ([19] != 0) never move.
    */
   public void updateSpawns(int hour) {
      // Entries were added by loadEntity and are not removed, so the same entries are applied each
      // time this hour is passed.
      for(int i = 0; i < this.spawnSlots[hour][40][0]; ++i) {
         byte id = this.spawnSlots[hour][i][0];
         if((id < 15 || id > 16 || this.game.flags[4] == 1) && this.entityData[id][19] == 0) {
            // Kind 0 moves the entity to its alternate place [10..12] and kind 1 back to its
            // default place [16..18]; setEntityPlace updates the active slots when either place is
            // on the current map.
            byte slot = this.spawnSlots[hour][i][1];
            if(slot == 0) {
               this.setEntityPlace(id, this.entityData[id][10], this.entityData[id][11], this.entityData[id][12]);
               // An entity arriving on the current map gets badge 3 for 2 ticks, unless
               // currentMap is 60.
               if(this.game.currentMap != 60 && this.entityData[id][0] == this.game.currentMap) {
                  this.entityData[id][22] = 3;
                  this.entityData[id][23] = 2;
               }
            } else if(slot == 1) {
               this.setEntityPlace(id, this.entityData[id][16], this.entityData[id][17], this.entityData[id][18]);
               if(this.game.currentMap != 60 && this.entityData[id][0] == this.game.currentMap) {
                  this.entityData[id][22] = 3;
                  this.entityData[id][23] = 2;
               }
            }

            // Whenever entity 37 is moved while the current map is 50, the object at tile (13, 16)
            // is cleared.
            if(id == 37 && this.game.currentMap == 50) {
               this.game.mapObjects[13][16][0] = -1;
            }
         }
      }

      // Entity 55 goes to map 54 at (5, 3) when playerStats[2] is 25, hour is 6, flags[29] is 0 and
      // it is unlocked, unless flags[46] is 3 with the chosen candidateIds[flags[42]] at 55.
      if((this.game.flags[46] != 3 || this.candidateIds[this.game.flags[42]] != 55) && this.entityData[55][19] == 0 && this.game.playerStats[2] == 25 && hour == 6 && this.game.flags[29] == 0) {
         this.setEntityPlace(55, 54, 5, 3);
      } else if((this.game.flags[46] == 3 && this.candidateIds[this.game.flags[42]] == 55 || this.entityData[55][19] != 0 || this.game.playerStats[2] != 25 || hour != 6 || this.game.flags[29] != 0) && (this.game.flags[46] != 3 || this.candidateIds[this.game.flags[42]] != 55) && this.entityData[55][19] == 0 && this.entityData[55][0] == 54 && (this.game.playerStats[2] > 25 || this.game.playerStats[2] == 25 && hour > 12)) {
         this.resetEntityPos(55);
      }

   }

   /**
    * Single path for moving an entity. It returns without changes when GameCanvas.verifyHash13()
    * is true; otherwise it takes the entity out of the active slots if it was on the current map
    * and puts it back if it lands there.
    */
   public void setEntityPlace(int id, int map, int x, int y) {
      if(GameCanvas.verifyHash13()) {
         return;
      }

      // Removing before the new place is written keeps the slot list in step even for a move
      // within the current map: the entity is then deactivated and activated again, which reloads
      // its sprites at the new tile.
      if(this.entityData[id][0] == this.game.currentMap) {
         this.deactivateEntity(id);
      }

      // Values are cast to byte; map -1 (used by event case 70) puts the entity on no map.
      this.entityData[id][0] = (byte)map;
      this.entityData[id][1] = (byte)x;
      this.entityData[id][2] = (byte)y;
      
      if(this.entityData[id][0] == this.game.currentMap) {
         this.activateEntity(id);
      }
   }

   /**
    * Takes the first free slot below activeCount, and only when there is none appends a slot and
    * raises activeCount. Setting i to 999 ends the search at the first free slot.
    */
   public void activateEntity(int id) {
      int slot = -1;

      for(int i = 0; i < this.activeCount; ++i) {
         if(this.activeData[i][0] == -1) {
            this.activeData[i][0] = (byte)id;
            this.loadActiveSprites(id, i);
            slot = i;
            i = 999;
         }
      }

      if(slot == -1) {
         this.activeData[this.activeCount][0] = (byte)id;
         this.loadActiveSprites(id, this.activeCount);
         slot = this.activeCount;
         ++this.activeCount;
      }

      // Step the player aside when the entity appears on the player's tile.
      if(this.activeData[slot][4] == this.game.cursorX && this.activeData[slot][5] == this.game.cursorY) {
         // Directions are tried in the order 1, 0, 2, 3 and the first that canMoveDir allows is
         // used; when none is allowed the player stays on the shared tile.
         if(this.game.canMoveDir(1, this.game.cursorX, this.game.cursorY, 0)) {
            this.game.moveCursor(1);
            return;
         }

         if(this.game.canMoveDir(0, this.game.cursorX, this.game.cursorY, 0)) {
            this.game.moveCursor(0);
            return;
         }

         if(this.game.canMoveDir(2, this.game.cursorX, this.game.cursorY, 0)) {
            this.game.moveCursor(2);
            return;
         }

         if(this.game.canMoveDir(3, this.game.cursorX, this.game.cursorY, 0)) {
            this.game.moveCursor(3);
            return;
         }
      }

   }

   /**
    * Frees every slot holding id and drops its images. activeCount is unchanged, so the freed slot
    * stays as a gap that drawEntities skips and activateEntity reuses.
    */
   public void deactivateEntity(int id) {
      for(int i = 0; i < this.activeCount; ++i) {
         if(this.activeData[i][0] == id) {
            this.activeData[i][0] = -1;
            this.activeImages[i][0] = null;
            this.activeImages[i][1] = null;
            this.activeImages[i][2] = null;
         }
      }

   }

   /**
    * Reads entry id of a packed file pair: name + "Size.dat" gives the entry count in [0] and each
    * entry's size in [1..count]; the entries lie back to back in name + ".dat".
    */
   public byte[] readDataEntry(String name, int id) {
      try {
         int[] offsets = this.game.readIntTable(name + "Size.dat");
         int pos = 0;

         InputStream is = GameCanvas.openResource(this.getClass(), name + ".dat");
         byte[] data = new byte[is.available()];
         is.read(data);
         is.close();
         
         // The start offset is the sum of the earlier sizes: sizes 10, 20 and 5 with id 2 give pos
         // 30 and a 5-byte copy.
         for(int i = 0; i < offsets[0]; ++i) {
            if(id == i) {
               byte[] result = new byte[offsets[i + 1]];
               System.arraycopy(data, pos, result, 0, offsets[i + 1]);
               return result;
            }

            pos += offsets[i + 1];
         }
      } catch (Exception e) {
      }

      // Reached when id is not below the count or any read fails; the caller then gets a one-byte
      // array holding 0.
      return new byte[1];
   }

   /**
    * Returns null without reading when GameCanvas.verifyHash17() is true. Entity 11 switches to
    * file 11_1.npc once progress[0] reaches 13; every other case reads "<id>.npc".
    */
   public byte[] readNpcFile(int id) {
      if(GameCanvas.verifyHash17()) {
         return null;
      } else {
         InputStream is;
         if(this.game.progress[0] >= 13 && id == 11) {
            is = GameCanvas.openResource(this.getClass(), "/Data/NPC/11_1.npc");
         } else {
            is = GameCanvas.openResource(this.getClass(), "/Data/NPC/" + id + ".npc");
         }

         // Only the read is guarded; an exception from openResource reaches the caller, and both
         // callers, loadEntity and loadActiveSprites, wrap this call in try.
         try {
            byte[] data = new byte[is.available()];
            is.read(data, 0, data.length);
            is.close();
            return data;
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Fills one active slot from the NPC file, walking the same three 13-byte-header sprite records
    * that loadEntity skips, then setting position, starting frame and frame timer.
    */
   public void loadActiveSprites(int id, int slot) {
      try {
         byte[] data = this.readNpcFile(id);
         int pos = 34;

         // For record i the duration byte goes to [1+i], the two offsets to [8+2i] and [9+2i]
         // (cast to byte), and the image is decoded straight from the file bytes at pos.
         for(int i = 0; i < 3; ++i) {
            int size = this.game.readIntLE(data, pos);
            this.activeData[slot][1 + i] = data[pos + 4];
            pos += 5;
            this.activeData[slot][8 + (i << 1)] = (byte)this.game.readIntLE(data, pos);
            this.activeData[slot][9 + (i << 1)] = (byte)this.game.readIntLE(data, pos + 4);
            pos += 8;
            this.activeImages[slot][i] = Image.createImage(data, pos, size);
            pos += size;
         }

         // Position comes from entityData, so setEntityPlace must write the new x/y before it
         // calls activateEntity.
         this.activeData[slot][4] = this.entityData[id][1];
         this.activeData[slot][5] = this.entityData[id][2];
         // Entities 59..61 and 63 always start on frame 0; the rest start on frame randomInt(2).
         if(id >= 59 && id <= 61) {
            this.activeData[slot][6] = 0;
         } else if(id == 63) {
            this.activeData[slot][6] = 0;
         } else {
            this.activeData[slot][6] = (byte)this.game.randomInt(2);
         }

         // Timers are staggered so entities on screen do not change frames together: a starting
         // frame lasting 20 gives 15 + randomInt(10).
         this.activeData[slot][7] = (byte)(this.activeData[slot][1 + this.activeData[slot][6]] - 5 + this.game.randomInt(10));

      } catch (Exception e) {
      }

   }

   /**
    * Draws active entities in two passes around the player's row and, in pass 1 only, also runs
    * the per-frame logic and overlays of the flags[26], flags[28] and flags[29] scenes and then
    * the head badges.
    */
   public void drawEntities(Graphics g, int layer) {
      for(int i = 0; i < this.activeCount; ++i) {
         // Layer 0 takes entities on rows above the player and layer 1 those below. On the
         // player's own row layer 0 takes them when optionCount > 0 and layer 1 otherwise, so each
         // entity is drawn, and has its timer counted down, in exactly one of the two passes.
         if(this.activeData[i][0] >= 0 && (this.activeData[i][5] < this.game.cursorY && layer == 0 || this.activeData[i][5] > this.game.cursorY && layer == 1 || this.activeData[i][5] == this.game.cursorY && layer == 0 && this.game.optionCount > 0 || this.activeData[i][5] == this.game.cursorY && layer == 1 && this.game.optionCount <= 0)) {
            // Entity 63 is held on frame 2 while talk 64 is shown in state 6 or once flags[44] is
            // 1, the flag onTalkKey sets after that talk's script begins.
            if(this.activeData[i][0] == 63) {
               if((this.game.state == 6 && this.talkState[7] == 64) || this.game.flags[44] == 1) {
                  this.activeData[i][6] = 2;
                  this.activeData[i][7] = 2;
               }
            } else if(this.activeData[i][0] == 23 && this.entityData[this.activeData[i][0]][0] == 1) {
               this.activeData[i][6] = 0;
            }

            // Coordinates are the bottom-left of the sprite: the tile's left edge plus the frame's
            // x offset, and the bottom of the tile row minus 4 plus the frame's y offset. For tile
            // (3, 5) with tileSize 16, no scroll and zero offsets, x = originX + 48 and y =
            // originY + 92.
            int x = this.game.originX + this.activeData[i][4] * this.game.tileSize - this.game.scrollX + this.activeData[i][8 + (this.activeData[i][6] << 1)];
            int y = this.game.originY + (this.activeData[i][5] + 1) * this.game.tileSize - this.game.scrollY - 4 + this.activeData[i][9 + (this.activeData[i][6] << 1)];
            // Entities 59..61 never count down, so they keep their frame unless their timer
            // already started at or below zero.
            if(this.activeData[i][0] < 59 || this.activeData[i][0] > 61) {
               --this.activeData[i][7];
            }

            // In some scene states particular entities are drawn with a scene image from endImages
            // instead of their own frames; these images are drawn without the on-screen test.
            if(this.game.flags[29] >= 2 && this.activeData[i][0] == 10) {
               // The bottom-left anchor matches how x and y were computed.
               g.drawImage(this.game.endImages[0], x, y, Graphics.BOTTOM | Graphics.LEFT);
            } else if(this.game.flags[29] >= 2 && this.activeData[i][0] == 45) {
               g.drawImage(this.game.endImages[1], x, y, Graphics.BOTTOM | Graphics.LEFT);
            } else if(this.game.flags[15] >= 3 && this.activeData[i][0] == 12) {
               g.drawImage(this.game.endImages[0], x - 5, y - 2, Graphics.BOTTOM | Graphics.LEFT);
            } else if(this.game.flags[15] >= 3 && this.activeData[i][0] == 13) {
               g.drawImage(this.game.endImages[1], x - 4, y - 2, Graphics.BOTTOM | Graphics.LEFT);
            } else if(this.game.flags[46] == 2 && this.activeData[i][0] == 3) {
               x = this.game.originX + 9 * this.game.tileSize - this.game.scrollX + 8;
               y = this.game.originY + 15 * this.game.tileSize - this.game.scrollY + 8;
               g.drawImage(this.game.chImages[6], x, y, Graphics.BOTTOM | Graphics.LEFT);
            } else if(this.game.isOnScreen(x - this.game.originX, y - this.game.originY - this.activeImages[i][this.activeData[i][6]].getHeight(), this.activeImages[i][this.activeData[i][6]].getWidth(), this.activeImages[i][this.activeData[i][6]].getHeight())) {
               g.drawImage(this.activeImages[i][this.activeData[i][6]], x, y, Graphics.BOTTOM | Graphics.LEFT);
            }

            // When the frame time runs out: entity 63 alternates frames 0 and 1 unless held on 2,
            // entity 23 on map 1 stays on 0, and every other entity cycles 0 → 1 → 2 → 0.
            if(this.activeData[i][7] <= 0) {
               if(this.activeData[i][0] == 63) {
                  if((this.game.state == 6 && this.talkState[7] == 64) || this.game.flags[44] == 1) {
                     this.activeData[i][6] = 2;
                  } else {
                     this.activeData[i][6] = (byte)((this.activeData[i][6] + 1) % 2);
                  }
               } else if(this.activeData[i][0] == 23 && this.entityData[this.activeData[i][0]][0] == 1) {
                  this.activeData[i][6] = 0;
               } else {
                  this.activeData[i][6] = (byte)((this.activeData[i][6] + 1) % 3);
               }

               // Later timers are 10 ticks shorter than the first one: a frame lasting 20 gets 5 +
               // randomInt(10).
               this.activeData[i][7] = (byte)(this.activeData[i][1 + this.activeData[i][6]] - 15 + this.game.randomInt(10));
            }

            // Entity 37 also gets a marker at column 13 on its own baseline row, whichever tile it
            // stands on.
            if(this.activeData[i][0] == 37) {
               g.drawImage(this.game.imgMarkers[1], this.game.originX + this.game.tileSize * 13 - this.game.scrollX, y, Graphics.BOTTOM | Graphics.LEFT);
            }
         }
      }

      // Everything from here runs once per frame because only pass 1 reaches it; counters are
      // stepped here, so the scenes advance at the draw rate.
      if(layer == 1) {
         int posX;
         int posY;
         int j;
         // Scene of flags[26]: a figure at column 5 + counters[5] on row 18 showing frame
         // counters[8], and a second image at tile (5, 16) showing frame counters[9], with
         // counters[7] as the shared tick count.
         if(this.game.flags[26] >= 3) {
            g.drawImage(this.game.endImages[2 + this.game.counters[8]], this.game.originX + (5 + this.game.counters[5]) * this.game.tileSize - this.game.scrollX, this.game.originY + 18 * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.game.endImages[8 + this.game.counters[9]], this.game.originX + 5 * this.game.tileSize - this.game.scrollX, this.game.originY + 16 * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
            // counters[7] % 5 <= 1 makes the arcs show on two of every five ticks while
            // counters[9] is 3. The clip holds them to a 107×30 box and is reset to the full
            // canvas afterward.
            if(this.game.counters[9] == 3 && this.game.counters[7] % 5 <= 1) {
               g.setClip(this.game.originX + 5 * this.game.tileSize - this.game.scrollX + 21, this.game.originY + 15 * this.game.tileSize - this.game.scrollY - 10, 107, 30);
               g.setColor(55017);
               g.drawArc(this.game.originX + 5 * this.game.tileSize - this.game.scrollX, this.game.originY + 15 * this.game.tileSize - this.game.scrollY - 10, 160, 60, 0, 360);
               g.setColor(38121);
               g.drawArc(this.game.originX + 5 * this.game.tileSize - this.game.scrollX, this.game.originY + 15 * this.game.tileSize - this.game.scrollY - 9, 160, 60, 0, 360);
               g.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
            }

            // Three bars for counters[0..2]. Each score is first capped at 5000, and the fill is
            // counters/100 pixels inside a 50-px interior: 2500 draws 25 px and 5000 fills it.
            if(this.game.flags[26] >= 4) {
               for(j = 0; j < 3; ++j) {
                  if(this.game.counters[j] >= 5000) {
                     this.game.counters[j] = 5000;
                  }

                  g.setColor(0);
                  g.drawRect(this.game.originX + 11 * this.game.tileSize - this.game.scrollX + 3, this.game.originY + (12 + (j << 1)) * this.game.tileSize - this.game.scrollY, 52, 5);
                  g.setColor(16777215);
                  g.fillRect(this.game.originX + 11 * this.game.tileSize - this.game.scrollX + 4, this.game.originY + (12 + (j << 1)) * this.game.tileSize - this.game.scrollY + 1, 50, 4);
                  g.setColor(55017);
                  g.fillRect(this.game.originX + 11 * this.game.tileSize - this.game.scrollX + 4, this.game.originY + (12 + (j << 1)) * this.game.tileSize - this.game.scrollY + 1, this.game.counters[j] / 100, 4);
               }
            }

            // flags[26] 4 is the running phase; at 3 the scene is drawn but does not change.
            if(this.game.flags[26] == 4) {
               // While counters[10] is 1, each frame turns one playerStats[4] into 50 points for
               // counters[0]; when none are left counters[10] returns to 0.
               if(this.game.counters[10] == 1) {
                  if(this.game.playerStats[4] > 0) {
                     this.game.counters[0] += 50;
                     --this.game.playerStats[4];
                  } else {
                     this.game.counters[10] = 0;
                  }
               }

               ++this.game.counters[6];
               ++this.game.counters[7];
               // counters[2] drops by 18 each frame while above 18: 800 becomes 782.
               if(this.game.counters[2] > 18) {
                  this.game.counters[2] -= 18;
               }

               // counters[3] is the figure's mode. In mode 0 it steps one column left every 2
               // ticks, cycling frames 0..2, and on reaching column 0 switches to mode 1 on frame
               // 3. In mode 1 it steps right every 3 ticks on frames 3..5 until column 6, then
               // adds 750 + randomInt(150) to counters[2] and returns to mode 0.
               switch(this.game.counters[3]) {
               case 0:
                  if(this.game.counters[6] >= 2) {
                     this.game.counters[6] = 0;
                     this.game.counters[8] = (this.game.counters[8] + 1) % 3;
                     if(this.game.counters[5] > 0) {
                        --this.game.counters[5];
                     } else {
                        this.game.counters[3] = 1;
                        this.game.counters[8] = 3;
                     }
                  }
                  break;
               case 1:
                  if(this.game.counters[6] >= 3) {
                     this.game.counters[6] = 0;
                     ++this.game.counters[8];
                     if(this.game.counters[8] >= 6) {
                        this.game.counters[8] = 3;
                     }

                     if(this.game.counters[5] < 6) {
                        ++this.game.counters[5];
                     } else {
                        this.game.counters[2] += 750 + this.game.randomInt(150);
                        this.game.counters[3] = 0;
                        this.game.counters[8] = 0;
                     }
                  }
               }

               // counters[4] 0 waits until counters[7] reaches 10, or reaches 5 and randomInt(100)
               // <= 40, then starts image frame 1. Frames rise every 5 ticks to 3, which is held
               // until counters[7] reaches 20. Each tick where counters[7] % 5 is 1 (ticks 1, 6,
               // 11, 16) adds 40 + randomInt(40) to counters[1].
               switch(this.game.counters[4]) {
               case 0:
                  if(this.game.counters[7] >= 10 || this.game.counters[7] >= 5 && this.game.randomInt(100) <= 40) {
                     this.game.counters[7] = 0;
                     this.game.counters[4] = 1;
                     this.game.counters[9] = 1;
                  }
                  break;
               case 1:
                  if(this.game.counters[9] <= 2) {
                     if(this.game.counters[7] >= 5) {
                        this.game.counters[7] = 0;
                        ++this.game.counters[9];
                     }
                  } else {
                     if(this.game.counters[7] >= 20) {
                        this.game.counters[7] = 0;
                        this.game.counters[9] = 0;
                        this.game.counters[4] = 0;
                     }

                     if(this.game.counters[7] % 5 == 1) {
                        this.game.counters[1] += 40 + this.game.randomInt(40);
                     }
                  }
               }

               // The first score to reach 5000 ends the round with hour 6, flags[26] 5 and message
               // 23/49. Event case 74 then picks the result message.
               if(this.game.counters[0] >= 5000 || this.game.counters[1] >= 5000 || this.game.counters[2] >= 5000) {
                  this.game.hour = 6;
                  this.game.needsRedraw = true;
                  this.game.flags[26] = 5;
                  this.game.enterMessageScreen(23, 49, "");
               }
            }
         } else if(this.game.flags[28] >= 3) {
            g.drawImage(this.game.endImages[8 + this.game.counters[12]], this.game.originX + 8 * this.game.tileSize - this.game.scrollX, this.game.originY + 8 * this.game.tileSize - this.game.scrollY - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.game.endImages[11 + this.game.counters[13]], this.game.originX + 11 * this.game.tileSize - this.game.scrollX - 1, this.game.originY + 8 * this.game.tileSize - this.game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
            // While lane 2 has variant 1 and at least 3 ticks, endImages 16 and 17 alternate on
            // the parity of counters[11].
            if(this.game.counters[14] == 1 && this.game.counters[11] >= 3) {
               g.drawImage(this.game.endImages[14], this.game.originX + 14 * this.game.tileSize - this.game.scrollX - 2, this.game.originY + 8 * this.game.tileSize - this.game.scrollY - 2, Graphics.BOTTOM | Graphics.LEFT);
               g.drawImage(this.game.endImages[16 + this.game.counters[11] % 2], this.game.originX + 14 * this.game.tileSize - this.game.scrollX + 2, this.game.originY + 6 * this.game.tileSize - this.game.scrollY + 8, Graphics.BOTTOM | Graphics.LEFT);
            } else {
               g.drawImage(this.game.endImages[14 + this.game.counters[14]], this.game.originX + 14 * this.game.tileSize - this.game.scrollX - 2, this.game.originY + 8 * this.game.tileSize - this.game.scrollY - 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Three lanes j, at columns 8, 11 and 14. [3+j] is the state (-1 respawn, 0 idle, 1 or
            // 2 active), [6+j] the image, [9+j] the ticks in the current state and [12+j] the
            // variant. Each lane shows its score counters[j] right-aligned in a box.
            for(j = 0; j < 3; ++j) {
               if(this.game.counters[3 + j] >= 0) {
                  g.drawImage(this.game.endImages[this.game.counters[6 + j]], this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX, this.game.originY + 8 * this.game.tileSize - this.game.scrollY - 2, Graphics.TOP | Graphics.LEFT);
               }

               // A lane not in state 1 shows endImages[4]. In state 1 it shows images 5 and 7 for
               // ticks 0..1, image 6 for ticks 2..4, and nothing from tick 5 on.
               if(this.game.counters[3 + j] != 1) {
                  g.drawImage(this.game.endImages[4], this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX + 4, this.game.originY + 8 * this.game.tileSize - this.game.scrollY - 8, Graphics.TOP | Graphics.LEFT);
               } else if(this.game.counters[3 + j] == 1) {
                  if(this.game.counters[9 + j] <= 1) {
                     g.drawImage(this.game.endImages[5], this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX - 6, this.game.originY + 8 * this.game.tileSize - this.game.scrollY - 8, Graphics.TOP | Graphics.LEFT);
                     g.drawImage(this.game.endImages[7], this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX + 1, this.game.originY + 8 * this.game.tileSize - this.game.scrollY - 9, Graphics.TOP | Graphics.LEFT);
                  } else if(this.game.counters[9 + j] < 5) {
                     g.drawImage(this.game.endImages[6], this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX - 14, this.game.originY + 8 * this.game.tileSize - this.game.scrollY + 7, Graphics.TOP | Graphics.LEFT);
                  }
               }

               g.setColor(16773599);
               g.fillRect(this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX - 9, this.game.originY + 8 * this.game.tileSize - this.game.scrollY + 22, 30, 17);
               g.setColor(2686986);
               g.drawRect(this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX - 9, this.game.originY + 8 * this.game.tileSize - this.game.scrollY + 22, 29, 16);
               g.drawString(this.game.counters[j] + "", this.game.originX + (8 + j * 3) * this.game.tileSize - this.game.scrollX + 19, this.game.originY + 8 * this.game.tileSize - this.game.scrollY + 24 + this.game.textOffset, Graphics.TOP | Graphics.RIGHT);
            }

            // flags[28] 4 is the running phase. Every lane counts one tick per frame, and a lane
            // in state -1 restarts idle with a new random image and cleared ticks and variant,
            // which is why event case 80 starts all lanes at -1.
            if(this.game.flags[28] == 4) {
               for(j = 0; j < 3; ++j) {
                  ++this.game.counters[9 + j];
                  if(this.game.counters[3 + j] == -1) {
                     this.game.counters[3 + j] = 0;
                     this.game.counters[6 + j] = this.game.randomInt(3);
                     this.game.counters[9 + j] = 0;
                     this.game.counters[12 + j] = 0;
                  }
               }

               // Lane 0 leaves idle after 8 ticks, or after 5 when randomInt(100) <= 30. Another
               // roll picks state 1 with variant 1 (randomInt(100) <= 85) or state 2 with variant
               // 2. State 1 ends after 5 ticks and scores a point in counters[0]; state 2 ends
               // after 12 ticks without a point.
               switch(this.game.counters[3]) {
               case 0:
                  if(this.game.counters[9] >= 8 || this.game.counters[9] >= 5 && this.game.randomInt(100) <= 30) {
                     if(this.game.randomInt(100) <= 85) {
                        this.game.counters[3] = 1;
                        this.game.counters[12] = 1;
                        this.game.counters[9] = 0;
                     } else {
                        this.game.counters[3] = 2;
                        this.game.counters[12] = 2;
                        this.game.counters[9] = 0;
                     }
                  }
                  break;
               case 1:
                  if(this.game.counters[9] >= 5) {
                     this.game.counters[3] = -1;
                     ++this.game.counters[0];
                  }
                  break;
               case 2:
                  if(this.game.counters[9] >= 12) {
                     this.game.counters[3] = -1;
                  }
               }

               // Lane 1 is only moved on from states 1 and 2 here: state 1 ends after 5 ticks and
               // scores counters[1], state 2 ends after 15 ticks without a point.
               switch(this.game.counters[4]) {
               case 1:
                  if(this.game.counters[10] >= 5) {
                     this.game.counters[4] = -1;
                     ++this.game.counters[1];
                  }
                  break;
               case 2:
                  if(this.game.counters[10] >= 15) {
                     this.game.counters[4] = -1;
                  }
               }

               // Lane 2 leaves idle after 9 ticks, or after 6 when randomInt(100) <= 40, and then
               // has only state 1, which ends after 10 ticks and scores counters[2].
               switch(this.game.counters[5]) {
               case 0:
                  if(this.game.counters[11] >= 9 || this.game.counters[11] >= 6 && this.game.randomInt(100) <= 40) {
                     this.game.counters[5] = 1;
                     this.game.counters[14] = 1;
                     this.game.counters[11] = 0;
                  }
                  break;
               case 1:
                  if(this.game.counters[11] >= 10) {
                     this.game.counters[5] = -1;
                     ++this.game.counters[2];
                  }
               }

               // The first lane to reach 50 ends the round: hour 6, flags[28] 5 and message 40/39;
               // event case 81 then picks the result message.
               if(this.game.counters[0] >= 50 || this.game.counters[1] >= 50 || this.game.counters[2] >= 50) {
                  this.game.hour = 6;
                  this.game.needsRedraw = true;
                  this.game.flags[28] = 5;
                  this.game.enterMessageScreen(40, 39, "");
               }
            }
         } else if(this.game.flags[29] == 3) {
            for(j = 0; j < 3; ++j) {
               this.game.drawIcon(g, 0, this.game.counters[j << 1], this.game.originX + (7 + (j << 1)) * this.game.tileSize - this.game.scrollX, this.game.originY + 10 * this.game.tileSize - this.game.scrollY, Graphics.TOP | Graphics.LEFT);
            }
         } else if(this.game.flags[29] >= 4) {
            for(j = 0; j < 3; ++j) {
               this.game.drawIcon(g, 0, this.game.counters[j << 1], this.game.originX + (7 + j) * this.game.tileSize - this.game.scrollX, this.game.originY + 6 * this.game.tileSize - this.game.scrollY, Graphics.TOP | Graphics.LEFT);
            }

            // From flags[29] 5, score boxes on row 13 appear: counters[6] at column 7 while entity
            // 10 is on map 57, counters[7] at column 9 from stage 6, and counters[8] at column 11
            // from stage 7 while entity 45 is on map 57. Event cases 88..91 judge these same
            // counters.
            if(this.game.flags[29] >= 5) {
               posY = this.game.originY + 13 * this.game.tileSize - this.game.scrollY;
               if(this.entityData[10][0] == 57) {
                  g.setColor(16773599);
                  g.fillRect(this.game.originX + 7 * this.game.tileSize - this.game.scrollX - 12, posY, 34, 18);
                  g.setColor(2686986);
                  g.drawRect(this.game.originX + 7 * this.game.tileSize - this.game.scrollX - 12, posY, 33, 17);
                  g.drawString(this.game.counters[6] + "", this.game.originX + 7 * this.game.tileSize - this.game.scrollX + 20, posY + 1, Graphics.TOP | Graphics.RIGHT);
               }

               if(this.game.flags[29] >= 6) {
                  g.setColor(16773599);
                  g.fillRect(this.game.originX + 9 * this.game.tileSize - this.game.scrollX - 9, posY, 34, 18);
                  g.setColor(2686986);
                  g.drawRect(this.game.originX + 9 * this.game.tileSize - this.game.scrollX - 9, posY, 33, 17);
                  g.drawString(this.game.counters[7] + "", this.game.originX + 9 * this.game.tileSize - this.game.scrollX + 23, posY + 1, Graphics.TOP | Graphics.RIGHT);
               }

               if(this.game.flags[29] >= 7 && this.entityData[45][0] == 57) {
                  g.setColor(16773599);
                  g.fillRect(this.game.originX + 11 * this.game.tileSize - this.game.scrollX - 6, posY, 34, 18);
                  g.setColor(2686986);
                  g.drawRect(this.game.originX + 11 * this.game.tileSize - this.game.scrollX - 6, posY, 33, 17);
                  g.drawString(this.game.counters[8] + "", this.game.originX + 11 * this.game.tileSize - this.game.scrollX + 26, posY + 1, Graphics.TOP | Graphics.RIGHT);
               }
            }
         }

         // One head badge per entity, first match wins: the badge named by badgeIndex[2]/[3]; then
         // the entity's own [22]; then image 5 for the flags[31]/[32] or [36]/[37] targets; then
         // image 4 for the candidate chosen by flags[42] while flags[41] is 2. Each badge sits 2 px
         // above the sprite's top and uses the frame-0 x offset.
         for(j = 0; j < this.activeCount; ++j) {
            if(this.activeData[j][0] >= 0 && this.game.badgeIndex[2] == this.activeData[j][0]) {
               posX = this.game.originX + this.activeData[j][4] * this.game.tileSize - this.game.scrollX + this.activeData[j][8] + 1;
               posY = this.game.originY + (this.activeData[j][5] + 1) * this.game.tileSize - this.game.scrollY - 4 + this.activeData[j][9 + (this.activeData[j][6] << 1)] - this.activeImages[j][this.activeData[j][6]].getHeight() - 2;
               if(this.game.isOnScreen(posX - this.game.originX, posY - this.game.originY - this.game.badgeImages[this.game.badgeIndex[3]].getHeight(), this.game.badgeImages[this.game.badgeIndex[3]].getWidth(), this.game.badgeImages[this.game.badgeIndex[3]].getHeight())) {
                  g.drawImage(this.game.badgeImages[this.game.badgeIndex[3]], posX, posY, Graphics.BOTTOM | Graphics.LEFT);
               }
            } else if(this.activeData[j][0] >= 0 && this.entityData[this.activeData[j][0]][22] >= 0) {
               posX = this.game.originX + this.activeData[j][4] * this.game.tileSize - this.game.scrollX + this.activeData[j][8] + 1;
               posY = this.game.originY + (this.activeData[j][5] + 1) * this.game.tileSize - this.game.scrollY - 4 + this.activeData[j][9 + (this.activeData[j][6] << 1)] - this.activeImages[j][this.activeData[j][6]].getHeight() - 2;
               if(this.game.isOnScreen(posX - this.game.originX, posY - this.game.originY - this.game.badgeImages[0].getHeight(), this.game.badgeImages[0].getWidth(), this.game.badgeImages[0].getHeight())) {
                  g.drawImage(this.game.badgeImages[this.entityData[this.activeData[j][0]][22]], posX, posY, Graphics.BOTTOM | Graphics.LEFT);
               }
            } else if(this.game.currentMap < 93 && this.game.currentMap != 60 && this.activeData[j][0] >= 0 && (this.game.flags[31] == 4 && this.game.flags[32] == this.activeData[j][0] || this.game.flags[36] == 4 && this.game.flags[37] == this.activeData[j][0])) {
               // This badge sits 4 px further right than the others, with x offset +5 instead of
               // +1.
               posX = this.game.originX + this.activeData[j][4] * this.game.tileSize - this.game.scrollX + this.activeData[j][8] + 5;
               posY = this.game.originY + (this.activeData[j][5] + 1) * this.game.tileSize - this.game.scrollY - 4 + this.activeData[j][9 + (this.activeData[j][6] << 1)] - this.activeImages[j][this.activeData[j][6]].getHeight() - 2;
               if(this.game.isOnScreen(posX - this.game.originX, posY - this.game.originY - this.game.badgeImages[0].getHeight(), this.game.badgeImages[0].getWidth(), this.game.badgeImages[0].getHeight())) {
                  g.drawImage(this.game.badgeImages[5], posX, posY, Graphics.BOTTOM | Graphics.LEFT);
               }
            } else if(this.game.flags[46] <= 1 && this.game.currentMap < 93 && this.activeData[j][0] >= 0 && this.candidateIds[this.game.flags[42]] == this.activeData[j][0] && this.game.flags[41] == 2) {
               posX = this.game.originX + this.activeData[j][4] * this.game.tileSize - this.game.scrollX + this.activeData[j][8] + 1;
               posY = this.game.originY + (this.activeData[j][5] + 1) * this.game.tileSize - this.game.scrollY - 4 + this.activeData[j][9 + (this.activeData[j][6] << 1)] - this.activeImages[j][this.activeData[j][6]].getHeight() - 2;
               if(this.game.isOnScreen(posX - this.game.originX, posY - this.game.originY - this.game.badgeImages[0].getHeight(), this.game.badgeImages[0].getWidth(), this.game.badgeImages[0].getHeight())) {
                  g.drawImage(this.game.badgeImages[4], posX, posY, Graphics.BOTTOM | Graphics.LEFT);
               }
            }
         }
      }

   }

   /**
    * Sets [22] to the head badge image and [23] to its ticks, or returns without changes when
    * GameCanvas.verifyHash13() is true. drawEntities shows any [22] >= 0 over the entity.
    */
   public void setEntityBadge(int id, int badge, int ticks) {
      if(GameCanvas.verifyHash13()) {
         return;
      }

      this.entityData[id][22] = (byte)badge;
      this.entityData[id][23] = (byte)ticks;
   }

   /**
    * Opens message msgIdx of talk file T<talkId>.tlk for dialog; text, when not empty, replaces
    * the speaker name in the bubble. Returns at once when GameCanvas.verifyHash13() is true.
    */
   public void startTalk(int talkId, int msgIdx, String text) {
      if(GameCanvas.verifyHash13()) {
         return;
      }

      // Follow-ups and the script flag of the previous talk are cleared first, so tags seen in an
      // earlier message never fire for this one.
      this.pendingGoto = -1;
      this.pendingCallback = -1;
      this.game.talkOverlay = null;
      this.nextFlag = 0;

      // On any read failure the previous talkText and talkTextExtra stay, and the rest of the
      // method still runs on them.
      try {
         InputStream is = GameCanvas.openResource(this.getClass(), "/Data/Talk/T" + talkId + ".tlk");
         byte[] data = new byte[is.available()];
         is.read(data, 0, is.available());
         is.close();
         byte[] header = new byte[8];
         // The file starts with one 8-byte header per message: an offset and an entry length. The
         // copy start below simplifies to the offset itself: message 2 with offset 100 gives 16 +
         // (100 - 24) + 8 = 100.
         System.arraycopy(data, msgIdx << 3, header, 0, 8);
         int offset = this.game.readIntLE(header, 0);
         byte[] entry = new byte[this.game.readIntLE(header, 4)];
         System.arraycopy(data, (msgIdx << 3) + (offset - (msgIdx + 1 << 3)) + 8, entry, 0, entry.length);
         // The entry holds the speaker byte, a 4-byte text length n at 1..4, n text bytes from 5,
         // and any remaining bytes as the command string.
         this.speakerId = entry[0];
         byte[] textBytes = new byte[this.game.readIntLE(entry, 1)];
         System.arraycopy(entry, 5, textBytes, 0, textBytes.length);
         this.talkText = this.game.decodeText(textBytes);
         if(5 + textBytes.length < entry.length) {
            byte[] extraBytes = new byte[entry.length - (5 + textBytes.length)];
            System.arraycopy(entry, 5 + textBytes.length, extraBytes, 0, extraBytes.length);
            this.talkTextExtra = this.game.decodeText(extraBytes);
         } else {
            this.talkTextExtra = null;
         }
      } catch (Exception e) {
      }

      this.returnTalk = (byte)(talkId - 1);
      // A new talkState with [3] 0 makes the next drawTalkBox call build the first page and reset
      // the color.
      this.talkState = new int[9];
      this.talkState[0] = 0;
      this.talkState[3] = 0;
      this.talkState[7] = talkId;
      this.talkState[8] = msgIdx;
      // A name override means the bubble does not show entity talkId - 1, so returnTalk is
      // cleared.
      if(text.length() > 0) {
         this.returnTalk = -1;
      }

      this.buildTalkBubble(talkId, text);
      // Talk ids 60, 61 and 62 skip setPointer; every other talk calls setPointer(talkId - 1, 0).
      if(talkId != 60 && talkId != 61 && talkId != 62) {
         this.game.setPointer(talkId - 1, 0);
      }

      // Text ending in /Pnn also calls runFollowUp(nn, 1, 0) at once: "...hello/P07" gives
      // runFollowUp(7, 1, 0). The length check keeps both substrings inside the text.
      if(this.talkText.length() >= 4 && this.talkText.substring(this.talkText.length() - 4, this.talkText.length() - 2).equals("/P")) {
         this.game.runFollowUp(Integer.parseInt(this.talkText.substring(this.talkText.length() - 2, this.talkText.length())), 1, 0);
      }

   }

   /**
    * Talk ids are entity ids plus one: id 0 uses playerName, any other id uses entityNames[talkId -
    * 1].
    */
   public void buildTalkBubble(int talkId, String text) {
      String name;
      if(text.length() > 0) {
         name = text;
      } else if(talkId == 0) {
         name = this.game.playerName;
      } else {
         name = this.entityNames[talkId - 1];
      }

      // Width is rounded up to a multiple of 7 plus one extra tile, to fit the 7-px background
      // tile: a 30-px name gives 35 and a 28-px name also gives 35. The width is measured with the
      // default font, while the name is drawn with bubbleFont.
      int width = (Font.getDefaultFont().stringWidth(name) / 7 + 1) * 7;
      this.bubbleImage = Image.createImage(width, 23);
      Graphics g = this.bubbleImage.getGraphics();
      g.setFont(this.bubbleFont);

      for(int x = 0; x < width; x += 7) {
         g.drawImage(this.game.imgHud[4], x, 0, Graphics.TOP | Graphics.LEFT);
      }

      // The name is drawn twice, first a shadow one pixel down and right, then the name itself.
      g.setColor(13280643);
      g.drawString(name, width / 2 + 1, 4 + this.game.textOffset / 2, Graphics.TOP | Graphics.HCENTER);
      g.setColor(5187074);
      g.drawString(name, width / 2, 3 + this.game.textOffset / 2, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Called once per frame while a message shows. Each call draws up to five more characters into
    * panelImage, expanding "/" tags on the way, and marks when the page is full or the text has
    * ended.
    */
   public void drawTalkBox(Graphics g) {
      // Runs for a new talk ([3] 0) and for a page requested by onTalkKey ([3] -1): a fresh panel
      // of end caps and middle tiles, with the pen at x 10 and y 10.
      if(this.talkState[3] <= 0) {
         this.panelImage = Image.createImage(this.game.viewWidth, 48);
         this.panelGraphics = this.panelImage.getGraphics();
         this.panelGraphics.setFont(this.bubbleFont);

         // Middle tiles go every 10 px from x 9 up to viewWidth - 9, then the two end caps. The
         // right cap is anchored at its right, so it ends exactly at viewWidth.
         for(int x = 9; x <= this.game.viewWidth - 9; x += 10) {
            this.panelGraphics.drawImage(this.game.imgHud[1], x, 0, Graphics.TOP | Graphics.LEFT);
         }

         this.panelGraphics.drawImage(this.game.imgHud[0], 0, 0, Graphics.TOP | Graphics.LEFT);
         this.panelGraphics.drawImage(this.game.imgHud[2], this.game.viewWidth, 0, Graphics.TOP | Graphics.RIGHT);
         this.talkState[4] = 10;
         this.talkState[5] = 0;
         this.talkState[1] = -1;
         // The color resets only for a new talk, so a color chosen by a tag carries over to the
         // next page.
         if(this.talkState[3] == 0) {
            this.talkState[6] = 0;
         }

         this.talkState[3] = 1;
         ++this.talkState[5];
         this.talkState[5] += 9;
         // Records where this page's text started in the message.
         this.talkState[2] = this.talkState[0];
      }

      // cutsceneActive stays true while characters are being revealed; it is cleared when the page
      // fills or the text ends.
      this.game.cutsceneActive = true;
      this.panelGraphics.setColor(this.textColors[this.talkState[6]]);

      // The budget is five drawn characters per call; a skipped space at a line start and a /Y tag
      // give their step back with --i.
      for(int i = 0; i < 5; ++i) {
         String ch;

         // ch becomes null past the end of the text, so nothing is drawn and only the position and
         // the end checks run.
         if(this.talkText.length() > this.talkState[0]) {
            ch = this.talkText.substring(this.talkState[0], this.talkState[0] + 1);
         } else {
            ch = null;
         }

         // "/" starts a control tag: C color, N name, P/Z follow-up, S sound, Y line break
         if(ch != null && ch.equals("/")) {
            ++this.talkState[0];
            ch = this.talkText.substring(this.talkState[0], this.talkState[0] + 1);
            // /C takes one digit, so only textColors 0..9 can be named; after it ch holds that
            // digit, which matches no later tag, and the character after the tag is read below.
            if(ch.equals("C")) {
               ++this.talkState[0];
               ch = this.talkText.substring(this.talkState[0], this.talkState[0] + 1);
               this.talkState[6] = Integer.parseInt(ch);
               this.panelGraphics.setColor(this.textColors[this.talkState[6]]);
               ++this.talkState[0];
            }

            int nameIdx;
            if(ch.equals("N")) {
               // /Nnn splices entity name nn in place of the four tag characters, or playerName if
               // nn is negative, followed by "/C0". Color 2 is set now, and the spliced /C0
               // returns to color 0 after the name. Stepping back one leaves the read position on
               // the name's first character.
               nameIdx = Integer.parseInt(ch = this.talkText.substring(this.talkState[0] + 1, this.talkState[0] + 3));
               if(nameIdx >= 0) {
                  this.talkText = this.talkText.substring(0, this.talkState[0] - 1) + this.entityNames[nameIdx] + "/C0" + this.talkText.substring(this.talkState[0] + 3, this.talkText.length());
               } else {
                  this.talkText = this.talkText.substring(0, this.talkState[0] - 1) + this.game.playerName + "/C0" + this.talkText.substring(this.talkState[0] + 3, this.talkText.length());
               }

               --this.talkState[0];
               this.talkState[6] = 2;
               this.panelGraphics.setColor(this.textColors[this.talkState[6]]);
            }

            // /Pnn and /Znn store a two-digit target, and /Snn calls setPaused(nn, false). Each
            // moves past the letter and digits, and ch, now the digits, matches no later tag. For
            // "/P07x", pendingGoto becomes 7 and x is the next character drawn.
            if(ch.equals("P")) {
               ch = this.talkText.substring(this.talkState[0] + 1, this.talkState[0] + 3);
               this.pendingGoto = (byte)Integer.parseInt(ch);
               this.talkState[0] += 3;
            }

            if(ch.equals("Z")) {
               ch = this.talkText.substring(this.talkState[0] + 1, this.talkState[0] + 3);
               this.pendingCallback = (byte)Integer.parseInt(ch);
               this.talkState[0] += 3;
            }

            if(ch.equals("S")) {
               ch = this.talkText.substring(this.talkState[0] + 1, this.talkState[0] + 3);
               this.game.setPaused(Integer.parseInt(ch), false);
               this.talkState[0] += 3;
            }

            // /Y forces a line break: moving the pen to viewWidth makes the wrap check below fire,
            // unless the pen is already at the line start, where the break would leave an empty
            // line.
            if(ch.equals("Y")) {
               ch = null;
               if(this.talkState[4] != 10) {
                  this.talkState[4] = this.game.viewWidth;
               }

               --i;
            } else if(this.talkState[0] < this.talkText.length()) {
               ch = this.talkText.substring(this.talkState[0], this.talkState[0] + 1);
            } else {
               ch = null;
            }
         }

         // Spaces at the start of a line (pen x 10) are skipped and do not count toward the five.
         if(this.talkState[4] == 10 && ch != null && ch.equals(" ")) {
            --i;
         } else if(ch != null) {
            // Characters are drawn one by one and the pen moves by textFont's width of each; the y
            // position includes textOffset.
            this.panelGraphics.drawString(ch, this.talkState[4], this.talkState[5] + this.game.textOffset, Graphics.LEFT | Graphics.TOP);
            this.talkState[4] += this.textFont.stringWidth(ch);
         }

         ++this.talkState[0];
         // A line wraps once the pen reaches viewWidth - 16; lines are 16 px apart, so y runs 10 →
         // 26 → 42, and at 32 or more the page holds its two lines and waits for a key with [1] 0.
         if(this.talkState[4] >= this.game.viewWidth - 16) {
            this.talkState[4] = 10;
            this.talkState[5] += 16;
            if(this.talkState[5] >= 32) {
               this.talkState[1] = 0;
               this.game.cutsceneActive = false;
               i = 100;
            }
         }

         // At the end of the text, [1] 1 lets onTalkKey close the talk. A /P target runs before a
         // /Z target, and either is replaced by state 9 while queuedChoices > 0.
         if(this.talkState[0] >= this.talkText.length()) {
            this.talkState[1] = 1;
            this.game.cutsceneActive = false;
            i = 100;
            if(this.pendingGoto >= 0) {
               if(this.game.queuedChoices > 0) {
                  this.game.state = 9;
               } else {
                  this.game.runFollowUp(this.pendingGoto, 0, 0);
               }
            } else if(this.pendingCallback >= 0) {
               if(this.game.queuedChoices > 0) {
                  this.game.state = 9;
               } else {
                  this.game.runFollowUp(this.pendingCallback, 0, 1);
               }
            }
         }
      }

   }

   /**
    * FIRE or KEY_NUM5 advances the dialog. Every call, handled or not, clears pendingKey to
    * -999.
    */
   public void onTalkKey(int key) {
      if(key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
         // Page full: [3] -1 makes the next drawTalkBox build a new page that continues at
         // talkState[0]. Sound is turned off and cutsceneActive set.
         if(this.talkState[1] == 0) {
            this.game.isSoundOn = false;
            this.game.cutsceneActive = true;
            this.talkState[3] = -1;
         } else if(this.talkState[1] == 1) {
            if(this.game.badgeIndex[0] == 0) {
               this.game.badgeIndex[0] = -1;
            }

            this.game.badgeIndex[2] = -1;
            // With a command string, talkState[0] goes back to 0 so runTalkScript reads
            // talkTextExtra from its start, and nextFlag 1 shows commands are waiting. After talk
            // 64, flags[44] also pins entity 63 to frame 2 in drawEntities.
            if(this.talkTextExtra != null) {
               this.nextFlag = 1;
               this.talkState[0] = 0;
               if(this.talkState[7] == 64) {
                  this.game.flags[44] = 1;
               }
            } else {
               this.nextFlag = 0;
            }

            // The screen returns to previousScreen, except three talk/message pairs (0/141, 19/32,
            // 0/536), which go to state 13.
            this.game.state = this.game.previousScreen;
            if(this.talkState[8] == 141 && this.talkState[7] == 0 || this.talkState[8] == 32 && this.talkState[7] == 19 || this.talkState[8] == 536 && this.talkState[7] == 0) {
               this.game.state = 13;
            }

            this.game.cutsceneActive = true;
            this.panelImage = null;
            this.bubbleImage = null;
         }
      }

      this.game.pendingKey = -999;
   }

   /**
    * Runs the command at talkState[0] in talkTextExtra. Fields are fixed-width decimal digits
    * after one letter, and each branch sets nextFlag from the position after its command.
    */
   public void runTalkScript() {
      String script;
      // T + 5 digits (talk 2, message 3) opens another message through runEvent type 0.
      // talkState[0] is not moved here; nextFlag is computed for the position 6 characters on.
      if((script = this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 1)).equals("T")) {
         this.nextFlag = hasScriptText(this.talkState[0] + 6, this.talkTextExtra);
         this.runEvent(0, this.talkTextExtra.substring(this.talkState[0] + 1, this.talkState[0] + 6));
      } else if(script.equals("A")) {
         ++this.talkState[0];
         this.loadAnimation(Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3)));
         this.talkState[0] += 3;
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("M")) {
         this.nextFlag = hasScriptText(this.talkState[0] + 10, this.talkTextExtra);
         this.runEvent(1, this.talkTextExtra.substring(this.talkState[0] + 1, this.talkState[0] + 10));
         this.talkState[0] += 10;
      } else if(script.equals("N")) {
         ++this.talkState[0];
         int first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
         this.talkState[0] += 2;
         int second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3));
         this.talkState[0] += 3;
         this.entityData[first][5] = (byte)second;
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("Y")) {
         ++this.talkState[0];
         int first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3));
         this.talkState[0] += 3;
         this.game.playerCounters[5] = first;
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("Q")) {
         ++this.talkState[0];
         int first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
         this.talkState[0] += 2;
         int second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3));
         this.talkState[0] += 3;
         this.addEntityItem(first, second);
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("E")) {
         ++this.talkState[0];
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
         this.game.completeTask();
      } else if(script.equals("C")) {
         ++this.talkState[0];
         String first = this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2);
         this.talkState[0] += 2;
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
         this.runEventCase(Integer.parseInt(first));
      } else if(script.equals("O")) {
         this.runEvent(2, this.talkTextExtra.substring(this.talkState[0] + 1, this.talkState[0] + 4));
         this.talkState[0] += 4;
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("D")) {
         ++this.talkState[0];
         int first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
         this.talkState[0] += 2;
         int second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3));
         this.talkState[0] += 3;
         this.removeEntityItem(first, second);
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("B")) {
         ++this.talkState[0];
         int first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
         this.talkState[0] += 2;
         // B: returns the entity to its hour-based place and unlocks it, then reapplies this hour's
         // spawn entries.
         this.resetEntityPos(first);
         this.updateSpawns(this.game.hour);
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("S")) {
         ++this.talkState[0];
         this.returnTalk = -1;
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      } else if(script.equals("F")) {
         ++this.talkState[0];
         script = this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 1);
         ++this.talkState[0];
         int first;
         int second;
         if(script.equals("m")) {
            // Fm: a 6-digit amount added to playerCounters[0]; "Fm001500" adds 1500.
            first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 6));
            this.game.playerCounters[0] += first;
            this.talkState[0] += 6;
            this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
            this.game.showMessage("获得" + first + "金币", 0);
         } else if(script.equals("k")) {
            first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
            this.talkState[0] += 2;
            second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 1));
            ++this.talkState[0];
            this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
            if(this.game.skillLevels[first] >= second) {
               if(this.game.skillLevels[first] < 4) {
                  ++this.game.skillLevels[first];
               } else {
                  this.game.skillLevels[first] = 4;
               }
            } else {
               this.game.skillLevels[first] = (byte)second;
            }
         } else {
            int slot;
            // Fs + 2-digit id + 2-digit count + 3-digit message id fills a free seed slot and
            // opens message 0/id. With no free slot the 7 field characters are skipped and only a
            // "full" message is shown.
            if(script.equals("s")) {
               if((slot = this.game.findEmptySeedSlot()) < 0) {
                  this.talkState[0] += 7;
                  this.game.showMessage("种子数量已满.", 1);
                  this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
               } else {
                  first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
                  this.talkState[0] += 2;
                  int cnt = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
                  this.talkState[0] += 2;
                  this.game.seedSlots[slot][0] = (byte)first;
                  this.game.seedSlots[slot][1] = (byte)cnt;
                  second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3));
                  this.talkState[0] += 3;
                  this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
                  this.game.enterMessageScreen(0, second, "");
               }
            } else if(script.equals("b")) {
               // Fb follows the Fs layout but fills bagItems.
               if((slot = this.game.findEmptySlot(0)) < 0) {
                  this.talkState[0] += 7;
                  this.game.showMessage("种子数量已满.", 1);
                  this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
               } else {
                  first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
                  this.talkState[0] += 2;
                  int cnt = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
                  this.talkState[0] += 2;
                  this.game.bagItems[slot][0] = (byte)first;
                  this.game.bagItems[slot][1] = (byte)cnt;
                  second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3));
                  this.talkState[0] += 3;
                  this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
                  this.game.enterMessageScreen(0, second, "");
               }
            } else if(script.equals("d")) {
               first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
               this.talkState[0] += 2;
               second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
               this.talkState[0] += 2;
               this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
               this.game.removeItems(first, second);
            } else if(script.equals("q")) {
               script = this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2);
               this.game.lastCard = Integer.parseInt(script);
               this.talkState[0] += 2;
               this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
               // Fq: a negative 2-digit card id such as "-1" is stored in lastCard but grants
               // nothing.
               if(this.game.lastCard >= 0) {
                  this.game.setCard(this.game.lastCard);
                  this.game.showMessage("获得" + this.game.cardName, 0);
               }
            } else if(script.equals("p")) {
               if(this.game.petCount >= 15) {
                  this.talkState[0] += 5;
                  this.game.showMessage("宠物数量已满.", 1);
                  this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
                  return;
               }

               first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
               this.talkState[0] += 2;
               second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 3));
               this.talkState[0] += 3;
               this.game.addPet(first);
               ++this.game.petCount;
               this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
               this.game.enterMessageScreen(0, second, "");
            }
         }
      } else if(script.equals("I")) {
         ++this.talkState[0];
         int first = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
         this.talkState[0] += 2;
         int second = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
         this.talkState[0] += 2;
         int third = Integer.parseInt(this.talkTextExtra.substring(this.talkState[0], this.talkState[0] + 2));
         this.talkState[0] += 2;
         this.setEntityBadge(first, second, third);
         this.nextFlag = hasScriptText(this.talkState[0], this.talkTextExtra);
      }

   }

   public void resetEntityPos(int id) {
      // With [13] < [14] the alternate place applies only while the hour is strictly between the
      // bounds (for 8 and 18, hour 12 qualifies and hour 8 does not). With [13] > [14] it applies
      // when the hour is above [13] or below [14]. Equal bounds always give the default place
      // [16..18].
      if(this.entityData[id][13] > this.entityData[id][14] && (this.game.hour > this.entityData[id][13] || this.game.hour < this.entityData[id][14]) || this.entityData[id][13] < this.entityData[id][14] && this.game.hour > this.entityData[id][13] && this.game.hour < this.entityData[id][14]) {
         this.setEntityPlace(id, this.entityData[id][10], this.entityData[id][11], this.entityData[id][12]);
      } else {
         this.setEntityPlace(id, this.entityData[id][16], this.entityData[id][17], this.entityData[id][18]);
      }

      // The lock is cleared after the move, so a later updateSpawns may move the entity again.
      this.entityData[id][19] = 0;
   }

   /**
    * Applies one command body from a script. Type 0 opens message talk (2 digits)/msg (3 digits),
    * type 1 places an entity or the player, and type 2 sets a flag.
    */
   public void runEvent(int type, String data) {
      switch(type) {
      case 0:
         int talkId = Integer.parseInt(data.substring(0, 2));
         int msgId = Integer.parseInt(data.substring(2, 5));
         this.game.enterMessageScreen(talkId, msgId, "");
         break;
      case 1:
         int entityId = Integer.parseInt(data.substring(0, 2));
         int map = Integer.parseInt(data.substring(2, 4));
         int x = Integer.parseInt(data.substring(4, 6));
         int y = Integer.parseInt(data.substring(6, 8));
         // Entity -1 moves the player: cursor, facing from the ninth character, view, location and
         // playerMap, and any current selection is cleared.
         if(entityId == -1) {
            this.game.cursorX = x;
            this.game.cursorY = y;
            this.game.playerFacing = Integer.parseInt(data.substring(8, 9));
            this.game.centerView(x, y);
            this.game.setLocation(map);
            this.game.playerMap = this.game.currentMap;
            if(this.game.selectedIndex >= 0) {
               this.game.clearSelection();
               this.game.selectionStep = 0;
               this.game.selectionCursor[1] = 0;
               this.game.selectionCursor[0] = 0;
            }
         } else {
            // The lock digit is written after setEntityPlace, so it applies from the entity's new
            // place on.
            this.setEntityPlace(entityId, map, x, y);
            this.entityData[entityId][19] = (byte)Integer.parseInt(data.substring(8, 9));
         }
         break;
      case 2:
         int flagId = Integer.parseInt(data.substring(0, 2));
         this.game.flags[flagId] = (byte)Integer.parseInt(data.substring(2, 3));
         // Changing flags[1] also requests a full redraw.
         if(flagId == 1) {
            this.game.needsRedraw = true;
         }
      }

   }

   /**
    * Runs one command of the animation script at scriptPos; updateTalk calls it once per tick
    * while waitTicks is 0. Most commands end with advanceScript, which leaves the script state
    * when the text is used up.
    */
   public void runScriptCommand() {
      String script;
      if((script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 1)).equals("O")) {
         this.runEvent(2, this.scriptCode.substring(this.scriptPos + 1, this.scriptPos + 4));
         this.scriptPos += 4;
         this.advanceScript();
      } else if(script.equals("X")) {
         ++this.scriptPos;
         this.game.resetScreen();
      } else if(script.equals("K")) {
         // K: in state 10 it queues FIRE, a key onTalkKey accepts, instead of interacting.
         if(this.game.state == 10) {
            this.game.pendingKey = Canvas.FIRE;
         } else {
            this.game.interact();
         }

         ++this.scriptPos;
         this.advanceScript();
      } else if(script.equals("W")) {
         ++this.scriptPos;
         this.waitTicks = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 2));
         this.scriptPos += 2;
         this.advanceScript();
      } else {
         int first;
         int second;
         // T + 5 digits sets state 5 and opens message talk/msg; scriptPos moves past it, so the
         // script continues after the message.
         if(script.equals("T")) {
            this.game.state = 5;
            this.runEvent(0, this.scriptCode.substring(this.scriptPos + 1, this.scriptPos + 6));
            this.scriptPos += 6;
         } else if(script.equals("M")) {
            ++this.scriptPos;
            script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 1);
            if(this.game.state == 10) {
               // In state 10 only direction 2 has an effect, as pending key RIGHT; other
               // directions are dropped.
               switch(Integer.parseInt(script)) {
               case 2:
                  this.game.pendingKey = Canvas.RIGHT;
                  break;
               default:
                  break;
               }
            } else {
               this.game.moveCursor(Integer.parseInt(script));
            }

            ++this.scriptPos;
            this.advanceScript();
         } else if(script.equals("L")) {
            this.runEvent(1, this.scriptCode.substring(this.scriptPos + 1, this.scriptPos + 10));
            this.scriptPos += 10;
            this.advanceScript();
         } else if(script.equals("F")) {
            ++this.scriptPos;

            // F + two single digits set fadeState[0] and fadeState[1] before the special pairs
            // below are checked.
            for(second = 0; second < 2; ++second) {
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 1);
               this.game.fadeState[second] = (byte)Integer.parseInt(script);
               ++this.scriptPos;
            }

            // F: digits 0 then 1 while fadeTicks is positive cancel the fade and force a redraw. A
            // first digit of 9 clears it outright. fadeState[2] always restarts at 0.
            if(this.game.fadeState[0] == 0 && this.game.fadeState[1] == 1 && this.game.fadeTicks > 0) {
               this.game.fadeTicks = -1;
               this.game.cutsceneActive = true;
               this.game.needsRedraw = true;
               this.game.fadeState[0] = -1;
               this.game.fadeState[3] = 0;
            }

            if(this.game.fadeState[0] == 9) {
               this.game.fadeState[0] = -1;
               this.game.fadeState[3] = 0;
               this.game.fadeTicks = 0;
            }

            this.game.fadeState[2] = 0;
            this.advanceScript();
         } else {
            int third;
            // D + 2-digit length + that many characters shows a caption in state 8: "D05Hello"
            // sets caption "Hello".
            if(script.equals("D")) {
               ++this.scriptPos;
               first = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 2));
               this.scriptPos += 2;
               this.game.caption = this.scriptCode.substring(this.scriptPos, this.scriptPos + first);
               this.scriptPos += first;
               this.game.state = 8;
               this.game.captionTicks = 0;
            } else if(script.equals("P")) {
               ++this.scriptPos;
               first = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 2));
               this.scriptPos += 2;
               second = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 2));
               this.scriptPos += 2;
               third = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 2));
               this.scriptPos += 2;
               // advanceScript runs before the move, so the end-of-script state is set first and
               // what setLocation changes comes after it.
               this.advanceScript();
               // P: map -1 means stay on playerMap at the cursor tile. setLocation is skipped
               // when the map already equals currentMap.
               if(first == -1) {
                  first = this.game.playerMap;
                  second = this.game.cursorX;
                  third = this.game.cursorY;
               }

               this.game.centerView(second, third);
               if(first != this.game.currentMap) {
                  this.game.setLocation(first);
               }
            } else if(script.equals("U")) {
               ++this.scriptPos;
               first = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 1));
               ++this.scriptPos;
               second = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 2));
               if(first == 0) {
                  this.game.setPaused(second, true);
               } else {
                  this.game.setPaused(second, false);
               }

               this.scriptPos += 2;
               this.advanceScript();
            } else if(script.equals("S")) {
               ++this.scriptPos;
               first = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 1));
               ++this.scriptPos;
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               switch(first) {
               case 1:
                  this.game.stage = (byte)Integer.parseInt(script);
                  break;
               default:
                  break;
               }

               this.scriptPos += 2;
               this.advanceScript();
            } else if(script.equals("B")) {
               ++this.scriptPos;
               first = Integer.parseInt(this.scriptCode.substring(this.scriptPos, this.scriptPos + 2));
               this.scriptPos += 2;
               // B: back to the default place and unlocked, then this hour's spawn entries are
               // reapplied.
               this.restoreEntity(first);
               this.updateSpawns(this.game.hour);
               this.advanceScript();
            } else if(script.equals("C")) {
               ++this.scriptPos;
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               // C: two digits for hour and two for frameTick. lastHour is set to the new hour as
               // well.
               this.game.hour = (byte)Integer.parseInt(script);
               this.scriptPos += 2;
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               this.game.frameTick = (byte)Integer.parseInt(script);
               this.scriptPos += 2;
               this.game.needsRedraw = true;
               this.game.lastHour = this.game.hour;
               this.advanceScript();
            } else if(script.equals("A")) {
               ++this.scriptPos;
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               this.scriptPos += 2;
               this.advanceScript();
               this.runEventCase(Integer.parseInt(script));
            } else if(script.equals("I")) {
               ++this.scriptPos;
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               this.scriptPos += 2;
               first = Integer.parseInt(script);
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               this.scriptPos += 2;
               this.game.setPointer(first, Integer.parseInt(script));
               this.advanceScript();
            } else if(script.equals("i")) {
               ++this.scriptPos;
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               this.scriptPos += 2;
               first = Integer.parseInt(script);
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               this.scriptPos += 2;
               second = Integer.parseInt(script);
               script = this.scriptCode.substring(this.scriptPos, this.scriptPos + 2);
               this.scriptPos += 2;
               third = Integer.parseInt(script);
               this.setEntityBadge(first, second, third);
               this.advanceScript();
            } else if(script.equals("Q")) {
               ++this.scriptPos;
               this.advanceScript();
               this.game.closePanel();
            }
         }

      }
   }

   /**
    * Unlike resetEntityPos, ignores the hour and always uses the default place [16..18], then
    * clears the lock.
    */
   public void restoreEntity(int id) {
      this.setEntityPlace(id, this.entityData[id][16], this.entityData[id][17], this.entityData[id][18]);
      this.entityData[id][19] = 0;
   }

   /**
    * At the end of the script, state 10 moves on through subState 1 and every other state returns
    * to 5. hasScriptText's end-of-text handling for talkTextExtra can also run from here.
    */
   public void advanceScript() {
      if(hasScriptText(this.scriptPos, this.scriptCode) == 0) {
         if(this.game.state == 10) {
            this.game.subState = 1;
         } else {
            this.game.state = 5;
         }

      }
   }

   /**
    * Called every tick. Returns at once when GameCanvas.verifyHash17() is true; otherwise it
    * counts waitTicks down and runs one command only when no wait is left.
    */
   public void updateTalk() {
      if(GameCanvas.verifyHash17()) {
         return;
      }

      if(this.waitTicks <= 0) {
         if(this.scriptCode != null) {
            this.runScriptCommand();
         }

      } else {
         --this.waitTicks;
      }
   }

   /**
    * Places the entity on map 50 two tiles from the cursor along playerFacing (0: y - 2, 1: y + 2,
    * 2: x + 2, 3: x - 2) and locks it. Any other playerFacing value only locks it.
    */
   public void moveEntityAway(int id) {
      if(this.game.playerFacing == 0) {
         this.setEntityPlace(id, 50, this.game.cursorX, this.game.cursorY - 2);
      } else if(this.game.playerFacing == 1) {
         this.setEntityPlace(id, 50, this.game.cursorX, this.game.cursorY + 2);
      } else if(this.game.playerFacing == 2) {
         this.setEntityPlace(id, 50, this.game.cursorX + 2, this.game.cursorY);
      } else if(this.game.playerFacing == 3) {
         this.setEntityPlace(id, 50, this.game.cursorX - 2, this.game.cursorY);
      }

      // The lock is set even when the entity was not moved, so updateSpawns leaves it alone in
      // either case.
      this.entityData[id][19] = 1;
   }

   /**
    * Loads animation animId from Animation.dat as the new scriptCode and starts it at position 0
    * in state 7; the state changes even when the read fails, and then the previous scriptCode runs
    * again from 0.
    */
   public void loadAnimation(int animId) {
      this.game.pendingMessage = -1;
      this.waitTicks = 0;
      try {
         InputStream is = GameCanvas.openResource(this.getClass(), "/Data/Animation.dat");
         byte[] buffer = new byte[is.available()];
         is.read(buffer, 0, buffer.length);
         is.close();
         // After a 4-byte value that is read and not used, 8-byte pairs give each animation's
         // offset and length: animation 2 reads its offset at byte 20 and its length at byte 24.
         this.game.readIntLE(buffer, 0);
         int offset = this.game.readIntLE(buffer, 4 + (animId << 3));
         byte[] tmp = new byte[this.game.readIntLE(buffer, 8 + (animId << 3))];
         System.arraycopy(buffer, offset, tmp, 0, tmp.length);
         this.scriptCode = this.game.decodeText(tmp);
      } catch (Exception e) {
      }

      this.scriptPos = 0;
      this.game.state = 7;
   }

   /**
    * Returns without changes when GameCanvas.verifyHash17() is true.
    */
   public void addEntityItem(int id, int item) {
      if(GameCanvas.verifyHash17()) {
         return;
      }

      // Stops at the first of slots [6..9] that is empty or already holds this item; when all four
      // hold other items nothing is written. Setting i to 5 ends the loop.
      for(int i = 0; i < 4; ++i) {
         if(this.entityData[id][6 + i] == -1 || this.entityData[id][6 + i] == item) {
            this.entityData[id][6 + i] = (byte)item;
            i = 5;
         }
      }

   }

   /**
    * Clears every slot holding the item, so an item stored twice is fully removed.
    */
   public void removeEntityItem(int id, int item) {
      for(int i = 0; i < 4; ++i) {
         if(this.entityData[id][6 + i] == item) {
            this.entityData[id][6 + i] = -1;
         }
      }

   }

   /**
    * Fixed game events chosen by number, called from the C talk command, the A script command and
    * other cases. Many cases open a message only when findItem or countItems finds the items; with
    * too few they do nothing, or open the other message where one is given.
    */
   public void runEventCase(int id) {
      switch(id) {
      case 0:
         if(this.game.findItem(6, 0, true) >= 0) {
            this.game.enterMessageScreen(6, 9, "");
         } else {
            this.game.enterMessageScreen(6, 31, "");
         }
         break;
      case 1:
         if(this.game.countItems(5) >= 7) {
            this.game.removeItems(5, 7);
            this.game.enterMessageScreen(3, 14, "");
         } else {
            this.game.enterMessageScreen(3, 13, "");
         }
         break;
      case 2:
         if(this.game.hour < 2) {
            // Before hour 2, entities 15 and 16 go to their default places.
            this.setEntityPlace(15, this.entityData[15][16], this.entityData[15][17], this.entityData[15][18]);
            this.setEntityPlace(16, this.entityData[16][16], this.entityData[16][17], this.entityData[16][18]);
         }
         break;
      // Cases 3, 13 and 26 only call changeGauges with fixed amounts.
      case 3:
         this.game.changeGauges(-3000, -3000, 3);
         break;
      case 4:
         if(this.game.playerCounters[0] >= 5000) {
            this.game.enterMessageScreen(11, 19, "");
            this.game.playerCounters[0] -= 5000;
         } else {
            this.game.enterMessageScreen(11, 20, "");
         }
         break;
      case 5:
         if(this.game.findItem(12, 0, true) >= 0) {
            this.game.enterMessageScreen(14, 6, "");
         } else {
            this.game.enterMessageScreen(14, 7, "");
         }
         break;
      case 6:
         if(this.game.findItem(12, 0, true) >= 0) {
            this.game.enterMessageScreen(14, 9, "");
         } else {
            this.game.enterMessageScreen(14, 7, "");
         }
         break;
      case 7:
         if(this.game.findItem(6, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 84, "");
         }
         break;
      case 8:
         if(this.game.findItem(61, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 85, "");
         }
         break;
      case 9:
         if(this.game.findItem(61, 0, false) >= 0 && this.game.findItem(62, 0, false) >= 0 && this.game.findItem(11, 0, false) >= 0 && this.game.findItem(14, 0, false) >= 0) {
            this.game.removeItems(61, 1);
            this.game.removeItems(62, 1);
            this.game.removeItems(11, 1);
            this.game.removeItems(14, 1);
            this.game.enterMessageScreen(7, 16, "");
         } else {
            this.game.enterMessageScreen(7, 15, "");
         }
         break;
      case 10:
         if(this.game.playerCounters[0] >= 10000) {
            this.game.playerCounters[0] -= 10000;
            this.game.enterMessageScreen(6, 24, "");
         } else {
            this.game.enterMessageScreen(6, 23, "");
         }
         break;
      case 11:
         if(this.game.findItem(63, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 98, "");
         }
         break;
      case 12:
         if(this.game.findItem(2, 0, false) >= 0 && this.game.findItem(16, 0, false) >= 0) {
            this.game.removeItems(2, 1);
            this.game.removeItems(16, 1);
            this.game.enterMessageScreen(7, 29, "");
         } else {
            this.game.enterMessageScreen(7, 30, "");
         }
         break;
      case 13:
         this.game.changeGauges(-5000, 0, 3);
         break;
      case 14:
         ++this.game.flags[8];
         if(this.game.flags[8] >= 8) {
            this.game.enterMessageScreen(0, 122, "");
         }
         break;
      case 15:
         this.game.flags[1] = 0;
         this.game.flags[0] = 0;
         // hour is set to 6 just above, so hour % 6 is 0 and this block always runs, setting time
         // image 1 and resetting the day state.
         this.game.hour = 6;
         this.game.frameTick = 0;
         this.game.playerStats[2] = 2;
         this.game.playerFacing = 3;
         this.game.needsRedraw = true;
         if(this.game.hour % 6 == 0) {
            this.game.setTimeImage(this.game.hour / 6);
            this.game.dayState[0] = 0;
            this.game.lastHour = this.game.hour;
         }
         break;
      // Clears [9] of exactly the eight ids in candidateIds, then refreshes tasks and opens
      // message 0/728.
      case 16:
         this.entityData[2][9] = 0;
         this.entityData[8][9] = 0;
         this.entityData[11][9] = 0;
         this.entityData[23][9] = 0;
         this.entityData[33][9] = 0;
         this.entityData[44][9] = 0;
         this.entityData[47][9] = 0;
         this.entityData[55][9] = 0;
         this.game.refreshTasks();
         this.game.enterMessageScreen(0, 728, "");
         break;
      // Message by tier of playerCounters[0]: 1,000,000+, 100,000+, 10+, or less than 10.
      case 17:
         if(this.game.playerCounters[0] >= 1000000) {
            this.game.enterMessageScreen(7, 39, "");
         } else if(this.game.playerCounters[0] >= 100000) {
            this.game.enterMessageScreen(7, 40, "");
         } else if(this.game.playerCounters[0] >= 10) {
            this.game.enterMessageScreen(7, 41, "");
         } else {
            this.game.enterMessageScreen(7, 38, "");
         }

         // A tenth of the amount, rounded down, is taken: 12345 loses 1234 and keeps 11111; below
         // 10 nothing is taken.
         if(this.game.playerCounters[0] >= 10) {
            int taken = this.game.playerCounters[0] / 10;
            this.game.showMessage("维森特拿走了" + taken + "金币.", 1);
            this.game.playerCounters[0] -= taken;
         }
         break;
      // Sets both gauges to 5000, morning hour 6, and moves six entities to map 1 with each locked
      // so updateSpawns leaves them there.
      case 18:
         this.game.gauges[1] = 5000;
         this.game.gauges[0] = 5000;
         this.game.hour = 6;
         this.game.frameTick = 0;
         this.game.lastHour = this.game.hour;
         this.game.talkedToday[1] = 0;
         this.game.talkedToday[0] = 0;
         this.setEntityPlace(11, 1, 14, 13);
         this.setEntityPlace(4, 1, 16, 11);
         this.setEntityPlace(2, 1, 13, 11);
         this.setEntityPlace(3, 1, 15, 13);
         this.setEntityPlace(9, 1, 15, 11);
         this.setEntityPlace(7, 1, 12, 12);
         this.entityData[11][19] = 1;
         this.entityData[4][19] = 1;
         this.entityData[2][19] = 1;
         this.entityData[3][19] = 1;
         this.entityData[9][19] = 1;
         this.entityData[7][19] = 1;
         break;
      case 19:
         this.game.talkedToday[1] = 0;
         this.game.talkedToday[0] = 0;
         this.game.stage = 12;
         this.setEntityPlace(20, 52, 14, 3);
         this.setEntityPlace(19, 52, 16, 3);
         this.game.flags[12] = 3;
         break;
      case 20:
         if(this.game.findItem(20, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 190, "");
         }
         break;
      case 21:
         if(this.game.countItems(24) >= 5) {
            this.game.removeItems(24, 5);
            this.game.enterMessageScreen(0, 200, "");
         }
         break;
      case 22:
         if(this.game.findItem(23, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 205, "");
         }
         break;
      case 23:
         if(this.game.findItem(23, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 207, "");
         }
         break;
      case 24:
         if(this.game.countItems(22) >= 3) {
            this.game.removeItems(22, 3);
            this.game.enterMessageScreen(0, 215, "");
         }
         break;
      case 25:
         if(this.game.countItems(67) >= 3) {
            this.game.removeItems(67, 3);
            this.game.enterMessageScreen(0, 217, "");
         }
         break;
      case 26:
         this.game.changeGauges(-5000, -1000, 0);
         break;
      case 27:
         if(this.game.countItems(6) >= 10) {
            this.game.removeItems(6, 10);
            this.game.enterMessageScreen(0, 264, "");
         }
         break;
      case 28:
         if(this.game.countItems(64) >= 3 && this.game.countItems(28) >= 2) {
            this.game.removeItems(64, 3);
            this.game.removeItems(28, 2);
            this.game.enterMessageScreen(0, 270, "");
         }
         break;
      case 29:
         if(this.game.countItems(32) >= 5) {
            this.game.removeItems(32, 5);
            this.game.enterMessageScreen(0, 284, "");
            this.game.flags[17] = 1;
         }
         break;
      case 30:
         if(this.game.lastCard == 11) {
            this.game.enterMessageScreen(0, 286, "");
         }
         break;
      case 31:
         if(this.game.countItems(65) >= 20) {
            this.game.removeItems(65, 20);
            this.game.enterMessageScreen(0, 297, "");
         }
         break;
      // Which animation plays depends on where the player stands; any other tile sets stage 13
      // instead.
      case 32:
         this.game.resetPlayer(0);
         this.game.lootTable[2] = 0;
         this.game.lootTable[1] = 0;
         if(this.game.cursorX == 7 && this.game.cursorY == 4) {
            this.loadAnimation(41);
         } else if(this.game.cursorX == 8 && this.game.cursorY == 3) {
            this.loadAnimation(42);
         } else {
            this.game.stage = 13;
         }
         break;
      case 33:
         if(this.game.playerStats[4] >= 5) {
            this.game.playerStats[4] -= 5;
            this.game.enterMessageScreen(0, 316, "");
         }
         break;
      // Clears the objects on the 3×3 block of tiles x 9..11, y 15..17 and redraws each tile's
      // state before animation 44 runs.
      case 34:
         for(int x = 9; x <= 11; ++x) {
            for(int y = 15; y <= 17; ++y) {
               this.game.mapObjects[x][y][0] = -1;
               this.game.setTileState(x, y, this.game.mapTiles[x][y]);
            }
         }

         this.game.playerMap = 1;
         this.loadAnimation(44);
         break;
      // Gives eleven entities one item each; case 36 later removes each of these and gives the
      // next item number instead.
      case 35:
         this.addEntityItem(30, 8);
         this.addEntityItem(31, 17);
         this.addEntityItem(23, 18);
         this.addEntityItem(21, 43);
         this.addEntityItem(27, 11);
         this.addEntityItem(25, 15);
         this.addEntityItem(26, 3);
         this.addEntityItem(34, 4);
         this.addEntityItem(33, 18);
         this.addEntityItem(24, 20);
         this.addEntityItem(29, 13);
         break;
      case 36:
         this.removeEntityItem(30, 8);
         this.removeEntityItem(31, 17);
         this.removeEntityItem(23, 18);
         this.removeEntityItem(21, 43);
         this.removeEntityItem(27, 11);
         this.removeEntityItem(25, 15);
         this.removeEntityItem(26, 3);
         this.removeEntityItem(34, 4);
         this.removeEntityItem(33, 18);
         this.removeEntityItem(24, 20);
         this.removeEntityItem(29, 13);
         this.addEntityItem(30, 9);
         this.addEntityItem(31, 18);
         this.addEntityItem(23, 19);
         this.addEntityItem(21, 44);
         this.addEntityItem(27, 12);
         this.addEntityItem(25, 16);
         this.addEntityItem(26, 4);
         this.addEntityItem(34, 5);
         this.addEntityItem(33, 19);
         this.addEntityItem(24, 21);
         this.addEntityItem(29, 14);
         this.game.flags[8] = 0;
         break;
      case 37:
         if(this.game.findItem(19, 0, true) >= 0) {
            this.game.enterMessageScreen(31, 10, "");
         }
         break;
      case 38:
         if(this.game.findItem(21, 0, true) >= 0) {
            this.game.enterMessageScreen(32, 19, "");
         }
         break;
      case 39:
         if(this.game.findItem(11, 0, true) >= 0) {
            this.game.enterMessageScreen(24, 20, "");
         }
         break;
      case 40:
         if(this.game.findItem(20, 0, true) >= 0) {
            this.game.enterMessageScreen(22, 45, "");
         }
         break;
      case 41:
         if(this.game.findItem(31, 0, true) >= 0) {
            this.game.enterMessageScreen(28, 13, "");
         }
         break;
      case 42:
         if(this.game.findItem(12, 0, true) >= 0) {
            this.game.enterMessageScreen(26, 17, "");
         }
         break;
      case 43:
         if(this.game.findItem(10, 0, true) >= 0) {
            this.game.enterMessageScreen(27, 5, "");
         }
         break;
      case 44:
         if(this.game.findItem(33, 0, true) >= 0) {
            this.game.enterMessageScreen(35, 6, "");
         }
         break;
      case 45:
         if(this.game.findItem(32, 0, true) >= 0) {
            this.game.enterMessageScreen(34, 20, "");
         }
         break;
      case 46:
         if(this.game.findItem(12, 0, true) >= 0) {
            this.game.enterMessageScreen(25, 22, "");
         }
         break;
      case 47:
         if(this.game.findItem(23, 0, true) >= 0) {
            this.game.enterMessageScreen(30, 15, "");
         }
         break;
      // A second counter on flags[8], which case 14 also raises; here message 0/337 opens once it
      // reaches 11.
      case 48:
         ++this.game.flags[8];
         if(this.game.flags[8] >= 11) {
            this.game.enterMessageScreen(0, 337, "");
         }
         break;
      // For the same eleven entities as cases 35 and 36, removes an item and sets [5] to that item
      // number plus one: entity 30 loses 11 and gets 12.
      case 49:
         this.removeEntityItem(30, 11);
         this.entityData[30][5] = 12;
         this.removeEntityItem(31, 20);
         this.entityData[31][5] = 21;
         this.removeEntityItem(23, 21);
         this.entityData[23][5] = 22;
         this.removeEntityItem(21, 46);
         this.entityData[21][5] = 47;
         this.removeEntityItem(27, 14);
         this.entityData[27][5] = 15;
         this.removeEntityItem(25, 18);
         this.entityData[25][5] = 19;
         this.removeEntityItem(26, 6);
         this.entityData[26][5] = 7;
         this.removeEntityItem(34, 7);
         this.entityData[34][5] = 8;
         this.removeEntityItem(33, 21);
         this.entityData[33][5] = 22;
         this.removeEntityItem(24, 23);
         this.entityData[24][5] = 24;
         this.removeEntityItem(29, 16);
         this.entityData[29][5] = 17;
         break;
      // Message by s = playerStats[1] + 4 × playerStats[0]: 7 + s up to s 12, else 11 + s, so s 12
      // opens 19/19 and s 13 opens 19/24.
      case 50:
         if(this.game.playerStats[1] + (this.game.playerStats[0] << 2) <= 12) {
            this.game.enterMessageScreen(19, 7 + this.game.playerStats[1] + (this.game.playerStats[0] << 2), "");
         } else {
            this.game.enterMessageScreen(19, 11 + this.game.playerStats[1] + (this.game.playerStats[0] << 2), "");
         }
         break;
      // Costs 4000 + 1000 × s with the same s as case 50; s 2 costs 6000, and with less money only
      // message 347 opens.
      case 51:
         if(this.game.playerCounters[0] < 4000 + (this.game.playerStats[1] + (this.game.playerStats[0] << 2)) * 1000) {
            this.game.enterMessageScreen(0, 347, "");
         } else {
            this.game.playerCounters[0] -= 4000 + (this.game.playerStats[1] + (this.game.playerStats[0] << 2)) * 1000;
            this.game.enterMessageScreen(0, 348, "");
         }
         break;
      case 52:
         this.setEntityPlace(3, 10, 13, 1);
         this.entityData[3][19] = 1;
         this.setEntityPlace(12, 10, 12, 2);
         this.entityData[12][19] = 1;
         this.setEntityPlace(7, 10, 14, 2);
         this.entityData[7][19] = 1;
         this.setEntityPlace(13, 10, 15, 3);
         this.entityData[13][19] = 1;
         this.setEntityPlace(38, 10, 11, 3);
         this.entityData[38][19] = 1;
         this.setEntityPlace(5, 10, 15, 2);
         this.entityData[5][19] = 1;
         if(this.game.cursorX == 8 && this.game.cursorY == 17) {
            this.loadAnimation(51);
         } else if(this.game.cursorX == 7 && this.game.cursorY == 18) {
            this.loadAnimation(52);
         } else if(this.game.cursorX == 8 && this.game.cursorY == 19) {
            this.loadAnimation(53);
         }

         this.game.flags[0] = 1;
         break;
      // Sets up a scene: noon, fixed player and entity places, and a new 5-slot counters array
      // whose [3] and [4] start at 300 + randomInt(350).
      case 53:
         this.game.hour = 12;
         this.game.frameTick = 0;
         this.game.needsRedraw = true;
         this.game.cursorX = 9;
         this.game.cursorY = 7;
         this.game.playerFacing = 1;
         this.game.centerView(9, 7);
         if(this.game.selectedIndex >= 0) {
            this.game.expBonus = 9;
            this.game.frameCount = 6;
            this.game.facing = 1;
         }

         this.setEntityPlace(12, 10, 6, 7);
         this.setEntityPlace(13, 10, 12, 7);
         this.setEntityPlace(3, 10, 10, 3);
         this.setEntityPlace(7, 10, 6, 4);
         this.setEntityPlace(38, 10, 14, 4);
         this.setEntityPlace(5, 10, 6, 3);
         this.game.counters = new int[5];
         this.game.counters[3] = 300 + this.game.randomInt(350);
         this.game.counters[4] = 300 + this.game.randomInt(350);
         this.game.rebuildScene();
         break;
      case 54:
         int winner;
         // The larger of [0] and [1] wins, with a tie going to 1; [2] takes it only when strictly
         // larger. Winner 1 also raises playerCounters[2].
         if(this.game.counters[0] > this.game.counters[1]) {
            winner = 0;
         } else {
            winner = 1;
         }

         if(this.game.counters[winner] < this.game.counters[2]) {
            winner = 2;
         }

         if(winner == 1) {
            ++this.game.playerCounters[2];
         }

         this.game.enterMessageScreen(4, 58 + winner, "");
         this.game.flags[1] = 0;
         this.game.flags[0] = 0;
         break;
      case 55:
         if(this.game.flags[26] > 0) {
            this.game.enterMessageScreen(99, 13, "村民们");
         } else if(this.game.flags[28] > 0) {
            this.game.enterMessageScreen(99, 17, "村民们");
         } else if(this.game.flags[46] == 2) {
            this.game.enterMessageScreen(99, 18 + this.game.chosenIndex, "嘉宾们");
         } else {
            this.game.enterMessageScreen(99, 0, "村民们");
         }
         break;
      // A tie for the top with counters[1] still gives message 358.
      case 56:
         if(this.game.counters[1] >= this.game.counters[0] && this.game.counters[1] >= this.game.counters[2]) {
            this.game.enterMessageScreen(0, 358, "");
         } else {
            this.game.enterMessageScreen(0, 359, "");
         }
         break;
      case 57:
         this.game.flags[16] = 3;
         this.game.redrawTile(this.game.mapBuffer, 7, 11, 7 * this.game.tileSize - this.game.scrollX, 11 * this.game.tileSize - this.game.scrollY);
         this.game.hour = 6;
         this.game.frameTick = 0;
         this.game.updateTime(this.game.hour, false);
         this.game.reloadScene();
         break;
      case 58:
         this.game.enterMessageScreen(98, 51, "信");
         this.game.redrawTile(this.game.mapBuffer, 7, 11, 7 * this.game.tileSize - this.game.scrollX, 11 * this.game.tileSize - this.game.scrollY);
         this.setEntityPlace(3, 62, 7, 7);
         this.entityData[3][19] = 1;
         break;
      case 59:
         for(int x = 0; x < 3; ++x) {
            for(int y = 0; y < 2; ++y) {
               this.game.mapObjects[16 + x][15 + y][0] = -1;
               this.game.redrawTile(this.game.mapBuffer, 16 + x, 15 + y, (16 + x) * this.game.tileSize - this.game.scrollX, (15 + y) * this.game.tileSize - this.game.scrollY);
            }
         }

         this.game.enterMessageScreen(9, 25, "");
         break;
      case 60:
         this.game.mapTiles[10][2] = 4;
         this.game.redrawTile(this.game.mapBuffer, 10, 2, 10 * this.game.tileSize - this.game.scrollX, 2 * this.game.tileSize - this.game.scrollY);
         this.setEntityPlace(8, 2, 11, 3);
         this.game.enterMessageScreen(9, 30, "");
         break;
      case 61:
         this.game.mapTiles[11][2] = 4;
         this.game.redrawTile(this.game.mapBuffer, 11, 2, 11 * this.game.tileSize - this.game.scrollX, 2 * this.game.tileSize - this.game.scrollY);
         this.loadAnimation(62);
         break;
      case 62:
         if(this.game.findItem(17, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 412, "");
         }
         break;
      case 63:
         if(this.game.findItem(73, 0, false) >= 0 && this.game.findItem(45, 0, false) >= 0) {
            this.game.removeItems(73, 1);
            this.game.removeItems(45, 1);
            this.game.enterMessageScreen(0, 442, "");
         }
         break;
      // A player at column 7 gets case 50 directly; otherwise animation 47 plays.
      case 64:
         this.game.playerFacing = 0;
         if(this.game.cursorX == 7) {
            this.runEventCase(50);
         } else {
            this.loadAnimation(47);
         }
         break;
      case 65:
         this.game.resetEvent();
         break;
      // Resets three entities, then gives entity 8 a new alternate place and equal bounds of 24.
      // With equal bounds resetEntityPos always picks the default place [16..18], so entity 8 goes
      // there.
      case 66:
         this.resetEntityPos(3);
         this.resetEntityPos(22);
         this.resetEntityPos(39);
         this.entityData[8][10] = 69;
         this.entityData[8][11] = 6;
         this.entityData[8][12] = 10;
         this.entityData[8][14] = 24;
         this.entityData[8][13] = 24;
         this.resetEntityPos(8);
         break;
      case 67:
         if(this.game.countItems(63) >= 5) {
            this.game.removeItems(63, 5);
            this.game.enterMessageScreen(0, 477, "");
         }
         break;
      case 68:
         if(this.game.findItem(43, 0, true) >= 0) {
            this.game.enterMessageScreen(0, 493, "");
         }
         break;
      case 69:
         if(this.game.countItems(43) >= 10) {
            this.game.removeItems(43, 10);
            this.game.enterMessageScreen(0, 495, "");
         }
         break;
      // Empties both gauges, queues message 508 and takes entity 53 off every map with map -1.
      case 70:
         this.game.gauges[1] = 0;
         this.game.gauges[0] = 0;
         this.game.changeGauges(0, 0, 0);
         this.game.pendingMessage = 508;
         this.setEntityPlace(53, -1, 0, 0);
         break;
      case 71:
         if(this.game.countItems(24) >= 10) {
            this.game.removeItems(24, 10);
            this.game.enterMessageScreen(0, 522, "");
         }
         break;
      case 72:
         this.game.enterMessageScreen(98, 52, "国王的信");
         break;
      // Setup for the flags[26] scene: counters gets 11 slots, matching indices 0..10 used in
      // drawEntities, and five entities are locked on map 55; the animation depends on the
      // player's tile.
      case 73:
         this.game.counters = new int[11];
         this.setEntityPlace(22, 55, 15, 13);
         this.entityData[22][19] = 1;
         this.setEntityPlace(23, 55, 14, 14);
         this.entityData[23][19] = 1;
         this.setEntityPlace(29, 55, 16, 14);
         this.entityData[29][19] = 1;
         this.setEntityPlace(33, 55, 17, 13);
         this.entityData[33][19] = 1;
         this.setEntityPlace(21, 55, 17, 15);
         this.entityData[21][19] = 1;
         if(this.game.cursorX == 8 && this.game.cursorY == 3) {
            this.loadAnimation(92);
         } else if(this.game.cursorX == 8 && this.game.cursorY == 1) {
            this.loadAnimation(94);
         } else if(this.game.cursorX == 9 && this.game.cursorY == 2) {
            this.loadAnimation(93);
         }
         break;
      case 74:
         // The first score at 5000, checked in order 0, 1, 2, decides; index 0, the player's
         // lane, also raises playerCounters[2].
         for(int i = 0; i < 3; ++i) {
            if(this.game.counters[i] >= 5000) {
               if(i == 0) {
                  ++this.game.playerCounters[2];
               }

               this.game.enterMessageScreen(23, 50 + i, "");
               i = 3;
            }
         }
         break;
      // Ends the flags[26] scene: the same five entities go back, flags[26] becomes 1 and the
      // scene images are dropped.
      case 75:
         this.resetEntityPos(22);
         this.resetEntityPos(23);
         this.resetEntityPos(29);
         this.resetEntityPos(21);
         this.resetEntityPos(33);
         this.game.flags[1] = 0;
         this.game.flags[0] = 0;
         this.game.flags[26] = 1;
         this.game.endImages = null;

         // Redraws the 2×6 block of tiles x 12..13, y 12..17: cell % 2 picks the column and row *
         // 2 + cell / 2 the row.
         for(int row = 0; row < 3; ++row) {
            for(int cell = 0; cell < 4; ++cell) {
               this.game.redrawTile(this.game.mapBuffer, 12 + cell % 2, 12 + (row << 1) + cell / 2, (12 + cell % 2) * this.game.tileSize - this.game.scrollX, (12 + (row << 1) + cell / 2) * this.game.tileSize - this.game.scrollY);
            }
         }

         // Result read before counters is set to null below; message 566 when the player's lane,
         // counters[0], reached 5000.
         if(this.game.counters[0] >= 5000) {
            this.game.enterMessageScreen(0, 566, "");
         } else {
            this.game.enterMessageScreen(0, 567, "");
         }

         this.game.counters = null;
         break;
      case 76:
         this.game.resetEvent();
         this.game.enterMessageScreen(0, 568 + this.game.randomInt(2), "");
         break;
      case 77:
         this.game.setPaused(9, true);
         this.game.stage = 14;
         this.game.talkedToday[1] = 0;
         this.game.talkedToday[0] = 0;
         break;
      case 78:
         this.game.mapTiles[7][9] = 8;
         this.game.redrawTile(this.game.mapBuffer, 7, 9, this.game.originX + this.game.tileSize * 7 - this.game.scrollX, this.game.originY + this.game.tileSize * 9 - this.game.scrollY);
         break;
      case 79:
         this.game.resetScreen();
         break;
      // Setup for the flags[28] scene: 15 counters with all three lanes at -1, so the first
      // running frame gives each lane a new start, and seven entities locked on map 56.
      case 80:
         this.game.counters = new int[15];
         this.game.counters[5] = -1;
         this.game.counters[4] = -1;
         this.game.counters[3] = -1;
         this.setEntityPlace(39, 56, 9, 2);
         this.entityData[39][19] = 1;
         this.setEntityPlace(41, 56, 8, 3);
         this.entityData[41][19] = 1;
         this.setEntityPlace(44, 56, 10, 3);
         this.entityData[44][19] = 1;
         this.setEntityPlace(45, 56, 7, 2);
         this.entityData[45][19] = 1;
         this.setEntityPlace(48, 56, 11, 2);
         this.entityData[48][19] = 1;
         this.setEntityPlace(50, 56, 12, 3);
         this.entityData[50][19] = 1;
         this.setEntityPlace(51, 56, 6, 1);
         this.entityData[51][19] = 1;
         if(this.game.cursorX == 8 && this.game.cursorY == 8) {
            this.loadAnimation(100);
         } else if(this.game.cursorX == 9 && this.game.cursorY == 7) {
            this.loadAnimation(101);
         }
         break;
      case 81:
         // The first score at 50 decides; index 1 also raises playerCounters[2].
         for(int i = 0; i < 3; ++i) {
            if(this.game.counters[i] >= 50) {
               if(i == 1) {
                  ++this.game.playerCounters[2];
               }

               this.game.enterMessageScreen(40, 40 + i, "");
               i = 3;
            }
         }
         break;
      // Ends the flags[28] scene: the seven entities go back, flags[28] becomes 1, and tiles at
      // columns 8, 11 and 14 on rows 7..8 are redrawn.
      case 82:
         this.resetEntityPos(39);
         this.resetEntityPos(41);
         this.resetEntityPos(44);
         this.resetEntityPos(45);
         this.resetEntityPos(48);
         this.resetEntityPos(50);
         this.resetEntityPos(51);
         this.game.flags[1] = 0;
         this.game.flags[0] = 0;
         this.game.flags[28] = 1;
         this.game.endImages = null;

         for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 2; ++row) {
               this.game.redrawTile(this.game.mapBuffer, 8 + col * 3, 7 + row, (8 + col * 3) * this.game.tileSize - this.game.scrollX, (7 + row) * this.game.tileSize - this.game.scrollY);
            }
         }

         if(this.game.counters[1] >= 50) {
            this.game.enterMessageScreen(0, 580, "");
         } else {
            this.game.enterMessageScreen(0, 579, "");
         }

         this.game.counters = null;
         break;
      case 83:
         for(int i = 0; i < 3; ++i) {
            this.game.slotStates[i][2] = 5;
         }

         this.loadAnimation(19);
         break;
      case 84:
         for(int i = 0; i < 3; ++i) {
            this.game.bagItems[i][0] = -1;
            this.game.seedSlots[i][0] = -1;
         }

         this.game.mapTiles[9][6] = 2;
         this.game.resetFarm(0, 0);
         this.game.plantDefault(0, 0);
         this.game.plantDefault(0, 0);
         this.game.plantDefault(0, 0);
         this.game.farmCount = 0;
         this.game.farmProgress = 0;
         this.game.mapTiles[10][6] = 19;
         this.game.mapTiles[11][6] = 2;
         this.game.enterMessageScreen(14, 30, "");
         this.game.playerStats[4] = 0;
         this.game.subState = -1;
         break;
      case 85:
         this.game.endImages = null;
         this.game.subState = -1;
         this.game.bagItems[0][0] = -1;
         this.game.enterMessageScreen(14, 30, "");
         break;
      case 86:
         this.resetEntityPos(13);
         this.game.flags[1] = 0;
         this.game.flags[0] = 0;
         this.game.partyData[0][1][0] = 0;
         this.game.partyData[0][0][0] = 0;

         for(int i = 0; i < 3; ++i) {
            this.game.bagItems[i][0] = -1;
            this.game.seedSlots[i][0] = -1;
         }

         this.game.mapTiles[9][6] = 2;
         this.game.resetFarm(0, 0);
         this.game.plantDefault(0, 0);
         this.game.plantDefault(0, 0);
         this.game.plantDefault(0, 0);
         this.game.farmCount = 0;
         this.game.farmProgress = 0;
         this.game.mapTiles[10][6] = 19;
         this.game.mapTiles[11][6] = 2;
         this.game.endImages = null;
         this.game.bagItems[0][0] = -1;
         this.game.subState = -1;
         this.game.enterMessageScreen(0, 20, "");
         this.game.skillLevels[9] = 0;
         this.game.talkOverlay = null;
         this.game.refreshStatus();
         break;
      // Counts bag entries whose item id is 0..57 among the first 40 + 8 × skillLevels[8] slots
      // (level 2 gives 56); any match opens menu 5, none opens message 584.
      case 87:
         int found = 0;

         for(int i = 0; i < 40 + (this.game.skillLevels[8] << 3); ++i) {
            if(this.game.bagItems[i][0] >= 0 && this.game.bagItems[i][0] < 58) {
               ++found;
            }
         }

         if(found > 0) {
            this.game.openMenu(5);
         } else {
            this.game.enterMessageScreen(0, 584, "");
         }
         break;
      // Cases 88..90 compare the flags[29] scores counters[6], [7] and [8] with 1000.
      case 88:
         if(this.game.counters[6] < 1000) {
            this.game.enterMessageScreen(53, 21, "");
         } else {
            this.game.enterMessageScreen(53, 24, "");
         }
         break;
      case 89:
         if(this.game.counters[7] < 1000) {
            this.game.enterMessageScreen(53, 26, "");
         } else {
            this.game.enterMessageScreen(53, 27, "");
         }
         break;
      case 90:
         if(this.game.counters[8] < 1000) {
            this.game.enterMessageScreen(53, 30, "");
         } else {
            this.game.enterMessageScreen(53, 31, "");
         }
         break;
      // Only a strict lead by counters[6] or counters[7] counts; any tie at the top gives message
      // 13. A lead by counters[7] also raises playerCounters[2].
      case 91:
         if(this.game.counters[6] > this.game.counters[7] && this.game.counters[6] > this.game.counters[8]) {
            this.game.enterMessageScreen(59, 11, "");
         } else if(this.game.counters[7] > this.game.counters[6] && this.game.counters[7] > this.game.counters[8]) {
            ++this.game.playerCounters[2];
            this.game.enterMessageScreen(59, 12, "");
         } else {
            this.game.enterMessageScreen(59, 13, "");
         }
         break;
      // Ends the flags[29] scene: seven entities go back, flags[29] becomes 1 and the time is set
      // to hour 15.
      case 92:
         this.resetEntityPos(17);
         this.resetEntityPos(58);
         this.resetEntityPos(10);
         this.resetEntityPos(45);
         this.resetEntityPos(6);
         this.resetEntityPos(4);
         this.resetEntityPos(26);
         this.game.flags[1] = 0;
         this.game.flags[0] = 0;
         this.game.flags[29] = 1;
         this.game.hour = 15;
         this.game.frameTick = 0;
         this.game.needsRedraw = true;
         break;
      case 93:
         this.game.partyData[0][1][0] = 2;
         this.game.partyData[0][0][0] = 2;
         this.game.partyData[0][1][1] = -1;
         this.game.partyData[0][0][1] = -1;
         --this.game.cursorX;
         --this.game.cursorY;
         this.game.centerView(this.game.cursorX, this.game.cursorY);
         this.game.rebuildScene();
         this.game.playerFacing = 3;
         break;
      case 94:
         this.game.partyData[0][1][0] = 0;
         this.game.partyData[0][0][0] = 0;
         this.game.bagItems[1][0] = -1;
         this.game.bagItems[0][0] = -1;
         this.game.subState = -1;
         this.game.enterMessageScreen(14, 30, "");
         break;
      case 95:
         // Opens message 1 + candidateMessages[flags[42]] + flags[43] of the current talk file;
         // index 1 with flags[43] at 2 gives 53.
         this.game.enterMessageScreen(this.talkState[7], 1 + this.candidateMessages[this.game.flags[42]] + this.game.flags[43], "");
         this.game.flags[41] = 0;
         break;
      // Sets [8] of the chosen candidate to 2; addAffection only moves [8] from 0 or below to 1,
      // so this value stays.
      case 96:
         if(this.game.chosenIndex == 1) {
            this.game.enterMessageScreen(8, 16, "");
         } else if(this.game.chosenIndex == 2) {
            this.game.enterMessageScreen(8, 19, "");
         } else {
            this.game.enterMessageScreen(8, 18, "");
         }

         this.entityData[this.candidateIds[this.game.chosenIndex]][8] = 2;
         break;
      case 97:
         // Both place sets become map 60 at (12, 10) and both bounds become 24, so every placement
         // path puts the chosen candidate there whatever the hour.
         byte[] chosen = this.entityData[this.candidateIds[this.game.chosenIndex]];
         chosen[16] = 60;
         chosen[10] = 60;
         chosen[17] = 12;
         chosen[11] = 12;
         chosen[18] = 10;
         chosen[12] = 10;
         chosen[14] = 24;
         chosen[13] = 24;
         // Per candidate, some entities' [5] change, and in cases 0, 3 and 5 one entity's [15]
         // moves to another entity and is set to 0.
         switch(this.game.chosenIndex) {
         case 0:
            this.entityData[11][15] = this.entityData[2][15];
            this.entityData[11][5] = 50;
            this.entityData[2][5] = 76;
            this.entityData[2][15] = 0;
            break;
         case 1:
            this.entityData[8][5] = 95;
            break;
         case 2:
            this.entityData[11][5] = 56;
            break;
         case 3:
            this.entityData[30][15] = this.entityData[23][15];
            this.entityData[30][5] = 13;
            this.entityData[23][5] = 74;
            this.entityData[23][15] = 0;
            break;
         case 4:
            this.entityData[33][5] = 68;
            break;
         case 5:
            this.entityData[48][15] = this.entityData[44][15];
            this.entityData[48][5] = 10;
            this.entityData[44][5] = 62;
            this.entityData[44][15] = 0;
            break;
         case 6:
            this.entityData[47][5] = 56;
            break;
         case 7:
            this.entityData[55][5] = 58;
            this.entityData[52][5] = 35;
            this.entityData[54][6] = -1;
            this.entityData[17][6] = -1;
            this.entityData[52][6] = -1;
            this.entityData[17][5] = 8;
            this.entityData[54][5] = 6;
            break;
         default:
            break;
         }

         // flags[42] keeps the choice, the index read by candidateIds, candidateMessages and the
         // badge in drawEntities.
         this.game.flags[42] = (byte)this.game.chosenIndex;
         this.game.flags[46] = 3;
         this.game.state = 12;
         this.game.menuIndex = 0;
         this.game.chImages = null;
         this.game.needsRedraw = true;
         this.game.cursorIndex = -1;

         // The illustration image is loaded by chosenIndex; a failed load leaves endImages as a
         // one-slot array holding null.
         try {
            this.game.endImages = new Image[1];
            this.game.endImages[0] = Image.createImage("/Image/UI/Ilu/" + this.game.chosenIndex + ".png");
         } catch (Exception e) {
         }

         this.game.showIllustration();
         break;
      // Cases 98 and 99 open one fixed message per chosenIndex 0..7; any other index does nothing.
      case 98:
         switch(this.game.chosenIndex) {
         case 0:
            this.game.enterMessageScreen(0, 696, "");
            break;
         case 1:
            this.game.enterMessageScreen(9, 94, "");
            break;
         case 2:
            this.game.enterMessageScreen(0, 703, "");
            break;
         case 3:
            this.game.enterMessageScreen(0, 25, "");
            break;
         case 4:
            this.game.enterMessageScreen(0, 26, "");
            break;
         case 5:
            this.game.enterMessageScreen(0, 27, "");
            break;
         case 6:
            this.game.enterMessageScreen(0, 711, "");
            break;
         case 7:
            this.game.enterMessageScreen(0, 717, "");
            break;
         default:
            break;
         }
         break;
      case 99:
         switch(this.game.chosenIndex) {
         case 0:
            this.game.enterMessageScreen(3, 74, "");
            break;
         case 1:
            this.game.enterMessageScreen(9, 98, "");
            break;
         case 2:
            this.game.enterMessageScreen(12, 59, "");
            break;
         case 3:
            this.game.enterMessageScreen(24, 72, "");
            break;
         case 4:
            this.game.enterMessageScreen(34, 66, "");
            break;
         case 5:
            this.game.enterMessageScreen(45, 60, "");
            break;
         case 6:
            this.game.enterMessageScreen(48, 54, "");
            break;
         case 7:
            this.game.enterMessageScreen(56, 56, "");
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Returns 1 while pos is inside text, else 0. At the end of the text it can also trigger an
    * event, and it is called both for talkTextExtra and, through advanceScript, for scriptCode.
    */
   public byte hasScriptText(int pos, String text) {
      if(text != null && pos < text.length()) {
         return 1;
      }

      // Applies only for talk 0 with currentMap 60, flags[5] neither 1 nor 2, and flags[21]
      // equal to 1. advanceYear then runs only while playerStats[0] < 3.
      if(this.talkTextExtra != null && this.game.flags[5] != 1 && this.game.flags[5] != 2 && this.talkState[7] == 0 && this.game.currentMap == 60 && this.game.flags[21] == 1) {
         if(this.game.playerStats[0] < 3) {
            this.game.advanceYear();
         }
      } else if(this.talkTextExtra != null && this.game.currentMap == 60 && this.game.flags[9] == 0 && this.game.flags[5] == 1) {
         this.loadAnimation(128);
      }

      return 0;
   }

   /**
    * The candidates' talk ids, candidateIds plus one: the same eight talks, in the same order, that
    * event case 99 opens for chosenIndex 0..7.
    */
   public boolean isCandidateTalk(int talkId) {
      if(talkId != 3 && talkId != 9 && talkId != 12 && talkId != 24 && talkId != 34 && talkId != 45 && talkId != 48 && talkId != 56) {
         return false;
      }

      return true;
   }

   /**
    * Adds affection points only while flags[46] is below 2; bonusLevel 6, 7 or 8 adds 2, 5 or 10
    * to the amount first.
    */
   public void addAffection(int id, int amount) {
      if(this.game.flags[46] < 2) {
         if(this.game.bonusLevel == 6) {
            amount += 2;
         } else if(this.game.bonusLevel == 7) {
            amount += 5;
         } else if(this.game.bonusLevel == 8) {
            amount += 10;
         }

         // At most one level is gained per call: [21] 95 plus 12 gives 107, so [21] becomes 7 and
         // [20] rises by one.
         this.addResult[2] = 0;
         // Every 100 points in [21] raise the level in [20] by one.
         if(this.entityData[id][21] + amount >= 100) {
            this.entityData[id][21] = (byte)(this.entityData[id][21] + amount - 100);
            ++this.entityData[id][20];
            // Reaching level 10 sets [8] to 1, but only when [8] is 0 or below, so the 2 written
            // by event case 96 stays.
            if(this.entityData[id][20] >= 10 && this.entityData[id][8] <= 0) {
               this.entityData[id][8] = 1;
            }

            // At level 100 both level and points stay at 100.
            if(this.entityData[id][20] >= 100) {
               this.entityData[id][20] = 100;
               this.entityData[id][21] = 100;
            }

            this.addResult[2] = 1;
         } else {
            this.entityData[id][21] += amount;
         }

         // Negative amounts never lower the level; the points stop at 0: [21] 3 with -5 gives 0.
         if(this.entityData[id][21] < 0) {
            this.entityData[id][21] = 0;
         }

         this.addResult[0] = (byte)amount;
         this.addResult[1] = 0;
      }
   }

   /**
    * Daily amount per candidate id. Entity 11 gets 6 only from progress[0] 13, and entity 47 gets
    * 10 only with flags[20] at 1. A zero amount still calls addAffection, which resets addResult.
    */
   public void addDailyAffection(int id) {
      switch(id) {
      case 2:
         this.addAffection(2, 5);
         break;
      case 8:
         this.addAffection(8, 12);
         break;
      case 11:
         if(this.game.progress[0] >= 13) {
            this.addAffection(11, 6);
         } else {
            this.addAffection(11, 0);
         }
         break;
      case 23:
         this.addAffection(23, 7);
         break;
      case 33:
         this.addAffection(33, 6);
         break;
      case 44:
         this.addAffection(44, 9);
         break;
      case 47:
         if(this.game.flags[20] == 1) {
            this.addAffection(47, 10);
         } else {
            this.addAffection(47, 0);
         }
         break;
      case 55:
         this.addAffection(55, 1);
         break;
      default:
         break;
      }
   }

   /**
    * Total affection over the eight candidates, each worth level × 100 + points (level 3 with 40
    * points adds 340); returns 0 when GameCanvas.verifyHash13() is true.
    */
   public int getAffectionScore() {
      if(GameCanvas.verifyHash13()) {
         return 0;
      }

      int score = 0;

      for(int i = 0; i < 8; ++i) {
         score += this.entityData[this.candidateIds[i]][20] * 100 + this.entityData[this.candidateIds[i]][21];
      }

      return score;
   }
}
