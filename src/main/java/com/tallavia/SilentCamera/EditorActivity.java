/*
 * Lets the user restyle one photo, given as the intent's data URI, with a preset filter,
 * brightness, saturation, a vignette and an optional date stamp, and save the result as a new
 * JPEG. onCreate checks permissions, decodes a downsampled and rotated copy of the photo plus a
 * small square thumbnail, and wires up the buttons. The first window focus comes after views have
 * their measured sizes, so that is when the preview strips are built, the image view is sized and
 * the date layer is drawn. The editing state lives in a few int and boolean fields, and
 * buildFilterChain turns them into one GPUImage filter list. That list drives the live
 * GPUImageView, every preview thumbnail and the saved file alike. Saving renders the list onto the
 * full image offscreen, writes it into the chosen folder, copies EXIF dates and registers the file
 * in the media store.
 */
package com.tallavia.SilentCamera;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.in.app.camcap.R;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * All editing state is kept in plain fields that buildFilterChain reads, so any code that changes
 * a field and wants the screen to follow must call applyFilters afterwards.
 */
public class EditorActivity extends AppCompatActivity {

	/**
	 * Starts at 3 so the effect strip is the active control, matching the effect button
	 * highlighted in onCreate; the scroll listeners use this value to decide which strip may
	 * change its setting.
	 */
	int editMode=3;		//明度=0, 彩度=1, 周辺光量化=2, テクスチャ=3
	/**
	 * Lightness and saturation run from 0 to 100 with 50 as neutral: 50 gives a brightness offset
	 * of 0 and a saturation factor of 1.0, so the default chain leaves the photo unchanged.
	 */
	int lightness=50;
	int saturation=50;
	/**
	 * Vignette strength runs from 0 to 100; 0 leaves the vignette filter out of the chain
	 * entirely.
	 */
	int vignette=0;
	/**
	 * Index into addFilterByIndex, from 0 to 20; the same number is also a position in
	 * highlightButton's button array.
	 */
	int filterIndex=0;
	/**
	 * Replaced by the real display width in onCreate; the scroll strips map a scroll offset of one
	 * screenWidth to a value of 100.
	 */
	int screenWidth=1080;
	/**
	 * One seventh of the screen width, so seven preview thumbnails span about one screen; on a
	 * 1080 px display it is 154.
	 */
	int thumbSize=150;
	int imageOrientation=0;
	/**
	 * Becomes true once the user scrolls the vignette strip to a non-zero value. After that,
	 * choosing a preset filter no longer overwrites vignette with the preset's own 0 or 10. Only
	 * the reset dialog clears it.
	 */
	boolean vignetteChanged=false;
	/**
	 * Default true so that below Android 6.0, where checkPermissions skips the runtime check,
	 * onCreate goes on.
	 */
	boolean cameraGranted=true;
	boolean storageGranted=true;
	/**
	 * Makes the size-dependent setup in onWindowFocusChanged run only once, on the first focus
	 * after layout.
	 */
	boolean firstLayout=true;
	/**
	 * Set by each onResume and consumed by the next focus change, so the ad view is resumed once
	 * per resume; during the first onResume the ad view does not exist yet.
	 */
	boolean adResumePending=true;
	AdView adView=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//パーミッションを確認して必要ならパーミッションリクエストへ転送
		checkPermissions();
		// checkPermissions may already have started the permission screen and called finish;
		// returning here skips inflating and loading anything for an activity that is closing.
		if(!(cameraGranted && storageGranted)) return;

		setContentView(R.layout.activity_editor);

		app=(App)getApplication();

		Display display=getWindowManager().getDefaultDisplay();
		Point p=new Point();
		display.getSize(p);
		// Needed before any sizing below: thumbSize, the filter button width and the
		// scroll-to-value mapping all derive from it.
		screenWidth=p.x;

		int screenHeight=p.y;
		thumbSize=screenWidth/7;

