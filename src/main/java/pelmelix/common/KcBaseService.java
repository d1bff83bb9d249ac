/*
 * An Android bound service that gives other processes a binder for calling handlers in this
 * process, and for registering callbacks that code in this process can later push data to. Calls
 * with service type 1 are routed to an IpcHandler looked up by id from the SessionManager. A call
 * runs either inline (sync) or on the TaskExecutor (async). onBind prepares config, logging, the
 * app context, startup tasks and message listeners before handing out the stub. The static
 * instance is set in onCreate and cleared in onDestroy, and the static push method depends on it.
 * Return codes used here are 0 for success, 1 for an unsupported service type, 2 when no service
 * instance exists and 4 when no handler is found.
 */
package pelmelix.common;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import dualsim.common.IIpcCallback;
import dualsim.common.IIpcConnect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.scheduler.ConfigLoader;
import app.scheduler.ConnectivityMonitor;
import app.scheduler.AppContext;
import app.scheduler.IpcHandler;
import app.scheduler.Logger2;
import app.scheduler.MessageRegistry;
import app.scheduler.ServiceLocator;
import app.scheduler.SessionManager;
import app.scheduler.StartupTaskRunner;
import app.scheduler.SystemMessageMonitor;
import app.scheduler.SystemMessageMonitorListener;
import app.scheduler.TaskExecutor;

public class KcBaseService extends Service {
	private static KcBaseService instance;
	/**
	 * Callbacks keyed by handler id, then by command. Every read and write happens while
	 * synchronized on this map, because the inner ArrayList has no locking of its own.
	 */
	private Map<Integer, Map<Integer, List<IIpcCallback>>> callbacks = new ConcurrentHashMap();

	IIpcConnect.Stub ipcStub = new IIpcConnect.Stub() {

		@Override
		public int ipcCallAsync(final int serviceType, final int handlerId, final int command, final Bundle data, final IIpcCallback callback) {
			// Only service type 1 is served; any other type returns 1 and does nothing.
			if (serviceType == 1) {
				final SessionManager sessionManager = ServiceLocator.get(SessionManager.class);
				final IpcHandler handler = sessionManager != null ? sessionManager.getHandler(handlerId) : null;
				if (handler != null) {
					// Returns 0 as soon as the task is queued, before the handler runs. Failures
					// in the handler or the client callback are only logged, never reported to the
					// caller.
					ServiceLocator.get(TaskExecutor.class).execute(new Runnable() {
						public void run() {
							try {
								// A fresh result bundle is filled by the handler for each call and
								// sent back through the callback, with null as the last argument.
								Bundle result = new Bundle();
								handler.handle(command, data, result);
								if (callback != null) callback.callback(handlerId, command, result, null);
							} catch (Throwable t) {
								Logger2.error();
							}
						}
					}, "ipc_c2s");
				} else {
					return 4;
				}
			} else {
				return 1;
			}
			return 0;
		}

		@Override
		public int ipcCallSync(int serviceType, int handlerId, int command, Bundle data, Bundle result) {
			if (serviceType == 1) {
				SessionManager sessionManager = ServiceLocator.get(SessionManager.class);
				IpcHandler handler = sessionManager != null ? sessionManager.getHandler(handlerId) : null;
				if (handler != null) {
					// The handler's own return code is passed through, and it fills the caller's
					// result bundle directly.
					return handler.handle(command, data, result);
				} else {
					return 4;
				}
			} else {
				return 1;
			}

		}

		@Override
		public int registerCallback(int serviceType, int handlerId, int command, IIpcCallback callback) {
			if (serviceType == 1) {
				return addCallback(handlerId, command, callback);
			} else {
				return 1;
			}

		}

		@Override
		public int unregisterCallback(int serviceType, int handlerId, int command, IIpcCallback callback) {
			if (serviceType == 1) {
				return removeCallback(handlerId, command, callback);
			} else {
				return 1;
			}
		}
	};

	/**
	 * Creates the per-handler map and the per-command list on first use. A second registration
	 * with the same binder is ignored, and the method always returns 0.
	 */
	private int addCallback(int handlerId, int command, IIpcCallback callback) {
		synchronized (callbacks) {
			Map<Integer, List<IIpcCallback>> map = callbacks.get(handlerId);
			if (map == null) {
				map = new ConcurrentHashMap<>();
				callbacks.put(handlerId, map);
			}
			List<IIpcCallback> list = map.get(command);
			if (list == null) {
				list = new ArrayList<>();
				map.put(command, list);
			}
			if (registered(list, callback) == null) list.add(callback);
		}
		return 0;
	}

