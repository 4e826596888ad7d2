/*
 * Robolectric tests of the photo editor, driven through Host and ViewerTest's helpers. Each test
 * writes photos into the folder that dir() names, then reaches the editor through the viewer,
 * through the editor widget's grid, or directly with an intent that carries the photo's URI. The
 * tests then check four kinds of result: the GPUImage filter group that the preview builds, the
 * files left in the folder with their EXIF tags and media-store rows, the dialogs and toasts
 * shown, and the activity that comes to the front. Each test calls Host.launch or Host.device
 * first, so it starts on a fresh device.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.in.app.camcap.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Every photo the tests write or the editor saves ends up in this folder, so list() on it
     * counts exactly the test's files. It is rebuilt from Environment on each call, so it still
     * names the right place after Host.unmount removes the storage and a test recreates it.
     */
    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "In Camera");
    }

    @Before
    public void freshPicasso() throws Exception {
        // Runs the same Picasso reset as ViewerTest before each test, through a throwaway
        // ViewerTest instance.
        new ViewerTest().freshPicasso();
    }

    /** The filters of the editor's preview chain, by name. */
    static String chain(EditorActivity e) {
        // Each simple class name is followed by one space, for example "GPUImageToneCurveFilter
        // GPUImageSepiaToneFilter ". That is why the tests match with a trailing space in
        // startsWith and endsWith.
        StringBuilder sb = new StringBuilder();
        // Assumes the preview's filter is always a GPUImageFilterGroup; any other filter fails the
        // test with a ClassCastException.
        for (GPUImageFilter f : ((GPUImageFilterGroup) e.gpuImageView.getFilter()).getFilters()) {
            sb.append(f.getClass().getSimpleName()).append(' ');
        }
        return sb.toString();
    }

    /** The user drags a strip to x. */
    static void drag(android.view.View strip, int x) throws Exception {
        // Lets pending layout and posted work settle first, so the strip has its size before it is
        // scrolled.
        Host.idle(100);
        strip.scrollTo(x, 0);
        // scrollTo alone reaches no ViewTreeObserver scroll listener here, because nothing draws;
        // without this call the editor would never see the drag.
        drawn(strip);
    }

    /** The window's next draw tells the scroll listeners (this host has no draw pass). */
    static void drawn(android.view.View strip) throws Exception {
        // Looks up a hidden platform method by reflection. If the method is not there, the test
        // fails with NoSuchMethodException instead of silently skipping the dispatch.
        java.lang.reflect.Method m = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true);
        m.invoke(strip.getViewTreeObserver());
    }

    static EditorActivity edit(Uri uri) {
        // follow walks past any activities that finish, so the cast fails if opening this URI
        // hands on to some other screen.
        return (EditorActivity) Host.follow(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).setData(uri));
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was shown and later dismissed counts as none, so assertNull(dialog())
        // means nothing is on screen now.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void editButtonFiltersStampsAndSavesNewPhotoThenViewerShowsIt() throws Exception {
        Activity camera = Host.launch();
        // Photo a is red, has date 1000 and carries an EXIF original date; b is blue with date
        // 2000 and no EXIF date.
        Uri red = ViewerTest.photo("a", Color.RED, 1000, "2020:01:02 03:04:05");
        ViewerTest.photo("b", Color.BLUE, 2000, null);
        ViewerActivity viewer = (ViewerActivity) Host.tap(camera, R.id.imageButtonViewer);
        // The swipe moves the viewer to the red photo a, which the next line's Edit tap hands to
        // the editor.
        ViewerTest.swipe(viewer);
        EditorActivity e = (EditorActivity) Host.tap(viewer, R.id.imageButtonEdit);
        assertEquals(red, e.getIntent().getData());
        assertTrue(e.app.fromViewer);
        // Each lightness, saturation and vignette thumbnail, and each preset button, must already
        // show the photo, read back as its red.
        for (int id : new int[]{R.id.imageViewLightness0, R.id.imageViewSaturation6, R.id.imageViewVignette3,
                R.id.imageButtonProcess, R.id.imageButtonSepia}) {
            assertEquals(ViewerTest.RED, ViewerTest.color((ImageView) e.findViewById(id)));
        }

        e.findViewById(R.id.imageButtonSepia).performClick();
        // Sepia builds a tone curve first and sepia right after it at the head of the chain.
        assertTrue(chain(e).startsWith("GPUImageToneCurveFilter GPUImageSepiaToneFilter "));
        e.findViewById(R.id.imageButtonOriginal).performClick();
        // Original drops the preset, so no vignette filter is left before the vignette strip is
        // used.
        assertFalse(chain(e).contains("Vignette"));
        e.findViewById(R.id.buttonVignette).performClick();
        // Dragging the strip to half the screen width picks a vignette step, which adds
        // GPUImageVignetteFilter.
        drag(e.vignetteScrollView, e.screenWidth / 2);
        assertTrue(chain(e).contains("GPUImageVignetteFilter"));
        e.findViewById(R.id.imageButtonDate).performClick();
        // The date stamp is blended in last, so it sits at the end of the chain.
        assertTrue(chain(e).endsWith("GPUImageScreenBlendFilter "));

        // Save finishes the editor and brings the viewer to the front.
        viewer = (ViewerActivity) Host.tap(e, R.id.imageButtonSave);
        assertTrue(e.isFinishing());
        List<String> names = Arrays.asList(dir().list());
        // Three files means a.jpg, b.jpg and exactly one new save; the photo that was edited is
        // left in place.
        assertEquals(3, names.size());
        File saved = null;
        // The saved file's name is not asserted; it is found by ruling out the two originals.
        for (String n : names) if (!n.equals("a.jpg") && !n.equals("b.jpg")) saved = new File(dir(), n);
        ExifInterface exif = new ExifInterface(saved.getPath());
        // The original EXIF capture date is carried over unchanged to the saved file.
        assertEquals("2020:01:02 03:04:05", exif.getAttribute("DateTimeOriginal"));
        // DateTime, by contrast, must carry the date of the save, so only its yyyy:MM:dd prefix is
        // compared.
        assertTrue(exif.getAttribute("DateTime").startsWith(new SimpleDateFormat("yyyy:MM:dd").format(new Date())));
        // The new file must also be in the media store under its own path, with the JPEG MIME
        // type.
        try (Cursor c = camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "mime_type"}, "_data=?", new String[]{saved.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/jpeg", c.getString(1));
        }
        // The viewer now has three pages and opens on page 0, which shows red: the new save, made
        // from the red photo.
        assertEquals(0, viewer.viewPager.getCurrentItem());
        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals(ViewerTest.RED, ViewerTest.shown(viewer));
    }

    @Test
    public void editorWidgetOpensGridInFilterModeWherePickEditsAndReturnGoesToCamera() throws Exception {
        Activity camera = Host.launch();
        Uri red = ViewerTest.photo("a", Color.RED, 1000, null);
        ViewerTest.photo("b", Color.BLUE, 2000, null);
        // The editor widget opens the grid, and from there Return goes back to the camera.
        GalleryActivity grid = (GalleryActivity) Host.follow(Host.widget(EditorWidget.class, R.layout.widget_editor));
        assertEquals(CameraActivity.class, Host.tap(grid, R.id.imageButtonReturn).getClass());

        grid = (GalleryActivity) Host.follow(Host.widget(EditorWidget.class, R.layout.widget_editor));
        // Index 1 of the grid is the red photo a; the pick returns an intent that carries the
        // photo's URI.
        Intent next = ViewerTest.pick(grid, 1);
        assertEquals(red, next.getData());
        EditorActivity e = (EditorActivity) Host.follow(next);
        assertFalse(e.isFinishing());
        // A readable photo keeps the editor open, with no error dialog.
        assertNull(dialog());

        // Later, the viewer's own grid browses: a pick there moves the viewer, it opens no editor.
        ViewerActivity viewer = (ViewerActivity) Host.tap(camera, R.id.imageButtonViewer);
        grid = (GalleryActivity) Host.tap(viewer, R.id.imageButtonGallery);
        // A grid opened from the viewer starts nothing on a pick, so pick gives null.
        assertNull(ViewerTest.pick(grid, 1));
    }

    @Test
    public void unreadablePhotoShowsReadErrorAndCloses() throws Exception {
        Activity camera = Host.launch();
        // The file holds plain text bytes; register still lists it in the media store with date
        // 1000, so the viewer shows it and Edit can be tapped.
        File bad = new File(dir(), "bad.jpg");
        dir().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a photo".getBytes());
        }
        ViewerTest.register(bad, 1000);
        ViewerActivity viewer = (ViewerActivity) Host.tap(camera, R.id.imageButtonViewer);
        EditorActivity e = (EditorActivity) Host.tap(viewer, R.id.imageButtonEdit);
        // The read-error dialog is already up once the editor has started, and the editor stays
        // open until the dialog's positive button is pressed.
        AlertDialog d = dialog();
        assertEquals(e.getString(R.string.Image_read_error_title), shadowOf(d).getTitle().toString());
        assertEquals(e.getString(R.string.Image_read_error_message), shadowOf(d).getMessage().toString());
        assertFalse(e.isFinishing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(e.isFinishing());
    }

    @Test
    public void saveThatFailsKeepsTheEditsAndSaysSo() throws Exception {
        Host.launch();
        EditorActivity e = edit(ViewerTest.photo("a", Color.RED, 1000, null));
        e.findViewById(R.id.imageButtonSepia).performClick();
        // Removes the whole external storage tree, a.jpg and the "In Camera" folder included, so
        // the save has nowhere to write.
        Host.unmount();
        // A failed save starts no activity.
        assertNull(Host.tap(e, R.id.imageButtonSave));
        assertFalse(e.isFinishing());
        assertEquals(e.getString(R.string.path_error), ShadowToast.getTextOfLatestToast());
        // Only the storage root comes back. The second save must create "In Camera" itself, and
        // the folder then holds just that one file, because a.jpg went with the unmount.
        Environment.getExternalStorageDirectory().mkdirs(); // back in: the same tap saves
        Host.tap(e, R.id.imageButtonSave);
        assertTrue(e.isFinishing());
        assertEquals(1, dir().list().length);
    }

    @Test
    public void dateStampTakesExifDateElseFileDate() throws Exception {
        Host.launch();
        Uri exif = ViewerTest.photo("a", Color.RED, 1000, "2020:01:02 03:04:05");
        Uri plain = ViewerTest.photo("b", Color.RED, 2000, null);
        // b has no EXIF date, so its file time is set to noon on the same day as a's EXIF date.
        assertTrue(new File(dir(), "b.jpg").setLastModified(new SimpleDateFormat("yyyy:MM:dd HH:mm").parse("2020:01:02 12:00").getTime()));
        Uri other = ViewerTest.photo("c", Color.RED, 3000, "2021:03:04 05:06:07");
        // All three editors are opened together; each one's date stamp is built from its own
        // photo.
        EditorActivity fromExif = edit(exif), fromFile = edit(plain), otherDay = edit(other);
        assertNotNull(fromFile.dateBitmap);
        // a (03:04 by EXIF) and b (12:00 by file time) must give identical stamps, so only the day
        // shows in the stamp; c, on another day, must differ.
        assertTrue(fromExif.dateBitmap.sameAs(fromFile.dateBitmap));
        assertFalse(otherDay.dateBitmap.sameAs(fromFile.dateBitmap));
    }

    @Test
    public void unsavedEditsAskBeforeReturnAndResetAndUneditedSaveDoesNothing() throws Exception {
        Activity camera = Host.launch();
        ViewerTest.photo("a", Color.RED, 1000, null);
        ViewerTest.photo("b", Color.BLUE, 2000, null);
        ViewerActivity viewer = (ViewerActivity) Host.tap(camera, R.id.imageButtonViewer);
        ViewerTest.swipe(viewer);
        EditorActivity e = (EditorActivity) Host.tap(viewer, R.id.imageButtonEdit);

        // Saving with no edits writes nothing and keeps the editor open: the folder still holds
        // only a and b.
        assertNull(Host.tap(e, R.id.imageButtonSave));
        assertFalse(e.isFinishing());
        assertEquals(2, dir().list().length);

        e.findViewById(R.id.buttonLightness).performClick();
        // A drag to a tenth of the screen width changes lightness, which counts as an unsaved
        // edit.
        drag(e.lightnessScrollView, e.screenWidth / 10);
        // Return with unsaved edits starts nothing; it asks first.
        assertNull(Host.tap(e, R.id.imageButtonReturn));
        AlertDialog d = dialog();
        assertEquals(e.getString(R.string.reset_image_alert), shadowOf(d).getTitle().toString());
        // The negative answer keeps the editor open with its edits.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertFalse(e.isFinishing());

        e.findViewById(R.id.buttonReset).performClick();
        // Reset asks too; the positive answer clears the edits.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // Tells the scroll listeners about the position the reset left on the lightness strip,
        // since here they hear nothing unless dispatched.
        drawn(e.lightnessScrollView);
        // After the reset the editor counts as unedited again, so Save writes nothing.
        assertNull(Host.tap(e, R.id.imageButtonSave));
        assertEquals(2, dir().list().length);
        // With nothing unsaved, Return goes straight back to the viewer with no dialog, and the
        // viewer still shows the red photo.
        viewer = (ViewerActivity) Host.tap(e, R.id.imageButtonReturn);
        assertNull(dialog());
        assertTrue(e.isFinishing());
        assertEquals(ViewerTest.RED, ViewerTest.shown(viewer));
    }
}
