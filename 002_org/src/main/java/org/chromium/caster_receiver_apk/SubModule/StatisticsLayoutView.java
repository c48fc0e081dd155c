/*
 * Overlay view showing live statistics: free and total memory, a frame rate supplied from a page,
 * network speed, and CPU usage of this process and up to two child render processes. A dedicated
 * HandlerThread samples memory and CPU, blocking while it waits between readings, and posts the
 * results to the main thread for display; network speed arrives through a listener and is also
 * posted to the main thread. Visibility is stored in shared preferences so it survives restarts,
 * and initial must run before showStatics because it creates the task that showStatics posts and
 * removes.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldanix.base.NetSpeed;

import com.android.live.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ChildProcessLauncher;
import org.chromium.content.browser.JavascriptInterface;

public class StatisticsLayoutView extends FrameLayout {
	
	private final static String TAG = "StatisticsLayoutView";
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private LinearLayout mStatisticsView;
	private TvMainActivity mTvMainActivity;
	private float FPS = 0;
	private Handler mMainThreadHandler = null;
	private  HandlerThread mStaticsThread = null;
	private Runnable RUNNABLE = null;
	private Handler mStaticsThreadHandler = null;
	private NetSpeed mNetSpeed;
	private long memory_free = 0;
	private float[] cpu_rates = null;
	private String speedText="0K/s";
	/**
	 * The text update is posted because the view belongs to the main thread. Below 1024 the speed
	 * is shown as a whole number, e.g. 512.4 gives 512Kb/s; otherwise it is divided by 1024 with
	 * one decimal, e.g. 1536 gives 1.5Mb/s.
	 */
	public NetSpeed.OnNetSpeedRefreshListener  mNetSpeedListener =new NetSpeed.OnNetSpeedRefreshListener() {
		
		
		@Override
		public void OnNetSpeedRefresh(final float speed) {
			mMainThreadHandler.post(new Runnable() {
				

				@Override
				public void run() {
					DecimalFormat df_M = new DecimalFormat("###0.0");
					DecimalFormat df_K = new DecimalFormat("###0");
					if(speed<1024)
					{
						speedText=df_K.format(speed)+"Kb/s";
					}
					else
					{
						speedText=df_M.format(speed/1024)+"Mb/s";
					}
			        TextView web_speed_view = (TextView)findViewById(R.id.web_speed_value);
			        web_speed_view.setText(speedText);
				}
			});

			
		}
	};
	

	public StatisticsLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		// Sampling runs on this thread, so the sleeps in getProcessCpuRate do not block the UI.
		mStaticsThread = new HandlerThread("Statics_working");
		mStaticsThread.start();
		mStaticsThreadHandler = new Handler(mStaticsThread.getLooper());
		mSharedPreferences = mContext.getSharedPreferences("StaticsVisible", Context.MODE_PRIVATE);
		mNetSpeed = NetSpeed.getInstance();	
		if(mNetSpeed!=null)
		{
			mNetSpeed.setOnNetSpeedRefreshListener(mNetSpeedListener);
		}


	}
	/**
	 * Index 0 holds this process, followed by one entry per child process in the order the
	 * launcher returns their pids. Each reading blocks for about 360 ms, so with two render
	 * processes one call takes over a second.
	 */
	public float[] getAllProcessCpuRate() {
		
		int mypid = android.os.Process.myPid();
		Object[] renderpids = ChildProcessLauncher.getConnectionPids();


		float[] cpuRates = new float[renderpids.length + 1];

		cpuRates[0] = getProcessCpuRate(mypid);
		
		for(int i = 0; i < renderpids.length ; i++)
		{
			int renderpid = (Integer) renderpids[i];
			cpuRates[i  + 1] = getProcessCpuRate(renderpid);

		}
		return cpuRates;
	}
	
	private float getProcessCpuRate(int pid) {
		
		float cpuRate = 0;
		
		try {
			
			float totalCpuTime1 = getTotalCpuTime();
			float processCpuTime1 = getAppCpuTime(pid); 
			Thread.sleep(360);
			float totalCpuTime2 = getTotalCpuTime();
			float processCpuTime2 = getAppCpuTime(pid);
			// Percent of all CPU time the process used during the pause, e.g. 9 process ticks out
			// of 36 total gives 25; the total counts every core, so one fully busy core of four
			// shows about 25. Any exception leaves the rate at 0.
			cpuRate = 100 * (processCpuTime2 - processCpuTime1)
				/ (totalCpuTime2 - totalCpuTime1);         
		} catch (Exception e) {
			
		}
		return cpuRate;
	}
	
	 

	
	private static long getTotalCpuTime() { // 获取系统总CPU使用时间
		String[] cpuInfos = null; 		
		long cpuTime=10;
		try {

			BufferedReader reader = new BufferedReader(	new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
			String load = reader.readLine();
			reader.close();
			// The first line is cpu followed by two spaces, so splitting on single spaces leaves
			// an empty field at index 1; indices 2 to 8 are user, nice, system, idle, iowait, irq
			// and softirq. A read failure returns 10.
			cpuInfos = load.split(" ");  
			cpuTime = Long.parseLong(cpuInfos[2])	
					+ Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
					+ Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[5])
					+ Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return cpuTime;
	}
	
	private static long getAppCpuTime(int pid){
		long cpuTime=0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat")), 1000);
			String load = reader.readLine();			
			reader.close();
			String[] cpuInfos = load.split(" ");  
			// Fields 13 to 16 are the user and system time of the process and of its waited-for
			// children; a read failure gives 0.
			cpuTime=Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
					+ Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
		}catch (IOException ex) {
			ex.printStackTrace();
		}
		return cpuTime;
	}
	/**
	 * Shows total memory once, builds the sampling task and schedules its first run after one
	 * second, then applies the saved visibility; sampling starts even when the saved state is
	 * hidden.
	 */
	public void initial(TvMainActivity tvActivity) {
		mTvMainActivity = tvActivity;
		mStatisticsView = (LinearLayout)findViewById(R.id.statistics_layout_content);
		ContentShellJavascriptBridge contentShellJavascriptBridge = mTvMainActivity.getModule("UtilsHelper", ContentShellJavascriptBridge.class);
		float memory_total = contentShellJavascriptBridge.getMemoryTotal();
        TextView memory_total_view = (TextView)findViewById(R.id.memory_total_value);
        memory_total_view.setText(memory_total + "M");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            	ContentShellJavascriptBridge contentShellJavascriptBridge = mTvMainActivity.getModule("UtilsHelper", ContentShellJavascriptBridge.class);
            	memory_free = contentShellJavascriptBridge.getAvailMemory();
            	cpu_rates = getAllProcessCpuRate();
                // The task reschedules itself only after its reading, so the period is one second
                // plus the sampling time.
                mStaticsThreadHandler.postDelayed(this, 1000);
                mMainThreadHandler.post(new Runnable() {

					@Override
					public void run() {
						TextView memory_free_view = (TextView)findViewById(R.id.memory_free_value);
			            memory_free_view.setText(memory_free + "M");
			            TextView fps_view = (TextView)findViewById(R.id.FPS_value);
			            fps_view.setText(FPS + "");        
			            TextView cpu_view = (TextView)findViewById(R.id.CPU_rate_value);
			            // Rounds to two decimals, e.g. 12.345 becomes 12.35; a render slot with no
			            // process shows 0.
			            float num = Math.round(cpu_rates[0] * 100)/(float)100;
						cpu_view.setText(num + "%");
			            cpu_view = (TextView)findViewById(R.id.Render1_rate_value);
			            num = 0;
			            if(cpu_rates.length >= 2) {
			            	num = Math.round(cpu_rates[1] * 100)/(float)100;
			            }
			            
						cpu_view.setText(num + "%");
			            cpu_view = (TextView)findViewById(R.id.Render2_rate_value);
			            num = 0;
			            if(cpu_rates.length >= 3) {
			            	num = Math.round(cpu_rates[2] * 100)/(float)100;
			            }
			            
						cpu_view.setText(num + "%");
					}
                	
                });
                            

            }
			
    		};
    		RUNNABLE = runnable;
            mStaticsThreadHandler.postDelayed(RUNNABLE, 1000);

		boolean visibility_value = mSharedPreferences.getBoolean("visible", false);
		if(visibility_value){
			this.setVisibility(View.VISIBLE);
		}else{
			this.setVisibility(View.GONE);
		}
	}
	
	@JavascriptInterface
	public void showStatics(final boolean value) {
		// a page calls on the engine's thread; the view is the UI thread's
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Editor editor = mSharedPreferences.edit();
				if(value) {
			        StatisticsLayoutView.this.setVisibility(View.VISIBLE);
			        // Showing restarts sampling one second later, and hiding cancels any pending
			        // run, so no statistics are collected while the overlay stays hidden.
			        mStaticsThreadHandler.postDelayed(RUNNABLE, 1000);
			        editor.putBoolean("visible", true); 
					editor.commit();	
				} else {
			        StatisticsLayoutView.this.setVisibility(View.GONE);
			        mStaticsThreadHandler.removeCallbacks(RUNNABLE);	
			        editor.putBoolean("visible", false); 
					editor.commit();		        
				}
			}
		});
	}
	@JavascriptInterface
	public void updateStaticsFPS(float value) {
		// Rounds to four decimals and only stores the value, e.g. 59.94876 becomes 59.9488; the
		// next sampling cycle displays it.
		float fps = Math.round(value * 10000)/(float)10000;
		FPS = fps;		
	}
	public boolean getStaticsVisibility() {
		// Reports the saved preference, which showStatics updates together with the view, rather
		// than the view's current visibility.
		boolean visible = mSharedPreferences.getBoolean("visible", false);
		return visible;
		
	}
}
