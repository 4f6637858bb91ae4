/**
 * A screen state machine keyed by integer menu ids. setMenu clears the previous screen and builds
 * the new one: title, background, text colour, a doubly linked list of MenuItems and an optional
 * timeout. It then sends event 0 to the listener. advance adds up elapsed time; past timeoutLimit
 * it either switches screen or, for target 255, posts selection 0 for takePendingSelection. Key
 * input reaches moveUp, moveDown and activate, which act only when the state field changes, so a
 * held key acts once until resetInput. Focus moves and selections also feed a cheat-code matcher.
 * Screens are built from the shared statics in GameState and LanguageStrings.
 */
public final class Menu {
	MenuItem currentItem;
	MenuItem firstItem;
	MenuItem lastItem;
	int itemCount;
	private int menuId;
	private int lastMenuId;
	private int textColor;
	private String backgroundImage;
	private String title;
	private long elapsed;
	private boolean backgroundEnabled;
	private boolean timed;
	/**
	 * Compared against elapsed, the running sum of advance deltas; 0 disables the timeout.
	 */
	private int timeoutLimit;
	/**
	 * A menu id to switch to, or 255 to post selection 0 and stay on this screen.
	 */
	private int timeoutTarget;
	/**
	 * The screen that fireReady, or activate on timed screens, moves to; 255 means post selection
	 * 0.
	 */
	private int readyTarget;
	private long readyAt;
	/**
	 * -1 means nothing is waiting for takePendingSelection.
	 */
	private int pendingSelection;
	/**
	 * The last selection made, reused to put focus back on the sound item after a toggle rebuilds
	 * the menu.
	 */
	private int focusId;
	/**
	 * The last input state: 0 after resetInput, 1 ready, 2 previous, 3 next, 4 select.
	 */
	private int state = 0;
	MenuListener listener;
	Settings settings;
	// Key sequence (2 = previous, 3 = next, 4 = select) that unlocks the cheat
	static int[] cheatCode = new int[]{2, 2, 2, 3, 3, 3, 2, 3, 2, 3, 4};
	/**
	 * Position in cheatCode of the next expected key.
	 */
	int cheatIndex = 0;
	boolean cheatUnlocked = false;

	Menu(final MenuListener menuListener, final Settings settings) {
		listener = menuListener;
		this.settings = settings;
		resetInput();
	}

	/**
	 * Returns true only on a change. This is what makes input edge-triggered: pressing next twice
	 * does nothing the second time unless resetInput or another key comes in between.
	 */
	private boolean setState(final int newState) {
		if (state != newState) {
			state = newState;
			return true;
		}
		return false;
	}

	public final boolean getTimed() {
		return timed;
	}

	public final String getBackgroundImage() {
		return backgroundImage;
	}

	public final int getTextColor() {
		return textColor;
	}

	private void setTimeout(final int timeoutLimit, final int target) {
		this.timeoutLimit = timeoutLimit;
		timeoutTarget = target;
	}

	private void removeAllMenuItems() {
		lastItem = null;
		firstItem = null;
		currentItem = null;
		itemCount = 0;
	}

	/**
	 * Leaves lastMenuId, focusId, the input state and the cheat progress untouched, so these carry
	 * over from one screen to the next.
	 */
	private void resetState() {
		removeAllMenuItems();
		backgroundEnabled = false;
		timed = false;
		setTimeout(0, 0);
		title = "no title";
		textColor = 0;
		backgroundImage = null;
		elapsed = 0L;
		menuId = 0;
		pendingSelection = -1;
		readyTarget = -1;
		readyAt = 0L;
	}

	/**
	 * Events used here: 0 for a built screen, 2 or 3 for a focus move, and 3 also for selectItem.
	 */
	private void notifyListener(final MenuItem menuItem, final int event) {
		if (listener != null) {
			listener.onItemEvent(menuItem, event);
		}
	}

	/**
	 * Matches on index, the item's position among the items actually added, not on selectionId. In
	 * menu 11 with level 1 locked, the level 2 item gets index 1. If no item matches, focus stays
	 * put and no event is sent.
	 */
	private void selectItem(final int id) {
		for (MenuItem menuItem = firstItem; menuItem != null; menuItem = menuItem.next) {
			if (menuItem.index == id) {
				currentItem = menuItem;
				notifyListener(currentItem, 3);
				break;
			}
		}
	}

