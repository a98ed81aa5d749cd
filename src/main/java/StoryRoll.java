/*
 * Plays a story sequence of pages over a black background, each page fading its text in, holding
 * it and fading it out, with images and, when sound is on, music. saveFlag picks the set: 0 loads
 * the five-image opening and 32 the single-image ending. After the last page or on the skip key,
 * the opening sets saveFlag to 1 and moves to scene 7, and the ending returns to scene 2. enter
 * and exit pair up around the scene to load and release images, texts and music.
 */
import javax.microedition.lcdui.Graphics;

public class StoryRoll {
	private static int mode;
	private static int phase;
	private static int pageIndex;
	private static SpriteImage[] images;
	private static String[] pageTexts;
	/**
	 * Text colour used as brightness: it steps by 0x222222 between black and 0xFFFFFF, so each
	 * fade reaches its limit on the eighth tick, where 8 * 0x222222 overshoots and is clamped.
	 */
	private static int fadeLevel;
	private static int holdTicks;
	private static int holdLimit = 28;
	public static MusicPlayer2 bgm;

	public static void enter(int fromScene) {
		phase = 0;
		pageIndex = 0;
		MainCanvas.tempInfo = new PropertyFile("/storyRoll.info");

		if (MainCanvas.saveFlag == 0) {
			mode = 0;
			loadPages("rollStart");
			LoadingScreen.requestRepaint();
		} else if (MainCanvas.saveFlag == 32) {
			mode = 1;
			loadPages("rollEnd");
			LoadingScreen.requestRepaint();
		}

		if (MainCanvas.soundEnabled) {
			bgm = new MusicPlayer2("/rollBGM.mid", "audio/midi", true, false);
			bgm.play();
		}

		LoadingScreen.requestRepaint();
	}

	private static void loadPages(String name) {
		int pageCount = 0;
		if (mode == 0) {
			pageCount = 5;
			images = new SpriteImage[pageCount];
			// Opening images are named from the key plus an index 0 to 4; the ending image uses
			// the key alone.
			for (byte index = 0; index < pageCount; index++) {
				images[index] = SpriteImage.load((new StringBuffer())
						.append("/").append(name).append(index).append(".png")
						.toString());
			}
		} else if (mode == 1) {
			pageCount = 1;
			images = new SpriteImage[pageCount];
			images[0] = SpriteImage.load((new StringBuffer()).append("/")
					.append(name).append(".png").toString());
		}

		// The page count comes from the key's .sum entry, and texts come from keys numbered from
		// 1, such as rollStart1 and rollStart2.
		pageTexts = new String[((MainCanvas.tempInfo).getInt((new StringBuffer())
				.append(name).append(".sum").toString()))];

		for (int i = 0; i < pageTexts.length; i++) {
			pageTexts[i] = (MainCanvas.tempInfo).getString((new StringBuffer()).append(name)
					.append(i + 1).toString());
		}
	}

	public static void exit() {
		for (int i = 0; i < images.length; i++) {
			images[i] = SpriteImage.release(images[i]);
		}

		images = null;
		pageTexts = null;
		// The music exists only when soundEnabled is set, so it must still be set at exit to
		// match enter.
		if (MainCanvas.soundEnabled) {
			bgm.close();
			bgm = null;
		}
		MainCanvas.tempInfo = null;
	}

	public static void paint(Graphics graphics) {
		graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		// The opening shows one image per page, while the ending keeps its single image under
		// every text.
		if (mode == 0) {
			if (images != null)
				graphics.drawImage(images[pageIndex].image,
						GameConfig.screenWidth / 2, 40, 17);
		} else if (mode == 1) {
			if (images != null)
				graphics.drawImage(images[0].image, GameConfig.screenWidth / 2,
						40, 17);
		}
		MainCanvas.drawText(graphics, pageTexts[pageIndex], GameConfig.screenWidth / GameConfig.charWidth, 17,
				GameConfig.screenWidth / 2, 200, 1, fadeLevel, false, 0);

		TextRenderer.drawWrapped(graphics, "跳过".toCharArray(), MainCanvas.font, GameConfig.fontHeight, 0, 255,
				GameConfig.screenWidth - 2 - GameConfig.charWidth * 2,
				GameConfig.screenHeight - 2 - GameConfig.fontHeight, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0xffffff, true, false, 0);
        
	}

	public static void update() {

		switch (phase) {
		case 0:
			fadeIn();
			break;
		case 1:
			hold();
			break;
		case 2:
			fadeOut();
			break;
		}

	}

	private static void fadeIn() {
		fadeLevel += 2236962;
		// Clamped to white so the hold starts from full brightness; holdTicks is cleared here for
		// the coming hold.
		if (fadeLevel >= 16777215) {
			fadeLevel = 16777215;
			holdTicks = 0;
			phase = 1;
		}
	}

	private static void hold() {
		holdTicks++;
		if (holdTicks >= holdLimit) {
			phase = 2;
		}
	}

	private static void fadeOut() {
		fadeLevel -= 2236962;
		if (fadeLevel <= 0) {
			fadeLevel = 0;
			phase = 0;
			// Each finished fade-out either moves to the next page, which starts again from phase
			// 0, or leaves through the same transitions the skip key uses.
			if (pageIndex < pageTexts.length - 1) {
				pageIndex++;
			} else {
				switch (mode) {
				case 0:
					MainCanvas.saveFlag = 1;
					LoadingScreen.start2(4, (byte) -1, 7, (byte) -1, 12, 22);
					break;
				case 1:
					LoadingScreen.start4(4, (byte) -1, 2, (byte) -1);
					break;
				}
			}
		}
	}

	public static void handleInput() {
	    if ((MainCanvas.pressedKeys.isPressed(2)) || (MainCanvas.pressedKeys.isPressed(4))) {
            // Holding confirm or down shortens each page's hold to one tick; releasing the key in
            // handleKeyRelease sets it to 24, not back to the initial 28.
            holdLimit = 1;
        } else if (MainCanvas.pressedKeys.isPressed(1))
        {
            // The skip key goes where the roll's end goes: the opening's first map, or the title.
            if (mode == 1) {
                LoadingScreen.start4(4, (byte)-1, 2, (byte)-1);
            } else {
                MainCanvas.saveFlag = 1;
                LoadingScreen.start2(4, (byte)-1, 7, (byte)-1, 12, 22);
            }
        }
	}

	public static void handleKeyRelease() {
		Camera.update();
        if ((MainCanvas.releasedKeys.isPressed(2)) || (MainCanvas.releasedKeys.isPressed(4))) {
            holdLimit = 24;
        }
	}
}
