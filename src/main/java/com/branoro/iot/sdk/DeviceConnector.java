/*
 * Connects to a device through its access point, and separately finds devices on the phone's
 * current Wi-Fi SSID. connect builds a chain of ChainedTask steps (scan, socket connect,
 * secret-code check, callback). Each step holds the next one in its parent field, and all share
 * one ConnectSession. ConnectTask stores the channel there, and later steps read it. The chain
 * runs on a dedicated work thread. propagateError walks an error to the last step, whose onError
 * cancels the chain. Once connected, the connector listens on the channel and turns a disconnect
 * into an MSmartEvent.
 */
package com.branoro.iot.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.common.MSmartKeyDefine;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;
import com.branoro.iot.sdk.openapi.event.MSmartEventCode;

/**
 * 设备连接管理类
 */

public final class DeviceConnector implements DeviceChannel.ConnectionListener, BaseListener, MSmartKeyDefine {

	/**
	 * Written by connect under its lock but read by onDisconnected without it, hence volatile.
	 */
	public volatile ConnectSession currentSession;

	/**
	 * Runs the connect chain and the Runnables its steps post, on the ApConnectThread started in
	 * the constructor.
	 */
	Handler workHandler;

	/**
	 * Main-thread handler where the callback step delivers the caller's onComplete and onError.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Head of the chain built by connect; cancelling it cascades to every later step, which is how
	 * onDisconnected stops a connect in progress.
	 */
	ChainedTask<ConnectSession> currentTask;

	/**
	 * Built on the shared thread-pool executor; the secret-code step sends its request through it.
	 */
	public final TransportHelper connectionManager;

	public DeviceConnector() {
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive.
		HandlerThread workThread = new HandlerThread("ApConnectThread");
		workThread.start();
		workHandler = new Handler(workThread.getLooper());

		connectionManager = new TransportHelper(ThreadPools.getExecutor());
	}

	/**
	 * 建立设备连接通道
	 * 
	 * <p>
	 * 建立连接过程
	 * <ol>
	 * <li>尝试扫描设备
	 * <li>发送设备密码验证
	 * <li>返回连接正常建立通知
	 * </ol>
	 * 
	 * <h3>注意:</h3> 本函数必须为异步API接口,即完成功时回调{@link MSmartCallback#onComplete},
	 * SDK在适当线程中执行这个回调
	 *
	 * @param code
	 *            设备连接密码
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 */
	public synchronized final void connect(String code, MSmartCallback callback) {

		// Each call replaces the session, so onDisconnected only ever sees the latest attempt.
		this.currentSession = new ConnectSession();
		// The chain is built from its end backwards because each step takes its successor as the
		// parent argument; the scan step, built last, becomes currentTask and is posted to the
		// work thread.
		this.currentSession.secretKey = code;

		/*
		 * SCAN TASK -> CONNECT TASK -> SECRET CODE VERIFY TASK -> CALLBACK TASK
		 */

		// Callback task
		ConnectCallbackTask callbackTask = new ConnectCallbackTask(this, currentSession, callback);

		// Secret code verify task
		SecretCodeVerifier verifyTask = new SecretCodeVerifier(callbackTask, currentSession);

		// Connect task
		ConnectTask connectTask = new ConnectTask(verifyTask, currentSession);

		// Device scan task
		this.currentTask = new ConnectTimeoutTask(connectTask, currentSession);

		/* Finally submit */
		workHandler.post(this.currentTask);

	}

	/**
	 * 查找与当前连接的无线网络SSID相同的设备,完成时回调设备信息
	 * 
	 * @param callback
	 *            完成/错误回调接口
	 * 
	 */
	public synchronized final void findDevices(MSmartDataCallback<Bundle> callback) {

		// Unlike connect, this scan runs on the shared thread pool and is not kept in currentTask,
		// so onDisconnected cannot cancel it.
		DeviceFinder deviceScanner = new DeviceFinder(new FindDevicesSsidMatcher(this), 10000);
		deviceScanner.callback = new DeviceInfoBundleCallback(this, callback);

		ThreadPools.getExecutor().execute(deviceScanner);

	}

	@Override
	public final void onDisconnected(DeviceChannel channel) {

		// Cancel last task
		ChainedTask<ConnectSession> task = this.currentTask;
		// currentTask is read once into a local, so the field being reset to null cannot slip in
		// between the check and the cancel.
		if (task != null) {
			task.cancel();
		}

		if (this.currentSession != null) {
			ConnectSession session = this.currentSession;

			Bundle args = new Bundle();
			// session.device must already hold the scanned device that the chain connected to.
			args.putString("deviceID", session.device.deviceID);
			args.putString("deviceSN", session.device.deviceSN);

			MSmartEvent disconnectEvent = new MSmartEvent(MSmartEventCode.EVENT_CODE_AP_DIRECT_DEVICE_DISCONNECTED, "Disconnected", args);
			EventDispatcher.getInstance().dispatch(disconnectEvent);
		}
	}

	/**
	 * Connect success and failure are handled by ConnectTask's own listener; the connector only
	 * reacts to disconnects.
	 */
	@Override
	public final void onConnected(DeviceChannel channel) {
	}

	@Override
	public final void onConnectFailed(DeviceChannel channel, int errorCode) {
	}

	/**
	 * Third step: sends the stored secret code over the open channel and leaves the outcome to
	 * VerifySecretCallback.
	 */
	final class SecretCodeVerifier extends ChainedTask<ConnectSession> {

		SecretCodeVerifier(ChainedTask parent, ConnectSession session) {
			super(parent, session);
		}

