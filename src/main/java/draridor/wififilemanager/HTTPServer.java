/*
 * Listens on port 4444 on a thread started by the constructor. Each accepted socket goes to a new
 * HTTPRequest with an increasing id, but only if the client's address prefix equals server_ip1;
 * otherwise it is closed.
 */
package draridor.wififilemanager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class HTTPServer implements Runnable {
	int port = 4444;
	WiFiMGRActivity WF = null;
	String server_ip1 = "";
	public Thread t;
	
	public HTTPServer(final WiFiMGRActivity WF,String server_ip1) {
		this.server_ip1 = server_ip1;
		this.WF = WF;
		this.t = new Thread(this);
		this.t.start();
	}
	
	public void run() {
		try {
			ServerSocket server = new ServerSocket(this.port);
			
			int s_count = 0;
			while(true) {
				Socket socket = server.accept();
				String client_ip1 = socket.getRemoteSocketAddress().toString().replace('/',' ').trim();
				// "/a.b.c.d:port" becomes "a.b.c" after the slash is removed and the text is cut
				// at the last dot.
				client_ip1 = client_ip1.substring(0,Math.max(client_ip1.lastIndexOf("."),0));	
				
				if(this.server_ip1.equals(client_ip1)) {
					 //connection acceptance...
					new HTTPRequest(this.WF,socket,s_count++);
				} else {
					// connection refuse...
					socket.close();
				}
			}
			
			
		} catch (IOException e) {
		}
	}

}
