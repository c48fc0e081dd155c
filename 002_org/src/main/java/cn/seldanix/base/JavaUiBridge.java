package cn.seldanix.base;

import android.content.Context;
import android.widget.Toast;

/* 
 * Backend UI logic implementation.  */
public class JavaUiBridge {
	private static final String TAG = "JavaUiBridge";
	
	Context mContext;
	
    public JavaUiBridge(Context ctx)
    {
    	mContext = ctx;
    }
    
    public void dialogToastforJS(String prompt_info){
        if(prompt_info!=null)
        	Toast.makeText(mContext, prompt_info, Toast.LENGTH_SHORT).show();
    }
    
    
}
