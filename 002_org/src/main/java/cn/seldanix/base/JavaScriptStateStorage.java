package cn.seldanix.base;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// class to save/restore java script state at runtime.
public class JavaScriptStateStorage 
{
	private static String TAG="JavaScriptStateStorage";
	//state in memory.
	private String mSavedState="{}"; //will be json string.
	
	private Context mContext;
	
	private static final int DATA_BLOCK = 1024;
	
	private HandlerThread mSaveToFileThread = null;
	private Handler mSaveToFileThreadHandler = null;
	
	// callback thread, which will set back the call back.
	private Handler mCallbackThread;
	
	public JavaScriptStateStorage (Context ctx, Handler callback_thread)
	{
		// setup Save Thread.
		mContext = ctx;
		mCallbackThread = callback_thread;
		
        mSaveToFileThread = new HandlerThread("JsStorage_save_to_file");
        mSaveToFileThread.start();
        mSaveToFileThreadHandler = new Handler(mSaveToFileThread.getLooper());
        
        RestoreOnCreate();
	}
	
	/*
	 * Save to file system. The entire process will run inside a separate thread.
	 * param:
	 * 		state: json format. must be well format, IE. key-pair and array format.
	 * 		callback_when_done: set back after save is done, also if save has error.
	 * */
	public void Save(final String state, final Runnable callback_when_done)
	{
		mSavedState = state;
		
		mSaveToFileThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				FileOutputStream fos;
				try {
					fos = mContext.openFileOutput("JavascriptSavedInstanceState.json", Context.MODE_PRIVATE);
					byte[] state_bytes = state.getBytes();
					fos.write(state_bytes, 0, state_bytes.length);
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "IO error on Save()");
				} 
				finally
				{
					if(callback_when_done != null)	
						mCallbackThread.post(callback_when_done);
				}
			}
		});
		
		
	}
	
	/* get the file I saved. and set it to savedstate. */
	public void RestoreOnCreate()
	{
		byte[] byte_buffer = new byte[DATA_BLOCK];
		ByteArrayOutputStream str_b = new ByteArrayOutputStream();
		FileInputStream fis;
		try {
			fis = mContext.openFileInput("JavascriptSavedInstanceState.json");
			int read_bytes = -1;
			while((read_bytes=fis.read(byte_buffer,0,DATA_BLOCK))>0)
			{
				str_b.write(byte_buffer,0,read_bytes);
			}
			fis.close();
			mSavedState = str_b.toString();
		} catch (IOException e) {
			Log.e(TAG, "IO error on RestoreOnCreate()");
		} 
		
	}
	
	// get what I saved. always from memory in minimum latency.
	public String Get()
	{
		return mSavedState;
	}
}
