package com.htc.store.sdk;

/**
 * A plug-in the Unity launcher sends messages to: a message id and its JSON; the answer is JSON.
 */
public interface IMessageListener {
    String onMessageReceive(int messageId, String json);
}
