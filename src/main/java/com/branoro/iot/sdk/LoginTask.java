/*
 * Logs a user in off the main thread with two requests: a login id for the account, then the login
 * itself. It stores the session id, user id and an encoded data key in AppConfig. A login-success
 * event is then dispatched synchronously, and a listener error undoes the login. doLogin returns
 * null or an error message. onPostExecute turns that into a timing event and onComplete, or an
 * error event and onError.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.branoro.iot.sdk.openapi.common.MSmartCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginTask extends AsyncTask {

	final UserManagerImpl owner;
	final String account;
	final String password;
	final Bundle extras;
	final MSmartCallback callback;

	/**
	 * Holds the start time during doLogin and becomes the duration only when the whole login
	 * succeeds, the only case where it is reported. Example: a start of 1000 and a finish of 1350
	 * give 350.
	 */
	private long elapsedMillis = 0;

	LoginTask(UserManagerImpl owner, String account, String password, Bundle extras, MSmartCallback callback) {
		this.owner = owner;
		this.account = account;
		this.password = password;
		this.extras = extras;
		this.callback = callback;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return doLogin();
	}

	@Override
	protected final void onPostExecute(Object result) {
		MSmartErrorMessage errorMessage = (MSmartErrorMessage) result;

		if (errorMessage == null) {

			ErrorEventFactory.getInstance();
			LoginSuccessEvent event = ErrorEventFactory.createLoginSuccess(account, elapsedMillis);
			BackgroundTaskManager.getInstance().submit(event);

			callback.onComplete();
		} else {

			ErrorEventFactory.getInstance();
			ErrorInfo errorInfo = ErrorEventFactory.createError(errorMessage);
			BackgroundTaskManager.getInstance().submit(errorInfo);

			callback.onError(errorMessage);
		}

	}

	/* Try to Login */
	private MSmartErrorMessage doLogin() {

		elapsedMillis = System.currentTimeMillis();

		// Login state is cleared before any request, so every failure path leaves the app logged
		// out.
		AppConfig.getInstance().loggedIn = false;
		AppConfig.getInstance().userId = null;

		AppConfig.getInstance().sessionId = null;

		ApiResponse apiResponse = owner.userApi.getLoginId(account).execute(null);
		// Without a login id the login request is never sent, and the id response is mapped to the
		// returned error.
		if (apiResponse.getResponse().isSuccess()) {

			// 获取登录ID
			String loginId = ((LoginIdResult) apiResponse.getResponse().data).loginId;
			// 发起登录
			Response response = owner.userApi.login(account, password, loginId, extras).execute(null).getResponse();
			if (response.isSuccess()) {
				AppConfig.getInstance().sessionId = ((LoginResult) response.data).sessionId;
				AppConfig.getInstance().userId = ((LoginResult) response.data).userId;
				/* Encode the access token */
				String encodedToken = CryptoUtils.encodeToken(((LoginResult) response.data).accessToken,
						AppConfig.getInstance().secretKey);
				// The access token is kept only in this encoded form, made with AppConfig's
				// secretKey.
				AppConfig.getInstance().dataKey = encodedToken;

				/* Login success flag */
				AppConfig.getInstance().loggedIn = true;

				Bundle loginSuccessExtras = new Bundle();
				loginSuccessExtras.putString("userAccount", account);
				loginSuccessExtras.putString("userID", ((LoginResult) response.data).userId);
				MSmartEvent loginSuccessEvent = new MSmartEvent(4097, "Login success", loginSuccessExtras);

				/* Dispatch event should run in current thread */
				MSmartErrorMessage errorMessage = EventDispatcher.getInstance().dispatch(loginSuccessEvent);
				// dispatch runs listeners on this background thread and returns their error. A
				// non-zero code rolls back loggedIn, userId and sessionId and fails the login. A
				// null result or code 0 counts as success.
				if (errorMessage != null && errorMessage.getErrorCode() != 0) {
					Logger.error("SLK initialization failure: " + errorMessage.toString());

					AppConfig.getInstance().loggedIn = false;
					AppConfig.getInstance().userId = null;
					AppConfig.getInstance().sessionId = null;

					return errorMessage;
				}

				Logger.info("SLK initialization success");
				elapsedMillis = System.currentTimeMillis() - elapsedMillis;
			} else {
				/* Login failed */
				Logger.error("Login failed: " + response.toString());
				// The server response is mapped to an SDK error; for code 3101 its JSON result
				// object is also copied into the error's extras.
				MSmartErrorMessage errorMessage = ErrorMapper.map(response);
				// 错误码3101时将返回的result字段放入错误附加信息
				if (response.code == 3101 && response.body != null && response.body.contains("result")) {
					try {
						JSONObject jsonObject = new JSONObject(response.body);
						if (jsonObject.has("result")) {
							JSONObject resultJson = jsonObject.getJSONObject("result");
							if (resultJson != null) {
								// Each value is stored as text. Example: a body of
								// {"result":{"count":3}} gives the extra count = "3".
								Map map = ByteUtils.jsonToMap(resultJson);
								if (map.size() > 0) {
									Bundle extra = new Bundle();
									Set<String> keys = map.keySet();
									for (String key : keys) {
										extra.putString(key, map.get(key) + "");
										errorMessage.setExtras(extra);
									}
								}
							}
						}
					} catch (JSONException jex) {
						// A malformed body only loses the extras; the mapped error is still
						// returned.
						jex.printStackTrace();
					}
				}

				return errorMessage;
			}
		} else {
			/* Failed to request login id */
			Logger.error("Request login id failed: " + apiResponse.getResponse().toString());
			return ErrorMapper.map(apiResponse.getResponse());
		}
		// Reached only on full success, including a listener result that is null or has code 0.
		return null;
	}

}
