/*
 * Shows a chat-style history of voice clips, images and text exchanged with one device, and sends
 * new ones through WebServiceClient requests. Every response comes back to onResponse, which
 * branches on the request code given to each client. History loads one page at a time, with older
 * pages added on pull-to-refresh. While the screen is resumed, a background thread wakes
 * heartbeatHandler every 5 seconds to fetch items newer than voiceId and imageId. Images go from
 * the camera or gallery, through the system crop activity, into a PNG hex string; voice clips are
 * read from the recorder's file as hex. Device commands follow their own chain: send, show a
 * progress dialog, poll GetResponse up to three times, and give up after 50 seconds through
 * timeoutTimer.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fw.devicesettings.R;
import com.fw.gps.model.VoiceMessage;
import com.fw.gps.util.ActionDialog;
import com.fw.gps.util.ToastLooper;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ImageUtils;
import com.fw.gps.util.MListView;
import com.fw.gps.util.RecordButton;
import com.fw.gps.util.VoiceAdapter;
import com.fw.gps.util.VoiceRecorder;
import com.fw.gps.util.WebServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceComm extends Activity implements WebServiceClient.ResponseListener {
	
	/**
	 * Sent as DeviceID in every request. It comes from the launching intent's extra when that
	 * extra is non-zero, otherwise from the selected device in AppConfig.
	 */
	private int deviceId;
	private TextView titleText;
	private MListView messageList;
	private VoiceAdapter messageAdapter;
	/**
	 * Backing list shared with VoiceAdapter, kept oldest first. History pages are inserted at the
	 * front and new or sent items appended at the end, so notifyDataSetChanged must follow each
	 * change.
	 */
	private List<VoiceMessage> messages = new ArrayList<VoiceMessage>();

	/**
	 * Highest voice id and image id already shown, sent with the GetVoiceImgNew poll. A voiceId of
	 * -1 means history has not answered yet, and loadNewMessages skips polling until it has.
	 */
	private int voiceId = -1;
	private int imageId = -1;
	/**
	 * Created in onResume and interrupted in onPause, so a new poller exists only while the screen
	 * is in the foreground.
	 */
	private Thread heartbeatThread = null;
	
	/**
	 * One-based history page number sent as PageNo. Each pull-to-refresh increments it before
	 * requesting, so the first refresh asks for page 2.
	 */
	private int pageNo = 1;
	/**
	 * Set when a refresh request is in flight. The history response then ends the refresh
	 * animation instead of scrolling to the newest item.
	 */
	private boolean refreshing = false;
	
	/**
	 * True while the text input is shown in place of the record button. The mode toggle flips it.
	 */
	private boolean textMode = false;
	
	/**
	 * Device model number read in onCreate. Specific values switch on or off the record, image,
	 * text and HTTP-record controls.
	 */
	private int model;
	private ImageView modeToggle;
	private EditText inputText;
	private Button sendButton;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * File name shared by the camera capture, the crop output and loadCroppedImage. It is saved in
	 * onSaveInstanceState so it survives the activity being recreated while the camera is open.
	 */
	String photoName;
	/**
	 * Hex of the last cropped PNG, written by loadCroppedImage and read by sendImage.
	 */
	private String imageHex;
	
	/**
	 * Length of the last recording, kept so the voice-sent response can label the new bubble. A
	 * 4.8 second clip is shown as 4".
	 */
	private float recordSeconds;
	RecordButton recordButton;
	
	/**
	 * The default Handler constructor binds to the thread creating the activity, which is the main
	 * thread. Requests and list updates triggered by the heartbeat therefore run there, not on the
	 * sleeping poller thread.
	 */
	private Handler heartbeatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadNewMessages();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Request codes given to WebServiceClient. They come back as the code argument of onResponse
	 * and select which branch parses the reply.
	 */
	private final int historyPageCode = 0;
	private final int voiceSentCode = 1;
	private final int newItemsCode = 2;
	private final int imageSentCode = 3;
	private final int textSentCode = 4;
	private final int commandSentCode = 5;
	private final int commandResultCode = 6;
	
	/**
	 * Non-null exactly while the command progress dialog is shown. The timeout task checks it to
	 * tell whether a result already arrived.
	 */
	private Dialog progressDialog;
	/**
	 * Number of GetResponse polls made for the current command. It is set to 1 when the first poll
	 * is sent.
	 */
	private int retryCount;
	
	/**
	 * Builds and shows the dialog on the handler's thread. This lets onResponse and timer code ask
	 * for it with sendEmptyMessage.
	 */
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = createLoadingDialog(VoiceComm.this, getResources().getString(R.string.loading));
				progressDialog.show();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Dismisses the dialog and clears the field. The cleared field is what the 50 second timeout
	 * task later reads as "already answered".
	 */
	private Handler hideProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Id returned by SendCommandByAPP, used as CommandID for every GetResponse poll of that
	 * command.
	 */
	private int commandId;
	
	private Handler requestCommandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Response codes travel back as commandResultCode, routed to the poll branch of
				// onResponse.
				WebServiceClient client = new WebServiceClient(VoiceComm.this, commandResultCode, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(VoiceComm.this).getTimeZone());
				client.addListener(VoiceComm.this);
				client.requestAndNotify(params);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Ends the command wait. A message of 1 means the device answered and any other value means
	 * failure; in both cases the progress dialog is hidden and the pending timeout is cancelled.
	 */
	private Handler commandResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				hideProgressHandler.sendEmptyMessage(0);
				if(msg.what == 1) {
					Toast.makeText(VoiceComm.this, R.string.cmd_success, 3000).show();
					if(timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				} else {
					Toast.makeText(VoiceComm.this, R.string.cmd_failed, 3000).show();
					if(timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Pending 50 second timeout for the current command. It is replaced on each new command and
	 * cancelled on a result or in onDestroy.
	 */
	Timer timeoutTimer;
	
	/**
	 * Returns lowercase hex with two characters per byte, or null for a null or empty array. For
	 * example, bytes {10, -1} give "0aff".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder("");
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a negative byte into 0 to 255, so -1 becomes 255 and prints as "ff"
			// rather than a sign-extended value.
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Values below 16 give one hex digit, so a leading 0 keeps the output two characters
			// per byte: 10 becomes "0a".
			if (hv.length() < 2) {
				builder.append(0);
			}
			builder.append(hv);
		}
		return builder.toString();
	}

	/**
	 * Converts only the first length bytes, which lets a reused read buffer be encoded without its
	 * leftover tail. It returns null when length is zero, negative or longer than the array.
	 */
	public static String bytesToHexLength(byte[] bytes, int length) {
		StringBuilder builder = new StringBuilder("");
		if (bytes == null || bytes.length <= 0 || length <= 0
				|| length > bytes.length) {
			return null;
		}
		for (int i = 0; i < length; i++) {
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				builder.append(0);
			}
			builder.append(hv);
		}
		return builder.toString();
	}
	
	/**
	 * Builds a full-size, non-cancelable loading dialog whose image runs the loading animation and
	 * whose text shows msg. The caller must call show().
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}
	
	/**
	 * Creation time for bubbles added locally after a send, in the same pattern as dateFormat.
	 */
	private String currentTimeString() {
		return dateFormat.format(new Date());
	}
	
	/**
	 * Fourteen-digit stamp down to the second, used to name photos as image plus the stamp plus
	 * .png. Two names made in the same second are identical.
	 */
	private String timestampForFile() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss"); 
		return fmt.format(new Date());
	}
	
	/**
	 * Returns the URI handed to the camera for a file.
	 */
	private Uri fileUri(File file) {
		Uri fileUri = null;
    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
    	{
    		fileUri = FileProvider.getUriForFile(VoiceComm.this,
	      			 getPackageName() + ".fileprovider",
	                 file);
    	}
    	else
    	{
    		fileUri = Uri.fromFile(file);
    	} 	
    	return fileUri;
	}
	
	/**
	 * Creates only the last directory level if it is missing; a missing parent makes mkdir fail
	 * silently. Any exception is swallowed.
	 */
	public static void ensureDirectory(String path) { 
		File dir = null; 
		try { 
			dir = new File(path); 
			if (!dir.exists()) { 
				dir.mkdir(); 
				System.out.println("no exists"); 
			} else { 
				System.out.println("exists"); 
			} 
		} catch (Exception e) { 
		} 
	}
	
	/**
	 * Asks the server to forward a command to the device. The reply, a command id or a negative
	 * error code, arrives in onResponse under commandSentCode and starts the polling chain.
	 */
	private void sendCommand(String cmdType, String param) {
		WebServiceClient client = new WebServiceClient(VoiceComm.this, commandSentCode, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", deviceId);
		params.put("CommandType", cmdType);
		params.put("Model", 0);
		params.put("Paramter", param);
		client.addListener(this);
		client.requestAsync(params);
	}
	
	/**
	 * Reads the crop result from the file named by photoName, not from the intent, because the
	 * crop request asked for output to that file. The bitmap is scaled, encoded as PNG hex and
	 * sent.
	 */
	private void loadCroppedImage(Intent data) {
		try {
			FileInputStream in = new FileInputStream(
					Environment.getExternalStorageDirectory()
							+ "/EXAMPLEAPP_ImagePath/" + photoName);
			Bitmap image = BitmapFactory.decodeStream(in);
			in.close();
			image = ImageUtils.scale(image);
			
			imageHex = bytesToHex(bitmapToPngBytes(image));
			sendImage();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Requests one history page of up to 30 items. The reply is handled under historyPageCode.
	 */
	private void loadVoiceImageList() {
		WebServiceClient client = new WebServiceClient(this, historyPageCode, null, "GetVoiceImgList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("PageNo", pageNo);
		params.put("PageCount", 30);
		client.addListener(this);
		client.requestAsync(params);
	}
	
	/**
	 * Fetches items newer than the stored voice and image ids; called by the heartbeat every 5
	 * seconds.
	 */
	private void loadNewMessages() {
		if(voiceId == -1) {
			return;
		}
		WebServiceClient client = new WebServiceClient(this, newItemsCode, false, "GetVoiceImgNew");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("VoiceId", voiceId);
		params.put("ImgID", imageId);
		client.addListener(this);
		client.requestAsync(params);
	}
	
	ActionDialog photoChooseDialog;
	/**
	 * Offers camera or gallery. A previous chooser is cancelled first so only one dialog is on
	 * screen. Camera results return with request code 0 and gallery picks with code 1.
	 */
	private void showImageChooser() {
		if(photoChooseDialog != null) {
			photoChooseDialog.cancel();
		}
		
		photoChooseDialog = new ActionDialog(this, R.string.select_photo);
		photoChooseDialog.show();
		
		photoChooseDialog.firstButton.setText(R.string.take_photo);
		photoChooseDialog.secondButton.setText(R.string.select_photo);
		photoChooseDialog.closeButton.setText(R.string.photo_cancel);
		
		photoChooseDialog.firstButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoChooseDialog.cancel();
				// A fresh name is chosen before each capture, and onActivityResult later looks for
				// exactly this file.
				photoName = "image" + timestampForFile() + ".png";
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				File destDir = new File(Environment
						.getExternalStorageDirectory() + "/EXAMPLEAPP_ImagePath");
				// mkdirs also creates missing parents, so the camera has a folder to write into.
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(new File(
						 Environment.getExternalStorageDirectory()+"/EXAMPLEAPP_ImagePath",
						 photoName)));
				
				startActivityForResult(intent, 0);
			}
		});
		photoChooseDialog.secondButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoChooseDialog.cancel();
				// ACTION_PICK with an image type returns the chosen image's URI in the result
				// data, which is then cropped.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		});
		
	}
	
	/**
	 * Uploads imageHex. The reply under imageSentCode adds the bubble and advances imageId.
	 */
	private void sendImage() {
		WebServiceClient client = new WebServiceClient(this, imageSentCode, false, "SendImg");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("ImgHex", imageHex);
		
		Log.e("print", "---sendImage---" + params);
		client.addListener(this);
		client.requestAsync(params);
	}
	
	/**
	 * Reads the recorder's AMR file into a hex string and uploads it with the length in whole
	 * seconds. The reply is handled under voiceSentCode.
	 */
	private void sendVoice(float length) {
		this.recordSeconds = length;
		
		// If the file cannot be read, voiceHex stays empty and SendVoice is still sent with an empty
		// Voice value.
		String voiceHex = "";
		try {
			File file = new File(Application.getInstance().getAppContext()
					.getExternalFilesDir("file").getPath()
					+ "/record/SendVoice.amr");
			int read = 0;
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			while ((read = in.read(buffer)) > 0) {
				// Only the bytes actually read are converted; a partial last chunk would
				// otherwise append stale bytes from the previous 1024-byte read. Two hex
				// characters per byte, so a 3000 byte file gives 6000 characters.
				voiceHex += bytesToHexLength(buffer, read);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		WebServiceClient client = new WebServiceClient(this, voiceSentCode, null, "SendVoice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Voice", voiceHex);
		// The cast truncates, so 4.8 seconds is sent as 4.
		params.put("Length", (int)length);
		client.addListener(this);
		client.requestAsync(params);
	}
	
	 /**
	  * Launches the system crop activity on an image URI and writes a PNG to a new file under the
	  * image folder. The result returns with request code 2.
	  */
	 public void cropImage(Uri uri) {
         Intent intent = new Intent("com.android.camera.action.CROP");
     	
                 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                         // From N the source is a content URI, so the crop activity needs read
                         // permission granted through the intent.
                         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                 }
                 intent.setDataAndType(uri, "image/*");
                 intent.putExtra("crop", "true");
         intent.putExtra("aspectX", 19);// 裁剪框比例
         intent.putExtra("aspectY", 32);
         intent.putExtra("outputX", 380);// 输出图片大小
         intent.putExtra("outputY", 640);
         // With return-data false the cropped image is not returned in the result intent; it is
         // written to the output URI below.
         intent.putExtra("return-data", false);
		
		 intent.putExtra("noFaceDetection", true); // no face detection

		 // A new name is chosen, so the crop output does not overwrite the camera's original file.
		 // photoName now points at the crop result that loadCroppedImage reads.
		 photoName = "image" + timestampForFile() + ".png";
		 VoiceComm.ensureDirectory(Environment.getExternalStorageDirectory()+"/EXAMPLEAPP_ImagePath");

		 intent.putExtra("output", Uri.fromFile(new File(
		 Environment.getExternalStorageDirectory()+"/EXAMPLEAPP_ImagePath",
		 photoName)));
		
		 intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		
		 startActivityForResult(intent, 2);
	 }
	
	 /**
	  * Encodes the bitmap as PNG. PNG is lossless, so the quality value has no effect on the
	  * bytes.
	  */
	 public byte[] bitmapToPngBytes(Bitmap bm) {
		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		 bm.compress(Bitmap.CompressFormat.PNG, 50, bos);
		 return bos.toByteArray();
	 }
	
	/**
	 * Single entry for every request's reply. It branches on the request code, parses the JSON
	 * content, and updates messages, ids and the list view. For commands it drives the progress,
	 * retry and timeout steps. A JSONException in any branch is logged and that reply is ignored.
	 */
	@Override
	public void onResponse(String action, int code, String content) {
		try {
			if(code == historyPageCode) {
				JSONObject root = new JSONObject(content);
				int state = root.getInt("state");
				if(state == 0) {
					JSONArray array = root.getJSONArray("arr");
					for(int i=0; i<array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						VoiceMessage msg = new VoiceMessage();
						msg.setId(item.getString("ID"));
						if(messages.size() == 0) {
							voiceId = Integer.parseInt(msg.getId());
						}
						msg.setPath(item.getString("Path"));
						msg.setCreateTime(item.getString("CreateTime"));
						// Length is shown with a trailing double quote as a seconds mark, so "5"
						// displays as 5".
						msg.setLength(item.getString("Length") + "\"");
						// Source "1" marks an item from the device, drawn on the other side; any
						// other source is drawn as the user's own.
						if(item.getString("Source").equals("1")) {
							msg.setSelf(false);
							msg.setType(item.getString("Type"));
						} else {
							msg.setSelf(true);
							msg.setType(item.getString("Type"));
						}
						
						// Items with source "3" and type "1" are shown with type "3" instead of
						// their reported type.
						if(item.getString("Source").equals("3") && item.getString("Type").equals("1")) {
							msg.setType("3");
						}
						if(messages.size() == 0) {
							voiceId = Integer.parseInt(msg.getId());
						}
						// Each item is inserted at index 0, which reverses the page: an array A,
						// B, C ends up as C, B, A ahead of the messages already loaded.
						messages.add(0, msg);
					}
					// The server's maxima replace any id picked up from the items. This also lifts
					// voiceId off -1, which lets the heartbeat start polling.
					voiceId = root.getInt("maxVoiceID");
					imageId = root.getInt("maxImgID");
					messageAdapter.notifyDataSetChanged();
					// After a refresh the list keeps its position with older items above; on the
					// first load it jumps to the newest item at the bottom.
					if(refreshing) {
						messageList.onRefreshComplete();
						refreshing = false;
					} else {
						messageList.setSelection(messageList.getCount() - 1);
					}
				} else if(state == 2002) {
					Toast.makeText(VoiceComm.this, R.string.t2002, 3000).show();
					if(refreshing) {
						messageList.onRefreshComplete();
						refreshing = false;
					}
					// A 2002 state on the first load still lifts voiceId off -1 so new-item
					// polling can start for an empty history.
					if(voiceId == -1) {
						voiceId = 0;
					}
				}
			} else if(code == newItemsCode) {
				JSONObject root = new JSONObject(content);
				int state = root.getInt("state");
				Log.d("print", "--------------getVoiceImgView-----" + content);
				if(state == 0) {
					JSONArray array = root.getJSONArray("arr");
					for(int i=0; i<array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						VoiceMessage msg = new VoiceMessage();
						msg.setId(item.getString("ID"));
						
						msg.setPath(item.getString("Path"));
						msg.setCreateTime(item.getString("CreateTime"));
						// Same source rule as in history, but no type remapping is applied to new
						// items.
						if(item.getString("Source").equals("1")) {
							msg.setSelf(false);
							
						} else {
							msg.setSelf(true);
						}
						msg.setType(item.getString("Type"));
						msg.setLength(item.getString("Length") + "\"");
						// Type "1" advances voiceId and every other type advances imageId, so the
						// next poll starts after the newest of each kind.
						if(msg.getType().equals("1")) {
							voiceId = Integer.parseInt(msg.getId());
						} else {
							imageId = Integer.parseInt(msg.getId());
						}
						messages.add(msg);
					}
					messageAdapter.notifyDataSetChanged();
					messageList.setSelection(messageList.getCount() - 1);
				}
			} else if(code == voiceSentCode) {
				JSONObject root = new JSONObject(content);
				int state = root.getInt("state");
				if(state == 0) {
					VoiceMessage msg = new VoiceMessage();
					msg.setId(root.getString("id"));
					msg.setCreateTime(currentTimeString());
					msg.setPath(root.getString("Path"));
					msg.setSelf(true);
					// The bubble is labelled with the length recorded locally, not a value from
					// the reply.
					msg.setLength(((int)this.recordSeconds) + "\"");
					msg.setType("1");
					
					messages.add(msg);
					messageAdapter.notifyDataSetChanged();
					messageList.setSelection(messageList.getCount() - 1);
				}
			} else if(code == imageSentCode) {
				JSONObject root = new JSONObject(content);
				int state = root.getInt("state");
				if(state == 0) {
					VoiceMessage msg = new VoiceMessage();
					msg.setId(root.getString("imgID"));
					msg.setCreateTime(currentTimeString());
					msg.setPath(root.getString("Path"));
					msg.setSelf(true);
					msg.setLength(((int)this.recordSeconds) + "\"");
					msg.setType("2");
					
					messages.add(msg);
					messageAdapter.notifyDataSetChanged();
					messageList.setSelection(messageList.getCount() - 1);
					// Advancing imageId to the uploaded image's id means the next new-items poll
					// asks only for images after it.
					imageId = Integer.parseInt(msg.getId());
				}
			} else if(code == textSentCode) {
				Log.d("print", "=====talk===" + content);
				JSONObject root = new JSONObject(content);
				int state = root.getInt("state");
				if (state == 0) {
					String url = root.getString("Path");
					VoiceMessage msg = new VoiceMessage();
					msg.setId(root.getString("id"));
					msg.setCreateTime(currentTimeString());
					msg.setSelf(true);
					msg.setLength(((int) this.recordSeconds) + "\"");
					msg.setType("3");
					msg.setPath(url);
					messages.add(msg);
					messageAdapter.notifyDataSetChanged();
					messageList.setSelection(messageList.getCount() - 1);
				}
			} else if(code == commandSentCode) {
				// Negative codes are failures shown as toasts, and no polling starts. Any other
				// content is taken as the new command id.
				if(content.equals("-1")) {
					Toast.makeText(VoiceComm.this, R.string.st2001, 3000).show();
				} else if(content.equals("-2")) {
					Toast.makeText(VoiceComm.this, R.string.st2002, 3000).show();
				} else if(content.equals("-3")) {
					Toast.makeText(VoiceComm.this, R.string.t2001, 3000).show();
				} else if(content.equals("-4")) {
					Toast.makeText(VoiceComm.this, R.string.t2005, 3000).show();
				} else if(content.equals("-5")) {
					Toast.makeText(VoiceComm.this, R.string.cmd_not_support, 3000).show();
				} else {
					// The order matters: show the dialog, replace any earlier timeout, record the
					// command id, then send the first poll.
					showProgressHandler.sendEmptyMessage(0);
					if(timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					// give up waiting for the device's answer after 50 seconds
					timeoutTimer = new Timer();
					timeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// TimerTask runs on the Timer's own thread, which has no Looper; Toast
							// needs one, so it is prepared here and loop() keeps that thread alive
							// until it quits, once the toast has had its time.
							Looper.prepare();
							// A null dialog means a result already arrived and hid it, so no
							// failure toast is shown.
							if(progressDialog != null) {
								Toast.makeText(VoiceComm.this, R.string.cmd_failed, 3000).show();
								hideProgressHandler.sendEmptyMessage(0);
							}
							timeoutTimer = null;
							ToastLooper.loopWhileToastShows();
						}
					}, 50000);
					// The first poll counts as attempt 1.
					retryCount = 1;
					commandId = Integer.parseInt(content);
					requestCommandHandler.sendEmptyMessage(0);
				}
			} else if(code == commandResultCode) {
				JSONObject root = new JSONObject(content);
				int state = root.getInt("state");
				if(state == 0) {
					int isResponse = root.getInt("isResponse");
					if(isResponse == 0) {
						// retryCount starts at 1 and counts each poll, so after the third
						// unanswered poll the wait ends before the 50 second timer fires.
						if(retryCount < 3) {
							retryCount++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							requestCommandHandler.sendEmptyMessage(0);
						} else {
							commandResultHandler.sendEmptyMessage(0);
						}
					} else {
						commandResultHandler.sendEmptyMessage(1);
					}
				} else if(state == 2002) {
					if(timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this, R.string.t2002, 3000).show();
				} else {
					if(timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this, R.string.t2008, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code 0 is the camera, 1 the gallery pick and 2 the crop.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The camera is checked before the null-data test because a capture written through
		// EXTRA_OUTPUT may return no data intent. The saved file's existence shows whether a photo
		// was taken.
		if (requestCode == 0) {
			File destDir = new File(
					 Environment.getExternalStorageDirectory()+"/EXAMPLEAPP_ImagePath",
					 photoName);
			if (destDir.exists()) {
				cropImage(fileUri(destDir));
			}
		}

		// A cancelled pick or crop gives null data and is ignored.
		if (data != null) {
			if (requestCode == 1) {
				Uri uri = data.getData();
				cropImage(uri);
			} else if (requestCode == 2) {
				loadCroppedImage(data);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_voice_comm);
		
		Intent intent = this.getIntent();
		// An extra of 0 is treated as absent.
		if (intent.getIntExtra("deviceId", 0) != 0) {
			deviceId = intent.getIntExtra("deviceId", 0);
		} else {
			deviceId = AppConfig.getInstance(this).getSelectedDevice();
		}
		
		titleText = (TextView) findViewById(R.id.voiceCommTitleText);
		// Login type 0 reads model and name from the device list; if there is no list or the id is
		// not found, model stays 0 and the title is unchanged.
		if(AppConfig.getInstance(this).getLoginType() == 0) {
			for(int i=0; i<Application.getArrayData().length(); i++) {
				try {
					JSONObject item = Application.getArrayData().getJSONObject(i);
					if(deviceId == item.getInt("id")) {
						model = item.getInt("model");
						titleText.setText(item.getString("name"));
						break;
					}
				} catch(JSONException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			model = AppConfig.getInstance(this).getSelectedDeviceModel();
			titleText.setText(AppConfig.getInstance(this).getSelectedDeviceName());
		}
		
		// Model 167 records through a server command instead of the local recorder, so the two
		// record buttons swap. Model 168 also shows the image button with the message icon.
		if(model == 167) {
			this.findViewById(R.id.voiceCommRecordButton).setVisibility(View.GONE);
			this.findViewById(R.id.voiceCommRecordButtonByHttp).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.voiceCommRecordButton).setVisibility(View.VISIBLE);
			this.findViewById(R.id.voiceCommRecordButtonByHttp).setVisibility(View.GONE);
			if(model == 168) {
				ImageButton imgBtn = (ImageButton) this.findViewById(R.id.voiceCommImageButton);
				imgBtn.setVisibility(View.VISIBLE);
				imgBtn.setImageResource(R.drawable.switch_msg_icon);
			}
		}

		// Restores the photo name after the activity was recreated during capture, so
		// onActivityResult finds the file.
		if (savedInstanceState != null)
			photoName = savedInstanceState.getString("photoName");
		
		modeToggle = (ImageView) findViewById(R.id.voiceCommModeToggle);
		inputText = (EditText) findViewById(R.id.voiceCommInputText);
		// For model 174, text input is capped at 15 characters.
		if(model == 174) {
			inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		}
		sendButton = (Button) findViewById(R.id.voiceCommSendButton);
		
		findViewById(R.id.voiceCommBackButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
				    if (imm.isActive() && inputText != null) {
				    	imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				    }
				 }
				finish();
			}
		});
		
		// On model 168 this button asks for confirmation and sends a RECORD command. On other
		// models it opens the photo chooser.
		findViewById(R.id.voiceCommImageButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(model == 168) {
					Builder builder = new AlertDialog.Builder(VoiceComm.this, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage(R.string.confirm_to_send_it);
					builder.setTitle(R.string.photo_take);
					
					builder.setPositiveButton(R.string.confirm, 
					    new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	sendCommand("RECORD", "");
					        }
					    });
					builder.setNegativeButton(R.string.photo_cancel, 
				    new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();         
				        }
				    });
					builder.create().show();
				} else {
					showImageChooser();
				}
			}
		});
		if(model == 163) {
			this.findViewById(R.id.voiceCommImageButton).setVisibility(View.VISIBLE);
		}
		recordButton = (RecordButton) findViewById(R.id.voiceCommRecordButton);
		// When a recording finishes, its length is passed to sendVoice, which reads the file from
		// its fixed path rather than from filePathName.
		recordButton.setAudioRecord(new VoiceRecorder());
		recordButton.setOnFinish(new RecordButton.OnFinishListener() {
			@Override
			public void onFinish(String filePathName, float second) {
				sendVoice(second);
			}
		});
		// The first history page is requested here, and the reply fills messages through the
		// adapter set up below.
		loadVoiceImageList();
		
		messageList = (MListView) findViewById(R.id.voiceCommMessagesListView);
		messageAdapter = new VoiceAdapter(VoiceComm.this, messages);
		messageList.setAdapter(messageAdapter);
		messageList.setSelection(messageList.getCount() - 1);
		// Pull-to-refresh loads the next older page. The refreshing flag tells the reply to stop
		// the refresh animation rather than scroll.
		messageList.setOnRefreshListener(new MListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pageNo += 1;
				loadVoiceImageList();
				refreshing = true;
			}
		});
		// These models start with the text input shown and the record button hidden, with a toggle
		// between the two.
		if((model == 165) || (model == 166) || (model == 174) || (model == 169)) {
			modeToggle.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.GONE);
			inputText.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			modeToggle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Leaving text mode also hides the soft keyboard. Entering it only shows the
					// input without focusing it.
					if(textMode) {
						modeToggle.setImageResource(R.drawable.switch_msg_icon);
						inputText.setVisibility(View.GONE);
						recordButton.setVisibility(View.VISIBLE);
						sendButton.setVisibility(View.GONE);
						textMode = false;
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (imm != null) {
						    if (imm.isActive() && inputText != null) {
						    	imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
						    }
						 }
					} else {
						modeToggle.setImageResource(R.drawable.switch_sound_icon);
						inputText.setVisibility(View.VISIBLE);
						recordButton.setVisibility(View.GONE);
						sendButton.setVisibility(View.VISIBLE);
						textMode = true;
					}
				}
			});
			sendButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String text = inputText.getText().toString().trim();
					// A blank or whitespace-only message is rejected with a toast and nothing is
					// sent.
					if(TextUtils.isEmpty(text)) {
						Toast.makeText(VoiceComm.this, R.string.pwd_valid, Toast.LENGTH_SHORT).show();
						return;
					}
					// The field is cleared before the request, so the text is not kept if sending
					// fails. The reply under textSentCode adds the bubble.
					inputText.setText("");
					WebServiceClient client = new WebServiceClient(VoiceComm.this, textSentCode, null, "SendTxt");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", deviceId);
					params.put("Msg", text);
					client.addListener(VoiceComm.this);
					client.requestAsync(params);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		            imm.toggleSoftInput(0,  InputMethodManager.HIDE_NOT_ALWAYS);  
				}
			});
		}
		
		// Sends a RECORD command after confirmation, using the same command chain as the image
		// button on model 168.
		findViewById(R.id.voiceCommRecordButtonByHttp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Builder builder = new AlertDialog.Builder(VoiceComm.this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage(R.string.confirm_to_send_it);
				builder.setTitle(R.string.send_voice_by_api);
				
				builder.setPositiveButton(R.string.confirm, 
				    new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	sendCommand("RECORD", "");
				        }
				    });
				builder.setNegativeButton(R.string.photo_cancel, 
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();         
			        }
			    });
				builder.create().show();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any voice clip still playing, and the command's timeout, once the screen is gone.
		if(messageAdapter != null) {
			messageAdapter.stopPlayback();
		}
		if(timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}
	
	/**
	 * Clears the device stored as showing voice, then interrupts the poller; the interrupt breaks
	 * its sleep and ends the loop.
	 */
	@Override
	protected void onPause() {
		AppConfig.getInstance(this).setVoiceShowDevice(0);
		if(heartbeatThread != null) {
			heartbeatThread.interrupt();
		}
		super.onPause();
	}
	
	/**
	 * Stores this device as the one whose voice screen is open, and starts a new poller each time
	 * the screen resumes.
	 */
	@Override
	protected void onResume() {
		AppConfig.getInstance(this).setVoiceShowDevice(deviceId);
		// poll for new messages every 5 seconds until paused
		heartbeatThread = new Thread(new Runnable() {
			public void run() {
				try {
					while(true) {
						heartbeatHandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		heartbeatThread.start();
		super.onResume();
	}
	
	/**
	 * Keeps photoName across recreation; onCreate reads it back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("photoName", photoName);
		super.onSaveInstanceState(outState);
	}
}
