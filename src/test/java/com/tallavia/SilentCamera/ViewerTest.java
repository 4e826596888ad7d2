/*
 * Checks the photo viewer end to end under Robolectric. Each test fills the media store with
 * solid-colour JPEGs, opens the viewer or the grid from the running camera activity, and tells the
 * photos on screen apart by their centre pixel colour. Colours are read only after Picasso has
 * filled a view, through Host's wait and idle helpers, and Picasso's static instance is reset
 * before each test.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.in.app.camcap.R;
import com.squareup.picasso.Picasso;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    /** Each test's media store numbers its photos from 1 again: Picasso's process-wide cache must go. */
    @Before
    public void freshPicasso() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the Picasso in use has no field of this
        // name, and then every test in the class fails at setup.
        java.lang.reflect.Field f = Picasso.class.getDeclaredField("singleton");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A photo as the camera leaves it: a JPEG in the save folder, in the media store (taken at `added`). */
    static Uri photo(String name, int color, long added, String taken) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "In Camera/" + name + ".jpg");
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (taken != null) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute("DateTimeOriginal", taken);
            exif.saveAttributes();
        }
        return register(f, added);
    }

    static Uri register(File f, long added) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.MediaColumns.DATA, f.getPath());
        v.put(MediaStore.Images.Media.DATE_ADDED, added);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** The user taps the grid's cell; gives the activity it starts (null if none). */
    static Intent pick(GalleryActivity grid, int i) {
        GridView gv = grid.findViewById(R.id.gridView);
        // Empties Robolectric's queue of started intents first, so the result holds only what this
        // click started, and is null when it started nothing.
        shadowOf(grid).clearNextStartedActivities();
        // getChildAt counts laid-out children, not adapter positions, so it matches position i
        // only while the grid sits unscrolled at its top.
        gv.performItemClick(gv.getChildAt(i), i, gv.getItemIdAtPosition(i));
        return shadowOf(grid).getNextStartedActivity();
    }

    /** The centre colour of an image view once Picasso has filled it. */
    static int color(ImageView v) {
        assertTrue(Host.await(() -> v.getDrawable() != null, 5000));
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // Setting the low four bits of each channel hides small JPEG errors: a red decoded as
        // 0xfffd0201 becomes 0xffff0f0f, the RED constant. An error that crosses a 16-step
        // boundary, such as 0x00 read back as 0x12, still changes the result.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0x0f0f0f;
    }

    /** The colour of the page the viewer shows. */
    static int shown(ViewerActivity v) {
        for (int i = 0; i < v.viewPager.getChildCount(); i++) {
            View page = v.viewPager.getChildAt(i);
            // ViewPager lays its pages side by side, so the settled page is the child whose left
            // edge equals the scroll offset. Pages kept alive off screen are children too, and a
            // pager caught mid-scroll matches none of them.
            if (page.getLeft() == v.viewPager.getScrollX()) return color((ImageView) page);
        }
        throw new AssertionError("no page shown");
    }

    /** The user swipes the viewer one page on, to an older photo. */
    static void swipe(ViewerActivity v) {
        v.viewPager.beginFakeDrag();
        // A negative drag moves the content left, toward the next page. Two thirds of the width is
        // far enough that endFakeDrag settles there instead of snapping back.
        v.viewPager.fakeDragBy(-v.viewPager.getWidth() * 2 / 3);
        v.viewPager.endFakeDrag();
        // The settling scroll advances only when computeScroll runs, so this gives it twenty
        // rounds of Host.idle(50) plus a step before shown() looks.
        for (int i = 0; i < 20; i++) {
            Host.idle(50);
            v.viewPager.computeScroll(); // the window's draw pass moves the page on
        }
    }

    /**
     * The expected colours already carry color()'s mask: Color.RED is 0xffff0000, and 0xffff0000 |
     * 0x0f0f0f gives 0xffff0f0f.
     */
    static final int RED = 0xffff0f0f, GREEN = 0xff0fff0f, BLUE = 0xff0f0fff;

    @Test
    public void viewerButtonAndGalleryWidgetOpenNewestAndSwipeShowsOlder() throws Exception {
        Activity camera = Host.launch();
        photo("a", Color.RED, 1000, null);
        photo("b", Color.BLUE, 2000, null);
        ViewerActivity viewer = (ViewerActivity) Host.tap(camera, R.id.imageButtonViewer);
        assertEquals(BLUE, shown(viewer));
        swipe(viewer);
        assertEquals(RED, shown(viewer));

        Activity front = Host.follow(Host.widget(GalleryWidget.class, R.layout.widget_gallery));
        viewer = (ViewerActivity) Host.follow(shadowOf(front).getNextStartedActivity());
        assertEquals(BLUE, shown(viewer));
    }

    @Test
    public void gridShowsEveryPhotoNewestFirstAndPickMovesViewerThere() throws Exception {
        Activity camera = Host.launch();
        photo("a", Color.RED, 1000, null);
        photo("b", Color.GREEN, 2000, null);
        photo("c", Color.BLUE, 3000, null);
        ViewerActivity viewer = (ViewerActivity) Host.tap(camera, R.id.imageButtonViewer);
        GalleryActivity grid = (GalleryActivity) Host.tap(viewer, R.id.imageButtonGallery);
        GridView gv = grid.findViewById(R.id.gridView);
        assertEquals(3, gv.getCount());
        int[] want = {BLUE, GREEN, RED};
        for (int i = 0; i < 3; i++) assertEquals(want[i], color((ImageView) gv.getChildAt(i)));

        // Position 2 is the red photo, the oldest, because the assertions above show the grid
        // lists the newest first.
        pick(grid, 2);
        assertTrue(grid.isFinishing());
        // The test hands the viewer a cancelled result with no data itself, and still expects the
        // viewer to end up on the picked red photo.
        shadowOf(viewer).receiveResult(new Intent(viewer, GalleryActivity.class), Activity.RESULT_CANCELED, null);
        Host.idle(500);
        assertEquals(RED, shown(viewer));
    }
}
