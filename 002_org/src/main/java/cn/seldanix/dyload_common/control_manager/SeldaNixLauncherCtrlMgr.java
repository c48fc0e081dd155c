/*
 * Stores one static ControlManagerProcessor shared by the whole process; getProcessor returns null
 * until setProcessor has supplied one.
 */
package cn.seldanix.dyload_common.control_manager;

public class SeldaNixLauncherCtrlMgr {
	private static ControlManagerProcessor mSeldaNixLauncherCtrlMgrProcessor = null;

	static public ControlManagerProcessor getProcessor() {
		return mSeldaNixLauncherCtrlMgrProcessor;
	}

	static public void setProcessor(ControlManagerProcessor ctrlmgr_processor) {
		mSeldaNixLauncherCtrlMgrProcessor = ctrlmgr_processor;
	}
}
