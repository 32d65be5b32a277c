/*
 * Turns push text into typed messages for subclasses. handleEvent accepts one event code,
 * validateEvent may veto it, and onMessage passes the raw text to PushMessageTask on a cached
 * thread pool. The task checks the text's fields, drops pushes for another user, looks up the
 * class registered for the type, parses the JSON entity and passes the result to dispatch.
 * Subclasses provide the mapping in registerResolvers and the routing in dispatch.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;
import com.branoro.iot.sdk.openapi.event.MSmartEvent;

/**
 * <strong>推送消息分发器</strong> <br>
 * 对推送分发进行统一调度
 */
public abstract class PushMessageDispatcher implements MessageListener, EventHandler {

    /**
     * Maps a message type to the class its entity is parsed into; a type with no entry is logged
     * and dropped.
     */
    protected final Map<String, Class<? extends BaseMessage>> resolvers;

    protected static String getUserId() {
        return AppConfig.getInstance().userId;
    }

    /**
     * registerResolvers runs inside this constructor, before any subclass field initializer or
     * constructor body, so an override may fill resolvers but cannot rely on its own class's
     * fields.
     */
    public PushMessageDispatcher() {
        resolvers = new ConcurrentHashMap<>();

        // 初始化消息解析器列表
        registerResolvers();
    }

    /**
     * 注册消息解析器列表
     */
    protected abstract void registerResolvers();

    /**
     * 推送消息分发
     * @param message 返回推送消息
     * @return true：推送消息分发成功
     */
    protected abstract boolean dispatch(BaseMessage message);

    /**
     * Returns null when the event may be handled, otherwise the error to answer with.
     */
    public abstract MSmartErrorMessage validateEvent(MSmartEvent event);

    /**
     * Handles the push carrier event 16387: its message is parsed and dispatched on a background
     * thread. Other events are not handled here and yield null.
     */
    @Override
    public MSmartErrorMessage handleEvent(MSmartEvent event) {
        if (event.eventCode != 16387) {
            return null;
        }
        MSmartErrorMessage error = validateEvent(event);
        if (error == null) {
            onMessage(event.getEventMessage());
        }
        return error;
    }

    @Override
    public void onMessage(String rawPush) {
        // Parsing happens off the caller's thread, so dispatch is called on a pool thread.
        ThreadPools.getCachedThreadExecutor().execute(new PushMessageTask(rawPush));
    }

    /**
     * <strong>推送消息处理任务</strong> <br>
     * 解析推送消息并进行分发
     */
    public final class PushMessageTask implements Runnable {

        private final String message;

        public PushMessageTask(String message) {
            this.message = message;
        }

        @Override
        public final void run() {
            try {
                // 打印推送消息
                Logger.i("Handle push message: " + message);

                // 解析消息内容
                JSONObject msgJson = new JSONObject(message);
                if (!msgJson.has("message")) {
                    Logger.d("MSmartEventHandler","Push message key missing: " + message);
                    return;
                }

                // 提取推送消息内容字段
                String content = msgJson.getString("message");
                if (TextUtils.isEmpty(content)) {
                    Logger.e("MSmartEventHandler","Push message content null: " + message);
                    return;
                }

                // At least four fields are required: type, user id, entity and the trailing crc.
                String[] params = content.split(";");
                if (params.length < 4) {
                    Logger.e("MSmartEventHandler","Push message params missing: " + message);
                    return;
                }

                // 提取实体内容,格式：[type;userId;...;crc]
                String type = params[0];
                String userId = params[1];

                // 获取用户ID
                String currentUserId = PushMessageDispatcher.getUserId();
                // A push addressed to another user id is dropped before its entity is parsed.
                if (!currentUserId.equals(userId)) {
                    Logger.d("MSmartEventHandler","Push message user ID is illegal!");
                    return;
                }

                // 提取实体信息
                String crc = params[params.length - 1];
                // The entity is cut out by position rather than taken from params[2], so it may
                // itself contain ';'. For A;u7;{"x":1};9F the start is 1+2+2=5 and the end
                // 15-2-1=12, giving {"x":1}.
                String entity = content.substring(type.length() + userId.length() + 2, content.length() - crc.length() - 1);
                
                // 查找映射关系
                Class<? extends BaseMessage> resolverType = resolvers.get(type);
                if (resolverType == null) {
                    Logger.e("MSmartEventHandler","Push message mContext has no resolver: " + message);
                    return;
                }

                // 构造消息对象
                JSONObject body = new JSONObject(entity);
                BaseMessage parsedMessage = JsonParser.parseJson(body, resolverType, null);
                if (parsedMessage == null) {
                    Logger.e("MSmartEventHandler","Push message parse failed");
                    return;
                }

                // The parsed object also keeps the type, user id, entity and raw push for the
                // subclass.
                parsedMessage.setMessageType(type);
                parsedMessage.setMessageUserID(userId);
                parsedMessage.setMessageContent(entity);
                parsedMessage.setRawMessage(message);

                // 分发推送消息
                dispatch(parsedMessage);
            } catch (Exception e) {
                // Any exception, such as malformed JSON, is logged and the push is dropped.
                e.printStackTrace();
                Logger.d("MSmartEventHandler","Handle push message exception: " + message + " " + e.getMessage());
            }
        }
    }
}
