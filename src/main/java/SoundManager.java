/**
 * Holds 22 clips at fixed indices and decides what plays. Tracks go through playClip, which stops
 * the current clip and remembers it with its loop count so pauseCurrent and resumeCurrent can stop
 * and restart it; effects go through playOnce, which plays only with music mode off and sound on,
 * and forgets the current track. Clips 0 to 8 have no keep flag and 9 to 21 have it, so unloadAll
 * closes the first group and preloads the second. loadClips builds the array once until
 * releaseClips drops it.
 */
public final class SoundManager
{
    /**
     * Set by loadClips and applySettings; both play paths return early while it is false.
     */
    static boolean soundEnabled;
    /**
     * Loop count of the current track, reused by resumeCurrent.
     */
    static int loopCount;
    private static SoundClip[] clips;
    private static SoundClip current;
	
	public static void releaseClips()
	{
		clips = null;
	}

    public static void loadClips(boolean first)
    {		
		if(clips == null)
		{
			clips = new SoundClip[22];
			clips[0] = new SoundClip("/johnnyb.mid");
			clips[1] = new SoundClip("/johnnyb.mid");
			clips[2] = new SoundClip("/johnnyb.mid");
			clips[3] = new SoundClip("/johnnyb.mid");

			clips[4] = new SoundClip("/jingle.mid");
			clips[5] = new SoundClip("/win.mid");
			clips[6] = new SoundClip("/lose.mid");

			clips[7] = new SoundClip("/jingle.mid");

			clips[8] = new SoundClip("/johnnyb.mid");

			clips[9] = new SoundClip("/jump1.mid", 1);
			clips[10] = new SoundClip("/good2.mid", 1);
			clips[11] = new SoundClip("/good3.mid", 1);
			clips[12] = new SoundClip("/goo.mid", 1);
			clips[13] = new SoundClip("/goohit.mid", 1);
			clips[14] = new SoundClip("/gooempty.mid", 1);
			clips[15] = new SoundClip("/heartpu.mid", 1);
			clips[16] = new SoundClip("/jump1.mid", 1);
			clips[17] = new SoundClip("/jump2.mid", 1);
			clips[18] = new SoundClip("/caught.mid", 1);
			clips[19] = new SoundClip("/mensel.mid", 1);
			clips[20] = new SoundClip("/mennxt.mid", 1);
			clips[21] = new SoundClip("/teleport.mid", 1);
		}
		
        soundEnabled = first;
    }
	
	/**
	 * Expects loadClips to have built the array.
	 */
	public static void unloadAll()
	{
		for(int i=0; i<clips.length; i++)
		{
			clips[i].releaseOrLoad();
		}
	}

    static void applySettings(boolean enabled, boolean musicMode, boolean forceIntro)
    {
        applySettingsFull(enabled, musicMode, -1, forceIntro);
    }

    /**
     * applySettings passes -1, so only its title or default branch can run; with sound on and
     * forceIntro the title clip 0 plays, with sound off the current track stops.
     */
    private static void applySettingsFull(boolean enabled, boolean musicMode, int levelIndex, boolean forceIntro)
    {
        soundEnabled = enabled;

        if(soundEnabled)
        {
            if(levelIndex > 0)
            {
                if(musicMode)
                {
                    playIfEnabled(levelIndex / 5 + 1);
                }
                else
                {
                    playDefault();
                }
            }
            else if(forceIntro)
            {
                playTitle();
            }
            else
            {
                playDefault();
            }
        }
        else
        {
            stopCurrent();
        }
    }

    static void stopCurrent()
    {
        if(current != null)
        {
            current.stop();
            current = null;
        }
    }

    /**
     * Unlike stopCurrent, keeps the reference so resumeCurrent can restart it with the saved loop
     * count.
     */
    static void pauseCurrent()
    {
        if(current != null)
        {
            current.stop();
        }
    }

    static void resumeCurrent()
    {
        if(current != null)
        {
            current.playLooped(loopCount);
        }
    }

    private static void playOnce(int index, int loopCount)
    {
        if(!GameState.musicMode)
        {
            if(!soundEnabled)
            {
                return;
            }

            if(clips != null && index < clips.length)
            {
                SoundClip clip = clips[index];

                if(clip != null)
                {
                    current = null;
                    clip.playLooped(loopCount);
                }
            }
        }
    }

    /**
     * Stops the current track first, then remembers this clip and its loop count so pauseCurrent and
     * resumeCurrent can act on it.
     */
    private static void playClip(int index, int loopCount)
    {
        if(!soundEnabled)
        {
            return;
        }

        if(clips != null && index < clips.length)
        {
            SoundClip clip = clips[index];

            if(clip != null)
            {
                stopCurrent();
                current = clip;
                SoundManager.loopCount = loopCount;
                clip.playLooped(loopCount);
            }
        }
    }

    /**
     * Only in music mode, and loops without end; callers pass level/5+1, giving clip 1 for levels
     * 0 to 4.
     */
    static void playIfEnabled(int clipIndex)
    {
        if(GameState.musicMode)
        {
            playClip(clipIndex, -1);
        }
    }

    static void playTitle()
    {
        playClip(0, -1);
    }

    static void playWin()
    {
        playClip(5, 1);
    }

    static void playLose()
    {
        playClip(6, 1);
    }

    private static void playDefault()
    {
        playIndexed(0);
    }

    static void playGood()
    {
        playIndexed(1);
    }

    static void playIndexed(int index)	
    {
        // Effect index is offset by 9; for example, playGood uses 9+1 = 10.
        playOnce(9 + index, 1);
    }

    static void playHeart()
    {
        playOnce(15, 1);
    }

    static void playGoo()
    {
        playOnce(12, 1);
    }

    static void playGooEmpty()
    {
        playOnce(14, 1);
    }

    static void playJump()
    {
        playOnce(9, 1);
    }
	
	static void playTeleport()
	{		
		 playOnce(21, 1);
	}
}
