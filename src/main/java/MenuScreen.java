/*
 * Drives the game's non-map screens as one class switched on the loop's current state index: sound
 * prompt, splash, title, menus, text pages, endings and game over. setupMenu fills the options,
 * title, soft-key labels and list geometry for the state. update advances a tick counter used for
 * blinking, the splash timeout and held-key scrolling. handleKey routes keys to selection changes,
 * activateSelected or goBack, which set the game mode and call loop.setState. render draws
 * background, frame and contents in three passes, then the soft-key labels.
 */
import javax.microedition.lcdui.Canvas;

public final class MenuScreen implements Screen {
	private GameLoop loop;
	private GameState gameData;

	/**
	 * Counts update calls; states 2 and 4 wrap it at 30, and the scrolling states reset it after
	 * each step.
	 */
	private int tickCount = 0;

	/**
	 * Menu entries or wrapped text lines, depending on the state.
	 */
	private String[] options;
	private String title;
	private boolean navigable;
	/**
	 * -1 while up is held, -2 while down is held, and 0 after any key release.
	 */
	private int scrollDirection;
	/**
	 * In menu states this is the highlighted entry; in text states drawList uses it as the first
	 * visible line.
	 */
	private int selectedIndex = 0;
	private String leftLabel;
	private String rightLabel;
	private int listTop;
	private int listHeight;
	private int visibleRows;
	/**
	 * Rows that fit in 146 pixels at one pixel more than the font height; most states cap
	 * visibleRows by it.
	 */
	private int maxRows;

	public MenuScreen(GameLoop gameLoop, GameState gameState) {
		loop = gameLoop;
		gameData = gameState;
	}

	public final void stopSound() {
		Music.stop();
	}

	/**
	 * Restarts the looping track for states that have one: track 0 for states 2 and 4, 3 for
	 * states 11 and 12, and 4 for states 13 and 14. Other states leave music unchanged.
	 */
	public final void playStateSound() {
		switch (loop.getStateIndex()) {
			case 2:
			case 4:
				Music.play(0, true);
				break;
			case 11:
			case 12:
				Music.play(3, true);
				break;
			case 13:
			case 14:
				Music.play(4, true);
				break;
		}
	}

