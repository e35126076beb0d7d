/*
 * Runs the map play screen. It loads a map into a GameWorld, keeps the player and other sprites in
 * fixed-size slot arrays, scrolls a tile view around the player in the top 178 pixels and draws an
 * item strip in the bottom 30. Keys either go to the player or, while a text or choice box is up,
 * scroll and page through that box. Map events are SceneObject linked lists: a trigger, facing or
 * item check picks the first enabled entry, finishEvent or beginEvent shows its text, and
 * runEventEffects applies its effects after the last page, possibly following the chain or loading
 * another map. gameData holds the shared mode, flag bits and selected item that all these paths
 * read and change.
 */
import javax.microedition.lcdui.Canvas;

public final class MapScreen implements Screen {

   private GameLoop sceneController;
   private GameState gameData;
   protected GameWorld level;
   private BitmapFont font;
   private Sprite2 player;
   /**
    * Held key code: -1 and -2 drive line scrolling while a box is up, and pound or star repeat the
    * item strip in update; keyReleased resets it to 0.
    */
   private int lastKey;
   private String itemName;
   /**
    * Pages of wrapped lines for the open box; set to null once the last page is dismissed.
    */
   private String[][] textPages;
   /**
    * Index of the first visible line of the current page; drawScrollList clamps it to the last
    * full screen.
    */
   private int scrollPos;
   /**
    * Choice cursor, 0 or 1, moved only in mode 6; runEventEffects reads it and then resets it to
    * 0.
    */
   private int selection;
   private int pageIndex;
   /**
    * Event whose text or effects are in progress. applyEventStart and runEventEffects read this
    * field, not their argument.
    */
   private SceneObject currentEvent;
   /**
    * 60 slots holding every sprite on the map, including the player; paintMap draws them in array
    * order.
    */
   private Sprite[] actors;
   /**
    * 10 slots for Sprite2 instances, which are also in actors; only these get update called each
    * frame.
    */
   private Sprite[] overlays;
   /**
    * Number of text lines that fit in 148 pixels, e.g. font height 11 gives 148 / 12 = 12 rows.
    */
   private int visibleRows;
   /**
    * Pixel shift of the item strip after a selection change; update eases it back to 0 by 5 per
    * frame.
    */
   protected int menuOffset;
   protected int frameCounter;
   protected int moveTimer;
   /**
    * Frames left to show the selected item's name.
    */
   protected int arrowTimer;
   /**
    * Frames left to show the map banner; set to 90 when a map is loaded.
    */
   protected int bannerTimer;
   protected boolean showingText;
   protected boolean showingChoices;
   /**
    * viewX/viewY are pixel offsets inside the first drawn tile, tileX/tileY the first drawn tile
    * column and row; paintMap sets all four each frame.
    */
   int viewX;
   int viewY;
   int tileX;
   int tileY;

   public MapScreen(GameLoop sceneController, GameState gameData) {
      this.sceneController = sceneController;
      this.gameData = gameData;
   }

   /**
    * Mode 2 makes handleKey ignore all keys and makes render switch the controller to state 9.
    */
   public final void release() {
      Music.stop();
      gameData.setMode((byte)2);
   }

   public final void playStateSound() {
      Music.play(GameWorld.levelMusic[GameState.getCurrentMap()], true);
   }

   /**
    * Modes 3 and 2 keep the existing world. Mode 3 only sets mode 1 and resumes the map music;
    * mode 2 does nothing. Any other mode builds a fresh world and player and loads the current
    * map.
    */
   public final void setupMenu() {
      this.font = this.gameData.textRenderer;
      this.visibleRows = 148 / (this.font.getHeight() + 1);
      if(this.gameData.getMode() != 3 && this.gameData.getMode() != 2) {
         this.actors = new Sprite[60];
         this.overlays = new Sprite[10];
         this.level = new GameWorld();
         this.player = Sprite2.forKind((short)0);
         // The player gets its saved values before loadMap places the map's sprites.
         this.gameData.writeTo(this.player);
         this.level.loadMap(GameState.getCurrentMap(), this, this.gameData);
         // -1 means no item is selected; findNextSelectable forces a forward search from -1, so
         // this picks the lowest owned item or stays -1 when none is owned.
         if(this.gameData.selectedItem == -1) {
            this.gameData.selectedItem = this.findNextSelectable(this.gameData.selectedItem, 1);
         }

         this.bannerTimer = 90;
         // When isRevealed(0, 0) is false, the player starts with dir set to 2.
         if(!this.gameData.isRevealed(0, 0)) {
            this.player.dir = 2;
         }
      } else if(this.gameData.getMode() != 2) {
         this.gameData.setMode((byte)1);
         Music.play(GameWorld.levelMusic[GameState.getCurrentMap()], true);
      }

   }

   /**
    * Stores the tracked actor positions into gameData before the screen stops.
    */
   public final void stopSound() {
      Music.stop();
      this.saveActorPositions();
   }

