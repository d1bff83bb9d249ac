package com.tencent.lol.opensdk.modelmsg;

import android.os.Bundle;

/**
 * Stand-in for the ZM open SDK (third-party SDK, not served by a registry): a video given by its
 * link and cover.
 */
public class ZMVideoObject implements ZMMediaMessage.IMediaObject {

    private int type;
    private String cover;
    private String url;
    private int duration;
    private int size;
    private int width;
    private int height;

    public void setType(int type) { this.type = type; }

    public void setCover(String cover) { this.cover = cover; }

    public void setUrl(String url) { this.url = url; }

    public void setDuration(int duration) { this.duration = duration; }

    public void setSize(int size) { this.size = size; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("mediaType", "video");
        bundle.putInt("videoType", type);
        bundle.putString("videoCover", cover);
        bundle.putString("videoUrl", url);
        bundle.putInt("videoDuration", duration);
        bundle.putInt("videoSize", size);
        bundle.putInt("videoWidth", width);
        bundle.putInt("videoHeight", height);
    }
}
