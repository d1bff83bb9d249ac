package com.tencent.qqlive.tvkplayer.vinfo;

/** Stand-in (TVK player SDK): the state of one playback; here only its request info. */
public class TVKPlaybackInfo {

    public static class RequestInfo {
        private String mFlowId;
        private String mDefinition;
        private int mFormatId;
        private Object mTag;

        public void flowId(String flowId) { mFlowId = flowId; }
        public void definition(String definition) { mDefinition = definition; }
        public void formatId(int formatId) { mFormatId = formatId; }
        public void tag(Object tag) { mTag = tag; }
    }

    private final RequestInfo mRequestInfo = new RequestInfo();

    public RequestInfo requestInfo() { return mRequestInfo; }
}
