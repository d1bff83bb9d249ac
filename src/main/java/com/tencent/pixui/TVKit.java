/*
 * Lets native code ask for the play URL of a video id and get the result back through native
 * callbacks. Two styles exist: one static instance used by the plain methods, and numbered
 * instances in a lock-guarded map used by the _v2 methods. Each instance has its own HandlerThread
 * looper for its request model; the inner callback picks a URL from the response and posts it on
 * the main looper to nativePostEvent, or to nativePostEventV2 when a delegate pointer is set. URL
 * requests run only when the shared init flag is set and PxAuthAPI.Verify returns 1 for the
 * instance's secret key; pixuitvkit_init passes an auth key to PxAuthAPI.Init.
 */
package com.tencent.pixui;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pixui.pxauth.PxAuthAPI;
import com.tencent.qqlive.tvkplayer.TVideoMgr;
import com.tencent.qqlive.tvkplayer.playerwrapper.player.TVKMediaSource;
import com.tencent.qqlive.tvkplayer.vinfo.TVKLiveVideoInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlatformInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlaybackInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlaybackParam;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlayerVideoInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlayerWrapperCGIModel;
import com.tencent.qqlive.tvkplayer.vinfo.TVKUserInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKVideoInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TVKit {
    static 
    {
        // Loads the library that implements nativePostEvent and nativePostEventV2.
        System.loadLibrary("pxtv");
    }

    public static final String TAG = TVKit.class.getSimpleName();

    /**
     * Built on this instance's looper, with mWrapperCGICallback as the receiver of its responses.
     */
    private TVKPlayerWrapperCGIModel mWrapperCGI = null;
    private TVKPlayerCGICallback     mWrapperCGICallback = null;
    private Context                 mContext = null;
    private String                  mPackageName = "";
    private String                  mAppKey = "";
    // 平台标识
    private static int              mPlatformNum = -1;
    // 业务方分配的来源
    private String                  mSdtFrom = "";
    /**
     * Shared by all instances and overwritten by each constructor, so one instance built with an
     * empty QIMEI blocks URL requests on every instance, earlier ones included.
     */
    private static boolean          mInitTVideoMgr = false;
    // QIMEI
    private String                  mQimei = "";
    // SecretKey
    private String                  mSecretKey = "";
    /**
     * One thread per instance; it is only stopped in finalize.
     */
    private HandlerThread           mHandlerThread = null;
    private Looper                  mLooper;

    public static final String              Version = "3.1.1";
    /**
     * The instance used by the non-v2 methods; creating it again replaces the previous one.
     */
    private static TVKit                    mTVKit = null;
    /**
     * Guards s_mapInstance in every _v2 method.
     */
    private static Object                   mMapLock = new Object();

    /**
     * When set through setContext it is used instead of the Unity player's current activity.
     */
    static Context presetContext = null;

    public static void setContext(Context in_context){
        presetContext = in_context;
    }

    private static Map<Integer,TVKit> s_mapInstance = new HashMap<Integer,TVKit>();
    /**
     * Starts at 1 and is handed out atomically, so concurrent v2 creations never get the same id.
     */
    private static AtomicInteger gInstanceId = new AtomicInteger(1);

    public TVKit(Context context, String appkey, int platform, String sdtfrom, String qimei, String secretKey) {
        // An exception here is only logged; the partly built object is still returned, and the v2
        // path still stores it.
        try {
            mHandlerThread = new HandlerThread("TVKit-handlethread");
            mHandlerThread.start();
            mLooper = mHandlerThread.getLooper();
            mContext = context;
            mPackageName = mContext.getPackageName();
            mWrapperCGICallback = new TVKPlayerCGICallback();
            // The callback is created first because the model takes it in its constructor.
            mWrapperCGI = new TVKPlayerWrapperCGIModel(mLooper, mWrapperCGICallback);
            mAppKey = appkey;
            // mPlatformNum is static, so this changes the platform used by DoGetVInfo on every
            // existing instance.
            mPlatformNum = platform;
            mSdtFrom = sdtfrom;
            mQimei = qimei;
            mSecretKey = secretKey;

            // Runs before registerTVideoPlatformInfo, which registers with TVideoMgr even when
            // init was skipped for an empty QIMEI.
            innerInitTVideoMgr();
            registerTVideoPlatformInfo();
        }
        catch (Exception e) {
            Log.i("pixuiTVKit", e.toString());
        }
        
    }

    private void innerInitTVideoMgr(){
        mContext.getApplicationContext();
        // Only the empty string skips init; a null QIMEI still reaches TVideoMgr.init.
        if(!"".equals(mQimei)) {
            TVideoMgr.init(mContext, mPlatformNum, mQimei);
            mInitTVideoMgr = true;
        }
        else {
            mInitTVideoMgr = false;
            return;
        }

        // Every level returns 0 without writing anything, so the library's log output is
        // discarded.
        TVideoMgr.setOnLogListener(new TVideoMgr.OnTVideoLogListener() {

            @Override
            public int v(String tag, String message) {
                return 0;
            }

            @Override
            public int i(String tag, String message) {
                return 0;
            }

            @Override
            public int w(String tag, String message) {
                return 0;
            }

            @Override
            public int e(String tag, String message) {
                return 0;
            }

            @Override
            public int d(String tag, String message) {
                return 0;
            }
        });
    }

    public static void create_pixuitvkit_instance(String appkey, int platform, String sdtfrom, String qimei, String secretKey) {
		Context context = presetContext;
		if(context == null) {
			// Without a preset context this needs the Unity player's current activity to be
			// non-null.
			context = UnityPlayer.currentActivity.getApplicationContext();
		}

        mTVKit = new TVKit(context, appkey, platform, sdtfrom, qimei, secretKey);
    }

    private static int get_free_instance_id(){
        return gInstanceId.getAndIncrement();
    }

    /**
     * The id is reserved before construction, and the instance is stored even if its constructor
     * caught an exception.
     */
    public static int create_pixuitvkit_instance_v2(String appkey, int platform, String sdtfrom, String qimei, String secretKey){
        int instance_id = get_free_instance_id();

        Context context = presetContext;
        if(context == null) {
            context = UnityPlayer.currentActivity.getApplicationContext();
        }

        TVKit current = new TVKit(context, appkey, platform, sdtfrom, qimei, secretKey);
        synchronized (mMapLock)
        {
            s_mapInstance.put(instance_id,current);
        }
        return instance_id;
    }

    /**
     * Only removes the map entry; the instance's handler thread keeps running until the object is
     * finalized.
     */
    public static boolean destroy_pixuitvkit_instance_v2(int instance_id){
        synchronized (mMapLock)
        {
            if(s_mapInstance.containsKey(instance_id)){
                s_mapInstance.remove(instance_id);
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Stores the native pointer that later results for this instance go to; returns false for an
     * unknown id.
     */
    public static boolean pixuitvkit_set_delegate_v2(long delegate_ptr, int instance_id){

        synchronized (mMapLock)
        {
            if(s_mapInstance.containsKey(instance_id)){
                TVKit current =s_mapInstance.get(instance_id);
                current.setDelegate(delegate_ptr);
                return true;
            }
            else {
                return false;
            }
        }

    }

    /**
     * An unknown id and an unset init flag both give an empty string, so callers cannot tell them
     * apart.
     */
    public static String pixuitvkit_getsecretkey_v2(int instance_id){
        if(mInitTVideoMgr == false) {
            return "";
        }

        synchronized (mMapLock)
        {
            if(s_mapInstance.containsKey(instance_id)){
                TVKit mTVKit=s_mapInstance.get(instance_id);
                if(mTVKit != null){
                    return mTVKit.mSecretKey;
                }
                else {
                    return "";
                }
            }
            else {
                return "";
            }
        }
    }

    /**
     * Lets native code push a vid and url back through the same main-thread delivery as a real
     * response; ignored for unknown ids or when the init flag is unset.
     */
    public static void pixuitvkit_callback_v2(String vid,String url,int instance_id){
        if(mInitTVideoMgr == false) {
            return;
        }

        synchronized (mMapLock)
        {
            if(s_mapInstance.containsKey(instance_id)){
                TVKit mTVKit=s_mapInstance.get(instance_id);
                if(mTVKit != null){
                    mTVKit.mWrapperCGICallback.callback(vid,url);
                }
            }
        }
    }

    /**
     * Returns true only when a request was sent; an auth failure is also reported to the delegate
     * if one is set, while an unknown id or unset init flag returns false with no event.
     */
    public static boolean pixuitvkit_geturl_v2(String vid,String defini, int formatId,int instance_id){
        if(mInitTVideoMgr == false) {
            return false;
        }

        synchronized (mMapLock)
        {
            if(s_mapInstance.containsKey(instance_id)){
                TVKit mTVKit=s_mapInstance.get(instance_id);
                if(mTVKit != null){
                    if(PxAuthAPI.Verify(mTVKit.mSecretKey) != 1){
                        Log.e("pixuiTVKit", "pixuitvkit_geturl_v2 pxa_verify_auth failed");

                        if(mTVKit.mWrapperCGICallback != null
                                && mTVKit.mWrapperCGICallback.delegate != 0) {
                            nativePostEventV2(vid, "pxa_verify_auth failed",mTVKit.mWrapperCGICallback.delegate);
                        }

                        return false;
                    }

                    // Only starts the request; the URL arrives later through the instance's
                    // callback.
                    mTVKit.DoGetVInfo(vid,defini,formatId);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only drops the reference; the thread of that instance stops when the object is finalized.
     */
    public static void destroy_pixuitvkit_instance(){
        if(mTVKit != null) {
            mTVKit = null;
        }
    }

    public static String pixuitvkit_getsecretkey() {
        if(mInitTVideoMgr == false) {
            return "";
        }

        if(mTVKit != null){
            return mTVKit.mSecretKey;
        }
        else {
            return "";
        }
    }

    /**
     * Maps a PxAuthAPI result of 1 to 0 and any other value to -1.
     */
    public static int pixuitvkit_init(String authKey) {
        int ret = PxAuthAPI.Init(authKey);

        if(ret == 1){
            return 0;
        }
        else {
            return -1;
        }
    }

    /**
     * Unlike the v2 path, each failure here posts an event through nativePostEvent with the reason
     * in the url argument.
     */
    public static void pixuitvkit_geturl(String vid,String defini, int formatId){

        if(mInitTVideoMgr == false) {
            nativePostEvent(vid, "geturl failed, InitTVideoMgr failed");
            return;
        }

        if (mTVKit != null) {
            // Checks the static instance's secret key through pixuitvkit_getsecretkey.
            if(PxAuthAPI.Verify(pixuitvkit_getsecretkey()) != 1){
                Log.e("pixuiTVKit", "pixuitvkit_geturl pxa_verify_auth failed");
                nativePostEvent(vid, "pxa_verify_auth failed");
                return;
            }
            mTVKit.DoGetVInfo(vid,defini,formatId);
        }
        else {
            nativePostEvent(vid, "geturl failed, TVKit is null");
        }
    }

    /**
     * A value of 0 means no delegate, which sends results to nativePostEvent.
     */
    public void setDelegate(long delegate_ptr){
        if (mWrapperCGICallback != null) {
            mWrapperCGICallback.delegate = delegate_ptr;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(mHandlerThread!=null)
        {
            // Lets messages already queued be handled before the looper stops.
            mHandlerThread.quitSafely();
            mHandlerThread=null;
        }

        mWrapperCGICallback = null;
        mWrapperCGI = null;
        mContext = null;
    }

    private void registerTVideoPlatformInfo(){
        TVKPlatformInfo platformInfo = new TVKPlatformInfo();
        platformInfo.setPlatform(mPlatformNum);
        platformInfo.setSdtfrom(mSdtFrom);
        platformInfo.setAppKey(mAppKey);
        platformInfo.setPackageName(mPackageName);
        TVideoMgr.registerTVideoPlatformInfo(platformInfo);
    }

    

    public void DoGetVInfo(String vid,String defini, int formatId) {
        // The pid is cleared, and the platform comes from the static value last set by any
        // constructor.
        TVKPlayerVideoInfo videoInfo = new TVKPlayerVideoInfo(2, vid, null);
        videoInfo.setPid(null);
        videoInfo.setPlatform(mPlatformNum);

        TVKPlaybackParam playbackParam = new TVKPlaybackParam();
        playbackParam.context(mContext);
        
        TVKUserInfo userInfo = new TVKUserInfo();
        // 不传登录信息
        userInfo.setLoginCookie(null);
        playbackParam.userInfo(userInfo);

        playbackParam.videoInfo(videoInfo);
        playbackParam.definition(defini);

        playbackParam.mediaSource(new TVKMediaSource(videoInfo));

        TVKPlaybackInfo playbackInfo = new TVKPlaybackInfo();
        // The request info copies flow id and definition from the playback parameters and gets a
        // fresh object as its tag.
        playbackInfo.requestInfo().flowId(playbackParam.flowId());
        playbackInfo.requestInfo().definition(playbackParam.definition());
        playbackInfo.requestInfo().formatId(formatId);
        playbackInfo.requestInfo().tag(new Object());

        // Results come back through the callback object given to the model in the constructor.
        mWrapperCGI.request(0, playbackParam, playbackInfo);
    }

    private class TVKPlayerCGICallback implements TVKPlayerWrapperCGIModel.CGIWrapperCallback {

        /**
         * Native pointer set through setDelegate; read on the main thread when a result is
         * delivered.
         */
        public long delegate = 0;

        protected void callback(final String vid,final String url){

            // Delivery is posted to the main looper, so the native callbacks run on the main
            // thread, not on the request thread.
            final Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Read when the runnable runs, so a delegate set after the request but before
                    // delivery is still used.
                    if(delegate == 0) {
                        nativePostEvent(vid, url);
                    }
                    else {
                        nativePostEventV2(vid, url, delegate);
                    }
                }
            });
        }

        @Override
        public void onGetVodInfoSuccess(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, TVKVideoInfo videoInfo) {
            String url = "";

            // 下载类型 4、5 时取分片中最后一个非空地址
            if(videoInfo.getDownloadType() == 4
                    || videoInfo.getDownloadType() == 5){
                // Later sections overwrite earlier ones, e.g. section URLs a, empty, c give c;
                // with no non-empty URL the result stays an empty string.
                for(TVKVideoInfo.Section section:videoInfo.getSectionList()){
                    if(!TextUtils.isEmpty(section.getUrl())){
                        url = section.getUrl();
                    }
                }
            }
            else {
                // All other download types use the single play URL.
                url = videoInfo.getPlayUrl();
            }

            String vid = videoInfo.getVid();

            callback(vid,url);
        }

        @Override
        public void onGetVodInfoFailed(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, int errModule, String errMsg, int errCode, String vid) {

            // Failures send the fixed text onGetVodInfoFailed in the url slot; errModule, errCode
            // and errMsg are not passed on.
            callback(vid,"onGetVodInfoFailed");
        }

        @Override
        public void onGetLiveInfoSuccess(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, TVKLiveVideoInfo tvkLiveVideoInfo) {
            String url = tvkLiveVideoInfo.getPlayUrl();
            String vid = tvkLiveVideoInfo.getVid();

            callback(vid,url);
        }

        @Override
        public void onGetLiveInfoFailed(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, TVKLiveVideoInfo tvkLiveVideoInfo) {
            // The failure path still reads the vid from the live info object passed in.
            String vid = tvkLiveVideoInfo.getVid();
            callback(vid,"onGetLiveInfoFailed");
        }
    }

    /**
     * Native receiver used when no delegate is set.
     */
    public static native void nativePostEvent(String vid, String url);

    /**
     * delegate is the pointer passed to setDelegate.
     */
    public static native void nativePostEventV2(String vid, String url, long delegate);
}
