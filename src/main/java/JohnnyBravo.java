/*
 * Runs a MIDP game: the MIDlet shows a loading canvas, loads settings, sound clips and the
 * language, then builds a GameScreen that it shows on start. GameScreen owns a game thread that,
 * about every 100 ms, turns one queued key event into a bit mask of held keys, handles menu input
 * in phase 0 or player input in phase 1, advances the board whenever the game is not over, and
 * repaints. Key presses arrive on the UI thread and reach the game thread through a static ring
 * buffer whose methods lock the screen. Static helpers post timed messages and bonuses onto the
 * screen once the constructor has stored the instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class JohnnyBravo extends MIDlet implements CommandListener, Runnable
{
	/**
	 * Shared with GameScreen's Menu, and saved on exit and after each menu choice that changes
	 * language, sound or progress.
	 */
	Settings settings = Settings.getInstance();

	GameScreen screen;


         /**
          * Set in the constructor; the static show helpers do nothing while it is still null.
          */
         private static JohnnyBravo instance;
         /**
          * Built by the GameScreen constructor from the language loaded at that moment, and shown
          * by the help and about dialogs.
          */
         public static  String helpText;
         public static  String aboutText;
	
	/**
	 * The loading canvas goes up before the slower steps; GameScreen is built last so that its
	 * constructor reads strings from the language finally loaded after settings.load().
	 */
	public JohnnyBravo()
	{
		LoadingScreen canvas = new LoadingScreen(false);
		show(canvas);
		AppConfig.init(this);
		// The chosen language is stored in GameState and may be replaced by the saved setting
		// that settings.load() brings in.
		GameState.optionIndex = LanguageStrings.selectLanguage(AppConfig.defaultLang);
		instance = this;

		settings.load();
		SoundManager.loadClips(GameState.soundEnabled);
		// Chosen again after settings.load(), because the saved language may differ from the one
		// chosen from AppConfig.
		LanguageStrings.loadLanguage(GameState.optionIndex);

		screen = new GameScreen(false, this);
	}

    public static void showTeleportNotice()
    {
        showTextById(38, 2000);
    }

    public static void showBonus(int points)
    {
        // For example, 150 points gives "+150 " followed by text 47, cleared after just over 2000
        // ms of board updates.
        String bonusText = "+" + points + " " + LanguageStrings.getString(47);
        showTimedText(bonusText, 2000);
    }

    /**
     * Player's stomp combo: adds the points to the score and shows them as a bonus.
     */
    public static void addScore(int points)
    {
        GameState.addScore(points);
        showBonus(points);
    }

    public static void showGelNotice()
    {
        showTextById(45, 2000);
    }

    public static void showKarateNotice()
    {
        showTextById(46, 2000);
    }

    public static void showWatchOutNotice()
    {
        showTextById(52, 2000);
    }

    public static void showWellDoneNotice()
    {
        showTextById(51, 2000);
    }

    public static void showTextById(int textId, int timeout)
    {
        // Static entry point for other code; calls before the constructor has run are dropped.
        if (instance != null)
        {
            instance.screen.showTimedTextById(textId, timeout);
        }
    }

    public static void showTimedText(String text, int duration)
    {
        if (instance != null)
        {
            instance.screen.showTimedText(text, duration);
        }
    }

	/**
	 * Called on start and after each pause; resumeGame creates the game thread only on the first
	 * call.
	 */
	public void startApp()
	{
		show(screen);
		screen.resumeGame();
	}

	public void pauseApp()
	{
		screen.pauseGame();
	}

	/**
	 * Also reached from the in-game quit choice with unconditional false; the loading canvas stays
	 * up while settings are saved and music stops.
	 */
	public void destroyApp(boolean unconditional)
	{
		LoadingScreen loading = new LoadingScreen(false);
		show(loading);
		if(settings != null)
		{
			settings.save();
		}
                    SoundManager.stopCurrent();
		try
		{
			// Keeps the loading canvas visible for 3 s before notifyDestroyed; an interrupt just
			// ends the wait early.
			Thread.sleep(3000);
		}
		catch (Exception e)
		{
		}
                
		notifyDestroyed();
	}


	public final void show(Displayable nextDisplayable)
	{
		Display.getDisplay(this).setCurrent(nextDisplayable);
	}


	/**
	 * Showing the form hides the game canvas, so its hideNotify pauses play; this MIDlet listens
	 * for the BACK command and commandAction shows the canvas again, whose showNotify resumes it.
	 */
	public final void showDialog(String title, String text, String buttonLabel)
	{
		StringItem item = new StringItem(title + ": ", text);

		Form form = new Form(title);
		form.append(item);
		form.addCommand(new Command(buttonLabel, Command.BACK, 1));
		form.setCommandListener(this);

		show(form);
	}


	public void commandAction(Command command, Displayable displayable)
	{
		//Proceed with application after alert was shown
		show(screen);
	}

    /**
     * Game canvas with its own loop thread. Phase 0 is menu-driven, 1 is play, 2 and 3 follow a
     * finished level, 5 follows player state 1 and 4 follows that when no lives remain.
     */
    public final class GameScreen extends SoftKeyCanvas implements Runnable
	{
		private final JohnnyBravo app;

		Thread thread;
		int frameCount;
		
		int width;
		int height;
		
		/**
		 * Bit mask of held actions built by applyKeyState: 2 up, 4 down, 8 left, 16 right, 32
		 * fire, 64 right soft key, 256 key 0; cleared on each phase change.
		 */
		int pendingKeys;
		
		GameLevel board;
		Menu menu;
		
		Hud hud;
		
		int phase;
		/**
		 * Milliseconds since the last setPhase call, summed from the loop's measured frame times;
		 * phases 2 to 5 time out on it.
		 */
		long elapsedTicks;

		int level;
		
		/**
		 * Text drawn centred over the board; null means no message.
		 */
		String message;
		
		boolean over;
		boolean paused;
		
		Painter painter;

		Font font;
		
		/**
		 * Milliseconds the message has been shown; a duration of 0 keeps it until replaced or
		 * cleared.
		 */
		int messageTimer;
		int messageDuration;

		public GameScreen(boolean suppressKeyEvents, MIDlet midlet)
		{
			super(suppressKeyEvents);
			this.app = JohnnyBravo.this;

			pendingKeys = 0;
			phase = 0;
			over = false;
			paused = false;
			
			width = getWidth();
			// Height is fixed at 320 rather than read from the canvas, so the HUD, painter and
			// boards are laid out for 320 pixels.
			height = 320;
			
			if(height == 0)
			{
				height = getHeight();
			}
			
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			
			JohnnyBravo.helpText = LanguageStrings.getString(72) + " ";
			JohnnyBravo.aboutText = LanguageStrings.getString(71) + " " + AppConfig.version;

			hud = new Hud(width, height);
			menu = new Menu(hud, app.settings);
			// Menu 1 is shown first and resetPhase puts the screen in phase 0, so update sends
			// input to the menu.
			menu.setMenu(1);
			
			resetPhase();

			painter = new Painter();
			painter.setBounds(width, height);
			// Board 0 is loaded behind the menu so update advances it and paint draws it while
			// phase is 0.
			board = GameLevel.loadLevel(painter, 0, width, height, true);
		}
		
		/**
		 * Synchronized so startApp and showNotify, which both call this, cannot create two
		 * threads; later calls instead rebuild the clip array and restart the remembered track.
		 */
		public final synchronized void resumeGame()
		{
			paused = false;
			
			if(thread == null)
			{
				thread = new Thread(this);
				thread.start();
			}
			else
			{
				SoundManager.releaseClips();
				SoundManager.loadClips(GameState.soundEnabled);
			}

			SoundManager.resumeCurrent();
		}

		/**
		 * The paused flag makes repeated pause events act once; pausing outside phase 0 marks the
		 * game over and shows menu 5, so play does not continue on return.
		 */
		public final void pauseGame()
		{
			if(!paused)
			{
				paused = true;

				SoundManager.pauseCurrent();

				if(phase != 0)
				{
					markOver();
				}
			}
		}

		public final void showNotify()
		{
			resumeGame();
		}

		public final void hideNotify()
		{
			pauseGame();
		}


		private void quitGame()
		{
			app.destroyApp(false);
		}

		/**
		 * Inputs are dropped only on a real change, so keys held in one phase do not act in the
		 * next; the tick counter restarts on every call.
		 */
		private void setPhase(int phase)
		{
			if(phase != this.phase)
			{
				clearInputs();
			}

			this.phase = phase;
			elapsedTicks = 0;
		}

		private void resetPhase()
		{
			setPhase(0);
		}

		private void setPhaseOne()
		{
			setPhase(1);
		}

		private void clearInputs()
		{
			pendingKeys = 0;
		}

		/**
		 * Also forces phase 0, which stops updatePhase's phase switch from acting again; does
		 * nothing while menu is null.
		 */
		private void showMenu(int menuId)
		{
			if(menu != null)
			{
				menu.setMenu(menuId);
				resetPhase();
			}
		}

		/**
		 * Setting over stops board updates in update until restartLevel or menu 6 option 3 clears
		 * it.
		 */
		private void markOver()
		{
			over = true;
			showMenu(5);
		}

		/**
		 * In music mode plays the track for the level's group of five, e.g. level 7 gives clip
		 * 7/5+1 = 2, then resumes play in phase 1.
		 */
		private void restartLevel()
		{
			over = false;
			SoundManager.playIfEnabled(GameState.currentLevel / 5 + 1);
			showMenu(254);
			setPhaseOne();
		}
		

		/**
		 * Never returns. Each tick gets the previous frame's real duration capped at 100 ms,
		 * paints synchronously, then sleeps what is left of 100 ms but at least 5 ms; a 30 ms
		 * frame sleeps 70 ms, a 120 ms frame sleeps 5 ms and the next update gets 100 after the
		 * cap.
		 */
		public final void run()
		{
			long currentTime;
			int tickDelta = 1;
			int targetFrameTime = 100;
			
			while(true)
			{
				currentTime = System.currentTimeMillis();
				
				frameCount++;
				
				tickDelta = Math.min(tickDelta, 100);
				update(tickDelta);

				repaint();
				serviceRepaints();

				Thread.yield();
				
				int sleepDelay = targetFrameTime - (int) (System.currentTimeMillis() - currentTime);
				
				if(sleepDelay < 5)
				{
					sleepDelay = 5;
				}
				
				try
				{
					Thread.sleep(sleepDelay);
				}
				catch(Exception e)
				{
				}
				
				tickDelta = (int)(System.currentTimeMillis() - currentTime);
			}
		}

		/**
		 * Runs once per menu-phase tick with the current menu id and selection; -1 means
		 * nothing has been chosen yet, and those cases fall through.
		 */
		private void handleEvent(int menuId, int selection)
		{
			switch(menuId)
			{
			case 3:
			case 4:
				// Option 0 opens menu 11, whose nonzero entries start that level; options 4 and 5
				// open the help and about dialogs.
				if(selection == 0)
				{
					menu.setMenu(11);
					menu.restoreMenu();
					return;
				}
				
				if(selection == 4)
				{
					app.showDialog(LanguageStrings.getString(0), JohnnyBravo.helpText, LanguageStrings.getString(33));
					return;
				}
				
				if(selection == 5)
				{
					app.showDialog(LanguageStrings.getString(1), JohnnyBravo.aboutText, LanguageStrings.getString(33));
					return;
				}
				break;

			case 5:
			case 6:
				// Menu 5 is what markOver shows: 0 restarts the level, 2 shows help, 3 returns to
				// menu 3 with a fresh board 0 and lives saved as 0.
				if(selection == 0)
				{
					restartLevel();
					return;
				}
				
				if(selection == 2)
				{
					app.showDialog(LanguageStrings.getString(0), JohnnyBravo.helpText, LanguageStrings.getString(33));
					return;
				}
				
				if(selection == 3)
				{
					over = false;
					showMenu(3);					
					board = GameLevel.loadLevel(painter, 0, width, height, true);
					GameState.lives = 0;
					GameState.saveProgress();
					SoundManager.playTitle();
					return;
				}				
				break;
				
			case 8:
			case 9:
			case 10:
				int levelIndex;
				
				if(menuId == 8)
				{
					levelIndex = 0;
				}
				else if(menuId == 9)
				{
					levelIndex = 1;
				}
				else
				{
					levelIndex = 2;
				}

				if(selection == -1)
				{
					break;
				}
				
				// There are five levels per menu page; for example, menu 9 with selection 3
				// starts level 5*1+3 = 8.
				startLevel(5*levelIndex + selection);
				return;
				
			case 11:
				if(selection == -1)
				{
					break;
				}
				
				// Option 0 opens menu 51; option n starts level n directly.
				if(selection == 0)
				{
					showMenu(51);
					return;
				}
				else
				{
					startLevel(selection);
					return;
				}
				
			case 20:
				if(selection == -1)
				{
					break;
				}

				// Strings are reloaded and saved only when the language really changes; on a visit
				// count of 1 the sound menu 69 follows, otherwise menu 3.
				if(GameState.optionIndex != selection)
				{
					GameState.optionIndex = selection;
					LanguageStrings.loadLanguage(GameState.optionIndex);
					
					if(app.settings != null)
					{
						app.settings.save();
					}
				}
				
				if(GameState.startMenuVisits == 1)
				{
					menu.setMenu(69);
					return;
				}
				
				menu.setMenu(3);
				return;
				
			case 30:
				if(selection == -1)
				{
					break;
				}
				
				menu.setMenu(11);
				menu.restoreMenu();
				return;
				
			case 40:
				// Menu 40 takes no action on any selection.
				return;
				
			case 45:			
			case 46:
				if(selection == -1)
				{					
					break;
				}
				
				// Any selection other than -1 resets progress and returns to menu 3.
				GameState.resetProgress();

				if(app.settings != null)
				{
					app.settings.save();
				}
				
				showMenu(3);
				return;
				
			case 47:
				if(selection == -1)
				{
					break;
				}
				
				// With a board, menu 80 is shown only when settings exist; without one, settings
				// are saved and menu 46 shown.
				if(board != null)
				{
					board.enterChaseStage();
					
					if(app.settings != null)
					{
						app.settings.save();
						showMenu(80);
						return;
					}
				}
				else
				{
					if(app.settings != null)
					{
						app.settings.save();
					}
					
					showMenu(46);
				}
				
				break;
				
			case 48:				
				if(selection == 0)
				{						
					menu.reloadMenu();
					return;
				}
				
				if(selection == 1)
				{
					// Lives are zeroed and saved unless getLastMenuId reports 3; quitGame then
					// ends the MIDlet.
					if(menu.getLastMenuId() != 3)
					{
						GameState.lives = 0;
						GameState.saveProgress();
					}						
					
					quitGame();
					return;
				}
				break;
				
			case 65:
				// Starts level 0 without waiting for a selection; startLevel's switch to menu 254
				// keeps this from repeating.
				startLevel(0);
				return;
				
			case 66:
			case 67:
				if(selection != -1)
				{
					clearKeyQueue();
					menu.reloadMenu();
					return;
				}
				break;
				
			case 69:
				if(selection == -1)
				{
					break;
				}

				// Option 0 turns sound on and any other option off; music mode is off either way,
				// and applySettings with forceIntro plays the title clip when sound is on.
				if(selection == 0)
				{
					GameState.soundEnabled = true;
					GameState.musicMode = false;
				}
				else
				{
					GameState.soundEnabled = false;
					GameState.musicMode = false;
				}
				
				SoundManager.applySettings(GameState.soundEnabled, GameState.musicMode, true);
				
				if(app.settings != null)
				{
					app.settings.save();
				}
				
				menu.setMenu(3);
				return;

			case 72:
				if(selection != -1)
				{
					// Restarts the level stored in GameState.currentLevel.
					startLevel(GameState.currentLevel);
					return;
				}
				break;
				
			default:
				break;
			}
		}

		/**
		 * State is set first and the key queue flushed so menu presses do not leak into play.
		 * Without music mode every clip gets releaseOrLoad, which closes the unflagged track
		 * players and loads the flagged effects; with it, the group's track plays, e.g. level 7
		 * plays clip 2.
		 */
		private void startLevel(int levelIndex)
		{
			System.gc();

			level = levelIndex;
			GameState.currentLevel = levelIndex;
			GameState.levelWon = false;
			GameState.selectLevel(levelIndex);

			clearKeyQueue();

			board = GameLevel.loadLevel(painter, levelIndex, width, height, false);
			showMenu(254);

			SoundManager.stopCurrent();

			if(!GameState.musicMode)
			{
				SoundManager.unloadAll();
			}
			else
			{
				SoundManager.playIfEnabled(levelIndex / 5 + 1);
			}

			setPhaseOne();
		}

		/**
		 * Phases other than 0 and 1 read no input except what is already queued; the board
		 * advances in every phase unless over is set.
		 */
		private void update(int deltaTime)
		{
			elapsedTicks += deltaTime;
			
			if(phase == 0)
			{
				processActions();
				
				menu.advance(deltaTime);

				int selection = menu.takePendingSelection();
				int menuId = menu.getMenuId();

				handleEvent(menuId, selection);
			}
			else if(phase == 1)
			{
				processHeldActions();
			}

			if(!over && board != null)
			{
				updatePhase(deltaTime);
			}
		}

		private void updatePhase(int deltaTime)
		{
			board.update(deltaTime);

			advanceMessageTimer(deltaTime);
			
			int boardState = board.getPlayerState();
			
			switch(phase)
			{
			case 1:
				if(board.isLevelFinished())
				{
					// Completes the level and selects and unlocks the next; for level 0 the
					// message is text 57, " 1 ", then text 50.
					GameState.completeLevel();
					
					showText(LanguageStrings.getString(57) + " " + (level + 1) + " " + LanguageStrings.getString(50));
					GameState.selectLevel(level = GameState.nextLevel());
					GameState.unlockLevel(level);
					GameState.levelWon = true;
					
					// Level 9 is the last one; finishing it with the game complete goes to phase
					// 3 instead of 2.
					if(GameState.currentLevel == 9 && GameState.isGameComplete())
					{
						showText(LanguageStrings.getString(54));
						setPhase(3);
					}
					else
					{
						setPhase(2);
					}
					
					board.respawnPlayer();
					SoundManager.playWin();
				}
				else if(boardState == 1)
				{
					// The message has duration 0 and stays until phase 5 clears it 3000 ms later.
					showStringId(48);
					setPhase(5);
				}
				
				break;
				
			case 2:
			case 3:
			case 4:
				// Each of phases 2 to 4 shows its message for 4000 ms before the title menu 68 and
				// music return.
				if(elapsedTicks > 4000)
				{
					clearKeyQueue();
					clearMessage();

					showMenu(68);
					SoundManager.playTitle();

					// Runs on every tick once past 4000 ms, because showMenu resets the phase
					// to 0, which this switch does not handle.
					app.settings.save();
				}
				break;

			case 5:
				if(elapsedTicks > 3000)
				{
					clearMessage();
					clearKeyQueue();
					
					// With no lives the lose phase 4 follows; otherwise play resumes in phase 1
					// without changing lives here.
					if(GameState.lives == 0)
					{
						showStringId(49);
						board.respawnPlayer();
						setPhase(4);
						SoundManager.playLose();						
					}
					else
					{
						setPhase(1);
					}
				}
				break;
			}
		}

		/**
		 * Centres the text and lifts it 12 px; two black copies offset 1 and 2 px up-left form a
		 * shadow, e.g. width 240 and text width 100 give x = 70.
		 */
		private void drawMessage(Graphics g)
		{
			if(message != null)
			{
				g.setFont(font);
				
				int paintX = (width - font.stringWidth(message)) / 2;
				int paintY = (height - font.getHeight()) / 2 - 12;
				
				g.setColor(0);
				g.drawString(message, paintX - 1, paintY - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(message, paintX - 2, paintY - 2, Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xffffff);
				g.drawString(message, paintX, paintY, Graphics.TOP | Graphics.LEFT);
			}
		}

		private void showStringId(int textId)
		{
			showText(LanguageStrings.getString(textId));
		}

		public final void showTimedTextById(int textId, int duration)
		{
			showTimedText(LanguageStrings.getString(textId), duration);
		}

		private void showText(String text)
		{
			showTimedText(text, 0);
		}

		public final void showTimedText(String text, int duration)
		{
			message = text;
			messageDuration = duration;
			messageTimer = 0;
		}

		private void clearMessage()
		{
			showText(null);
		}

		/**
		 * Runs only from updatePhase; a 2000 ms message clears on the first tick where the sum
		 * passes 2000, about 21 ticks of 100 ms.
		 */
		private void advanceMessageTimer(int deltaTime)
		{
			if(message != null)
			{
				messageTimer += deltaTime;
				
				if(messageDuration != 0 && messageTimer > messageDuration)
				{
					clearMessage();
				}
			}
		}

		/**
		 * Draw order sets stacking: board, then message, then the HUD with the menu on top.
		 */
		public final void paint(Graphics g)
		{
			if(board != null)
			{
				board.render(g);
			}

			drawMessage(g);
			hud.paint(g, menu);
		}

		/**
		 * One queued key event is applied per tick, then one menu action is chosen by priority 64,
		 * 8, 16, 2, 4, 32; the soft key also clears every held bit, and no bit resets menu input.
		 */
		private void processActions()
		{
			applyKeyState();
			
			int actionMask;
			
			if(((actionMask = pendingKeys) & 64) != 0)
			{
				pendingKeys = 0;
				menu.fireReady();
				return;
			}
			
			if((actionMask & 8) != 0)
			{
				menu.moveUpIfLocked();
				return;
			}
			
			if((actionMask & 16) != 0)
			{
				menu.moveDownIfLocked();
				return;
			}
			
			if((actionMask & 2) != 0)
			{
				menu.moveUp();
				return;
			}
			
			if((actionMask & 4) != 0)
			{
				menu.moveDown();
				return;
			}
			
			if((actionMask & 32) != 0)
			{
				menu.activate();
				return;
			}
			
			menu.resetInput();
		}

		/**
		 * Priority is soft key, fire, jump, right, left, down, key 0. The jump bit is cleared
		 * after use, so a held key acts once: key 1 (mask 10) jumps on one tick, then leaves 8 and
		 * moves left on the next.
		 */
		private void processHeldActions()
		{
			applyKeyState();

			int actionMask;
			
			if(((actionMask = pendingKeys) & 64) != 0)
			{
				pendingKeys = 0;
				
				if(phase == 1)
				{
					markOver();
				}
				else
				{
					menu.fireReady();
				}

				return;
			}
			
			if((actionMask & 32) != 0)
			{
				if(board != null)
				{
					board.setInputFire();
				}
				return;
			}
			
			if((actionMask & 2) != 0)
			{
				if(board != null)
				{
					board.setInputJump();
				}

				pendingKeys &= ~2;
				return;
			}
			
			if((actionMask & 16) != 0)
			{
				if(board != null)
				{
					board.setInputRight();
				}
				return;
			}
			
			if((actionMask & 8) != 0)
			{
				if(board != null)
				{
					board.setInputLeft();
				}
				return;
			}

			if((actionMask & 4) != 0)
			{
				if(board != null)
				{
					board.setInputLookDown();
				}
				return;
			}
        
			if((actionMask & 256) != 0)
			{
				if(board != null)
				{
					board.setInputLookUp();
				}
        		return;
			}
        
			if(board != null)
			{
				board.clearInput();
			}
		}

		/**
		 * Returns noKey (0) when head equals tail; the mask wraps the index, e.g. 31 to 0.
		 */
		private synchronized int pollKey()
		{
			if(queueHead == queueTail)
			{
				return noKey;
			}

			int key = keyQueue[queueHead++];
			queueHead &= queueMask;
			return key;
		}
		
		private synchronized void clearKeyQueue()
		{
			queueHead = queueTail;
			pendingKeys = 0;
		}
		
		/**
		 * Counts queued keys modulo 32 and drops the key when 30 or more wait, so the buffer never
		 * fills to head == tail; head 30 and tail 4 give (4-30)&31 = 6 pending.
		 */
		private synchronized void pushKey(int keyCode)
		{
			int head = queueHead & queueMask;
			int pending = queueTail - head & queueMask;
			
			if(pending < queueSize - 2)
			{
				keyQueue[queueTail++] = keyCode;
				queueTail &= queueMask;
			}
		}

		public final void keyRepeated(int keyCode)
		{
		}

		/**
		 * Releases are queued as 511 plus the mask, e.g. key 6 (16) gives 527, which applyKeyState
		 * turns back into bit 16 and clears.
		 */
		public final void keyReleased( int keyCode )
		{
			int mapped = mapKeyCode(keyCode);
            pushKey(512 - 1 + mapped);
		}

		public final void keyPressed(int keyCode)
		{
			int mapped = mapKeyCode(keyCode);
			pushKey(mapped);
		}
		
		// Release events are queued as 511 + action bits, press events as the bits themselves
		private void applyKeyState()
		{
			int key = pollKey();

			// Zero means the queue was empty; mapped masks are never zero.
			if(key == 0)
			{
				return;
			}

			if(key > 511)
			{
				int bits = key - 511;

				pendingKeys &= ~bits;				
			}
			else
			{
				pendingKeys |= key;
			}
		}

		private int mapKeyCode(int keyCode)
		{
			int absKeyCode = Math.abs(keyCode);		     
			// Compared by absolute value, so a negative or positive code for the right soft key
			// both map to 64.
			boolean isBackKey = (absKeyCode == Math.abs(SoftKeyCanvas.rightSoftKey));		    
			
			if(isBackKey)
			{
				return 64;
			}
			
			// Digit keys are tested before game actions, so they keep these masks even where the
			// device also maps them to game actions.
			switch(keyCode)
	        {				
	        case Canvas.KEY_NUM2: 
                return 2;
		        
	        case Canvas.KEY_NUM6: 	
                return 16;	       

	        case Canvas.KEY_NUM0:	
                return 256;

	        case Canvas.KEY_NUM4: 	
                return 8;		        
			   
	        case Canvas.KEY_NUM8: 	
                return 4;

	        case Canvas.KEY_NUM1: 	
                return 10; // left + up

	        case Canvas.KEY_NUM3: 	
                return 18; // right + up

	        case Canvas.KEY_NUM5:	
                return 32;

	        default:
				int action = getGameAction(keyCode);
	        	
		        switch(action)
		        {
		        case Canvas.UP:		        	
		        	return 2;
			        	
		        case Canvas.DOWN:         	
		        	return 4;
			        	
		        case Canvas.LEFT:	        	
		        	return 8;
			       
		        case Canvas.RIGHT:    
		        	return 16;

		        case Canvas.FIRE: 
		        	return 32;
		        
		        default:
		        	if(keyCode == SoftKeyCanvas.leftSoftKey)
					{
						return 32;
					}

					return 1;
		        }
	        }
		}
	}


	/**
	 * Animates dots on its own thread for 50 frames of about 100 ms, then the thread ends.
	 */
	public final class LoadingScreen extends SoftKeyCanvas implements Runnable
	{
		int frame;
		int centerX;
		int centerY;
		int frameDelay = 100;
		String[] dots = { ".", "..", "...", "...." };

		public LoadingScreen(boolean suppressKeyEvents)
		{
			super(suppressKeyEvents);
			
			centerX = getWidth() / 2;
			centerY = getHeight() / 2;
			frame = 0;
			
			Thread thread = new Thread(this);
			thread.start();
		}
		
		public final void run()
		{
			while(frame < 50)
			{
				long currentTime = System.currentTimeMillis();

				frame++;
				repaint();
				serviceRepaints();
				
				int sleepDelay = frameDelay - (int) (System.currentTimeMillis() - currentTime);
				
				// Only a negative delay is replaced by 8 ms; a delay of 0 sleeps 0.
				if(sleepDelay < 0)
				{
					sleepDelay = 8;
				}
				
				try
				{
					Thread.sleep(sleepDelay);
				}
				catch(Exception e)
				{
				}
			}
		}

		public final void paint(Graphics g)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			g.setColor(0);
			
			int index = frame % dots.length;
			g.drawString(dots[index], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			g.drawString("loading", centerX, centerY - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
		}

	}	
    public void run() {
    }
	
	/**
	 * One key queue for the whole program; the size must stay a power of two so the mask 31 wraps
	 * indices.
	 */
	static int noKey = 0;
	static int queueSize = 32;
	static int queueMask = queueSize - 1;
	static int[] keyQueue = new int[queueSize];
	
	static int queueHead = 0;
	static int queueTail = 0;	
}