	/**
	 * The timeout and the ready action go to the same target.
	 */
	private void setReadyTarget(final int readyTarget, final int timeoutLimit) {
		this.timeoutLimit = timeoutLimit;
		this.readyTarget = readyTarget;
		timeoutTarget = readyTarget;
	}

	/**
	 * A limit of 0 disables the timeout, so only fireReady leaves this screen.
	 */
	private void scheduleImmediate(final int target) {
		setReadyTarget(target, 0);
	}

	private void addItem(final String text, final int align, final int target) {
		addDefaultItem(text, align, target);
	}

	private void addDefaultItem(final String text, final int align, final int target) {
		addConditionalItem(text, align, target, true, -1);
	}

	/**
	 * A disabled item is never added, so every linked item has enabled set to true. Its index is
	 * the count before it was added, which gives 0, 1, 2 in order.
	 */
	private void addConditionalItem(final String text, final int align, final int target, final boolean enabled, final int selectionId) {
		if (enabled) {
			final MenuItem item = new MenuItem(LanguageStrings.passThrough(text), align, target, itemCount, enabled, selectionId);
			if (firstItem == null) {
				firstItem = item;
				currentItem = item;
			}
			item.previous = lastItem;
			if (lastItem != null) {
				lastItem.next = item;
			}
			lastItem = item;
			++itemCount;
		}
	}

	/**
	 * Read-and-clear: a second call returns -1 until something posts another selection.
	 */
	public final int takePendingSelection() {
		final int pendingSelection = this.pendingSelection;
		this.pendingSelection = -1;
		return pendingSelection;
	}

	public final int getMenuId() {
		return menuId;
	}

	public final void restoreMenu() {
		final int level = GameState.selectedLevel;
		setMenu(11);
		selectItem(level);
	}

	private static String getString(final int id) {
		return LanguageStrings.getString(id);
	}

	public final boolean getBackgroundEnabled() {
		return backgroundEnabled;
	}

	/**
	 * True for ids 51 to 63. Id 64 gives 13 and is excluded.
	 */
	private boolean isLevelMenu() {
		final int levelIndex = menuId - 51;
		return levelIndex >= 0 && levelIndex < 13;
	}

	public final int getLastMenuId() {
		return lastMenuId;
	}

	/**
	 * lastMenuId was recorded by the previous setMenu, so two calls in a row swap back and forth
	 * between two screens.
	 */
	public final void reloadMenu() {
		setMenu(lastMenuId);
	}

	/**
	 * Turning sound on or off always resets musicMode to false.
	 */
	private void toggleSound(final boolean startMusic) {
		GameState.soundEnabled = !GameState.soundEnabled;
		GameState.musicMode = false;
		SoundManager.applySettings(GameState.soundEnabled, GameState.musicMode, startMusic);
		settings.soundToggled();
	}

	/**
	 * The label reflects the current sound setting, text 63 when on and 61 when off. The
	 * selectionId is 1 either way.
	 */
	private void addSoundItem(final int target) {
		if (GameState.soundEnabled) {
			addConditionalItem(getString(63), 3, target, true, 1);
		} else {
			addConditionalItem(getString(61), 3, target, true, 1);
		}
	}

	private void setMenuBackground() {
		backgroundImage = "/menu.png";
		textColor = 0x5F5F5D;
		backgroundEnabled = true;
	}