	public final void setupMenu() {
		// For a font height of 11 this is 146 / 12 = 12 rows.
		maxRows = 146 / (gameData.textRenderer.getHeight() + 1);

		switch (loop.getStateIndex()) {
			case 2:
				options = new String[] { "press any key" };

				leftLabel = "";
				rightLabel = "";

				Music.play(0, true);

				break;
			// The splash only clears the labels here; render draws its image.
			case 1:
				leftLabel = "";
				rightLabel = "";
				break;
			case 0:
				options = new String[] { "enable sound?" };

				leftLabel = "yes";
				rightLabel = "no";

				break;
			case 4:
				Music.play(0, true);
				// falls through to build the main menu entries

			case 3:
				// Mode 2 puts "resume game" first, which shifts the position of every later
				// entry.
				if (gameData.getMode() == 2) {
					options = new String[] {
						"resume game",
						"new game",
						"load game",
						"settings",
						"instructions",
						"about"
					};
				} else {
					options = new String[] {
						"new game",
						"load game",
						"settings",
						"instructions",
						"about"
					};
				}

				navigable = true;

				leftLabel = "select";
				rightLabel = "exit";

				break;
			case 5:
				title = "settings";

				options = new String[] { "sound", "vibration" };

				navigable = true;

				leftLabel = "select";
				rightLabel = "confirm";

				visibleRows = minValue(options.length, maxRows);

				break;
			case 6:
				title = "instructions";

				options = gameData.textRenderer.wrap("no venture, no gain. you need to investigate in paradoxical situations for your identity and for the truth of the planet.\n\nkey controls :\n2/up : move up\n4/left : move left\n6/right : move right\n8/down : move down\n5/fire : action/ search/ confirm\n* : previous item\n# : next item\n0 : use selected item\nleft soft key : main menu\nright soft key : pause menu\n\nthe game will be saved automatically once you reach a new map.".toCharArray(),
												 144);

				navigable = true;

				leftLabel = "";
				rightLabel = "back";

				visibleRows = minValue(options.length, maxRows);

				break;
			case 7:
				title = "about";

				options = gameData.textRenderer.wrap("brightplay\nx-factor\nv.1.0.1\n\nprogram by brightplay.\n(c) brightplay 2005.\nall rights reserved.".toCharArray(),
												 144);

				navigable = true;

				leftLabel = "";
				rightLabel = "back";

				visibleRows = minValue(options.length, maxRows);

				break;
			case 8:
				title = "new game";

				options = gameData.textRenderer.wrap("attention! your current save will be erased!\npress confirm to continue...".toCharArray(),
												 144);

				navigable = true;

				leftLabel = "confirm";
				rightLabel = "back";

				visibleRows = minValue(options.length, maxRows);

				break;
			case 9:
				title = "paused";

				options = new String[] { "resume game", "settings", "back to title" };

				navigable = true;

				leftLabel = "select";
				rightLabel = "back";

				visibleRows = minValue(options.length, maxRows);

				break;
			case 10:
				title = "load game";

				options = gameData.textRenderer.wrap("you do not have any save, a new game will be started.".toCharArray(),
												 144);

				navigable = true;

				leftLabel = "confirm";
				rightLabel = "back";

				visibleRows = minValue(options.length, maxRows);

				break;
			case 11:
				title = "the end";

				options = gameData.textRenderer.wrap("alati announced the death of the queen and asked the people to stay there. alai found dr. ng had secretly gone to the spaceship. alati was shocked to discover dr. ng to have a ring. dr. ng said \"that's not my dream ending...\"".toCharArray(),
												 144);

				navigable = true;

				leftLabel = "skip";
				rightLabel = "";

				Music.play(3, true);

				// The endings show 40 / 12 = 3 rows at a font height of 11, so the text fits the
				// 44-pixel box render draws below the picture.
				visibleRows = 40 / (gameData.textRenderer.getHeight() + 1);

				break;
			case 12:
				title = "the end";

				options = gameData.textRenderer.wrap("alati and dr. ng reached the spaceship on time. suddenly, alati was shocked to discover dr. ng to have a ring. dr. ng said to alati, \"back to the earth. there will be more...\"".toCharArray(),
												 144);

				navigable = true;

				leftLabel = "skip";
				rightLabel = "";

				Music.play(3, true);

				visibleRows = 40 / (gameData.textRenderer.getHeight() + 1);

				break;
			case 13:
				title = "the end";

				options = gameData.textRenderer.wrap("alati rushed to the spaceship. the exhausted queen seized alati and she made the world get sucked into the black hole. everybody died".toCharArray(),
												 144);

				navigable = true;

				leftLabel = "skip";
				rightLabel = "";

				Music.play(4, true);

				visibleRows = 40 / (gameData.textRenderer.getHeight() + 1);

				break;
			case 14:
				title = "game over";

				options = gameData.textRenderer.wrap("alati fails to librate the place from aliens.".toCharArray(), 144);

				navigable = false;

				leftLabel = "";
				rightLabel = "";

				Music.play(4, true);

				visibleRows = minValue(options.length, maxRows);

				break;
		}

		// Height is rows times line pitch plus a 4-pixel margin. listTop then centres the box on
		// the 208-pixel screen, since the subtraction binds before the shift. With 12 rows at
		// pitch 12, listHeight is 148 and listTop is 30.
		listHeight = (visibleRows * (gameData.textRenderer.getHeight() + 1)) + 4;
		listTop = 208 - listHeight >> 1;
	}

	/**
	 * Holds nothing to free; setState calls it before dropping or keeping the screen.
	 */
	public final void release() {}

