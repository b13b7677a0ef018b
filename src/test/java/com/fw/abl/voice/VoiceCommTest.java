package com.fw.abl.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.VoiceComm;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.gps.model.VoiceMessage;
import com.fw.gps.util.ActionDialog;
import com.fw.stub.webservice.WebServiceStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** VoiceComm, the voice chat with the watch, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommTest {

	/**
	 * show() sets this field. The helpers below read it, so call show() before them.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
		TestSupport.forgetFileProviderRoots();
	}

	/** Logs in as the device and opens VoiceComm as its alert notification does; waits for the history. */
	private ActivityController<VoiceComm> open(String imei, String pass) throws Exception {
		TestSupport.nextStarted(TestSupport.login(0, imei, pass).get());
		return show(Robolectric.buildActivity(VoiceComm.class).setup());
	}

	private ActivityController<VoiceComm> show(ActivityController<VoiceComm> voice) {
		list = voice.get().findViewById(R.id.voiceCommMessagesListView);
		// The list always holds a header row, so more than one row means history has arrived. A
		// device with no history shows the "No data" toast instead.
		TestSupport.waitFor(() -> list.getCount() > 1 || "No data".equals(ShadowToast.getTextOfLatestToast()));
		return voice;
	}

	private VoiceMessage message(int i) {
		// Adapter position 0 is the header, so message i sits at position i + 1.
		return (VoiceMessage) list.getAdapter().getItem(i + 1);
	}

	private VoiceMessage lastMessage() {
		// The count includes the header, so the last message is at count - 2. With 7 rows that is
		// message(5).
		return message(list.getCount() - 2);
	}

	private View row(int i) {
		// The wrapped adapter has no header, so row(i) shows message(i).
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void statusButtonOpensTheChatOfBothSides() throws Exception {
		ActivityController<Login> login = TestSupport.login(0, "358000000001001", "888888");
		WMain main = Robolectric.buildActivity(WMain.class, TestSupport.nextStarted(login.get())).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		main.findViewById(R.id.web_main_bar_menu_status).performClick();
		show(Robolectric.buildActivity(VoiceComm.class, shadowOf(main).getNextStartedActivity()).setup());
		assertEquals("Xiaobao", ((TextView) list.getRootView().findViewById(R.id.voiceCommTitleText)).getText());
		// oldest first: the watch's voice, our text, its voice, its picture, our voice
		String[] shown = { "\u25B6 6\"", "Where are you?", "\u25B6 4\"", null, "\u25B6 3\"" };
		int[] side = { Gravity.LEFT, Gravity.RIGHT, Gravity.LEFT, Gravity.LEFT, Gravity.RIGHT };
		// One more row for the header.
		assertEquals(shown.length + 1, list.getCount());
		for (int i = 0; i < shown.length; i++) {
			View row = row(i);
			TextView text = row.findViewById(R.id.voice_row_text);
			assertEquals(shown[i] == null ? View.GONE : View.VISIBLE, text.getVisibility());
			assertEquals(shown[i] == null ? View.VISIBLE : View.GONE, row.findViewById(R.id.voice_row_image).getVisibility());
			if (shown[i] != null)
				assertEquals(shown[i], text.getText().toString());
			// The vertical bits are masked off. The watch's bubbles sit on the left and ours on
			// the right.
			assertEquals(side[i], ((LinearLayout) row.findViewById(R.id.voice_row_bubble)).getGravity()
					& Gravity.HORIZONTAL_GRAVITY_MASK);
		}
	}

	@Test
	public void textIsSentAndEmptyFieldIsRefused() throws Exception {
		VoiceComm voice = open("358000000001003", "123456").get();
		voice.findViewById(R.id.voiceCommSendButton).performClick();
		assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
		((EditText) voice.findViewById(R.id.voiceCommInputText)).setText(" On my way ");
		voice.findViewById(R.id.voiceCommSendButton).performClick();
		TestSupport.waitFor(() -> list.getCount() == 3);
		// Surrounding spaces are trimmed before sending. Three rows are the header, the earlier
		// message and this one.
		assertEquals("On my way", ((TextView) row(1).findViewById(R.id.voice_row_text)).getText().toString());
		assertTrue(lastMessage().isSelf());
		// The field is cleared once the text is sent.
		assertEquals("", ((EditText) voice.findViewById(R.id.voiceCommInputText)).getText().toString());
	}

	@Test
	public void pullingDownLoadsTheOlderPage() throws Exception {
		VoiceComm voice = open("358000000001003", "123456").get();
		for (int i = 1; i <= 30; i++) {
			((EditText) voice.findViewById(R.id.voiceCommInputText)).setText("text " + i);
			voice.findViewById(R.id.voiceCommSendButton).performClick();
			// The header, the one earlier message and the i texts sent so far.
			int count = i + 2;
			// Waiting after each send keeps the texts in order.
			TestSupport.waitFor(() -> list.getCount() == count);
		}
		show(Robolectric.buildActivity(VoiceComm.class).setup());
		// A reopened chat loads only the newest page: the header plus 30 texts, which leaves out
		// the older voice message.
		assertEquals(31, list.getCount());
		assertEquals("text 1", message(0).getPath());
		list.setSelection(0);
		// Touch events need a laid-out list to reach its rows and header.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		long down = SystemClock.uptimeMillis();
		// Drags 400 pixels down from the top in 20-pixel steps, enough to pull the header fully
		// into view.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 120; y <= 500; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 100, 500, 0));
		View header = list.getChildAt(0);
		// While the older page loads, the header stays fully shown with a top padding of 0.
		assertEquals(0, header.getPaddingTop());
		TestSupport.waitFor(() -> list.getCount() == 32);
		// the watch's voice message, older than the 30 texts, is now on top; the header is hidden again
		assertEquals("1", message(0).getType());
		assertFalse(message(0).isSelf());
		// A negative top padding hides the header again.
		assertTrue(header.getPaddingTop() < 0);
	}

	@Test
	public void heldButtonSendsTheRecordingAndShortPressIsDropped() throws Exception {
		VoiceComm voice = open("358000000001001", "888888").get();
		View button = voice.findViewById(R.id.voiceCommRecordButton);
		File file = new File(voice.getExternalFilesDir("file"), "record/SendVoice.amr");
		// more than one 1024-byte read, the last one partial
		byte[] recording = new byte[1500];
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(recording);
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The file is written between press and release, where the recorder would have written it.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(recording);
		}
		// A 400 ms press is too short. The recording is dropped and its file deleted.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("Too short to send", ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());

		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(recording);
		}
		// A 2600 ms press is sent and shown as 2 seconds.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + 2600, MotionEvent.ACTION_UP, 5, 5, 0));
		// The header, the five history messages and the new recording.
		TestSupport.waitFor(() -> list.getCount() == 7);
		VoiceMessage sent = lastMessage();
		assertTrue(sent.isSelf());
		assertEquals("2\"", sent.getLength());
		// The stub must hand back exactly the bytes read from the file.
		assertArrayEquals(recording, download(sent.getPath()));
	}

	@Test
	public void photoFromCameraIsCroppedShrunkAndSent() throws Exception {
		VoiceComm voice = open("358000000001007", "888888").get();
		voice.findViewById(R.id.voiceCommImageButton).performClick();
		((ActionDialog) ShadowDialog.getLatestDialog()).firstButton.performClick();
		Intent camera = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.fw.abl.fileprovider", photo.getAuthority());
		// Stands in for the camera by writing the file the content Uri names.
		File shot = new File(Environment.getExternalStorageDirectory(), "EXAMPLEAPP_ImagePath/" + photo.getLastPathSegment());
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(1140, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(voice).receiveResult(camera, Activity.RESULT_OK, null);

		Intent crop = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(photo, crop.getData());
		Uri cropped = crop.getParcelableExtra("output");
		try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
			Bitmap.createBitmap(760, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(voice).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// Device 1007 has no history, so the header and the sent picture make two rows.
		TestSupport.waitFor(() -> list.getCount() == 2);
		assertEquals("2", lastMessage().getType());
		BufferedImage sent = ImageIO.read(new URL(lastMessage().getPath()));
		// The 760 by 1280 crop is sent halved, at 380 by 640.
		assertEquals(380, sent.getWidth());
		assertEquals(640, sent.getHeight());
	}

	@Test
	public void galleryPictureGoesToTheCropperAndACancelledCropSendsNothing() throws Exception {
		VoiceComm voice = open("358000000001007", "888888").get();
		voice.findViewById(R.id.voiceCommImageButton).performClick();
		((ActionDialog) ShadowDialog.getLatestDialog()).secondButton.performClick();
		Intent pick = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/5");
		shadowOf(voice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(picked, crop.getData());
		// The cropper needs read permission on the gallery's Uri.
		assertTrue((crop.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		shadowOf(voice).receiveResult(crop, Activity.RESULT_CANCELED, null);
		// Idling lets anything posted by the cancelled result run before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
	}

	@Test
	public void tapPlaysTheVoiceMessageUntilTheScreenCloses() throws Exception {
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Keeps the shadow of the player VoiceComm creates, so its state can be checked after the
		// screen is gone.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		ActivityController<VoiceComm> voice = open("358000000001001", "888888");
		// The player can prepare a source only if its media info is registered: 6000 ms long, with
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message(0).getPath()),
				new ShadowMediaPlayer.MediaInfo(6000, 0));
		row(0).findViewById(R.id.voice_row_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		voice.get().findViewById(R.id.voiceCommBackButton).performClick();
		assertTrue(voice.get().isFinishing());
		// finish() alone does not run the lifecycle in Robolectric. The player reaches END only
		// once destroy has run.
		voice.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
	}

	@Test
	public void remoteListeningRecordCommandBringsTheWatchRecording() throws Exception {
		VoiceComm voice = open("358000000001008", "888888").get();
		assertEquals(1, list.getCount());
		// This device has no history and no hold-to-record button. It records only through the
		// command.
		assertEquals(View.GONE, voice.findViewById(R.id.voiceCommRecordButton).getVisibility());
		voice.findViewById(R.id.voiceCommRecordButtonByHttp).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Command succeeded".equals(ShadowToast.getTextOfLatestToast()));
		// RECORD is sent with an empty param.
		assertTrue(WebServiceStub.lastCommand().contains("\"type\":\"RECORD\",\"param\":\"\""));
		// the watch's recording arrives with the next poll for new messages
		TestSupport.waitFor(() -> list.getCount() == 2);
		assertEquals("1", lastMessage().getType());
		assertFalse(lastMessage().isSelf());
		assertEquals("10\"", lastMessage().getLength());
		// a watch that is off never answers: the wait ends after three polls
		voice = show(Robolectric.buildActivity(VoiceComm.class, new Intent().putExtra("deviceId", 1005)).setup()).get();
		voice.findViewById(R.id.voiceCommRecordButtonByHttp).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Command failed".equals(ShadowToast.getTextOfLatestToast()));
	}
}
