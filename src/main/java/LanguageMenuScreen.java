/*
 * Runs a startup menu as a small state machine. paint first measures the canvas into the shared
 * Screen size, and update then lays out a row of six flags. Input picks a language and sets the
 * text resource path, a timed wait screen follows, and then a row of two icons picks whether music
 * plays. update advances the layout and timer states and requests a repaint, paint draws the
 * current state, and handleInput and pointerReleased move or commit the selection. The layout
 * fields are rebuilt for each row, so drawing and hit tests read the numbers of the current row;
 * committing the music choice hands the canvas to a new GameMode and unloads the menu assets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LanguageMenuScreen implements Scene {
   /**
    * Last committed language code; it is only written when a language is chosen and is placed into
    * the path "/lang/<code>/text.txt".
    */
   private static String languageCode = "en";
   private Canvas canvas;
   // 0: measure screen, 1: lay out languages, 2: choose language, 3: wait, 4: choose music
   private int state;
   private int selectedIndex;
   /**
    * Milliseconds left on the wait screen; update counts it down, and any key or pointer release
    * in state 3 sets it to zero.
    */
   private int timeout;
   /**
    * Gap in pixels between items and around the panel edge; it is recomputed from the icon width
    * when the music row is laid out.
    */
   private int padding;
   private int bannerY;
   private int originX;
   private int originY;
   private int itemWidth;
   private int itemHeight;

   LanguageMenuScreen(Canvas canvas) {
      this.canvas = canvas;
      this.state = 0;
   }

   public final void showNotify() {
   }

   public final void update(long elapsed) {
      switch(this.state) {
      // Runs once, after paint has seen a nonzero screen size. A 128-pixel-wide screen gets a
      // fixed gap of 2, others a quarter of the flag width: a 24-pixel flag gives padding 6, a
      // panel 6*24+7*6 = 186 wide and 24+12 = 36 high.
      case 1:
         GameAssets.loadMenu();
         if(Screen.width == 128) {
            this.padding = 2;
         } else {
            this.padding = GameAssets.flagWidth >> 2;
         }

         // Shift binds looser than minus, so this is (height - bannerHeight) / 2, centring the
         // banner vertically.
         this.bannerY = Screen.height - GameAssets.bannerHeight >> 1;
         this.itemWidth = 6 * GameAssets.flagWidth + 7 * this.padding;
         this.itemHeight = GameAssets.flagHeight + 2 * this.padding;
         this.originX = Screen.width - this.itemWidth >> 1;
         // Centres the panel, a four-padding gap and the caption as one block; paint puts the
         // caption at originY + itemHeight + 4*padding to match.
         this.originY = Screen.height - this.itemHeight - (this.padding << 2) - GameAssets.captionHeight >> 1;
         this.selectedIndex = 0;
         // The first flag starts selected, so the caption starts with the first entry of
         // languageNames.
         GameAssets.setCaption(GameState.languageNames[this.selectedIndex], 20);
         this.state = 2;
         break;
      case 3:
         // elapsed is subtracted each frame, so the timer can go below zero; any value at or below
         // zero ends the wait on the next update.
         if(this.timeout > 0) {
            this.timeout = (int)(this.timeout - elapsed);
         } else {
            // Lays out the two music icons: a 32-pixel icon gives padding 8, a panel 64+24 = 88
            // wide and 32+16 = 48 high.
            this.padding = GameAssets.musicIconWidth >> 2;
            this.bannerY = Screen.height - GameAssets.bannerHeight >> 1;
            this.itemWidth = (GameAssets.musicIconWidth << 1) + 3 * this.padding;
            this.itemHeight = GameAssets.musicIconHeight + 2 * this.padding;
            this.originX = Screen.width - this.itemWidth >> 1;
            this.originY = Screen.height - this.itemHeight - 4 * this.padding - GameAssets.captionHeight >> 1;
            this.selectedIndex = 0;
            // The caption now comes from the loaded texts, upper-cased, and the selection restarts
            // at the first icon.
            GameAssets.setCaption(App.texts.get("ENABLE_MUSIC").toUpperCase(), 27);
            this.state = 4;
         }
      }

      // A repaint is requested in every state, including 0, so paint keeps measuring until the
      // canvas has a size.
      this.canvas.repaint();
   }

   public final void paint(Graphics graphics) {
      switch(this.state) {
      // Repeats on each paint until the canvas reports a nonzero width and height; only then can
      // update build the layout.
      case 0:
         Screen.width = this.canvas.getWidth();
         Screen.height = this.canvas.getHeight();
         clearScreen(graphics);
         if(Screen.width != 0 && Screen.height != 0) {
            this.state = 1;
         }
         break;
      case 2:
         clearScreen(graphics);
         GameAssets.paintBanner(graphics, this.bannerY);
         graphics.setColor(38317);
         graphics.fillRect(this.originX, this.originY, this.itemWidth, this.itemHeight);

         // Flag i uses sprite frame i at i*(flagWidth+padding)+padding from the panel's left edge,
         // and the cursor image is drawn at the same corner for the selected one.
         for(int i = 0; i < 6; ++i) {
            GameAssets.flagSprite.setFrame(i);
            GameAssets.flagSprite.setPosition(this.originX + i * (GameAssets.flagWidth + this.padding) + this.padding, this.originY + this.padding);
            GameAssets.flagSprite.paint(graphics);
            if(i == this.selectedIndex) {
               graphics.drawImage(GameAssets.cursorImage, this.originX + i * (GameAssets.flagWidth + this.padding) + this.padding, this.originY + this.padding, 0);
            }
         }

         GameAssets.paintCaption(graphics, this.originY + this.itemHeight + (this.padding << 2));
         break;
      case 3:
         clearScreen(graphics);
         GameAssets.paintWaitScreen(graphics);
         break;
      case 4:
         clearScreen(graphics);
         GameAssets.paintBanner(graphics, this.bannerY);
         graphics.setColor(38317);
         graphics.fillRect(this.originX, this.originY, this.itemWidth, this.itemHeight);
         GameAssets.paintCaption(graphics, this.originY + this.itemHeight + (this.padding << 2));

         for(int i = 0; i < 2; ++i) {
            // Frames are drawn in reverse, slot 0 showing frame 1 and slot 1 frame 0; choosing
            // slot 0 turns music off, slot 1 turns it on.
            GameAssets.musicSprite.setFrame(1 - i);
            GameAssets.musicSprite.setPosition(this.originX + i * (GameAssets.musicIconWidth + this.padding) + this.padding, this.originY + this.padding);
            GameAssets.musicSprite.paint(graphics);
            if(i == this.selectedIndex) {
               graphics.drawImage(GameAssets.cursorImage, this.originX + i * (GameAssets.musicIconWidth + this.padding) + this.padding, this.originY + this.padding, 0);
            }
         }
      }

   }

   /**
    * Fills the whole shared screen area with black before each state draws.
    */
   private static void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
   }

   public final void handleInput() {
      switch(this.state) {
      case 2:
         // The selection stops at the ends rather than wrapping, and the caption follows the new
         // index.
         if(KeyState.left) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            if(this.state == 2) {
               GameAssets.setCaption(GameState.languageNames[this.selectedIndex], 20);
            }
         }

         if(KeyState.right) {
            ++this.selectedIndex;
            if(this.selectedIndex > 5) {
               this.selectedIndex = 5;
            }

            if(this.state == 2) {
               GameAssets.setCaption(GameState.languageNames[this.selectedIndex], 20);
            }
         }

         // Index i maps to the i-th code in the order en, de, es, fr, it, pt, the same order as
         // the flag frames and languageNames. Committing sets the text path, starts a 3000 ms wait
         // and moves to state 3. Because the state is then 3, the music branch below does not run
         // on the same press.
         if(KeyState.fire) {
            if(this.state == 2) {
               if(this.selectedIndex == 0) {
                  languageCode = "en";
               } else if(this.selectedIndex == 1) {
                  languageCode = "de";
               } else if(this.selectedIndex == 2) {
                  languageCode = "es";
               } else if(this.selectedIndex == 3) {
                  languageCode = "fr";
               } else if(this.selectedIndex == 4) {
                  languageCode = "it";
               } else if(this.selectedIndex == 5) {
                  languageCode = "pt";
               }

               TextLoader.textPath = "/lang/" + languageCode + "/text.txt";
               this.timeout = 3000;
               this.state = 3;
            }

            if(this.state == 4) {
               if(this.selectedIndex == 0) {
                  Settings.musicOn = false;
               }

               if(this.selectedIndex == 1) {
                  Settings.musicOn = true;
               }

               // Replacing the current scene ends this menu, and the menu assets are released
               // after the canvas is handed to GameMode.
               MainCanvas.currentScene = new GameMode(this.canvas);
               GameAssets.unloadMenu();
            }
            break;
         }
         break;
      case 3:
         // Any key during the wait skips the remaining time, and the next update builds the music
         // row.
         this.timeout = 0;
         break;
      case 4:
         // Kept within 0..1 for the two icons.
         if(KeyState.left) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }
         }

         if(KeyState.right) {
            ++this.selectedIndex;
            if(this.selectedIndex > 1) {
               this.selectedIndex = 1;
            }
         }

         if(KeyState.fire) {
            if(this.state == 2) {
               if(this.selectedIndex == 0) {
                  languageCode = "en";
               } else if(this.selectedIndex == 1) {
                  languageCode = "de";
               } else if(this.selectedIndex == 2) {
                  languageCode = "es";
               } else if(this.selectedIndex == 3) {
                  languageCode = "fr";
               } else if(this.selectedIndex == 4) {
                  languageCode = "it";
               } else if(this.selectedIndex == 5) {
                  languageCode = "pt";
               }

               TextLoader.textPath = "/lang/" + languageCode + "/text.txt";
               this.timeout = 3000;
               this.state = 3;
            }

            if(this.state == 4) {
               if(this.selectedIndex == 0) {
                  Settings.musicOn = false;
               }

               if(this.selectedIndex == 1) {
                  Settings.musicOn = true;
               }

               MainCanvas.currentScene = new GameMode(this.canvas);
               GameAssets.unloadMenu();
            }
         }
      }

   }

   public final void hideNotify() {
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
      switch(this.state) {
      case 2:
         // A release inside the panel, right of the first padding strip, picks and commits in one
         // step. The column is the offset scaled to six equal parts: in a 186-wide panel, x 100
         // pixels in gives 600/186 = 3, the "fr" flag. The x < originX+itemWidth test keeps the
         // result at most 5.
         if(x > this.originX + this.padding && x < this.originX + this.itemWidth && y > this.originY && y < this.originY + this.itemHeight) {
            this.selectedIndex = (x - this.originX) * 6 / this.itemWidth;
            if(this.state == 2) {
               if(this.selectedIndex == 0) {
                  languageCode = "en";
               } else if(this.selectedIndex == 1) {
                  languageCode = "de";
               } else if(this.selectedIndex == 2) {
                  languageCode = "es";
               } else if(this.selectedIndex == 3) {
                  languageCode = "fr";
               } else if(this.selectedIndex == 4) {
                  languageCode = "it";
               } else if(this.selectedIndex == 5) {
                  languageCode = "pt";
               }

               TextLoader.textPath = "/lang/" + languageCode + "/text.txt";
               this.timeout = 3000;
               this.state = 3;
            }

            if(this.state == 4) {
               if(this.selectedIndex == 0) {
                  Settings.musicOn = false;
               }

               if(this.selectedIndex == 1) {
                  Settings.musicOn = true;
               }

               MainCanvas.currentScene = new GameMode(this.canvas);
               GameAssets.unloadMenu();
            }
         }
         break;
      case 3:
         // A tap during the wait skips the remaining time.
         this.timeout = 0;
         break;
      case 4:
         if(x > this.originX + this.padding && x < this.originX + this.itemWidth && y > this.originY && y < this.originY + this.itemHeight) {
            // Same hit test with two columns: in an 88-wide panel, a release 50 pixels in gives
            // 100/88 = 1, which turns music on.
            this.selectedIndex = (x - this.originX) * 2 / this.itemWidth;
            if(this.state == 2) {
               if(this.selectedIndex == 0) {
                  languageCode = "en";
               } else if(this.selectedIndex == 1) {
                  languageCode = "de";
               } else if(this.selectedIndex == 2) {
                  languageCode = "es";
               } else if(this.selectedIndex == 3) {
                  languageCode = "fr";
               } else if(this.selectedIndex == 4) {
                  languageCode = "it";
               } else if(this.selectedIndex == 5) {
                  languageCode = "pt";
               }

               TextLoader.textPath = "/lang/" + languageCode + "/text.txt";
               this.timeout = 3000;
               this.state = 3;
            }

            if(this.state == 4) {
               if(this.selectedIndex == 0) {
                  Settings.musicOn = false;
               }

               if(this.selectedIndex == 1) {
                  Settings.musicOn = true;
               }

               MainCanvas.currentScene = new GameMode(this.canvas);
               GameAssets.unloadMenu();
            }
         }
      }

   }
}
