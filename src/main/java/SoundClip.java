/*
 * Wraps one media Player for a resource, created lazily as MIDI when the path contains ".mid" past
 * its first character and as AMR otherwise. Starting is handed to a shared Timer task that loads
 * the player if needed and records the clip in activeClip; playLooped first stops that clip. Clips
 * made with flag 0 close their player on stop, and releaseOrLoad keeps or loads only flag 1 clips.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundClip implements PlayerListener
{

	private static Timer timer = new Timer();
	private Player player;
	private static TimerTask playTask;
	/**
	 * Passed to setLoopCount; -1 loops without end and 1 plays once.
	 */
	int loop;
    int keepLoaded = 0;

	public final void playerUpdate(Player p, String event, Object eventData)
	{
	}
	
	/**
	 * Flag 1 clips are loaded if not yet loaded; all others are closed and dropped.
	 */
	public final void releaseOrLoad()
	{
		try
		{
			if (keepLoaded != 1)
			{
				if(player != null)
				{
					player.close();
				}
				player = null;
				return;
			}
			
			if(player != null)
			{
				return;
			}
			
			load();
		}
		catch (Throwable e)
		{
		}
	}

	public SoundClip(String resource)
	{
		this(resource, 0);
	}

	public SoundClip(String resource, int flag)
	{
		this.resourcePath = resource;
		keepLoaded = flag;
		player = null;
	}

	public final void load()
	{
		try
		{
			InputStream is = this.getClass().getResourceAsStream(resourcePath);
			
			if (resourcePath.indexOf(".mid") > 0)
			{
				player = Manager.createPlayer(is, "audio/midi");
			}
			else
			{
				player = Manager.createPlayer(is, "audio/amr");
			}

			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
		}
		catch (Throwable e)
		{
		}
	}

	private void schedulePlay()
	{
		playTask = new TimerTask()
		{
			private final SoundClip owner;
			
			{
				owner = SoundClip.this;
			}

			public final void run()
			{
				synchronized (owner)
				{
					try
					{
						if (owner.player == null)
						{
							// Reload the player if it was released
							owner.load();
						}

						activeClip = owner;
						owner.player.setLoopCount(owner.loop);
						owner.player.start();
					}
					catch (Throwable e)
					{
					}
				}
			}
		};
		// The 1 ms delay runs the start on the timer thread instead of the caller's.
		timer.schedule(playTask, 1L);
	}

	/**
	 * Drops the static task reference, then waits 100 ms before stop takes the clip lock.
	 */
	private static void cancelPending() throws InterruptedException
	{
		playTask = null;
		Thread.sleep(100L);
	}

	public final void playLooped(int loop)
	{
		this.loop = loop;
		try
		{
			if (activeClip != null)
			{
				activeClip.stop();
			}
			
			schedulePlay();
		}
		catch (Throwable e)
		{
		}
	}

	public final void stop()
	{
		if (player == null)
		{
			return;
		}
		
		try
		{
			cancelPending();
			// Taken after the wait, so a queued task can still start first; it then cannot start
			// between this stop and the close below.
			synchronized (this)
			{
				player.stop();
				
				if (keepLoaded == 0)
				{
					player.close();
					player = null;
				}
			}
		}
		catch (Throwable e)
		{
		}
	}
	String resourcePath;
	static SoundClip activeClip = null;
}