		@Override
		public final void run() {

			// A chain cancelled by a disconnect or an error stops here without sending anything.
			if (cancelled) {
				return;
			}

			Logger.info("Start verify secret code");

			// Check channel
			if (session.channel == null || !session.channel.isConnected()) {

				Logger.warn("Device channel disconnected!");

				// The channel can drop between ConnectTask and this step; the failure goes to the
				// work thread as an ErrorRunnable instead of being raised inline.
				MSmartErrorMessage errorMessage = new MSmartErrorMessage(MSmartErrorCode.CODE_VERIFY_SECRET_FAILED, MSmartErrorCode.CODE_VERIFY_SECRET_DEVICE_DISCONNECT,
						"Device disconnect!", null);
				workHandler.post(new ErrorRunnable(this, errorMessage));

				return;
			}

			// Run task
			StringPayload payload = new StringPayload(session.secretKey);

			// The packet carries the channel's token, the two short codes as given, a fresh id
			// from Packet.nextId and the encoded secret string.
			TransportPacket request = new TransportPacket(session.channel.token, (short) 0x75, (short) 0x8075,
					Packet.nextId(), payload.encode());

			// Sent asynchronously, so run returns at once; the reply is parsed as a
			// SecondByteResult and handed to VerifySecretCallback with this step.
			connectionManager.executeAsync(session.channel, request,
					new ClassResult<>(SecondByteResult.class), new VerifySecretCallback(this));
		}
	}

	/**
	 * Second step: opens a channel to the scanned device's IP and port, and listens on it only
	 * until the first connect outcome.
	 */
	final class ConnectTask extends ChainedTask<ConnectSession> implements DeviceChannel.ConnectionListener {

		ConnectTask(ChainedTask parent, ConnectSession session) {
			super(parent, session);
		}

		@Override
		public final void run() {
			Logger.info("Connect device");

			DeviceChannel connectChannel = new DeviceChannel(session.device.deviceSN, session.device.deviceID);
			connectChannel.addConnectionListener(this);
			// Keep-alive stays off during setup; ConnectCallbackTask turns it on only after the
			// code is verified.
			connectChannel.setKeepAlive(false);
			connectChannel.connect(session.device.deviceIP, session.device.devicePort);
		}

		@Override
		public final void onConnected(DeviceChannel channel) {
			Logger.info("Connect success");
			// The step unregisters itself on every outcome, so it reacts to one event only.
			channel.removeConnectionListener(this);

			// Stored before posting, so the verifier and the callback step find the open channel
			// in the shared session.
			session.channel = channel;

			workHandler.post(new CompleteNotifyRunnable(this));

		}

		@Override
		public final void onDisconnected(DeviceChannel channel) {
			Logger.info("Disconnect");
			channel.removeConnectionListener(this);
		}

		@Override
		public final void onConnectFailed(DeviceChannel channel, int errorCode) {
			Logger.info("Connect failed");
			channel.removeConnectionListener(this);

			// No channel is stored on failure; the outcome goes to the work thread through
			// ConnectFailedRunnable.
			workHandler.post(new ConnectFailedRunnable(this));
		}
	}

	/**
	 * First step of the chain: a device scan filtered by WifiSsidMatcher, whose outcome goes to
	 * PostingDataCallback together with this step.
	 */
	final class ConnectTimeoutTask extends ChainedTask<ConnectSession> {

		ConnectTimeoutTask(ChainedTask parent, ConnectSession session) {
			super(parent, session);
		}

		@Override
		public final void run() {

			DeviceFinder scanner = new DeviceFinder(new WifiSsidMatcher(this), 10000);
			scanner.callback = new PostingDataCallback(this);

			// Called directly, so the scan runs on the work thread executing this step, not on the
			// thread pool.
			scanner.run();
		}
	}

	/**
	 * State shared by every step of one connect: the chosen device, the open channel and the
	 * secret code.
	 */
	public final class ConnectSession {
		public DeviceScanResult device;
		public DeviceChannel channel;
		String secretKey;

		/**
		 * Only DeviceConnector can create sessions, one per connect call.
		 */
		private ConnectSession() {
		}
	}

	/**
	 * One step of a singly linked chain; parent holds the step that runs after this one, and the
	 * last step has a null parent.
	 */
	abstract class ChainedTask<T> implements Runnable {

		/**
		 * Volatile so that a cancel from another thread is seen by a step about to run.
		 */
		volatile boolean cancelled;
		/** The connector running this chain; callbacks post to its work handler. */
		final DeviceConnector owner = DeviceConnector.this;
		private ChainedTask parent;
		T session;

		ChainedTask(ChainedTask parent, T session) {
			this.parent = parent;
			this.session = session;
		}

		/**
		 * Called on the last task of the chain when an error is propagated
		 */
		void onError(MSmartErrorMessage error) {
		}

		/**
		 * Walks forward to the last step and calls its onError; a cancelled step on the way drops
		 * the error. Because cancel also clears parent, the cancelled check must come first, or a
		 * cancelled step would look like the end and receive the error. Example: in scan ->
		 * connect -> verify -> callback, an error raised in connect reaches
		 * ConnectCallbackTask.onError.
		 */
		final void propagateError(MSmartErrorMessage error) {
			ChainedTask task = this;

			while (!task.cancelled) {
				ChainedTask parent = task.parent;
				if (parent == null) {
					task.onError(error);
					return;
				}

				task = parent;
			}

		}

		/**
		 * Runs the next step synchronously on the current thread, and is skipped once this step is
		 * cancelled.
		 */
		final void runParent() {
			if (this.parent != null && !cancelled) {
				this.parent.run();
			}
		}

		/**
		 * Cancels this step and every later one, unlinking each so the chain cannot resume;
		 * cancelling the head stops the whole connect.
		 */
		final void cancel() {
			if (parent != null) {
				parent.cancel();
			}

			cancelled = true;
			parent = null;
		}
	}

}
