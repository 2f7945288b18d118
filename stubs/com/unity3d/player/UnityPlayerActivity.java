// Stand-in for Unity's player activity: the engine is not rebuilt here and no registry serves
// its classes, so this plain Activity takes its place as the game's activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Its body is empty: unlike Unity's, it starts no UnityPlayer or engine view.
 */
public class UnityPlayerActivity extends Activity {
}
