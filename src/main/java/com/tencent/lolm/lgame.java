/*
 * Hosts the game screen: it registers feature helpers, creates a persistent random "tsui" ID,
 * publishes launcher shortcuts and forwards shortcut launches to Unity. It also offers calls for
 * runtime permissions, sharing, URLs and calendar events. Sharing calls are thin forwards to the
 * ZM and WB helpers built in the constructor. GCloud and PeldaVio helpers are created later, on
 * demand. The Bundle cached in onCreate is handed to those late helpers, so onCreate must run
 * before either Init method.
 */
package com.tencent.lolm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.android.tpush.XGPushConfig;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;

public class lgame extends lgameCustom
{
    private PeldaVioActivity peldaVioActivity;
    private GCloudActivity gcloudActivity;

    /**
     * Kept so helpers created after onCreate still get the activity's saved state; null on a fresh
     * launch.
     */
    private Bundle savedInstanceStateCache;

    private ZMActivity zmActivity;
    private WBShareActivity wbShareActivity;

    // 实际包名
    private static final String CALENDARS_NAME = "com.tencent.lolm";

    // 账号名称
    private static final String CALENDARS_ACCOUNT_NAME = "英雄联盟手游";

    // 账户类型
    private static final String CALENDARS_ACCOUNT_TYPE = "英雄联盟手游";

    // 在日历应用中看到的名字
    private static final String CALENDARS_DISPLAY_NAME = "英雄联盟手游";

    /**
     * Helpers are registered here, before onCreate, so they take part in every lifecycle callback
     * from the start. ZM and WB are also kept in fields for the share and install-check forwards
     * below.
     */
    public lgame()
    {
        this.AddFeatureClass(new ApolloQR());
        this.AddFeatureClass((new ScreenShotActivity()));

        zmActivity = new ZMActivity();
        this.AddFeatureClass(zmActivity);

        wbShareActivity = new WBShareActivity();
        this.AddFeatureClass(wbShareActivity);
    }

