/*
 * Runs TouchView replay steps on its thread. what 1 forwards arg1 and arg2 to advanceReplay. what
 * 2 raises the static playbackStep while animating is true and lowers it otherwise, then replays
 * that frame. Other codes only go to super.
 */
package ellenix.apps.arkaleidoo;

import android.os.Handler;
import android.os.Message;

class RedrawHandler extends Handler {
    final TouchView touchView;

    RedrawHandler(TouchView touchView) {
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