	public final void setMenu(final int id) {
		// Saved before resetState clears menuId, so it holds the screen being left.
		lastMenuId = menuId;
		resetState();
		menuId = id;
		switch (menuId) {
			case 1: {
				title = "intro0";
				backgroundImage = "/logo.png";
				textColor = 0xFFFFFF;
				backgroundEnabled = true;
				// The intro screens chain by timeout: 1 leads to 2, then 81, then 12, which goes
				// to 20 on the first visit and 69 after that.
				setTimeout(1000, 2);
				break;
			}
			case 2: {
				title = "intro0";
				backgroundImage = "/as.png";
				textColor = 0;
				backgroundEnabled = true;
				setTimeout(1000, 81);
				break;
			}
			case 81: {
				title = "intro2";
				backgroundImage = "/glob.png";
				textColor = 0;
				backgroundEnabled = true;
				setTimeout(1000, 12);
				break;
			}
			case 12: {
				title = "title";
				backgroundImage = "/t.png";
				if (GameState.startMenuVisits == 0) {
					setTimeout(2500, 20);
					break;
				}
				setTimeout(2500, 69);
				break;
			}
			case 4: {
				// Falls through into case 3 after toggling. menuId is set to 3, so reloading or
				// returning later sees the main menu rather than the toggle id.
				toggleSound(true);
				menuId = 3;
			}
			case 3: {
				Assets.unload("/t.png");
				Assets.unload("/as.png");
				Assets.unload("/logo.png");
				Assets.unload("/glob.png");
				title = "Main Menu";
				backgroundImage = "/menu.png";
				setMenuBackground();
				// An asterisk on the first item shows that the cheat is active.
				addItem(((cheatUnlocked ? "*" : "") + getString(2)), 3, 255);
				addSoundItem(4);
				addItem(getString(12), 3, 40);
				addItem(getString(29), 3, 45);
				addItem(getString(0), 3, 67);
				addItem(getString(1), 3, 66);
				addItem(getString(64), 3 + GameState.optionIndex, 20);
				addItem(getString(4), 3, 48);
				// Keep focus on the sound item after toggling it
				if (id == 4) {
					selectItem(focusId);
					break;
				}
				break;
			}
			case 20: {
				backgroundImage = "/menu.png";
				setMenuBackground();
				addItem(getString(65), 3, 255);
				addItem(getString(66), 3, 255);
				addItem(getString(69), 3, 255);
				addItem(getString(67), 3, 255);
				addItem(getString(68), 3, 255);
				selectItem(GameState.optionIndex);
				// Counting this visit is what sends later title timeouts to 69 instead of 20.
				++GameState.startMenuVisits;
				break;
			}
			case 6: {
				// Same fall-through as case 4, here into the pause menu 5, without starting the
				// music.
				toggleSound(false);
				menuId = 5;
			}
			case 5: {
				backgroundImage = "/menu.png";
				addItem(getString(10), 3, 255);
				addSoundItem(6);
				addItem(getString(0), 3, 67);
				addItem(getString(8), 3, 255);
				// Keep focus on the sound item after toggling it
				if (id == 6) {
					selectItem(focusId);
					break;
				}
				break;
			}
			case 30: {
				backgroundImage = "/menu.png";
				setMenuBackground();
				timed = true;
				setReadyTarget(255, 20000);
				break;
			}
			case 40: {
				backgroundImage = "/menu.png";
				setMenuBackground();
				timed = true;
				setReadyTarget(3, 30000);
				break;
			}
			case 69: {
				title = "Sound Menu";
				backgroundImage = "/menu.png";
				setMenuBackground();
				addConditionalItem(getString(61), 3, 255, true, 0);
				addConditionalItem(getString(63), 3, 255, true, 1);
				if (GameState.soundEnabled) {
					selectItem(0);
					break;
				}
				selectItem(1);
				break;
			}
			case 71: {
				addItem(getString(103), 1, 72);
				timed = true;
				setReadyTarget(72, 7000);
				setMenuBackground();
				break;
			}
			case 72: {
				backgroundImage = "/menu.png";
				addItem(getString(106), -1, 30);
				addItem(getString(105), -1, 255);
				setMenuBackground();
				break;
			}
			case 45:
			case 46: {
				backgroundImage = "/menu.png";
				setMenuBackground();
				addItem(getString(41), -1, 3);
				addItem(getString(40), -1, 255);
				break;
			}
			case 47: {
				backgroundImage = "/menu.png";
				timed = true;
				setMenuBackground();
				setReadyTarget(255, 30000);
				break;
			}
			case 48: {
				setMenuBackground();
				addItem(getString(41), -1, 255);
				addItem(getString(39), -1, 255);
				break;
			}
			case 11: {
				backgroundImage = "/menu.png";
				setMenuBackground();
				addConditionalItem(getString(13), 3, 255, true, 0);
				// Bit n of the unlock mask shows level n; level 0 is always listed. The
				// selectionId is the level number, and 15 marks the item that goes back to menu 3.
				addConditionalItem(getString(14), 3, 255, (GameState.getUnlockedLevels() & 0x2) != 0x0, 1);
				addConditionalItem(getString(15), 3, 255, (GameState.getUnlockedLevels() & 0x4) != 0x0, 2);
				addConditionalItem(getString(16), 3, 255, (GameState.getUnlockedLevels() & 0x8) != 0x0, 3);
				addConditionalItem(getString(17), 3, 255, (GameState.getUnlockedLevels() & 0x10) != 0x0, 4);
				addConditionalItem(getString(18), 3, 255, (GameState.getUnlockedLevels() & 0x20) != 0x0, 5);
				addConditionalItem(getString(19), 3, 255, (GameState.getUnlockedLevels() & 0x40) != 0x0, 6);
				addConditionalItem(getString(20), 3, 255, (GameState.getUnlockedLevels() & 0x80) != 0x0, 7);
				addConditionalItem(getString(21), 3, 255, (GameState.getUnlockedLevels() & 0x100) != 0x0, 8);
				addConditionalItem(getString(22), 3, 255, (GameState.getUnlockedLevels() & 0x200) != 0x0, 9);
				addConditionalItem(getString(3), 3, 3, true, 15);
				break;
			}
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64: {
				// Story pages. For example, 53 gives level 2, text 76 and next page 54, while 64
				// leads on to 65. Levels 1, 3, 5 and 7 use align 1; levels 8, 10 and 12 use align
				// 2; all others use 0.
				final int level = menuId - 51;
				final int next = (menuId == 64) ? 65 : (menuId + 1);
				final int textId = 74 + level;
				int align = 0;
				if (level == 1 || level == 3 || level == 5 || level == 7) {
					align = 1;
				} else if (level == 8 || level == 10 || level == 12) {
					align = 2;
				}
				backgroundImage = "/menu.png";
				addItem(getString(textId), align, next);
				timed = true;
				setReadyTarget(65, 300000);
				break;
			}
			case 65: {
				backgroundImage = "/menu.png";
				break;
			}
			case 67:
			case 66: {
				int align;
				String text;
				if (menuId == 67) {
					align = 1;
					text = getString(72);
				} else {
					align = 0;
					// Builds the about text with AppConfig.version in the middle.
					final StringBuffer sb = new StringBuffer(getString(71));
					sb.append(" ");
					sb.append(AppConfig.version);
					sb.append(". ");
					sb.append(getString(70));
					text = sb.toString();
				}
				backgroundImage = "/menu.png";
				addItem(text, align, 255);
				timed = true;
				setReadyTarget(255, 300000);
				break;
			}
			case 68: {
				String text = null;
				int target = 0;
				// Ending rank: more than 90 percent shows text 99, more than 70 shows 98,
				// otherwise 97; all three lead to screen 47.
				if (GameState.gameFinished && (cheatUnlocked || GameState.isBonusUnlocked()) && GameState.currentLevel == 9) {
					int rank = 0;
					final int percent = GameState.getBonusPercent();
					if (percent > 90) {
						rank = 2;
					} else if (percent > 70) {
						rank = 1;
					}
					text = getString(97 + rank);
					target = 47;
				} else if (GameState.lives == 0) {
					// With no lives left, one of texts 100 to 102 is picked at random, leading to
					// 30.
					text = getString(100 + (RandomUtil.nextInRange(0, 255) % 3));
					target = 30;
				} else {
					final int variant = RandomUtil.nextInRange(0, 255) % 3;
					final int completion = GameState.getCompletionPercent();
					int baseId;
					// Completion of 100 or more uses texts 94 to 96, above 85 uses 91 to 93,
					// otherwise 88 to 90. For example, 85 picks from 88 to 90 and leads to 71.
					if (completion >= 100) {
						baseId = 94;
					} else if (completion > 85) {
						baseId = 91;
					} else {
						baseId = 88;
					}
					text = getString(baseId + variant);
					if (completion <= 85) {
						target = 71;
					} else {
						target = 30;
					}
				}
				addItem(text, 1, target);
				timed = true;
				setMenuBackground();
				// The screen moves on by itself after 7000 or on select, to the same target.
				setReadyTarget(target, 7000);
				break;
			}
			case 254: {
				timed = true;
				scheduleImmediate(5);
				break;
			}
			case 80: {
				timed = true;
				setReadyTarget(46, 30000);
				break;
			}
		}
		// Sent even when currentItem is null, as on screens with no items.
		notifyListener(currentItem, 0);
	}