   public final void update() {
      ++this.moveTimer;
      ++this.frameCounter;
      // Sprites only move while no box is shown; the actors array is re-sorted each frame after
      // the overlays update.
      if(!this.showingText && !this.showingChoices) {
         for(int i = 0; i < 10; ++i) {
            if(this.overlays[i] != null) {
               this.overlays[i].update(this.level, this.player, this.actors, this);
            }
         }

         Sprite.sortByY(this.actors);
      } else if(this.moveTimer > 1) {
         if(this.lastKey == -1) {
            if(this.scrollPos > 0) {
               --this.scrollPos;
            }
         } else if(this.lastKey == -2 && this.scrollPos < this.textPages[this.pageIndex].length - 1) {
            ++this.scrollPos;
         }

         this.moveTimer = 0;
      }

      // keep cycling the inventory while the key is held and the strip has settled
      if((this.lastKey == Canvas.KEY_POUND || this.lastKey == Canvas.KEY_STAR) && this.menuOffset == 0) {
         this.handleKey(this.lastKey);
      }

      // Eases the strip offset toward 0 without overshooting, e.g. 12 goes to 7, then 2, then 0;
      // -8 goes to -3, then 0.
      if(this.menuOffset > 0) {
         this.menuOffset -= 5;
         if(this.menuOffset < 0) {
            this.menuOffset = 0;
         }
      } else if(this.menuOffset < 0) {
         this.menuOffset += 5;
         if(this.menuOffset > 0) {
            this.menuOffset = 0;
         }
      }

      // Both timers stop at 0; render and drawInventory only draw the banner or item name while
      // they are positive.
      if(this.arrowTimer > 0) {
         --this.arrowTimer;
      }

      if(this.bannerTimer > 0) {
         --this.bannerTimer;
      }

   }

   /**
    * The direction cases have no break, so they pass the release to the player and then also clear
    * lastKey; any other key only clears lastKey, which stops strip repeat and box scrolling.
    */
   public final void keyReleased(int key) {
      switch(key) {
         case -4:
         case -3:
         case -2:
         case -1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM8:
            this.player.onKeyReleased(key);
         default:
            this.lastKey = 0;
      }
   }

   public final void handleKey(int key) {
      // In mode 2 every key is ignored.
      if(this.gameData.getMode() != 2) {
         switch(key) {
            // The two soft keys leave the screen, setting mode 2 first, with controller states 9
            // and 3.
            case -7:
               this.gameData.setMode((byte)2);
               this.sceneController.setState((byte)9);
               return;
            case -6:
               this.gameData.setMode((byte)2);
               this.sceneController.setState((byte)3);
               return;
            // Fire and key 5 break out to the shared code after the switch: they go to the player
            // when no box is up, otherwise they advance the page.
            case -5:
            case Canvas.KEY_NUM5:
               break;
            case Canvas.KEY_POUND:
               this.lastKey = Canvas.KEY_POUND;
               // A zero flag word means no item is owned, so the strip does not move and lastKey
               // alone is kept.
               if(this.gameData.getFlags() != 0L) {
                  this.arrowTimer = 30;
                  if(this.findNextSelectable(this.gameData.selectedItem, 1) != this.gameData.selectedItem) {
                     int width = GameState.itemIconWidths[this.gameData.selectedItem];
                     // Right step, e.g. old icon 20 wide and new icon 30 wide: offset += 25, then
                     // += (30 - 20) / 2 = 5, so the strip is drawn 30 pixels off and update slides
                     // it back to centre.
                     this.menuOffset += width + 5;
                     this.gameData.selectedItem = this.findNextSelectable(this.gameData.selectedItem, 1);
                     width = (GameState.itemIconWidths[this.gameData.selectedItem] - width) / 2;
                     this.menuOffset += width;
                  }

                  this.itemName = this.getItemName(this.gameData.selectedItem);
               }
               return;
            case Canvas.KEY_STAR:
               this.lastKey = Canvas.KEY_STAR;
               if(this.gameData.getFlags() != 0L) {
                  this.arrowTimer = 30;
                  // Left step mirrors this. With old width 20 and new width 30, i becomes 5 and
                  // the offset drops by 30 + 5 - 5 = 30.
                  if(this.findNextSelectable(this.gameData.selectedItem, -1) != this.gameData.selectedItem) {
                     int i = GameState.itemIconWidths[this.gameData.selectedItem];
                     this.gameData.selectedItem = this.findNextSelectable(this.gameData.selectedItem, -1);
                     i = (GameState.itemIconWidths[this.gameData.selectedItem] - i) / 2;
                     this.menuOffset -= GameState.itemIconWidths[this.gameData.selectedItem] + 5 - i;
                  }

                  this.itemName = this.getItemName(this.gameData.selectedItem);
               }
               return;
            // With a box up, key 0 breaks out and advances the page like fire.
            case Canvas.KEY_NUM0:
               if(!this.showingText && !this.showingChoices) {
                  // Key 0 uses the selected item on a facing event first; only when none fires
                  // does it start the item's own event.
                  if(!this.activateFacing(this.gameData.selectedItem)) {
                     this.activateEvent(this.gameData.selectedItem);
                  }
                  return;
               }
               break;
            // Any other key moves the player when no box is up; with a box up only the up and down
            // keys act.
            default:
               if(!this.showingText && !this.showingChoices) {
                  this.player.onKeyPressed(key, this);
                  return;
               }

               switch(key) {
                  case -2:
                  case Canvas.KEY_NUM8:
                     this.lastKey = -2;
                     // In mode 6 the choice cursor moves between 0 and 1 together with the line
                     // scroll.
                     if(this.gameData.getMode() == 6 && this.selection < 1) {
                        ++this.selection;
                     }

                     if(this.scrollPos < this.textPages[this.pageIndex].length - 1) {
                        ++this.scrollPos;
                     }

                     // Resetting moveTimer makes update wait two frames before repeating the held
                     // scroll.
                     this.moveTimer = 0;
                     return;
                  case -1:
                  case Canvas.KEY_NUM2:
                     this.lastKey = -1;
                     if(this.gameData.getMode() == 6 && this.selection > 0) {
                        --this.selection;
                     }

                     if(this.scrollPos > 0) {
                        --this.scrollPos;
                     }

                     this.moveTimer = 0;
                     return;
                  default:
                     return;
               }
         }

         if(!this.showingText && !this.showingChoices) {
            this.player.onKeyPressed(key, this);
            return;
         }

         // Dismissing the last page closes the box, turns mode 6 back into mode 5 and only then
         // runs the event's effects, which may open the next box.
         if(this.pageIndex == this.textPages.length - 1) {
            if(this.gameData.getMode() == 6) {
               this.gameData.setMode((byte)5);
            }

            this.showingText = false;
            this.showingChoices = false;
            this.textPages = null;
            this.runEventEffects();
            return;
         }

         // Otherwise it moves to the next page and shows it from its first line.
         ++this.pageIndex;
         this.scrollPos = 0;
      }
   }

