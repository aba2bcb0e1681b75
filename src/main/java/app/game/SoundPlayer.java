/*
 * Plays one short voice or effect clip at a time from the app's assets. Each play method builds an
 * asset path for playSound, which starts a clip only when sound is enabled both here and in the
 * settings and no clip is active. onCompletion releases the finished player, so later requests can
 * play; requests made while a clip is playing are dropped, not queued.
 */
package app.game;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import app.util.GameUtils;

import com.rentenix.manager.GameActivity;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener {
	private static SoundPlayer instance;
	// skills that have no voice clip
	private static final int[] skillIds;
	private MediaPlayer mediaPlayer;
	private boolean enabled;

	public static final SoundPlayer getInstance() {
		SoundPlayer soundPlayer;
		if ((soundPlayer = SoundPlayer.instance) == null) {
			soundPlayer = new SoundPlayer();
		}
		return SoundPlayer.instance = soundPlayer;
	}

	static {
		skillIds = new int[] {
			5,7,10,20,60,74,75
		};
	}

	private SoundPlayer() {
		this.enabled = true;
	}

	private final synchronized void playSound(final String path) {
		if (this.enabled && GameState.settings.soundEffectEnabled) {
			try {
				// A non-null player means a clip is still playing, so this request is skipped.
				if (this.mediaPlayer == null) {
					final AssetFileDescriptor fd = GameActivity.getInstance().getAssets().openFd(path);
					try {
						this.mediaPlayer = new MediaPlayer();
						this.mediaPlayer.setOnCompletionListener(this);
						// the first 10 bytes of each asset are skipped
						this.mediaPlayer.setDataSource(fd.getFileDescriptor(), 10 + fd.getStartOffset(), fd.getLength() - 10L);
					}
					finally {
						// MediaPlayer allows the descriptor to be closed once setDataSource
						// returns, and the finally block closes it even if setup throws.
						fd.close();
					}
					this.mediaPlayer.prepare();
					this.mediaPlayer.start();
				}
			}
			catch (final Throwable t) {
				t.printStackTrace();
				// Releasing and nulling the player on any failure keeps a broken instance from
				// blocking every later clip.
				if (this.mediaPlayer != null) {
					this.mediaPlayer.release();
					this.mediaPlayer = null;
				}
			}
		}
	}

	public final void playDeath(final int deathId) {
		this.playSound("media/death/death_" + deathId + ".ogg");
	}

	public final void playSkill(final int skillId, final int skillLevel) {
		// For skill 12 at level 1 the path is media/skill/skill_12_1.ogg, and a negative level
		// drops the level suffix; a listed id such as 7 plays nothing.
		int i = SoundPlayer.skillIds.length - 1;
		boolean b2;
		while (true) {
			if (i < 0) {
				b2 = true;
				break;
			}
			if (skillId == SoundPlayer.skillIds[i]) {
				b2 = false;
				break;
			}
			--i;
		}
		if (b2) {
			this.playSound((skillLevel >= 0) ? ("media/skill/skill_" + skillId + "_" + skillLevel + ".ogg") : ("media/skill/skill_" + skillId + ".ogg"));
			return;
		}
	}

	public final void playMedia(final String s) {
		this.playSound("media/" + s);
	}

	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public final void playDiaoxue(final boolean b, final int n) {
		String s = null;
		if (b) {
			// n of 1 or less plays clip 0 only when randomInt(100) is below 50 and otherwise plays
			// nothing; a larger n always plays clip 1.
			s = ((n <= 1) ? ((GameUtils.randomInt(100) < 50) ? "media/diaoxue/m_diaoxue_0.ogg" : null) : "media/diaoxue/m_diaoxue_1.ogg");
		} else {
			s = ((n <= 1) ? ((GameUtils.randomInt(100) < 50) ? "media/diaoxue/w_diaoxue_0.ogg" : null) : "media/diaoxue/w_diaoxue_1.ogg");
		}
		if (s != null) {
			this.playSound(s);
		}
	}

	public final void playSys(final boolean b, final String s) {
		this.playSound(b ? ("media/sys/m/" + s) : ("media/sys/w/" + s));
	}

	public final void playSmart(final boolean b, final int n) {
		this.playSound(b ? ("media/smart/m/" + n + ".ogg") : ("media/smart/w/" + n + ".ogg"));
	}

	@Override
	public final synchronized void onCompletion(final MediaPlayer mediaPlayer) {
		if (mediaPlayer == this.mediaPlayer) {
			try {
				mediaPlayer.release();
				this.mediaPlayer = null;
			}
			catch (final Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
