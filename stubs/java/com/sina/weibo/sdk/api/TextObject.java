package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): the text of a share. */
public class TextObject {
    public String text;
}
