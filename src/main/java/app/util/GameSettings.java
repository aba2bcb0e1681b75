/*
 * Holds the game's settings in one shared, lazily created instance whose constructor supplies the
 * defaults. Callers change the public fields directly and then call save() to persist them. save()
 * writes every field under its own key to the private SharedPreferences file "gameset_prisalio".
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentenix.manager.GameActivity;

/**
 * 所有的游戏相关的设置的默认内容，在这里集中一下。
 */
public final class GameSettings {
    
    /** 是否启用震动效果 */
    public boolean vibrateEnabled;
    
    /** 是否启用全屏模式 */
    public boolean fullScreenEnabled;

    /** 是否开启背景音乐 */
    public boolean bgMusicEnabled;
    
    /** 是否开启音效 */
    public boolean soundEffectEnabled;

    /** 屏幕亮度 */
    public int screenBrightness;

    /** AI 的延迟时间 */
    public int aiDelayTime;
    
    /** 本次游戏局的人数 */
    public int playerNums;

    // 牌堆选择
    public boolean selectExPackage;
    public boolean selectJunZhenPackage;	// 军阵牌堆 
    public boolean selectTbPackage;
    public boolean selectTianGangPackage;	// 天罡地煞牌堆
    public boolean selectDiShaPackage;	// 天罡地煞牌堆

    // 拖动头像的功能 
    public boolean hasDragHead;

    public int downLoadAppNums;	//下载应用的次数
    
    private static GameSettings instance;
    
    /**
     * selectDiShaPackage is not assigned here and keeps Java's default of false, like the other
     * pack flags.
     */
    private GameSettings() {
    	vibrateEnabled = false;
    	fullScreenEnabled = true;
    	bgMusicEnabled = true;
    	soundEffectEnabled = true;
    	screenBrightness = 100;
    	aiDelayTime = 1200;
    	playerNums = 5;
    	selectExPackage = false;
    	selectJunZhenPackage = false;
    	selectTbPackage = false;
    	selectTianGangPackage = false;
    	hasDragHead = false;
    	downLoadAppNums = 0;
    }
    
	/**
	 * The first call builds the defaults; later calls return that same object, so a change made
	 * through any caller is seen by all.
	 */
	public static GameSettings getInstance() {
		if (instance == null)
			instance = new GameSettings();
		return instance;
	}
    
    public final void save() {
    	// Needs GameActivity.getInstance() to return a live activity, since it supplies the
    	// preferences file.
    	android.content.SharedPreferences settings = GameActivity.getInstance().getSharedPreferences("gameset_prisalio", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("enableVibrateEffect", vibrateEnabled);
    	editor.putBoolean("enableFullScreen", fullScreenEnabled);
    	editor.putBoolean("enableBgMusic", bgMusicEnabled);
    	editor.putBoolean("enableSoundEffect", soundEffectEnabled);
    	editor.putInt("screenBrightness", screenBrightness);
    	editor.putInt("aiDelayTime", aiDelayTime);
    	editor.putInt("playerNums", playerNums);

    	// 牌堆操作
    	editor.putBoolean("selectExPackage", selectExPackage);
    	editor.putBoolean("selectJunZhenPackage", selectJunZhenPackage);
    	editor.putBoolean("selectTbPackage", selectTbPackage);
    	editor.putBoolean("selectTianGangPackage", selectTianGangPackage);
    	editor.putBoolean("selectDiShaPackage", selectDiShaPackage);

    	// 拖动头像的功能 
    	editor.putBoolean("hasDragHead", hasDragHead);
    	
    	//记录下载次数
    	editor.putInt("downLoadAppNums", downLoadAppNums);

    	// commit() writes to storage synchronously before returning, so save() blocks its calling
    	// thread.
    	editor.commit();
    }
}