	public final void update() {
		++tickCount;

		switch (loop.getStateIndex()) {
			case 2:
			case 4:
				// drives the blinking "press any key" prompt and the main menu's arrows
				tickCount %= 30;
				break;
			case 9:
				break;
			case 1:
				// The splash moves on to the title prompt after 30 updates, unless a key press
				// does it first.
				if (tickCount > 30) {
					loop.setState((byte) 2);
				}

				break;
			default:
				// keep scrolling while a direction key is held
				if (tickCount > 1) {
					// handleKey zeroes tickCount after its own step, so a held key repeats on
					// every second update.
					if (scrollDirection == -1) {
						if (selectedIndex > 0) {
							selectedIndex--;
						}
					} else if (scrollDirection == -2) {
						if (selectedIndex < (options.length - 1)) {
							selectedIndex++;
						}
					}

					tickCount = 0;
				}

				break;
		}
	}

	public final void keyReleased(int keyCode) {
		// Any release stops the auto-repeat, whichever key was released.
		scrollDirection = 0;
	}

	/**
	 * List states move the selection up and down, the title menu in state 4 cycles it left and
	 * right, and states 1, 2 and 14 move on at any key.
	 */
	public final void handleKey(int keyCode) {
		switch (loop.getStateIndex()) {
			case 0:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				switch (keyCode) {
					// The negative codes are handled alongside the number keys beside them. -6
					// does the same as the left label and -7 the same as the right one.
					case -1:
					case Canvas.KEY_NUM2:
						if (navigable) {
							scrollDirection = -1;

							if (selectedIndex > 0) {
								--selectedIndex;
							}

							tickCount = 0;
						}

						break;
					case -2:
					case Canvas.KEY_NUM8:
						if (navigable) {
							scrollDirection = -2;

							if (selectedIndex < (options.length - 1)) {
								++selectedIndex;
							}

							tickCount = 0;
						}

						break;
					case -5:
					case Canvas.KEY_NUM5:
						activateSelected();
						break;
					case -6:
						activateSelected();
						break;
					case -7:
						goBack();
						break;
				}

				break;
			case 1:
				loop.setState((byte) 2);

				break;
			case 2:
				loop.setState((byte) 3);
				break;
			case 14:
				// Leaving game over sets mode 4 and goes to the title; case 3 below only
				// ends the switch.
				gameData.setMode((byte) 4);
				loop.setState((byte) 3);
			case 3:
				break;
			case 4:
				switch (keyCode) {
					case -3:
					case Canvas.KEY_NUM4:
						if (navigable) {
							// Wraps around: with five entries, moving left from 0 gives (0 + 5 -
							// 1) % 5 = 4, and moving right from 4 gives 0.
							selectedIndex = (byte) ((selectedIndex + options.length - 1)
													% options.length);
						}

						break;
					case -4:
					case Canvas.KEY_NUM6:
						if (navigable) {
							selectedIndex = (byte) ((selectedIndex + 1) % options.length);
						}

						break;
					case -5:
					case Canvas.KEY_NUM5:
						activateSelected();
						break;
					case -6:
						activateSelected();
						break;
					case -7:
						goBack();
						break;
				}
		}
	}

