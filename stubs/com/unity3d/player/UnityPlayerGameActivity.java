/*
 * Stand-in for Unity's host activity, which the game supplies at run time. It is a plain Activity
 * with nothing of Unity's own, so BraletraActivity compiles and runs here; the packaged jar leaves
 * it out.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerGameActivity extends Activity {
}
