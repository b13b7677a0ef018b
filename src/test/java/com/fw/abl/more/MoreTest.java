package com.fw.abl.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.activity.About;
import com.fw.abl.activity.More;
import com.fw.abl.activity.UserInfo;
import com.fw.abl.activity.Web;
import com.fw.abl.TestSupport;
import com.fw.devicesettings.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Reads the adapter's items, so rows that are not laid out are counted as well.
	 */
	private static List<String> labels(More more) {
		ListView list = more.findViewById(R.id.moreList);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add((String) list.getAdapter().getItem(i));
		return labels;
	}

	@Test
	public void instructionsRowOpensTheStoredUrlAndBackWalksThePageHistory() throws Exception {
		More more = Screens.more(Screens.ACCOUNT);
		// An account login shows twelve rows. A device login shows ten, without account rows such
		// as Devices.
		assertEquals(12, labels(more).size());
		Intent intent = Screens.row(more, R.string.more_instructions);
		String url = Screens.config().getInstructionsUrl();
		// The url is the assertion message, so a failing check shows the value.
		assertTrue(url, url.endsWith("/files/manual/155.html"));
		assertEquals(url, intent.getStringExtra("url"));

		Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
		assertEquals("Instructions", ((TextView) web.findViewById(R.id.text_view)).getText().toString());
		WebView view = web.findViewById(R.id.web_view);
		ShadowWebView shadow = shadowOf(view);
		assertEquals(url, shadow.getLastLoadedUrl());
		String link = url.replace("155.html", "160.html");
		// Links inside the page stay in this WebView. Returning true means the screen loads the
		// link itself.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, link));
		assertEquals(link, shadow.getLastLoadedUrl());
		// the history the page engine keeps (Robolectric's WebView loads nothing)
		shadow.pushEntryToHistory(url);
		shadow.pushEntryToHistory(link);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With two history entries, back is consumed and calls goBack once.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(view.canGoBack());
		// With no earlier page left, back must not call goBack again, so the count stays at 1.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadow.getGoBackInvocations());
	}

	@Test
	public void deviceLoginHasNoAccountRows() throws Exception {
		List<String> labels = labels(Screens.more(Screens.DEVICE_1002));
		assertEquals(10, labels.size());
		assertEquals("Command", labels.get(0));
		assertFalse(labels.contains("Devices"));
	}

	@Test
	public void userInfoShowsTheProfile() throws Exception {
		UserInfo info = Screens.open(Screens.ACCOUNT, R.string.more_user_info, UserInfo.class).get();
		TextView address = info.findViewById(R.id.address);
		TestSupport.waitFor(() -> address.getText().length() > 0);
		assertEquals("Lin Hua", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals("parent", ((TextView) info.findViewById(R.id.account)).getText().toString());
		assertEquals("13800000001", ((TextView) info.findViewById(R.id.phone_mobile)).getText().toString());
		assertEquals("parent@example.com", ((TextView) info.findViewById(R.id.email)).getText().toString());
		assertEquals("12 Garden Road, Futian District, Shenzhen", address.getText().toString());
	}

	@Test
	public void aboutShowsTheVersionAndRatesInTheLocaleStore() throws Exception {
		About about = Screens.open(Screens.DEVICE_1002, R.string.more_about, About.class).get();
		assertEquals("Current version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.findViewById(R.id.btnEvalue).performClick();
		Intent store = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.fw.abl", store.getDataString());
		// The store link depends on the default locale. It is restored in finally so that later
		// tests keep their own.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			about.findViewById(R.id.btnEvalue).performClick();
		} finally {
			Locale.setDefault(before);
		}
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("pkgname=com.fw.abl"));
	}
}
