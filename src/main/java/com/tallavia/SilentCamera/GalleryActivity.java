/*
 * Shows the device's images as a grid of square thumbnails, newest first, and passes the tapped
 * one on. onCreate checks camera and storage permissions first. If either is missing it forwards
 * to PermissionActivity and finishes; otherwise it reads the launch action and builds the views.
 * setupViews queries image ids from the media store, feeds them to GalleryAdapter, sizes
 * thumbnails to a quarter of the screen width and loads a native ad unless the app is purchased. A
 * tap stores the position in the shared App object and, in filter mode, opens EditorActivity on
 * that image before finishing.
 */
package com.tallavia.SilentCamera;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.in.app.camcap.R;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

    App app;
    /**
     * Side length in pixels of each thumbnail cell; setupViews replaces this starting value with a
     * quarter of the screen width.
     */
    int thumbnailSize = 270;

    NativeAdLoader nativeAd;

    /**
     * Both start true so that below API level M, where checkPermissions tests nothing, onCreate
     * still builds the views.
     */
    boolean cameraGranted = true;
    boolean storageGranted = true;

    /**
     * Returns the _ID of every external image, newest first, or an empty list when the query
     * yields no cursor. Rows are sorted by DATE_ADDED ascending and the loop walks the cursor
     * backwards from the last row. With images added at times 1, 2 and 3, the list holds the ids
     * for 3, 2, 1.
     */
    static ArrayList<Long> queryImageIds(ContentResolver cr) {

        ArrayList<Long> imageIds = new ArrayList<>();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // ソートの条件を作成
        String order_str = MediaStore.Images.Media.DATE_ADDED + " ASC";
        // Null projection, selection and arguments return every column of every image row.
        String[] project = null;
        String selection = null;
        String[] selection_args = null;

        Cursor cur = cr.query(uri, project, selection, selection_args, order_str);

        if (cur == null) {
            return imageIds;
        }

        // 新しい画像から順に並べる
        cur.moveToLast();

        // The loop runs getCount times from the last row; an empty cursor skips it, so nothing is
        // read from a row moveToLast could not reach.
        for (int i = 0; i < cur.getCount(); i++) {
            long id = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            imageIds.add(id);

            cur.moveToPrevious();
        }

        cur.close();

        return imageIds;
    }

    /**
     * On M and above, a missing permission sends the user to PermissionActivity and finishes this
     * activity. The source is tagged as GalleryActivity so that PermissionActivity returns here
     * once access is granted. The flags stay false, which lets onCreate skip building views.
     */
    void checkPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraGranted = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                storageGranted = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                if (cameraGranted == false || storageGranted == false) {
                    // 許可されていない場合は許可を求める
                    Intent it = new Intent(this, PermissionActivity.class);
                    it.putExtra("intentFrom", "GalleryActivity");
                    startActivity(it);
                    finish();
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the views are built: when it finishes the activity the flags are false,
        // so no query or ad load starts on a closing activity.
        checkPermissions();

        if (cameraGranted == true && storageGranted == true) {
            app = (App) getApplication();

            Intent it = getIntent();
            String action = it.getAction();
            if (action != null) {
                // The FilterMode action sets the shared flag that later makes a grid tap open the
                // editor. The logged event depends on the from extra: none counts as an app
                // shortcut, a value containing Widget counts as a widget, and anything else logs
                // nothing.
                if (action.equals("FilterMode") == true) {
                    app.filterModeRequested = true;

                    String from = it.getStringExtra("from");

                    if (from == null) {
                        app.logEventWithParam("AppShortcuts", "action", "FilterMode");
                    } else {
                        if (from.contains("Widget") == true) {
                            app.logEventWithParam("widget", "action", "FilterMode");
                        }
                    }
                }
            }

            setupViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // nativeAd stays null when the app is purchased or the views were never built, hence the
        // check.
        if (nativeAd != null) {
            nativeAd.destroyAd();
        }
    }

    void setupViews() {
        setContentView(R.layout.activity_gallery);

        // Queried once, so the grid shows the ids as they were when the activity was created.
        final ArrayList<Long> imageIds = queryImageIds(getContentResolver());

        GridView gv = findViewById(com.in.app.camcap.R.id.gridView);

        GalleryAdapter adapter = new GalleryAdapter(
                getApplicationContext(), R.layout.gallery_item, imageIds
        );

        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position goes into the shared App object for the next screen. id is the
                // adapter's getItemId, which is the media store _ID, so it builds the image
                // content URI directly.
                GalleryActivity.this.app.selectedIndex = position;

                if (app.filterModeRequested == true) {
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(id));

                    Intent it = new Intent(GalleryActivity.this, EditorActivity.class);
                    it.setData(uri);
                    startActivity(it);
                }

                // finish runs in both cases, so outside filter mode a tap only records the
                // selection and closes the gallery.
                finish();
            }
        });

        ImageButton ib = findViewById(com.in.app.camcap.R.id.imageButtonReturn);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving filter mode clears the flag and explicitly reopens CameraActivity;
                // otherwise finish alone returns to whatever is below.
                if (GalleryActivity.this.app.filterModeRequested == true) {
                    // フィルターモードを解除してカメラに戻る
                    GalleryActivity.this.app.filterModeRequested = false;
                    startActivity(new Intent(GalleryActivity.this, CameraActivity.class));
                }

                finish();
            }
        });

        // Runs before onCreate returns, so the cells created by the first layout pass already use
        // the screen-based size.
        updateThumbnailSize();

        if (app.isPurchased()) {
            findViewById(com.in.app.camcap.R.id.frameLayoutNativeAd).setVisibility(View.GONE);
        } else {
            nativeAd = new NativeAdLoader(this, com.in.app.camcap.R.id.frameLayoutNativeAd);
            nativeAd.loadAd();
        }
    }

    /**
     * Maps each image id to a thumbnail cell; getItemId returns the media store id itself, which
     * the click listener relies on.
     */
    private class GalleryAdapter extends BaseAdapter {

        int layoutId;
        ArrayList<Long> imageIds;
        Context context;
        LayoutInflater inflater;

        GalleryAdapter(Context context, int layoutId, ArrayList<Long> imageIds) {
            this.layoutId = layoutId;
            this.imageIds = imageIds;
            this.context = context;

            this.inflater = (LayoutInflater) this.context.getSystemService(
                    LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageIds.size();
        }

        @Override
        public Object getItem(int i) {
            return imageIds.get(i);
        }

        @Override
        public long getItemId(int i) {
            return imageIds.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final long imageId = imageIds.get(position);
            View v;
            // A recycled view already carries a ViewHolder with a sized ImageView, so only newly
            // inflated cells get the thumbnailSize layout and a holder tag.
            if (convertView != null) {
                v = convertView;
            } else { // 新たに生成.
                v = inflater.inflate(layoutId, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.imageView = v.findViewById(com.in.app.camcap.R.id.imageView);
                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                layoutParams.width = thumbnailSize;
                layoutParams.height = thumbnailSize;
                holder.imageView.setLayoutParams(layoutParams);

                v.setTag(holder);
            }

            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));

            // Loads by content URI, resizes to a thumbnailSize square and center-crops, so at size
            // 270 a 4000x3000 photo becomes 270x270 with the long side trimmed.
            RequestCreator builder = Picasso.with(context).load(uri);
            builder.resize(thumbnailSize, thumbnailSize);
            builder.centerCrop();

            ViewHolder holder = (ViewHolder) v.getTag();
            builder.into(holder.imageView);

            return v;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }

    /**
     * Takes the display width and divides it by four, dropping any remainder: a 1080-pixel-wide
     * screen gives 270 and a 1440 one gives 360.
     */
    void updateThumbnailSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        thumbnailSize = size.x / 4;
    }
}
