/*
 * Reads the error code and message from the broadcast and passes the same pair to every handler
 * waiting in the static queue, in ascending key order.
 */
package com.peldavio.douyin.douyinapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.bytedance.sdk.open.aweme.share.Share;

import java.util.ArrayList;
import java.util.List;

/**
 * When the user stays in the Douyin app after sharing, the app broadcasts the share result instead
 * of returning to the entry activity; this hands it to the pending share.
 */
public class StayInDouyinReceiver extends BroadcastReceiver {
	/**
	 * Keyed by int, but the key selects no handler, because all of them are called.
	 */
	public static SparseArray<IStayInDouyinHandler> mDouyinReceiverMessagesQueue = new SparseArray<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing code reads as 0, and a missing message as null.
		int errorCode = intent.getIntExtra(Share.EXTRA_ERROR_CODE, 0);
		String msg = intent.getStringExtra(Share.EXTRA_ERROR_MSG);
		// Copied first: a handler removes itself while it runs.
		List<IStayInDouyinHandler> handlers = new ArrayList<>();
		for (int i = 0; i < mDouyinReceiverMessagesQueue.size(); i++) {
			handlers.add(mDouyinReceiverMessagesQueue.valueAt(i));
		}
		for (IStayInDouyinHandler handler : handlers) {
			handler.onReceiverResult(errorCode, msg);
		}
	}
}