	public final void advance(final int delta) {
		elapsed += delta;
		// A numeric target changes the screen, and resetState zeroes elapsed. A target of 255
		// keeps the timeout, so each later call posts 0 again.
		if (timeoutLimit != 0 && elapsed > timeoutLimit) {
			if (timeoutTarget == 255) {
				pendingSelection = 0;
			} else {
				setMenu(timeoutTarget);
			}
		}
		if (listener != null) {
			listener.onAdvance(delta);
		}
	}

	public final void fireReady() {
		// Needs a real state change to 1, a timed screen, and elapsed above readyAt, which
		// resetState sets to 0. At least one positive advance must have happened since the screen
		// was built.
		if (setState(1) && timed && elapsed > readyAt) {
			if (readyTarget == 255) {
				pendingSelection = 0;
				focusId = pendingSelection;
				return;
			}
			setMenu(readyTarget);
		}
	}

	/**
	 * Ids 51 to 67 are the story and text pages; moveUp and moveDown ignore them, and only the
	 * IfLocked variants move focus there.
	 */
	private static boolean isNavigable(final int id) {
		switch (id) {
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67: {
				return false;
			}
			default: {
				return true;
			}
		}
	}

	public final void moveUp() {
		if (isNavigable(menuId)) {
			moveFocus(-1);
		}
	}