	public final void render(ImageBank imageBank) {
		// First pass paints the background. The title menu clips drawing to a region starting at y
		// 156 and then, like settings outside mode 8, draws image 2 across the screen.
		switch (loop.getStateIndex()) {
			case 0:
			case 11:
			case 12:
			case 13:
			case 14:
				imageBank.setColor(0x000000);
				imageBank.fillRect(0, 0, 176, 208);

				break;
			case 1:
				imageBank.setColor(0xFFFFFF);
				imageBank.fillRect(0, 0, 176, 208);

				imageBank.drawImage(1,
									176 - imageBank.imageWidth(1)
										>> 1,
									208 - imageBank.imageHeight(1)
										>> 1);

				break;
			case 4:
				imageBank.setClip(0, 156, 176, 169);
			case 5:
				// settings opened from the pause menu keep the game view behind them
				if (gameData.getMode() == 8) {
					break;
				}
			default:
				imageBank.drawImage(2, 0, 0);

				break;
			// The pause menu draws no background.
			case 9:
				break;
		}

		switch (loop.getStateIndex()) {
			// State 3 draws nothing and switches to state 4 on its first frame.
			case 3:
				loop.setState((byte) 4);
				return;
			case 4:
				gameData.drawBox(imageBank,
								 50,
								 156,
								 75,
								 13,
								 (byte) 0,
								 0xFFFFCC,
								 0x000000);

				// The arrows on either side of the bar move outward by one pixel for half of each
				// 30-tick cycle. tickCount * 2 / 30 % 2 is 0 for ticks 0 to 14 and 1 for ticks 15
				// to 29.
				imageBank.drawImageClip(8,
										47 - (tickCount * 2 / 30 % 2)
										 - GameState.markerWidths[1],
										156 + (13
												- GameState.markerHeights[1]
												>> 1),
										GameState.markerWidths[1],
										GameState.markerHeights[1],
										-GameState.markerOffsets[1],
										0);

				imageBank.drawFlipped(8,
									128 + (tickCount * 2 / 30 % 2),
									156 + (13
											- GameState.markerHeights[1]
											>> 1),
									GameState.markerWidths[1],
									GameState.markerHeights[1],
									-GameState.markerOffsets[1],
									0,
									0);

				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				gameData.drawLabel(imageBank,
								   13,
								   listTop,
								   150,
								   listHeight,
								   (byte) 0,
								   title);

				break;
			case 9:
				gameData.drawLabel(imageBank,
								   43,
								   88,
								   90,
								   32,
								   (byte) 0,
								   title);

				break;
			case 11:
				imageBank.drawImage(22, 23, 17);

				break;
			case 12:
				imageBank.drawImage(23, 23, 17);

				break;
			case 13:
				imageBank.drawImage(24, 23, 17);

				break;
			case 14:
				imageBank.drawImage(25, 23, 17);

				break;
		}

		switch (loop.getStateIndex()) {
			case 0:
				gameData.textRenderer.drawAligned(imageBank,
												  88,
												  208
														  - gameData.textRenderer.getHeight()
														  >> 1,
												  options[0],
												  (byte) 1);

				break;
			case 2:
				// The prompt shows for ticks 0 to 20 of each 30-tick cycle, which makes it blink.
				if (tickCount <= 20) {
					gameData.textRenderer.drawAligned(imageBank,
													  88,
													  163,
													  options[0],
													  (byte) 1);
				}

				break;
			case 4:
				gameData.textRenderer.drawAligned(imageBank,
												  88,
												  156
												   + (13 - gameData.textRenderer.getHeight() >> 1),
												  options[selectedIndex],
												  (byte) 1);

				break;
			case 5:
				// values assumes the settings rows come in setupMenu's order: sound first, then
				// vibration.
				String[] values = new String[options.length];
				values[0] = Music.isSoundEnabled() ? "on" : "off";
				values[1] = Music.isVibrationEnabled() ? "on" : "off";

				for (int row = 0; row < options.length; ++row) {
					gameData.textRenderer.draw(imageBank,
											   23,
											   listTop + 2 + (row * (gameData.textRenderer.getHeight() + 1)),
											   options[row]);

					gameData.textRenderer.drawAligned(imageBank,
													  156,
													  listTop + 2 + (row * (gameData.textRenderer.getHeight() + 1)),
													  values[row],
													  (byte) 2);
				}

				// The marker is placed beside the selected row, one pixel below the top of its
				// text line.
				imageBank.drawFlipped(8,
									16,
									listTop + 2 + (selectedIndex * (gameData.textRenderer.getHeight()
										   + 1)) + 1,
									GameState.markerWidths[0],
									GameState.markerHeights[0],
									-GameState.markerOffsets[0],
									0,
									0);

				break;
			case 6:
			case 7:
			case 8:
			case 10:
				drawList(imageBank, gameData.textRenderer, 13, listTop, 150, listHeight);

				break;
			case 9:
				for (int row = 0; row < options.length; ++row) {
					gameData.textRenderer.draw(imageBank,
											   53,
											   92 + (row * (gameData.textRenderer.getHeight() + 1)),
											   options[row]);
				}

				imageBank.drawFlipped(8,
									46,
									92 + (selectedIndex * (gameData.textRenderer.getHeight() + 1)) + 1,
									GameState.markerWidths[0],
									GameState.markerHeights[0],
									-GameState.markerOffsets[0],
									0,
									0);

				break;
			case 11:
			case 12:
			case 13:
			case 14:
				// Endings and game over frame the picture with a closed polyline. They then put
				// the title and visibleRows text lines in a 44-pixel box starting at the frame's
				// bottom edge.
				int left = 22;
				int right = 153;
				int top = 16;
				int bottom = 147;
				imageBank.setColor(0xFFFFCC);
				imageBank.drawPolygon(new int[] { left, right, right, left, left },
									  new int[] { top, top, bottom, bottom, top });

				gameData.drawLabel(imageBank,
								   13,
								   bottom,
								   150,
								   44,
								   (byte) 0,
								   title);

				drawList(imageBank, gameData.textRenderer, 13, bottom, 150, 44);
		}

		imageBank.setClip(0, 0, 176, 208);
		drawSoftKeys(imageBank);
	}

