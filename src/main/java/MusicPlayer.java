/*
 * Plays one audio resource through the Mobile Media API: open creates a Player from the resource
 * stream and registers this object as its listener, play and stop control it, and close releases
 * it. Until open succeeds, play, stop and close do nothing, and with loop set the listener
 * restarts playback whenever the media ends.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer
  implements PlayerListener
{
  private Player player;
  private String resource;
  private String mediaType;
  private boolean loop;
  public boolean playing;

  public MusicPlayer(String resource, String mediaType, boolean playNow, boolean loop)
  {
    this.mediaType = mediaType;
    this.resource = resource;
    this.loop = loop;
    if (playNow)
      open();
  }

  public void open() {
    try {
      this.player = Manager.createPlayer(getClass().getResourceAsStream(this.resource), this.mediaType);
      this.player.addPlayerListener(this);
    }
    catch (IOException ex) {
      System.out.println(new StringBuffer(String.valueOf(this.resource)).append(" load error").toString());
    } catch (MediaException e) {
      System.out.println("can't create Audio");
    }
  }

  public void playerUpdate(Player player, String event, Object eventData)
  {
    // Restarting a player that has reached the end of media plays it again from the beginning.
    if ((this.loop) && (event == "endOfMedia"))
      try {
        player.start();
      } catch (Exception e) {
        System.out.println("Music Update error");
      }
  }

  public void stop()
  {
    if (this.player != null)
      try {
        this.player.stop();
        this.playing = false;
      } catch (MediaException ex) {
        System.out.println("can't stop Audio");
      }
  }

  public void play()
  {
    if (this.player != null)
      try {
        this.player.realize();
        this.player.prefetch();
        // Stop then start resumes from the current position rather than rewinding.
        this.player.stop();
        this.player.start();
        this.playing = true;
      } catch (MediaException ex) {
        System.out.println("Can't play Audio");
      }
  }

  /**
   * After close, open must run again before play has any effect.
   */
  public void close()
  {
    if (this.player != null) {
      stop();
      this.player.close();
      this.player = null;
      this.playing = false;
    }
  }
}
