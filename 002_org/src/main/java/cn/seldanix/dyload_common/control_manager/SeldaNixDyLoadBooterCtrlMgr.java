/*
 * Keeps a single static ControlManagerProcessor that setProcessor overwrites and getProcessor
 * returns; it stays null until something sets it.
 */
package cn.seldanix.dyload_common.control_manager;

public class SeldaNixDyLoadBooterCtrlMgr {
	private static ControlManagerProcessor mSeldaNixLoaderCtrlMgrProcessor = null;

	static public ControlManagerProcessor getProcessor() {
		return mSeldaNixLoaderCtrlMgrProcessor;
	}

	static public void setProcessor(ControlManagerProcessor ctrlmgr_processor) {
		mSeldaNixLoaderCtrlMgrProcessor = ctrlmgr_processor;
	}
}
