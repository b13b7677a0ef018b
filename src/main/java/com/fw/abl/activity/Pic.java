package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the selected device's photos, with one large image and a flipper of thumbnail pages
 * holding three per row, and lets the selected photo be deleted.
 */
public class Pic extends Activity implements WebServiceClient.ResponseListener, GestureDetector.OnGestureListener, OnTouchListener {
    private ViewFlipper flipper;
    private ImageView mainImage;
    private ImageView[] thumbnails;
    private String thumbBaseUrl;
    private String imageBaseUrl;
    private int selectedIndex;
    private ImageLoader imageLoader;
    private JSONArray photos;
    private GestureDetector gestureDetector;
    private float downX, downY, upX, upY;
    private Button prevButton;
    private Button nextButton;
    TextView titleView;
    DisplayMetrics displayMetrics;
    private Button deleteButton;
    private int lastDeviceId = 0;

    /**
     * Request code 0 marks the list response in onResponse; the placeholder shows until the first
     * photo loads.
     */
    private void loadPhotos() {
        mainImage.setImageResource(R.drawable.photo_default_small);
        WebServiceClient client = new WebServiceClient(this, 0, true, "GetDevicePhoto", true);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        param.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
        client.addListener(this);
        client.requestAsync(param);
    }

    private void showThumbnails() {
        flipper.removeAllViews();
        // Each thumbnail is a third of the flipper width with a 3:2 aspect, e.g. 720 px wide gives
        // 240 x 160; this needs the flipper laid out, hence the call from the window-focus path.
        int width = flipper.getWidth() / 3;
        int height = (int) ((width / 3.0f) * 2.0f);
        Log.i("width", String.valueOf(width));
        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(width, height);
        layParam.gravity = Gravity.CENTER_HORIZONTAL;
        // Clears the highlight on the old array before it is replaced, since selection is reset to
        // the first photo.
        if (thumbnails != null && thumbnails.length > 0) {
            thumbnails[selectedIndex].setBackgroundResource(R.drawable.thumbnail_border_normal);
        }
        selectedIndex = 0;
        thumbnails = new ImageView[photos.length()];
        LinearLayout group = null;
        for (int i = 0; i < photos.length(); i++) {
            try {
                JSONObject photo = photos.getJSONObject(i);
                if (i == 0) {
                    imageLoader.loadImage(mainImage, imageBaseUrl + photo.getString("photoName"),
                            R.drawable.photo_default_small);
                    ((TextView) findViewById(R.id.photo_time)).setText(photo.getString("createTime"));
                }
                // Starts a new horizontal page every third photo, so photos 0 to 2 share one
                // flipper child, 3 to 5 the next, and so on.
                if (i % 3 == 0) {
                    group = new LinearLayout(this);
                    group.setOrientation(LinearLayout.HORIZONTAL);
                    flipper.addView(group);
                }
                ImageView img = new ImageView(this);
                img.setPadding(10, 10, 10, 10);
                img.setLayoutParams(layParam);
                img.setScaleType(ScaleType.FIT_XY);
                img.setAdjustViewBounds(true);
                img.setMaxHeight(height);
                img.setMaxWidth(width);
                // The view id is the photo's index in the array, and the click handler reads it
                // back to select that photo.
                img.setId(i);
                img.setOnTouchListener(this);
                thumbnails[i] = img;
                img.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            thumbnails[selectedIndex].setBackgroundResource(R.drawable.thumbnail_border_normal);
                            selectedIndex = v.getId();
                            JSONObject photo = photos.getJSONObject(selectedIndex);
                            ((TextView) findViewById(R.id.photo_time)).setText(photo.getString("createTime"));
                            imageLoader.loadImage(mainImage, imageBaseUrl + photo.getString("photoName"),
                                    R.drawable.photo_default_small);
                            thumbnails[selectedIndex].setBackgroundResource(R.drawable.thumbnail_border_press);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                imageLoader.loadThumbnail(img, thumbBaseUrl + photo.getString("photoName"),
                        R.drawable.thumbnail_border_normal, width, height);
                group.addView(img);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (thumbnails.length > 0) {
            thumbnails[selectedIndex].setBackgroundResource(R.drawable.thumbnail_border_press);
        }
    }

    @Override
    public void onResponse(String methodName, int requestCode, String jsonResult) {
        try {
            // Code 0 is the photo list and 100 is the delete reply, which is a bare integer where
            // 1 means success and the list is then reloaded.
            if (requestCode == 0) {
                JSONObject json = new JSONObject(jsonResult);
                int state = json.getInt("state");
                if (state == 0) {
                    if (requestCode == 0) {
                        imageBaseUrl = json.getString("imgUrl");
                        thumbBaseUrl = json.getString("smallUrl");
                        photos = json.getJSONArray("photos");
                        showThumbnails();
                    }
                } else if (state == 2002) {
                    // State 2002 shows the session-invalid message, and any other nonzero state
                    // shows a general failure message.
                    Toast.makeText(this, R.string.session_invalid, 3000).show();
                } else {
                    Toast.makeText(this, R.string.fail, 3000).show();
                }
            } else if (requestCode == 100) {
                if (Integer.parseInt(jsonResult) == 1) {
                    Toast.makeText(this, R.string.del_record_success, 3000).show();
                    loadPhotos();
                } else {
                    Toast.makeText(this, R.string.del_record_fail, 3000).show();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pic);
        mainImage = (ImageView) findViewById(R.id.main_image);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The main image spans the screen width at a 4:3 ratio, e.g. 1080 px wide gives 1080 x
        // 810.
        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
                ((displayMetrics.widthPixels / 4) * 3));
        layParam.gravity = Gravity.CENTER_HORIZONTAL;
        mainImage.setLayoutParams(layParam);

        titleView = (TextView) findViewById(R.id.tv_title);
        flipper = (ViewFlipper) findViewById(R.id.thumbnail_slider);
        gestureDetector = new GestureDetector(this);
        imageLoader = ImageLoader.getInstance(this);
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_refresh).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPhotos();

            }
        });
        deleteButton = (Button) findViewById(R.id.btn_del);
        prevButton = (Button) findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_out));
                flipper.showPrevious();

            }
        });
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_out));
                flipper.showNext();
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when no photos are loaded, so the dialog never refers to a
                // missing index.
                if (photos == null || photos.length() <= 0 || selectedIndex >= photos.length())
                    return;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Pic.this, AlertDialog.THEME_HOLO_LIGHT);
                dialogBuilder.setMessage(R.string.delete_message);
                dialogBuilder.setTitle(R.string.delete_title);
                dialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The index is read when deletion is confirmed, not when the dialog
                            // opens.
                            JSONObject photo = photos.getJSONObject(selectedIndex);
                            WebServiceClient client = new WebServiceClient(Pic.this, 100, true, "DelDevicePhoto");
                            HashMap<String, Object> param = new HashMap<String, Object>();
                            param.put("PhotoID", photo.getString("id"));
                            client.addListener(Pic.this);
                            client.requestAsync(param);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialogBuilder.create().show();
            }
        });
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // A horizontal fling longer than 100 px turns the page: right to left goes next and left
        // to right goes previous, while shorter moves are not consumed.
        if ((e1.getX() - e2.getX()) > 100) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_left_out));
            flipper.showNext();
            return true;
        } else if ((e1.getX() - e2.getX()) < -100) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this, R.anim.push_right_out));
            flipper.showPrevious();
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when the device changed after the first load; that first load happens in
        // onWindowFocusChanged while lastDeviceId is still 0.
        if (lastDeviceId != 0 && lastDeviceId != AppConfig.getInstance(this).getSelectedDevice()) {
            lastDeviceId = AppConfig.getInstance(this).getSelectedDevice();
            titleView.setText(AppConfig.getInstance(this).getSelectedDeviceName());
            loadPhotos();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN returns false so the thumbnail's click listener still runs, while the
        // detector still records the start of a fling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            gestureDetector.onTouchEvent(event);
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();
            // Under 6 px of horizontal travel counts as a tap and is left to the click listener;
            // between 6 and 60 px it falls through to the detector below.
            if (Math.abs(downX - upX) < 6.0f) {// 认为是单击事件
                return false;
            } else {// 认为为滑动事件
                if (Math.abs(downX - upX) > 60f) {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        }
        return gestureDetector.onTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first load waits for window focus, so the flipper has a real width for sizing
        // thumbnails.
        if (lastDeviceId == 0 && lastDeviceId != AppConfig.getInstance(this).getSelectedDevice()) {
            lastDeviceId = AppConfig.getInstance(this).getSelectedDevice();
            titleView.setText(AppConfig.getInstance(this).getSelectedDeviceName());
            loadPhotos();
        }
    }

}