   /**
    * The player is put back after the arrays are emptied, so it is always in both actors and
    * overlays.
    */
   public final void clearActors() {
      int i;
      for(i = 0; i < 60; ++i) {
         this.actors[i] = null;
      }

      for(i = 0; i < 10; ++i) {
         this.overlays[i] = null;
      }

      this.addActor(this.player);
   }

   /**
    * Sprite2 instances go into both arrays, other sprites only into actors.
    */
   public final boolean addActor(Sprite item) {
      return item instanceof Sprite2?this.addOverlay(item):this.addToActors(item);
   }

   /**
    * Fills the first empty slot; returns false when all 60 slots are taken.
    */
   public final boolean addToActors(Sprite actor) {
      for(int i = 0; i < 60; ++i) {
         if(this.actors[i] == null) {
            this.actors[i] = actor;
            return true;
         }
      }

      return false;
   }

   /**
    * Returns false when all 10 overlay slots are full; otherwise the result is that of adding to
    * actors.
    */
   public final boolean addOverlay(Sprite actor) {
      for(int i = 0; i < 10; ++i) {
         if(this.overlays[i] == null) {
            this.overlays[i] = actor;
            return this.addToActors(actor);
         }
      }

      return false;
   }

   /**
    * The screen is 176 by 208: the map fills the top 178 pixels and the item strip the bottom 30.
    */
   public final void render(ImageBank bank) {
      bank.setColor(0);
      bank.fillRect(0, 0, 176, 208);
      this.paintMap(bank);
      this.drawInventory(this.gameData.selectedItem, bank);
      bank.setClip(0, 0, 176, 208);
      if(this.bannerTimer > 0) {
         this.drawBanner(bank);
      }

      if(this.showingText || this.showingChoices) {
         int y;
         int height;
         // The variable named height is passed as the box top and y as its height. A full page
         // uses a fixed box from 14 to 164. A shorter page is sized to its lines and centred in
         // the map area, e.g. font height 11 and 3 lines give a height of 40 and a top of (178 -
         // 40) >> 1 = 69.
         if(this.textPages[this.pageIndex].length >= this.visibleRows) {
            height = 14;
            y = 150;
         } else {
            y = (this.font.getHeight() + 1) * this.textPages[this.pageIndex].length + 4;
            height = 178 - y >> 1;
         }

         this.gameData.drawLabel(bank, 13, height, 150, y, (byte)1, null);
         this.drawScrollList(bank, this.font, 13, height, 150, y, this.textPages[this.pageIndex]);
      }

      // The state switch comes after drawing, so the frame in which mode 2 was set is still shown.
      if(this.gameData.getMode() == 2) {
         this.sceneController.setState((byte)9);
      }

   }

