package com.tencent.lolm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LGameJavaHeapMgrTest {

    private static Map<?, ?> jarCache(String name) throws Exception {
        // setAccessible on this JDK-internal static field succeeds only where the module system
        // lets the test reach that package.
        Field f = Class.forName("sun.net.www.protocol.jar.JarFileFactory").getDeclaredField(name);
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }

    @Test
    public void customGcEmptiesTheJarCachesAndResourcesStillLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a resource read from a jar keeps its jar file open in the cache
        try (InputStream in = Test.class.getResource("Test.class").openStream()) {
            assertTrue(in.read() >= 0);
        }
        // This check gives the later emptiness check its meaning: the cache must hold an entry
        // before the clear.
        assertFalse(jarCache("fileCache").isEmpty());
        LGameJavaHeapMgr.CustomJavaGc();
        assertTrue(jarCache("fileCache").isEmpty());
        assertTrue(jarCache("urlCache").isEmpty());
        // A drawable loads after the caches are emptied, so resource reads keep working.
        assertNotNull(context.getDrawable(com.tencent.lolm.cn.R.drawable.matchas));
    }
}
