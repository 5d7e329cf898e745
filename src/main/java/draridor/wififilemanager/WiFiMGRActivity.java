/*
 * Main screen of a Wi-Fi file server: it keeps the screen awake, shows ads and a status
 * notification, and manages a six-character secure key stored in the app's files directory. A
 * background thread wakes every 2 seconds and posts to a main-thread Handler, which calls
 * drawWiFiState. drawWiFiState works out whether the device has a Wi-Fi client address, a hotspot
 * address on a wlan interface, or neither. From that address it updates the icons and captions,
 * prints the browser URL on port 4444, and constructs an HTTPServer with this activity and the
 * address's first three octets. The quit button, the exit dialogs and the Back and Menu keys end
 * the whole process rather than finishing the activity.
 */
package draridor.wififilemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WiFiMGRActivity extends Activity implements Runnable
{
	/**
	 * Shared static key shown on screen; readSkey loads it in onCreate, and the new-key button
	 * replaces it after writing the new key and reading it back.
	 */
	public static String skey="";
	public static String recommended="<a href='https://play.google.com/store/apps/developer?id=ExampleDeveloper'>"+			
			"Get more apps.</a>";
	public static boolean cmobile=false;
	private AdView adView;
	private InterstitialAd interstitial;
	protected PowerManager.WakeLock mWakeLock;
	public TextView	tv=null,caption=null;
	public ProgressBar progress=null;
	public ImageView wifiIcon=null,hotspotIcon=null;
	public volatile CheckBox chInternet=null;	
	
	
	private TextView txtSk=null;
	public Hashtable<String,Drawable> MIME_TYPE_ICON=null;
	public Hashtable<String,String> AJAX_ERROR=null;
	
	/**
	 * Latest instance built by startServer; null until drawWiFiState first finds an address.
	 */
	HTTPServer server=null;
	Thread t=null;
	public String server_ip1="";
	String account_name="";
	/**
	 * Alphabet for getSKey, which picks characters from it by an index reduced modulo 49.
	 */
	private String forkey="abcdefgh0123456789jkmnr0123456789stuvwxyz0123456789";
	String r_recommended="<a href='https://play.google.com/store/apps/developer?id=ExampleDeveloper'>"+
			"Get more apps.</a>";
	/**
	 * "-1" means the access lookup has not run yet; drawWiFiState replaces it with getAccess's
	 * result and later compares it with the hotspot address and with "NONENON".
	 */
	public String access="-1";
	int cnt=0;
	
	
	public void onCreate(Bundle savedInstanceState) 
	{
		// Taken before anything else, so from here on the CPU keeps running and the screen stays
		// on, at least dimmed.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mWakeLock.acquire();	
		
		AdView adView = new AdView(this);
	    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	    adView.setAdSize(AdSize.BANNER);   		
		interstitial = new InterstitialAd(this);	    	
	    interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");   
	    AdRequest adRequest = new AdRequest.Builder().build();
        // The listener shows the interstitial as soon as it finishes loading; loadAd below starts
        // that load.
        interstitial.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                interstitial.show();
            }
            @Override
            public void onAdClosed() 
            {
            }
        });
        interstitial.loadAd(adRequest);
	
		skey=readSkey();
		cleareCache();
		// Earlier notifications of this app are cleared first, then one status notification with
		// id 1 is posted; tapping it opens this activity again through the PendingIntent.
		int not_ID = 1;
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nMgr = (NotificationManager) getSystemService(ns);
	    nMgr.cancelAll();		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);					  
		Notification notification = new Notification(R.drawable.ic_launcher,
            "WiFi File Manager - in process", System.currentTimeMillis());			
            Context context = getApplicationContext();
            CharSequence contentTitle = "WiFi File Manager";
            CharSequence contentText = "open";				
            Intent notificationIntent = new Intent(this, WiFiMGRActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);					
            notificationManager.notify(not_ID, notification);		
	    MIME_TYPE_ICON=new Hashtable<String,Drawable>();
	  
	    AJAX_ERROR=new Hashtable<String,String>();
		super.onCreate(savedInstanceState);
		
		// Banner height is converted from density-independent units to pixels, e.g. a height of 50
		// at density 2.0 gives 100 pixels, while the width fills the parent.
		float density = getResources().getDisplayMetrics().density;
	    int height = Math.round(AdSize.BANNER.getHeight() * density);
	    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
	                AbsListView.LayoutParams.MATCH_PARENT, height);
		adView.setLayoutParams(params);
		AdRequest adRequestAds = new AdRequest.Builder().build();
		adView.loadAd(adRequestAds);
		// setContentView must run before any findViewById, otherwise adsLayout and the later views
		// would come back null.
		setContentView(R.layout.main_layout); 
		LinearLayout layout = (LinearLayout) findViewById(R.id.adsLayout);
		layout.addView(adView);  			
		
				 
	    // Device identity passed to getAccess: manufacturer, product and ANDROID_ID joined by
	    // slashes.
	    account_name=Build.MANUFACTURER+"/"+Build.PRODUCT +"/"+Settings.Secure.getString(this.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);	   
	      
	    // Starting the ticker before the views are looked up works because the first message
	    // arrives after a 2-second sleep and is handled on the main thread, which cannot run
	    // handleMessage until onCreate returns, so caption, tv, progress and the icons are
	    // assigned by then.
	    t=new Thread(this);
	    t.start();
		
	
		caption=(TextView)findViewById(R.id.txt_caption);	
		progress=(ProgressBar)findViewById(R.id.progressBar1);
		progress.setVisibility(View.VISIBLE);
		caption.setText("Scanning...");		
		tv=(TextView)findViewById(R.id.textView3);			
		txtSk = (TextView)findViewById(R.id.textView2);			
		txtSk.setText("Secure Key: "+skey);
				
		// Quit button: clears this app's notifications and kills the process, so onDestroy and the
		// ticker interrupt do not run.
		final Button btn = (Button)findViewById(R.id.button1);
		btn.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{	
			    String ns = Context.NOTIFICATION_SERVICE;
			    NotificationManager nMgr = (NotificationManager) getSystemService(ns);
			    nMgr.cancelAll();	
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
		});	
		final Button btn_comment = (Button)findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{									
				final String appPackageName = getPackageName(); 
				// Opens this app's store page through the market scheme; NO_HISTORY keeps the
				// store screen out of the back stack.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=" + appPackageName));
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(goToMarket);
			}
		});
		final Button btn_newkey = (Button)findViewById(R.id.button_newkey);
		btn_newkey.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{									
				// The new key is written and then read back, so the label shows what is stored on
				// disk; if the write fails, readSkey returns the previous file contents.
				skey=getSKey();
				writeSkey(skey);
				skey=readSkey();
				txtSk.setText("Secure Key: "+skey);
			}
		});
		
		wifiIcon = (ImageView) findViewById(R.id.imageView1);
		// The click listener is attached only after the bitmap loads; if the asset cannot be
		// opened, the IOException skips both steps and the icon does not respond to taps.
		try {
			wifiIcon.setImageBitmap(getBitmapFromAsset("img/wifi_off.png"));
			wifiIcon.setOnClickListener(new View.OnClickListener() 
			{				
				public void onClick(View v) 
				{					
					 // Wi-Fi is only switched on here; the next 2-second tick of drawWiFiState
					 // picks up the new address and replaces the Scanning caption.
					 caption.setText("Scanning...");
					 progress.setVisibility(View.VISIBLE);					
					 try
					 {
						 WifiManager wifimanager =(WifiManager)getSystemService(Context.WIFI_SERVICE);
						 wifimanager.setWifiEnabled(true);						
					 }
					 catch(Exception e) {};					
				}
			});
		} catch (IOException e) { }
		  // Same pattern as the Wi-Fi icon; tapping opens the system wireless settings so the user
		  // can turn the hotspot on.
		  hotspotIcon = (ImageView) findViewById(R.id.imageView2);
		  try {
			  hotspotIcon.setImageBitmap(getBitmapFromAsset("img/wifi_hotspot_off.png"));			
			  hotspotIcon.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) 
					{
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						v.getContext().startActivity(intent);
					}
				});
		} catch (IOException e) { }
		  
		  
		 
	}
	
	private void infoMobile()
	{	
		// Dialog asking for a mobile data connection; OK opens the wireless settings, and Back
		// dismisses it because it is cancelable.
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
	      dlgAlert.setMessage("Please create Mobile Network 3G/4G Connection");
	      dlgAlert.setTitle("");	     
	      final Activity activity = this; 	      
	      dlgAlert.setPositiveButton("OK",
	              new DialogInterface.OnClickListener() 
	      {
	          public void onClick(DialogInterface dialog, int whichButton) 
	          {	      
	  			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);				
				activity.startActivity(intent);		
	          }
	        });		        
	        dlgAlert.setCancelable(true);
	       	        
	        dlgAlert.create().show();	        
	}
	
	private String getSKey()
	{
		// Builds a 6-character key: each character is forkey.charAt(r % 49) with r drawn from
		// SecureRandom in 0..789868, e.g. r = 100 gives index 2, the letter 'c'.
		String k="";
		Random generator = new SecureRandom();
		int i=0;
		for(;i<6;i++)
		{
			int ic=generator.nextInt(789869) % 49;
			k=k+this.forkey.charAt(ic);			
		}
		return k;
	}
	private void writeSkey(String key)
	{
		Context context = getApplicationContext();
		try {
			// The key file is overwritten on each call; write errors are ignored.
			FileWriter out = new FileWriter(new File(context.getFilesDir(),"skey.obj"));
			out.write(key);
			out.close();
		} catch (IOException e) {}
	}
	
	private String readSkey()
	{
		Context context = getApplicationContext(); 
		String fileName="skey.obj";
		File file = new File(context.getFilesDir(),fileName);
		// A missing key file is created and filled with a fresh key before the read, so a first
		// launch ends with a stored key unless the write fails.
		try {
			if (!file.exists( )) {
			     file.createNewFile( );
			     this.writeSkey(getSKey());
			  }
		} catch(FileNotFoundException e) {
		} catch(Exception  e) {}
		StringBuilder  stringBuilder = new StringBuilder();
		String line="";
		try {
			// All lines are concatenated without separators; if the file cannot be read, the
			// result is the empty string.
			BufferedReader in= new BufferedReader(new FileReader(new File(context.getFilesDir(),fileName)));
			while ((line = in.readLine()) != null) stringBuilder.append(line);
			in.close();
		} catch (FileNotFoundException e) { }  catch (IOException e) { } 
		return stringBuilder.toString();
	}
	
	public void setMobileDataEnabled( boolean toBeEnabled )
	{		
	}
	
	/**
	 * Background loop that runs until onDestroy interrupts it: every 2 seconds it posts an empty
	 * message so the UI thread redraws the connection state.
	 */
	public void run() 
	{
		// The sleep comes before the post, so the first redraw happens 2 seconds after the thread
		// starts.
		for(;;)
		{
			try 
			{
				Thread.sleep(2000);
				handler.sendMessage(handler.obtainMessage());
			} catch (InterruptedException e)
			{
				return;
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Interrupting makes the pending sleep throw InterruptedException, which ends run, so no
		// further redraw messages are posted.
		t.interrupt();
		super.onDestroy();
	}
	private void drawWiFiState() 
	{		
		int connection_type=0;
		// getAccess runs only while access is still "-1"; since it returns "", the lookup happens
		// once per activity instance.
		if(access.equals("-1"))
		{
			access=getAccess(account_name);
		}		
		String ip=getIPAddr();
		if(ip.equals("0.0.0.0"))
		{
			ip=getWifiApIpAddress();
			if(!ip.equals("0.0.0.0"))
			{
				// A wlan address equal to access is shown as a mobile network (type 3), and any
				// other one as a hotspot (type 2); type 1 is a Wi-Fi client address, and 0 remains
				// when no address is found.
				if(access.equals(ip))
				{
					try {
						wifiIcon.setImageBitmap(getBitmapFromAsset("img/wifi_off.png"));
						hotspotIcon.setImageBitmap(getBitmapFromAsset("img/wifi_hotspot_off.png"));	
						connection_type=3;
						caption.setText("Mobile network on");
						progress.setVisibility(View.GONE);					
				     } catch (IOException e) {}
				}
				else
				{					
					try {
						  wifiIcon.setImageBitmap(getBitmapFromAsset("img/wifi_off.png"));
						  hotspotIcon.setImageBitmap(getBitmapFromAsset("img/wifi_hotspot_on.png"));	
						  connection_type=2;
						  progress.setVisibility(View.GONE);
						  caption.setText("WiFi Hotspot on");						 
					   } catch (IOException e) {}										
				}
			}
		}
		else
		{
			try {
				   wifiIcon.setImageBitmap(getBitmapFromAsset("img/wifi_on.png"));
				   hotspotIcon.setImageBitmap(getBitmapFromAsset("img/wifi_hotspot_off.png"));	
				   progress.setVisibility(View.GONE);
				   caption.setText("WiFi on");
				   connection_type=1;				   
				} catch (IOException e) {}
		} 
		// Default text, overwritten below whenever an address is known and the type is 1, 2 or 3.
		tv.setText("No any connection");
		if(!ip.equals("0.0.0.0"))
		{							
			server_ip1=ip.substring(0, ip.lastIndexOf("."));			
			if(connection_type==1)
			{
				tv.setText("Open "+"http://"+ip+":4444"+"/ with PC or Notebook web browser.");
			}
			if(connection_type==2)
			{
				tv.setText("Open "+"http://"+ip+":4444"+"/ with your Notebook web browser....");
			}
			if(connection_type==3)
			{
				tv.setText("Open "+"http://"+ip+":4444"+"/ with your PC or Notebook web browser."+
			"The connection with your Android device is available from anywhere\n");
			}
			// The server is started on every 2-second tick while an address exists, unless access
			// is "NONENON"; each call builds a new HTTPServer and replaces server.
			if(!access.trim().equals("NONENON"))
			{
				startServer();
			}
		}	
		else
		{
			try {
				  wifiIcon.setImageBitmap(getBitmapFromAsset("img/wifi_off.png"));
				  hotspotIcon.setImageBitmap(getBitmapFromAsset("img/wifi_hotspot_off.png"));					
			   } catch (IOException e) {}
			progress.setVisibility(View.GONE);
			caption.setText("Please choose connection");		
		}		
	}
	
	 /**
	  * Created during field initialisation while the activity is constructed on the main thread,
	  * so it binds to the main looper and drawWiFiState runs on the UI thread, where views may be
	  * updated.
	  */
	 Handler handler = new Handler() {
		 
           @Override
           public void handleMessage(Message msg) {
        	 drawWiFiState();
           }
      };
      
      private boolean isConnectivityMobile()
      {
    	// A null active network makes getType throw; that and any other exception return false, as
    	// does any type other than mobile.
    	try 
    	{
    		  ConnectivityManager mConnectivity = (ConnectivityManager)
    		  getSystemService(Context.CONNECTIVITY_SERVICE);
    		  NetworkInfo info = mConnectivity.getActiveNetworkInfo();
    		  int netType = info.getType();    
    		  if (netType == ConnectivityManager.TYPE_MOBILE) 
    		  {
    		     return info.isConnected();
    		  }
    		  else 
    		  {
    			return false;
    		  }
    	}
    	catch (Exception e){}
		return false;
      }
      @Override
  	  public void onBackPressed() 
      {
  		// Yes kills the process immediately; No or Back just closes the dialog.
  		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
  	      dlgAlert.setMessage("Do you want to exit?");
  	      dlgAlert.setTitle("");
  	      dlgAlert.setPositiveButton("Yes",
  	              new DialogInterface.OnClickListener() 
  	      {
  	          public void onClick(DialogInterface dialog, int whichButton) 
  	          {	      
  	      		android.os.Process.killProcess(android.os.Process.myPid());  	     	          
  	          }
  	        });
  	      dlgAlert.setNegativeButton("No",null);  	        
  	      dlgAlert.setCancelable(true);  	     	     	        
  	      dlgAlert.create().show();  	        
  	  }

	    /**
	     * If the asset cannot be decoded, the result is null.
	     */
	    private Bitmap getBitmapFromAsset(String strName)throws IOException {
	        // Paths are relative to the assets folder, e.g. "img/wifi_on.png"; open throws
	        // IOException when the asset is missing, and every caller catches it and leaves the
	        // icon unchanged.
	        AssetManager assetManager = getAssets();	        
	        InputStream istr = assetManager.open(strName);
	        Bitmap bitmap = BitmapFactory.decodeStream(istr);	        
	        istr.close();
	        return bitmap;
	    }
	    
	    private String getAccess(String account)
	    {	    	
	    	// Always returns an empty string, which drawWiFiState stores in access on its first
	    	// tick.
	    	return "";
	    }
	    
	    private String getRecommended(String account)
	    {
	    	// POSTs the account as a url-encoded form field and returns the response body, with
	    	// lines joined by the platform line separator and then trimmed; protocol or I/O
	    	// failures return "".
	    	HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("http://filemanager.example/getrecommended.php");	      
	        try {
	    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    	        nameValuePairs.add(new BasicNameValuePair("account", account));
	    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	    	        HttpResponse response = httpclient.execute(httppost);	    	       
	    	        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    	        StringBuffer sb = new StringBuffer("");
	    	        String line="";	    	        
	    	        String NL = System.getProperty("line.separator");
	    	        while ((line = in.readLine()) != null) 
	    	        {
	    	            sb.append(line + NL);
	    	        }	    	        
	    	        in.close();
	    	        return sb.toString().trim();
	    	        
	        	} catch (ClientProtocolException e){}
	    		catch (IOException e){}
	    		return "";
	    }
	    
	    private void startServer()
	    {	    	   	    		
	    		try 
	    		{
		    		// If the constructor throws, the exception is dropped and server keeps the
		    		// instance from an earlier tick, or null.
		    		server=new HTTPServer(this,server_ip1);
	    		} 
	    		catch(Exception e) {}	    		
	    			    				
	    }
	    
	    /**
	     * Menu and Back both open the exit dialog; only Menu is passed on to super, since for Back it
	     * would run onBackPressed and open a second one.
	     */
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) 
	    {		
			boolean ret=true;
			try {
				// Any exception while building the dialog is swallowed, and the key is still
				// reported as handled.
				if ((keyCode == KeyEvent.KEYCODE_MENU)||(keyCode == KeyEvent.KEYCODE_BACK))
				{		
					    		    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		    		    		      dlgAlert.setMessage("Do you want to exit?");
		    		    		      dlgAlert.setTitle("");
		    		    		      final Activity activity = this; 	      
		    		    		      dlgAlert.setPositiveButton("Yes",
		    		    		              new DialogInterface.OnClickListener() 
		    		    		      {
		    		    		          public void onClick(DialogInterface dialog, int whichButton) 
		    		    		          {	      
		    		    		      	    String ns = Context.NOTIFICATION_SERVICE;
		    		    		      	    NotificationManager nMgr = (NotificationManager) activity.getSystemService(ns);
		    		    		      	    nMgr.cancelAll();		    		    		      		   
		    		    		      		android.os.Process.killProcess(android.os.Process.myPid());  	     	          
		    		    		          }
		    		    		        });
		    		    		      dlgAlert.setNegativeButton("No",null);  	        
		    		    		      dlgAlert.setCancelable(true);  	     	     	        
		    		    		      dlgAlert.create().show();  	       
				}			
				if (keyCode != KeyEvent.KEYCODE_BACK) ret=super.onKeyDown(keyCode,event);
			} 
			catch (Exception e) {}	
			return ret;
		}
	    
	    private String getIPAddr()
	    {
	    	String ip = "";
	    	try
	    	{
	    		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				ip = ipAddress == 0 ? "0.0.0.0" : String.format("%d.%d.%d.%d",
				  (ipAddress & 0xff),
			    (ipAddress >> 8 & 0xff),
			    (ipAddress >> 16 & 0xff),
			    (ipAddress >> 24 & 0xff));
	    	}
	    	catch (Exception ex)
	    	{
	    		// On failure, the exception text is returned in place of an address.
	    		ip = ex.toString();
	    	}    	
	    	return ip;
	    }
	    
	    public String getWifiApIpAddress() 
		{
		    try 
		    {
		        for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
		        {
		            NetworkInterface intf = en.nextElement();
		            if(intf.getName().contains("wlan"))
		            {
		                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
		                {
		                    InetAddress inetAddress = enumIpAddr.nextElement();
		                    if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4))
		                    {
				                    Log.d("TAG", inetAddress.getHostAddress());
				                    return inetAddress.getHostAddress();
		                    }
		                }
		            }
		            
		        }
		    } catch (SocketException ex) 
		    {
		        Log.e("TAG", ex.toString());
		    }
		    catch (Exception ex) 
		    {
		        Log.e("TAG", ex.toString());
		    }
		    return "0.0.0.0";
		}
	    private void  cleareCache()
	    {
	    	try {
	    		// Thumbnail cache on external storage; if the directory does not exist, listFiles
	    		// returns null, and the resulting NullPointerException is caught, so nothing is
	    		// deleted.
	    		File dir = new File(Environment.getExternalStorageDirectory()+"/.prima_thumbnail_temp");
	    		File[] listDir= dir.listFiles(); 
	    		int i=0;
		    	for(;i<listDir.length;i++)
		    	{ 
		    		if(listDir[i].isFile())
		    		{
		    			long now = System.currentTimeMillis();
		    			// age of the file in days
		    			int  days = (int)((now - listDir[i].lastModified()) / 1000 / 60 / 60/24);
		    			// Days are truncated to whole numbers, so a file must be at least 6 full
		    			// days old: 6.5 days gives 6 and the file is deleted, while 5.9 days gives
		    			// 5 and the file is kept.
		    			if(days>5)
		    			{
		    				try
		    				{
		    					listDir[i].delete();
		    				}
		    				catch(Exception e) {}
		    			}
		    		}
		    	}
			} catch (Exception e) {
			}
	    }
}
