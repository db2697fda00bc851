package ellenix.apps.arkaleidoo;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One copy of a gesture on the TouchView: the path it follows and the paint it is drawn with.
 */
class Stroke {
    Path path;
    Paint paint;

    Stroke(TouchView touchView) {
    }
}