   private void paintMap(ImageBank bank) {
      int xPos;
      int yPos;
      // A map narrower than the view is centred with a negative offset, e.g. 8 tiles = 128 pixels
      // gives viewX = -24, so the tiles start 24 pixels in.
      if(this.level.getMapWidth() * 16 < 176) {
         this.tileX = 0;
         this.viewX = -(176 - (this.level.getMapWidth() * 16) >> 1);
      } else if(this.player.getX() - 88 <= 0) {
         this.tileX = 0;
         this.viewX = 0;
      } else if(this.player.getX() + 88 >= this.level.getMapWidth() * 16) {
         this.tileX = (this.level.getMapWidth() * 16 - 176) / 16;
         this.viewX = 0;
      } else {
         // Otherwise the player sits 88 pixels from the left, e.g. x = 205 gives 117, so tileX = 7
         // and viewX = 5.
         this.viewX = (this.player.getX() - 88) % 16;
         this.tileX = (this.player.getX() - 88) / 16;
      }

      // Vertical placement follows the same rules with the 178-pixel map height and 89 as its
      // half.
      if(this.level.getMapHeight() * 16 < 178) {
         this.tileY = 0;
         this.viewY = -(178 - (this.level.getMapHeight() * 16) >> 1);
      } else if(this.player.getY() - 89 <= 0) {
         this.tileY = 0;
         this.viewY = 0;
      } else if(this.player.getY() + 89 >= this.level.getMapHeight() * 16) {
         this.tileY = (this.level.getMapHeight() * 16 - 178) / 16;
         // the 178 pixel view leaves a 14 pixel remainder at the bottom edge
         this.viewY = 14;
      } else {
         this.viewY = (this.player.getY() - 89) % 16;
         this.tileY = (this.player.getY() - 89) / 16;
      }

      int tileCode;
      // At most 13 columns and rows are drawn, stopping once a tile would start past the view.
      // Each column is clipped to its 16-pixel strip so a whole tile sheet can be drawn at a
      // shifted position.
      for(xPos = 0; xPos < 13 && xPos * 16 - this.viewX < 176; ++xPos) {
         bank.setClip(xPos * 16 - this.viewX, 0, 16, 178);

         for(yPos = 0; yPos < 13 && yPos * 16 - this.viewY < 178; ++yPos) {
            // Tile code 0 is empty, and codes above 152 draw nothing.
            if((tileCode = this.level.getTile(xPos + this.tileX, yPos + this.tileY)) != 0) {
               // Codes 1–52, 53–87, 88–122 and 123–152 pick images 3 to 6. Each sheet is drawn
               // shifted left by (code - 1 - range start) tiles, so the wanted tile falls under
               // the column clip; e.g. code 2 puts the sheet's second tile in column xPos.
               if(tileCode <= 52) {
                  bank.drawImage(3, ((xPos - tileCode) + 1) * 16 - this.viewX, yPos * 16 - this.viewY);
               } else if(tileCode <= 87) {
                  bank.drawImage(4, ((xPos - tileCode) + 1 + 52) * 16 - this.viewX, yPos * 16 - this.viewY);
               } else if(tileCode <= 122) {
                  bank.drawImage(5, ((xPos - tileCode) + 1 + 87) * 16 - this.viewX, yPos * 16 - this.viewY);
               } else if(tileCode <= 152) {
                  bank.drawImage(6, ((xPos - tileCode) + 1 + 122) * 16 - this.viewX, yPos * 16 - this.viewY);
               }
            }
         }
      }

      // World pixel position of the view's top-left corner, which each sprite subtracts to find
      // its screen spot.
      xPos = this.tileX * 16 + this.viewX;
      yPos = this.tileY * 16 + this.viewY;

      for(tileCode = 0; tileCode < this.actors.length; ++tileCode) {
         if(this.actors[tileCode] != null) {
            this.actors[tileCode].draw(bank, xPos, yPos);
         }
      }

   }

   /**
    * Steps from current over the 36 item bits and returns the first owned index. If it runs off
    * either end it returns current unchanged, so an equal result means nothing else is owned in
    * that direction. E.g. with items 3 and 7 owned, (3, 1) gives 7, while (7, 1) and (3, -1) both
    * give back their start.
    */
   public final int findNextSelectable(int current, int step) {
      int i = current;
      if(current == -1) {
         step = 1;
      }

      boolean[] states = this.gameData.toBitArray();

      while((current += step) >= 0 && current < 36 && states[current] == false) {
         ;
      }

      if(current < 0 || current >= 36) {
         current = i;
      }

      return current;
   }

   /**
    * The name box sits at the bottom-left of the map area, just above the strip, sized to the text
    * width plus 4.
    */
   public final void drawItemName(ImageBank bank, int idx) {
      this.gameData.drawBox(bank, 0, 178 - this.font.getHeight() - 3, this.font.measure(this.itemName) + 4, this.font.getHeight() + 4, (byte)0, 16777164, 0);
      this.font.draw(bank, 2, 178 - this.font.getHeight() - 1, this.itemName);
   }

   /**
    * The banner box at the top-left is sized from the level's widest line and its line count, with
    * rows font height + 1 apart.
    */
   public final void drawBanner(ImageBank bank) {
      this.gameData.drawBox(bank, 0, 0, this.level.getMaxTextWidth() + 4, this.level.getDialogLines().length * (this.font.getHeight() + 1) + 4, (byte)0, 16777164, 0);

      for(int i = 0; i < this.level.getDialogLines().length; ++i) {
         this.font.draw(bank, 2, 2 + i * (this.font.getHeight() + 1), this.level.getDialogLines()[i]);
      }

   }

   public final void drawInventory(int selected, ImageBank bank) {
      this.drawInventoryHeader(bank);
      // Left x of the selection frame: 10 pixels plus the left arrow width.
      int i = 10 + GameState.markerWidths[1];
      int j;
      int index;
      if(selected != -1) {
         // The selected icon is centred within the frame width markerWidths[2].
         index = j = i + (GameState.markerWidths[2] - GameState.itemIconWidths[selected] >> 1);
         int idx = selected;

         // Draws the selected icon, then walks left through owned items, placing each one 5 pixels
         // plus its own width further left, until no earlier item exists.
         for(this.drawItemIcon(bank, idx, index + this.menuOffset, 180); this.findNextSelectable(idx, -1) != idx; this.drawItemIcon(bank, idx, index + this.menuOffset, 180)) {
            idx = this.findNextSelectable(idx, -1);
            index -= 5 + GameState.itemIconWidths[idx];
         }

         index = j;
         idx = selected;

         // Walks right the same way, moving past the previous icon's width plus 5 before drawing
         // each next item; every position is shifted by menuOffset.
         for(; this.findNextSelectable(idx, 1) != idx; this.drawItemIcon(bank, idx, index + this.menuOffset, 180)) {
            index += 5 + GameState.itemIconWidths[idx];
            idx = this.findNextSelectable(idx, 1);
         }
      }

      // The header left the clip on the strip; this restores the full screen for the name box and
      // frame.
      bank.setClip(0, 0, 176, 208);
      if(this.arrowTimer > 0) {
         this.drawItemName(bank, selected);
      }

      // The selection frame is drawn last, over the icons, centred vertically in the strip: 208 -
      // (30 + h) / 2 equals 178 + (30 - h) / 2.
      bank.drawImageClip(8, i, 208 - (30 + GameState.markerHeights[2] >> 1), GameState.markerWidths[2], GameState.markerHeights[2], -GameState.markerOffsets[2], 0);
   }

