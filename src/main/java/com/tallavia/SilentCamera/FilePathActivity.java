/*
 * A screen for choosing a writable save folder, by browsing the primary external storage or a
 * detected SD card folder. onCreate finds the SD card path, wires the buttons and shows the first
 * listing. listDirectories lists the subfolders of currentPath plus "..", and a tap on an entry
 * changes currentPath and lists again. OK test-writes a file into currentPath and, if that works,
 * saves it to app.selectedPath and the "path" pref; the SD card folder on KitKat and later first
 * needs a confirmation dialog. A banner ad is loaded unless the user has bought ad-free.
 */
package com.tallavia.SilentCamera;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.in.app.camcap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePathActivity extends AppCompatActivity {
    AdView adView=null;
    App app;
    CustomToast toast;

    ListView listView;
    TextView pathText;
    /**
     * The folder currently shown. Every navigation sets this first and then calls listDirectories,
     * which reads it.
     */
    String currentPath;
    /**
     * Loaded from the pref in onCreate, but browsing starts at the storage root; only the reset
     * button moves the listing to it.
     */
    String defaultPath;
    /**
     * Stays null when no second storage folder is found, and the SD card row is then disabled.
     */
    String sdCardPath = null;

    /**
     * Returns the paths of removable volumes that exist and can be listed. If any reflective call
     * throws, it returns whatever was gathered so far, which may be an empty array.
     */
    public static String[] getRemovableStoragePaths(Context applicationContext) {
        List<String> removableStoragePathList = new ArrayList<>();
        try {
            // StorageManager.getVolumeList is not public, so it is called via reflection
            StorageManager sm = (StorageManager)applicationContext.getSystemService(Context.STORAGE_SERVICE);
            Object[] mVolumes = (Object[]) sm.getClass().getDeclaredMethod("getVolumeList").invoke(sm);
            for(Object volume : mVolumes) {
                Method getPath = volume.getClass().getDeclaredMethod("getPath");
                Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
                String path = (String)getPath.invoke(volume);
                boolean removable = ((Boolean) isRemovable.invoke(volume)).booleanValue();
                if (removable) {
                    File storage = new File(path);
                    // list() returns null for an unmounted or unreadable directory, so such
                    // volumes are skipped.
                    if (storage.exists() && storage.list() != null)
                        removableStoragePathList.add(path);
                }
            }
        }catch(Throwable exception) {}
        return removableStoragePathList.toArray(new String[removableStoragePathList.size()]);
    }

    /**
     * Shows the subfolders of currentPath plus "..", sorted by String order. ".." therefore comes
     * before any name that starts with a digit or letter, because '.' sorts before both.
     */
    public void listDirectories() {
        List<String> directories = new ArrayList<>();
        File target = new File(currentPath);
        // listFiles returns null when currentPath is missing or unreadable, and that sends control
        // to the else branch.
        File[] files = target.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) directories.add(files[i].getName());
            }
            directories.add("..");
            Collections.sort(directories);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list, directories);
            listView.setAdapter(adapter);
            // A fresh listener is set on each listing. It reads currentPath only when tapped, so
            // it acts on the folder currently shown.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selectedFromList = (String) (listView.getItemAtPosition(position));
                    if (selectedFromList.equals("..")) {
                        // ".." does nothing at the internal storage root or at sdCardPath, so
                        // climbing never goes above either of them.
                        if(currentPath.equals(Environment.getExternalStorageDirectory().getPath()) || currentPath.equals(sdCardPath))return;
                        // For example, /storage/emulated/0/DCIM becomes /storage/emulated/0.
                        String parentPath = new File(currentPath).getParentFile().getAbsolutePath();
                        if (parentPath.equals("/")) return;
                        currentPath = parentPath;
                        pathText.setText(currentPath);
                    } else {
                        // Joined with "/", so /storage/emulated/0 plus DCIM gives
                        // /storage/emulated/0/DCIM.
                        currentPath = currentPath + "/" + selectedFromList;
                        pathText.setText(currentPath);
                    }
                    listDirectories();
                }
            });
            listView.invalidate();
            listView.invalidateViews();
        } else {
            // An unreadable folder moves currentPath to its parent, except when the parent is "/",
            // and the parent is listed in its place.
            String parentPath = new File(currentPath).getParentFile().getAbsolutePath();
            if (parentPath.equals("/")) return;
            currentPath = parentPath;
            pathText.setText(currentPath);
            listDirectories();
        }
    }

    /**
     * Asks for confirmation before saving to the SD card folder. The positive button is enabled
     * only while the agree box is checked, and its text color follows that state. Confirming saves
     * currentPath the same way OK does and closes the screen. The negative button closes only the
     * dialog, so browsing continues.
     */
    void showPathConfirmDialog(){
        LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout=inflater.inflate(R.layout.dialog_consent, findViewById(R.id.linearLayoutMain));
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setView(layout);
        final AlertDialog dialog=builder.create();
        try {
            // An error while setting the window background is ignored, so the dialog is still
            // shown.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }catch(Throwable e){}
        TextView textViewTitle=layout.findViewById(R.id.title);
        TextView textViewMessage=layout.findViewById(R.id.message);
        textViewTitle.setText(R.string.alert);
        textViewMessage.setText(R.string.path_alert);

        final Button buttonPositive = layout.findViewById(R.id.buttonPositive);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.selectedPath = currentPath;
                app.prefs.putString("path", app.selectedPath);
                toast.showMessage(R.string.path_change, Gravity.BOTTOM, 0, 350);
                dialog.dismiss();
                finish();
            }
        });

        CheckBox checkBox=layout.findViewById(R.id.checkBoxAgree);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonPositive.setEnabled(isChecked);
                if(isChecked){
                    buttonPositive.setTextColor(Color.WHITE);
                }else{
                    buttonPositive.setTextColor(getResources().getColor(R.color.bright_foreground_material_dark));
                }
            }
        });
        Button buttonNegative = layout.findViewById(R.id.buttonNegative);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat and later, the second entry from getExternalFilesDirs is taken as the SD card.
        // That entry is this app's own files folder on the card, ending in
        // Android/data/<package>/files, not the card root. A null entry throws there, and the
        // catch leaves sdCardPath null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                File[] dirs = getExternalFilesDirs(null);
                if (dirs.length > 1) sdCardPath=dirs[1].getPath();
            } catch (Exception e) {}
        }else{
            try {
                // When no removable volume is found the array is empty, so result[0] throws, and
                // the catch leaves sdCardPath null.
                String[] result = getRemovableStoragePaths(this);
                if (result[0] != null) sdCardPath = result[0];
            }catch (Exception e){}
        }
        app=(App)getApplication();
        toast=new CustomToast(this);
        setContentView(R.layout.activity_file_path);

        listView = findViewById(R.id.listView1);
        defaultPath=app.prefs.getString("path",null);
        if(defaultPath==null)defaultPath= Environment.getExternalStorageDirectory().getPath()+"/In Camera";
        // Browsing always starts at the primary external storage root, whatever path is saved.
        currentPath=Environment.getExternalStorageDirectory().getPath();
        pathText=findViewById(R.id.TextView3);
        pathText.setText(currentPath);

        ImageButton buttonReturn=findViewById(R.id.imageButtonReturn);
        buttonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button okButton=findViewById(R.id.button1);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error=false;
                // Checks that the selected directory is writable
                try {
                    // The test file is created, closed and deleted; any exception, such as a
                    // permission error, marks the folder as unusable.
                    String filename=currentPath+"/tmp.txt";
                    FileOutputStream out = new FileOutputStream(new File(filename));
                    out.close();
                    new File(filename).delete();
                }catch(Throwable e){
                    error=true;
                }
                if(error){
                    toast.showMessage(R.string.path_error, Gravity.BOTTOM, 0, 350);
                    return;
                }
                // Only the SD card folder itself triggers the confirmation, because the check uses
                // equals; its subfolders are saved directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && currentPath.equals(sdCardPath)) {
                    showPathConfirmDialog();
                    return;
                }
                app.selectedPath = currentPath;
                app.prefs.putString("path", app.selectedPath);
                toast.showMessage(R.string.path_change, Gravity.BOTTOM, 0, 350);
                finish();
            }
        });

        Button cancelButton=findViewById(R.id.button2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button resetButton=findViewById(R.id.button3);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset stores the default folder at once, without a write test, and lists it. If
                // that folder does not exist, listDirectories falls back to its parent.
                defaultPath=Environment.getExternalStorageDirectory().getPath()+"/In Camera";
                app.selectedPath=defaultPath;
                app.prefs.putString("path", app.selectedPath);
                currentPath=defaultPath;
                pathText.setText(currentPath);

                listDirectories();
            }
        });

        LinearLayout linearLayoutStorage=findViewById(R.id.linearLayoutStorage);
        linearLayoutStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPath=Environment.getExternalStorageDirectory().getPath();
                pathText.setText(currentPath);
                listDirectories();
            }
        });
        LinearLayout linearLayoutSdCard=findViewById(R.id.linearLayoutSdCard);
        if(sdCardPath==null){
            linearLayoutSdCard.setEnabled(false);
            linearLayoutSdCard.setClickable(false);
        }else{
            linearLayoutSdCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sdCardPath == null) return;
                    currentPath = sdCardPath;
                    pathText.setText(currentPath);
                    listDirectories();
                }
            });
        }
        listDirectories();

        // For purchased users the ad view is hidden and adView stays null, so the lifecycle
        // methods below skip it.
        if(app.isPurchased())findViewById(R.id.adView).setVisibility(View.GONE);
        else{
            adView=findViewById(R.id.adView);
            adView.loadAd(app.adRequest);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

    /**
     * Pause, resume and destroy are forwarded to the banner only when one was loaded.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }
}
