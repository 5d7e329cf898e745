package draridor.wififilemanager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The PC's browser in the tests: one HTTP request to the phone's server on the loopback address. */
class Browser {
	/**
	 * Head and body are split at the first blank line; the body stays as raw bytes so binary files
	 * compare exactly.
	 */
	record Response(String head, byte[] bytes) {
		String body() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	/** Sends the request in one write and reads to the end. */
	static Response request(String method, String target, String cookie, byte[] body) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Content-Length is sent only with a body, so a GET carries none and the server has no
		// body to read.
		request.write((method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1:4444\r\n"
				+ (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
				+ (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
		if (body != null) request.write(body);
		try (Socket socket = connect()) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(request.toByteArray());
			out.flush();
			// readAllBytes ends only when the server closes the connection; after 10 s without
			// data it throws instead.
			return response(socket.getInputStream().readAllBytes());
		}
	}

	/** Sends the head, the body a moment later as a slow network does, then ends the browser's side. */
	static Response slowly(String head, String body) throws Exception {
		try (Socket socket = connect()) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			// The pause makes head and body arrive in separate reads, so the server must wait for
			// the rest.
			Thread.sleep(300);
			out.write(body.getBytes(StandardCharsets.UTF_8));
			// Ends the stream: if the body is shorter than Content-Length, the server sees it cut
			// short.
			socket.shutdownOutput();
			return response(socket.getInputStream().readAllBytes());
		}
	}

	private static Response response(byte[] all) {
		int end = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		// With no blank line the whole reply is the head, so a connection closed without a byte
		// gives head "" and no body.
		if (end < 0) return new Response(new String(all, StandardCharsets.UTF_8), new byte[0]);
		// For example, 30 bytes with the blank line at 17 leave 30 - 17 - 4 = 9 body bytes.
		byte[] rest = new byte[all.length - end - 4];
		System.arraycopy(all, end + 4, rest, 0, rest.length);
		return new Response(new String(all, 0, end, StandardCharsets.UTF_8), rest);
	}

	/** A file of the app's assets, as the server sends it. */
	static byte[] asset(String name) throws Exception {
		// The path is relative, so the tests must run from the module's folder.
		return Files.readAllBytes(new File("src/main/assets", name).toPath());
	}

	/** The server's thread may still be binding the port just after the tick that started it. */
	static Socket connect() throws Exception {
		// Up to 31 tries 100 ms apart, about 3 s, then the last ConnectException is thrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", 4444);
			} catch (ConnectException e) {
				if (i == 30) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
			return i;
		}
		return -1;
	}
}
