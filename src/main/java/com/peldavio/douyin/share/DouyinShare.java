/*
 * Sends images or videos to the Douyin app through its open SDK and reports each outcome as a code
 * and message through GLTools.OnSharePluginResult. A share call checks the module switch, the SDK
 * handle and the app install, registers two callbacks under key 1, then hands off to
 * handleMessage. handleMessage splits the comma-separated paths and has GLMediaDownloadWrapper
 * fetch them into local files. It passes those paths to shareImages or shareVideo, which build a
 * Share.Request from them, the title and extJson fields and send it. The answer comes back through
 * the registered callbacks, which remove themselves and report the result.
 */
package com.peldavio.douyin.share;

import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.base.ImageAlbumObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.StickersObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.peldavio.core.GLConfigManager;
import com.peldavio.core.GLPlatform;
import com.peldavio.core.interfaces.share.ShareInterface;
import com.peldavio.douyin.common.DouyinFileProvider;
import com.peldavio.douyin.common.DouyinObjectHelper;
import com.peldavio.douyin.douyinapi.DouYinEntryActivity;
import com.peldavio.douyin.douyinapi.IStayInDouyinHandler;
import com.peldavio.douyin.douyinapi.StayInDouyinReceiver;
import com.peldavio.tools.GLLog;
import com.peldavio.tools.GLMediaDownloadWrapper;
import com.peldavio.tools.GLTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DouyinShare implements ShareInterface {
	/**
	 * SDK handle. It stays null when no activity existed at construction or the app id was empty.
	 * Only the constructor calls initDouyin, so share then reports 9999 on every call.
	 */
	private DouYinOpenApi mDouyinApi;
	/**
	 * App id read from metadata; share also uses it as the key for the GLShare module switch, so
	 * the lookup gets an empty id when the metadata lacks it.
	 */
	private String mAppId = "";

	/**
	 * Initialization needs the current activity; without one the instance is built with a null SDK
	 * handle.
	 */
	public DouyinShare() {
		if (GLPlatform.getActivity() != null){
			initDouyin(GLPlatform.getActivity());
		}
	}

	/**
	 * Runs once; the id comes from app metadata "PeldaVio.DouyinAppId", and an empty id leaves
	 * mDouyinApi null.
	 */
	private void initDouyin(Context context){
		if (mDouyinApi == null){
			mAppId =  GLTools.Meta.readFromAppLN(GLPlatform.getActivity(), "PeldaVio.DouyinAppId", "");
			if (!mAppId.isEmpty()) {
				DouYinOpenApiFactory.init(new DouYinOpenConfig(mAppId));
				mDouyinApi = DouYinOpenApiFactory.create(GLPlatform.getActivity());
			} else {
				GLLog.e("Douyin clientKey is empty, did you forget to config?");
			}
		}
	}

	/**
	 * Reports failure codes in a fixed order before any work: 10 when the GLShare switch is off
	 * for this app id, 9999 when the SDK handle is null, 11 when the app is not installed. Only
	 * shareTarget 3 (images) and 4 (videos) lead to a request; any other value registers the
	 * callbacks and then returns with no result reported.
	 */
	@Override
	public void share(int shareTarget, String title, String text, String url, String thumbImagePath, String imagePath, String videoPath, String extJson) {
		GLLog.d("Douyin share with type: " + shareTarget + " title: " + title + " content: " + text + " link: " + url + " thumbPath: " + thumbImagePath + " imagePath: " + imagePath + " videoPath: " + videoPath + " extraJson: " + extJson);
		if (!GLConfigManager.getModuleSwitcher(mAppId, "GLShare")) {
			GLLog.e("Douyin Send module is disabled, please contact the developer and config");
			GLTools.OnSharePluginResult(10, "Douyin Send module is disabled, please contact the developer and config");
			return;
		}
		if (mDouyinApi == null){
			GLTools.OnSharePluginResult(9999, "Douyin Api not initialized.");
			return;
		}
		if (!mDouyinApi.isAppInstalled()) {
			GLLog.e("Douyin app is not installed");
			GLTools.OnSharePluginResult(11, "Douyin app is not installed");
			return;
		}

		// Both callbacks are stored under key 1, so a later share call puts its handlers under the
		// same key. onReq only removes the entry; onResp removes it again in handleResponse and
		// reports the result; error intents are ignored.
		DouYinEntryActivity.mDouyinMessagesQueue.put(1, new IApiEventHandler() {
			@Override
			public void onReq(BaseReq baseReq) {
				DouYinEntryActivity.mDouyinMessagesQueue.delete(1);
			}

			@Override
			public void onResp(BaseResp baseResp) {
				handleResponse(baseResp);
			}

			@Override
			public void onErrorIntent(Intent intent) {

			}
		});
		// Result path for the receiver: the handler removes itself, then forwards the error code
		// and message unchanged.
		StayInDouyinReceiver.mDouyinReceiverMessagesQueue.put(1, new IStayInDouyinHandler() {
			@Override
			public void onReceiverResult(int errorCode, String msg) {
				StayInDouyinReceiver.mDouyinReceiverMessagesQueue.delete(1);
				GLTools.OnSharePluginResult(errorCode, msg);
			}
		});

		handleMessage(shareTarget, title, text, url, thumbImagePath, imagePath, videoPath, extJson);
	}

	/**
	 * Success gives 0, cancel gives 2, and any other Share.Response passes the SDK's own error
	 * code and message through. A response of another type only clears the handler and reports
	 * nothing.
	 */
	private void handleResponse(BaseResp resp){
		DouYinEntryActivity.mDouyinMessagesQueue.delete(1);

		if (resp instanceof Share.Response) {
			Share.Response shareResponse = (Share.Response) resp;
			if (shareResponse.isSuccess()){
				GLTools.OnSharePluginResult(0, "share success");
			}
			else if (shareResponse.isCancel()){
				GLTools.OnSharePluginResult(2, "share cancel");
			}
			else{
				GLTools.OnSharePluginResult(shareResponse.errorCode, shareResponse.errorMsg);
			}
		}
	}

	/**
	 * Paths are comma-separated, so "a.png,b.png" becomes two entries, and an empty string becomes
	 * one empty entry, which the share methods later reject with code 9. Both download failure
	 * callbacks report code 9 with the wrapper's message; sharing starts only from
	 * onAllMediaDownloaded.
	 */
	private void handleMessage(int shareTarget, String title, String text, String url, String thumbImagePath, String imagePath, String videoPath, String extJson){
		switch (shareTarget) {
			case 3: // image share
				// Read before the download starts and captured by the listener, so the album flag
				// reaches shareImages together with the downloaded paths.
				boolean imageAlbumMode = GLTools.getJsonBoolean(extJson, "imageAlbumMode");
				String[] imagePaths = imagePath.split(",");
				GLMediaDownloadWrapper.download(GLPlatform.getActivity(), imagePaths, new GLMediaDownloadWrapper.OnMediaDownloadListener() {
					@Override
					public void onAllMediaDownloaded(List<String> localPaths) {
						GLLog.d("all media downloaded, start share image with: " + localPaths);
						shareImages(imageAlbumMode, localPaths.toArray(new String[0]), title, extJson);
					}

					@Override
					public void onMediaDownloadFailed(String errorMsg) {
						GLLog.d("media download failed, callback error " + errorMsg);
						GLTools.OnSharePluginResult(9, errorMsg);
					}

					@Override
					public void onNeedDownloadExtension(String errorMsg) {
						GLLog.d("media download failed, remote url needs download extension");
						GLTools.OnSharePluginResult(9, errorMsg);
					}
				});
				break;
			case 4: // video share
				String[] videoPaths = videoPath.split(",");
				GLMediaDownloadWrapper.download(GLPlatform.getActivity(), videoPaths, new GLMediaDownloadWrapper.OnMediaDownloadListener() {
					@Override
					public void onAllMediaDownloaded(List<String> localPaths) {
						GLLog.d("all media downloaded, start share video with: " + localPaths);
						shareVideo(localPaths.toArray(new String[0]), title, extJson);
					}

					@Override
					public void onMediaDownloadFailed(String errorMsg) {
						GLLog.d("media download failed, callback error " + errorMsg);
						GLTools.OnSharePluginResult(9, errorMsg);
					}

					@Override
					public void onNeedDownloadExtension(String errorMsg) {
						GLLog.d("media download failed, remote url needs download extension");
						GLTools.OnSharePluginResult(9, errorMsg);
					}
				});

				break;
		}
	}

	/**
	 * Returns null, which shareImages turns into code 9, when there are no paths, when the only
	 * path is empty (what splitting "" yields), or when DouyinFileProvider yields no content URIs
	 * for them.
	 */
	ImageAlbumObject createImageAlbumObject(String[] imagePaths, boolean imageAlbumMode){
		if ((imagePaths.length == 0) || (imagePaths.length == 1 && imagePaths[0].isEmpty())) {
			GLLog.d("missing required paramters");
			return null;
		}

		ArrayList<String> images = DouyinFileProvider.getContentUris(mDouyinApi, imagePaths);
		if (images.isEmpty()) {
			GLLog.d("missing required paramters");
			return null;
		}

		return new ImageAlbumObject(images, imageAlbumMode);
	}

	private void shareVideo(String[] videoPaths, String title, String extJson){
		GLLog.d("share video with" +
				" videoPaths: " + Arrays.asList(videoPaths).toString() +
				" title: " + title +
				" extraJson " + extJson);

		Share.Request request = new Share.Request();
		request.newShare = true;
		// shareId from extJson becomes the request state only when it is non-empty; otherwise
		// mState keeps its default.
		String stateString = GLTools.getJsonString(extJson, "shareId");
		if (!stateString.isEmpty()){
			request.mState = stateString;
		}

		// Same empty-input rule as createImageAlbumObject, but reported here directly with code 9,
		// and the SDK is never called.
		if ((videoPaths.length == 0) || (videoPaths.length == 1 && videoPaths[0].isEmpty())) {
			GLLog.d("missing required paramters");
			GLTools.OnSharePluginResult(9, "missing required paramters");
			return;
		}

		ArrayList<String> videos = DouyinFileProvider.getContentUris(mDouyinApi, videoPaths);
		if (videos.isEmpty()) {
			GLLog.d("missing required paramters");
			GLTools.OnSharePluginResult(9, "missing required paramters");
			return;
		}

		VideoObject videoObject = new VideoObject();
		videoObject.mVideoPaths = videos;
		MediaContent mediaContent = new MediaContent();
		mediaContent.mMediaObject = videoObject;
		request.mMediaContent = mediaContent;

		// Mini-app info, hashtags, title, hashtag and image stickers and mini-app extra info all
		// come from extJson through DouyinObjectHelper; the image stickers also need the SDK
		// handle.
		request.mMicroAppInfo = DouyinObjectHelper.createMicroAppInfo(extJson);
		ShareParam shareParam = new ShareParam();
		request.mHashTagList = DouyinObjectHelper.createHashtags(extJson);
		shareParam.titleObject = DouyinObjectHelper.createTitleObject(title, extJson);
		StickersObject stickersObject = new StickersObject();
		DouyinObjectHelper.addHashtagStickers(stickersObject, extJson);
		DouyinObjectHelper.addImageStickers(mDouyinApi, stickersObject, extJson);
		shareParam.stickersObject = stickersObject;
		request.shareParam = shareParam;
		DouyinObjectHelper.addMicroAppExtraInfo(request, extJson);
		// Any other value, or an app that reports no publish-page support, leaves shareToPublish
		// at its default.
		int landedPageType = GLTools.getJsonInt(extJson, "landedPageType");
		// landed page type 2: open the publish page directly
		if (landedPageType == 2 && mDouyinApi.isAppSupportShareToPublish()) {
			request.shareToPublish = true;
		}

		mDouyinApi.share(request);
	}

	/**
	 * Builds the request the same way as shareVideo, except that the media object is an image
	 * album whose mode flag is isImageAlbum. A null album from createImageAlbumObject ends with
	 * code 9 before the SDK is called.
	 */
	private void shareImages(boolean isImageAlbum, String[] imagePaths, String title, String extJson){
		GLLog.d("share image with" +
				" isImageAlbum: " + isImageAlbum +
				" imagePaths: " + Arrays.asList(imagePaths).toString() +
				" title: " + title +
				" extraJson: " + extJson);

		Share.Request request = new Share.Request();
		request.newShare = true;
		String stateString = GLTools.getJsonString(extJson, "shareId");
		if (!stateString.isEmpty()){
			request.mState = stateString;
		}
		ImageAlbumObject imageAlbumObject = createImageAlbumObject(imagePaths, isImageAlbum);
		if (imageAlbumObject == null) {
			GLLog.d("invalid parameters");
			GLTools.OnSharePluginResult(9, "invalid parameters");
			return;
		}
		MediaContent mediaContent = new MediaContent();
		mediaContent.mMediaObject = imageAlbumObject;
		request.mMediaContent = mediaContent;

		request.mMicroAppInfo = DouyinObjectHelper.createMicroAppInfo(extJson);
		ShareParam shareParam = new ShareParam();
		request.mHashTagList = DouyinObjectHelper.createHashtags(extJson);
		shareParam.titleObject = DouyinObjectHelper.createTitleObject(title, extJson);
		StickersObject stickersObject = new StickersObject();
		DouyinObjectHelper.addHashtagStickers(stickersObject, extJson);
		DouyinObjectHelper.addImageStickers(mDouyinApi, stickersObject, extJson);
		shareParam.stickersObject = stickersObject;
		request.shareParam = shareParam;
		DouyinObjectHelper.addMicroAppExtraInfo(request, extJson);
		int landedPageType = GLTools.getJsonInt(extJson, "landedPageType");
		// landed page type 2: open the publish page directly
		if (landedPageType == 2 && mDouyinApi.isAppSupportShareToPublish()) {
			request.shareToPublish = true;
		}

		// The outcome arrives later through the key-1 handlers registered in share, not as a
		// return value here.
		mDouyinApi.share(request);
	}
}
