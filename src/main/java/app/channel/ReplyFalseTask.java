package app.channel;

public final class ReplyFalseTask implements Runnable {
    public final int mode;
    public final h0.l_2 result;

    public ReplyFalseTask(h0.l_2 result1, int mode1){
        mode = mode1;
        result = result1;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                result.c(false);
                break;
            default:
                result.c(false);
                break;
        }
    }
}
