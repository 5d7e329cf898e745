/*
 * Drives the file server over real sockets on port 4444 through Browser and checks raw response
 * heads and bytes. Each test gets a fresh SD card folder from the TemporaryFolder rule and starts
 * the activity through Phone.start with the loopback Wi-Fi address. It then runs one timer tick so
 * the server is up, and keeps a cookie built from the key the activity holds. Files are laid out
 * on the card before a request, and results are checked both in the answer and on disk, as with
 * uploads and the thumbnail cache.
 */
package draridor.wififilemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the PC's browser does through the server on 4444. It binds the port once for the JVM, with
 * the activity of the first test; each test starts the phone as the start does, with its own SD card
 * and key.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Created anew for each test, so every test sees an empty card.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private File sdcard;
	private WiFiMGRActivity phone;
	/**
	 * Holds "skey=" plus the static key read after startup; post sends it on every request.
	 */
	private String cookie;

	@Before
	public void startPhone() throws Exception {
		sdcard = folder.newFolder("sdcard");
		phone = Phone.start(sdcard, "127.0.0.1");
		// Runs the pending timer tick; Browser.connect retries while the server thread is still
		// binding the port.
		Phone.tick(phone);
		cookie = "skey=" + WiFiMGRActivity.skey;
	}

	/**
	 * Always sends the cookie and a body, so the request carries a Content-Length header.
	 */
	private Browser.Response post(String target, String body) throws Exception {
		return Browser.request("POST", target, cookie, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Creates missing parent folders first, so a path such as "Docs/a.txt" works on an empty card.
	 */
	private File file(String path, String content) throws Exception {
		File file = new File(sdcard, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void withoutTheRightCookieEveryRequestGetsTheKeyPage() throws Exception {
		// Three cases all get the key page byte for byte: no cookie, a wrong value, and the right
		// key with an extra character, so a key that merely starts with the right one is not
		// enough.
		byte[] keyPage = Browser.asset("skey.html");
		file("Docs/a.txt", "a");
		assertArrayEquals(keyPage, Browser.request("GET", "/", null, null).bytes());
		assertArrayEquals(keyPage, Browser.request("GET", "/RES/download/?//SDCARD///Docs/a.txt", "skey=wrong1", null).bytes());
		assertArrayEquals(keyPage, Browser.request("POST", "/AJAX/_getFILES/", "skey=" + WiFiMGRActivity.skey + "x",
				"dir=//SDCARD///Docs".getBytes(StandardCharsets.UTF_8)).bytes());
	}

	@Test
	public void clientsOffThePhonesNetworkAreRefusedAndTheServerGoesOn() throws Exception {
		// With no cookie, STATE still answers, and its first entry is 0.
		assertTrue(Browser.request("POST", "/AJAX/STATE/", null, null).body().startsWith("[0,"));
		// One client binds a second loopback source address whose third byte differs from the
		// phone's, the other uses the IPv6 loopback. The test expects each to be closed without a
		// single byte, read returning -1, and the server to go on answering afterwards.
		Socket[] clients = {new Socket("127.0.0.1", 4444, InetAddress.getByName("127.0.1.1"), 0), new Socket("::1", 4444)};
		for (Socket client : clients) {
			try (client) {
				client.setSoTimeout(10000);
				client.getOutputStream().write("POST /AJAX/STATE/ HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				assertEquals(-1, client.getInputStream().read());
			}
		}
		assertTrue(Browser.request("POST", "/AJAX/STATE/", null, null).body().startsWith("[0,"));
	}

	@Test
	public void stateAnswersWithOrWithoutTheCookie() throws Exception {
		// The expected total is the card's total space rounded down to whole 4096-byte blocks,
		// matching the block counts Phone.start registers; for example, 10000 bytes gives 2
		// blocks, so 8192.
		long block = 4096, total = sdcard.getTotalSpace() / block * block;
		JSONArray state = new JSONArray(Browser.request("POST", "/AJAX/STATE/", null, null).body());
		assertEquals(0, state.getInt(0));
		assertEquals(total, state.getLong(1));
		// With the cookie, the first entry becomes 1 and the third lies between 1 and the total.
		state = new JSONArray(post("/AJAX/STATE/", "").body());
		assertEquals(1, state.getInt(0));
		assertTrue(state.getLong(2) > 0 && state.getLong(2) <= total);
	}

	@Test
	public void servesTheFileManagerWithTheAppsLinkAndAssetsWithTheirTypes() throws Exception {
		Browser.Response page = Browser.request("GET", "/", cookie, null);
		assertTrue(page.head().contains("Content-Type: text/html"));
		assertTrue(page.body().contains("<footer>" + WiFiMGRActivity.recommended + "</footer>"));
		assertFalse(page.body().contains("<!-- RECOMMENDED -->"));
		Browser.Response image = Browser.request("GET", "/img/movie.png", cookie, null);
		assertTrue(image.head().contains("Content-Type: image/png"));
		assertArrayEquals(Browser.asset("img/movie.png"), image.bytes());
	}

	@Test
	public void folderTreeListsSubfoldersAndWhetherTheyHaveAnyInBothTrees() throws Exception {
		new File(sdcard, "DCIM/Camera").mkdirs();
		new File(sdcard, "My Music").mkdirs();
		file("notes.txt", "n");
		// DCIM is marked 1 because it holds Camera, and My Music is marked 0 because it is empty;
		// notes.txt is left out because it is a file.
		String expected = "[[\"DCIM\",\"dir\",1],[\"My Music\",\"dir\",0]]";
		assertEquals(expected, post("/AJAX/_getDIR/", "dir=//SDCARD//").body());
		// The same listing through a //ROOT// path: the card's absolute path with its leading
		// slash dropped, so "/tmp/x/sdcard" becomes "//ROOT//tmp/x/sdcard".
		assertEquals(expected, post("/AJAX/_getDIR/", "dir=//ROOT//" + sdcard.getPath().substring(1)).body());
		assertEquals("[[\"Camera\",\"dir\",0]]", post("/AJAX/_getDIR/", "dir=//SDCARD///DCIM").body());
		String body = "dir=//SDCARD//";
		// The head goes first and the body 300 ms later, so the server must wait for the body
		// instead of reading only what has arrived. Content-Length uses the character count, which
		// equals the byte count for this ASCII body.
		assertEquals(expected, Browser.slowly("POST /AJAX/_getDIR/ HTTP/1.1\r\nCookie: " + cookie
				+ "\r\nContent-Length: " + body.length(), body).body());
	}

	@Test
	public void folderContentsListFoldersThenFilesAndMarkMedia() throws Exception {
		File zoo = new File(sdcard, "Photos/zoo");
		zoo.mkdirs();
		File photo = file("Photos/a.jpg", "jpeg"), text = file("Photos/b.txt", "text");
		// The "." entry is typed MEDIA because the folder holds an image. The folder comes before
		// the files, with its own time and length, and each file's size is 4 because "jpeg" and
		// "text" are 4 bytes.
		assertEquals("[[\".\",\"MEDIA\",0,0,0],[\"zoo\",\"Folder\"," + zoo.lastModified() + "," + zoo.length() + ",0],"
				+ "[\"a.jpg\",\"image/jpeg\"," + photo.lastModified() + ",4,0],[\"b.txt\",\"text/plain\"," + text.lastModified() + ",4,0]]",
				post("/AJAX/_getFILES/", "dir=//SDCARD///Photos").body());

		// An empty folder gives only the "." entry, with a different type string.
		assertEquals("[[\".\",\"...DIR_VIEW_TYPE...\",0,0,0]]", post("/AJAX/_getFILES/", "dir=//SDCARD///Photos/zoo").body());
	}

	@Test
	public void downloadSendsTheFileToSave() throws Exception {
		file("My Docs/report 1.txt", "the report");
		// The %20 escapes decode to spaces, naming "My Docs/report 1.txt".
		Browser.Response download = Browser.request("GET", "/RES/download/?//SDCARD///My%20Docs/report%201.txt", cookie, null);
		assertTrue(download.head().contains("Content-Type: application/force-download"));
		// The header is matched exactly in this spelling; 10 is the byte length of "the report".
		assertTrue(download.head().contains("Content-length:10"));
		assertEquals("the report", download.body());
	}

	@Test
	public void uploadSavesTheBodyInTheFolder() throws Exception {
		new File(sdcard, "My Docs").mkdirs();
		// qqfile names the new file and dir is URL-encoded, with %2F decoding to "/", giving
		// //SDCARD///My Docs.
		Browser.Response answer = post("/UPLOAD/?qqfile=new%20file.txt&dir=%2F%2FSDCARD%2F%2F%2FMy%20Docs", "uploaded body");
		assertEquals("{success: true}", answer.body());
		assertEquals("uploaded body", Files.readString(new File(sdcard, "My Docs/new file.txt").toPath()));
	}

	@Test
	public void uploadOfAnExistingNameIsRenamedBeforeItsExtension() throws Exception {
		file("Docs/a.txt", "first");
		post("/UPLOAD/?qqfile=a.txt&dir=%2F%2FSDCARD%2F%2F%2FDocs", "second");
		post("/UPLOAD/?qqfile=a.txt&dir=%2F%2FSDCARD%2F%2F%2FDocs", "third");
		assertEquals("first", Files.readString(new File(sdcard, "Docs/a.txt").toPath()));
		assertEquals("second", Files.readString(new File(sdcard, "Docs/a-Upload(1).txt").toPath()));
		assertEquals("third", Files.readString(new File(sdcard, "Docs/a-Upload(2).txt").toPath()));
		file("Docs/README", "first");
		post("/UPLOAD/?qqfile=README&dir=%2F%2FSDCARD%2F%2F%2FDocs", "second");
		assertEquals("second", Files.readString(new File(sdcard, "Docs/README-Upload(1)").toPath()));
	}

	@Test
	public void uploadCutShortIsAFailure() throws Exception {
		new File(sdcard, "Docs").mkdirs();
		// Content-Length promises 100 bytes, but only the 9 of "only part" arrive before the
		// client shuts its output, so the body ends early.
		assertEquals("{success: false}", Browser.slowly("POST /UPLOAD/?qqfile=a.txt&dir=%2F%2FSDCARD%2F%2F%2FDocs HTTP/1.1\r\n"
				+ "Cookie: " + cookie + "\r\nContent-Length: 100", "only part").body());
	}

	/**
	 * Writes a blank ARGB_8888 bitmap of the given size as a PNG.
	 */
	private File picture(String path, int width, int height) throws Exception {
		File file = new File(sdcard, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void thumbnailIsASmallJpegKeptInTheCache() throws Exception {
		// A 300 by 200 picture should come back as 90 by 60, the same 3:2 ratio. The first two
		// bytes 0xff 0xd8 are the JPEG start marker.
		picture("DCIM/big.png", 300, 200);
		Browser.Response thumbnail = Browser.request("GET", "/RES/get_thumbnail/?//SDCARD///DCIM/big.png", cookie, null);
		byte[] jpeg = thumbnail.bytes();
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {jpeg[0], jpeg[1]});
		Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(90, image.getWidth());
		assertEquals(60, image.getHeight());
		// Exactly one file is expected in the cache folder on the card after one thumbnail.
		assertEquals(1, new File(sdcard, ".prima_thumbnail_temp").list().length);
	}

	@Test
	public void thumbnailIsTakenFromTheCacheOnceMade() throws Exception {
		picture("DCIM/small.png", 40, 30);
		Browser.request("GET", "/RES/get_thumbnail/?//SDCARD///DCIM/small.png", cookie, null);
		File cached = new File(sdcard, ".prima_thumbnail_temp").listFiles()[0];
		// Overwriting the cached file with text and getting that text back shows the second
		// request reads the cache instead of rendering again.
		Files.write(cached.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
		assertEquals("cached", Browser.request("GET", "/RES/get_thumbnail/?//SDCARD///DCIM/small.png", cookie, null).body());
	}

	@Test
	public void videoWithoutAFrameGetsTheMovieImage() throws Exception {
		// Content that cannot be read as a video falls back to the movie image asset.
		file("Movies/clip.mp4", "not a video");
		assertArrayEquals(Browser.asset("img/movie.png"),
				Browser.request("GET", "/RES/get_thumbnail/?//SDCARD///Movies/clip.mp4", cookie, null).bytes());
	}

	@Test
	public void iconIsThatOfAnAppThatOpensTheTypeElseUnknown() throws Exception {
		// Registers an activity with a VIEW filter for text/plain, so the package manager finds an
		// app for that type.
		ComponentName viewer = new ComponentName(phone, "draridor.wififilemanager.TextViewer");
		ShadowPackageManager packages = shadowOf(phone.getPackageManager());
		packages.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("text/plain");
		packages.addIntentFilterForActivity(viewer, filter);
		file("Docs/a.txt", "a");
		// The folder holding a text file is listed before any icon is requested.
		post("/AJAX/_getFILES/", "dir=//SDCARD///Docs");

		byte[] icon = Browser.request("GET", "/RES/get_icon/?text/plain", cookie, null).bytes();
		// An icon found for the type decodes to a 48-pixel-wide image; a type no app opens gets
		// the unknown-icon asset.
		assertEquals(48, BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth());
		assertArrayEquals(Browser.asset("img/unknown_icon.png"), Browser.request("GET", "/RES/get_icon/?application/x-none", cookie, null).bytes());
	}
}