    /**
     * Does nothing if the permission is already granted. Results come back with request code 19. A
     * WRITE_CALENDAR request also asks for READ_CALENDAR, but only the requested name is recorded
     * in preferences.
     */
    public void RequestPermission(String Permission)
    {
        if (ContextCompat.checkSelfPermission(this, Permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Remembered for CheckPermission, which tells "denied for good" only after a request.
            super.GetSP().edit().putBoolean(Permission, true).apply();
            if (Permission.equals(Manifest.permission.WRITE_CALENDAR))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 19);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Permission}, 19);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //关闭信鸽APP启动自动初始化功能
        XGPushConfig.setAutoInit(false);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The UUID is 32 hex digits once the dashes are removed. It is written only when no stored
        // value exists, so it stays the same across launches. commit() writes it synchronously.
        // Any failure is logged and startup goes on.
        super.onCreate(savedInstanceState);
        savedInstanceStateCache = savedInstanceState;
        //生成TSUI
        try {
            SharedPreferences SP = this.getSharedPreferences("tsui", Activity.MODE_PRIVATE);
            if(SP!=null){
                String tsui = SP.getString("tsui", "");
                if(tsui==null||tsui.isEmpty()){
                    SharedPreferences.Editor editor = SP.edit();
                    tsui = UUID.randomUUID().toString().replace("-","");
                    Log.d("LGame", "InitGCloud, tsui: " + tsui);
                    editor.putString("tsui", tsui);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            Log.i("LGame", e.toString());
        }
        //初始化快捷方式
        initShortCuts();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        //接收快捷方式的intent
        androidShortcuts(intent);
    }

    /**
     * Dynamic shortcuts exist only from API 25 (N_MR1). setDynamicShortcuts replaces the whole
     * earlier set, so these four are the only dynamic shortcuts. Each one reopens this activity
     * with ACTION_VIEW and a shortCutsType extra equal to its own id.
     */
    private void initShortCuts()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            shortcutManager.setDynamicShortcuts(Arrays.asList(
                    new ShortcutInfo.Builder(this, "Guildcareer")
                            .setShortLabel("联盟生涯")
                            .setIcon(Icon.createWithResource(this, com.tencent.lolm.cn.R.drawable.guildcareeras))
                            .setIntent(new Intent(this, lgame.class).putExtra("shortCutsType","Guildcareer").setAction(Intent.ACTION_VIEW))
                            .build(),
                    new ShortcutInfo.Builder(this, "ShopMall")
                            .setShortLabel("商城优惠")
                            .setIcon(Icon.createWithResource(this, com.tencent.lolm.cn.R.drawable.shopmallas))
                            .setIntent(new Intent(this, lgame.class).putExtra("shortCutsType","ShopMall").setAction(Intent.ACTION_VIEW))
                            .build(),
                    new ShortcutInfo.Builder(this, "HandPicked")
                            .setShortLabel("精选活动")
                            .setIcon(Icon.createWithResource(this, com.tencent.lolm.cn.R.drawable.handpickedas))
                            .setIntent(new Intent(this, lgame.class).putExtra("shortCutsType","HandPicked").setAction(Intent.ACTION_VIEW))
                            .build(),
                    new ShortcutInfo.Builder(this, "Match")
                            .setShortLabel("立即组队")
                            .setIcon(Icon.createWithResource(this, com.tencent.lolm.cn.R.drawable.matchas))
                            .setIntent(new Intent(this, lgame.class).putExtra("shortCutsType","Match").setAction(Intent.ACTION_VIEW))
                            .build()
            ));
        }
    }


    /**
     * Reads the shortcut extra from the intent returned by getIntent(). It returns one of the four
     * known ids as is. It returns "" when the extra is missing or unknown, e.g. "Foo" gives "".
     */
    public String getShortcutsType()
    {
        if(getIntent().getStringExtra("shortCutsType") != null)
        {
            //联盟生涯
            if ("Guildcareer".equals(getIntent().getStringExtra("shortCutsType")))
            {
                return "Guildcareer";
            }
            //商城优惠
            if ("ShopMall".equals(getIntent().getStringExtra("shortCutsType")))
            {
                return "ShopMall";
            }
            //精选活动
            if ("HandPicked".equals(getIntent().getStringExtra("shortCutsType")))
            {
                return "HandPicked";
            }
            //立即组队
            if ("Match".equals(getIntent().getStringExtra("shortCutsType")))
            {
                return "Match";
            }
        }
        return "";
    }

    /**
     * Handles shortcut taps that arrive through onNewIntent. The extra is sent to the Unity object
     * RootScripts, method onShortcutsIntentUnity, on the UI thread. Unknown values or a missing
     * extra send nothing.
     */
    private void androidShortcuts(final Intent intent)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                //快捷方式的功能
                if(intent.getStringExtra("shortCutsType") != null)
                {
                    //联盟生涯
                    if ("Guildcareer".equals(intent.getStringExtra("shortCutsType")))
                    {
                        UnityPlayer.UnitySendMessage("RootScripts","onShortcutsIntentUnity","Guildcareer");
                    }
                    else if ("ShopMall".equals(intent.getStringExtra("shortCutsType")))
                    {
                        UnityPlayer.UnitySendMessage("RootScripts","onShortcutsIntentUnity","ShopMall");
                    }
                    else if ("HandPicked".equals(intent.getStringExtra("shortCutsType")))
                    {
                        UnityPlayer.UnitySendMessage("RootScripts","onShortcutsIntentUnity","HandPicked");
                    }
                    else if ("Match".equals(intent.getStringExtra("shortCutsType")))
                    {
                        UnityPlayer.UnitySendMessage("RootScripts","onShortcutsIntentUnity","Match");
                    }
                }
            }
        });
    }

    /**
     * From API 30 (R), when both device and target SDK are at least 30, any permission whose name
     * contains EXTERNAL_STORAGE reports 1 without a check.
     */
    public int CheckPermission(String Permission)
    {
        if(this.GetAndroidSDKLevel() >= Build.VERSION_CODES.R && this.GetAndroidTargetSDKLevel() >= Build.VERSION_CODES.R && Permission.contains("EXTERNAL_STORAGE")){
            Log.i("lgame", "CheckPermission GetAndroidSDKLevel30 do not need storage permission" + Permission);
            return 1;
        }

        //0=未授权,1=已允许,2=禁止询问
        int ret = ContextCompat.checkSelfPermission(this, Permission);
        // Granted maps to 1; otherwise ret stays PERMISSION_DENIED for the branch below.
        ret = (ret == PackageManager.PERMISSION_GRANTED) ? 1 : ret;
        if (ret == PackageManager.PERMISSION_DENIED) {
            boolean isRequest = super.GetSP().getBoolean(Permission, false);
            // The rationale flag is also false before any request was made, so the stored flag
            // tells the two apart. Example: after a request, rationale false and flag true gives
            // 2. Never requested gives false and false, so 0.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this,Permission)&&isRequest){
                ret = 2;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Forwards to the ZM helper; JSONException from the helper reaches the caller.
     */
    public void onShareRemoteVideoToZM(String info) throws JSONException
    {
        zmActivity.onShareRemoteVideoToZM( info);
    }
    public void onShareRemoteImageToZM(String info) throws JSONException
    {
        zmActivity.onShareRemoteImageToZM( info);
    }

    /**
     * Forwards all three arguments unchanged; JSONException from the helper reaches the caller.
     */
    public void onShareToWB(int shareType,String json,String extjson) throws JSONException
    {
        wbShareActivity.onShareToWB(shareType,json,extjson);
    }

    public void initWBSdk() throws JSONException
    {
        wbShareActivity.initSdk();
    }

    public boolean isWBAppInstalled()
    {
       return wbShareActivity.isWBAppInstalled();
    }

    public boolean isZMAppInstalled()
    {
        return zmActivity.isZMAppInstalled();
    }
    public boolean isZMAppSupport()
    {
       return zmActivity.isZMAppSupport();
    }
    //功能初始化
    //GCloud
    public void InitGCloudActivity()
    {
        if(gcloudActivity==null)
        {
            gcloudActivity = new GCloudActivity();
            this.AddFeatureClass(gcloudActivity);
            gcloudActivity.onCreate(savedInstanceStateCache);
            gcloudActivity.onStart();
        }
    }
    /**
     * Runs the init on the UI thread. It then always tells Unity with "1", even when GCloud was
     * already set up.
     */
    public void InitGCloudActivityMainthread()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                InitGCloudActivity();
                UnityPlayer.UnitySendMessage("RootScripts", "OnGCloudInitInMainThread", "1");
            }
        });
    }

    //Gamelet
    public void InitPeldaVioActivity()
    {
        if(peldaVioActivity==null)
        {
            peldaVioActivity = new PeldaVioActivity();
            this.AddFeatureClass(peldaVioActivity);
            peldaVioActivity.onCreate(savedInstanceStateCache);
        }
    }
    public void InitPeldaVioActivityMainthread()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                InitPeldaVioActivity();
            }
        });
    }

    //OTHER
    public void OpenUrl(String url){
        try
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            Log.i("LGame", e.toString());
        }
    }

    /**
     * Returns quietly after a log unless CheckPermission gives 1. It never asks for the permission
     * itself, so RequestPermission must have been granted first.
     */
    public void addCalendarEvent(String title,String description,long startTimes,long endTimes)
    {
        int permission = CheckPermission(Manifest.permission.WRITE_CALENDAR);
        if(permission != 1)
        {
            Log.e("LGame", "Calendar permission not granted !");
            return;
        }

        try
        {
           // The account strings are set before each add, so the event is always written under
           // this app's calendar account names.
           CalendarReminderUtils.setCalendarAccountStrs(CALENDARS_NAME,CALENDARS_ACCOUNT_NAME,CALENDARS_ACCOUNT_TYPE,CALENDARS_DISPLAY_NAME);
           CalendarReminderUtils.addCalendarEvent(this,title,description,startTimes,endTimes);
        }
        catch (Exception e)
        {
           Log.e("LGame", "Calendar exception: " + e);
        }
    }

}
