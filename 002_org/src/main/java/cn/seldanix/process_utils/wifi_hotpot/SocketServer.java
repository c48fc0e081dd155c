/*
 * Runs a TCP server that accepts clients on one background thread, gives each an increasing
 * integer id and starts one reader thread per client. That reader thread forwards either UTF-8
 * text lines or raw byte chunks to the listener picked by the newInstance overload. Outgoing
 * messages are posted to a single HandlerThread, so sends run one at a time in posting order, off
 * the caller's thread. socketMap links ids to sockets. Reader threads put finished ids in
 * socketRecycleList, and the accept loop removes those ids from the map only when the next client
 * connects. Callers create an instance through newInstance, then call beginListen.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

//Socket服务
public class SocketServer{
	private static final String TAG = "wifi_hotpot.SocketServer";
	
	/**
	 * A value of 0 makes beginListen bind an ephemeral port chosen by the system, and getPort then
	 * reports the port actually bound.
	 */
	private int mPort;
	
	/**
	 * The message type is fixed by the newInstance overload used. It decides which reader thread
	 * and which listener handle each accepted client.
	 */
	public static final int MSG_TYPE_STRING = 1;
	public static final int MSG_TYPE_BYTES = 2;
	
	private int mMessageType;
	
	private ServerSocket server;
	/**
	 * Guards the assignment of server, so getPort does not read the field while beginListen is
	 * still creating and binding it.
	 */
	private ReentrantLock serverLock = new ReentrantLock();
	
	//服务器要管理的socket(连接进来的client socket),通过socketMap将所有连接进来的socket注册进来，以便读取它们的消息
	private Map<Integer,Socket> socketMap = Collections.synchronizedMap(new HashMap<Integer, Socket>());
	
	//内部维护的当前已经断开连接的Socket回收队列
	private List<Integer> socketRecycleList = new ArrayList<Integer>(); 
	/**
	 * socketRecycleList is a plain ArrayList that reader threads append to and the accept thread
	 * drains, so every access takes this lock.
	 */
	private ReentrantLock socketRecycleListLock = new ReentrantLock(); 
	
	/**
	 * The send thread and its Handler are started here, so sendMsgToClient and
	 * sendBytesMsgToClient can post as soon as the object exists.
	 */
	private SocketServer(int port,int hotMsgType){
		Log.i(TAG, "init socketserver port="+port);
		mPort = port;
		mMessageType = hotMsgType;
		
		mSendMsgThread = new HandlerThread("socket_server_send_msg");
		mSendMsgThread.start();
		mSendMsgThreadHandler = new Handler(mSendMsgThread.getLooper());
	}
	
	/**
	 * Text-mode factory. The listener must be non-null, because serverAcceptMsg calls it without a
	 * null check.
	 */
	public static synchronized SocketServer newInstance(int port,ServerMsgListener serverListener){
		Log.i(TAG, "init socketserver port="+port);
		SocketServer server_socket = new SocketServer(port,MSG_TYPE_STRING);
		server_socket.setMsgListener(serverListener);//设置默认热点消息侦听器
		return server_socket;
	}
	
	/**
	 * Byte-mode factory. Its listener is likewise called by serverAcceptBytesMsg without a null
	 * check.
	 */
	public static synchronized SocketServer newInstance(int port,ServerBytesMsgListener serverListener){
		Log.i(TAG, "init socketserver port="+port);
		SocketServer server_socket = new SocketServer(port,MSG_TYPE_BYTES);
		server_socket.setBytesMsgListener(serverListener);//默认的侦听器
		return server_socket;
	}
	
	
	
	//侦听线程
    private boolean onGoinglistner = true;
	
    
	//侦听到一个客户端Socket发来的消息之后的回调Listener
    public interface ServerMsgListener{
    	//添加了热点插件
    	void handlerClientOnline(int id,String ip);
    	
    	//热点插件有热点来了
    	void handlerHotMsg(int id, String hotMsg);
    	
    	//热点插件掉线了
    	void handlerClientOffline(int id);
    	
    	//热点插件操作出错
    	void handlerErorMsg(String error_msg);
    }
    
    //侦听到一个客户端Socket发来的消息之后的回调Listener
    public interface ServerBytesMsgListener{
    	//添加了热点插件
    	void handlerClientOnline(int id);
    	
    	//热点插件有热点来了
    	void handlerBytesMsg(int id, byte[] msg_bytes, int bytes_nums);
    	
    	//热点插件掉线了
    	void handlerClientOffline(int id);
    	
    	//热点插件操作出错
    	void handlerErorMsg(String error_msg);
    	
    	//服务器内部消息通知
    	void handlerInternalMsg(int code, String msg);
    }
    
    /**
     * Each factory sets only one of these two fields. beginListen null-checks both when it reports
     * the bind result.
     */
    private ServerMsgListener serverListener=null;
    private ServerBytesMsgListener serverListenerForBytes=null;
    
    public void setMsgListener(ServerMsgListener listener){
    	serverListener = listener;
    }
    
    public void setBytesMsgListener(ServerBytesMsgListener listener){
    	serverListenerForBytes = listener;
    }
    
    //内部统计一个最大的ClientId内部用
    private int mClientMaxId = 1;
    
	private HandlerThread mSendMsgThread;
	private Handler mSendMsgThreadHandler=null;
	

	/**
	 * The flag is cleared before the socket is closed. When accept() wakes with an exception, or
	 * hits the nulled field, the loop then sees false and exits. Client sockets are left open.
	 */
	private void closeConnection(){
		if(server!=null){
			onGoinglistner=false;
			try {
				server.close();
				server = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.w(TAG,"call to closeConnection()");
	}
	
	//关闭清除
	public void clearServer(){
		closeConnection();//关闭监听
	}
	
	//获取端口
	public int getPort(){
		// With a fixed port this returns mPort without locking. Otherwise it reads the bound port
		// under serverLock, and returns 0 if the server is not yet bound or has been closed.
		int port=0;
		if(mPort!=0){
			port = mPort;
		}else{
			serverLock.lock();
			if(server!=null)port = server.getLocalPort();
			serverLock.unlock();
		}
		return port;
	}
	
	//开始侦听
	public void beginListen(){
		new Thread(new Runnable() {
			public void run() {
				try {
					serverLock.lock();
					// SO_REUSEADDR only takes effect if it is set before bind, so the socket is
					// created unbound first.
					if(mPort!=0){
						server = new ServerSocket();
						server.setReuseAddress(true);//重用套接字
						InetSocketAddress address = new InetSocketAddress(mPort);
						server.bind(address);
					}else{
						server = new ServerSocket(0);
					}
					serverLock.unlock();
					// Text mode reports success through handlerHotMsg with id 0, which no client
					// can hold. Byte mode uses handlerInternalMsg instead.
					if(serverListener!=null)serverListener.handlerHotMsg(0,Global.INT_SERVER_SUCCESS);
					if(serverListenerForBytes!=null)serverListenerForBytes.handlerInternalMsg(0,Global.INT_SERVER_SUCCESS);
					Log.i(TAG, "server  ="+String.valueOf(server));
				} catch (IOException e1) {
					e1.printStackTrace();
					//创建或绑定失败时丢弃未绑定的socket并释放锁
					if(server!=null){
						try {
							server.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						server = null;
					}
					serverLock.unlock();
					if(serverListener!=null)serverListener.handlerErorMsg(Global.INT_SERVER_FAIL);
					if(serverListenerForBytes!=null)serverListenerForBytes.handlerErorMsg(Global.INT_SERVER_FAIL);
					Log.d(TAG, "server int fail ");
				}
				// If creating or binding failed, server is null here, so the thread ends without
				// accepting anything.
				if(server!=null){
					while (onGoinglistner) {
						try {
							Socket socket = null;
							try{
								// Blocks until a client connects. After closeConnection nulls
								// server, this call throws NullPointerException, which ends the
								// loop.
								socket = server.accept();
							}catch(NullPointerException e){
								Log.e(TAG,"beginListen(): service maybe killed");
								break;
							}
							if(socket!=null){
								//删除socketRecycleList的已经断开连接的socket
								socketRecycleListLock.lock();
								try{
									// Ids of closed clients stay in socketMap, and are counted by
									// connectNumber, until the next accept runs this purge.
									for(int i=0;i<socketRecycleList.size();i++) socketMap.remove(socketRecycleList.get(i));
									socketRecycleList.clear();
								}finally{
									socketRecycleListLock.unlock();
								}
								//把连接过来的键进来的socket加到socketMap
								mClientMaxId++;
								// The counter starts at 1 and is incremented before use, so the
								// first client gets id 2 and the second gets id 3.
								socketMap.put(mClientMaxId, socket);
								
								// Each client gets its own reader thread, so the accept loop goes
								// straight back to accept().
								if(mMessageType == MSG_TYPE_STRING){
									serverAcceptMsg(socket,mClientMaxId);
								}else if(mMessageType == MSG_TYPE_BYTES){
									serverAcceptBytesMsg(socket,mClientMaxId);
								}else{
									Log.e(TAG,"Unknown message type="+mMessageType);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Log.i(TAG, "beginListen(): service is leaving");
				}
			}
		}).start();
	}
	
	//发送消息回去
	public void sendMsg(Socket client,final String msg){
		Log.i(TAG, "into sendMsg(final Socket client,final ChatMessage msg) msg = "+msg);
		// Each call wraps the stream in a new PrintWriter. println ends the message with a line
		// separator, so a line-reading peer sees one message per call. Failures are only logged.
		if(client.isConnected()){
			if (!client.isOutputShutdown()) {
				PrintWriter out;
				try {
					out = new PrintWriter(client.getOutputStream());
					out.println(msg);
					out.flush();
					Log.i(TAG, "into sendMsg(final Socket client,final ChatMessage msg) msg = "+msg+" success!");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "into sendMsg(final Socket client,final ChatMessage msg) fail!");
				}
			}
        }
		Log.i(TAG, "out sendMsg(final Socket client,final ChatMessage msg) msg = "+msg);
	}
	
	//可以以Client ID来发送消息
	public void sendMsgToClient(final int client_id,final String msg){
		// The id is checked now and looked up again on the send thread, because the entry may be
		// removed between posting and running.
		if(socketMap.containsKey(client_id)){
			mSendMsgThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					Socket client_socket = socketMap.get(client_id);
					Log.i(TAG, "client_id="+client_id+"msg="+msg+" socket="+client_socket);
					if(client_socket!=null)sendMsg(client_socket,msg);
				}
			});
		}
	}
	
	/**
	 * Reports the client as online with its peer IP, then reads UTF-8 lines until the stream ends
	 * or an error occurs. When reading stops, it closes the socket, reports the client offline and
	 * queues the id for purging.
	 */
	private void serverAcceptMsg(final Socket socket,final int client_id){
		new Thread(new Runnable() {
            public void run() {
            	serverListener.handlerClientOnline(client_id,socket.getInetAddress().getHostAddress());
            	BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));

                    while (!socket.isClosed()) {
                        String str = in.readLine();
                        // readLine returns null at end of stream. An empty line also ends the
                        // connection, so a peer cannot send a blank message.
                        if(str==null||str.equals("")) break;
                        serverListener.handlerHotMsg(client_id, str);
                    }
                } catch (IOException e) {
					e.printStackTrace();
				}
                Log.w(TAG, "client disconnected");
                // The socket is closed before the offline callback, so the listener never sees a
                // still-open socket for an offline id.
                closeClientConnection(client_id);
                serverListener.handlerClientOffline(client_id);
                //将断开连接的加入回收站
                socketRecycleListLock.lock();
                try{
                	socketRecycleList.add(client_id);
                }finally{
                	socketRecycleListLock.unlock();
                }
            }
        }).start();
	}
	
	
	/**
	 * Writes the array as-is with no length prefix or delimiter, so the receiver may see several
	 * sends merged or one send split across reads.
	 */
	public void sendBytesMsg(Socket client, final byte[] msg){
		Log.i(TAG, "into sendMsg(final Socket client,final ChatMessage msg) msg = "+msg);
		OutputStream out_stream = null;
		if(client.isConnected()){
			if (!client.isOutputShutdown()) {
				try {
					out_stream = client.getOutputStream();
					out_stream.write(msg);
					out_stream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "sendBytesMsg(): send fail!");
				}
			}
        }
		Log.i(TAG, "out sendMsg(final Socket client,final ChatMessage msg) msg = "+msg);
	}
	
	//字节流的发送
	public void sendBytesMsgToClient(final int client_id, final byte[] msg){
		// Same posting scheme as sendMsgToClient, for raw bytes.
		if(socketMap.containsKey(client_id)){
			mSendMsgThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					Socket client_socket = socketMap.get(client_id);
					Log.i(TAG, "client_id="+client_id+"msg="+msg+" socket="+client_socket);
					if(client_socket!=null)sendBytesMsg(client_socket,msg);
				}
			});
		}
	}
	
	//字节流的读取服务器
	private void serverAcceptBytesMsg(final Socket socket,final int client_id){
		new Thread(new Runnable() {
            public void run() {
            	serverListenerForBytes.handlerClientOnline(client_id);
            	InputStream in_stream = null;
                try {
                	in_stream = socket.getInputStream();
                    while (!socket.isClosed()) {
                    	// A fresh 4096-byte buffer per read lets the listener keep the array. Only
                    	// the first read_bytes entries are valid; for example, a read of 10 bytes
                    	// leaves entries 10 to 4095 as zero.
                    	byte[] in_byte = new byte[4096];
                        int read_bytes = in_stream.read(in_byte);
                        // -1 means end of stream. read only returns 0 for an empty buffer, so that
                        // check is defensive.
                        if(read_bytes==-1||read_bytes==0) break;
                        Log.i(TAG, "client_id="+client_id+"read_bytes ="+read_bytes);
                        serverListenerForBytes.handlerBytesMsg(client_id, in_byte,read_bytes);
                    }
                } catch (IOException e) {
					e.printStackTrace();
				}
                // As in the text reader: close the socket, report the client offline, then queue
                // the id so the accept loop drops it.
                closeClientConnection(client_id);
                serverListenerForBytes.handlerClientOffline(client_id);
                //将断开连接的加入回收站
                socketRecycleListLock.lock();
                try{
                	socketRecycleList.add(client_id);
                }finally{
                	socketRecycleListLock.unlock();
                }
            }
        }).start();
	}
	
	public int connectNumber(){
		return socketMap.size();
	}
	
	/**
	 * Only clears the flag. A loop blocked in accept() keeps waiting until the next client
	 * connects or the server socket is closed.
	 */
	public void stopListner(){
		onGoinglistner = false;
	}
	
	/**
	 * 关闭指定客户端ID的链接
	 */
	public void closeClientConnection(int client_id){
		// Closes the socket but leaves its map entry. The reader thread's own exit adds the id to
		// the recycle list.
		Socket client_socket = socketMap.get(client_id);
		if(client_socket!=null&&client_socket.isConnected()){
			try {
				client_socket.close();
			} catch (IOException e) {
				Log.e (TAG, "closeClientConnection(): close socket failed");
			}
		}
	}
}
