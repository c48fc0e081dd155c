/*
 * Holds integer codes and string keys shared by the launcher and the booter. String keys label
 * values passed between them. Command and query codes sit in separate numeric blocks: commands
 * 4001 to 4006, the launcher query 1001 and booter queries 1501 to 1508. All values are distinct,
 * so one int tells which request is meant.
 */
package cn.seldanix.dyload_base.multiplets;

public class CtrlMgrCodeDup {

	// 在使用CtrlMgr中的常量时，请直接使用本文件中的常量，而不要使用其关联的LauncherConstants中的常量

	// 定义DyLoadBooter中的KEY,
	// 用于设置/获取LAUNCHER/BOOTER中需要传递的信息, DyLoadBooter<->DyLoadContext <->
	// SeldaNixCore
	public static final String KEY_RetVal = "retval";
	public static final String KEY_Name = "name";

	// 定义LAUNCHER/BOOTER中的部分CtrlCode, 用于通信过程
	public static final int LAUNCHER_CMDCODE_PurgeExitNotify = 4001; // 用于发送Activity.onPurgeExit()
	public static final int LAUNCHER_CMDCODE_OpenSplashScreen = 4002; // 用于主动打开欢迎窗口
	public static final int LAUNCHER_CMDCODE_CloseSplashScreen = 4003; // 用于主动关闭欢迎窗口
	public static final int LAUNCHER_CMDCODE_ChangeSplashScreenStatus = 4004; // 用于开机启动时主动显示或隐藏欢迎窗口
	public static final int LAUNCHER_CMDCODE_ResetSplashScreenStatus = 4005; // 用于重置开机启动欢迎窗口显示状态
	public static final int LAUNCHER_CMDCODE_ClearSplashScreenFlag = 4006; // 用于清除欢迎窗口标志

	public static final int LAUNCHER_QUERYCODE_GetLauncherTimeStamp = 1001; // BOOTER容器获取LAUNCHER启动TimeStamp时间戳数组

	/**
	 * Booter queries are numbered 1501 to 1508 with no gaps; 1501 requests the same timestamp
	 * array as 1001, but under the booter's own numbering.
	 */
	public static final int BOOTER_QUERYCODE_GetLauncherTimeStamp = 1501; // BOOTER容器获取LAUNCHER启动TimeStamp时间戳数组;重复定义static final int
	public static final int BOOTER_QUERYCODE_GetDyLoadInternalPath = 1502; // BOOTER容器获取应用内部私有数据空间信息;重复定义static
	public static final int BOOTER_QUERYCODE_GetDyLoadOptimizedPath = 1503; // BOOTER容器获取应用Odex和LibLink路径信息;重复定义static
	public static final int BOOTER_QUERYCODE_GetSeldaNixCoreBranchName = 1504; // BOOTER容器获取QCastCore的分支名称;重复定义static
	public static final int BOOTER_QUERYCODE_GetAutoUpdateCacheDir = 1505; // BOOTER容器获取应用自动更新缓存目录;重复定义static
	public static final int BOOTER_QUERYCODE_GetPackageAbsolutePath = 1506;
	public static final int BOOTER_QUERYCODE_GetPackageType = 1507; // BOOTER容器获取应用打包类型;重复定义
	public static final int BOOTER_QUERYCODE_GetMarketCode = 1508; // BOOTER容器获取应用渠道号;重复定义
}
