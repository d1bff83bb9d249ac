package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): the topic (super group) a share is posted to. */
public class SuperGroupObject {
    public String sgName;
    public String secName;
    public String sgExtParam;
}