   /**
    * Fills the strip and its darker bands, then draws the two side arrows.
    */
   public final void drawInventoryHeader(ImageBank bank) {
      bank.setClip(0, 178, 176, 208);
      bank.setColor(4348256);
      bank.fillRect(0, 178, 176, 30);
      bank.setColor(3163978);
      bank.fillRect(0, 178, 176, 2);
      bank.fillRect(0, 182, 176, 5);
      bank.fillRect(0, 193, 176, 4);
      // frameCounter * 2 / 30 % 2 flips every 15 frames, so the left arrow sits at x 1 or 0 and
      // the mirrored right arrow moves 1 pixel the other way.
      bank.drawImageClip(8, 1 - this.frameCounter * 2 / 30 % 2, 178 + (30 - GameState.markerHeights[1] >> 1), GameState.markerWidths[1], GameState.markerHeights[1], -GameState.markerOffsets[1], 0);
      bank.drawFlipped(8, 175 + this.frameCounter * 2 / 30 % 2 - GameState.markerWidths[1], 178 + (30 - GameState.markerHeights[1] >> 1), GameState.markerWidths[1], GameState.markerHeights[1], -GameState.markerOffsets[1], 0, 0);
   }

   /**
    * Trims the icon to the band between the two side arrows, each 2 + markerWidths[1] wide. A
    * negative extraStart cuts from the left and also shifts the source, so the same icon pixels
    * stay in place. A negative extraWidth cuts from the right.
    */
   public final void drawItemIcon(ImageBank bank, int idx, int dx, int y) {
      // E.g. with an arrow width of 10 the band starts at x 12, so an icon at dx 5 gets extraStart
      // -7: it is drawn at 12, 7 pixels narrower, with its source moved 7 pixels.
      int extraStart = dx - (2 + GameState.markerWidths[1]);
      int extraWidth = 176 - (2 + GameState.markerWidths[1]) - dx - GameState.itemIconWidths[idx];
      if(extraStart > 0) {
         extraStart = 0;
      }

      if(extraWidth > 0) {
         extraWidth = 0;
      }

      // Skips the draw when nothing of the icon remains inside the band.
      if(dx + GameState.itemIconWidths[idx] + extraWidth >= 0 && dx - extraStart <= 176 && GameState.itemIconWidths[idx] + extraStart + extraWidth > 0) {
         bank.drawImageClip(7, dx - extraStart, y, GameState.itemIconWidths[idx] + extraStart + extraWidth, 28, -GameState.itemIconOffsets[idx] + extraStart, 0);
      }

   }

   /**
    * Walks the level's trigger list, testing the player's position against each event's
    * srcX/srcY/srcW/srcH area.
    */
   public final void checkTriggers() {
      for(SceneObject object = this.level.triggerEvents; object != null; object = object.next) {
         // Only the first enabled trigger under the player fires each call. flags 0 matches any
         // facing, otherwise it must equal player.facing.
         if((object.flags == 0 || object.flags == this.player.facing) && Sprite.contains(this.player.getX(), this.player.getY(), object.srcX, object.srcY, object.srcW, object.srcH) && this.isEventEnabled(object)) {
            this.finishEvent(object);
            return;
         }
      }

   }

   /**
    * Only the first enabled actor event whose data equals id fires; later matches are ignored.
    */
   public final void activateById(int id) {
      SceneObject event = this.level.actorEvents;

      while(event != null) {
         if(event.data != id || !this.isEventEnabled(event)) {
            event = event.next;
            continue;
         }

         this.finishEvent(event);
         break;
      }

   }

   /**
    * Starts the first item event whose extra equals id through beginEvent, without any
    * isEventEnabled check.
    */
   public final void activateEvent(int id) {
      SceneObject event;
      for(event = this.level.itemHead; event != null; event = event.next) {
         if(event.extra == id) {
            this.beginEvent(event);
            return;
         }
      }

   }

   /**
    * The probe point is one moveSpeed step ahead of the player: facing 1 looks up, 2 down, 3 left
    * and 4 right.
    */
   public final boolean activateFacing(int id) {
      int offsetX = 0;
      int offsetY = 0;
      SceneObject event = this.level.itemUseEvents;
      switch(this.player.getFacing()) {
      case 1:
         offsetY = -this.player.moveSpeed;
         break;
      case 2:
         offsetY = this.player.moveSpeed;
         break;
      case 3:
         offsetX = -this.player.moveSpeed;
         break;
      case 4:
         offsetX = this.player.moveSpeed;
      }

      while(event != null) {
         // Only events tied to the selected item are considered. Returning true stops the fallback
         // in handleKey.
         if(event.extra == id) {
            boolean hit = false;
            // subKind 0 matches the sprite found at the probe point against event.data; subKind 1
            // uses the facing and area test from checkTriggers. Any other subKind never matches.
            switch(event.subKind) {
            case 0:
               hit = this.player.findHit(this.player.getX() + offsetX, this.player.getY() + offsetY, this.actors) == event.data;
               break;
            case 1:
               hit = event.flags == 0 || event.flags == this.player.facing;
               hit = hit && Sprite.contains(this.player.getX(), this.player.getY(), event.srcX, event.srcY, event.srcW, event.srcH);
            }

            if(hit && this.isEventEnabled(event)) {
               this.finishEvent(event);
               return true;
            }
         }

         event = event.next;
      }

      return false;
   }

