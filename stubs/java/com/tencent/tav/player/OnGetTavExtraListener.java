package com.tencent.tav.player;

import com.tencent.tav.coremedia.TextureInfo;

/**
 * Stand-in for the TAV SDK's player texture callback (vendor SDK, not served): hands on the texture
 * the player renders into.
 */
public interface OnGetTavExtraListener {
    void getTextureInfo(TextureInfo textureInfo);
}
