package com.peldavio.douyin.douyinapi;

public interface IStayInDoyinHandler {
	void onReceiverResult(int errorCode, String msg);
}
