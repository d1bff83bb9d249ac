package com.tencent.LGameUnity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity player activity, the root of the lgame chain. The game shell's classes above
 * it override the activity callbacks they need; it adds nothing to Unity's activity itself.
 */
public class LGameUnityPlayerActivity extends UnityPlayerActivity {
}
