/*
 * Edits one phone-book slot and sends it to the device as a PHBX command, then polls until the
 * device confirms. onCreate fills the name, phone and avatar from the intent; tapping the avatar
 * opens a chooser that goes through the camera or gallery, then the system crop, then
 * loadCapturedPhoto, which hex-encodes the result. Save builds the command string and sendCommand
 * posts it; onResponse with statusCode 1 receives a command id, shows the progress dialog, starts
 * a 50-second timeout and starts GetResponse polling, while statusCode 2 handles each poll reply.
 * finishHandler closes the dialog and, on confirmation, returns RESULT_OK and finishes.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fw.devicesettings.R;
import com.fw.gps.model.XCRoundImageView;
import com.fw.gps.util.ActionDialog;
import com.fw.gps.util.ToastLooper;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.BitmapUtil;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.SymbolInputFilter;
import com.fw.gps.util.WebServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook2Edit extends Activity implements WebServiceClient.ResponseListener,View.OnClickListener{

    /**
     * Where the camera writes its photo; onActivityResult then crops from this URI.
     */
    Uri photoUri;
    /**
     * File name under photoDir, set when a chooser button is pressed; the crop output is written
     * to and read back from this name, so it is kept across recreation through
     * onSaveInstanceState.
     */
    String photoName;
    String photoDir= Environment.getExternalStorageDirectory()+"/DEMOAPP_ImagePath/";
    private final int REQUEST_CAMERA=0;
    private final int REQUEST_PICK =1;
    private final int REQUEST_CROP =2;
    ActionDialog photoDialog;
    private int contactIndex;
    /**
     * Hex text of the avatar's PNG bytes, set by loadCapturedPhoto or during save.
     */
    private String avatarData;
    /**
     * 0 means no avatar is sent, 1 means an existing server avatar was loaded and is re-encoded
     * from the view on save, 2 means avatarData already holds a newly cropped image.
     */
    private int avatarState;
    private EditText nameEdit;
    private EditText phoneEdit;
    private XCRoundImageView avatarView;
    private Dialog progressDialog;
    private String imgUrl;
    private ImageLoader imageLoader;

    private byte[] toPngBytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    private void showPhotoChooser(){
        // Cancels any chooser still open so that only one is shown at a time.
        if (photoDialog!=null){
            photoDialog.cancel();
        }
        photoDialog = new ActionDialog(PhoneBook2Edit.this, R.string.select_photo);
        photoDialog.show();
        photoDialog.firstButton.setText(R.string.label_photo_camera);
        photoDialog.secondButton.setText(R.string.label_photo_choose);
        photoDialog.closeButton.setText(R.string.label_cancel);
        photoDialog.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.cancel();
                // Named before the camera starts because cropImage and loadCapturedPhoto both use
                // this name later.
                photoName="image"+createPhotoName()+".png";
                Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File folder=new File(photoDir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file=new File(photoDir,photoName);
                // On Android N and later a content URI from the FileProvider is used, since
                // passing a file URI to another app is refused there.
                photoUri =getPhotoUri(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
                startActivityForResult(intent,REQUEST_CAMERA);
            }
        });

        photoDialog.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.cancel();
                // The picked image stays where it is; this name is only the target for the crop
                // output.
                photoName="image"+createPhotoName()+".png";
                Intent intent=new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent,REQUEST_PICK);
            }
        });
    }

    /**
     * Writes two lowercase hex digits per byte in array order. Example: {10, -1} gives v=10, hex
     * "a", padded to "0a", then v=255, hex "ff", so the result is "0aff". Null or empty input
     * returns null rather than an empty string.
     */
    public static String toHexString(byte[] data){
        StringBuilder sb=new StringBuilder("");
        String hex=null;
        if (data!=null && data.length>0) {
            for (int i = 0; i < data.length; i++) {
                int v = data[i] & 0xFF;
                hex= Integer.toHexString(v);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            return sb.toString();
        }
        else{
            return null;
        }
    }

    /**
     * Handlers built with the no-argument constructor run on the thread that created them, here
     * the main thread while the activity is constructed, so the timer thread can show and dismiss
     * the dialog through them.
     */
    private Handler showProgressHandler =new Handler(){
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog= PhoneBook2Edit.createProgressDialog(PhoneBook2Edit.this,PhoneBook2Edit.this.getResources().getString(R.string.dialog_wait));
                progressDialog.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        };
    };

    private Handler dismissProgressHandler=new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            try{
                super.handleMessage(msg);
                if (progressDialog!=null){
                    progressDialog.dismiss();
                    // Clearing the field lets the timeout task see that a result already closed
                    // the dialog.
                    progressDialog=null;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Static so it needs only a Context; the caller is responsible for showing and dismissing the
     * returned dialog.
     */
    public static Dialog createProgressDialog(Context context, String loading){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.common_dialog_progress, null);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.dialog_root);// 获取根布局
        ImageView spaceshipImage = (ImageView) view.findViewById(R.id.loadingImageView);// 获取image
        TextView tipTextView = (TextView) view.findViewById(R.id.recording_text); // 提示文字
        //加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.common_dialog_progress);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation); //使用ImageView显示动画
        tipTextView.setText(loading);// 设置加载信息
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;
    }

    private String createPhotoName(){
        // Local-time stamp down to the second, so two photos chosen within the same second share a
        // name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    private Uri getPhotoUri(File file){
        Uri photoUri;
        assert file != null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared as the package name followed by
            // ".fileprovider".
            photoUri = FileProvider.getUriForFile(this,  getPackageName() + ".fileprovider",file);
        } else {
            photoUri = Uri.fromFile(file);
        }
        return photoUri;
    }

    /**
     * requestId becomes the statusCode passed to onResponse: 1 for the command send, 2 for reply
     * polling.
     */
    private void sendCommand(String command,String parameters,final int requestId){
        WebServiceClient request=new WebServiceClient(this,requestId,true,"SendCommandByAPP");
        HashMap<String,Object> properties=new HashMap<>();
        properties.put("SN", "");
        properties.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        properties.put("CommandType", command);
        properties.put("Model", 0);
        properties.put("Paramter", parameters);
        request.addListener(this);
        request.requestAsync(properties);
    }

    Timer timeoutTimer;
    /**
     * Counts GetResponse queries for the current command; reset to 1 each time a new command id
     * arrives.
     */
    private int queryAttempts;
    /**
     * Id returned by SendCommandByAPP, sent back with every GetResponse query.
     */
    private int commandId;

    private Handler queryResponseHandler=new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            try{
                super.handleMessage(msg);
                // Request id 2 routes each reply to the polling branch of onResponse.
                WebServiceClient request=new WebServiceClient(PhoneBook2Edit.this,2,false,"GetResponse");
                HashMap<String,Object> properties=new HashMap<>();
                properties.put("CommandID", commandId);
                properties.put("TimeZones", AppConfig.getInstance(PhoneBook2Edit.this).getTimeZone());
                request.addListener(PhoneBook2Edit.this);
                request.requestAndNotify(properties);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads the crop output at photoDir plus photoName, passes it through BitmapUtil.process,
     * shows it and stores its hex PNG with avatarState 2, so a later save sends this image. On an
     * IOException nothing changes and the previous avatar stays.
     */
    private void loadCapturedPhoto(){
        FileInputStream	fis	=	null;
        try {
            String filePath = photoDir +photoName;
            fis = new FileInputStream(filePath);
            Bitmap bm = BitmapFactory.decodeStream(fis);
            fis.close();
            bm=BitmapUtil.process(bm);
            avatarView.setImageBitmap(bm);
            avatarData = toHexString(toPngBytes(bm));
            avatarState = 2;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(String command, int statusCode, String response) {
        if (statusCode==1){
            Log.e("print", "------result----" + response);
            // Codes -1 to -5 each get their own toast and stop here; any other reply is taken as
            // the numeric command id.
            if (!response.equals("-1")) {
                if (!response.equals("-2")) {
                    if (!response.equals("-3")) {
                        if (!response.equals("-4")){
                            if (!response.equals("-5")) {
                                showProgressHandler.sendEmptyMessage(0);
                                // An earlier timeout is cancelled so only one is pending for the
                                // current command.
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                    timeoutTimer.purge();
                                    timeoutTimer = null;
                                }
                                timeoutTimer = new Timer();
                                // Runs on a timer thread, so it sets up its own Looper for the
                                // Toast; Looper.loop() then keeps that thread until it quits, once
                                // the toast has had its time.
                                timeoutTimer.schedule(new TimerTask() {

                                    @Override
                                    public void run() {
                                        //响应失败
                                        Looper.prepare();
                                        // A null progressDialog means a result already closed the
                                        // dialog, so no failure toast is shown.
                                        if (progressDialog != null) {
                                            Toast.makeText(PhoneBook2Edit.this, R.string.toast_command_send_failed, 3000).show();
                                            dismissProgressHandler.sendEmptyMessage(0);
                                        }
                                        timeoutTimer = null;
                                        ToastLooper.loopWhileToastShows();
                                    }
                                }, 50000);

                                // Starts at 1 because the query sent just below is the first
                                // attempt.
                                queryAttempts = 1;
                                commandId = Integer.parseInt(response);
                                queryResponseHandler.sendEmptyMessage(0);
                            } else {
                                Toast.makeText(this, R.string.toast_unknown_error, 3000).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.toast_key_error, 3000).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.toast_not_sale_device, 3000).show();
                    }
                }
                else {
                    Toast.makeText(this,R.string.toast_device_not_exist, 3000).show();
                }
            }
            else {
                Toast.makeText(this,R.string.toast_not_assigned_device, 3000).show();
            }
        }
        else if (statusCode==2){
            try {
                JSONObject json=new JSONObject(response);
                int state=json.getInt("state");
                if (state==0){
                    int isResponse = json.getInt("isResponse");
                    if (isResponse == 0) {
                        // Example: attempt 1 gets isResponse 0, so the count becomes 2 and the
                        // query repeats after 5 s; the same gives attempt 3; a third unanswered
                        // reply fails the command. At most three queries are sent, with about 10 s
                        // of waiting between them.
                        if (queryAttempts < 3){
                            queryAttempts++;
                            try {
                                // This wait blocks whichever thread delivers the callback until
                                // the next query is queued.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            queryResponseHandler.sendEmptyMessage(0);
                        }
                        else{
                            finishHandler.sendEmptyMessage(0);
                        }
                    }
                    else{
                        finishHandler.sendEmptyMessage(1);
                    }
                }
                else if (state==2002){
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.toast_sim_to_be_expired, 3000).show();
                }
                else {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * what 1 means the device confirmed the command; any other value means polling gave up. In
     * both cases the progress dialog is closed first and the timeout is cancelled.
     */
    private Handler finishHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                dismissProgressHandler.sendEmptyMessage(0);
                if (msg.what == 1) {
                    Toast.makeText(PhoneBook2Edit.this, R.string.toast_command_send_success, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    Intent returnIntent=new Intent();
                    // PhoneBook2 reloads its list when it receives RESULT_OK.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast.makeText(PhoneBook2Edit.this, R.string.toast_command_send_failed, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PhoneBook2Edit", "onActivityResult");
        switch (requestCode){
        // The camera's result code is not checked, so a cancelled camera still goes on to crop a
        // file that may not exist; a cancelled crop loads nothing.
        case REQUEST_CAMERA:
            cropImage(photoUri);
            break;
        case REQUEST_PICK:
            // data is null when the user backs out of the picker, so nothing is cropped.
            if (data!=null) {
                cropImage(data.getData());
            }
            break;
        case REQUEST_CROP:
            if (resultCode == RESULT_OK) {
                // cropImage wrote its output to photoDir plus photoName, which is the file loaded
                // here.
                loadCapturedPhoto();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_save:
                // Same "slot,name,phone,avatar" format the list screen parses; the trailing comma
                // is always sent, so an unchanged avatar goes as an empty fourth field. Commas in the
                // name are dropped, since they would split it into further fields.
                String phoneBookData=contactIndex+","+nameEdit.getText().toString().replace(",", "")+","+phoneEdit.getText().toString()+",";
                try {
                    if (avatarState == 1) {
                        // For state 1 the avatar came from the server, so it is re-encoded from
                        // whatever the view shows now. If this throws, the fourth field stays
                        // empty and the command is still sent.
                        avatarData = toHexString(toPngBytes(avatarView.getBitmap()));
                        phoneBookData = phoneBookData+avatarData;
                    } else if (avatarState == 2) {
                        phoneBookData = phoneBookData+avatarData;
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                // Request id 1 makes onResponse treat the reply as a command id or an error code.
                sendCommand("PHBX",phoneBookData,1);
                break;
            case R.id.image_avatar:
                showPhotoChooser();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (savedInstanceState!=null){
            // Restored so that a crop finishing after recreation writes and reads the same file.
            photoName=savedInstanceState.getString("photoName");
        }
        setContentView(R.layout.phone_book_2_edit);
        imageLoader=ImageLoader.getInstance(this);
        findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameEdit=(EditText)findViewById(R.id.edit_name);
        phoneEdit=(EditText)findViewById(R.id.edit_phone);
        SymbolInputFilter.setFilter(phoneEdit);
        avatarView=(XCRoundImageView)findViewById(R.id.image_avatar);
        Intent intent=getIntent();
        // Slot number from PhoneBook2, in the range 1 to 15; 0 if the extra is missing.
        contactIndex=intent.getIntExtra("index",0);
        this.imgUrl=intent.getStringExtra("imgUrl");
        // The avatar is shown and marked as state 1 only when both the base URL and the avatar
        // name are present; otherwise avatarState stays 0 and save sends no image.
        if (this.imgUrl!=null && this.imgUrl.length()>0){
            if (intent.getStringExtra("avatar")!=null && intent.getStringExtra("avatar").length()>0){
                this.avatarState=1;
                imageLoader.loadImage(this.avatarView,this.imgUrl+intent.getStringExtra("avatar"),0);
            }
        }
        nameEdit.setText(intent.getStringExtra("name"));
        phoneEdit.setText(intent.getStringExtra("phone"));
        findViewById(R.id.button_save).setOnClickListener(this);
        avatarView.setOnClickListener(this);
        Log.i("PhoneBook2Edit", "onCreate");
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout so its toast cannot run after the screen is gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("photoName",photoName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks a crop activity for a square 132 by 132 PNG written to photoDir plus photoName rather
     * than returned in the intent, since return-data is false. On Android N and later it also
     * grants read access to the content URI from getPhotoUri.
     */
    public void cropImage(Uri uri){
        Intent intent=new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 32);
        intent.putExtra("aspectY", 32);
        intent.putExtra("outputX", 132);
        intent.putExtra("outputY", 132);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);
        File file=new File(photoDir);
        if(!file.exists()){
            file.mkdir();
        }
        // The output file is named by photoName, so photoName must already be set by the chooser
        // or restored state before this call.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoDir, photoName)));
        startActivityForResult(intent, REQUEST_CROP);
    }
}