	private final void drawList(ImageBank imageBank, BitmapFont bitmapFont,
								int x, int y, int width, int height) {
		// If every line fits, the list is pinned to its first line. Otherwise selectedIndex is
		// clamped to the last scroll position, and that position sizes and places the scrollbar
		// thumb.
		if (options.length <= visibleRows) {
			selectedIndex = 0;
		} else {
			int maxScroll = options.length - visibleRows;

			if (selectedIndex > maxScroll) {
				selectedIndex = maxScroll;
			}

			int barX = x + width - 1 - 7;
			// Example: 10 lines with 4 visible give maxScroll 6. With height 60 the thumb is 60 /
			// 7 - 1 = 7 pixels tall and starts at y + 1 + selectedIndex * 60 / 7.
			int barY = y + 1 + (selectedIndex * height / (maxScroll + 1));
			int barHeight = height / (maxScroll + 1) - 1;

			// A thumb under 3 pixels is grown to 3. If it would then run past the bottom, it is
			// pulled back inside the box given by listTop and listHeight.
			if (barHeight < 3) {
				barHeight = 3;

				if (barY >= listTop + listHeight - 3) {
					barY = listTop + listHeight - 4;
				}
			}

			gameData.drawBox(imageBank,
							 barX,
							 barY,
							 8,
							 barHeight,
							 (byte) 0,
							 0xFFFFCC,
							 0x8FD48C);

			imageBank.setColor(0xFFFFCC);
			imageBank.drawLine(x + width - 1 - 7, y, x + width - 1 - 7, y + height - 1);
		}

		// Draws at most visibleRows lines starting at selectedIndex and skips positions past the
		// end of options.
		for (int row = selectedIndex; row < selectedIndex + visibleRows; ++row) {
			if (row < options.length) {
				bitmapFont.draw(imageBank,
								x + 2,
								y + 2 + ((row - selectedIndex) * (bitmapFont.getHeight() + 1)),
								options[row]);
			}
		}
	}

	private final void drawSoftKeys(ImageBank imageBank) {
		int leftWidth = gameData.textRenderer.measure(leftLabel);
		int rightWidth = gameData.textRenderer.measure(rightLabel);
		// Centres the label in a 46-pixel box: a 20-pixel label gets (46 - 20) >> 1 = 13. A label
		// of width 0 gets no box.
		int leftPad = 46 - leftWidth >> 1;

		if (leftWidth != 0) {
			gameData.drawBox(imageBank,
							 0,
							 197,
							 46,
							 11,
							 (byte) 0,
							 0xFFFFCC,
							 0x000000);

			gameData.textRenderer.drawAligned(imageBank,
											  leftPad - 1,
											  199,
											  leftLabel,
											  (byte) 0);
		}

		// The right label is right-aligned at 176 - rightPad, mirroring the left padding.
		int rightPad = 46 - rightWidth >> 1;

		if (rightWidth != 0) {
			gameData.drawBox(imageBank,
							 130,
							 197,
							 46,
							 11,
							 (byte) 1,
							 0xFFFFCC,
							 0x000000);

			gameData.textRenderer.drawAligned(imageBank,
											  176 - rightPad,
											  199,
											  rightLabel,
											  (byte) 2);
		}
	}

