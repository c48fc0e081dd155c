/*
 * Connects to a TCP host and port on a background thread, then reads on a second thread and
 * forwards what arrives to one of two listener kinds: UTF-8 text lines for the string mode, or raw
 * byte chunks for the bytes mode. Outgoing messages are posted to a dedicated HandlerThread, so
 * writes run one after another, off the caller's thread. The socket, the start_connect and
 * onGoinglistner flags, and the send thread and its handler are shared across these threads; the
 * send thread and handler are guarded by a lock. Callers use newInstance, then connectServer, then
 * sendMsg or sendBytesMsg. When the reader ends, it sends CLIENT_CONN_STOP and stops the send
 * thread that belongs to its own connection.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

public class SocketClient {
    private static final String TAG = "wifi_hotpot.SocketClient";
	/**
	 * Listener for the string mode: handlerHotMsg gets each non-empty received line, plus the
	 * connect success and address notices; handlerErorMsg gets INT_CLIENT_FAIL when connecting
	 * fails.
	 */
	public static interface ClientMsgListener
	{  
	    public void handlerHotMsg(String msg, SocketClient client);

        public void handlerErorMsg(String err);  
	} 

	/**
	 * Listener for the bytes mode: handlerInternalMsg gets the status notices, including
	 * INT_CLIENT_FAIL, so handlerErorMsg is not called by this class.
	 */
	public static interface ClientBytesMsgListener
	{
	    public void handlerInternalMsg(String msg);

	    public void handlerBytesMsg(byte[] msg, int size);

        public void handlerErorMsg(String err);
	}

	private String serverSite = "0.0.0.0";
	private int serverPort = 0;
	private Socket client;
	/**
	 * Loop condition for both reader threads; it is set back to true each time a reader starts and
	 * is checked only between reads.
	 */
	private boolean onGoinglistner = true;
	private BufferedReader in;
	private ClientMsgListener serverMsgListener = null;
    private ClientBytesMsgListener serverMsgListenerForBytes = null;

	private HandlerThread mSendMessageThread;
	private Handler mSendMessageThreadHandler = null;
	/**
	 * Reentrant, because stopSendMsgThread(HandlerThread) calls stopSendMsgThread() while it
	 * already holds this lock.
	 */
	private ReentrantLock mSendMessageThreadHandlerLocker = new ReentrantLock();

	private int mMessageType;
	/**
	 * Set by connectServer and cleared on a connect failure or by closeConnection; while it is
	 * set, connectServer does nothing.
	 */
	private boolean start_connect = false;
	public final static int MSG_TYPE_STRING = 1;
	public final static int MSG_TYPE_BYTES = 2;

	private SocketClient(String site, int port, int hotMsgType){
		serverSite = site;
		serverPort = port;
		mMessageType = hotMsgType;
	}

	public static synchronized SocketClient newInstance(String site, int port, ClientMsgListener clientListener){
		SocketClient socket_client = new SocketClient(site, port, MSG_TYPE_STRING);
		socket_client.setMsgListener(clientListener);
        Log.i(TAG, "socketClient site="+site+" port="+port + " client="+socket_client);
		return socket_client;
	}

	public static synchronized SocketClient newInstance(String site, int port, ClientBytesMsgListener clientListener){
		SocketClient socket_client = new SocketClient(site, port, MSG_TYPE_BYTES);
		socket_client.setBytesMsgListener(clientListener);
        Log.i(TAG, "socketClient site="+site+" port="+port + " client="+socket_client);
		return socket_client;
	}

	public void setMsgListener(ClientMsgListener listener) {
		this.serverMsgListener = listener;
	}

	public void setBytesMsgListener(ClientBytesMsgListener listener) {
		this.serverMsgListenerForBytes = listener;
	}

	public ClientMsgListener getMsgListener() {
		return this.serverMsgListener;
	}

	public ClientBytesMsgListener getBytesMsgListener() {
		return this.serverMsgListenerForBytes;
	}

	@SuppressLint("NewApi")
	public void connectServer() {
		Log.i(TAG, "into connectServer()");
		// A second call returns here until a failure or clearClient resets the flag.
		if (start_connect) {
            Log.i(TAG, "already has client, need to close it first");
			return;
		}
    	start_connect = true;
		// The send thread starts before the socket exists; sends made in the meantime return early
		// because client is still null or unconnected.
		startSendMsgThread();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
	                Log.i(TAG, "Client is creating site:"+serverSite+" port:"+serverPort);
					client = new Socket();
					// Connect timeout of 2000 ms; a timeout is an IOException, so it takes the
					// IOException branch below.
					client.connect(new InetSocketAddress(serverSite, serverPort),2000);
	                Log.i(TAG, "Client is created");
	                client.setTrafficClass(0xc0);
	                // The reader runs on its own thread, so incoming data can reach the listener
	                // before the success notice below.
	                if (mMessageType == MSG_TYPE_STRING) {
						acceptMsg();
	                } else if (mMessageType == MSG_TYPE_BYTES) {
	                	acceptBytesMsg();
	                } else {
	                    Log.e(TAG, "connectServer(): unknown type=" + mMessageType);
	                }
		            
					if(serverMsgListener != null)
					{
						serverMsgListener.handlerHotMsg(Global.INT_CLIENT_SUCCESS, SocketClient.this);
						serverMsgListener.handlerHotMsg("IPAddress:{\"local\":\"" + client.getLocalAddress().getHostAddress() + "\",\"target\":\"" + client.getInetAddress().getHostAddress() + "\"}", SocketClient.this);
					}
					if(serverMsgListenerForBytes != null)
					{
						serverMsgListenerForBytes.handlerInternalMsg(Global.INT_CLIENT_SUCCESS); 
						serverMsgListenerForBytes.handlerInternalMsg("IPAddress:{\"local\":\"" + client.getLocalAddress().getHostAddress() + "\",\"target\":\"" + client.getInetAddress().getHostAddress() + "\"}");
					}
				} 
		        catch (UnknownHostException e) 
		        { 
		        	start_connect = false;
					if(serverMsgListener != null)
					{
						serverMsgListener.handlerErorMsg(Global.INT_CLIENT_FAIL);
					}
					if(serverMsgListenerForBytes != null)
					{
		        		serverMsgListenerForBytes.handlerInternalMsg(Global.INT_CLIENT_FAIL);
					}
                    Log.d(TAG, "connectServer(): UnknownHostException");
		        } 
		        catch (IOException e) 
		        { 
		        	start_connect = false;
					if(serverMsgListener != null)
					{
						serverMsgListener.handlerErorMsg(Global.INT_CLIENT_FAIL);
					}
					if(serverMsgListenerForBytes != null)
					{
		        		serverMsgListenerForBytes.handlerInternalMsg(Global.INT_CLIENT_FAIL);
					}
                    Log.d(TAG,"connectServer(): IOException");
		        } 
				// Only a failed connect stops the send thread here; after a successful connect,
				// the reader thread stops it when reading ends.
				if (!start_connect) {
					stopSendMsgThread();
				}
			}
		}).start();
	}
	
    /**
     * Returns silently when not connected; the write happens later on the send thread, so the
     * socket state is checked again inside the task. println ends the text with a line separator,
     * which the peer's readLine uses as the message boundary.
     */
    public void sendMsg(final String msg) {
		if (client == null || !client.isConnected()) {
			return ;
		}
		// Holding the lock keeps the handler from being nulled between the check and post; if the
		// send thread is already stopped, the message is dropped.
		mSendMessageThreadHandlerLocker.lock();
		if (mSendMessageThreadHandler != null) {
			mSendMessageThreadHandler.post(new Runnable() {
				@Override public void run() {
		           try {
						if (client != null && client.isConnected() && !client.isOutputShutdown()) {
			                PrintWriter out = new PrintWriter(client.getOutputStream());
			                out.println(msg);
		                    Log.i(TAG, "send msg="+msg + " accept listener="+serverMsgListener + " socket="+client);
			                out.flush();
			            }
		           } catch (IOException e) {
		               Log.d(TAG, "client sendMsg error!");
		           } 
				}
			});
		}
		mSendMessageThreadHandlerLocker.unlock();
	}

	/**
	 * Writes the bytes with no framing, so the peer may receive them split or merged with other
	 * writes.
	 */
	public void sendBytesMsg(final byte[] msg) {
		if (client == null || !client.isConnected()) {
			return ;
		}
		mSendMessageThreadHandlerLocker.lock();
		if (mSendMessageThreadHandler != null) {
			Log.i(TAG, "sendBytesMsg(): len=" + msg.length);
			mSendMessageThreadHandler.post(new Runnable() {
				@Override public void run() {
					try {
						if (client != null && client.isConnected() && !client.isOutputShutdown()) {
			            	Log.i(TAG, "sendBytesMsg(): do send len=" + msg.length);
							OutputStream out_stream = client.getOutputStream();
							out_stream.write(msg);
							out_stream.flush();
						}
					} catch (IOException e) {
                        Log.d(TAG, "sendBytesMsg(): send error!");
					}
				}
			});
		}
		mSendMessageThreadHandlerLocker.unlock();
	}
	
	@SuppressLint("NewApi")
	private void closeConnection() {
		Log.w(TAG,"call to closeConnection()");
		try {
			if (client != null && client.isConnected()) {
				client.close();
			}
		} catch (IOException e) {
            Log.e(TAG,"closeConnection failed");
		}
		// Cleared even if close failed, so connectServer can run again.
		start_connect = false;
	}
	
	@SuppressLint("NewApi")
	private void acceptMsg(){
		onGoinglistner = true;
		// Captured so this reader later stops only its own connection's send thread, not one
		// started by a newer connectServer call.
		final HandlerThread sendThread = mSendMessageThread;
        new Thread(new Runnable() {
            public void run() {
				if (client != null && client.isConnected()) {
					try {
						in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					}catch(IOException e) {
                        Log.e(TAG, "buffer reader init failed");
						return;
					}
					while(onGoinglistner) 
					{
						try
		                { 
							String chatMsg = in.readLine();
							// Empty lines are skipped; null means the peer closed the stream.
							if (chatMsg != null && !chatMsg.equals("")) {
								serverMsgListener.handlerHotMsg(chatMsg, SocketClient.this);
							} else if (chatMsg == null) {
                                Log.w(TAG, "acceptMsg(): pipe broken by null charMsg");
								break;
							} else if (chatMsg.equals("")){
                                Log.w(TAG, "acceptMsg(): found empty charMsg");
								continue;
							}
		                } catch (IOException e) {
							// A read timeout is ignored, and the loop reads again. Any other read
							// error, such as a closed or reset socket, ends the
							// loop.
							if (!(e instanceof SocketTimeoutException)) {
			    				Log.e(TAG, "socket close cause error");
				                break;
							}
		                }
					}
				}
                Log.w(TAG, "socket lost---");
                // Sent on every exit, including when the socket was not connected at start or the
                // reader could not be opened.
                serverMsgListener.handlerHotMsg(Global.CLIENT_CONN_STOP, SocketClient.this);
                // HandlerThread.quit discards tasks still queued, so this one-second wait lets
                // writes posted around the stop notice run first.
                SystemClock.sleep(1000);
                stopSendMsgThread(sendThread);
            }
        }).start();
	}

	private void acceptBytesMsg(){
		onGoinglistner = true;
		final HandlerThread sendThread = mSendMessageThread;
        new Thread(new Runnable() {
            public void run() {
				if (client != null && client.isConnected()) {
					try {
				 		InputStream in_stream = client.getInputStream();
						while (onGoinglistner) {
							// A fresh buffer per read lets the listener keep the array; only the
							// first read_bytes entries are valid.
							byte[] in_byte = new byte[4096];
							int read_bytes = in_stream.read(in_byte);

		        			// -1 is end of stream. Unlike acceptMsg, any IOException here,
		        			// including a read timeout, ends the loop.
		        			if (read_bytes == -1 || read_bytes == 0) {
		        				break;
		        			}
			    			Log.i(TAG, "read_bytes =" + read_bytes);
		        			serverMsgListenerForBytes.handlerBytesMsg(in_byte, read_bytes);
					    }
					} catch (IOException e) {
                        Log.e(TAG, "acceptBytesMsg(): error");
					}
				}
                serverMsgListenerForBytes.handlerInternalMsg(Global.CLIENT_CONN_STOP);
                SystemClock.sleep(1000);
                stopSendMsgThread(sendThread);
            }
        }).start();
	}

	/**
	 * Quits any previous send thread first, so each connectServer call gets a new thread and
	 * handler.
	 */
	private void startSendMsgThread() {
		mSendMessageThreadHandlerLocker.lock();
		if (mSendMessageThread != null) {
			mSendMessageThreadHandler = null;
			mSendMessageThread.quit();
			mSendMessageThread = null;
		}
		mSendMessageThread = new HandlerThread("socket_client_send_msg");
		mSendMessageThread.start();
		mSendMessageThreadHandler = new Handler(mSendMessageThread.getLooper());
		mSendMessageThreadHandlerLocker.unlock();
	}

	private void stopSendMsgThread() {
		mSendMessageThreadHandlerLocker.lock();
		if (mSendMessageThread != null) {
			mSendMessageThreadHandler = null;
			mSendMessageThread.quit();
			mSendMessageThread = null;
		}
		mSendMessageThreadHandlerLocker.unlock();
	}

	private void stopSendMsgThread(HandlerThread expected) {
		mSendMessageThreadHandlerLocker.lock();
		// Compared by identity under the lock, so a send thread replaced by a newer connection is
		// left running.
		if (mSendMessageThread == expected) {
			stopSendMsgThread();
		}
		mSendMessageThreadHandlerLocker.unlock();
	}

	public String getServerIp() {
		return this.serverSite;
	}

	public int getPort() {
		return this.serverPort;
	}

	/**
	 * Socket.isConnected stays true after close once the socket has connected, so this does not
	 * report a closed socket.
	 */
	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	// 停止并移除掉client
	public void clearClient() {
		this.closeConnection();
	}

	/**
	 * Only clears the flag; a reader blocked in readLine or read keeps waiting until data arrives
	 * or the socket is closed.
	 */
	public void stopAcceptMessage() {
		onGoinglistner = false;
	}
}
