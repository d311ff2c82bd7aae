// Stand-in for the Flutter engine (not served by any registry): called members only.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values pass as Java objects (no codec). The handlers are kept by channel name, so that the Dart
 * side can send a MethodCall or listen to an event channel; what Android sends to Dart is recorded.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** Each entry: channel name, method, arguments. */
    public final List<Object[]> sentToDart = new ArrayList<>();

    /** Dart calls a method on a channel; false when no handler is registered for it. */
    public boolean send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        // Runs the handler at once on the calling thread, where Flutter dispatches on the platform
        // thread.
        handler.onMethodCall(call, result);
        return true;
    }

    /** Dart listens to an event channel; false when no stream handler is registered for it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, events);
        return true;
    }

    synchronized void record(String channel, String method, Object arguments) {
        sentToDart.add(new Object[]{channel, method, arguments});
    }
}
