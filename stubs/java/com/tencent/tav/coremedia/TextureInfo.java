package com.tencent.tav.coremedia;

/**
 * Stand-in for the TAV SDK's GL texture description (vendor SDK, not served).
 */
public class TextureInfo {
    public int textureID;
    public int textureType;
    public int width;
    public int height;
    public int preferRotation;

    public TextureInfo(int textureID, int textureType, int width, int height, int preferRotation) {
        this.textureID = textureID;
        this.textureType = textureType;
        this.width = width;
        this.height = height;
        this.preferRotation = preferRotation;
    }
}
