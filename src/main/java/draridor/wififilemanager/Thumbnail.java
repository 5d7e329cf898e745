/*
 * Streams a small JPEG thumbnail of a video or image file to an output stream, and keeps a copy in
 * a hidden folder on external storage so later requests are served from disk. The constructor does
 * all the work. A path that already lies inside that folder is passed to HTTPRequest.downloadThumb
 * after a canonical-path check. Otherwise a cached JPEG named from the file's modification time
 * and flattened path is reused, or a new one is built: video frames come from
 * MediaMetadataRetriever and images from a subsampled decode, larger results are fitted into a
 * 90-pixel box by ThumbnailSize, and each is compressed at quality 60 to the stream and then to
 * the cache.
 */
package draridor.wififilemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Thumbnail {

	Bitmap bmp = null;
	HTTPRequest request = null;
	OutputStream out = null;
	
	public Thumbnail(OutputStream out, String file, HTTPRequest request){
		
		this.out = out;
		this.request = request;
		
		createCacheThumbnail(out, file, request);
	}
	
	private void createCacheThumbnail(OutputStream out, String file, HTTPRequest request){
		
		File sdcard_path = Environment.getExternalStorageDirectory();
		String thumbnail_folder_name	= sdcard_path + "/.prima_thumbnail_temp";
		// The modification time keys the cache, so an edited file gets a new name. For example
		// "/sdcard/My%20Pics/a.png" becomes "<millis>_.sdcard.My Pics.a.png.jpg".
		String thumbnail_name 			= thumbnail_folder_name + "/" + new File(file).lastModified() + "_" + convertToUrl(file) + ".jpg";
		
		// The test is > 0, so the folder name must appear after the first character, as it does in
		// any absolute path.
		if(file.indexOf(".prima_thumbnail_temp") > 0) {
			String thumb_path = Uri.parse(file).getPath();
			// Canonical resolution rejects requests whose path, after ".." segments or links,
			// points outside the thumbnail folder.
			if (isInsideFolder(thumb_path, thumbnail_folder_name))
				request.downloadThumb(out, thumb_path);
		}
		else{
		
			try {
				
			    if (!new File(thumbnail_folder_name).exists()) {
			    	
			        // mkdir creates only the last level, and any failure is swallowed here.
			        new File(thumbnail_folder_name).mkdir();

			    }
			    
			    if (!new File(thumbnail_folder_name).isDirectory()) {
			    	
			        new File(thumbnail_folder_name).mkdir();

			    }

			} catch (Exception e) { ; }
			
			// A cache hit skips decoding entirely.
			if (new File(thumbnail_name).exists()){			
				request.downloadThumb(out, Uri.parse(thumbnail_name).getPath());
				
			} else {	
				
				String extension = MimeTypeMap.getFileExtensionFromUrl(file);
				// The type is judged from the extension alone; the file's content is not
				// inspected.
				String mimeType  = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);  
				
				if(mimeType.startsWith("video/")) {
            			
	                try {
	                    Bitmap bmp = getVideoFrame(Uri.parse(file).getPath());
	
	                    if (bmp != null){ 
	  
	                        ThumbnailSize size = new ThumbnailSize(bmp.getWidth(), bmp.getHeight());
	                        bmp = getResizedBitmap(bmp, size.width, size.height);
	                        
							if (bmp != null){ 
							
								// The same bitmap goes first to the client and then to the cache
								// file.
								bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
								writeThumbnail(thumbnail_name, bmp);
							}
							bmp.recycle();
	
	                    } else {
	                    	
	                    	// When no frame can be extracted, a stock movie icon is sent instead.
	                    	request.writeFile(out, "img/movie.png");	    	
	                    	
	                    }
	                    
	                } catch (OutOfMemoryError ex) {
	                	
	                } catch (NullPointerException ex) {
	                	
	                } catch (Exception e){	
	                	
	                }
	            }
	            if (mimeType.startsWith("image/")) {
	            	
	            	try{
	            	
		            	Bitmap bmp = getScaledBitmap(Uri.parse(file).getPath());
						
		            	// Decodes that are already at most 89 pixels on both sides are sent
		            	// without resizing.
		            	if (bmp.getWidth() <= 89 && bmp.getHeight() <= 89) {		
		            		
		            		bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
		            		writeThumbnail(thumbnail_name, bmp);	
		            		
		            	} else {
		            		
		            		ThumbnailSize size = new ThumbnailSize(bmp.getWidth(), bmp.getHeight());
	                        bmp = getResizedBitmap(bmp, size.width, size.height);
	                        
							if (bmp != null){ 
							
								bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
								writeThumbnail(thumbnail_name, bmp);	
							}
							bmp.recycle();
		            	}
		            	
	            	} catch (OutOfMemoryError ex) { ; }
	            } 
	        }
		}
	}
	
	private boolean isInsideFolder(String path, String folder) {
		
		if (path == null)
			return false;
		
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appending the separator keeps a sibling such as ".prima_thumbnail_tempX" from
			// matching, and also excludes the folder itself.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void writeThumbnail(String file_name, Bitmap bmp){
		
		FileOutputStream fop = null;
		
		try {
			
			File file = new File(file_name);
			fop = new FileOutputStream(file);
			
						
	    	// Opening the FileOutputStream has already created the file, so this branch only
	    	// matters if that did not happen.
	    	if (!file.exists()) {
	    		file.createNewFile();
	    	}
			
	    	bmp.compress(Bitmap.CompressFormat.JPEG, 60, fop);
			
	    	fop.flush();
			fop.close();
			
		} catch (FileNotFoundException e){
			try { if (null != fop) {
						fop.close();
					}
			} catch (Exception e2){ ; }
		} catch (Exception e){
			try { if (null != fop) {
						fop.close();
					}
			} catch (Exception e2){ ; }
		} finally {
			// Close may run a second time after a successful close; the extra call is caught and
			// ignored.
			try { if (null != fop) {
						fop.close();
					}
			} catch (Exception ex) { ; }
		}
	}
	
	private Bitmap getVideoFrame(String uri) {  
        
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
	    try {
	    	
	        retriever.setDataSource(uri);
	        // With no time argument, the retriever chooses a representative frame itself.
	        bitmap = retriever.getFrameAtTime();
	        
	    } catch (IllegalArgumentException ex) {
	    	
	    } catch (RuntimeException ex) { 
	    	
	    } catch (NoSuchMethodError ex) {
	    	
	    } finally {
	    	
	        // Release runs even after a failed extraction, freeing the retriever's native
	        // resources.
	        try { retriever.release();
	        				   
	        } catch (IOException | RuntimeException ex) { ; }  
	    }
	    return bitmap;  
	}
	
	/**
	 * Flattens a path into one file-name segment: slashes become dots, one pass collapses "..",
	 * and "%20" becomes a space.
	 */
	private String convertToUrl(String url) {

		String new_url = url.replace("/", ".");
		new_url = new_url.replace("..", ".");
		new_url = new_url.replace("%20", " ");
		
		return new_url;
	}
	
	/**
	 * Uses a non-filtered scale and returns null instead of throwing if scaling fails.
	 */
	public static Bitmap getResizedBitmap(Bitmap srcBitmap, int newWidth, int newHeight) {

		Bitmap bitmap = null;
		
		try{
			bitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, false);
			
		} catch(Exception e){;}

		return bitmap;
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds to choose a sample size, and the
	 * second decodes the pixels.
	 */
	private Bitmap getScaledBitmap(String path){
		
		Uri uri = Uri.parse(path);
		
		InputStream in = null;
		
		try {
			in = new FileInputStream(uri.getPath());

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// find the sample scale that brings the image bounds down to about 90px
			int scale = 1;
			// For a 4000x3000 image the divisor is scale squared: 7 gives 81x61, so the loop stops
			// at 7.
			while ((o.outWidth * (1/Math.pow(scale, 2)) > 90.0 || o.outHeight * (1/Math.pow(scale, 2)) > 90.0)) {
				
			 scale++;
			 
			}

			in = new FileInputStream(uri.getPath());
						
			Bitmap b = null;
			if(scale > 1) {
				
			// Stepping back one (to 6 in the example above) keeps the decode somewhat larger than
			// 90 pixels.
			scale--;
			
			o = new BitmapFactory.Options();
			o.inSampleSize = scale;
			b = BitmapFactory.decodeStream(in, null, o);

			int height = b.getHeight();
			int width = b.getWidth();

			// Rescales to about 1.2 million pixels at the same aspect ratio. For a 4:3 image, y =
			// sqrt(1200000 / 1.333) ≈ 948 and x ≈ 1264.
			double y = Math.sqrt(1200000 / ((double) width / height));
			double x = (y / height) * width;

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
			b.recycle();
			b = scaledBitmap;

			System.gc();

			} else {
			 // If bounds already fit within 90, the full image is decoded unsampled.
			 b = BitmapFactory.decodeStream(in);
			}

			in.close();

			return b;
			
		} catch (IOException e) { ;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { ; }
		}
		
		return null;
	}
	
	class ThumbnailSize{
		
	    public int width = 0;
	    public int height = 0;
	    
	    int preffered_size = 90;
	   
	    /**
	     * Fits a box of at most 90 pixels while keeping the aspect ratio. For example, 1264x948
	     * gives k ≈ 0.0712, which yields about 90x67.
	     */
	    public ThumbnailSize(int width, int height){

	        if (width <= preffered_size && height <= preffered_size){
		        
	            this.width = width;
		        this.height = height;
	        } else {
	        	
	            double k = (double)preffered_size / Math.max(width, height);
		
		        this.width = (int)(width * k);
		        this.height = (int)(height * k);
	        }
	    }
	}
}
