package com.tencent.imsdk.v2;

/*
 * Stand-in for the IM SDK's message (vendor SDK, not served): id, sender, text and send time in
 * seconds, as the SDK fills them for a received message.
 */
public class V2TIMMessage {
    private final String msgID;
    private final String sender;
    private final String text;
    private final long timestamp;

    public V2TIMMessage(String msgID, String sender, String text, long timestamp) {
        this.msgID = msgID;
        this.sender = sender;
        this.text = text;
        this.timestamp = timestamp;
    }

    public String getMsgID() {
        return msgID;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
