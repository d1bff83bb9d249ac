/*
 * The shared resolver passes received messages on to TimMessageDispatcher consumers of its
 * MESSAGE_TYPE only while set to background, adding the uid set on it.
 */
package top.calsanex.tencent_im_plugin.util;

import static org.junit.Assert.assertEquals;

import com.tencent.imsdk.v2.V2TIMMessage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.calsanex.tencent_im_plugin.dispatch.TimMessageDispatcher;

public class BackgroundProcessPushResolverTest {
    @Test
    public void newMessagesArePassedOnOnlyWhileInBackground() {
        List<Map<String, Object>> pushed = new ArrayList<>();
        TimMessageDispatcher.getInstance().regConsumer(BackgroundProcessPushResolver.MESSAGE_TYPE, pushed::add);
        BackgroundProcessPushResolver resolver = BackgroundProcessPushResolver.getInstance();
        resolver.setUid("42");

        resolver.setBackground(false);
        // In foreground m1 is dropped, not held back for later, since only m2 ever reaches the
        // list.
        resolver.onRecvNewMessage(new V2TIMMessage("m1", "u7", "hi", 100L));
        resolver.setBackground(true);
        resolver.onRecvNewMessage(new V2TIMMessage("m2", "u7", "there", 101L));

        // The map carries the uid plus the message's id, sender, text and timestamp, the timestamp
        // as a long.
        assertEquals(List.of(Map.of("uid", "42", "msgID", "m2", "sender", "u7", "text", "there", "timestamp", 101L)), pushed);
    }
}
