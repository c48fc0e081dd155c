/*
 * Abstract receiver-side pin that subclasses extend with onConnected, onDisconnect and onMessage
 * handlers. Each new pin is filed by pair id in a static map keyed by the SeldaNixTvBridgeClient
 * for its context. Its bridge-side object is created through reflection on the class that the
 * client's loaded bridge proxy supplies. If that proxy is not loaded yet, the pin stays pending
 * until registerAllReceiverPins is called with the client. The bridge-side object gets this pin
 * and three Method handles to its private proxy methods, which carry events back, while outgoing
 * calls invoke methods looked up lazily on the bridge-side class.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class CastLinkerReceiverPin {
    private static final String TAG = "CastLinkerReceiverPin";
    private SeldaNixTvBridgeProxy mSeldaNixTvBridgeProxy = null; 
    private Class<?> mCastLinkerReceiverPinClass = null;
    /**
     * Bridge-side pin object. It is null until registration succeeds, and every outgoing call is
     * skipped while it is null.
     */
    private Object mPinInstance = null; 
    private String mPaidId = null;
    private Context mContext = null;
    
    // Static attributes
    private static Map<SeldaNixTvBridgeClient, ReceiverPinMap> pinsMaps =
            new HashMap<SeldaNixTvBridgeClient, ReceiverPinMap>();                     // Save all pending registered ReceiverPins
    /**
     * Shared map for this pin's bridge client. It is null when no client was available at
     * construction, and then the pin is never filed.
     */
    private ReceiverPinMap mReceiverPinMap = null;    
    
    // Functions
    private Method mFuncIsConnected = null;
    /**
     * Method handles are resolved on first use and cached per instance. The three listener handles
     * are resolved in the same step as createReceiverPin.
     */
    private Method mFuncSendMessageToSender = null;
    private Method mFuncGetSenderRevision = null;
    private Method mFuncCreateReceiverPin = null;    
    private Method mFuncListenToConnectEvent = null;
    private Method mFuncListenToDisconnectEvent = null;
    private Method mFuncListenToMessage = null;        
    
    /**
     * A second pin with the same pair_id for the same client replaces the earlier one in the map,
     * so only the later pin is reached by registerAllReceiverPins. Nothing in this class removes
     * entries, so filed pins stay reachable from the static map.
     */
    public CastLinkerReceiverPin(Context 		ctx, 
    							 String 		pair_id){
        // Save received arguments
        mContext = ctx;
        mPaidId  = pair_id;
        
        // Look up the bridge client, add current ReceiverPin to pending registered list
        SeldaNixTvBridgeClient bridge_client = SeldaNixTvBridgeClient.getInstance(ctx);
        // With a null client the pin is neither filed nor registered, because registerReceiverPin
        // also returns on a null client.
        if (bridge_client != null) {
        	if (!pinsMaps.containsKey(bridge_client)) {
        		// First created ReceiverPin in this bridge client,
        		// so add new ReceiverPinMap to the bridge client
            	mReceiverPinMap = new ReceiverPinMap();
            	pinsMaps.put(bridge_client, mReceiverPinMap);        		
        	} else {
        		// Use the existed ReceiverPinMap of the bridge client
        		mReceiverPinMap = pinsMaps.get(bridge_client);        		
        	}
        }        
    	// Add this ReceiverPin to the ReceiverPinMap
    	if (mReceiverPinMap != null)
    	    mReceiverPinMap.pinMap_.put(pair_id, this);
        
        // If bridge client already loaded classes and functions, register receiver pin to server
        registerReceiverPin(bridge_client);
    }
    
    // This function can only be invoked after bridge proxy classes loaded
    public static void registerAllReceiverPins( SeldaNixTvBridgeClient bridge_client ) {
        // Retrieve bridge client and bridge proxy, and receiver pin map
        if (bridge_client == null) {
        	Log.e(TAG, "registerAllReceiverPins(): current bridge client is null");
        	return;
        }
        ReceiverPinMap pins_map = pinsMaps.get(bridge_client);
        if (pins_map == null) {
        	Log.e(TAG, "registerAllReceiverPins(): receiver pin map is null");
        	return;
        }        
        
        // Traversal the pending-registered map to register all ReceiverPin to server
        Object[] keys_list = pins_map.pinMap_.keySet().toArray();
        for (int i = 0; i < keys_list.length; i++) {
        	CastLinkerReceiverPin receiver_pin = pins_map.pinMap_.get(keys_list[i]);
        	if (receiver_pin != null)
        	    receiver_pin.registerReceiverPin(bridge_client);
        }        
    }
    
    public boolean isConnected() {
        boolean ret_val = false;
        if (mPinInstance != null) {
        	try {
        		if (mFuncIsConnected == null) {
            		mFuncIsConnected = mCastLinkerReceiverPinClass.getDeclaredMethod("isConnected");
            		mFuncIsConnected.setAccessible(true);        			
        			Log.i(TAG, "isConnected(): function init success");
        		}
            	// A null or non-Boolean result throws on the cast or unboxing and is caught. The
            	// result is then false, the same as when the pin is unregistered.
            	ret_val = (Boolean)mFuncIsConnected.invoke(mPinInstance);	
        	} catch (Exception e) {
        		Log.e(TAG, "isConnected(): invoke function error");
        	}
        }            
        return ret_val;
    }
    
    protected void sendMessageToSender(String hot_msg) {
    	if (mPinInstance != null) {
        	try {
        		if (mFuncSendMessageToSender == null) {
        			mFuncSendMessageToSender = mCastLinkerReceiverPinClass.getDeclaredMethod(
        					"sendMessageToSender", String.class);
        			mFuncSendMessageToSender.setAccessible(true);
        			Log.i(TAG, "sendMessageToSender(): function init success");
        		}
        		Log.i(TAG, "sendMessageToSender(): pair_id=" + mPaidId + " hot_msg=" + hot_msg);
        		mFuncSendMessageToSender.invoke(mPinInstance, hot_msg);
        	} catch (Exception e) {
        		Log.e(TAG, "sendMessageToSender(): invoke function error");
        	}
        }
    }
    
    protected String getSenderRevision() {    	
        // "0" is returned when the pin is unregistered or when the invocation fails.
        String ret_val = "0";
        if (mPinInstance != null) {
        	try {
        		if (mFuncGetSenderRevision == null) {
        			mFuncGetSenderRevision = mCastLinkerReceiverPinClass.getDeclaredMethod(
        					"getSenderRevision");
        			mFuncGetSenderRevision.setAccessible(true);
        			Log.i(TAG, "getSenderRevision(): function init success");        			
        		}
        		ret_val = (String)mFuncGetSenderRevision.invoke(mPinInstance);	
        	} catch (Exception e) {
        		Log.e(TAG, "getSenderRevision(): invoke function error");
        	}
        }    	
    	
    	return ret_val;
    }
    
    /**
     * Does nothing once mPinInstance is set. Otherwise it needs a client whose bridge proxy is
     * loaded and supplies a class. If any step fails, the pin stays pending with mPinInstance null
     * and can be registered again later.
     */
    private void registerReceiverPin(SeldaNixTvBridgeClient bridge_client) {
        // If bridge client already loaded classes and functions, register receiver pin to server
        if (mPinInstance == null ) {
            // Retrieve bridge client and bridge proxy
            if (bridge_client == null || bridge_client.getLoadedBridgeProxy() == null) {
            	Log.e(TAG, "registerReceiverPin(): mSeldaNixTvBridgeProxy is null");
            	return;
            }
            mSeldaNixTvBridgeProxy = bridge_client.getLoadedBridgeProxy();
        	        	            
            // Register current pin to server
            // 1. Retrieve ReceiverPin class and create method, then create/register ReceiverPin instance. 
        	mCastLinkerReceiverPinClass = mSeldaNixTvBridgeProxy.getReceiverPinClass();
        	if (mCastLinkerReceiverPinClass == null) {
        		Log.e(TAG, "registerReceiverPin(): mCastLinkerReceiverPinClass is null");
        		return;
        	}
        	try {
        		if (mFuncCreateReceiverPin == null) {
        			mFuncCreateReceiverPin = mCastLinkerReceiverPinClass.getDeclaredMethod("createReceiverPin", 
        					Context.class, 
        					String.class, 
        					Object.class, 
        					Method.class, 
        					Method.class, 
        					Method.class);
        			mFuncCreateReceiverPin.setAccessible(true);
        			// The listener handles are looked up on this base class, not the subclass,
        			// because the proxy methods are private here. setAccessible lets the bridge
        			// side invoke them on any subclass instance.
        			mFuncListenToConnectEvent = CastLinkerReceiverPin.class.getDeclaredMethod("onConnectedProxy");
        			mFuncListenToConnectEvent.setAccessible(true);
        			mFuncListenToDisconnectEvent = CastLinkerReceiverPin.class.getDeclaredMethod("onDisconnectProxy");
        			mFuncListenToDisconnectEvent.setAccessible(true);
        			mFuncListenToMessage = CastLinkerReceiverPin.class.getDeclaredMethod("onMessageProxy", String.class);
        			mFuncListenToMessage.setAccessible(true);            			
        			Log.i(TAG, "registerReceiverPin(): function 'createReceiverPin' init success");
        		}
        		
        		// Create receiver pin instance with params
        		mPinInstance = mFuncCreateReceiverPin.invoke(
        				null, 
        				mContext, 
        				mPaidId, 
        				this, 
        				mFuncListenToConnectEvent, 
        				mFuncListenToDisconnectEvent, 
        				mFuncListenToMessage);
        	} catch (Exception e) {
        		// If createReceiverPin throws, the looked-up handles stay cached and mPinInstance
        		// stays null, so a later call only retries the creation.
        		Log.e(TAG, "registerReceiverPin(): invoke function error");
        		return;
        	}
        }
    }
    
    /**
     * Reached only through the Method handle passed to createReceiverPin; it forwards to the
     * subclass hook.
     */
    private void onConnectedProxy() {
    	onConnected();
    }
    
    private void onDisconnectProxy() {
    	onDisconnect();
    }
    
    private void onMessageProxy(String hot_msg) {
    	Log.i(TAG, "onMessageProxy(): pair_id=" + mPaidId + " hot_msg=" + hot_msg);
    	onMessage(hot_msg);
    }    
    
    protected abstract void onConnected();
    protected abstract void onDisconnect();
    protected abstract void onMessage(String hot_msg);
    
    // Static classes
    private static class ReceiverPinMap {
    	/**
    	 * Keyed by pair id, with one such map per bridge client.
    	 */
    	public Map<String, CastLinkerReceiverPin> pinMap_ =
    			new HashMap<String, CastLinkerReceiverPin>();    	
    }
}