		//戻るボタンイベント
		returnButton=findViewById(R.id.imageButtonReturn);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unedited image leaves at once; otherwise a confirmation dialog guards the
				// edits, which are lost on leaving.
				if(!isUnedited()) {
					final AlertDialogBuilder builder=new AlertDialogBuilder(EditorActivity.this, 0);
					builder.setTitle(R.string.reset_image_alert);
					builder.setMessage(R.string.reset_image_text);
					builder.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
						public void onClick(View l) {
							// Returns to the viewer only when the flag on the application object
							// says the editor was opened from it.
							if(app.fromViewer) {
								Intent intent=new Intent(EditorActivity.this, ViewerActivity.class);
								startActivity(intent);
							}

							builder.dismiss();
							finish();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), null);
					builder.show();
				}
				else {
					if(app.fromViewer) {
						Intent intent=new Intent(EditorActivity.this, ViewerActivity.class);
						startActivity(intent);
					}

					finish();
				}
			}
		});

		//保存ボタンイベント
		saveButton=findViewById(R.id.imageButtonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unedited image is not saved. Filters are rendered onto a copy of the full
				// image, so a save that fails leaves the edits to be saved again.
				if(!isUnedited()) {
					LinkedList<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();

					// Built from the same fields as the live preview, so the saved file matches
					// what is shown, but it is rendered at the full decoded resolution instead of
					// on screen.
					buildFilterChain(filters, filterIndex);

					//フィルタ
					Bitmap filtered=renderFilters(image, filters);

					//画像を保存
					String path=createImagePath();
					// createImagePath returns null when no folder can be made; new File(null) then
					// throws inside saveBitmap, which turns that into false and this toast.
					if(!saveBitmap(filtered, path)) {
						new CustomToast(EditorActivity.this).showMessage(R.string.path_error, Gravity.BOTTOM, 0, 350);
						return;
					}

					if(app.fromViewer) {
						Intent intent=new Intent(EditorActivity.this, ViewerActivity.class);
						startActivity(intent);
					}

					finish();
					// Runs after finish because finish only schedules the close; the shared image
					// position is set to -1 after each successful save.
					app.imagePosition=-1;
				}
			}
		});


		//日付ボタンイベント
		dateButton=findViewById(R.id.imageButtonDate);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dateBitmap stays null when drawDateStamp found no date or failed, and in that
				// case the button does nothing.
				if(dateBitmap!=null) {
					// The icon is set for the state being switched to before dateEnabled flips;
					// applyFilters then adds or drops the screen-blend date layer at the end of
					// the chain.
					if(dateEnabled) dateButton.setImageResource(R.drawable.ic_date_off_white_24dp);
					else dateButton.setImageResource(R.drawable.ic_date_on_white_24dp);

					dateEnabled=!dateEnabled;
					applyFilters();
				}
			}
		});

		footerLayout=findViewById(R.id.linearLayoutFooter);


		//初期化ボタンイベント
		resetButton=findViewById(R.id.buttonReset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isUnedited()) {
					final AlertDialogBuilder builder=new AlertDialogBuilder(EditorActivity.this, 0);
					builder.setTitle(R.string.reset_image_alert);
					builder.setMessage(R.string.reset_image_text);
					builder.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
						public void onClick(View v) {
							// Restores exactly the values isUnedited checks, and also clears
							// vignetteChanged so filter presets may set the vignette again.
							lightness=50;
							saturation=50;
							vignette=0;
							filterIndex=0;
							vignetteChanged=false;
							dateEnabled=false;

							applyFilters();

							// The scrolls are posted so they run after pending layout. Half a
							// screen maps back to 50 through the scroll formula, e.g. 540 of 1080
							// gives 100*540/1080 = 50. The vignette strip goes to 0, which its
							// listener ignores because that equals the place of the current
							// vignette of 0.
							lightnessScrollView.post(new Runnable() {
								public void run() {
									lightnessScrollView.scrollTo(screenWidth/2, 0);
								}
							});

							saturationScrollView.post(new Runnable() {
								public void run() {
									saturationScrollView.scrollTo(screenWidth/2, 0);
								}
							});

							vignetteScrollView.post(new Runnable() {
								public void run() {
									vignetteScrollView.scrollTo(0, 0);
								}
							});

							highlightButton(filterIndex);
							// The effect strip carries no setting, so moving it back to the start
							// only brings the first filters into view again.
							effectScrollView.scrollTo(0, 0);

							builder.dismiss();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), null);
					builder.show();
				}
			}
		});

		lightnessButton=findViewById(R.id.buttonLightness);
		lightnessButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The control frames are assigned only during the first-focus setup; until then
				// these calls throw, and the catch makes the tap do nothing.
				try {
					editMode=0;

					//コントロールの表示/非表示
					lightnessFrame.setVisibility(View.VISIBLE);
					saturationFrame.setVisibility(View.INVISIBLE);
					vignetteFrame.setVisibility(View.INVISIBLE);
					effectScrollView.setVisibility(View.INVISIBLE);

					//モードボタンの強調と解除
					updateModeHighlight();
				}
				catch(Throwable e) {}
			}
		});

		saturationButton=findViewById(R.id.buttonSaturation);
		saturationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					editMode=1;

					//コントロールの表示/非表示
					lightnessFrame.setVisibility(View.INVISIBLE);
					saturationFrame.setVisibility(View.VISIBLE);
					vignetteFrame.setVisibility(View.INVISIBLE);
					effectScrollView.setVisibility(View.INVISIBLE);

					//モードボタンの強調と解除
					updateModeHighlight();
				}
				catch(Throwable e) {}
			}
		});

		vignetteButton=findViewById(R.id.buttonVignette);
		vignetteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					editMode=2;

					//コントロールの表示/非表示
					lightnessFrame.setVisibility(View.INVISIBLE);
					saturationFrame.setVisibility(View.INVISIBLE);
					vignetteFrame.setVisibility(View.VISIBLE);
					// Posted so the scroll happens after the frame becomes visible. For example,
					// vignette 10 on a 1080 px screen scrolls to 108; the listener sees 108 equal
					// to 10*1080/100 and leaves vignetteChanged alone, so a preset vignette is not
					// taken as a user edit.
					vignetteScrollView.post(new Runnable() {
						public void run() {
							int position=vignette*screenWidth/100;
							vignetteScrollView.scrollTo(position, 0);
						}
					});
					effectScrollView.setVisibility(View.INVISIBLE);

					//モードボタンの強調と解除
					updateModeHighlight();
				}
				catch(Throwable e) {}
			}
		});

		effectButton=findViewById(R.id.buttonEffect);
		effectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					editMode=3;

					//コントロールの表示/非表示
					lightnessFrame.setVisibility(View.INVISIBLE);
					saturationFrame.setVisibility(View.INVISIBLE);
					vignetteFrame.setVisibility(View.INVISIBLE);
					effectScrollView.setVisibility(View.VISIBLE);

					//モードボタンの強調と解除
					updateModeHighlight();
				}
				catch(Throwable e) {}
			}
		});

		// Matches editMode's starting value of 3.
		effectButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));

		// The photo to edit comes only from the intent's data URI. Both loaders swallow their own
		// errors, so a failure shows up as a null field, checked below.
		imageUri=getIntent().getData();
		loadImage();
		loadThumbnail();

		// loadThumbnail falls back to a bundled drawable, so thumbnail is null only if that also
		// fails; the activity stops here and waits for the dialog to finish it.
		if(image==null || thumbnail==null) {
			showReadError();
			return;
		}

		// Runs now because it needs only screenWidth and the thumbnail; the strips that read view
		// heights wait for onWindowFocusChanged.
		setupFilterRowOne();

		//フィルタをGPUImageViewに設定
		gpuImageView=findViewById(R.id.gpuimage);
		// CENTER_INSIDE keeps the whole photo visible; resizeImageView later fits the view itself
		// to the photo's aspect ratio.
		gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		gpuImageView.setImage(image);

		gpuImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch-down on the image shows or hides the top buttons and the footer.
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					toggleFooterVisibility();
				}
				// Returns false so the touch is not consumed.
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView is only created when the app is not purchased, hence the null checks here and in
		// onPause.
		if(adView!=null) adView.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(adView!=null) adView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ad is resumed in onWindowFocusChanged instead, where adView is known to exist after
		// the first layout.
		adResumePending=true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		//画像とサムネイルが読み込めていない場合は何もしない
		if(image==null || thumbnail==null) return;

		// At first focus the layout pass is done, so the getHeight and getWidth calls in the
		// preview strips and in resizeImageView return real sizes rather than 0.
		if(firstLayout) {
			//各行の写真を作成
			setupLightnessPreview();
			setupSaturationPreview();
			setupVignettePreview();
			// Row two and the strips are built here, after row one in onCreate; highlightButton
			// needs every button from both rows to be assigned.
			setupFilterRowTwo();

			//バナーに広告を表示
			if(app.isPurchased()) {
				View view=findViewById(R.id.adView);
				view.setVisibility(View.GONE);
			}
			else if(adView==null) {
				adView=findViewById(R.id.adView);
				// Loaded only once, because adView stays non-null afterwards even when focus
				// returns later.
				adView.loadAd(app.adRequest);
			}

			//画像ビューのサイズを調整
			resizeImageView();

			//日付スタンプを設定
			drawDateStamp();

			// Cleared last so a later focus change never rebuilds the strips, adds duplicate
			// scroll listeners or reloads the ad.
			firstLayout=false;
		}

		// Focus changes arrive both when focus is gained and when it is lost; the flag limits the
		// resume call to the first one after each onResume.
		if(adResumePending) {
			if(adView!=null) adView.resume();
			adResumePending=false;
		}
	}

	//保存先フォルダに保存する画像のパスを生成
	String createImagePath() {
		// Prefers the folder kept on the application object; null falls back to a fixed folder
		// under external storage.
		String path=app.selectedPath;
		if(path==null) path=Environment.getExternalStorageDirectory().getPath()+"/In Camera";

		File file=new File(path);
		// A stored folder that no longer exists is replaced by the default one, which is created
		// if needed and then saved as the new choice in the preferences.
		if(!file.exists()) {
			CustomToast toast=new CustomToast(this);
			toast.showMessage(R.string.path_not_found, Gravity.BOTTOM, 0, 350);

			path=Environment.getExternalStorageDirectory().getPath()+"/In Camera";
			file=new File(path);

			if(!file.exists()) {
				// mkdir creates only the last path element; if it fails, the caller gets null and
				// the save reports the path error.
				if(!file.mkdir()) return(null);
			}

			app.selectedPath=path;
			app.prefs.putString("path", app.selectedPath);
			toast.showMessage(R.string.path_change, Gravity.BOTTOM, 0, 350);
		}

		//日時によるファイル名の生成
		java.util.Date date=new java.util.Date();
		java.text.SimpleDateFormat df=new java.text.SimpleDateFormat("yyyyMMdd_HHmmssSSS", java.util.Locale.getDefault());
		// The name is the time down to milliseconds: 8 date digits, an underscore and 9 time
		// digits, plus .jpg. Saves made within the same second therefore still differ unless they
		// share a millisecond.
		return(file+"/"+df.format(date)+".jpg");
	}

	//画像読込エラーの場合
	void showReadError() {
		// The dialog cannot be cancelled, so its single button, which finishes the activity, is
		// the only way out.
		final AlertDialogBuilder builder=new AlertDialogBuilder(EditorActivity.this, 0);
		builder.setTitle(R.string.Image_read_error_title);
		builder.setMessage(R.string.Image_read_error_message);
		builder.setSingleButton(R.string.ok, new View.OnClickListener() {
			public void onClick(View l) {
				builder.dismiss();
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Rebuilds the whole chain from the fields on each call and hands it to the on-screen view;
	 * every setting change goes through here. gpuImageView must already be set, which holds only
	 * once onCreate has reached it.
	 */
	void applyFilters() {
		LinkedList<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();

		buildFilterChain(filters, filterIndex);

		gpuImageView.setFilter(new GPUImageFilterGroup(filters));
	}

	//画像のサイズを2の乗数分の1に変換する
	int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		//画像だけを読み込んで結果はoptionsに出力
		int height=options.outHeight;
		int width=options.outWidth;
		int inSampleSize=1;

		// Divides the shorter side by the request, so the shorter side ends near 2048 while the
		// longer side may stay larger. For example, 4000x3000 gives ceil(3000/2048) = 2, and
		// 6000x9000 gives ceil(6000/2048) = 3.
		if(height>reqHeight || width>reqWidth) {
			if(width>height) inSampleSize=(int)Math.ceil((float)height/reqHeight);
			else inSampleSize=(int)Math.ceil((float)width/reqWidth);
		}

		//2の乗数値に変換する
		if(inSampleSize>2) {
			// Values above 2 round up to the next power of two: 3 becomes 4 and 5 becomes 8, so
			// 6000x9000 is decoded at a quarter size, 1500x2250. Values 1 and 2 pass through
			// unchanged.
			inSampleSize=(int)Math.pow(2, Math.ceil(Math.log((float)inSampleSize)/Math.log(2)));
		}

		return(inSampleSize);
	}

	void buildFilterChain(List<GPUImageFilter> filterList, int index) {
		// Clears first because callers reuse one list for several thumbnails. The order is fixed:
		// preset style, brightness, saturation, vignette, then the date layer last. The stamp is
		// therefore screen-blended over the finished adjustments instead of being altered by them.
		filterList.clear();

		//フィルタ
		addFilterByIndex(filterList, index);

		//明度
		addLightnessFilter(filterList);

		//彩度
		addSaturationFilter(filterList);

		//周辺光量化
		addVignetteFilter(filterList);

		//日付
		if(dateEnabled) addDateFilter(filterList);
	}

	void highlightButton(int index) {
		// The array order must match addFilterByIndex: position 0 is the original button, 1
		// monochrome, and so on up to 20. A new filter's button has to sit at its index here.
		ImageButton[] buttons=new ImageButton[] {
			originalButton, monochromeButton, sepiaButton, processButton, retroButton, passionButton, vintageButton,
			hdrButton, artButton, miniatureButton, sketchButton, sphereButton, deliciousButton, memoryButton, pureButton,
			cherryButton, toyButton, gothicButton, honeyButton, sunsetButton, beautyButton
		};

		int i=0;
		for(ImageButton button : buttons) {
			// An index outside 0 to 20 leaves every button unhighlighted.
			if(i==index) button.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));
			else button.setBackground(null);
			i++;
		}
	}

	void selectFilter(int index) {
		// Shared by every filter button: store the index, highlight its button, then re-render the
		// preview.
		filterIndex=index;
		highlightButton(filterIndex);
		applyFilters();
	}

	void addSutroFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		// Curve files are opened from raw resources and parsed on each chain build, so every
		// slider step re-reads the selected curve.
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.sutro));
		filters.add(filter);
	}

	void addSmoothToonFilter(List<GPUImageFilter> filters) {
		GPUImageSmoothToonFilter filter=new GPUImageSmoothToonFilter();
		filters.add(filter);
	}

	void addEarlybirdFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.earlybird));
		filters.add(filter);
	}

	void addWaldenFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.walden));
		filters.add(filter);
	}

	void addMiniatureFilter(List<GPUImageFilter> filters) {
		GPUImageSharpenFilter filter0=new GPUImageSharpenFilter();
		// The sharpening runs before MiniatureFilter because it is added to the list first.
		filter0.setSharpness(2.0f);

		MiniatureFilter filter1=new MiniatureFilter();

		filters.add(filter0);
		filters.add(filter1);
	}

	void addMonochromeFilter(List<GPUImageFilter> filters) {
		// Monochrome and sepia share the same high-contrast curve ahead of their color step, so
		// contrast is raised before color is removed or toned.
		GPUImageToneCurveFilter filter0=new GPUImageToneCurveFilter();
		filter0.setFromCurveFileInputStream(getResources().openRawResource(R.raw.high_contrast));

		GPUImageGrayscaleFilter filter1=new GPUImageGrayscaleFilter();

		filters.add(filter0);
		filters.add(filter1);
	}

	void addIdentityFilter(List<GPUImageFilter> filters) {
		// A pass-through filter, so the original choice still gives the group one entry ahead of
		// the adjustments.
		filters.add(new GPUImageFilter());
	}

	void addToasterFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.toaster));
		filters.add(filter);
	}

	void addProcessFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.process));
		filters.add(filter);
	}

	boolean footerVisible=true;
	void toggleFooterVisibility() {
		// The footer starts shown, so the first tap hides it.
		if(footerVisible) {
			// INVISIBLE keeps the space reserved, so the image view does not shift or resize when
			// the controls hide.
			returnButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.INVISIBLE);
			dateButton.setVisibility(View.INVISIBLE);
			footerLayout.setVisibility(View.INVISIBLE);
		}
		else {
			returnButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			dateButton.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.VISIBLE);
		}

		footerVisible=!footerVisible;
	}

	void checkPermissions() {
		try {
			// Below Android 6.0 nothing is checked, and both flags keep their default of true.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
				cameraGranted=(checkSelfPermission(android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED);
				storageGranted=(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED);

				//パーミッションリクエストの画面に転送する
				if(!cameraGranted || !storageGranted) {
					// Either missing permission sends the user to the permission screen, tagged
					// with this activity's name in the intentFrom extra.
					Intent intent=new Intent(EditorActivity.this, PermissionActivity.class);
					intent.putExtra("intentFrom", "EditorActivity");
					startActivity(intent);
					// finish alone does not stop onCreate, which is why onCreate tests the flags
					// again and returns.
					finish();
				}
			}
		}
		catch(Throwable e) {}
	}

	/**
	 * Set from the launching intent and reopened by the loaders, the EXIF readers and
	 * writeExifDate at save time, so it must stay readable for the whole session.
	 */
	Uri imageUri;
	LinearLayout footerLayout;
	Button resetButton;
	Button lightnessButton;
	Button saturationButton;
	Button vignetteButton;
	Button effectButton;

	ImageButton originalButton;
	ImageButton monochromeButton;
	ImageButton sepiaButton;
	ImageButton processButton;
	ImageButton retroButton;
	ImageButton passionButton;
	ImageButton hdrButton;
	ImageButton artButton;
	ImageButton vintageButton;
	ImageButton sketchButton;
	ImageButton sphereButton;
	ImageButton miniatureButton;
	ImageButton deliciousButton;
	ImageButton memoryButton;
	ImageButton pureButton;
	ImageButton cherryButton;
	ImageButton toyButton;
	ImageButton gothicButton;
	ImageButton honeyButton;
	ImageButton sunsetButton;
	ImageButton beautyButton;

	HorizontalScrollView effectScrollView;
	HorizontalScrollView lightnessScrollView;
	HorizontalScrollView saturationScrollView;
	HorizontalScrollView vignetteScrollView;

	FrameLayout lightnessFrame;
	FrameLayout saturationFrame;
	FrameLayout vignetteFrame;

	GPUImageView gpuImageView;
	/**
	 * The decoded, downsampled and rotated photo: the source for the preview, the size of the date
	 * layer and the saved file.
	 */
	Bitmap image;
	/**
	 * A square thumbnail, thumbSize pixels per side, used for every preview button and strip
	 * image.
	 */
	Bitmap thumbnail;

	ImageButton returnButton;
	ImageButton saveButton;
	ImageButton dateButton;

	App app;

	private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
		int w=bitmap.getWidth();
		int h=bitmap.getHeight();
		Matrix mtx=new Matrix();
		mtx.postRotate(rotation);
		// Filtering is on, and the returned bitmap takes the rotated bounds; e.g. 4000x3000 turned
		// by 90 becomes 3000x4000.
		return(Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true));
	}

	void resizeImageView() {
		//画像の縦横比に合わせて画像ビューのサイズを調整
		int w=image.getWidth();
		int h=image.getHeight();

		ViewGroup.LayoutParams params=gpuImageView.getLayoutParams();
		// Portrait and square images are fitted to the view's height, landscape ones to its width.
		if(h>=w) {
			//縦長の場合は画像ビューの高さを基準にし幅を計算で求める
			params.height=gpuImageView.getHeight();

			//広告バナーを表示しない場合はその分だけ高さを広げる
			if(app.isPurchased()) {
				float scale=getResources().getDisplayMetrics().density;
				// Claims the 50 dp that the hidden banner would take; at density 3.0 that adds 150
				// px.
				params.height+=(int)(50.0f*scale);
			}

			// Rounds the height down to a multiple of 16, then derives the width from the aspect
			// ratio. A 1650 px height becomes 1648, and a 3000x4000 image then gets 1648*3000/4000
			// = 1236 px of width.
			params.height=params.height/16*16;
			params.width=params.height*w/h;
		}
		else {
			//横長の場合は画像ビューの幅に合わせて高さを調整
			params.width=gpuImageView.getWidth();
			// For example, a 1080 px wide view and a 4000x3000 image give 1080*3000/4000 = 810 px
			// of height.
			params.height=params.width*h/w;
		}

		gpuImageView.setLayoutParams(params);
	}

	void setupLightnessPreview() {
		ImageView imageView;

		imageView=findViewById(R.id.imageViewLightnessFront);

		// Both spacer views get half the screen width and the front view's measured height; that
		// height is only known after layout, which is why this runs from onWindowFocusChanged.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((screenWidth/2), imageView.getHeight());
		imageView.setLayoutParams(params);

		//後ろ側も前側の高さに合わせる
		params=new LinearLayout.LayoutParams((screenWidth/2), imageView.getHeight());
		imageView=findViewById(R.id.imageViewLightnessBack);
		imageView.setLayoutParams(params);


		lightnessFrame=findViewById(R.id.frameLayoutLightness);
		lightnessScrollView=findViewById(R.id.horizontalScrollViewLightness);
		lightnessScrollView.post(new Runnable() {
			public void run() {
				// Starts the strip at about half a screen, the place of the neutral 50: 154*7*0.5
				// = 539 on a 1080 px screen. editMode is 3 at this point, so the listener ignores
				// this scroll.
				lightnessScrollView.scrollTo((int)(thumbSize*7*0.5), 0);
			}
		});

		// A tree observer scroll listener fires for scrolls anywhere in the window, not only in
		// this strip, so the editMode test keeps other strips from changing lightness.
		lightnessScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			public void onScrollChanged() {
				if(editMode==0) {
					// Maps the scroll offset linearly to 0 to 100, e.g. 810 of 1080 gives 75; the
					// preview re-renders on every scroll step.
					lightness=100*lightnessScrollView.getScrollX()/screenWidth;
					applyFilters();
				}
			}
		});

		LinkedList<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();

		imageView=findViewById(R.id.imageViewLightness0);
		// The seven thumbnails show lightness 0, 17, 33, 50, 67, 83 and 100 with no preset filter.
		// Each value is written into the field because buildFilterChain reads the fields;
		// saturation and vignette are still at their defaults here.
		lightness=0;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewLightness1);
		lightness=15+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewLightness2);
		lightness=31+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewLightness3);
		lightness=50;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewLightness4);
		lightness=65+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewLightness5);
		lightness=81+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewLightness6);
		lightness=100;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		// Restores the neutral value the previews overwrote; leaving 100 here would brighten the
		// live image and make isUnedited false.
		lightness=50;
	}

	void setupSaturationPreview() {
		ImageView imageView;

		imageView=findViewById(R.id.imageViewSaturationFront);

		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((screenWidth/2), imageView.getHeight());
		imageView.setLayoutParams(params);

		imageView=findViewById(R.id.imageViewSaturationBack);

		params=new LinearLayout.LayoutParams((screenWidth/2), imageView.getHeight());
		imageView.setLayoutParams(params);


		saturationFrame=findViewById(R.id.frameLayoutSaturation);
		saturationScrollView=findViewById(R.id.horizontalScrollViewSaturation);
		saturationScrollView.post(new Runnable() {
			public void run() {
				// Same starting place and mapping as the lightness strip; saturation 50 gives a
				// factor of 1.0.
				saturationScrollView.scrollTo((int)(thumbSize*7*0.5), 0);
			}
		});

		saturationScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			public void onScrollChanged() {
				if(editMode==1) {
					// For example, 270 of 1080 gives 25, a saturation factor of 0.5.
					saturation=100*saturationScrollView.getScrollX()/screenWidth;
					applyFilters();
				}
			}
		});

		LinkedList<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();

		imageView=findViewById(R.id.imageViewSaturation0);
		// Rendered after setupLightnessPreview restored lightness to 50, so these thumbnails show
		// saturation alone.
		saturation=0;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewSaturation1);
		saturation=15+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewSaturation2);
		saturation=31+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewSaturation3);
		saturation=50;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewSaturation4);
		saturation=65+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewSaturation5);
		saturation=81+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewSaturation6);
		saturation=100;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		// Back to the neutral 50, for the same reason as in the lightness strip.
		saturation=50;
	}

	void setupVignettePreview() {
		ImageView imageView;

		imageView=findViewById(R.id.imageViewVignetteFront);

		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((screenWidth/2), imageView.getHeight());
		imageView.setLayoutParams(params);

		imageView=findViewById(R.id.imageViewVignetteBack);

		params=new LinearLayout.LayoutParams((screenWidth/2), imageView.getHeight());
		imageView.setLayoutParams(params);


		vignetteFrame=findViewById(R.id.frameLayoutVignette);
		// No initial scroll: the strip starts at 0, matching vignette 0.
		vignetteScrollView=findViewById(R.id.horizontalScrollViewVignette);

		vignetteScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			public void onScrollChanged() {
				// A scroll to the current value's own place (the vignette tab moving the strip to
				// it) changes nothing.
				if(editMode==2 && vignetteScrollView.getScrollX()!=vignette*screenWidth/100) {
					// For example, 324 of 1080 gives 30, which is non-zero and marks
					// vignetteChanged; scrolling back to 0 sets vignette to 0 but leaves the flag
					// set.
					vignette=100*vignetteScrollView.getScrollX()/screenWidth;
					if(vignette!=0) vignetteChanged=true;
					applyFilters();
				}
			}
		});

		LinkedList<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();

		imageView=findViewById(R.id.imageViewVignette0);
		// The preview strengths mirror the other strips; 0 shows the thumbnail with no vignette
		// filter at all.
		vignette=0;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewVignette1);
		vignette=15+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewVignette2);
		vignette=31+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewVignette3);
		vignette=50;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewVignette4);
		vignette=65+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewVignette5);
		vignette=81+2;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		imageView=findViewById(R.id.imageViewVignette6);
		vignette=100;
		buildFilterChain(filters, 0);
		imageView.setImageBitmap(renderFilters(thumbnail, filters));

		// Returns to 0 so no vignette is applied until the user asks for one.
		vignette=0;
	}

	void addFilterByIndex(List<GPUImageFilter> filters, int index) {
		// Indexes 0 to 20 each add one or two filters; any other index adds nothing, so the chain
		// then starts with the brightness filter.
		if(index==0) addIdentityFilter(filters);
		else if(index==1) addMonochromeFilter(filters);
		else if(index==2) addSepiaFilter(filters);
		else if(index==3) addProcessFilter(filters);
		else if(index==4) addRetroFilter(filters);
		else if(index==5) addToasterFilter(filters);
		else if(index==6) addAmatorkaFilter(filters);
		else if(index==7) addSmoothToonFilter(filters);
		else if(index==8) addKuwaharaFilter(filters);
		else if(index==9) addMiniatureFilter(filters);
		else if(index==10) addSketchFilter(filters);
		else if(index==11) addGlassSphereFilter(filters);
		else if(index==12) addLoFiFilter(filters);
		else if(index==13) addWaldenFilter(filters);
		else if(index==14) addClarendonFilter(filters);
		else if(index==15) addPink1977Filter(filters);
		else if(index==16) addXpro2Filter(filters);
		else if(index==17) addSutroFilter(filters);
		else if(index==18) addEarlybirdFilter(filters);
		else if(index==19) addKelvinFilter(filters);
		else if(index==20) addMayfairFilter(filters);
	}

	void addLightnessFilter(List<GPUImageFilter> filters) {
		// Maps 0..100 to -1..1: 50 gives 0, 75 gives 0.5 and 0 gives -1.
		float brightness=1.0f*((float)lightness-50.0f)/50.0f;
		filters.add(new GPUImageBrightnessFilter(brightness));
	}

	void addDateFilter(List<GPUImageFilter> filters) {
		// Screen blending takes dateBitmap as its second input. This is reached only with
		// dateEnabled set, and the date button allows that only once dateBitmap exists.
		GPUImageTwoInputFilter filter=new GPUImageScreenBlendFilter();
		filter.setBitmap(dateBitmap);
		filters.add(filter);
	}

	void addPink1977Filter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.pink1977));
		filters.add(filter);
	}

	void addRetroFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.retro));
		filters.add(filter);
	}

	void addAmatorkaFilter(List<GPUImageFilter> filters) {
		// The lookup filter recolors the image through a lookup bitmap, which is decoded again
		// from the drawable on every chain build.
		GPUImageTwoInputFilter filter=new GPUImageLookupFilter();
		filter.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.lookup_amatorka));
		filters.add(filter);
	}

	void addSepiaFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter0=new GPUImageToneCurveFilter();
		filter0.setFromCurveFileInputStream(getResources().openRawResource(R.raw.high_contrast));

		// Full-strength sepia, applied after the shared high-contrast curve.
		GPUImageSepiaToneFilter filter1=new GPUImageSepiaToneFilter(1.0f);

		filters.add(filter0);
		filters.add(filter1);
	}

	void addKuwaharaFilter(List<GPUImageFilter> filters) {
		GPUImageKuwaharaFilter filter=new GPUImageKuwaharaFilter();
		filter.setRadius(5);
		filters.add(filter);
	}

	void addSketchFilter(List<GPUImageFilter> filters) {
		GPUImageSketchFilter filter=new GPUImageSketchFilter();
		filters.add(filter);
	}

	void addVignetteFilter(List<GPUImageFilter> filters) {
		// Zero skips the filter. Otherwise the end edge falls from 1.0 as the strength rises: 30
		// gives 1 - 30/300 = 0.9 and 100 gives about 0.667. Black shades outward from the center
		// (0.5, 0.5).
		if(vignette!=0) {
			float value=1.0f-(float)vignette/300.0f;
			GPUImageVignetteFilter filter=new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.0f, value);
			filters.add(filter);
		}
	}

	void addClarendonFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.clarendon));
		filters.add(filter);
	}

	void addLoFiFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.lo_fi));
		filters.add(filter);
	}

	void addXpro2Filter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.xpro2));
		filters.add(filter);
	}

	void addGlassSphereFilter(List<GPUImageFilter> filters) {
		GPUImageGlassSphereFilter filter=new GPUImageGlassSphereFilter();
		filter.setRadius(0.5f);
		filters.add(filter);
	}

	void addMayfairFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.mayfair));
		filters.add(filter);
	}

	void addKelvinFilter(List<GPUImageFilter> filters) {
		GPUImageToneCurveFilter filter=new GPUImageToneCurveFilter();
		filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.kelvin));
		filters.add(filter);
	}

	void addSaturationFilter(List<GPUImageFilter> filters) {
		// Maps 0..100 to 0..2: 0 removes color, 50 keeps it and 100 doubles it.
		float saturationF=(float)saturation/50;
		filters.add(new GPUImageSaturationFilter(saturationF));
	}


	void setupFilterRowOne() {
		///////////////////////////////////////////
		//1列目の初期化
		///////////////////////////////////////////

		//Efectのボタン
		effectScrollView=findViewById(R.id.horizontalScrollViewEffect);
		originalButton=findViewById(R.id.imageButtonOriginal);
		processButton=findViewById(R.id.imageButtonProcess);
		passionButton=findViewById(R.id.imageButtonPassion);
		deliciousButton=findViewById(R.id.imageButtonDelicious);
		memoryButton=findViewById(R.id.imageButtonMemory);
		pureButton=findViewById(R.id.imageButtonPure);

		// About a sixth of the screen; e.g. 1080*0.166666 truncates to 179, so about six buttons
		// fit across.
		int buttonWidth=(int)(screenWidth*0.166666);

		originalButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		processButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		passionButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		deliciousButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		memoryButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		pureButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));

		// The original button shows the bare thumbnail and starts highlighted, since filterIndex
		// starts at 0.
		originalButton.setImageBitmap(thumbnail);
		originalButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));

		originalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each preset sets its own vignette, 0 or 10, unless the user already chose one;
				// selectFilter then redraws with it.
				if(!vignetteChanged) vignette=0;
				selectFilter(0);
			}
		});

		// One list is reused for all buttons: buildFilterChain clears it each time, and
		// renderFilters gives each thumbnail its own rendered bitmap.
		LinkedList<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();

		// Thumbnails are rendered with the neutral lightness, saturation and vignette, so they
		// show the preset alone, without the vignette its button applies.
		buildFilterChain(filters, 3);
		processButton.setImageBitmap(renderFilters(thumbnail, filters));
		processButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(3);
			}
		});

		buildFilterChain(filters, 12);
		deliciousButton.setImageBitmap(renderFilters(thumbnail, filters));
		deliciousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(12);
			}
		});

		buildFilterChain(filters, 13);
		memoryButton.setImageBitmap(renderFilters(thumbnail, filters));
		memoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(13);
			}
		});

		buildFilterChain(filters, 14);
		pureButton.setImageBitmap(renderFilters(thumbnail, filters));
		pureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(14);
			}
		});

		buildFilterChain(filters, 5);
		passionButton.setImageBitmap(renderFilters(thumbnail, filters));
		passionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(5);
			}
		});
	}

	void setupFilterRowTwo() {
		///////////////////////////////////////////
		//2列目の初期化
		///////////////////////////////////////////


		//Texture用のボタン
		monochromeButton=findViewById(R.id.imageButtonMonochrome);
		sepiaButton=findViewById(R.id.imageButtonSepia);
		retroButton=findViewById(R.id.imageButtonRetro);
		hdrButton=findViewById(R.id.imageButtonHDR);
		artButton=findViewById(R.id.imageButtonArt);
		vintageButton=findViewById(R.id.imageButtonVintage);
		sketchButton=findViewById(R.id.imageButtonSketch);
		sphereButton=findViewById(R.id.imageButtonSphere);
		miniatureButton=findViewById(R.id.imageButtonMiniature);
		cherryButton=findViewById(R.id.imageButtonCherry);
		toyButton=findViewById(R.id.imageButtonToy);
		gothicButton=findViewById(R.id.imageButtonGothic);
		honeyButton=findViewById(R.id.imageButtonHoney);
		sunsetButton=findViewById(R.id.imageButtonSunset);
		beautyButton=findViewById(R.id.imageButtonBeauty);

		int buttonWidth=(int)(screenWidth*0.166666);

		monochromeButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		sepiaButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		retroButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		hdrButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		artButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		vintageButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		sketchButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		sphereButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		miniatureButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		cherryButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		toyButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		gothicButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		honeyButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		sunsetButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));
		beautyButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonWidth));

		// These thumbnails are rendered during the first focus, after the strips have restored
		// their neutral values.
		LinkedList<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();

		buildFilterChain(filters, 1);
		monochromeButton.setImageBitmap(renderFilters(thumbnail, filters));
		monochromeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(1);
			}
		});

		buildFilterChain(filters, 2);
		sepiaButton.setImageBitmap(renderFilters(thumbnail, filters));
		sepiaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(2);
			}
		});

		buildFilterChain(filters, 15);
		cherryButton.setImageBitmap(renderFilters(thumbnail, filters));
		cherryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(15);
			}
		});

		buildFilterChain(filters, 16);
		toyButton.setImageBitmap(renderFilters(thumbnail, filters));
		toyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(16);
			}
		});

		buildFilterChain(filters, 17);
		gothicButton.setImageBitmap(renderFilters(thumbnail, filters));
		gothicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(17);
			}
		});

		buildFilterChain(filters, 18);
		honeyButton.setImageBitmap(renderFilters(thumbnail, filters));
		honeyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(18);
			}
		});

		buildFilterChain(filters, 19);
		sunsetButton.setImageBitmap(renderFilters(thumbnail, filters));
		sunsetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(19);
			}
		});

		buildFilterChain(filters, 20);
		beautyButton.setImageBitmap(renderFilters(thumbnail, filters));
		beautyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(20);
			}
		});

		// The HDR button uses index 7, the smooth-toon filter, and the art button uses index 8,
		// the Kuwahara filter; button names and filter helpers differ, so go by the index.
		buildFilterChain(filters, 7);
		hdrButton.setImageBitmap(renderFilters(thumbnail, filters));
		hdrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(7);
			}
		});

		buildFilterChain(filters, 4);
		retroButton.setImageBitmap(renderFilters(thumbnail, filters));
		retroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(4);
			}
		});

		buildFilterChain(filters, 8);
		artButton.setImageBitmap(renderFilters(thumbnail, filters));
		artButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(8);
			}
		});

		buildFilterChain(filters, 6);
		vintageButton.setImageBitmap(renderFilters(thumbnail, filters));
		vintageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=10;
				selectFilter(6);
			}
		});

		buildFilterChain(filters, 10);
		sketchButton.setImageBitmap(renderFilters(thumbnail, filters));
		sketchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(10);
			}
		});

		buildFilterChain(filters, 11);
		sphereButton.setImageBitmap(renderFilters(thumbnail, filters));
		sphereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(11);
			}
		});

		buildFilterChain(filters, 9);
		miniatureButton.setImageBitmap(renderFilters(thumbnail, filters));
		miniatureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!vignetteChanged) vignette=0;
				selectFilter(9);
			}
		});
	}

	void updateModeHighlight() {
		///////////////////////////////////////////
		//モードボタンの強調と解除
		///////////////////////////////////////////

		lightnessButton.setBackground(null);
		saturationButton.setBackground(null);
		vignetteButton.setBackground(null);
		effectButton.setBackground(null);

		// All four are cleared first, so exactly one mode button is highlighted for 0 to 3, and
		// none for any other value.
		switch(editMode) {
		case 0:
			lightnessButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));
			break;

		case 1:
			saturationButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));
			break;

		case 2:
			vignetteButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));
			break;

		case 3:
			effectButton.setBackground(getResources().getDrawable(R.drawable.custom_button_editor));
			break;
		}
	}

	Bitmap renderFilters(Bitmap src, List<GPUImageFilter> filters) {
		// Each call makes a separate offscreen GPUImage, so rendering does not touch the on-screen
		// view, and the filtered result comes back as the returned bitmap.
		GPUImage render=new GPUImage(this);
		render.setImage(src);
		render.setFilter(new GPUImageFilterGroup(filters));
		return(render.getBitmapWithFilterApplied());
	}

	private int readOrientation(Context context, Uri uri) {
		String uriScheme=uri.getScheme();

		// Content URIs read the media store's orientation column, taking 0 when there is no row;
		// file URIs read the EXIF tag instead; any other scheme counts as unrotated.
		if(uriScheme.equals(ContentResolver.SCHEME_CONTENT)) {
			final String[] orientationColumn={MediaStore.Images.Media.ORIENTATION};
			Cursor cur=context.getContentResolver().query(uri, orientationColumn, null, null, null);
			int degrees=cur.moveToFirst() ? cur.getInt(0) : 0;
			cur.close();
			return(degrees);
		}
		else if(uriScheme.equals(ContentResolver.SCHEME_FILE)) {
			try {
				ExifInterface exif=new ExifInterface(uri.getPath());
				int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				return(exifToDegrees(orientation));
			}
			catch(IOException e) {
				// An unreadable file is treated as unrotated.
				return(0);
			}
		}

		return(0);
	}

	//EXIFの向き(6=90度, 3=180度, 8=270度)を回転角に変換
	private int exifToDegrees(int exifOrientation) {
		// Mirrored and transposed EXIF values also map to 0, so only plain rotations are undone.
		if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_90) return 90;
		else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_180) return 180;
		else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_270) return 270;

		return 0;
	}

	String getPathFromUri(Uri uri) {
		String path=null;

		String[] projection={
			MediaStore.Images.Media.DATA
		};

		// Asks the media store for the DATA column; the result is null when the cursor is null or
		// has no rows.
		Cursor cursor=getContentResolver().query(uri, projection, null, null, null);

		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				path=cursor.getString(0);
			}

			cursor.close();
		}

		return path;
	}

	void loadImage() {
		// Assumed free memory when the query fails; being under 400, it also selects the smaller
		// pixel format below.
		int availableMemoryMb=200;

		// All loading errors are swallowed; a failed open or decode leaves image null, which
		// onCreate turns into the read-error dialog.
		try {
			ActivityManager am=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// Converts bytes to whole megabytes, e.g. 1,610,612,736 bytes gives 1536.
			availableMemoryMb=(int)(mi.availMem/1024L/1024L);
		}
		catch(Throwable e) {}

		//画像をUriから読み込む
		try {
			//画像のサイズだけを読み込む
			InputStream in=getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are decoded. This pass uses up the stream, so it is closed and opened again for the
			// real decode.
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			//画像を2048x2048程度に縮小
			options.inSampleSize=calculateInSampleSize(options, 2048, 2048);
			in=getContentResolver().openInputStream(imageUri);
			options.inJustDecodeBounds=false;

			//空きメモリが400MB未満ならRGB_565で読み込む
			if(availableMemoryMb<400) options.inPreferredConfig=Bitmap.Config.RGB_565;

			//画像の読み込み
			image=BitmapFactory.decodeStream(in, null, options);
			in.close();

			//画像を回転
			imageOrientation=readOrientation(this, imageUri);
			// Rotation comes after decoding and downsampling, so it works on the smaller bitmap,
			// and the rotated copy replaces image.
			if(imageOrientation!=0) image=rotateBitmap(image, imageOrientation);
		}
		catch(Throwable e) {}
	}

	void loadThumbnail() {
		//画像のサムネイルを読み込む
		//利用出来ないようならアプリ資源の画像を使う
		try {
			//IDを取得
			ContentResolver contentResolver=getContentResolver();
			// Queries every column only to find the row's _ID, which is taken from the last row.
			Cursor cursor=contentResolver.query(imageUri, null, null, null, null);

			if(cursor!=null && cursor.getCount()>0) {
				cursor.moveToLast();
				long imageId=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				cursor.close();

				//メモリ効率を上げるためにRGB-565で読み込む
				BitmapFactory.Options options=new BitmapFactory.Options();
				// RGB_565 stores two bytes per pixel instead of four.
				options.inPreferredConfig=Bitmap.Config.RGB_565;

				//サムネイルを取得(マイクロ)
				thumbnail=MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
			}
			else if(cursor!=null) cursor.close();
		}
		catch(Throwable e) {}

		// Without a media-store thumbnail, the app's own thumb drawable is used, so thumbnail is
		// null only if that decode fails.
		if(thumbnail==null) thumbnail=BitmapFactory.decodeResource(getResources(), R.drawable.thumb);

		//サムネイルを正方形に切り抜いてサイズを揃える
		int width=thumbnail.getWidth();
		int height=thumbnail.getHeight();
		int offsetX;
		int offsetY;

		if(width<height) {
			//縦長画像の処理
			offsetX=0;
			// A portrait bitmap keeps its width and is cropped at top and bottom; e.g. 90x120
			// gives offsetY 15 and a 90x90 square.
			offsetY=(height-width)/2;
		}
		else {
			//横長画像の処理
			offsetX=(width-height)/2;
			offsetY=0;
			// A landscape or square bitmap is cropped at the sides to height x height; e.g. 120x90
			// starts at offsetX 15.
			width=height;
		}

		// Scales the square to thumbSize; e.g. 154/90 is about 1.71 for a 90 px square.
		float scale=(float)thumbSize/(float)width;
		Matrix mtx=new Matrix();
		mtx.postScale(scale, scale);
		thumbnail=Bitmap.createBitmap(thumbnail, offsetX, offsetY, width, width, mtx, true);
	}

	boolean isUnedited() {
		// True only when all five settings hold the values that onCreate and reset use; the
		// return, reset and save buttons all depend on it.
		if(lightness==50 && saturation==50 && vignette==0 && filterIndex==0 && dateEnabled==false) return(true);
		return(false);
	}

	public boolean saveBitmap(Bitmap bmp, String path) {
		//JPEGの設定
		try {
			FileOutputStream fos;

			fos=new FileOutputStream(new File(path));
			// The JPEG is written at quality 100, then it gets its EXIF dates, then it is
			// registered in the media store. Any failure stops the remaining steps and gives
			// false.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			// Flushed and closed before writeExifDate reopens the same file by its path.
			fos.flush();
			fos.close();

			//Exif情報を書き込む
			writeExifDate(path);

			//カメラロールに登録
			insertImageIntoGallery(path);
		}
		catch(Throwable e) {
			// writeExifDate swallows its own errors, so false comes from opening, compressing,
			// closing or the media-store insert.
			return(false);
		}
		return(true);
	}

	void writeExifDate(String path) {
		try {
			//InputStreamを生成
			InputStream in=getContentResolver().openInputStream(imageUri);
			// The original date is read from the source photo rather than the new file, since
			// Bitmap.compress writes the JPEG without the source's EXIF.
			ExifInterface exif=new ExifInterface(in);
			in.close();

			//撮影日時と現在の日時を読み込む
			String dateTaken=exif.getAttribute("DateTimeOriginal");
			// Uses the EXIF date layout, with colons between the date fields, in the default
			// locale.
			String updateTime=new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());

			//画像を加工したら日付を更新する
			exif=new ExifInterface(path);
			exif.setAttribute("DateTimeOriginal", dateTaken);
			exif.setAttribute("DateTime", updateTime);
			// Writes both tags into the saved file by path: DateTimeOriginal carries the source's
			// value, and DateTime becomes the save time.
			exif.saveAttributes();
		}
		catch(Throwable e) {}
	}

	private void insertImageIntoGallery(String path) {
		ContentValues values=new ContentValues();
		ContentResolver cr=getContentResolver();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Registers the file by its path in the external images collection, with MIME type
		// image/jpeg.
		values.put(MediaStore.MediaColumns.DATA, path);
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	//日付スタンプ用フィルタ
	Bitmap dateBitmap=null;
	/**
	 * Toggled by the date button; buildFilterChain adds the date layer only while this is true.
	 */
	boolean dateEnabled=false;
	void drawDateStamp() {
		String dateTaken;

		//EXIFデータから日付を読み込む
		try {
			InputStream in=getContentResolver().openInputStream(imageUri);
			ExifInterface exif=new ExifInterface(in);
			in.close();

			//撮影日時を読み込む
			dateTaken=exif.getAttribute("DateTimeOriginal");

			// Date sources are tried in order: DateTimeOriginal, then DateTime, then the file's
			// modification time found through its media-store path. With none of them, the method
			// returns and dateBitmap stays null.
			if(dateTaken==null) {
				dateTaken=exif.getAttribute("DateTime");

				if(dateTaken==null) {
					//EXIFデータから日付を読み込めなかった時はファイルの日時を使う
					SimpleDateFormat formatter=new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
					String path=getPathFromUri(imageUri);

					if(path!=null) {
						dateTaken=formatter.format(new Date(new File(path).lastModified()));
					}

					if(dateTaken==null) return;
				}
			}

			// Takes characters 2-3, 5-6 and 8-9 of a yyyy:MM:dd value (the two-digit year, the
			// month and the day), spacing each digit apart, with three spaces between groups and a
			// leading apostrophe. A string shorter than 10 characters throws, and the method
			// returns without a stamp.
			dateTaken="'"+" "+dateTaken.substring(2, 3)+" "+dateTaken.substring(3, 4)+
					  "   "+dateTaken.substring(5, 6)+" "+dateTaken.substring(6, 7)+
					  "   "+dateTaken.substring(8, 9)+" "+dateTaken.substring(9, 10);
		}
		catch(Throwable e) {
			return;
		}

		int w=image.getWidth();
		int h=image.getHeight();
		// The stamp scales with the shorter side, at one twentieth of it; e.g. 150 px for a
		// 3000x4000 image.
		int barThickness=w/20;
		if(w>h) barThickness=h/20;

		int textSize=barThickness;
		String text=dateTaken;

		// The text starts seven bar widths from the right edge, with its baseline one bar above
		// the bottom: 3000 - 7*150 = 1950 and 4000 - 150 = 3850.
		int dX=w-barThickness*7;
		int dY=h-barThickness;

		// The layer has the photo's dimensions, so the text lands at the same relative place in
		// the preview and in the saved file.
		dateBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(dateBitmap);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 64, 0));
		// The typeface is loaded from the app's assets on each call.
		paint.setTypeface(Typeface.createFromAsset(getAssets(), "digital-7.ttf"));
		paint.setTextSize(textSize);
		canvas.drawText(text, dX, dY, paint);

		// A default Gaussian blur softens the drawn text in a separate offscreen render, and the
		// blurred result replaces dateBitmap.
		GPUImage render=new GPUImage(this);
		render.setFilter(new GPUImageGaussianBlurFilter());
		dateBitmap=render.getBitmapWithFilterApplied(dateBitmap);
	}
}
