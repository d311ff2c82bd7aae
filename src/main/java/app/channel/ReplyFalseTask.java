package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class ReplyFalseTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;

    public ReplyFalseTask(MethodChannel.Result result1, int mode1){
        mode = mode1;
        result = result1;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                result.success(false);
                break;
            default:
                result.success(false);
                break;
        }
    }
}
