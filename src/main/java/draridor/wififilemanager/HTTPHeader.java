/*
 * Parses one HTTP request from a socket stream: the constructor reads the raw header up to the
 * blank line, splits the request line into method, path and query, then builds a header map. POST
 * requests under /AJAX/ have their body read into HTTP_POST_DATA, and POST requests under /UPLOAD/
 * stream Content-Length bytes into a file named by the query string. IOExceptions are stored as
 * text in HTTP_UPLOAD_ERROR rather than thrown, so callers check that field after construction.
 */
package draridor.wififilemanager;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class HTTPHeader {
	public String HTTP_METHOD = "";
	public String HTTP_FILE = "";
	public String HTTP_QUERY_STRING = "";
	public String HTTP_POST_DATA = "";
	public String HTTP_UPLOAD_ERROR = "";
	public Hashtable<String, String> header_map = null;
	int s_id = 0;
	String CRLF = "\r\n";
	/**
	 * A fixed 200 reply that closes the connection, ending in the blank line that separates header
	 * from body.
	 */
	String response_header = "HTTP/1.1" + " 200 OK" + CRLF + "Connection: close" + CRLF + "Content-Type: text/html; charset=utf-8" + CRLF + CRLF;

	public HTTPHeader(InputStream in, OutputStream out, Socket client, int s_id) {

		this.s_id = s_id;
		try {
			String http_header = getRequestHeader(in);
			this.parse(http_header);
			this.header_map = this.getHeader(http_header);

			// Check Post Data
			if (HTTP_METHOD.equals("POST") && HTTP_FILE.startsWith("/AJAX/")) {
				// Without Content-Length, the size falls back to in.available(), the byte count
				// readable without blocking.
				int size = this.header_map.containsKey("Content-Length") ? Integer.parseInt(this.header_map.get("Content-Length")) : in.available();
				byte buffer[] = new byte[size];
				new DataInputStream(in).readFully(buffer);
				HTTP_POST_DATA = new String(buffer);
			}
			
			// Check upload file
			if (HTTP_METHOD.equals("POST") && HTTP_FILE.startsWith("/UPLOAD/")) {

				long content_length = Long.parseLong(this.header_map.get("Content-Length"));
				int buffer_len = 1024;
				byte buffer[] = new byte[buffer_len];
				long total = 0;
				int size = 0;

				// The first query pair gives the file name and the second gives the directory,
				// after "%2F" is turned back into "/".
				String querystr[] = this.convertFromUrl(this.HTTP_QUERY_STRING).split("&");
				String qqfile[] = querystr[0].split("=");
				String dir[] = querystr[1].split("=");

				String file_name = dir[1] + "/" + qqfile[1];
				file_name = file_name.replace("//SDCARD//", Environment.getExternalStorageDirectory().getPath());
				file_name = file_name.replace("//ROOT//", "/");
				file_name = this.getUploadFilename(file_name).trim();

				File file = new File(file_name);
				file.createNewFile();

				FileOutputStream fos = new FileOutputStream(file);

				try {
					while (true) {
						if (total == content_length) {
							break;
						}
						// Each read asks for at most the remaining count, so no bytes past
						// Content-Length are taken from the socket.
						size = in.read(buffer, 0, (int) Math.min(buffer_len, content_length - total));
						// A stream ending early becomes an EOFException, which is stored in
						// HTTP_UPLOAD_ERROR.
						if (size == -1)
							throw new EOFException();
						total += size;
						fos.write(buffer, 0, size);
						if (total == content_length)
							break;
					}
				} finally {
					fos.close();
				}
			}

		} catch (IOException e) {
			HTTP_UPLOAD_ERROR = e.toString();
		}
	}

	private String getUploadFilename(String file_name) {
		String file_name1 = Uri.parse(file_name).getPath();

		File f = new File(file_name1);
		if (f.exists()) {
			// The extension starts at the last dot only if that dot follows the last slash, so
			// "/a.b/c" becomes "/a.b/c-Upload(1)".
			int dot = file_name1.lastIndexOf(".") > file_name1.lastIndexOf("/") ? file_name1.lastIndexOf(".") : file_name1.length();
			String _file_name = file_name1.substring(0, dot).trim();
			String _file_ext = file_name1.substring(dot, file_name1.length()).trim();

			int i = 0;
			// Tries -Upload(1), -Upload(2) and so on until a free name turns up, so an existing
			// "/x/song.mp3" becomes "/x/song-Upload(1).mp3".
			do {
				i++;
				File f2 = new File(_file_name + "-Upload(" + i + ")" + _file_ext);
				if (!f2.exists()) {
					file_name1 = _file_name + "-Upload(" + i + ")" + _file_ext;
					break;
				}
			} while (true);
		}
		return file_name1;
	}

	private String convertToUrl(String url) {
		return url.replace("/", "%2F");
	}

	private String convertFromUrl(String url) {
		return url.replace("%2F", "/");
	}

	private Hashtable<String, String> getHeader(String header) {
		Hashtable<String, String> header_map = new Hashtable<String, String>();
		try {
			String header_lines[] = header.split("\n");
			for (int i = 0; i < header_lines.length; i++) {
				String k_v[] = header_lines[i].split(":", 2);
				if (k_v.length == 2 && !k_v[0].trim().isEmpty()) {
					header_map.put(k_v[0].trim(), k_v[1].trim());
				}
			}
		} catch (Exception e) {
		}

		return header_map;
	}

	private void parse(String header) {
		try {
			// "GET /f?x=1 HTTP/1.1" gives method GET, file /f and query x=1; a malformed line
			// leaves the fields empty.
			String sp[] = header.substring(0, header.indexOf('\n')).split(" ");
			HTTP_METHOD = sp[0];
			if (sp[1].indexOf("?") > 0) {
				HTTP_FILE = sp[1].substring(0, sp[1].indexOf('?'));
				HTTP_QUERY_STRING = sp[1].substring(sp[1].indexOf('?') + 1, sp[1].length());
			} else {
				HTTP_FILE = sp[1].substring(0, sp[1].length());
				HTTP_QUERY_STRING = "";
			}
		} catch (Exception e) {
		}

	}

	private String getRequestHeader(InputStream in) throws IOException {

		byte buff[] = new byte[10000];
		int pos = 0;
		while (true) {
			int c;
			// A null return is absorbed by the catch blocks in parse and getHeader, leaving empty
			// fields and an empty map.
			if ((c = in.read()) == -1) {
				return null;
			}
			switch (c) {
				// Dropping '\r' makes CRLF and LF line ends match, so a blank line shows as two
				// '\n' in a row.
				case '\r':
					continue;
				case '\n':
					// a blank line ends the header
					if (buff[pos-1] == c) {
						return new String(buff, 0, pos);
					}
			}
			buff[pos++] = (byte) c;
		}
	}
}