	public final void activateSelected() {
		// Sound 2 plays once for each action, except in state 0, where this choice decides whether
		// sound is on.
		if (loop.getStateIndex() != 0) {
			Music.play(2, false);
		}

		switch (loop.getStateIndex()) {
			case 0:
				Music.setSoundEnabled(true);
				loop.setState((byte) 1);

				break;
			case 1:
			case 3:
				break;
			case 4:
				// Entries are matched by text rather than index, because mode 2 inserts resume
				// game at the front.
				if (options[selectedIndex].equals("resume game")) {
					// In mode 3, setState builds no new screen and reuses the map screen it
					// already holds.
					gameData.setMode((byte) 3);
					loop.setState((byte) 16);
				} else if (options[selectedIndex].equals("new game")) {
					// With a save present, new game first goes through the confirmation in state
					// 8.
					if (gameData.saved) {
						loop.setState((byte) 8);
					} else {
						gameData.reset();
						gameData.setMode((byte) 0);
						loop.setState((byte) 16);
					}
				} else if (options[selectedIndex].equals("load game")) {
					if (gameData.saved) {
						gameData.load();
						gameData.setMode((byte) 0);
						loop.setState((byte) 16);
					} else {
						// Without a save, state 10 says a new game will start, and its confirm
						// resets just like state 8.
						loop.setState((byte) 10);
					}
				} else if (options[selectedIndex].equals("settings")) {
					loop.setState((byte) 5);
				} else if (options[selectedIndex].equals("instructions")) {
					loop.setState((byte) 6);
				} else if (options[selectedIndex].equals("about")) {
					loop.setState((byte) 7);
				}

				break;
			case 5:
				switch (selectedIndex) {
					case 0:
						Music.setSoundEnabled(!Music.isSoundEnabled());
						break;
					case 1:
						Music.setVibrationEnabled(!Music.isVibrationEnabled());

						if (Music.isVibrationEnabled()) {
							// Vibrates once when the setting is switched on.
							Music.vibrate();
						}

						break;
				}

				break;
			case 6:
			case 7:
				break;
			case 8:
			case 10:
				// Both confirmations erase progress with reset and start a fresh map in mode 0.
				gameData.reset();
				gameData.setMode((byte) 0);
				loop.setState((byte) 16);

				break;
			case 9:
				if (options[selectedIndex].equals("resume game")) {
					gameData.setMode((byte) 3);
					loop.setState((byte) 16);
				} else if (options[selectedIndex].equals("settings")) {
					// Mode 8 marks settings opened from pause. render and goBack read it to
					// return to the game rather than the title.
					gameData.setMode((byte) 8);
					loop.setState((byte) 5);
				} else if (options[selectedIndex].equals("back to title")) {
					loop.setState((byte) 3);
				}

				break;
			case 11:
			case 12:
			case 13:
				// Skip on an ending returns to the title.
				loop.setState((byte) 3);

				break;
		}
	}

	public final void goBack() {
		if (loop.getStateIndex() != 0) {
			Music.play(2, false);
		}

		switch (loop.getStateIndex()) {
			case 0:
				Music.setSoundEnabled(false);
				loop.setState((byte) 1);

				break;
			case 1:
			case 3:
				break;
			case 4:
				// Exit on the title menu stops the loop.
				loop.stop();

				break;
			case 5:
				// From pause, back restores mode 2, so setState keeps the existing map screen and
				// returns to it.
				if (gameData.getMode() == 8) {
					gameData.setMode((byte) 2);
					loop.setState((byte) 16);
				} else {
					loop.setState((byte) 3);
				}

				break;
			case 6:
			case 7:
			case 8:
			case 10:
				loop.setState((byte) 3);

				break;
			case 9:
				// Back on the pause menu resumes the game, just like its resume game entry.
				gameData.setMode((byte) 3);
				loop.setState((byte) 16);

				break;
		}
	}

	private final int minValue(int first, int second) {
		if (first < second) {
			return first;
		} else {
			return second;
		}
	}
}
