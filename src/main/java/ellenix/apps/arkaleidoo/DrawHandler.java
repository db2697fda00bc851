/*
 * Runs TouchView replay steps on its thread. A message with what 1 passes arg1 and arg2 to
 * advanceReplay. With what 2, the static playbackStep moves up while animating is true and down
 * otherwise, and that frame is replayed. Other codes only reach super.
 */
package ellenix.apps.arkaleidoo;

import android.os.Handler;
import android.os.Message;

class DrawHandler extends Handler {
    final TouchView touchView;

    DrawHandler(TouchView touchView) {
        this.touchView = touchView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                touchView.advanceReplay(msg.arg1, msg.arg2);
                break;
            case 2:
                if (touchView.animating) {
                    TouchView.playbackStep++;
                } else {
                    TouchView.playbackStep--;
                }
                touchView.replayFrame(TouchView.playbackStep);
                break;
        }
        super.handleMessage(msg);
    }
}
