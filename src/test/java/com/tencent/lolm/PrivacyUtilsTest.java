/*
 * Checks PrivacyUtils.getString against Settings.Secure values written through Robolectric's
 * content resolver. The ANDROID_ID value from the first read is kept, while any other key is read
 * fresh on every call.
 */
package com.tencent.lolm;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyUtilsTest {

    @Test
    public void androidIdIsReadOnceOtherKeysEveryTime() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "first-id");
        Settings.Secure.putString(cr, "other_key", "a");
        assertEquals("first-id", PrivacyUtils.getString(cr, Settings.Secure.ANDROID_ID));
        assertEquals("a", PrivacyUtils.getString(cr, "other_key"));

        // Both values change here, but only other_key's new value appears, which shows that
        // ANDROID_ID comes from what the first call saw.
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "second-id");
        Settings.Secure.putString(cr, "other_key", "b");
        assertEquals("first-id", PrivacyUtils.getString(cr, Settings.Secure.ANDROID_ID));
        assertEquals("b", PrivacyUtils.getString(cr, "other_key"));
    }
}
