package draridor.wififilemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForeignClientTest {
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();

	@Test
	public void clientOffThePhonesNetworkIsRefused() throws Exception {
		// A documentation address for the phone: the server listens on every address, and the test's
		// client on the loopback one (first three bytes 127.0.0) is not on the phone's network.
		WiFiMGRActivity phone = Phone.start(sdcard.getRoot(), "192.0.2.10");
		// The server starts on the first tick.
		Phone.tick(phone);
		Browser.Response answer = Browser.request("POST", "/AJAX/STATE/", null, null);
		// Refused without a byte: an empty head and no body.
		assertEquals("", answer.head());
		assertEquals(0, answer.bytes().length);
	}
}
