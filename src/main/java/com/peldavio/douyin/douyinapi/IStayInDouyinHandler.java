/*
 * Receives a share result broadcast: its error code and message.
 */
package com.peldavio.douyin.douyinapi;

public interface IStayInDouyinHandler {
	void onReceiverResult(int errorCode, String msg);
}
