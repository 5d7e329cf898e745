package draridor.wififilemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: Robolectric is the phone. {@code mvn test -Dtest=Phone -Dsdcard=FOLDER -Dwifi.ip=ADDRESS}
 * points the SD card at FOLDER (default target/sdcard), gives the phone the Wi-Fi address ADDRESS
 * (default the loopback address; none when empty), launches WiFiMGRActivity and keeps its main looper running until
 * Ctrl-C or the app exits, printing what the screen shows when that changes. The tests start the
 * phone through {@link #start}; the test command does not run {@link #serve}.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	/** Sets up the phone's SD card and Wi-Fi address (none when null), then launches the activity. */
	static WiFiMGRActivity start(File sdcard, String wifiIp) throws Exception {
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		int block = ShadowStatFs.BLOCK_SIZE;
		// The counts are cast to int, so this holds only for disks under 2^31 blocks.
		ShadowStatFs.registerStats(sdcard, (int) (sdcard.getTotalSpace() / block),
				(int) (sdcard.getFreeSpace() / block), (int) (sdcard.getUsableSpace() / block));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Null leaves the address unset, which the activity treats as no connection.
		if (wifiIp != null) shadowOf(info).setInetAddress(InetAddress.getByName(wifiIp));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(WiFiMGRActivity.class).setup().get();
	}

	/** Waits (5 s at most) for the activity's 2-second timer to post its next tick, and runs it. */
	static void tick(WiFiMGRActivity phone) throws InterruptedException {
		// 100 checks 50 ms apart give 5 s; after that it runs the looper anyway.
		for (int i = 0; i < 100 && !phone.handler.hasMessages(0); i++) Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(WiFiMGRActivity phone, int id) {
		return ((TextView) phone.findViewById(id)).getText().toString();
	}

	@Test
	public void serve() throws Exception {
		String wifiIp = System.getProperty("wifi.ip", "127.0.0.1");
		WiFiMGRActivity phone = start(new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile(),
				wifiIp.isEmpty() ? null : wifiIp);
		String shown = "";
		// Runs until the app's exit kills the process, which ShadowProcess only records.
		while (!ShadowProcess.wasKilled(Process.myPid())) {
			shadowOf(Looper.getMainLooper()).idle();
			String screen = text(phone, R.id.txt_caption) + "\n" + text(phone, R.id.textView3) + "\n"
					+ text(phone, R.id.textView2) + "\n";
			// Prints only when the screen has changed.
			if (!screen.equals(shown)) System.out.println(shown = screen);
			Thread.sleep(100);
		}
	}
}
