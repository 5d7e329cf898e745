/*
 * Follows one start from launch to serving: right after Phone.start the captions read
 * "Scanning..." and show the six-character key. After one timer tick they show the Wi-Fi state and
 * the address to open, and the server answers STATE without a cookie.
 */
package draridor.wififilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();

	@Test
	public void showsTheKeyThenTheStateAndServes() throws Exception {
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "127.0.0.1");
		assertEquals("Scanning...", Phone.text(phone, R.id.txt_caption));
		assertEquals(6, WiFiMGRActivity.skey.length());
		assertEquals("Secure Key: " + WiFiMGRActivity.skey, Phone.text(phone, R.id.textView2));

		// The tick runs the timer step that sets these captions and starts the server.
		Phone.tick(phone);
		assertEquals("WiFi on", Phone.text(phone, R.id.txt_caption));
		assertEquals("Open http://127.0.0.1:4444/ with PC or Notebook web browser.", Phone.text(phone, R.id.textView3));
		assertTrue(Browser.request("POST", "/AJAX/STATE/", null, null).body().startsWith("[0,"));
	}
}
