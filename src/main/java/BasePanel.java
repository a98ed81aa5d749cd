/**
 * Base type with a music player field and empty enter and exit hooks.
 */
public abstract class BasePanel {
	public MusicPlayer music;

	public void onEnter() {

	}

	public void onExit() {

	}
}
