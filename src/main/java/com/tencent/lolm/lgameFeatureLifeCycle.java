/*
 * Keeps an ordered list of feature helpers and relays each activity lifecycle callback to them.
 * Each helper gets Init with this activity as it is added. Every relay calls super first and then
 * the helpers in the order they were registered. A helper added after a callback has run does not
 * get that callback again.
 */
package com.tencent.lolm;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class lgameFeatureLifeCycle extends PandoraRecord{
    /**
     * Kept in registration order, which is the order every relay below uses; duplicates are not
     * filtered.
     */
    private List<lgameFeature> featureClass = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onCreate(savedInstanceState);
        }
    }

    /**
     * Init runs right away, before any lifecycle relay reaches this helper.
     */
    protected void AddFeatureClass(lgameFeature value)
    {
        this.featureClass.add(value);
        value.Init(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onDestroy();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onRestart();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for(int i=0;i<this.featureClass.size();i++)
        {
            this.featureClass.get(i).onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

}
