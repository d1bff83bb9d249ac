/*
 * Only onCreate is used, and it needs mainActivity from Init; the base onCreate is a no-op, so not
 * calling super loses nothing.
 */
package com.tencent.lolm;

import android.os.Bundle;

import com.peldavio.core.GLPlatform;

/**
 * The share platform ("Gamelet") as an lgame feature: lgame.InitPeldaVioActivity adds it and
 * replays onCreate, which sets up GLPlatform with the game activity.
 */
public class PeldaVioActivity extends lgameFeature {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GLPlatform.init(mainActivity);
    }
}
