package com.branoro.iot.sdk;

/**
 * Base of every push message. The subclasses hold the entity fields parsed from the push JSON;
 * the fields here describe the envelope ("type;userId;entity;crc") and are set after parsing.
 */
public class BaseMessage {
    /**
     * The four envelope fields stay null until they are set after parsing; the JSON parse of the
     * subclass fields does not fill them.
     */
    private String messageType;
    private String messageUserID;
    private String messageContent;
    private String rawMessage;

    public String getMessageType() {
        return messageType;
    }

    /**
     * The first part of the envelope, for example "appliance/status/report".
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageUserID() {
        return messageUserID;
    }

    public void setMessageUserID(String messageUserID) {
        this.messageUserID = messageUserID;
    }

    /**
     * The entity JSON text, between the user id and the crc of the push content.
     */
    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    /**
     * The whole push string as received, {"message": "..."}.
     */
    public String getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }
}