   /**
    * Same tests as activateFacing over the action event list, without the item filter; the first
    * enabled match fires.
    */
   public final void activateAdjacent() {
      SceneObject event = this.level.actionEvents;
      int offsetX = 0;
      int offsetY = 0;
      switch(this.player.facing) {
      case 1:
         offsetY = -this.player.moveSpeed;
         break;
      case 2:
         offsetY = this.player.moveSpeed;
         break;
      case 3:
         offsetX = -this.player.moveSpeed;
         break;
      case 4:
         offsetX = this.player.moveSpeed;
      }

      while(true) {
         while(event != null) {
            boolean hit = false;
            switch(event.subKind) {
            case 0:
               hit = this.player.findHit(this.player.getX() + offsetX, this.player.getY() + offsetY, this.actors) == event.data;
               break;
            case 1:
               hit = event.flags == 0 || event.flags == this.player.facing;
               hit = hit && Sprite.contains(this.player.getX(), this.player.getY(), event.srcX, event.srcY, event.srcW, event.srcH);
            }

            if(hit && this.isEventEnabled(event)) {
               this.finishEvent(event);
               break;
            }

            event = event.next;
         }

         return;
      }
   }

   /**
    * Two gates must both pass. mode2 tests flag bits (offsetA must be set, offsetB must be clear,
    * both for 2, none for -1), then mode tests isRevealed pairs in the same pattern. E.g. mode2 2
    * with bit A set and B clear, plus mode -1, gives true. An unknown mode2 or mode value gives
    * false.
    */
   public final boolean isEventEnabled(SceneObject event) {
      boolean enabled = false;
      switch(event.mode2) {
      case -1:
         enabled = true;
         break;
      case 0:
         enabled = this.gameData.isBitSet(event.offsetA);
         break;
      case 1:
         enabled = !this.gameData.isBitSet(event.offsetB);
         break;
      case 2:
         enabled = this.gameData.isBitSet(event.offsetA) && !this.gameData.isBitSet(event.offsetB);
      }

      if(!enabled) {
         return false;
      } else {
         switch(event.mode) {
         case -1:
            return true;
         case 0:
            return this.gameData.isRevealed(event.countA, event.valueA);
         case 1:
            return !this.gameData.isRevealed(event.countB, event.valueB);
         case 2:
            return this.gameData.isRevealed(event.countA, event.valueA) && !this.gameData.isRevealed(event.countB, event.valueB);
         default:
            return false;
         }
      }
   }

   /**
    * nameIndex 0 shows event.name as a single wrapped page and 1 as the pages from splitPages;
    * both halt the player, and the effects run when the last page is dismissed. Any other value
    * shows no text and, unlike finishEvent, runs no effects here but moves on through
    * continueEvent.
    */
   public final void beginEvent(SceneObject event) {
      this.currentEvent = event;
      this.applyEventStart(event);
      switch(event.nameIndex) {
      case 0:
         this.showingText = true;
         this.textPages = new String[1][];
         this.pageIndex = 0;
         this.scrollPos = 0;
         this.textPages[0] = this.font.wrap(event.name.toCharArray(), 140);
         this.player.halt((byte)1);
         break;
      case 1:
         this.showingChoices = true;
         this.pageIndex = 0;
         this.scrollPos = 0;
         this.textPages = this.splitPages(event.name, 140, this.font);
         this.player.halt((byte)1);
         break;
      default:
         this.continueEvent();
      }

   }

   /**
    * Same as beginEvent, except that an event without text applies its effects at once.
    */
   public final void finishEvent(SceneObject event) {
      this.currentEvent = event;
      this.applyEventStart(event);
      switch(event.nameIndex) {
      case 0:
         this.showingText = true;
         this.textPages = new String[1][];
         this.pageIndex = 0;
         this.scrollPos = 0;
         this.textPages[0] = this.font.wrap(event.name.toCharArray(), 140);
         this.player.halt((byte)1);
         break;
      case 1:
         this.showingChoices = true;
         this.pageIndex = 0;
         this.scrollPos = 0;
         this.textPages = this.splitPages(event.name, 140, this.font);
         this.player.halt((byte)1);
         break;
      default:
         this.runEventEffects();
      }

   }

   /**
    * Moves to the next event in the chain only when the current one is marked visible.
    */
   public final void continueEvent() {
      if(this.currentEvent.visible) {
         this.beginEvent(this.currentEvent.next);
      }

   }

   public final void applyEventStart(SceneObject event) {
      // Reads currentEvent, so callers must set it before calling.
      switch(this.currentEvent.kind3) {
      case 0:
         int prev;
         // Removing an item clears its bit and moves the selection to the previous owned item,
         // else the next, else -1. E.g. with 2, 5 and 9 owned and 5 selected, removing 5 selects
         // 2; with only 5 owned it selects -1.
         if(this.currentEvent.colorIndex != -1) {
            Music.play(1, false);
            this.gameData.clearBit(this.currentEvent.colorIndex);
            prev = this.findNextSelectable(this.gameData.selectedItem, -1);
            if(this.gameData.selectedItem == prev) {
               prev = this.findNextSelectable(this.gameData.selectedItem, 1);
               if(this.gameData.selectedItem == prev) {
                  this.gameData.selectedItem = -1;
               }
            }

            if(this.gameData.selectedItem != -1) {
               this.gameData.selectedItem = prev;
            }
         }

         // Giving an item sets its bit and selects it; each of the two steps plays sound 1.
         if(this.currentEvent.alpha != -1) {
            Music.play(1, false);
            this.gameData.setBit(this.currentEvent.alpha);
            this.gameData.selectedItem = this.currentEvent.alpha;
         }
      }

   }

