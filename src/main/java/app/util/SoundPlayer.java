/*
 * Shared player for background music, win or lose result music, short effects and vibration. All
 * of these are gated by the master switch soundEnabled and, unless forceToPlay is set, by
 * GameState.settings flags. onCompletion tells the MediaPlayers apart by instance. Finished
 * background music starts a 15-second wait driven by GameView ticks and then replays from the
 * start. Finished result music restarts background music if a request arrived meanwhile, and a
 * finished effect frees its player.
 */
package app.util;

import android.app.Service;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Vibrator;

import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Updatable;

import app.game.GameState;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 声音播放器。
 * 负责背景音乐和游戏音效的播放，以及震动效果的播放。（各种开关由{@link GameState}控制。）
 */
public final class SoundPlayer implements OnCompletionListener, Updatable {
    
    private static SoundPlayer instance;

    /** 背景音乐播放器。*/		
    MediaPlayer bgmPlayer;

    /** 胜利音乐播放器。*/		
    MediaPlayer winPlayer;

    /** 失败音乐播放器。*/		
    MediaPlayer losePlayer;


    boolean resultPlaying = false;	//记录结果音乐是否在播放.

    /**
     * Set when playBgm runs while result music plays; the result's onCompletion then restarts
     * background music from the start.
     */
    boolean bgmResumePending;
    
    /**
     * Holds System.currentTimeMillis() at the moment background music finished; tick waits until
     * 15000 ms past it.
     */
    private long bgmPausedAt;
    
    /**
     * Starts at 0, which tick treats like -1, since only the value 1 makes it act.
     */
    private int idleState;	// -1：无等待；1：背景音乐播放完毕，等待重新播放。

    /**
     * Ids of effects now playing, as strings; playEffect drops a request whose id is here, so one
     * effect never overlaps itself.
     */
    Vector activeSounds = new Vector();
    /**
     * Maps each effect player to its id so onCompletion can clear that id from activeSounds.
     */
    Hashtable soundIds = new Hashtable();
    
    /** 记录震动设备 */
    Vibrator vibrator;

    /** 记录震动图案。*/
    long[] vibratePattern;
    
    /**
     * 总开关。
     * 如果它为 <code>false</code>，则不管背景音乐、音效还是震动，都不会进行。
     */
    private boolean soundEnabled = true;
    
    /**
     * 背景音乐开关。
     * 如果两个声音开关都打开，则背景音乐可以播放。
     */
    private boolean bgmEnabled = true;
    
    private SoundPlayer() {
    }
    
