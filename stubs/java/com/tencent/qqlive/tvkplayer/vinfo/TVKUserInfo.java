package com.tencent.qqlive.tvkplayer.vinfo;

/** Stand-in (TVK player SDK): the viewer's login; none is needed for the CGI stand-in. */
public class TVKUserInfo {

    private String mLoginCookie;

    public void setLoginCookie(String cookie) { mLoginCookie = cookie; }
}