   public final void runEventEffects() {
      int i;
      switch(this.currentEvent.kind3) {
      case 0:
         // kind3 0 applies its stored changes; each field set to -1 is skipped.
         if(this.currentEvent.posX != -1) {
            this.gameData.reveal(this.currentEvent.posX);
         }

         if(this.currentEvent.frame != -1) {
            this.gameData.setActorMode(this.currentEvent.frame, this.currentEvent.speed, this.currentEvent.layer);
            // setActorMode stores the change. On the current map, the first live actor whose state
            // equals speed is also updated so the change shows at once.
            if(this.currentEvent.frame == GameState.getCurrentMap()) {
               for(i = 0; i < this.actors.length; ++i) {
                  if(this.actors[i] != null && this.actors[i].getState() == this.currentEvent.speed) {
                     this.actors[i].setMode(this.currentEvent.layer);
                     break;
                  }
               }
            }
         }

         // A visible event continues its chain through finishEvent.
         if(this.currentEvent.visible) {
            // With selection 1, one event in the chain is skipped, so the second choice runs the
            // event after next. Then selection is back at 0 for the next choice.
            if(this.selection == 1) {
               this.currentEvent = this.currentEvent.next;
            }
            this.selection = 0;

            this.finishEvent(this.currentEvent.next);
         }
         break;
      // kind3 1 picks an action by frame: 99 to 103 change mode and controller state, and any
      // other value is a warp to map number frame.
      case 1:
         switch(this.currentEvent.frame) {
         case 99:
            this.gameData.setMode((byte)4);
            this.sceneController.setState((byte)14);
            break;
         case 100:
            // Frame 100 branches on isRevealed(22, 1): it sets mode 6 and runs the next event, or
            // sets mode 5 and runs the fourth event after this one.
            if(this.gameData.isRevealed(22, 1)) {
               this.gameData.setMode((byte)6);
               this.finishEvent(this.currentEvent.next);
            } else {
               this.gameData.setMode((byte)5);
               this.finishEvent(this.currentEvent.next.next.next.next);
            }
            break;
         case 101:
            this.gameData.setMode((byte)5);
            this.sceneController.setState((byte)11);
            break;
         case 102:
            this.gameData.setMode((byte)5);
            this.sceneController.setState((byte)12);
            break;
         case 103:
            this.gameData.setMode((byte)5);
            this.sceneController.setState((byte)13);
            break;
         default:
            this.gameData.setMode((byte)1);
            // The player is placed at dx, dy; halt(0) and setMode(phase) run only when phase
            // differs from its facing.
            this.player.setPosition(this.currentEvent.dx, this.currentEvent.dy);
            if(this.currentEvent.phase != this.player.getFacing()) {
               this.player.halt((byte)0);
               this.player.setMode(this.currentEvent.phase);
            }

            // Actor positions are stored before loadMap runs, so they are taken from the sprites
            // of the map being left; a warp within the same map keeps its actors.
            if(this.currentEvent.frame != GameState.getCurrentMap()) {
               this.saveActorPositions();
               this.level.loadMap(this.currentEvent.frame, this, this.gameData);
               this.gameData.readFrom(this.player);
               if(this.currentEvent.frame != 26) {
                  this.gameData.save();
               }

               this.bannerTimer = 90;
            }
         }
      }

   }

   /**
    * On map 21, actors with state 9, 10 and 11 store X and Y into entries rows 0 to 2; on map 25,
    * states 0 to 4 go to rows 3 to 7. Columns 2 and 3 take the values cast to short. If two actors
    * share a state, the later slot wins, and other maps store nothing.
    */
   public final void saveActorPositions() {
      int i;
      if(GameState.getCurrentMap() == 21) {
         for(i = 0; i < this.actors.length; ++i) {
            if(this.actors[i] != null) {
               switch(this.actors[i].getState()) {
               case 9:
                  this.gameData.entries[0][2] = (short)this.actors[i].getX();
                  this.gameData.entries[0][3] = (short)this.actors[i].getY();
                  break;
               case 10:
                  this.gameData.entries[1][2] = (short)this.actors[i].getX();
                  this.gameData.entries[1][3] = (short)this.actors[i].getY();
                  break;
               case 11:
                  this.gameData.entries[2][2] = (short)this.actors[i].getX();
                  this.gameData.entries[2][3] = (short)this.actors[i].getY();
               }
            }
         }
      } else if(GameState.getCurrentMap() == 25) {
         for(i = 0; i < this.actors.length; ++i) {
            if(this.actors[i] != null) {
               switch(this.actors[i].getState()) {
               case 0:
                  this.gameData.entries[3][2] = (short)this.actors[i].getX();
                  this.gameData.entries[3][3] = (short)this.actors[i].getY();
                  break;
               case 1:
                  this.gameData.entries[4][2] = (short)this.actors[i].getX();
                  this.gameData.entries[4][3] = (short)this.actors[i].getY();
                  break;
               case 2:
                  this.gameData.entries[5][2] = (short)this.actors[i].getX();
                  this.gameData.entries[5][3] = (short)this.actors[i].getY();
                  break;
               case 3:
                  this.gameData.entries[6][2] = (short)this.actors[i].getX();
                  this.gameData.entries[6][3] = (short)this.actors[i].getY();
                  break;
               case 4:
                  this.gameData.entries[7][2] = (short)this.actors[i].getX();
                  this.gameData.entries[7][3] = (short)this.actors[i].getY();
               }
            }
         }
      }

   }

