/*
 * Passes the incoming intent to the Douyin SDK, which calls back into onReq, onResp or
 * onErrorIntent. Each callback fans the event out to every handler in the shared static queue, and
 * the activity then closes without showing anything.
 */
package com.peldavio.douyin.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity the Douyin app answers (declared under <package>.douyinapi.DouYinEntryActivity as
 * an alias): it hands the answer to the pending handlers and closes.
 */
public class DouYinEntryActivity extends Activity implements IApiEventHandler {
	/**
	 * Handlers are keyed by int and read in ascending key order; every handler gets every event,
	 * whatever its key.
	 */
	public static SparseArray<IApiEventHandler> mDouyinMessagesQueue = new SparseArray<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DouYinOpenApi api = DouYinOpenApiFactory.create(this);
		// Without an api, nothing is dispatched and the activity only closes.
		if (api != null) {
			api.handleIntent(getIntent(), this);
		}
		finish();
	}

	// Copied first: a handler removes itself while it runs.
	private static List<IApiEventHandler> handlers() {
		List<IApiEventHandler> handlers = new ArrayList<>();
		for (int i = 0; i < mDouyinMessagesQueue.size(); i++) {
			handlers.add(mDouyinMessagesQueue.valueAt(i));
		}
		return handlers;
	}

	@Override
	public void onReq(BaseReq req) {
		for (IApiEventHandler handler : handlers()) {
			handler.onReq(req);
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		for (IApiEventHandler handler : handlers()) {
			handler.onResp(resp);
		}
	}

	@Override
	public void onErrorIntent(Intent intent) {
		for (IApiEventHandler handler : handlers()) {
			handler.onErrorIntent(intent);
		}
	}
}
