/*
 * Wraps one MIDP media Player built from a resource stream and MIME type. create can run from the
 * constructor or later. play and stop do nothing while no player exists, and close releases the
 * player so a later create can build it again. Looping replays the track from its end-of-media
 * event.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer2 implements PlayerListener{
	private Player player;
	private String resourcePath;
	private String mimeType;
	private boolean loop;
	public boolean playing;

	public MusicPlayer2(String path, String mime, boolean preload, boolean loop) {
		mimeType = mime;
		resourcePath = path;
		this.loop = loop;
		if (preload)
			create();
	}

	public void create() {
		try {
			player = Manager.createPlayer(
					getClass().getResourceAsStream(resourcePath), mimeType);
			player.addPlayerListener(this);
		} catch (IOException e) {
			System.out.println(
					(new StringBuffer()).append(resourcePath).append(" load error").toString());
		} catch (MediaException e) {
			System.out.println("can't create Audio");
		}
	}

	/**
	 * With loop set, the end-of-media event stops and restarts the player so the track plays
	 * again; other events are ignored.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		if (loop) {
			if (event == "endOfMedia") {
				try {
					player.stop();
					player.start();
				} catch (Exception e) {
					System.out.println("Music Update error");
				}
			}
		}
	}
	public void stop() {
		if (player != null) {
			try {
				player.stop();
				playing = false;
			} catch (MediaException e) {
				System.out.println("can't stop Audio");
			}
		}
	}

	public void play() {
		if (player != null) {
			try {
				// Realize and prefetch bring a new player into the state start needs; on a player
				// already prefetched they return at once.
				player.realize();
				player.prefetch();
				player.stop();
				player.start();
				playing = true;
			} catch (MediaException e) {
				System.out.println("Can't play Audio");
			}
		}
	}

	public void close() {
		if (player != null) {
			stop();
			player.close();
			player = null;
			playing = false;
		}
	}
}
