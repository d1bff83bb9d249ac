package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): the parts of one share; unset parts stay null. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public MultiImageObject multiImageObject;
    public VideoSourceObject videoSourceObject;
    public SuperGroupObject superGroupObject;
}
