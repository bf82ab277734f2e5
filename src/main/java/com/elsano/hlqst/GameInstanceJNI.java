/*
 * Declares the native game engine's entry points: startup with screen size, assets and storage
 * paths, per-frame update, touch, key and lifecycle events, logging, and JSON or text messages to
 * scripts.
 */
package com.elsano.hlqst;

import android.content.res.AssetManager;

public class GameInstanceJNI {
	public native void init(int screenWidth, int screenHeight, boolean isOnResume, AssetManager assetManager, String urlPath, String filesPath, String saveFilesPath, String packageName, String externalStorage, String cacheExternalStorage);
	public native void update(long DeltaTime);
	public native void touchdown(final float x ,final float y,final int i);
	public native void touchup(final float x,final float y,final int i);
	public native void touchmove(final float x,final float y,final int i);
	public native void touchcancle(final float x,final float y,final int i);
	public native void pause();
	public native void lowmemory();
	public native void resume();
	public native void onKeyDown(int keyCode);
	public native void onKeyUp(int keyCode);
	public native void WriteLog(String append, String str);
	public native void CallScriptFunction(String json);
	/**
	 * MainActivity passes false for every keystroke and true once the text is committed with Enter
	 * or Done.
	 */
	public native void editTextChange(String ori_string, boolean update);
	public native void onBackPressed(String name);
}
