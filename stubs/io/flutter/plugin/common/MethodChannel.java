// Stand-in for the Flutter engine (not served by any registry): called members only.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Recorded for the Dart side; the stand-in has no Dart code to answer it. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // The callback is never invoked; Flutter calls its notImplemented when Dart has no
        // handler.
        messenger.record(name, method, arguments);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
