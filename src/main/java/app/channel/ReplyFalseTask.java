/*
 * When run, replies false to the held MethodChannel.Result. Both branches of the mode switch send
 * the same success(false), so mode never changes the outcome.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class ReplyFalseTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;

    public ReplyFalseTask(MethodChannel.Result result, int mode){
        this.mode = mode;
        this.result = result;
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
