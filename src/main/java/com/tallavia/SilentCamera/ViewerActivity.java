/*
 * Loads the gallery's image ids once in onCreate into imageUris and pages over them. The pager
 * index equals the list index, and that index is what app.imagePosition and app.selectedIndex
 * hold. The Gallery button passes the current index to GalleryActivity and takes the pick back in
 * onActivityResult. The Edit button passes the current image to EditorActivity and finishes this
 * activity.
 */
package com.tallavia.SilentCamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.in.app.camcap.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages through the photos newest first, in the grid's order. It opens on the newest, or on the
 * photo left in the editor without a save (app.imagePosition); the grid's pick (app.selectedIndex)
 * moves it there. The editor starts it again, so it closes when the editor opens.
 */
public class ViewerActivity extends AppCompatActivity {
    App app;
    ViewPagerFixed viewPager;
    /**
     * Filled only in onCreate, so photos added later appear only when the activity is created
     * again.
     */
    ArrayList<Uri> imageUris = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_viewer);
        // Must run before the adapter is set, because the adapter reads the size of this list.
        queryImages();
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImagePagerAdapter());
        // The saved position is used only on the return from the editor. fromViewer is cleared at
        // once, so the next open starts on the newest photo.
        if (app.fromViewer && app.imagePosition >= 0) viewPager.setCurrentItem(app.imagePosition, false);
        app.fromViewer = false;

        findViewById(R.id.imageButtonReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.imageButtonGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid opens on the photo shown now; filterModeRequested is cleared before the
                // grid starts.
                app.selectedIndex = viewPager.getCurrentItem();
                app.filterModeRequested = false;
                startActivityForResult(new Intent(ViewerActivity.this, GalleryActivity.class), 0);
            }
        });
        findViewById(R.id.imageButtonEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no photos there is nothing to edit, and the index below would be out of
                // range.
                if (imageUris.isEmpty()) return;
                app.imagePosition = viewPager.getCurrentItem();
                app.fromViewer = true;
                Intent intent = new Intent(ViewerActivity.this, EditorActivity.class);
                // The editor receives the current page's content URI as its data.
                intent.setData(imageUris.get(app.imagePosition));
                startActivity(intent);
                // Finishing here keeps only the copy of the viewer that the editor later starts on
                // the stack.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the grid: a pick set app.selectedIndex, the grid's return button left it as it was.
        viewPager.setCurrentItem(app.selectedIndex, false);
    }

    /**
     * Each id is appended as the last path segment of the external images URI, keeping the order
     * GalleryActivity returns.
     */
    void queryImages() {
        for (long id : GalleryActivity.queryImageIds(getContentResolver())) {
            imageUris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)));
        }
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageUris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's object is its ImageView, so a view matches only itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ViewerActivity.this);
            // Picasso loads off the main thread and scales the photo to fit the view without
            // cropping it.
            Picasso.with(ViewerActivity.this).load(imageUris.get(position)).fit().centerInside().into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
