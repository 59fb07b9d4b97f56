// Stand-in for the Flutter embedding (not served by any registry). Messages travel as objects; a reply of
// null means nobody handled the message. Method and event channels wrap results in envelopes:
// ["success", value] or ["error", code, message, details].
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
