/*
 * Answers Flutter method-channel calls: the method "check" is answered with the provider's check()
 * result, and any other method name is reported as not implemented.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CheckMethodCallHandler implements MethodChannel.MethodCallHandler {


    public final StatusProvider statusProvider;

    public CheckMethodCallHandler(StatusProvider statusProvider) {
        this.statusProvider = statusProvider;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("check".equals(call.method)) {
            result.success(statusProvider.check());
        } else {
            result.notImplemented();
        }
    }
}