	public final void moveDown() {
		if (isNavigable(menuId)) {
			moveFocus(1);
		}
	}

	public final void moveUpIfLocked() {
		if (!isNavigable(menuId)) {
			moveFocus(-1);
		}
	}

	public final void moveDownIfLocked() {
		if (!isNavigable(menuId)) {
			moveFocus(1);
		}
	}

	private void checkCheat(final int key) {
		try {
			// A wrong key resets progress, and that key does not count as a fresh start. For
			// example, 2, 2, 2, 2 leaves the index at 0, and the next key is compared with
			// cheatCode[0]. The final select key unlocks everything.
			if (!cheatUnlocked && cheatIndex < cheatCode.length && key == cheatCode[cheatIndex]) {
				if (cheatIndex == cheatCode.length - 1) {
					cheatUnlocked = true;
					GameState.unlockedMask = 65535;
					GameState.lives = 99;
					GameState.credits = 99;
				} else {
					++cheatIndex;
				}
				return;
			}
			cheatIndex = 0;
		} catch (Exception ex) {
			cheatIndex = 0;
		}
	}

	/**
	 * Wraps around: next on the last item focuses the first, and previous on the first focuses the
	 * last. The cheat check runs only when the move is accepted.
	 */
	private void moveFocus(final int direction) {
		final int key = (direction > 0) ? 3 : 2;
		if (setState(key) && currentItem != null) {
			checkCheat(key);
			currentItem = ((direction > 0) ? currentItem.next : currentItem.previous);
			if (currentItem == null) {
				currentItem = ((direction > 0) ? firstItem : lastItem);
			}
			notifyListener(currentItem, key);
		}
	}

	public final void activate() {
		final MenuItem currentItem = this.currentItem;
		// On timed screens other than story pages 51 to 63, select skips ahead through fireReady.
		// state is then forced back to 4, since fireReady set it to 1, so a held key does not
		// trigger again.
		if (!isLevelMenu() && timed && setState(4)) {
			fireReady();
			state = 4;
			return;
		}
		if (setState(4) && currentItem != null && currentItem.enabled) {
			checkCheat(4);
			final int targetMenu = currentItem.targetMenu;
			final int selectionId = currentItem.selectionId;
			int pendingSelection;
			// Items added without a selectionId report their position instead.
			if (selectionId == -1) {
				pendingSelection = currentItem.index;
			} else {
				pendingSelection = selectionId;
			}
			this.pendingSelection = pendingSelection;
			focusId = pendingSelection;
			// Target 255 keeps the current screen; the caller acts on the posted selection.
			if (targetMenu != 255) {
				setMenu(targetMenu);
			}
		}
	}

	public final void resetInput() {
		state = 0;
	}

	/**
	 * A text dump of the screen id, title and each item, for debugging.
	 */
	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Menu Current Menu " + menuId + " " + title + " Item Count " + itemCount + " :");
		MenuItem menuItem = firstItem;
		int index = 0;
		while (menuItem != null) {
			sb.append("Item " + index + " " + menuItem);
			menuItem = menuItem.next;
			++index;
		}
		sb.append(" CurrentItem = " + currentItem);
		return sb.toString();
	}
}
