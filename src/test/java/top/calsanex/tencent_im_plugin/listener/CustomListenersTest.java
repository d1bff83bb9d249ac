/*
 * The listeners turn SDK and group callbacks into maps and hand them to TimMessageDispatcher's
 * shared instance. The dispatcher passes each map to the consumers registered for that listener's
 * MESSAGE_TYPE.
 */
package top.calsanex.tencent_im_plugin.listener;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.calsanex.tencent_im_plugin.dispatch.TimMessageDispatcher;

public class CustomListenersTest {
    @Test
    public void sdkAndGroupEventsReachTheConsumersOfTheirType() {
        List<Map<String, Object>> sdk = new ArrayList<>();
        List<Map<String, Object>> group = new ArrayList<>();
        // The method reference is kept in a variable because each evaluation of sdk::add makes a
        // new object, and removeConsumer needs this same one.
        TimMessageDispatcher.TimMessageConsumer sdkConsumer = sdk::add;
        TimMessageDispatcher.getInstance().regConsumer(CustomSDKListener.MESSAGE_TYPE, sdkConsumer);
        // Registering the same consumer again still delivers each event once, as the single entry
        // checked below shows.
        TimMessageDispatcher.getInstance().regConsumer(CustomSDKListener.MESSAGE_TYPE, sdkConsumer);
        TimMessageDispatcher.getInstance().regConsumer(CustomGroupListener.MESSAGE_TYPE, group::add);

        new CustomSDKListener().onConnectFailed(6014, "sig expired");
        new CustomGroupListener().onMemberEnter("g1", List.of("u1", "u2"));

        assertEquals(List.of(Map.of("type", "onConnectFailed", "code", 6014, "desc", "sig expired")), sdk);
        assertEquals(List.of(Map.of("type", "onMemberEnter", "groupID", "g1", "userIDs", List.of("u1", "u2"))), group);

        TimMessageDispatcher.getInstance().removeConsumer(CustomSDKListener.MESSAGE_TYPE, sdkConsumer);
        new CustomSDKListener().onKickedOffline();
        // Once removed, the consumer misses onKickedOffline, so the list keeps its one entry.
        assertEquals(1, sdk.size());
    }
}
