/*
 * Stand-in for BDLocationListener of the Baidu location SDK (com.baidu.location), an outside
 * library that is not in this tree: what LocationClient hands each fix to.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