	private int removeCallback(int handlerId, int command, IIpcCallback callback) {
		synchronized (callbacks) {
			Map<Integer, List<IIpcCallback>> map = callbacks.get(handlerId);
			if (map == null) return 0;
			List<IIpcCallback> list = map.get(command);
			if (list == null) return 0;
			// If the binder was never registered, registered returns null and remove(null) leaves
			// the list as it is; 0 is returned either way.
			list.remove(registered(list, callback));
		}
		return 0;
	}

	/**
	 * The registered callback with the same binder, or null. A client in another process hands in
	 * a new proxy on each call, so a callback is known by its binder.
	 */
	private static IIpcCallback registered(List<IIpcCallback> list, IIpcCallback callback) {
		for (IIpcCallback known : list) if (known.asBinder() == callback.asBinder()) return known;
		return null;
	}

	/**
	 * Calls every callback registered for handlerId and command while holding the lock, so
	 * registrations wait until the pass ends. A throwing client is logged and skipped, so the
	 * remaining clients still get called. Returns 0 even when no callback is registered.
	 */
	public static int ipcCallToRemoteCliencts(int handlerId, int command, Bundle data, Bundle result) {
		KcBaseService that = instance;
		if (that == null) return 2;
		synchronized (that.callbacks) {
			Map<Integer, List<IIpcCallback>> map = that.callbacks.get(handlerId);
			if (map != null) {
				List<IIpcCallback> list = map.get(command);
				if (list != null) {
					for (IIpcCallback callback : list) {
						try {
							callback.callback(handlerId, command, data, result);
						} catch (Throwable t) {
							Logger2.error();
						}
					}
				}
			}
		}
		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger2.info("KcBaseService", "onBind");
		try {
			// With no intent, or no extra present, the permission flag defaults to true and
			// logging to false.
			boolean intentHasPermission = intent != null ? intent.getBooleanExtra("hasPermmision", true) : true;
			boolean intentLogEnable = intent != null ? intent.getBooleanExtra("logEnable", false) : false;
			if (intent != null) {
				ConfigLoader.setSecondaryConfig(null);
				ConfigLoader.setPrimaryConfig(null);
			}
			Logger2.setEnabled(intentLogEnable);

			AppContext.init(getApplicationContext(), intentHasPermission);
			AppContext.setEnabled(true);

			StartupTaskRunner.getInstance().run();

			// Has its own try block, so a connectivity failure does not stop the system message
			// listener from being registered below. Receiver broadcasts are delivered on the
			// TaskExecutor looper through monitor.handler.
			ConnectivityMonitor monitor = ConnectivityMonitor.getInstance();
			try {
				monitor.handler = new Handler(ServiceLocator.get(TaskExecutor.class).getLooper());
				IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				AppContext.getContext().registerReceiver(monitor.receiver, filter, null, monitor.handler);
				List<Integer> messages = new ArrayList<>();
				messages.add(Integer.valueOf(6047));
				ServiceLocator.get(MessageRegistry.class).register(messages, monitor.listener);
			} catch (Throwable t) {
				// connectivity monitoring failures are ignored
			}

			SystemMessageMonitor systemMessageMonitor = SystemMessageMonitor.getInstance();
			List<Integer> messages = new ArrayList<>();
			messages.add(Integer.valueOf(6276));
			messages.add(Integer.valueOf(6280));
			ServiceLocator.get(MessageRegistry.class).register(messages, new SystemMessageMonitorListener(systemMessageMonitor));


		} catch (Throwable t) {
			// The failure is printed and the stub is still returned, so a client can bind even
			// after partial setup.
			t.printStackTrace();
		}
		return ipcStub;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service on its own if it is killed after a start
		// request.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		Logger2.info("KcBaseService", "onStart");
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		Logger2.info("KcBaseService", "onDestroy");
		super.onDestroy();
		instance = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger2.info("KcBaseService", "onUnbind");
		return super.onUnbind(intent);
	}
}