   // names are stored as "@<char>name" entries, the char being 'A' + index
   public final String getItemName(int index) {
      // E.g. index 0 finds "@A" at 0, starts 2 past it and ends at "@B"; the trailing "@e" ends
      // the last entry, index 35. -1 returns an empty string.
      return index == -1?"":"@Awire@Bclamp@Ca great rolex@Dskeletion key@Ediary a@Fdiary b@Gdiary c@Hflint@Imap@Jpaper note a@Kpaper note b@Lear pad@Mgas@Nshell@Osoap@Pcompass@Qtimer@Rmtr pass (no photo)@Smtr pass (photo)@Tblast stone@Usim key@Vblack cloth@Wphoto@Xmemory wine@Ycoins@Zstorm rod@[herbal kit@\\video tape@]hammer@^bond@_mirror@`key a@akey b@bkey c@ckey d@dkey e@e".substring("@Awire@Bclamp@Ca great rolex@Dskeletion key@Ediary a@Fdiary b@Gdiary c@Hflint@Imap@Jpaper note a@Kpaper note b@Lear pad@Mgas@Nshell@Osoap@Pcompass@Qtimer@Rmtr pass (no photo)@Smtr pass (photo)@Tblast stone@Usim key@Vblack cloth@Wphoto@Xmemory wine@Ycoins@Zstorm rod@[herbal kit@\\video tape@]hammer@^bond@_mirror@`key a@akey b@bkey c@ckey d@dkey e@e".indexOf("@" + (char)('A' + index)) + 2, "@Awire@Bclamp@Ca great rolex@Dskeletion key@Ediary a@Fdiary b@Gdiary c@Hflint@Imap@Jpaper note a@Kpaper note b@Lear pad@Mgas@Nshell@Osoap@Pcompass@Qtimer@Rmtr pass (no photo)@Smtr pass (photo)@Tblast stone@Usim key@Vblack cloth@Wphoto@Xmemory wine@Ycoins@Zstorm rod@[herbal kit@\\video tape@]hammer@^bond@_mirror@`key a@akey b@bkey c@ckey d@dkey e@e".indexOf("@" + (char)('A' + index + 1)));
   }

   private void drawScrollList(ImageBank bank, BitmapFont font, int x, int y, int width, int height, String[] lines) {
      if(lines.length <= this.visibleRows) {
         this.scrollPos = 0;
      } else {
         // Clamping here stops scrolling once the last line is on screen.
         int maxStart = lines.length - this.visibleRows;
         if(this.scrollPos > maxStart) {
            this.scrollPos = maxStart;
         }

         int barWidth = 8;
         int trackX = x + width - 1 - 7;
         // Thumb top is y + 1 + scrollPos * height / (maxStart + 1), with size height / (maxStart
         // + 1) - 1. E.g. height 150, 20 lines and 12 rows give maxStart 8, a 15-pixel thumb and a
         // top at y + 67 for scrollPos 4. Below 3 pixels the thumb is set to 3 and its top capped
         // at 160.
         int maxVisible = y + 1 + this.scrollPos * height / (maxStart + 1);
         int trackHeight;
         if((trackHeight = height / (maxStart + 1) - 1) < 3) {
            trackHeight = 3;
            if(maxVisible >= 161) {
               maxVisible = 160;
            }
         }

         this.gameData.drawBox(bank, trackX, maxVisible, barWidth, trackHeight, (byte)0, 16777164, 9426060);
         bank.setColor(16777164);
         bank.drawLine(x + width - 1 - 7, y, x + width - 1 - 7, y + height - 1);
      }

      // Draws up to visibleRows lines starting at scrollPos.
      for(int i = this.scrollPos; i < this.scrollPos + this.visibleRows; ++i) {
         if(i < lines.length) {
            font.draw(bank, x + 2, y + 2 + (i - this.scrollPos) * (font.getHeight() + 1), lines[i]);
         }
      }

      // In mode 6 a cursor marker sits beside the second-to-last line for selection 0 and the last
      // line for selection 1.
      if(this.gameData.getMode() == 6) {
         bank.drawFlipped(8, x + 2, y + 2 + (lines.length - 2 + this.selection) * (this.gameData.textRenderer.getHeight() + 1), GameState.markerWidths[0], GameState.markerHeights[0], -GameState.markerOffsets[0], 0, 0);
      }

   }

   // text is "<pageCount>|page|page|..."
   private String[][] splitPages(String marker, int maxLines, BitmapFont font) {
      // 124 is the bar character. Reading starts at index 1, the bar that follows a one-digit
      // count.
      int pageCount = Integer.parseInt(marker.substring(0, marker.indexOf(124)));
      String[][] pages = new String[pageCount][];
      int index = 1;

      // E.g. "2|abc|de": page 0 runs from 2 to the bar at 5 and reads "abc", then page 1 finds no
      // further bar, runs to the end and reads "de".
      for(int i = 0; i < pages.length; ++i) {
         int next;
         if((next = marker.indexOf(124, index + 1)) == -1) {
            next = marker.length();
         }

         pages[i] = font.wrap(marker.substring(index + 1, next).toCharArray(), maxLines);
         index = next;
      }

      return pages;
   }
}
