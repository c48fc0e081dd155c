/*
 * Hosts a binder that is loaded at run time: on creation the service loads a dex file from its
 * private files directory, builds one object from it with the service as its Context, and returns
 * that object from onBind. If loading fails, the binder stays null and onBind returns null.
 * Destroying the service ends the whole process.
 */
package com.seldanix.letvservice.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

public class LetvServiceWrapper extends Service {
	private static String TAG="LetvServiceWrapper";
	private IBinder mLetvBinder=null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mLetvBinder;
	}

	@Override
	public void onDestroy() {

		Log.i(TAG, "onDestroy");
		// Ending the process discards the loaded classes and the binder, so the next start of the
		// service loads the dex again from scratch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	@Override
	public void onCreate(){
		super.onCreate();
		Log.i(TAG, "OnCreate");
		loadLetvServiceDex();
	}
	
	private boolean createDir(String path) throws IOException{
		boolean ret=false;
		if(path==null){
			Log.i(TAG, "createDir(): parameter is null");
			return ret;
		}
		File dir_to_create=new File(path);
		// A path that already exists as a plain file fails this test, so it is reported as an
		// existing directory and true is returned.
		if(!dir_to_create.exists()&&!dir_to_create.isDirectory()){
			Log.i(TAG, "create path="+path);
			if(dir_to_create.mkdirs()){
				Log.i(TAG, "App dir created");
				ret=true;
			}else{
				Log.w(TAG, "Unable to create app dir!");
			}
		}else{
			Log.i(TAG, "App dir already exists");
			ret=true;
		}
		return ret;
	}
	
	private void loadLetvServiceDex(){
		File file=getFilesDir();
		String letv_unzip_target_path=file.getAbsolutePath();
		// The null check means the dex is loaded at most once per service instance.
		if(mLetvBinder==null){
			Log.i(TAG, "loadLetvServiceDex(): do loadLibrary");
			
			String dex_path=letv_unzip_target_path+"/letv_service.dex";
			String dex_output_path="/data/data/"+getPackageName()+"/dex_output_service/";
			try{
				createDir(dex_output_path);
			}catch(IOException e){
				Log.e(TAG, "loadLibrary(): create output path failed, path="+dex_output_path);
			}
			ClassLoader appClassLoader=getClassLoader();
			// The dex comes from the files directory, its optimized output goes to the created
			// directory, native libraries are searched in the files directory, and the app class
			// loader is the parent.
			DexClassLoader loader = new DexClassLoader(dex_path, dex_output_path, letv_unzip_target_path, appClassLoader);
			try{
				Class<?> lib=loader.loadClass("com.seldanix.letvserviceproxy.LetvServiceProxy");
				Constructor<?> constructor=lib.getConstructor(Context.class);
				Object ob=constructor.newInstance(LetvServiceWrapper.this);
				Log.i(TAG, "loadLibrary(): create LetvServiceProxy success");
				mLetvBinder=(IBinder)ob;
			}catch(Exception e){
				StringWriter sw = new StringWriter();  
				e.printStackTrace(new PrintWriter(sw, true)); 
				String str = sw.toString(); 
				Log.e(TAG, "==========");
				Log.e(TAG, str);
				Log.e(TAG, "Class error");
			}
		}
	}
}
