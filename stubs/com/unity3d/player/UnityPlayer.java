/*
 * Stand-in for Unity's player (the Unity engine is not rebuilt here): UnitySendMessage, the only
 * member the plug-ins call, records each message and prints it, so a run or a test can see what the
 * plug-ins answer the launcher's scripts.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** A message sent to a game object's method. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String argument;

        Message(String gameObject, String method, String argument) {
            this.gameObject = gameObject;
            this.method = method;
            this.argument = argument;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + argument + ")";
        }
    }

    private static final List<Message> sMessages = Collections.synchronizedList(new ArrayList<Message>());

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Message message = new Message(gameObject, method, argument);
        sMessages.add(message);
        System.out.println("UnitySendMessage " + message);
    }

    /** The messages sent so far, oldest first. */
    public static List<Message> getMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    public static void clearMessages() {
        sMessages.clear();
    }
}
