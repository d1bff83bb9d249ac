/*
 * Checks that McExportService picks an export address, from this machine or from the
 * melvatia.exportIp and melvatia.exportPort system properties, and hands it to McJniWrapper in
 * numeric form along with numbered delay requests.
 */
package com.melvatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.tencent.mna.base.jni.McJniWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class McExportServiceTest {

    /**
     * Clears the properties the second test sets, so they cannot reach a service built in another
     * test.
     */
    @After
    public void tearDown() {
        System.clearProperty("melvatia.exportIp");
        System.clearProperty("melvatia.exportPort");
    }

    @Test
    public void exportIsPreparedOnThisMachinesAddress() {
        McExportService service = new McExportService();

        assertEquals(0, service.prepareExport());

        assertNotEquals("0.0.0.0", service.getExportIp());
        assertEquals(IpConverter.convertIp(service.getExportIp()), McJniWrapper.exportIp);
        // The native side sees sequence 1, then 2 after another call, so each getExportDelay call
        // advances it by one.
        assertEquals(0, service.getExportDelay(1));
        assertEquals(1, McJniWrapper.lastDelaySeq);
        service.getExportDelay(1);
        assertEquals(2, McJniWrapper.lastDelaySeq);
    }

    @Test
    public void exportAddressFromSettingsIsConvertedForTheNativeSide() {
        System.setProperty("melvatia.exportIp", "10.200.3.4");
        System.setProperty("melvatia.exportPort", "5001");
        McExportService service = new McExportService();

        service.prepareExport();

        assertEquals("10.200.3.4", service.getExportIp());
        // The octets are packed high byte first: 10, 200, 3 and 4 become 0x0A, 0xC8, 0x03 and
        // 0x04.
        assertEquals(0x0AC80304, McJniWrapper.exportIp);
        assertEquals(5001, McJniWrapper.exportPort);
    }
}
