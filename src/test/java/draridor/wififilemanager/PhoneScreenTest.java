/*
 * Checks the phone's screen through Robolectric shadows after Phone.start: the notification, the
 * wake lock, the banner, the thumbnail cleanup, the captions, the key and the buttons. Clicks go
 * through click, which idles the main looper afterwards so work the click posted has run before
 * the asserts. Exit paths are checked through ShadowProcess.wasKilled and the latest AlertDialog,
 * and external screens through the next started activity.
 */
package draridor.wififilemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/** The phone screen: start, buttons, icons and keys, on the activity as the start launches it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();

	private static NotificationManager notifications(WiFiMGRActivity phone) {
		return (NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Idling runs whatever the click posted to the main looper, so later asserts see its effects.
	 */
	private static void click(WiFiMGRActivity phone, int id) {
		phone.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startPostsTheNotificationHoldsTheScreenAndPlacesTheBanner() throws Exception {
		// Expects notification id 1 with the app's title and a content intent that reopens
		// WiFiMGRActivity. It also expects a held wake lock and an AdView as the first child of
		// the banner layout.
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		Notification notification = shadowOf(notifications(phone)).getNotification(1);
		assertEquals("WiFi File Manager", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(WiFiMGRActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(((LinearLayout) phone.findViewById(R.id.adsLayout)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void startDeletesThumbnailsOlderThanFiveDays() throws Exception {
		File cache = sdcard.newFolder(".prima_thumbnail_temp");
		File old = new File(cache, "old.jpg"), recent = new File(cache, "recent.jpg");
		old.createNewFile();
		recent.createNewFile();
		// Ten days back is 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, past the five-day limit; the
		// recent file keeps the current time and must survive the start.
		old.setLastModified(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
		Phone.start(sdcard.getRoot(), "127.0.0.1");
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void withoutAnAddressItAsksForAConnectionAndStartsNoServer() throws Exception {
		// With no Wi-Fi address, the tick shows the prompt captions, hides the progress bar and
		// leaves server null.
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), null);
		Phone.tick(phone);
		assertEquals("Please choose connection", Phone.text(phone, R.id.txt_caption));
		assertEquals("No any connection", Phone.text(phone, R.id.textView3));
		assertEquals(View.GONE, phone.findViewById(R.id.progressBar1).getVisibility());
		assertNull(phone.server);
	}

	@Test
	public void recreatedScreenLeavesNoTimerBehind() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), null);
		// Idling after recreate lets the old instance be torn down; waiting 2.5 s, longer than one
		// 2-second period, lets any leftover timer post again, so an empty queue means none is
		// left.
		phone.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(2500);
		assertFalse(phone.handler.hasMessages(0));
	}

	@Test
	public void newKeyIsShownStoredKeptAndWantedByTheServer() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		Phone.tick(phone);
		String old = WiFiMGRActivity.skey;
		click(phone, R.id.button_newkey);
		String key = WiFiMGRActivity.skey;
		assertNotEquals(old, key);
		// The new key is six characters of lowercase letters and digits, and it is written as
		// plain text to skey.obj in the app's files folder.
		assertTrue(key.matches("[a-z0-9]{6}"));
		assertEquals("Secure Key: " + key, Phone.text(phone, R.id.textView2));
		assertEquals(key, Files.readString(new File(phone.getFilesDir(), "skey.obj").toPath()));

		// The server refuses the old key with the key page and serves the manager page for the new
		// one.
		assertArrayEquals(Browser.asset("skey.html"), Browser.request("GET", "/", "skey=" + old, null).bytes());
		assertTrue(Browser.request("GET", "/", "skey=" + key, null).body().contains(WiFiMGRActivity.recommended));

		// A fresh start shows the same key, so it is read back from the stored file instead of
		// being made anew.
		assertEquals("Secure Key: " + key, Phone.text(Phone.start(sdcard.getRoot(), "127.0.0.1"), R.id.textView2));
	}

	@Test
	public void exitCancelsTheNotificationAndKillsTheProcess() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		// The exit button cancels every notification and kills the process.
		click(phone, R.id.button1);
		assertEquals(0, shadowOf(notifications(phone)).size());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void rateOpensTheAppsMarketPage() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		click(phone, R.id.btn_comment);
		Intent market = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=draridor.wififilemanager", market.getDataString());
	}

	@Test
	public void wifiIconScansAndSwitchesWifiOn() throws Exception {
		// Wi-Fi is switched off and the address is null, so the tick shows no connection before
		// the icon is tapped.
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), null);
		WifiManager wifi = (WifiManager) phone.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Phone.tick(phone);
		click(phone, R.id.imageView1);
		assertEquals("Scanning...", Phone.text(phone, R.id.txt_caption));
		assertEquals(View.VISIBLE, phone.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void hotspotIconOpensTheWirelessSettings() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		click(phone, R.id.imageView2);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(phone).getNextStartedActivity().getAction());
	}

	/**
	 * Returns the most recent dialog after checking that it asks about exiting.
	 */
	private static AlertDialog exitDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void menuKeyAsksToExitAndNoStays() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		phone.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog dialog = exitDialog();
		// The negative button only closes the dialog: the process lives on and the activity is not
		// finishing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(phone.isFinishing());
	}

	@Test
	public void backKeyAsksToExitAndYesExits() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		// Back is sent as a down event followed by an up event before the dialog appears.
		phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		exitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
