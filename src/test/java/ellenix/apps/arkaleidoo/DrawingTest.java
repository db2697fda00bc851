/*
 * Presses MainActivity's buttons and sends touch events to its TouchView, then reads the view's
 * private fields by reflection to check drawing, brush effects, the eraser, the symmetry menu,
 * undo and redo, mode locking, the new-drawing dialog, replay and magic. canvasBitmap gives
 * pixels, backgroundColor the canvas background, and strokeLists one stroke list per kaleidoscope
 * copy; symmetry, mirrored and mode hold the current settings. Each test starts from a fresh
 * activity with AppState.imagePath emptied, so the canvas has a plain background. Replay runs as
 * looper tasks, so the play test steps the main looper one task at a time.
 */
package ellenix.apps.arkaleidoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The drawing screen's jobs, pressed and touched on MainActivity with its own TouchView (jobs 3 to 10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    MainActivity main;
    TouchView touch;

    @Before
    public void start() {
        // Emptied because it is static; a leftover path would load a picture as the background.
        AppState.imagePath = "";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        touch = (TouchView) main.findViewById(R.id.touch);
    }

    void press(int id) {
        assertTrue(main.findViewById(id).performClick());
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A straight gesture, drawn the way a finger does: down, moves, up. */
    void stroke(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Four moves at quarter steps: for (200, 190) to (240, 190) they land at x 210, 220, 230
        // and 240, and up repeats the end point.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    int pixel(int x, int y) {
        // canvasBitmap is the view's off-screen drawing, read by reflection, not what the screen
        // shows.
        return ((Bitmap) ReflectionHelpers.getField(touch, "canvasBitmap")).getPixel(x, y);
    }

    int background() {
        return field("backgroundColor");
    }

    List<?> history(int copy) {
        // strokeLists holds one list per copy, and copy picks that copy's list of strokes.
        return (List<?>) ((List<?>) ReflectionHelpers.getField(touch, "strokeLists")).get(copy);
    }

    int field(String name) {
        return (Integer) ReflectionHelpers.getField(touch, name);
    }

    // The canvas is 320 x 380 here, centred on (160, 190); a stroke to the right of the centre
    // has a copy turned by half a circle on its left.
    @Test
    public void drawingPutsKaleidoscopeCopiesOnTheCanvasAndOnScreen() {
        stroke(200, 190, 240, 190);

        // (220, 190) is on the stroke, (100, 190) is on its half-turned copy and (20, 20) is far
        // from every copy.
        assertNotEquals(background(), pixel(220, 190));
        assertNotEquals(background(), pixel(100, 190));
        assertEquals(background(), pixel(20, 20));
        // 20 / 6 is 3 in integer arithmetic. Index 11 shows there are at least twelve copy lists
        // at the starting symmetry, the last filled like the first.
        assertEquals(20 / 6, history(0).size());
        assertEquals(20 / 6, history(11).size());

        int[] at = new int[2];
        touch.getLocationInWindow(at);
        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The window is drawn into a bitmap and offset by the view's window position, so the copy
        // must show on screen in the same colour as on the canvas.
        assertEquals(pixel(100, 190), shot.getPixel(at[0] + 100, at[1] + 190));
        assertEquals(background(), shot.getPixel(at[0] + 20, at[1] + 300));
    }

    @Test
    public void brushMovesThroughTheNineEffects() {
        // The effect is put on the paint at the next down, so a down follows each choice before
        // its mask filter is read.
        press(R.id.main_brush);
        touch(MotionEvent.ACTION_DOWN, 200, 190);
        assertTrue(touch.getPaint().getMaskFilter() instanceof BlurMaskFilter);

        // One press plus eight more makes nine, which brings the cycle back to the starting emboss
        // effect.
        for (int i = 0; i < 8; i++) {
            press(R.id.main_brush);
        }
        touch(MotionEvent.ACTION_DOWN, 200, 190);
        assertTrue(touch.getPaint().getMaskFilter() instanceof EmbossMaskFilter);
    }

    @Test
    public void eraserDrawsInTheBackgroundAtTripleWidthUntilTheBrushIsPressed() {
        press(R.id.main_eraser);
        stroke(200, 190, 240, 190);
        assertEquals(background(), touch.getPaint().getColor());
        // The eraser paints in the background colour at three times the static brushWidth.
        assertEquals(3 * TouchView.brushWidth, touch.getPaint().getStrokeWidth(), 0);

        // The first press only leaves the eraser: the effect stays the first one (emboss).
        press(R.id.main_brush);
        touch(MotionEvent.ACTION_DOWN, 200, 190);
        // After that press the paint's colour is no longer the background.
        assertNotEquals(background(), touch.getPaint().getColor());
        assertTrue(touch.getPaint().getMaskFilter() instanceof EmbossMaskFilter);
    }

    @Test
    public void symmetryMenuPicksANewBackgroundClearsAndSetsTheSymmetry() {
        // sub_menu_tab is the symmetry menu; each kaleidoNum press toggles it between VISIBLE and
        // INVISIBLE.
        View menu = main.findViewById(R.id.sub_menu_tab);
        stroke(200, 190, 240, 190);
        int oldBackground = background();

        press(R.id.main_kaleidoNum);
        assertEquals(View.VISIBLE, menu.getVisibility());
        press(R.id.main_kaleidoNum);
        assertEquals(View.INVISIBLE, menu.getVisibility());

        press(R.id.main_kaleidoNum);
        // This choice gives symmetry 4 with mirroring, picks a new background and clears both the
        // canvas and the history.
        press(R.id.sub_kaleido_8_2);
        assertNotEquals(oldBackground, background());
        assertEquals(background(), pixel(220, 190));
        assertEquals(0, history(0).size());
        assertEquals(4, field("symmetry"));
        assertEquals(1, field("mirrored"));

        // A down on the canvas hides the menu before anything is drawn.
        touch(MotionEvent.ACTION_DOWN, 200, 190);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        touch(MotionEvent.ACTION_UP, 240, 190);
        // With symmetry 4 and mirroring, copy 7 gets strokes and copy 8 stays empty; 20 / 4 is 5.
        assertEquals(20 / 4, history(7).size());
        assertEquals(0, history(8).size());

        // Each row is a button id, the symmetry it should set and its mirrored value;
        // sub_kaleido_1 sets symmetry 3.
        int[][] choices = {{R.id.sub_kaleido_1, 3, 0}, {R.id.sub_kaleido_2_1, 2, 0},
                {R.id.sub_kaleido_2_2, 2, 1}, {R.id.sub_kaleido_4, 4, 0}, {R.id.sub_kaleido_5, 5, 0},
                {R.id.sub_kaleido_6, 6, 0}, {R.id.sub_kaleido_8, 8, 0}, {R.id.sub_kaleido_9, 9, 0}};
        for (int[] choice : choices) {
            press(choice[0]);
            assertEquals(choice[1], field("symmetry"));
            assertEquals(choice[2], field("mirrored"));
        }
    }

    @Test
    public void symmetryOutsideOneToTenIsIgnoredAndOnlyTheFlipParityCounts() {
        // 0 lies outside 1 to 10, so symmetry stays at 6, while the flip count still applies: odd
        // 3 gives mirrored 1 and even 2 gives 0. 10 is accepted.
        touch.setSymmetry(0, 3);
        assertEquals(6, field("symmetry"));
        assertEquals(1, field("mirrored"));
        touch.setSymmetry(11, 2);
        assertEquals(6, field("symmetry"));
        assertEquals(0, field("mirrored"));
        touch.setSymmetry(10, 0);
        assertEquals(10, field("symmetry"));
    }

    @Test
    public void undoTakesTheLastGestureOffAndRedoPutsItBack() {
        stroke(200, 190, 240, 190);
        stroke(160, 230, 160, 260);
        // The second stroke runs down x 160 from y 230 to 260, so (160, 245) is its middle.
        int drawn = pixel(160, 245);
        assertNotEquals(background(), drawn);

        // Two gestures of three strokes each gave copy 0 six; undo takes off only the last
        // gesture's three and redraws the first.
        press(R.id.main_undo);
        assertEquals(3, history(0).size());
        assertEquals(background(), pixel(160, 245));
        assertNotEquals(background(), pixel(220, 190));

        press(R.id.main_redo);
        assertEquals(6, history(0).size());
        assertEquals(drawn, pixel(160, 245));

        // Nothing left to redo: nothing changes.
        press(R.id.main_redo);
        assertEquals(6, history(0).size());
        assertEquals(drawn, pixel(160, 245));
    }

    @Test
    public void undoWithNothingToUndoLeavesABlankCanvas() {
        // Undo with an empty history raises nothing, keeps the canvas blank and leaves later
        // strokes to be recorded as usual.
        press(R.id.main_undo);
        assertEquals(0, history(0).size());
        assertEquals(background(), pixel(160, 190));
        stroke(200, 190, 240, 190);
        assertEquals(3, history(0).size());
    }

    @Test
    public void modeChangesAreRefusedWhileUndoRedoOrReplayRuns() {
        // Traced: from 0, mode 1 is taken; while 1 holds, 2 and 1 are refused, yet 3 is taken.
        // While 3 (replay, as the play test shows) holds, 4 is refused and 0 is taken. From 0, 4
        // and then 2 are both taken, so 4 does not lock.
        assertTrue(touch.setMode(1));
        assertFalse(touch.setMode(2));
        assertFalse(touch.setMode(1));
        assertTrue(touch.setMode(3));
        assertFalse(touch.setMode(4));
        assertTrue(touch.setMode(0));
        assertTrue(touch.setMode(4));
        assertTrue(touch.setMode(2));
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void newDrawingDialogClearsOnYesAndKeepsOnNo() {
        // At this screen size main_clear is visible, while the default-size launch leaves it GONE.
        stroke(200, 190, 240, 190);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_clear).getVisibility());

        press(R.id.main_clear);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No closes the dialog and keeps the three strokes.
        assertTrue(dialog.findViewById(R.id.ib_new_dialog_no).performClick());
        assertFalse(dialog.isShowing());
        assertEquals(3, history(0).size());

        press(R.id.main_clear);
        dialog = ShadowDialog.getLatestDialog();
        // Yes closes the dialog and clears both the history and the canvas.
        assertTrue(dialog.findViewById(R.id.ib_new_dialog_yes).performClick());
        assertFalse(dialog.isShowing());
        assertEquals(0, history(0).size());
        assertEquals(background(), pixel(220, 190));
    }

    @Test
    public void playClearsTheCanvasAndRedrawsTheGesturesPieceByPiece() {
        stroke(200, 190, 240, 190);
        stroke(160, 230, 160, 260);

        // The canvas is cleared and mode set to 3 before any looper task runs.
        press(R.id.main_play);
        assertEquals(background(), pixel(220, 190));
        assertEquals(3, field("mode"));

        // The first pieces come back while the end of the stroke is still to come.
        for (int i = 0; i < 20 && pixel(205, 190) == background(); i++) {
            // Each task redraws one more step of the replay; at most 20 are run while (205, 190)
            // is still blank.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotEquals(background(), pixel(205, 190));
        // (235, 190), near the stroke's end, is still blank and the mode is still 3, so the replay
        // is only partway through.
        assertEquals(background(), pixel(235, 190));
        assertEquals(3, field("mode"));
        // Running every remaining task ends the replay: mode returns to 0 and both gestures are
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, field("mode"));
        assertNotEquals(background(), pixel(235, 190));
        assertNotEquals(background(), pixel(160, 255));
    }

    @Test
    public void magicLeavesTheEraserHidesTheMenuAndStartsNoAnimation() {
        // The eraser is turned on and the menu shown first, so magic is seen to undo both.
        press(R.id.main_eraser);
        press(R.id.main_kaleidoNum);
        press(R.id.main_magic);

        assertEquals(View.INVISIBLE, main.findViewById(R.id.sub_menu_tab).getVisibility());
        assertEquals(0, field("mode"));
        // No message with code 2 waits on the view's handler.
        assertFalse(touch.handler.hasMessages(2));
        touch(MotionEvent.ACTION_DOWN, 200, 190);
        assertNotEquals(background(), touch.getPaint().getColor());
    }
}
