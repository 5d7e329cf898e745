/*
 * Serves one accepted socket per instance on its own thread: HTTPHeader parses the request, then
 * readRequest routes it by method and path. A POST to /AJAX/STATE/ is answered for any client,
 * while every other route needs the cookie to match WiFiMGRActivity.skey. GET routes stream icons,
 * thumbnails, downloads or bundled assets, and POST routes return JSON listings or an upload
 * result. Client paths use //SDCARD// and //ROOT// markers, which become the external storage path
 * and "/". WF.MIME_TYPE_ICON is shared by all requests: listings fill it and drawIcon reads it.
 */
package draridor.wififilemanager;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class HTTPRequest implements Runnable {
	Socket client = null;
	WiFiMGRActivity WF = null;
	/**
	 * Request number given by HTTPServer and passed on to HTTPHeader.
	 */
	int s_id = 0;
	String CRLF = "\r\n"; /* carriage RETURN, linefeed */

	/**
	 * Shared PNG header for the icon and thumbnail routes; it has no length, so the body ends when
	 * the socket is closed.
	 */
	public String response_header_img = "HTTP/1.1 200 OK" + CRLF + "Connection: close" + CRLF + "Content-Type: image/png" + CRLF + CRLF;
	Thread t;
	
	/**
	 * The thread starts inside the constructor, so all fields are assigned before run can see
	 * them; downloadFile also uses t to raise the priority.
	 */
	public HTTPRequest(WiFiMGRActivity WF,Socket client, int s_id) {
		this.WF = WF;
		this.client = client;
		this.s_id = s_id;
		this.t = new Thread(this);
		t.start();
	}
	
	/**
	 * readRequest catches IOException itself, so this handler only sees other exceptions, such as
	 * runtime failures, and it closes the socket when they happen.
	 */
	public void run() {
		try {
			this.readRequest();
		} catch(Exception ex) {
			try {
			this.client.close();
			} catch(IOException ex1) {
			}
		}
	}
	
	/**
	 * Reads a bundled asset into one buffer sized by available(). Read errors are swallowed, so
	 * the client gets whatever header was already written and no body.
	 */
	public void writeFile(OutputStream out,String file_name) {
		
		try {

			AssetManager assetManager = WF.getAssets();
			InputStream fis = assetManager.open(file_name);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			
			// index.html has its placeholder marker replaced with WiFiMGRActivity.recommended
			// before it is sent.
			if(file_name.equals("index.html")) {
				Log.d("file",file_name);
				String s=new String(buffer);
			    String data=s.replace("<!-- RECOMMENDED -->",WiFiMGRActivity.recommended);
			    buffer=data.getBytes();
			}
			
			out.write(buffer);
		} catch(IOException ex) {
		}

	}
	
	public void downloadFile(OutputStream out, String file_name) {
		//SDCARD와 ROOT치환

		try {
			file_name = file_name.replace("//SDCARD//",Environment.getExternalStorageDirectory().getPath());
			file_name = file_name.replace("//ROOT//", "/");
			// Raises this request's thread to top priority for the whole transfer.
			t.setPriority(Thread.MAX_PRIORITY);
			System.gc();
			FileInputStream fis = new FileInputStream(Uri.parse(file_name).getPath());
			// Copies in chunks of at most 512000 bytes; a 1,200,000-byte file is sent as 512000,
			// 512000 and then 176000 bytes.
			int buf_size = 1024*500;
			byte[] buffer = new byte[buf_size];
			int size;
			try {
				while(true) {
					size = fis.available();
					if(size > buf_size) size = buf_size;
					// A zero from available() is taken as end of file and stops the loop.
					if(size == 0) break;
					size = fis.read(buffer,0,size);
					out.write(buffer,0,size);
				}
			} finally {
				fis.close();
			}

		} catch(IOException ex) {
		}
	}
	
	/**
	 * Same chunked copy as downloadFile, but it also turns %20 into spaces and leaves the thread
	 * priority alone.
	 */
	public void downloadThumb(OutputStream out, String file_name) {
		//SDCARD와 ROOT치환
		try {
			file_name = file_name.replace("//SDCARD//",Environment.getExternalStorageDirectory().getPath());
			file_name = file_name.replace("//ROOT//", "/");
			file_name = file_name.replace("%20", " ");
			
			FileInputStream fis = new FileInputStream(Uri.parse(file_name).getPath());
			int buf_size = 1024*500;
			byte[] buffer = new byte[buf_size];
			int size;
			try {
				while(true) {
					size = fis.available();
					if(size > buf_size) size = buf_size;
					if(size == 0) break;
					size = fis.read(buffer,0,size);
					out.write(buffer,0,size);
				}
			} finally {
				fis.close();
			}
			
		} catch(IOException ex) {
		}
	}
	
	/**
	 * Builds the response header from the text after the last dot. With no dot, substring(0, -1)
	 * throws, so the extension stays "unknown" and the type stays text/html. For example,
	 * "/css/a.css" gives "css" and text/css; images get the charset suffix too.
	 */
	private String getResponseHeader(String file_name) {
		String type="text/html";
		String file,_file_ext="unknown";
        
		try {
			file=file_name.substring(0,file_name.lastIndexOf(".")).trim();
			_file_ext=file_name.substring(file_name.lastIndexOf(".")+1,file_name.length()).trim();
		} catch(Exception ex) {
		}
		
		if(_file_ext.equals("js")) type="text/javascript";
		if(_file_ext.equals("css")) type="text/css";
		
		if(_file_ext.equals("jpg"))  type="image/jpeg";
		
		if(_file_ext.equals("jpeg") ||_file_ext.equals("png") || _file_ext.equals("gif")) type="image/"+_file_ext;
		
		
		return "HTTP/1.1 200 OK" + CRLF + "Connection: close" + CRLF + "Content-Type: "+type+"; charset=utf-8" + CRLF + CRLF;
	}
	
	/**
	 * Same extension mapping as getResponseHeader, but unknown extensions give "Unknown file";
	 * listings call it when MimeTypeMap has no type.
	 */
	private String getMimeType(String file_name) {
		
		String type="Unknown file";
		String file,_file_ext="Unknown file";
        
		try {
			file=file_name.substring(0,file_name.lastIndexOf(".")).trim();
			_file_ext=file_name.substring(file_name.lastIndexOf(".")+1,file_name.length()).trim();
		} catch(Exception ex) {
		}
		
		if(_file_ext.equals("js")) type="text/javascript";
		if(_file_ext.equals("css")) type="text/css";
		if(_file_ext.equals("jpg"))  type="image/jpeg";
		
		if(_file_ext.equals("jpeg") ||_file_ext.equals("png") || _file_ext.equals("gif")) type="image/"+_file_ext;
		
		return type;
	}
	
	//AJAX/STATE/ 요청은 쿠키 없이도 응답하고, 나머지 요청은 쿠키의 skey가 맞을 때만 처리함 (틀리면 skey.html 전송)
	private void readRequest() {
		InputStream in;
			try {
				in = client.getInputStream();
				OutputStream out   = client.getOutputStream();
				HTTPHeader header = new HTTPHeader(in,out, client,s_id);
				
				
				String response_header = "HTTP/1.1 200 OK" + CRLF + "Connection: close" + CRLF + "Content-Type: text/html; charset=utf-8" + CRLF + CRLF;
				String response_header_binary = "HTTP/1.1 200 OK" + CRLF + "Connection: close" + CRLF + "Content-Type: ";
				// Fixed JSON header used for every AJAX reply.
				String response_header_ajax = "HTTP/1.1 200 OK" + CRLF + 
											  "Date: Fri, 11 May 2012 06:48:58 GMT" + CRLF + 
											  "Server: Apache/2.2.3 (Win32) DAV/2 mod_ssl/2.2.3 OpenSSL/0.9.8c mod_autoindex_color PHP/5.1.6" + CRLF + 
											  "X-Powered-By: PHP/5.1.6" + CRLF + 
											  "Cache-Control: no-cache, must-revalidate" + CRLF + 
											  "Expires: Mon, 26 Jul 1997 05:00:00 GMT" + CRLF + 
											  "Keep-Alive: timeout=5, max=99" + CRLF + 
											  "Connection: Keep-Alive" + CRLF + 
											  "Content-Type: application/json" + CRLF + CRLF;
				if(header.HTTP_METHOD.equals("POST") && header.HTTP_FILE.equals("/AJAX/STATE/")) {
					String available_size,total_size;
					try {
						File path = Environment.getExternalStorageDirectory(); 
						StatFs stat = new StatFs(path.getPath()); 
						long blockSize = stat.getBlockSize(); 
						// getBlockCount is multiplied by a long, so the byte total is computed in
						// long arithmetic.
						long totalSize = stat.getBlockCount() * blockSize;
						long availableSize = stat.getAvailableBlocks() * blockSize; 
						available_size = availableSize+"";
						total_size = totalSize+"";	
					} catch(IllegalArgumentException ex) {
						available_size = "0";
						total_size = "0";
					}
					
					String skey = "1";
					// Reports whether the caller's cookie is valid: 1 if it matches, 0 if it is
					// absent or different.
					if(!header.header_map.containsKey("Cookie") || !header.header_map.get("Cookie").equals("skey="+WiFiMGRActivity.skey)) skey = "0";
					
					// Sent as "[skey,total, available]", for example "[1,2000, 500]".
					String response = "["+skey+","+total_size+", "+available_size+"]";
					
					out.write(response_header_ajax.getBytes());
					out.write(response.getBytes());
				}else{
					// The whole Cookie header must equal "skey=" plus the key, so a header that
					// carries any other cookie as well fails the check.
					if(header.header_map.containsKey("Cookie") && header.header_map.get("Cookie").equals("skey="+WiFiMGRActivity.skey))
					{
						if(header.HTTP_METHOD.equals("GET")) {
							if(header.HTTP_FILE.equals("/RES/get_icon/")) {
								out.write(response_header_img.getBytes());
								// The query string is the MIME type used as the icon cache key.
								drawIcon(out, header.HTTP_QUERY_STRING);
							} else if(header.HTTP_FILE.equals("/RES/get_thumbnail/")) {
								try {
									out.write(response_header_img.getBytes());
									File sdcard_path = Environment.getExternalStorageDirectory();
									String file 	 = header.HTTP_QUERY_STRING.replace("//SDCARD//",sdcard_path.getPath());
									file = file.replace("//ROOT//", "/");			
									// Thumbnail gets the open output stream and this request and
									// writes the image body after the PNG header.
									new Thumbnail(out,file,this);
									
								} catch(Exception ex) {
								}
							} else if(header.HTTP_FILE.equals("/RES/download/")) {
								File sdcard_path = Environment.getExternalStorageDirectory();
								String file_name = header.HTTP_QUERY_STRING.replace("//SDCARD//",sdcard_path.getPath());
								file_name = file_name.replace("//ROOT//", "/");
								
								
								String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.parse(file_name).getPath());
								String mime= MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
								
								// Sends the file name from the last path segment and the length
								// from the file on disk, and only then the bytes.
								out.write((response_header_binary + "application/force-download" + CRLF +
										   "Content-Disposition: inline; filename=\""+new File(file_name).getName()+"\"" + CRLF +
										   "Content-length:"+new File(Uri.parse(file_name).getPath()).length() + CRLF + CRLF
										  ).getBytes());
								
								downloadFile(out, file_name);
								
							} else {
								// An empty path or "/" becomes index.html; substring(1) drops the
								// leading slash to form the asset path.
								if(header.HTTP_FILE.equals("") || header.HTTP_FILE.equals("/")) header.HTTP_FILE = "/index.html";
								out.write(getResponseHeader(header.HTTP_FILE).getBytes());
								writeFile(out,header.HTTP_FILE.substring(1));	
							}
						} else {
							// The body must start with "dir="; substring(4) keeps only the path. A
							// POST that matches none of these three checks gets no bytes before
							// the socket closes.
							if(header.HTTP_METHOD.equals("POST") && header.HTTP_FILE.equals("/AJAX/_getDIR/") && header.HTTP_POST_DATA.startsWith("dir=")) {
								File sdcard_path = Environment.getExternalStorageDirectory();
								String dir 	 = header.HTTP_POST_DATA.substring(4,header.HTTP_POST_DATA.length());
								dir = dir.replace("//SDCARD//",sdcard_path.getPath());
								dir = dir.replace("//ROOT//", "/");			
								out.write(response_header_ajax.getBytes());
								out.write(Ajax_getDirJSON(dir).getBytes());
							}
							if(header.HTTP_METHOD.equals("POST") && header.HTTP_FILE.equals("/AJAX/_getFILES/") && header.HTTP_POST_DATA.startsWith("dir=")) {
								File sdcard_path = Environment.getExternalStorageDirectory();
								String dir 	 = header.HTTP_POST_DATA.substring(4,header.HTTP_POST_DATA.length());
								dir = dir.replace("//SDCARD//",sdcard_path.getPath());
								dir = dir.replace("//ROOT//", "/");
								out.write(response_header_ajax.getBytes());
								out.write(Ajax_getFileListJSON(dir).getBytes());
							}
							
							if(header.HTTP_METHOD.equals("POST") && header.HTTP_FILE.equals("/UPLOAD/")) {
								out.write(response_header.getBytes());
								// Reports the result recorded in header.HTTP_UPLOAD_ERROR: an
								// empty string means success true, anything else success false.
								out.write((header.HTTP_UPLOAD_ERROR.equals("") ? "{success: true}" : "{success: false}").getBytes());
							}
						}
					} else {
					
						// Requests without a valid cookie get the key-entry page in place of the
						// content they asked for.
						out.write(response_header.getBytes());
						writeFile(out,"skey.html");
					}
				}
				
				// Every response relies on the connection closing to mark its end, so both are
				// closed here.
				out.close();
				client.close();
				
				
			} catch (IOException e) {
				try {
					client.close();
				} catch (IOException e1) {
				}
			}

			System.gc();
	}
	
	/**
	 * First decodes only the bounds, then raises scale until both width/scale² and height/scale²
	 * are at most 90. For a 400×300 image, scale stops at 3 (44.4×33.3). It is then reduced to 2
	 * for inSampleSize, which gives about 200×150. The stream is opened again because the bounds
	 * pass used it up.
	 */
	private Bitmap getScaledBitmap(String path) {
		
	    Uri uri=Uri.parse(path);
		try {
	    	InputStream in = new FileInputStream(uri.getPath());
	    	int scale;
	    	try {
					BitmapFactory.Options o= new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, o);
					in.close();
					
					//가로, 세로가 모두 90 이하가 될 때까지 scale을 키움
					for(scale=1; o.outWidth*(1.0/Math.pow(scale, 2.0))>90.0 || o.outHeight*(1.0/Math.pow(scale, 2.0))>90.0; scale++) {}
					
					in = new FileInputStream(uri.getPath());
				} catch (IOException ex1) {
						return null;
				}
				
				Bitmap scaled;
				if(scale>1) {
					scale--;
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize=scale;
					Bitmap b = BitmapFactory.decodeStream(in, null, o2);
					int height=b.getHeight();
					int width=b.getWidth();
					
					// Resizes to about 1,200,000 pixels while keeping the aspect ratio. For
					// 200×150, ratio = sqrt(1200000/1.333) ≈ 948.7 is the height, and the width is
					// 948.7/150×200 ≈ 1264.9.
					final int MAX_IMAGE_SIZE = 1200000;
				    double ratio = Math.sqrt(
				            MAX_IMAGE_SIZE / ((double)width/height));
				    
				    double aspectedwidth = ratio / height * width;
					
				    scaled=Bitmap.createScaledBitmap(b, (int) aspectedwidth, (int) ratio, true);
					b.recycle();
					System.gc();
				} else {
					// A scale of 1 means the image is already within 90 on both sides, so it is
					// decoded as is.
					scaled = BitmapFactory.decodeStream(in);
				}
				in.close();
				return scaled;
		} catch(IOException ex) {
		}
		return null;
	}
	
	/**
	 * Returns null if createScaledBitmap throws.
	 */
	public static Bitmap getResizedBitmap(Bitmap srcBitmap, int newWidth, int newHeight) {
	      Bitmap resizedBitmap = null ;
		  try {
	           resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, false);
	      } catch (Exception e) {
	          
	      }
	      return resizedBitmap;
	}
	
	/**
	 * Reads package info from an apk file that need not be installed. It returns null if the
	 * archive cannot be parsed.
	 */
	private Bitmap loadFromApk(String path) {
		// Retrieve the base package manager
		Bitmap thumbnail=null;
		PackageManager pm = WF.getPackageManager();
		// Get package info for the apk file path
		PackageInfo info = pm.getPackageArchiveInfo (path, PackageManager.GET_ACTIVITIES);
		if (info == null)
		    return null;
		// Get the ApplicationInfo and point it at the apk file
		ApplicationInfo appInfo = info.applicationInfo;
		// Pointing both source paths at the file lets getApplicationIcon load resources from that
		// archive.
		appInfo.sourceDir = path;
		appInfo.publicSourceDir = path;
		// Now we can load Application icon
		Drawable drawable = pm.getApplicationIcon(appInfo);
		thumbnail = ((BitmapDrawable)drawable).getBitmap();
		return thumbnail;
	}
	
	/**
	 * Sends the cached icon for a MIME type as PNG, or the bundled unknown icon if that type has
	 * not been cached yet; errors leave the body incomplete.
	 */
	public void drawIcon(OutputStream out, String key) {
		try {
			if(WF.MIME_TYPE_ICON.containsKey(key)) {
				Drawable icon = WF.MIME_TYPE_ICON.get(key);
				Bitmap bmp = ((BitmapDrawable)icon).getBitmap();
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			} else {
				writeFile(out, "img/unknown_icon.png");
			}
		} catch(Exception ex) {
		}
	}

	
	/**
	 * Lists directories first, then files, each in Arrays.sort order. Each row is [escaped name,
	 * type, lastModified, length, hasDirectory flag]. The leading "." row carries a marker that
	 * becomes MEDIA if any image or video type is seen; otherwise the marker is left as is.
	 */
	private String Ajax_getFileListJSON(String dir_name) {
			
		// 0은 파일명 1은 mime 2는 날짜 3은 사이즈, 4는 서브디렉토리가 있는지 우있으면 1없으면 0
			try {

				StringBuilder json = new StringBuilder();
				json.append("[[\".\",\"...DIR_VIEW_TYPE...\",0,0,0],");
				
				boolean is_media = false;
				File dir = new File(dir_name);
				File[] listDir = dir.listFiles();
				Arrays.sort(listDir);
				
				for(int i = 0; i < listDir.length; i++) {
					if(listDir[i].isDirectory()) {
						String file_type;
						// Inside the directory pass this test is always true, so every entry here
						// gets the type "Folder".
						if (listDir[i].isDirectory()) {
							file_type="Folder";
						}
						else {
							// get the file mimeType
							String filename = listDir[i].getName();
							String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
							String mimeType= MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (mimeType != null) {
								file_type=mimeType;
								if(!is_media && (file_type.startsWith("image/") || file_type.startsWith("video/"))) {
									is_media = true;
								}
								// The first activity that can view this MIME type gives the icon
								// cached for it; later calls to drawIcon read it from this map.
								if(!WF.MIME_TYPE_ICON.containsKey(mimeType)) {
									
									Intent intent = new Intent(Intent.ACTION_VIEW);
						    		intent.setData(Uri.fromFile(listDir[i]));
						    		intent.setType(mimeType);
						    		List<ResolveInfo> matches = WF.getPackageManager().queryIntentActivities(intent, 0);
						    		for (ResolveInfo match : matches) {
						    			Drawable icon = match.loadIcon(WF.getPackageManager());
						    			WF.MIME_TYPE_ICON.put(mimeType, icon);
						    			break;
						    		}
								}	
							} else {
			                    // it has no mime type
								file_type = getMimeType(listDir[i].getName());
								if(file_type.startsWith("image/")) is_media = true;
							} 
						}
						
						 json.append("[\""+convertToJson(listDir[i].getName())+"\","+"\""+file_type+"\","+listDir[i].lastModified()+","+listDir[i].length()+","+hasDirectory(dir_name+"/"+listDir[i].getName())+"],");
					}
				}

				for(int i = 0; i < listDir.length; i++) {
					if(listDir[i].isFile()) {
						String file_type;
						if (listDir[i].isDirectory()) {
							file_type="Folder";
						}
						else {
							// get the file mimeType
							String filename = listDir[i].getName();
							String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
							String mimeType= MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (mimeType != null) {
								file_type=mimeType;
								if(!is_media && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) is_media = true;
								if(!WF.MIME_TYPE_ICON.containsKey(mimeType)) {
							
									Intent intent = new Intent(Intent.ACTION_VIEW);
						    		intent.setData(Uri.fromFile(listDir[i]));
						    		intent.setType(mimeType);
						    		List<ResolveInfo> matches = WF.getPackageManager().queryIntentActivities(intent, 0);
						    		for (ResolveInfo match : matches) {
						    			Drawable icon = match.loadIcon(WF.getPackageManager());
						    			WF.MIME_TYPE_ICON.put(mimeType, icon);
						    			break;
						    		}
								}	
							} else {
			                    // it has no mime type
								file_type = getMimeType(listDir[i].getName());
								if(file_type.startsWith("image/")) is_media = true;
							} 
						}
						
						 json.append("[\""+convertToJson(listDir[i].getName())+"\","+"\""+file_type+"\","+listDir[i].lastModified()+","+listDir[i].length()+","+hasDirectory(dir_name+"/"+listDir[i].getName())+"],");
					}
				}
				// A trailing comma always exists because the "." row is written first.
				json.deleteCharAt(json.lastIndexOf(","));
				json.append("]");

				String s = json.toString();
				if(is_media) s = s.replace("...DIR_VIEW_TYPE...", "MEDIA");
				return s;
			} catch(Exception ex) {
				// listFiles returns null for a path that is missing, unreadable or not a
				// directory; Arrays.sort then throws, and this placeholder row is returned.
				return "[[0,0,0,0,0]]";
			}
	}
	
	private String convertToUrl(String url) {
		return url.replace("/","%2F");
	}
	
	private String convertFromUrl(String url) {
		return url.replace("%2F","/");
	}
	
	/**
	 * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
	 * a"b becomes a\"b.
	 */
	private String convertToJson(String name) {
		return name.replace("\\","\\\\").replace("\"","\\\"");
	}
	
	/**
	 * Lists only subdirectories, as [escaped name, "dir", hasDirectory flag].
	 */
	private String Ajax_getDirJSON(String dir_name) {
		
		// 0은 디렉토리명 1은 "dir", 2는 서브디렉토리가 있는지 있으면 1없으면 0
			try {
				StringBuilder json = new StringBuilder();
				json.append("[");
				
				File dir = new File(dir_name);
				File[] listDir = dir.listFiles();				
				Arrays.sort(listDir);
				
				for(int i = 0; i < listDir.length; i++) {
					if(listDir[i].isDirectory()) {
						json.append("[\""+convertToJson(listDir[i].getName())+"\",\"dir\","+hasDirectory(dir_name+"/"+listDir[i].getName())+"],");
					}
				}
				
				// The comma is removed only when at least one entry was added, so an empty
				// directory gives "[]".
				if (json.lastIndexOf(",") > 0) json.deleteCharAt(json.lastIndexOf(","));
				json.append("]");
				return json.toString();
			} catch(Exception ex) {
				return "[[0,0,0,0,0]]";
			}
	}

	/**
	 * Returns 1 as soon as one direct child is a directory. It returns 0 when there is none, and
	 * also when listFiles returns null and the resulting exception is caught.
	 */
	private int hasDirectory(String dir_name) {
		try {
			File dir = new File(dir_name);
			File[] listDir = dir.listFiles();
			for(int j = 0; j < listDir.length; j++) {
				if(listDir[j].isDirectory()) {
					return 1;
				}
			}	
			return 0;
		} catch(Exception ex) {
			return 0;
		}
	}
}
