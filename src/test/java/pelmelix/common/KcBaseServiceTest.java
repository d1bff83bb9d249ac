/*
 * Drives KcBaseService's IPC interface in-process. service() builds and creates the service with
 * logEnable set, and bind() wraps onBind's binder as an IIpcConnect. Handlers are looked up by id
 * in the SessionManager that ServiceLocator shares, and each call is routed by service type,
 * handler id and command. A routed call returns the handler's own code, an unknown handler gives
 * 4, and any service type other than 1 gives 1. Broadcasting after the service is destroyed gives
 * 2.
 */
package pelmelix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.scheduler.ConnectivityMonitor;
import app.scheduler.ServiceLocator;
import app.scheduler.SessionManager;
import dualsim.common.IIpcCallback;
import dualsim.common.IIpcConnect;

@RunWith(RobolectricTestRunner.class)
public class KcBaseServiceTest {
    private static final int HANDLER_ID = 7;

    private IIpcConnect bind(ServiceController<KcBaseService> controller) {
        // For a binder living in this process, asInterface returns the local stub itself, so calls
        // go straight to the service without parcelling.
        return IIpcConnect.Stub.asInterface(controller.get().onBind(controller.getIntent()));
    }

    private ServiceController<KcBaseService> service() {
        Context context = RuntimeEnvironment.getApplication();
        // The logEnable extra rides on the intent that onBind later receives.
        Intent intent = new Intent(context, KcBaseService.class).putExtra("logEnable", true);
        // create() runs only onCreate; binding is done by hand in bind().
        return Robolectric.buildService(KcBaseService.class, intent).create();
    }

    @Test
    public void callsReachTheHandlerOfTheirId() throws Exception {
        // The handler writes sum = a + command and returns 0 for command 5, 9 otherwise: with a =
        // 3, command 5 gives 0 and sum 8, command 6 gives 9.
        ServiceLocator.get(SessionManager.class).addHandler(HANDLER_ID, (command, data, result) -> {
            result.putInt("sum", data.getInt("a") + command);
            return command == 5 ? 0 : 9;
        });
        IIpcConnect connect = bind(service());
        // binding boots the SDK: its connectivity receiver is registered
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver == ConnectivityMonitor.getInstance().receiver));
        Bundle data = new Bundle();
        data.putInt("a", 3);

        Bundle result = new Bundle();
        assertEquals(0, connect.ipcCallSync(1, HANDLER_ID, 5, data, result));
        assertEquals(8, result.getInt("sum"));
        assertEquals(9, connect.ipcCallSync(1, HANDLER_ID, 6, data, new Bundle()));

        CountDownLatch answered = new CountDownLatch(1);
        Bundle[] asyncResult = new Bundle[1];
        // The async call returns 0 at once; the callback later gets, as its third argument, the
        // bundle holding the handler's sum, 3 + 10 = 13.
        assertEquals(0, connect.ipcCallAsync(1, HANDLER_ID, 10, data, new IIpcCallback.Stub() {
            @Override
            public void callback(int handlerId, int command, Bundle d, Bundle r) {
                asyncResult[0] = d;
                answered.countDown();
            }
        }));
        // The latch allows up to 5 s, because the answer need not arrive before ipcCallAsync
        // returns.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertEquals(13, asyncResult[0].getInt("sum"));

        // unknown handler, then a service type other than 1
        assertEquals(4, connect.ipcCallSync(1, 99, 5, data, new Bundle()));
        // Routing is checked before the callback is used, so a null callback still gets the error
        // code back.
        assertEquals(4, connect.ipcCallAsync(1, 99, 5, data, null));
        assertEquals(1, connect.ipcCallSync(2, HANDLER_ID, 5, data, new Bundle()));
        assertEquals(1, connect.ipcCallAsync(2, HANDLER_ID, 5, data, null));
    }

    @Test
    public void broadcastsReachRegisteredCallbacksOnce() {
        ServiceController<KcBaseService> controller = service();
        IIpcConnect connect = bind(controller);
        List<Integer> heard = new ArrayList<>();
        IIpcCallback callback = heardBy(heard);

        // Registering the same callback twice succeeds both times, yet each broadcast is heard
        // only once.
        assertEquals(0, connect.registerCallback(1, HANDLER_ID, 3, callback));
        assertEquals(0, connect.registerCallback(1, HANDLER_ID, 3, callback));
        // Type 2 is refused with 1, so the broadcast of command 4 reaches no one.
        assertEquals(1, connect.registerCallback(2, HANDLER_ID, 4, callback));
        // A broadcast goes to callbacks registered for that handler id and command, and returns 0
        // here.
        assertEquals(0, KcBaseService.ipcCallToRemoteCliencts(HANDLER_ID, 3, new Bundle(), new Bundle()));
        KcBaseService.ipcCallToRemoteCliencts(HANDLER_ID, 4, new Bundle(), new Bundle());
        assertEquals(List.of(3), heard);

        // After unregistering, command 3 is no longer heard.
        assertEquals(0, connect.unregisterCallback(1, HANDLER_ID, 3, callback));
        KcBaseService.ipcCallToRemoteCliencts(HANDLER_ID, 3, new Bundle(), new Bundle());
        assertEquals(List.of(3), heard);

        // Once the service is destroyed, a broadcast returns 2 instead of 0.
        controller.destroy();
        assertEquals(2, KcBaseService.ipcCallToRemoteCliencts(HANDLER_ID, 3, new Bundle(), new Bundle()));
    }

    @Test
    public void aClientInAnotherProcessIsKnownByItsBinder() {
        IIpcConnect connect = bind(service());
        List<Integer> heard = new ArrayList<>();
        IIpcCallback client = heardBy(heard);

        // each call of a remote client hands the service a new proxy of the client's binder
        assertEquals(0, connect.registerCallback(1, HANDLER_ID, 3, new IIpcCallback.Stub.Proxy(client.asBinder())));
        // A second proxy of the same binder adds no second listener, so registration matches
        // clients by binder rather than by proxy object.
        assertEquals(0, connect.registerCallback(1, HANDLER_ID, 3, new IIpcCallback.Stub.Proxy(client.asBinder())));
        KcBaseService.ipcCallToRemoteCliencts(HANDLER_ID, 3, new Bundle(), new Bundle());
        assertEquals(List.of(3), heard);

        // A third, new proxy still finds and removes the client.
        assertEquals(0, connect.unregisterCallback(1, HANDLER_ID, 3, new IIpcCallback.Stub.Proxy(client.asBinder())));
        KcBaseService.ipcCallToRemoteCliencts(HANDLER_ID, 3, new Bundle(), new Bundle());
        assertEquals(List.of(3), heard);
    }

    /**
     * Records each command a broadcast delivers, in arrival order.
     */
    private static IIpcCallback heardBy(List<Integer> heard) {
        return new IIpcCallback.Stub() {
            @Override
            public void callback(int handlerId, int command, Bundle data, Bundle result) {
                heard.add(command);
            }
        };
    }
}
