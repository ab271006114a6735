/*
 * Drives the comic reader under Robolectric the way a user would. Each test opens the reader from
 * the title page's Read button, then turns pages with synthetic touch gestures and clicks buttons
 * found by their text. Results are checked by pixel colour, by the image matrix or by the next
 * started intent. The helpers build on one another: fling is a fixed gesture, and both page and
 * matrix read whichever ImageView the ViewFlipper shows now, so they follow page turns. Native
 * graphics mode lets the decoded bitmaps be read pixel by pixel.
 */
package com.dalsafen.ninjasamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadComicActivityTest {

    /** Opens the reader from the title page's Read button, as a user does. */
    private static ActivityController<ReadComicActivity> openReader() {
        Activity title = TitlePageActivityTest.launch();
        title.findViewById(R.id.btnReadComic).performClick();
        // Under Robolectric the click only records the intent, so the reader is built from that
        // recorded intent and receives whatever the title page put in it; setup runs the reader
        // through to resumed.
        Intent read = shadowOf(title).getNextStartedActivity();
        return Robolectric.buildActivity(ReadComicActivity.class, read).setup();
    }

    private static ImageView shown(Activity reader) {
        return (ImageView) ((ViewFlipper) reader.findViewById(R.id.comic_container)).getCurrentView();
    }

    /** Tells the shown page by its colour: each page is one solid colour unlike the others. */
    private static int page(Activity reader) throws IOException {
        // Only the top-left pixel is compared, so two assets sharing that colour would resolve to
        // the lower index, and -1 means no asset matched. Each call decodes up to twelve assets
        // afresh.
        int pixel = ((BitmapDrawable) shown(reader).getDrawable()).getBitmap().getPixel(0, 0);
        for (int i = 0; i < 12; i++) {
            if (BitmapFactory.decodeStream(reader.getAssets().open("page" + i + ".png")).getPixel(0, 0) == pixel) {
                return i;
            }
        }
        return -1;
    }

    /** Sends a gesture through the activity: points are x, y, milliseconds after touch-down. */
    private static void gesture(Activity reader, float... points) {
        long down = SystemClock.uptimeMillis();
        // last is the index of the final triple. For 100,100,0,120,100,300,120,100,400 last is 6,
        // so i=0 sends DOWN, i=3 sends MOVE and i=6 sends UP. Points must come in whole triples,
        // and a single triple sends only DOWN.
        int last = points.length - 3;
        for (int i = 0; i <= last; i += 3) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares the same down time and adds its own offset to it, so the
            // gesture's speed comes only from the given offsets and not from real elapsed time.
            reader.dispatchTouchEvent(MotionEvent.obtain(down, down + (long) points[i + 2], action, points[i], points[i + 1], 0));
        }
    }

    private static void fling(Activity reader, float fromX, float toX) {
        // Covers the 200 px horizontal distance at y 200 in 90 ms, then lifts at the end point at
        // 100 ms; 250 to 50 is right-to-left, which these tests use to go forward.
        gesture(reader, fromX, 200, 0, (fromX + toX) / 2, 200, 50, toX, 200, 90, toX, 200, 100);
    }

    private static float[] matrix(Activity reader) {
        float[] values = new float[9];
        shown(reader).getImageMatrix().getValues(values);
        return values;
    }

    private static void click(Activity reader, String text) {
        ArrayList<View> found = new ArrayList<>();
        reader.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Uses only the first match and throws if no view shows the text.
        found.get(0).performClick();
    }

    @Test
    public void opensOnFirstPageLoadedFromAssets() throws IOException {
        assertEquals(0, page(openReader().get()));
    }

    @Test
    public void flingsTurnPagesWithinFirstAndLast() throws IOException {
        ReadComicActivity reader = openReader().get();
        // A left-to-right fling on the first page leaves it there.
        fling(reader, 50, 250);
        assertEquals(0, page(reader));
        fling(reader, 250, 50);
        assertEquals(1, page(reader));
        fling(reader, 50, 250);
        assertEquals(0, page(reader));
        // Twelve forward flings from page 0 stop at the last page, 11: for i=12 the expected page
        // is min(12,11)=11.
        for (int i = 1; i <= 12; i++) {
            fling(reader, 250, 50);
            assertEquals(Math.min(i, 11), page(reader));
        }
    }

    @Test
    public void backShowsFirstPageAndInfoShowsHelp() throws IOException {
        ReadComicActivity reader = openReader().get();
        fling(reader, 250, 50);
        fling(reader, 250, 50);
        // From page 2, Back returns to page 0 and not to the previous page.
        click(reader, "Back");
        assertEquals(0, page(reader));

        click(reader, "Info");
        assertEquals(reader.getString(R.string.info_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void hotspotOpensStoreOnlyOnLastPage() {
        ReadComicActivity reader = openReader().get();
        // Ten flings from page 0 reach page 10, one before the last.
        for (int i = 0; i < 10; i++) {
            fling(reader, 250, 50);
        }
        // A tap at 160,330 held for 50 ms starts nothing on page 10.
        gesture(reader, 160, 330, 0, 160, 330, 50);
        assertNull(shadowOf(reader).getNextStartedActivity());

        // On page 11, the last, the same tap opens the market URL.
        fling(reader, 250, 50);
        gesture(reader, 160, 330, 0, 160, 330, 50);
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(reader.getString(R.string.market_url)), view.getData());
    }

    @Test
    public void reopenedReaderShowsPageLeftOn() throws IOException {
        ActivityController<ReadComicActivity> first = openReader();
        fling(first.get(), 250, 50);
        fling(first.get(), 250, 50);
        // The first reader is fully torn down before the second opens, so page 2 must come from
        // state that outlives the activity instance.
        first.pause().stop().destroy();
        assertEquals(2, page(openReader().get()));
    }

    @Test
    public void zoomStepsFromFullSizeToDoubleAndBack() {
        ReadComicActivity reader = openReader().get();
        ZoomControls zoom = reader.findViewById(R.id.zoomControls1);
        // Child 0 is taken as zoom-out and child 1 as zoom-in.
        View zoomOut = zoom.getChildAt(0);
        View zoomIn = zoom.getChildAt(1);
        for (int i = 0; i < 5; i++) {
            zoomIn.performClick();
        }
        assertEquals(2f, matrix(reader)[Matrix.MSCALE_X], 1e-4f);
        // Five steps take the scale from 1 to 2, a sixth leaves it at 2, and five zoom-outs bring
        // it back to 1.
        zoomIn.performClick();
        assertEquals(2f, matrix(reader)[Matrix.MSCALE_X], 1e-4f);
        for (int i = 0; i < 5; i++) {
            zoomOut.performClick();
        }
        assertEquals(1f, matrix(reader)[Matrix.MSCALE_X], 1e-4f);
    }

    @Test
    public void slowDragsPanAndAddUpWhileQuickDragsDoNot() {
        ReadComicActivity reader = openReader().get();
        // Slow drag: the move comes 300 ms after down and pans by dx 20.
        gesture(reader, 100, 100, 0, 120, 100, 300, 120, 100, 400);
        assertEquals(20f, matrix(reader)[Matrix.MTRANS_X], 1e-4f);
        assertEquals(0f, matrix(reader)[Matrix.MTRANS_Y], 1e-4f);

        // Pans add up: dx -20 cancels the earlier +20, and the last y of 230 against a down at 200
        // gives +30.
        gesture(reader, 200, 200, 0, 180, 210, 300, 180, 230, 350, 180, 230, 400);
        assertEquals(0f, matrix(reader)[Matrix.MTRANS_X], 1e-4f);
        assertEquals(30f, matrix(reader)[Matrix.MTRANS_Y], 1e-4f);

        // Quick drag: the first move comes at 100 ms, 60 px to the right, and the translation
        // stays at 0, 30.
        gesture(reader, 100, 100, 0, 160, 100, 100, 160, 100, 150);
        assertEquals(0f, matrix(reader)[Matrix.MTRANS_X], 1e-4f);
        assertEquals(30f, matrix(reader)[Matrix.MTRANS_Y], 1e-4f);
    }
}
