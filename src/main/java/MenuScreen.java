/*
 * Runs a game's front end on a MIDP Canvas: two timed splash screens, an animated menu with a
 * music prompt, music choice, hi-score table and name entry, a character pick for each level
 * across three scrolling cells, and finally a PinballTable. The constructor's mode chooses which
 * of these an instance runs. Modes 3, 4 and 5 all reset mode to 3 and differ only in their
 * starting state. The caller runs updateAndDraw once a frame with the elapsed time; 0 means stay,
 * and any other value (2, 3, 6, 7, -1 or the table's own result) is for the caller to act on.
 * Static fields carry the music choice, level count, pending score and cheat flag from one
 * instance to the next.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	/**
	 * Vertical position of the option text, at 72% of the height; a 208-pixel screen gives 14976 /
	 * 100 = 149.
	 */
	private static final int					textY				= GameCanvas.screenHeight * 72 / 100;
	private static int							screenW				= GameCanvas.screenWidth;
	private static int							screenH				= GameCanvas.screenHeight;
	/**
	 * Index i here also picks letterSets[i], so keys 2 to 9 map to letter groups 0 to 7 during
	 * name entry.
	 */
	private static final int[]					keyCodes			= {Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
																	Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
	/**
	 * Matched one key at a time by onKeyPressed; any wrong key restarts the match at zero.
	 */
	private static final byte[]					cheatSequence		= {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2,
																	Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4};
	/**
	 * Speeds for the three stars, taken in pairs: even entries drive the x angle and odd entries
	 * the y angle.
	 */
	private static final long[]					speedFactors		= {140, 270, 480, 200, 100, 350};
	/**
	 * Static, so a splash pause set by one instance still holds back the next; updateAndDraw
	 * returns 0 until this time passes.
	 */
	private static long							pauseUntil			= 0;
	private static Random						random				= new Random();


	/**
	 * 0 means music off and 1 to 3 is the playing track; state 8 also uses it as the selected
	 * option index.
	 */
	public static int							musicEnabled		= 0;
	/**
	 * Character choice (0 to 2) for each level, in play order; mode 6 replaces it with an array of
	 * maxLevel + 1 entries.
	 */
	public static byte							levelSequence[]		= new byte[4];
	/**
	 * Number of levels minus one, set to 0..3 from the level-count menu.
	 */
	public static int							maxLevel			= 0;
	/**
	 * Set by isScoreQualified and read later by a mode 5 instance and by levelLabel.
	 */
	private static int							pendingScore;
	private static int							pendingLevel;
	public static boolean						cheatUnlocked		= false;
	private static boolean						musicInitialized;
	private static Object						musicTrack;
	private static boolean						introPlayed			= false;
	/**
	 * Quarter sine wave of 256 entries, mirrored into a full turn by sine.
	 */
	private final static byte					sinusTable[]		= GameUtils.loadLengthPrefixedResource("/sinus.bin", 0);
	/**
	 * Compared by reference in playTrack, so it must hold the same literal objects passed there.
	 */
	private static String						currentTrack		= "/title_theme";
	private int									cheatIndex			= 0;															
	/**
	 * 14-bit fixed point: 16384 is a fully opaque fade.
	 */
	private int									fadeAmount;
	/**
	 * Softkey menu state 1 to 9 as set by setState: prompt, intro, main menu, table, entry,
	 * how-to, about, music, level count.
	 */
	private int									state;
	/**
	 * 0 fade in, 1 background slowing down, 2 interactive, 3 background speeding up, 4 fade out.
	 */
	private int									phase;
	private int									mode;
	/**
	 * 0 hidden, 1 flying down, 2 and 3 flying up, 4 held still at the last offset.
	 */
	private int									logoState;																					
	private int									letterStep;																				
	private int									logoX;																				
	private int									logoOffset;																						
	private int									selectedOption		= 0;																						
	private int									selectedMenu		= 0;
	private int									scoreIndex;
	private int[]								slotOffsets;
	private int									cellWidth;
	private int									cellHeight;
	/**
	 * Index into keyCodes of the letter still cycling, or -1 when no letter is pending.
	 */
	private int									letterKey			= -1;
	/**
	 * Scroll offset in 14-bit fixed point pixels, clamped each frame to 0..overflow << 14.
	 */
	private int									scrollY;
	private int									arrowPhase			= 0;
	private int									swayPhaseX			= 0;
	private int									swayPhaseY			= 0;
	private int									levelIndex;
	private int									scrollProgress;
	private int									wavePhase;
	/**
	 * Star angle accumulators, shifted right 14 bits before the sine lookup.
	 */
	private long[]								starPositions		= new long[6];																								
	private long								secondTimer;
	private long								moveTimer;
	private long								letterTimeout;
	private boolean								typingActive		= true;
	private String								levelLabel;
	private String								newGameLabel;
	private String								nameBuffer			= "";
	private String								letterSets[];
	private String								optionLabels[];
	private String								aboutLines[];																						
	/**
	 * Lines of the scrolling views, title first; in mode 6 entry 0 is the footer and entry 1 the
	 * level prefix.
	 */
	private String								displayLines[];
	private String								menuItems[];
	private String								howToPlayLines[];																							
	/**
	 * Stays null until loadHiScores runs; every reader loads it on demand.
	 */
	private SortedNameTable						hiScores			= null;
	public FontSet								font;
	private SoftkeyBar							softkeys;
	private PinballTable						table;
	/**
	 * One full-screen band in the menu modes, three cell-sized bands in mode 6.
	 */
	private ScrollingBackground					bands[];
	private SpriteSheet							logoSprite;
	private SpriteSheet							discoSprite;
	private SpriteSheet							pinballSprite;
	private SpriteSheet							starsSprite;
	private SpriteSheet							arrowNormal;
	private SpriteSheet							arrowHighlight;
	private SpriteSheet							frameSprite;
	private SpriteSheet							characterSprite;
	private SpriteSheet							namesSprite;

	public MenuScreen(int mode)
	{
		try
		{
			this.mode = mode;
			switch (this.mode)
			{
				case 0:
					logoSprite = SpriteSheet.loadFromResource("/overloaded.png");
					break;
				case 2:
					logoSprite = SpriteSheet.loadFromResource("/funkycops.png");
					break;
				case 3:
				case 4:
				case 5:
					// The font must exist before the wrapText calls below, which measure with it.
					font = new FontSet(0);
					softkeys = new SoftkeyBar(font);
					bands = new ScrollingBackground[1];
					bands[0] = createBackground(3);
					// Only mode 4 skips settle, so the hi-score view begins with an unsettled
					// background.
					if (this.mode != 4)
					{
						bands[0].settle();
					}
					logoSprite = SpriteSheet.getOrLoad("/menu_logo.bin", 0, null);
					discoSprite = SpriteSheet.getOrLoad("/menu_disco.bin", 0, null);
					pinballSprite = SpriteSheet.getOrLoad("/menu_pinball.bin", 0, null);
					starsSprite = SpriteSheet.getOrLoad("/menu_stars.bin", 0, null);
					arrowNormal = SpriteSheet.getOrLoad("/menu_arrow.bin", 0, null);
					arrowHighlight = SpriteSheet.getOrLoad("/menu_arrow.bin", 1024, null);
					fadeAmount = 0;
					phase = 0;
					newGameLabel = GameUtils.readTextLine(18);
					howToPlayLines = BitmapFont.wrapText(GameUtils.readTextLine(23), screenW - 36, true, font.outlineFont);
					aboutLines = BitmapFont.wrapText(GameUtils.readTextLine(24), screenW - 36, true, font.outlineFont);

					// The level number, pendingLevel + 1, appears only after a game with more than
					// one level.
					if (maxLevel > 0)
					{
						levelLabel = GameUtils.readTextLine(29) + (pendingLevel + 1);
					}
					else
					{
						levelLabel = GameUtils.readTextLine(19);
					}
					switch (this.mode)
					{
						case 3:
							setLogoState(1);
							// skip the intro sequence if already seen
							setState(introPlayed ? 2 : 1);
							introPlayed = true;
							musicTrack = MidiPlayer.getInstance().getMidi(currentTrack);
							musicInitialized = true;
							break;
						case 4:
							if (hiScores == null)
							{
								loadHiScores();
							}
							setLogoState(0);
							setState(4);
							break;
						case 5:
							if (hiScores == null)
							{
								loadHiScores();
							}
							// Inserts an empty name at the score's rank; scoreIndex is the row
							// that name entry edits later.
							scoreIndex = hiScores.insert("", pendingScore);
							setLogoState(0);
							setState(5);
							musicTrack = MidiPlayer.getInstance().getMidi("/hiscores");
							// Cleared so the first pollSoftkeys call goes back to currentTrack
							// after the hi-score music.
							musicInitialized = false;
							MidiPlayer.getInstance().play(musicTrack, 0);
							break;
					}
					// From here on, modes 3, 4 and 5 all run through the shared menu branch of
					// updateAndDraw.
					this.mode = 3;
					break;
				case 6:
					frameSprite = SpriteSheet.getOrLoad("/selection_cut_off.bin", 0, null);
					characterSprite = SpriteSheet.getOrLoad("/characters.bin", 0, null);
					namesSprite = SpriteSheet.getOrLoad("/names.bin", 0, null);
					displayLines = GameUtils.loadSplitText(28);
					font = new FontSet(0);
					softkeys = new SoftkeyBar(font);
					// Three cells and their gaps share the width; a 176-pixel screen gives (176 -
					// 10) / 3 = 55.
					cellWidth = (screenW - 10) / 3;
					cellHeight = screenH - (font.lineHeight << 1) - 8;
					// Must run before createBackground, because it may cap cellHeight and the
					// bands are sized from it.
					initSlots(3);
					bands = new ScrollingBackground[3];
					bands[0] = createBackground(0);
					bands[1] = createBackground(1);
					bands[2] = createBackground(2);
					levelIndex = 0;
					levelSequence = new byte[maxLevel + 1];
					resetBands();
					break;
				case 7:
					table = new PinballTable();
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Stores the score and level for a later mode 5 instance, then qualifies only a score strictly
	 * above the table's last entry.
	 */
	public final boolean isScoreQualified(int score, int level)
	{
		if (hiScores == null)
		{
			loadHiScores();
		}
		pendingScore = score;
		pendingLevel = level;
		return ((hiScores.scores[hiScores.scores.length - 1] < score));
	}

	/**
	 * A quarter turn is 256 steps of the 1024-step circle, so cosine(0) reads the same entry as
	 * sine(256).
	 */
	public static final int cosine(int angle)
	{
		return sine(angle + 256);
	}

	/**
	 * Levels 0 to 2 pick a colour variant sized to a cell plus 4 pixels; level 3 keeps the
	 * defaults but fills the whole screen.
	 */
	public final ScrollingBackground createBackground(int level)
	{
		String animationName = "Main";
		int variantLight = 0xF5820C;
		int variantDark = 0xFCCA0C;
		int flags = 0;
		int width = cellWidth + 4;
		int height = cellHeight + 4;
		switch (level)
		{
			case 0:
				animationName = "Green";
				flags = 512;
				variantLight = 0x65D610;
				variantDark = 0x387709;
				break;
			case 1:
				animationName = "Pink";
				flags = 256;
				variantLight = 0xFD50E9;
				variantDark = 0x9309B1;
				break;
			case 2:
				animationName = "Orange";
				flags = 0;
				variantLight = 0xF5820C;
				variantDark = 0xFCCA0C;
				break;
			case 3:
				width = screenW;
				height = screenH;
				break;
		}
		return new ScrollingBackground(
				animationName,
				SpriteSheet.getOrLoad("/menu_background.bin", flags|4, null),
				width,
				height,
				variantLight,
				variantDark);
	}

	/**
	 * Builds the rank, the name (the override when given, otherwise the stored one) and the score,
	 * each part padded by padToWidth.
	 */
	private String formatScoreLine(int index, String name)
	{
		if (hiScores == null)
		{
			loadHiScores();
		}
		String line = font.plainFont.padToWidth(22, hiScores.ids[index] + ".  ");
		line += (name != null) ? name : hiScores.names[index];
		line += font.plainFont.padToWidth(110, hiScores.scores[index] + "");
		return line;
	}

	private String[] buildScoreMenu(boolean currentScore)
	{
		// One title line plus ten score rows, so the table must hold at least ten entries.
		String result[] = new String[11];
		if (hiScores == null)
		{
			loadHiScores();
		}
		result[0] = currentScore ? levelLabel : newGameLabel;
		for (int i = 0; i < 10; i++)
		{
			result[i + 1] = formatScoreLine(i, null);
		}
		return result;
	}

	/**
	 * Scales by the sine of wavePhase's top bits; with shrink it gives scale*100 >> 14 minus that
	 * swing, so a scrollProgress of 8683 gives a base of 52 pixels.
	 */
	private int scaleValue(boolean shrink, int scale)
	{
		int delta = (scale * sine(wavePhase >> 14 & 0x1ff)) >> 14;
		return shrink ? (scale * 100 >> 14) - delta : delta;
	}

	/**
	 * Reduces the absolute random value modulo max; a max of zero throws ArithmeticException.
	 */
	public static final long randomLong(long max)
	{
		return Math.abs(random.nextLong()) % max;
	}

	public static final int randomInt(int max)
	{
		return Math.abs(random.nextInt()) % max;
	}

	/**
	 * Runs the intro: moveTimer counts down first, and only after it reaches 0 does secondTimer
	 * count down; when both are spent, the main menu opens.
	 */
	private void updateTimers(long elapsed)
	{
		// A press on this key mask re-enters state 2, which restarts both timers.
		if (GameCanvas.wasPressed(1024))
		{
			setState(2);
		}
		moveTimer -= elapsed;
		if (moveTimer < 0)
		{
			moveTimer = 0;
			secondTimer -= elapsed;
			if (secondTimer < 0)
			{
				secondTimer = 0;
				// Starts the logo's fly-down if it has not progressed far, then overrides the
				// progress that setLogoState computed.
				if (scrollProgress < 1000)
				{
					setLogoState(1);
					scrollProgress = 1000;
				}
				setState(3);
			}
		}
	}

	/**
	 * Commits a letter that timed out, then returns the name with either the cycling letter or a
	 * cursor.
	 */
	private String getNameDisplay()
	{
		long now = System.currentTimeMillis();
		// if just timed out on partial letter then add letter and reset rotation
		if (letterKey != -1 && (!typingActive || letterTimeout < now))
		{
			nameBuffer += currentLetter();
			letterKey = -1;
			letterStep = 0;
		}
		if (letterKey == -1)
		{
			// editing name, show blinking cursor when not timed out
			return nameBuffer + ((nameBuffer.length() == 6 || !typingActive || (
					now & 0x100) == 0) ? "" : "_");
		}
		else
		{
			// show current letter in rotation if still active
			return nameBuffer + currentLetter();
		}
	}

	/**
	 * Letter groups are loaded once and reused by later entries.
	 */
	private void resetLetters()
	{
		typingActive = true;
		if (letterSets == null)
		{
			letterSets = GameUtils.loadSplitText(22);
		}
		letterKey = -1;
		letterStep = 0;
	}

	private void advanceLetter(int keyCode)
	{
		// if can still enter letters and keypad was pressed, change letter combo
		long now = System.currentTimeMillis();
		// Called first so that a letter that already timed out is added before this key is looked
		// at.
		getNameDisplay();
		if (!typingActive || nameBuffer.length() >= 6)
		{
			return;
		}
		for (int i = 0; i < keyCodes.length; i++)
		{
			if (keyCodes[i] == keyCode)
			{
				// Pressing the same key twice within the timeout moves to the next letter of that
				// key's group, wrapping at its length.
				if (letterKey == i)
				{
					// same key pressed, advance letter rotation index
					letterStep++;
					if (letterStep == letterSets[i].length())
					{
						letterStep = 0;
					}
				}
				else
				{
					// new key, add the previous character if still pending
					// then set the new character as the rotation character
					if (letterKey != -1 && now < letterTimeout)
					{
						nameBuffer += currentLetter();
						letterStep = 0;
					}
					// limit name length to 6
					if (nameBuffer.length() < 6)
					{
						letterKey = i;
					}
					else
					{
						letterKey = -1;
					}
				}
				// Each recognised key press opens a new 400 ms window for the pending letter.
				letterTimeout = now + 400;
			}
		}
	}

	/**
	 * Passing -1 queues no state change, so the menu stays in its current state while phase 3
	 * speeds up the background for the exit.
	 */
	public final void finishEntry()
	{
		setLogoState(3);
		softkeys.setFade(false, -1);
		phase = 3;
	}

	private void loadHiScores()
	{
		// Reads the saved bytes first; if they fail to parse, the catch below builds a table from
		// text 20 and records 21.
		byte savedData[] = GameUtils.loadRecordBytes("HISCORES");
		try
		{
			hiScores = new SortedNameTable(savedData);
		}
		catch (Exception e)
		{
			// nothing saved yet, or the saved table is cut short: the default table
			hiScores = new SortedNameTable(GameUtils.loadSplitText(20), GameUtils.loadIntRecords(21));
		}
	}

	public final void drawLoading(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenW, screenH);
		// Vertically centred, because the shift applies to the whole difference: (screenH -
		// lineHeight) >> 1.
		font.drawCentered(graphics, "LOADING", screenH - font.lineHeight >> 1);
	}

	/**
	 * Keeps the group's own case for the first character and lowercases every later one.
	 */
	private char currentLetter()
	{
		// return the current letter in the current rotation and lowercase if not first letter
		String letter = "" + letterSets[letterKey].charAt(letterStep);
		if (nameBuffer.length() > 0)
		{
			letter = letter.toLowerCase();
		}
		return letter.charAt(0);
	}

	/**
	 * Each frame first honours the splash pause, then runs the section chosen by mode; the return
	 * value tells the caller when to change screens.
	 */
	public final int updateAndDraw(Graphics drawTarget, int dt)
	{
		long nowMs = System.currentTimeMillis();
		if (pauseUntil > 0)
		{
			if (pauseUntil > nowMs)
			{
				return 0;
			}
			pauseUntil = 0;
		}

		switch (mode)
		{
			case 0: // intro splash
				drawSplash(drawTarget);
				// Only one frame is drawn; drawSplash has set a 2000 ms pause, so the next mode
				// starts after that.
				return 2;
			case 2: // second splash
				drawSplash(drawTarget);
				return 3;
			case 3:
				switch (phase)
				{
					case 0: // FADE IN (phase 0)
						// 16384 * dt >> 14 is just dt, so the fade lasts 16384 time units in
						// total.
						fadeAmount += (16384 * dt >> 14);
						if (fadeAmount < 16384)
						{
							// Moves from white toward 255-3, 255-53, 255-243 = 252, 202, 12, which
							// is 0xFCCA0C, the default dark band colour.
							drawTarget.setColor(255 - (3 * fadeAmount >> 14) /* R */, 255 - (53 * fadeAmount >> 14) /* G */, 255 - (243 * fadeAmount >> 14)/* B */);
							drawTarget.fillRect(0, 0, screenW, screenH);
						}
						else
						{
							phase = 1;
						}
						return 0;
					case 4: // FADE OUT
						fadeAmount -= (32768 * dt >> 15);
						if (fadeAmount > 0)
						{
							// Scales each channel of the band's last colour by fadeAmount / 16384,
							// fading to black; the caller gets 6 once it reaches zero.
							drawTarget.setColor(((bands[0].lastColor & 0xFF0000) >> 16) * fadeAmount >> 14, ((bands[0].lastColor & 0xFF00) >> 8) * fadeAmount >> 14, ((bands[0].lastColor & 0xFF) >> 0) * fadeAmount >> 14);
							drawTarget.fillRect(0, 0, screenW, screenH);
						}
						else
						{
							return 6;
						}
						return 0;
				}
				switch (phase)
				{
					case 1: // intro (phase 1)
						if (bands[0].decelerate(dt))
						{
							phase = 2;
						}
						break;
					case 3: // OUTRO ACCELERATE
						bands[0].accelerate(dt);
						break;
				}
				// A true result during phase 3 means the band has reached its speed: state 3
				// (exit) returns -1, and any other state goes to the fade-out.
				if (bands[0].drawScrolling(drawTarget, dt))
				{
					// may return true if accelerated to correct speed
					if (phase == 3) // is accelerating
					{
						if (state == 3)
						{
							// Stop music and switch game on
							MidiPlayer.getInstance().stopPlayer();
							return -1;
						}
						else
						{
							fadeAmount = 16384;
							phase = 4; // go to fade out
						}
					}
				}
				// Name entry waits, drawing only the band, until the background has settled in
				// phase 2.
				if (state == 5)
				{
					if (phase != 2)
					{
						return 0;
					}
				}
				// Shows the unlocked cheat as a single orange frame, and resets the count so it
				// shows only once.
				if (cheatIndex == cheatSequence.length)
				{
					cheatIndex = 0;
					drawTarget.setColor(0xF5820C);
					drawTarget.fillRect(0, 0, screenW, screenH);
				}
				drawLogoBand(drawTarget, dt);
				switch (state)
				{
					case 1: // music prompt
						// selectionOnly is false here, so the prompt takes fire or back even
						// before phase 2.
						switch (pollSoftkeys(drawTarget, dt, false))
						{
							case 0: // yes to music
								softkeys.setFade(false, 2);
								MidiPlayer.setEnabled(true);
								MidiPlayer.getInstance().play(musicTrack, 0);
								musicEnabled = 1;
								break;
							case 255: // no to music
								softkeys.setFade(false, 2);
								MidiPlayer.setEnabled(false);
								musicEnabled = 0;
								break;
						}
						break;
					case 2: // intro sequence
						updateTimers(dt);
						break;
					case 3: // main menu
						// Remembers the chosen row so that returning to the main menu puts the
						// selection back on it.
						int result = pollSoftkeys(drawTarget, dt, true);
						if (result >= 0)
						{
							selectedMenu = result;
						}
						switch (result)
						{
							case 0: // new game
								softkeys.setFade(false, 9);
								break;
							case 1:
								setLogoState(3);
								softkeys.setFade(false, 4);
								break;
							case 2:
								setLogoState(3);
								softkeys.setFade(false, 6);
								break;
							case 3:
								setLogoState(3);
								softkeys.setFade(false, 7);
								break;
							case 4: // music
								softkeys.setFade(false, 8);
								break;
							case 255: // back-up key is "exit" now
								finishEntry();
								break;
						}
						break;
					case 5:  
						// This mask ends typing, so any pending letter is committed by
						// getNameDisplay below.
						if (GameCanvas.wasReleased(32))
						{
							typingActive = false;
						}
						if (GameCanvas.wasReleased(64))
						{
							// Back deletes a character only when no letter is pending; otherwise
							// it drops the pending letter.
							if (letterKey == -1 && nameBuffer.length() > 0)
							{
								nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
							}
							else
							{
								letterKey = -1;
							}
						}
						// Rewrites the player's row every frame so the cycling letter and cursor
						// show in the table.
						displayLines[scoreIndex + 1] = formatScoreLine(scoreIndex, getNameDisplay());
						if (GameCanvas.wasReleased(32))
						{
							if (nameBuffer.length() == 0)
							{
								// An empty name defaults to the entry of text 30 indexed by the
								// character picked for that level.
								nameBuffer = GameUtils.loadSplitText(30)[levelSequence[pendingLevel]];
							}
						
							hiScores.names[scoreIndex] = nameBuffer;
							GameUtils.saveRecord("HISCORES", hiScores.toBytes());
						}
						// falls through to draw the scrolling table
					case 4:
					case 6:
					case 7:
						// Nothing is drawn while the bar is fading the screen out.
						if (phase == 3 || phase == 4)
						{
							break;
						}
						// Rows below the title that do not fit the visible height of screenH - 66;
						// 11 lines at 12 pixels on a 160-pixel screen give 120 - 94 = 26.
						int overflow = (displayLines.length - 1) * font.lineHeight - (screenH - 36 - 30);
						int arrowUp = 27;
						int arrowDown = 45 + (screenH - 36 - 30);
						if (overflow > 0)
						{
							if (state == 5)
							{
								// During entry, scrolls so the player's row sits near the middle;
								// the clamps below keep it within range.
								scrollY = (scoreIndex * font.lineHeight - ((screenH - 36 - 30 - font.lineHeight) / 2)) << 14;
							}
							else
							{
								if (GameCanvas.isHeld(8))
								{
									// 80 * dt in 14-bit fixed point, about 0.005 pixel for each
									// time unit held.
									scrollY -= 80 * dt;
								}
								if (GameCanvas.isHeld(16))
								{
									scrollY += (80 * dt);
								}
							}
							if (scrollY <= 0)
							{
								scrollY = 0;
								arrowUp = -1;
							}
							if (scrollY >= overflow << 14)
							{
								scrollY = overflow << 14;
								arrowDown = -1;
							}
							if (state != 5)
							{
								drawArrows(drawTarget, dt, arrowUp, arrowDown);
							}
						}
						int drawY = 0 - (scrollY >> 14);
						int line = 0;
						// title bar
						drawTarget.setColor(0xF5820C);
						drawTarget.fillRect(0, 0, screenW, 20);
						drawTarget.setColor(0x911A1A);
						drawTarget.fillRect(0, 20, screenW, 1);
						font.drawCentered(drawTarget, displayLines[line++], 1);
						drawTarget.setClip(0, 36, screenW, screenH - 36 - 30);
						// Stops at the clip bottom and skips rows fully above the top, so only
						// visible rows are drawn.
						for (; line < displayLines.length && drawY < (screenH - 36 - 30); line++, drawY += font.lineHeight)
						{
							if (drawY + font.lineHeight > 0)
							{
								font.drawCentered(drawTarget, displayLines[line], 36 + drawY);
							}
						}
						drawTarget.setClip(0, 0, screenW, screenH);
						// Entry leaves only on the fire mask and goes to the table view (4); the
						// other views also leave on mask 1 and go back to the main menu (3).
						if (GameCanvas.wasReleased(32 | (state == 5 ? 0 : 1)))
						{
							int index = 3;
							if (state == 5)
							{
								index = 4;
							}
							softkeys.setFade(false, index);
						}
						break;
					case 8: // music
						switch (pollSoftkeys(drawTarget, dt, true))
						{
							case 0: // music off
								MidiPlayer.getInstance().stopPlayer();
								MidiPlayer.setEnabled(false);
								musicEnabled = 0;
								softkeys.setFade(false, 3);
								break;
							case 1:
								playTrack(1, "/title_theme");
								break;
							case 2:
								playTrack(2, "/pure_disco_theme");
								break;
							case 3:
								playTrack(3, "/car_chase_theme");
								break;
							case 255: // exit
								softkeys.setFade(false, 3);
								break;
						}
						break;
					case 9: // how many levels
						int levelCount = pollSoftkeys(drawTarget, dt, true);
						switch (levelCount)
						{
							case 0: // 1 level
							case 1: // 2 level
							case 2: // 3 level
							case 3: // 4 level
								maxLevel = levelCount;
								finishEntry();
								break;
							case 255: // cancel
								softkeys.setFade(false, 3);
								break;
						}
						break;
				}
				// draw the softkey bar; a non-negative result is the state to switch to
				int nextState = softkeys.renderSoftkeys(drawTarget, dt);
				if (nextState >= 0)
				{
					setState(nextState);
				}
				return 0;
			case 6:
				drawTarget.setColor(0);
				drawTarget.fillRect(0, 0, screenW, screenH);
				// Centres three cells plus two 3-pixel gaps; with screenW 176 and cellWidth 55,
				// startX = (176 - 171) >> 1 = 2.
				int startX = screenW - (cellWidth * 3) - 6 >> 1;
				int pitch = cellWidth + 3;
				// draw three cells with separators
				for (int i = 0; i < bands.length; i++)
				{
					drawCharacterSlot(drawTarget, dt, i, i, startX + bands[i].blendValue(dt), slotOffsets[i]);
					startX += pitch;
				}
				// draw level line
				font.drawCentered(drawTarget, displayLines[1] + (levelIndex + 1), 2);
				font.drawCentered(drawTarget, displayLines[0], (screenH - font.lineHeight) - 2);
				if (GameCanvas.wasReleased(2))
				{
					// Adding 2 modulo 3 steps back one cell without going negative.
					selectedOption = (selectedOption + 2) % 3;
				}
				if (GameCanvas.wasReleased(4))
				{
					selectedOption = (selectedOption + 1) % 3;
				}
				// skip button
				if (GameCanvas.wasReleased(33))
				{
					// The skip takes effect only once the third band reads 0, and it sets up all
					// three bands at once.
					if (bands[2].blendValue(0) == 0)
					{
						bands[0].setup(9830, screenW, false);
						bands[1].setup(4915, screenW, false);
						bands[2].setup(0, screenW, false);
					}
				}
				// Widens the clip by 2 pixels so the black strip past the right edge can be
				// painted over.
				drawTarget.setClip(0, 0, screenW + 2, screenH);
				drawTarget.setColor(0);
				drawTarget.fillRect(screenW, 0, 2, screenH);
				
				// once the first band has settled, record the choice and move on to next level
				if (bands[0].reverse || bands[0].blendValue(0) != screenW)
				{
					break;
				}
				// The choice is recorded only after the first band's slide is complete; if it was
				// the last level, the caller gets 7.
				levelSequence[levelIndex] = (byte) selectedOption;
				if (levelIndex >= maxLevel)
				{
					drawLoading(drawTarget);
					return 7;
				}
				else
				{
					levelIndex++;
				}
				resetBands();
				break;
			case 7:
				return table.runFrameTicks(drawTarget, dt);
		}
		return 0;
	}

	/**
	 * Both arrows bob together in opposite directions, using a phase that gains 2048 * dt each
	 * call; a negative position hides an arrow.
	 */
	private void drawArrows(Graphics graphics, int dt, int top, int bottom)
	{
		// bob the arrows up and down
		arrowPhase += (1 << 11) * dt;
		int arrowX = (screenW - arrowNormal.width) >> 1;
		int offset = sine(arrowPhase >> 14) >> 5;
		SpriteSheet arrowUp = GameCanvas.isHeld(8) ? arrowHighlight : arrowNormal;
		SpriteSheet arrowDown = GameCanvas.isHeld(16) ? arrowHighlight : arrowNormal;
		if (top >= 0)
		{
			arrowUp.draw(graphics, 0, arrowX, top - offset - (arrowUp.height >> 1));
		}
		if (bottom >= 0)
		{
			arrowDown.draw(graphics, 1, arrowX, bottom + offset - (arrowUp.height >> 1));
		}
	}

	/**
	 * Draws one cell at x, y in cell-local coordinates; only the selected cell moves its parts and
	 * its background.
	 */
	private void drawCharacterSlot(Graphics graphics, int dt, int slotIndex, int characterIndex, int x, int y)
	{
		int spriteOffsetX = 0;
		int spriteOffsetY = 0;
		int frameOffsetX = 0;
		int frameOffsetY = 0;
		if (slotIndex == selectedOption)
		{
			// bounce selected cell frame and character
			swayPhaseX += (1 << 12) * dt;
			swayPhaseY += (1 << 11) * dt;
			spriteOffsetX = sine(swayPhaseX >> 14) / 50;
			spriteOffsetY = cosine(swayPhaseX >> 14) / 50;
			frameOffsetX = sine(0 - (swayPhaseY >> 14)) / 20;
			frameOffsetY = cosine(0 - (swayPhaseY >> 14)) / 20;
		}
		else
		{
			// frozen scroll for unselected cell frames
			dt = 0;
		}
		graphics.setColor(0);
		graphics.fillRect(x, 0, cellWidth, screenH);
		// start with full clip, set cell clip
		graphics.setClip(0, 0, screenW, screenH);
		// The clip and both frame pieces follow spriteOffsetX/Y, while the character follows
		// frameOffsetX/Y.
		graphics.clipRect(x + spriteOffsetX, y + spriteOffsetY, cellWidth, cellHeight);
		graphics.translate(x, y);
		bands[slotIndex].drawScrolling(graphics, dt);
		// Centres the character sprite horizontally in the cell, 2 pixels below the top.
		characterSprite.draw(graphics, characterIndex, frameOffsetX - (characterSprite.width - cellWidth >> 1), 2+frameOffsetY);
		if (slotIndex == selectedOption)
		{
			namesSprite.draw(graphics, characterIndex, cellWidth - namesSprite.width >> 1, frameSprite.height);
		}
		frameSprite.draw(graphics, 0, spriteOffsetX, spriteOffsetY);
		frameSprite.draw(graphics, 1, spriteOffsetX, spriteOffsetY + cellHeight - frameSprite.height);
		graphics.translate(-x, -y);
		// reset clip to full screen
		graphics.setClip(0, 0, screenW, screenH);
	}

	/**
	 * Draws the current option, handles up and down, and returns the selected index on the fire
	 * mask, 255 on back, or -1.
	 */
	private int pollSoftkeys(Graphics graphics, int dt, boolean selectionOnly)
	{
		int result = -1;
		// Starts currentTrack on the first poll after the flag was cleared, for example after the
		// hi-score music.
		if (!musicInitialized)
		{
			musicTrack = MidiPlayer.getInstance().getMidi(currentTrack);
			musicInitialized = true;
			MidiPlayer.getInstance().play(musicTrack, 0);
		}
		if (phase != 3 && phase != 4) // don't render while fading out
		{
			font.drawCentered(graphics, optionLabels[selectedOption], textY);
			if (optionLabels.length > 1)
			{
				drawArrows(graphics, dt, textY - 8, textY + font.lineHeight + 8);
			}
		}
		if (GameCanvas.wasReleased(8))
		{
			// Adding length - 1 before the modulo wraps from 0 to the last option.
			selectedOption = (selectedOption + optionLabels.length - 1) % optionLabels.length;
		}
		if (GameCanvas.wasReleased(16))
		{
			selectedOption = (selectedOption + 1) % optionLabels.length;
		}
		// Menus passing true accept a choice only once the background has settled in phase 2.
		if (!selectionOnly || phase == 2)
		{
			if (GameCanvas.wasReleased(33))
			{
				result = selectedOption;
			}
			if (GameCanvas.wasReleased(64))
			{
				result = 255;
			}
		}
		return result;
	}

	/**
	 * Three stars, each on its own x and y angles, circle the point x, y with a sine radius
	 * shifted right by 2.
	 */
	private void drawStars(Graphics graphics, long dt, int x, int y)
	{
		int cel = (int) (System.currentTimeMillis() >> 5) & 3;
		for (int i = 0; i < 6; i += 2)
		{
			starPositions[i] += (dt * speedFactors[i]);
			starPositions[i + 1] += (dt * speedFactors[i + 1]);
			int orbitX = x + (sine((int) (starPositions[i] >> 14)) >> 2);
			int orbitY = y + (cosine((int) (starPositions[i + 1] >> 14)) >> 2);
			orbitX -= starsSprite.frames[i << 1].getWidth() >> 1;
			orbitY -= starsSprite.frames[i << 1].getWidth() >> 1;
			// The cel advances every 32 ms; i = 0 and i = 2 both use frames 4 to 7, and i = 4 uses
			// frames 8 to 11.
			starsSprite.draw(graphics, cel + (i << 1) + (i == 0 ? 4 : 0), orbitX, orbitY);
		}
	}

	/**
	 * Caps the cell height at 126 and spends any excess height on a random vertical offset per
	 * cell.
	 */
	private void initSlots(int count)
	{
		slotOffsets = new int[count];
		int randomRange;
		if (cellHeight < 126)
		{
			// randomInt(1) always gives 0, so short screens get no random offset.
			randomRange = 1;
		}
		else
		{
			randomRange = cellHeight - 126;
			cellHeight = 126;
		}
		for (int i = 0; i < count; i++)
		{
			// With cellHeight 176 the range is 50, so each offset is lineHeight + 2 plus 0 to 49.
			slotOffsets[i] = font.lineHeight + 2 + (randomInt(randomRange));
		}
	}

	/**
	 * Any state except 4 resets the progress and the wave start: 8388608 (angle 512) for state 2
	 * and 4194304 (angle 256) for the others.
	 */
	private void setLogoState(int newState)
	{
		logoState = newState;
		if (logoState != 4)
		{
			// A 50-pixel logo gives (53 << 14) / 100 = 8683.
			scrollProgress = ((2 + logoSprite.height + 1) << 14) / 100;
			if (logoState == 2)
			{
				wavePhase = 8388608;
			}
			else
			{
				wavePhase = 4194304;
			}
		}
	}

	/**
	 * Sets the option and softkey labels for state s, records it, and fades the bar in; the first
	 * two label entries become the left and right softkeys.
	 */
	private void setState(int s)
	{
		String rightLabel;
		String leftLabel;
		String labels[] = null;
		softkeys.setFireAsLeft(true);
		switch (s)
		{
			case 1:
				optionLabels = GameUtils.loadSplitText(5);
				labels = GameUtils.loadSplitText(6);
				break;
			case 2: // intro sequence
				moveTimer = 16384;
				secondTimer = 6553;
				logoX = 0;
				labels = new String[0]; // 0 buttons
				break;
			case 3: // main menu
				// Coming back from a full-screen view brings the logo back down into place.
				switch (state)
				{
					case 4:
					case 5:
					case 6:
					case 7:
						setLogoState(2);
						break;
				}
				selectedOption = selectedMenu;
				optionLabels = GameUtils.loadSplitText(7);
				labels = GameUtils.loadSplitText(8);
				break;
			case 4:
				labels = GameUtils.loadSplitText(25);
				displayLines = buildScoreMenu(false);
				menuItems = displayLines;
				scrollY = 0;
				break;
			case 5:
				labels = GameUtils.loadSplitText(27);
				displayLines = buildScoreMenu(true);
				menuItems = displayLines;
				scrollY = 0;
				resetLetters();
				softkeys.setFireAsLeft(false);
				break;
			case 6:
				displayLines = howToPlayLines;
				scrollY = 0;
				labels = GameUtils.loadSplitText(25);
				break;
			case 7:
				displayLines = aboutLines;
				scrollY = 0;
				labels = GameUtils.loadSplitText(25);
				break;
			case 8:
				selectedOption = musicEnabled;
				optionLabels = GameUtils.loadSplitText(12);
				labels = GameUtils.loadSplitText(13);
				break;
			case 9:
				selectedOption = maxLevel;
				optionLabels = GameUtils.loadSplitText(16);
				labels = GameUtils.loadSplitText(17);
				break;
		}
		state = s;
		leftLabel = rightLabel = null;
		if (labels.length > 0)
		{
			leftLabel = labels[0];
		}
		if (labels.length > 1)
		{
			rightLabel = labels[1];
		}
		softkeys.setLabels(leftLabel, rightLabel);
		// Fading the bar in with 0 passes no target state.
		softkeys.setFade(true, 0);
	}

	public final void playTrack(int trackId, String trackName)
	{
		// A new track resets musicEnabled to 0 so the block below starts it; the same track keeps
		// playing, with only its id updated.
		if (trackName != null && trackName != currentTrack)
		{
			currentTrack = trackName;
			musicTrack = MidiPlayer.getInstance().getMidi(currentTrack);
			musicEnabled = 0;
		}
		if (musicEnabled == 0)
		{
			MidiPlayer.setEnabled(true);
			MidiPlayer.getInstance().play(musicTrack, 0);
		}
		musicEnabled = trackId;
		softkeys.setFade(false, 3);
	}

	/**
	 * Folds the angle to 0..1023 and mirrors the 256-entry table: 300 reads table[211], and -1
	 * becomes 1023, which gives -table[0].
	 */
	public static final int sine(int angle)
	{
		int index = angle & 1023;
		if (index < 256)
		{
			return sinusTable[index];
		}
		if (index < 512)
		{
			return sinusTable[511 - index];
		}
		if (index < 768)
		{
			return -sinusTable[index - 512];
		}
		return -sinusTable[255 - (index - 768)];
	}

	/**
	 * Starts a fresh cell slide with staggered values for the three bands.
	 */
	private void resetBands()
	{
		bands[0].setup(1638, screenW, true);
		bands[1].setup(6553, screenW, true);
		bands[2].setup(11468, screenW, true);
	}

	/**
	 * The cheat is tracked only in the main menu and only until it is unlocked; during name entry,
	 * key presses feed the multi-tap letters.
	 */
	public final void onKeyPressed(int keyCode)
	{
		if (state == 3 && !cheatUnlocked)
		{
			if (cheatSequence[cheatIndex] == keyCode)
			{
				cheatIndex++;
			}
			else
			{
				cheatIndex = 0;
			}
			if (cheatIndex == cheatSequence.length)
			{
				cheatUnlocked = true;
			}
		}
		if (state == 5)
		{
			advanceLetter(keyCode);
		}
	}

	public final void onKeyReleased(int keyCode)
	{
		
	}

	/**
	 * Moves the logo for the current logoState, draws it, and, outside the music prompt, draws the
	 * disco and pinball artwork too.
	 */
	private void drawLogoBand(Graphics g, long dt)
	{
		int bandHeight=0;
		switch (logoState)
		{
			case 0:
				return;
			case 1: // flying down
				wavePhase = (int) (wavePhase + (512 * dt));
				// Progress falls by 4915 * dt >> 14 per frame; once it goes below 0, the logo
				// stops with wavePhase reset.
				scrollProgress = (int) (scrollProgress - (((4915 * dt) >> 14)));
				if (scrollProgress < 0)
				{
					scrollProgress = 0;
					wavePhase = 0;
					logoState = 4;
				}
				bandHeight = scaleValue(false, scrollProgress);
				logoOffset = bandHeight;
				break;
			case 2: // flying up
				wavePhase = (int) (wavePhase - (512 * dt));
				// Flying up stops at angle 256 (4194304); state 3 instead runs all the way to 0.
				if (wavePhase < 4194304)
				{
					wavePhase = 4194304;
					logoState = 4;
				}
				bandHeight = scaleValue(true, scrollProgress);
				logoOffset = bandHeight;
				break;
			case 3: // fly up
				wavePhase = (int) (wavePhase - (512 * dt));
				if (wavePhase < 0)
				{
					wavePhase = 0;
					logoState = 4;
				}
				bandHeight = scaleValue(true, scrollProgress);
				logoOffset = bandHeight;
				break;
		}
		// do main logo
		for (int i = 0; i < logoSprite.frameCount; i++)
		{
			logoSprite.draw(g, i, (screenW - logoSprite.width) >> 1, 2 - logoOffset);
		}
		if (state != 1)
		{
			drawSpinningLogo(g, dt);
		}
	}

	/**
	 * Fills the screen white, centres the logo, and pauses the screen for 2000 ms.
	 */
	private void drawSplash(Graphics g)
	{
		// Draw splash logo
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenW, screenH);
		logoSprite.draw(g, 0, (screenW - logoSprite.width) >> 1, (screenH - logoSprite.height) >> 1);
		pauseUntil = System.currentTimeMillis() + 2000;
	}

	/**
	 * The disco art slides up from the bottom while moveTimer runs down; after that, the pinball
	 * art moves in from the lower left to logoX, 0 while secondTimer runs down.
	 */
	private void drawSpinningLogo(Graphics graphics, long dt)
	{
		int lastScrollY;
		int xOffset;
		int yOffset;
		if (logoState == 2 || logoState == 3)
		{
			// During fly-up, logoX becomes screenW minus the sine swing divided by 100, so the art
			// moves sideways along with the logo.
			logoX = scaleValue(true, screenW << 14) / 100;
		}
		xOffset = (int) (screenW * secondTimer / 6553);
		yOffset = (int) (screenH * secondTimer / 6553);
		// For example, moveTimer 8192 on a 208-pixel screen puts the disco art at y = 104.
		lastScrollY = (int) (screenH * moveTimer / 16384);
		discoSprite.draw(graphics, 1, logoX, lastScrollY);
		pinballSprite.draw(graphics, 1, logoX - xOffset, yOffset);
		discoSprite.draw(graphics, 0, logoX, lastScrollY);
		pinballSprite.draw(graphics, 0, logoX - xOffset, yOffset);
		drawStars(graphics, dt, logoX + pinballSprite.offsetX[0] + (pinballSprite.frames[0].getWidth() >> 1) - xOffset, yOffset + pinballSprite.offsetY[0] + (pinballSprite.frames[0].getHeight() >> 1));
	}
}
