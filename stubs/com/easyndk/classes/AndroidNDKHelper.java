/*
 * Stand-in for the Java/native bridge of the Cocos2d-x game (the native side is not held here).
 * SendMessageWithParameters is the way back to the engine: each message is recorded and printed.
 * ReceiveCppMessage plays the engine's part: it calls a method of the receiver by name with one
 * JSON payload, as the native game does.
 */
package com.easyndk.classes;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AndroidNDKHelper {

    /**
     * One message sent to the engine.
     */
    public static class Message {
        public final String method;
        public final JSONObject params;

        Message(String method, JSONObject params) {
            this.method = method;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + params;
        }
    }

    /**
     * Every message sent to the engine, in order.
     */
    public static final List<Message> sentMessages = new CopyOnWriteArrayList<>();

    private static Object receiver;

    public static void SetNDKReciever(Object newReceiver) {
        receiver = newReceiver;
    }

    public static void SendMessageWithParameters(String methodName, JSONObject params) {
        Message message = new Message(methodName, params);
        sentMessages.add(message);
        System.out.println("[engine] <- " + message);
    }

    public static void CallForceRedraw() {
        SendMessageWithParameters("CallForceRedraw", new JSONObject());
    }

    /**
     * Calls receiver.methodName(params) and returns what it returns (null for void methods).
     */
    public static Object ReceiveCppMessage(String methodName, JSONObject params) throws Exception {
        System.out.println("[engine] -> " + methodName + " " + params);
        try {
            return receiver.getClass().getMethod(methodName, JSONObject.class).invoke(receiver, params);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
