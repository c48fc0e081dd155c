/*
 * Holds one process-wide ControlManagerProcessor in a static field, which setProcessor replaces
 * and getProcessor returns; it is null until set.
 */
package cn.seldanix.dyload_common.control_manager;

public class SeldaNixCoreCtrlMgr {
	private static ControlManagerProcessor mSeldaNixCoreCtrlMgrProcessor = null;

	static public ControlManagerProcessor getProcessor() {
		return mSeldaNixCoreCtrlMgrProcessor;
	}

	static public void setProcessor(ControlManagerProcessor ctrlmgr_processor) {
		mSeldaNixCoreCtrlMgrProcessor = ctrlmgr_processor;
	}
}
