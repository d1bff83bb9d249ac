package com.tencent.lolm;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LGameJavaHeapMgrTest {

    @Test
    public void customGcCatchesWhatThisPlatformLacksAndTheAppGoesOn() {
        Context context = RuntimeEnvironment.getApplication();
        LGameJavaHeapMgr.CustomJavaGc();
        assertNotNull(context.getDrawable(com.tencent.lolm.cn.R.drawable.matchas));
    }
}