    public static final SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }
    
    public static void release() {
    }

    /**
     * Passes true as resume, so switching sound on continues background music from where it
     * paused.
     */
    public final void enableSound(boolean b) {
        setSoundEnabled(b, true);
    }

    /**
     * 播放音效。
     */
    public final void playEffect(boolean forceToPlay, int resId) {
    	// The master switch always applies; forceToPlay bypasses only the effect setting.
    	if (!soundEnabled || !(forceToPlay || GameState.settings.soundEffectEnabled)) {
            return ;
        }
    	
    	try {
    		String soundId = String.valueOf(resId);
            if (activeSounds.contains(soundId)) return ;
            MediaPlayer m = MediaPlayer.create(GameActivity.getInstance(), resId);
            // create() returns null when the resource can't be loaded; nothing is recorded then.
            if (m == null) return ;
            activeSounds.add(soundId);
            soundIds.put(m, soundId);
            m.setOnCompletionListener(this);
            
            m.start();
            
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /** 设置声音的开（允许播放背景音乐和音效）或关（禁止播放背景音乐和音效）。 */
    public final void setSoundEnabled(boolean b, boolean applySettings) {
    	// applySettings reaches playBgm as its resume flag: true continues from the paused spot,
    	// false restarts from the start. Turning sound off pauses only background music; effects
    	// already playing go on.
    	soundEnabled = b;
        if (b) {
            // Resume background music.
            playBgm(false, applySettings);
        } else {
            // Pause background music.
            pauseBgm();
        }
    }

    @Override
    public final boolean isVisible() {
    	return true;
    }

    public final void setBgmEnabled(boolean enabled) {
    	bgmEnabled = enabled;
        if (enabled) {
            // resume is false here, so re-enabling restarts the music from the start.
            playBgm(false, false);
        } else {
            pauseBgm();
        }
    }
    
    /**
     * 在正常状态下，仅仅从上次的播放位置，续播背景音乐。
     * 非正常状态下，会重新定位到音乐文件的头部，而后才开始播放背景音乐。
     *
     * @param forceToPlay - <tt>true</tt> 标识强制播放；否则，由游戏设置来控制是否播放。
     * @param resume - <tt>true</tt> 标识应该从上次的播放位置续播；<br>
     *                 <tt>false</tt> 标识从音频文件的头部重新播放。
     */
    public synchronized final void playBgm(boolean forceToPlay, boolean resume) {
        // forceToPlay overrides only settings.bgMusicEnabled, never soundEnabled or bgmEnabled.
        if (soundEnabled && bgmEnabled && (forceToPlay || GameState.settings.bgMusicEnabled)) {
            try {
                if (bgmPlayer == null) {
                    AssetFileDescriptor afd = GameActivity.getInstance().getAssets().openFd("soundeffect/bgmusic.mp3");
                    bgmPlayer = new MediaPlayer();
                    bgmPlayer.setOnCompletionListener(this);
                    bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + 10, afd.getLength() - 10);
                    afd.close();
                    bgmPlayer.prepare();
                }
                
                // While result music plays, the request is only remembered; onCompletion of the
                // result player carries it out.
                if (resultPlaying) {
                	bgmResumePending = true;
                } else
                if (resume) {
                	bgmPlayer.start();
                } else {
                    // Replay
                    bgmPlayer.seekTo(0);
                    bgmPlayer.start();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.rentenix.manager.Updatable#tick(long)
	 */
	@Override
	public final void tick(long now) {
	    // Acts only after background music has finished. With completion at 100000 ms, the first
	    // tick at or after 115000 ms replays it from the start and unregisters this ticker.
	    if (idleState == 1 && now - bgmPausedAt >= 15000) {
            // 循环播放
            playBgm(false, false);
            
            // reset
            idleState = -1;
            GameView.getInstance().removeTicker(this);
	    }
	}    

    /** 震动效果的播放。 */
    public final void vibrate(boolean forceToPlay) {
        
    	if (soundEnabled && (forceToPlay || GameState.settings.vibrateEnabled)) {
    		if (vibrator == null) {
    			vibrator = (Vibrator) GameActivity.getInstance().getSystemService(Service.VIBRATOR_SERVICE);
    			// Pattern values alternate off and on times in ms, starting with off; the -1 below
    			// means the pattern plays once without repeating.
    			vibratePattern = new long[] { 200, 100, 200, 100 };
    		}
    		// 按照固定的模式震动
    		vibrator.vibrate(vibratePattern, -1);
    	}
    }

    /**
     * 中止背景音乐的播放。
     * @see #playBgm(boolean, boolean)
     */
    public synchronized final void pauseBgm() {
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
    }

    /**
     * 播放胜利或失败的结果音乐。
     */
    public synchronized final void playResult(boolean isVictory) {
        // Unlike playBgm, this checks the bgMusicEnabled setting but not bgmEnabled, and has no
        // forceToPlay.
        if (!soundEnabled || !GameState.settings.bgMusicEnabled) {
        	return ;
        }
        try {
            MediaPlayer m = null;
        	if (isVictory) {
                if (winPlayer == null) {
	                AssetFileDescriptor afd = GameActivity.getInstance().getAssets().openFd("soundeffect/win.mp3");
	                winPlayer = new MediaPlayer();
	                winPlayer.setOnCompletionListener(this);
	                winPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + 10, afd.getLength() - 10);
	                afd.close();
	                winPlayer.prepare();
                }
                m = winPlayer;
        	} else {
                if (losePlayer == null) {
	                AssetFileDescriptor afd = GameActivity.getInstance().getAssets().openFd("soundeffect/lost.mp3");
	                losePlayer = new MediaPlayer();
	                losePlayer.setOnCompletionListener(this);
	                losePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + 10, afd.getLength() - 10);
	                afd.close();
	                losePlayer.prepare();
                }
                m = losePlayer;
        	}
        	// Cancels a pending 15-second replay and any earlier resume request before the result
        	// starts.
        	idleState = -1;
        	bgmResumePending = false;
        	GameView.getInstance().removeTicker(this);

        	resultPlaying = true;
        	m.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        if (mp == bgmPlayer) {
        	// Records when the music ended and registers as a ticker so tick can replay it 15
        	// seconds later.
        	bgmPausedAt = System.currentTimeMillis();
        	idleState = 1;
        	
        	GameView.getInstance().addTicker(this);
        } else if (mp == winPlayer || mp == losePlayer) {
        	resultPlaying = false;
        	if (bgmResumePending) {
        		bgmResumePending = false;
        		playBgm(false, false);
        	}
        } else {
            try {
                // Note: 这里总是 String 类型的（参见 #playEffect）
                String soundId = (String) soundIds.remove(mp);
                activeSounds.remove(soundId);
                mp.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
