/*
 * Static helpers for local storage on Android: they query free space and folder sizes, create,
 * test and delete directories, find writable external storage, make symlinks, unzip archives,
 * change permissions and copy files. No method keeps state. Many of them return null, 0, false or
 * -1 instead of throwing when input is null or an operation fails. The methods build on each
 * other: isWriteable creates and then removes a probe directory through createDir and
 * deleteFileOrDir. getSdcardFolder and getExternalUSBFolder rely on those checks to pick a
 * download location. unZipFile checks each entry with isInsideDir before writing it.
 */
package cn.seldanix.dyload_common.base_utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 磁盘I/O操作的工具类
 * 
 *
 */
public class DiskIOUtils {
	public static final String TAG = "DiskIOUtils";

	/**
	 * 获取硬盘的可用空间
	 * 
	 * @param path
	 * @return
	 */
	@SuppressLint("NewApi")
	public static long getFreeSpace(String path) {
		// Returns 0 for a null or nonexistent path, so 0 also means the path could not be checked.
		long free_space = 0;
		if (path == null) {
			Log.i(TAG, "getFreeSpace(): parameter is null");
			return free_space;
		}
		if (!isFileExist(path)) {
			Log.i(TAG, "getFreeSpace(): path is not existed path="+ path);
			return free_space;
		}
		StatFs stat = new StatFs(path);
		// Below API 18 only the int getters exist. Converting to double before multiplying keeps
		// the product from overflowing int: 3,000,000 free blocks of 4096 bytes is 12,288,000,000
		// bytes, well past int's 2,147,483,647.
		if (android.os.Build.VERSION.SDK_INT < 18) {
			free_space = (long)(stat.getAvailableBlocks() * (double)stat.getBlockSize());
		} else {
			free_space = (long)(stat.getAvailableBlocksLong() * (double)stat.getBlockSizeLong());
		}
		return free_space;
	}
	
	/**
	 * 获取文件夹的大小
	 * 
	 * @param directory_path
	 * @return
	 */
	public static long getFolderSize(String directory_path) {
		long size = 0;
		if (directory_path == null) {
			Log.i(TAG, "getFolderSize(String): parameter is null");
			return size;
		}
		File dir_to_check = new File(directory_path);
		// Delegates to the File overload, which walks the tree recursively.
		return getFolderSize(dir_to_check);
	}
	
	/**
	 * 获取文件夹的大小
	 * 
	 * @param directory
	 * @return
	 */
	public static long getFolderSize(File directory) {
		long size = 0;
		if (directory == null) {
			Log.i(TAG, "getFolderSize(File): parameter is null");
			return size;
		}
		// listFiles() returns null when the path is not a readable directory, so such a path adds
		// nothing to the size.
		File[] files = directory.listFiles();
		if (files == null) {
			return size;
		}
		// Regular files add their length, and anything else is summed recursively, so a nested
		// directory counts its whole subtree.
		for (File file : files) {
			if (file.isFile()) {
				size += file.length();
			} else {
				size += getFolderSize(file);
			}
		}
		return size;
	}
	
	/**
	 * 子文件夹信息
	 *
	 */
	public static class FolderInfo {
		public String fullPath;
		public String folderName;
	}
	
	/**
	 * 获取文件夹中的子文件夹列表
	 * 
	 * @param parent_path
	 * @return
	 */
	public static List<FolderInfo> getFolderList(String parent_path) {
		// Stays null only for null input; otherwise an empty list means no subdirectories were
		// found.
		List<FolderInfo> folder_list = null;
		if (parent_path == null) {
			Log.i(TAG, "getFolderList(): parameter is null");
			return folder_list;
		}
		folder_list = new ArrayList<FolderInfo>();
		
		File dir_to_check = new File(parent_path);
		for(File file : dir_to_check.listFiles()) {
			// Every entry that is not a regular file is reported as a folder, with its absolute
			// path and bare name.
			if (!file.isFile()) {
				Log.i(TAG, "getFolderList(): dir name="+file.getName());
				FolderInfo folder_info = new FolderInfo();
				folder_info.fullPath = file.getAbsolutePath();
				folder_info.folderName = file.getName();
				folder_list.add(folder_info);
			} else {
				Log.i(TAG, "getFolderList(): file name="+file.getName());
			}
		}
		return folder_list;
	}
	
	/**
	 * 检测指定的路径是否可以创建文件夹，来判断该路径是否可写
	 * 其实还有这样的情况，在存储空间充满（可能有文件没有创建成功）等时候，不能再继续创建文件夹了
	 * 
	 * @return
	 */
	public static boolean isWriteable(String path) {
		boolean ret = true;
		// The probe directory is created directly under path and removed afterwards. If it already
		// existed, createDir still reports success and the existing directory is deleted with its
		// contents.
		String tmpDirName = "SeldaNixTestWritePermission";
		String fullPath;
		try {
			fullPath = path + "/" + tmpDirName;
			Log.i(TAG, "isWriteable(): fullPaht = " + fullPath);
			if (!createDir(fullPath)) {
				ret = false;
			}
		}
		catch (IOException e) {
			Log.e(TAG, "isWriteable(): got IO exception");
			e.printStackTrace();
			return false;
		}
		// Runs after both outcomes so a created probe does not stay behind.
		deleteFileOrDir(fullPath);
		return ret;
	}
	
	/**
	 * 创建目录
	 * 
	 * @param path		目录的完整路径
	 * @return
	 * 			true 成功
	 * 			false 失败
	 * @throws IOException
	 */
	public static boolean createDir(String path) throws IOException {
		boolean ret = false;
		if (path == null) {
			Log.i(TAG, "createDir(): parameter is null");
			return ret;
		}
		File dir_to_create = new File(path);
		// Anything already at the path, even a regular file, counts as success. mkdirs also
		// creates missing parent directories.
		if (!dir_to_create.exists() && !dir_to_create.isDirectory()) {
			Log.i(TAG, "create path=" + path);
			if (dir_to_create.mkdirs()) {
				Log.i(TAG, "App dir created");
				ret = true;
			} else {
				Log.w(TAG, "Unable to create app dir!");
			}
		} else {
			Log.i(TAG, "App dir already exists");
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * 判断文件是否存在
	 * 
	 * @param filepath		文件的全路径
	 * @return
	 */
	public static boolean isFileExist(String filepath) {
		boolean ret = false;
		if (filepath == null) {
			Log.i(TAG, "isFileExist(): parameter is null");
			return ret;
		}
		File file = new File(filepath);
		if (file.exists()) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 判断文件是否可执行
	 * 
	 * @param filepath		文件的全路径
	 * @return
	 */
	public static boolean isFileExecutable(String filepath) {
		boolean ret = false;
		if (filepath == null) {
			Log.i(TAG, "isFileExecutable(): parameter is null");
			return ret;
		}
		File file = new File(filepath);
		// File.canExecute also returns false when the file does not exist.
		ret = file.canExecute();
		return ret;
	}
	
	/**
	 * 删除文件或者文件夹
	 * 
	 * @param dir_full_path
	 */
	public static void deleteFileOrDir(String dir_full_path) {
		if (dir_full_path == null) {
			Log.i(TAG, "deleteFileOrDir(): parameter is null");
			return;
		}
		File dir_or_file = new File(dir_full_path);
		try {
			// Children are removed first because File.delete fails on a non-empty directory. Each
			// child path is joined with '/' and handled recursively.
			if (dir_or_file.isDirectory()) {
				String[] children = dir_or_file.list();
				for (int i=0; i<children.length; i++) {
					deleteFileOrDir(dir_full_path + "/" + children[i]);
				}
			}

			// The result of delete is not checked, and any exception ends the walk with only a log
			// line.
			dir_or_file.delete();
		} catch(Exception e) {
			Log.e(TAG, "deleteFileOrDir() got error");
		}
	}
	
	/**
	 * 确定sdcard设备是否存在
	 * @return true：存在
	 * 		false：不存在
	 */
	public static boolean isSdcardExist() {
		String state = Environment.getExternalStorageState();
		Log.i(TAG, "sdcardExist state="+state);
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    
	    // True only for MEDIA_MOUNTED; a read-only mount counts as absent because both flags must
	    // be set.
	    boolean bExternalExist = (!(mExternalStorageAvailable && mExternalStorageWriteable)) ? false : true;
	    return bExternalExist;
	}
	
	/**
	 * 获得sdcard上的下载目录
	 * 
	 * @return
	 * 			如果sdcard不存在，则返回null
	 * 			否则，返回可写的sdcard目录
	 */
	public static String getSdcardFolder() {
		String sdcard_folder_path = null;
		
		if (!isSdcardExist()) {
			return sdcard_folder_path;
		}
		
		StringBuilder sdcard_folder_path_sb = new StringBuilder();
		sdcard_folder_path_sb.append(android.os.Environment.getExternalStorageDirectory()
				.getPath());
		// The returned path ends with '/', for example <external dir>/SeldaNix_Download/, so
		// callers can append a file name directly.
		sdcard_folder_path_sb.append("/SeldaNix_Download/");
		try {
			// Null is returned if storage is not mounted read-write or the directory cannot be
			// created.
			if (DiskIOUtils.createDir(sdcard_folder_path_sb.toString())) {
				sdcard_folder_path = sdcard_folder_path_sb.toString();
			}
		} catch (IOException e) {
			Log.e(TAG, "startDownload(): IO error");
			e.printStackTrace();
		}
		return sdcard_folder_path;
	}
	
	/**
	 * 获取外部的USB以及该USB上的可写目录
	 * 
	 * @return
	 * 			如果有使用USB可写的目录，则返回USB上的目录，eg:/mnt/usb
	 * 			如果没有可写的USB，则返回df中sdcard的路径
	 * 			都没有则返回null
	 */
	public static String getExternalUSBFolder() {
		String usbPath = null;
		
		try {
			InputStream is = null;
			Process proc = null;
			boolean isContainedKeywords = false;
			Runtime runtime = Runtime.getRuntime();
			proc = runtime.exec("df");
			is = proc.getInputStream();
			BufferedReader buf = new BufferedReader(new InputStreamReader(is));
			String line;
			// The df header decides which column to read: with 'Mounted on' the mount point is the
			// last space-separated field, otherwise the first.
			if (buf.readLine().contains("Mounted on")) { //如果第一行有Mounted on，则取每行的最后一列作为路径
				isContainedKeywords = true;
			}
			
			// first, check usb
			while (true) {
				line = buf.readLine();
				Log.d(TAG, "getUSBFolder(): line = " + line);
				
				// Lines that mention neither 'usb' nor 'sdb' are skipped; a null line means the df
				// output has ended.
				if (line != null && !line.contains("usb") && !line.contains("sdb")) {
					continue;
				}
				
				if (line != null) {
					int len = line.split(" ").length;
					if (isContainedKeywords) {
						usbPath = line.split(" ")[len - 1];
					} else {
						usbPath = line.split(" ")[0];
					}
				}
				// A writable candidate ends the search. Reaching the end of the output leaves
				// usbPath null and also stops the loop, while an unwritable candidate is discarded
				// and scanning goes on.
				if (usbPath != null && isWriteable(usbPath)) {
					break;
				}
				if (usbPath == null || isWriteable(usbPath)) {
					usbPath = null;
					break;
				}
				// usb is not writeable, keep looking for another one
				usbPath = null;
			}
			
			// if no writeable usb, then we must use sdcard path
			if (usbPath == null) {
				// second, check sdcard
				proc = runtime.exec("df");
				is = proc.getInputStream();
				buf = new BufferedReader(new InputStreamReader(is));
				// df is run again and read from its first line. The first line containing 'sdcard'
				// supplies the path, using the column chosen from the first run's header.
				do {
					line = buf.readLine();
					Log.d(TAG, "getUSBFolder(): line = " + line);
				} while (line != null && !line.contains("sdcard"));
				
				if (line != null) {
					int len = line.split(" ").length;
					if (isContainedKeywords) {
						usbPath = line.split(" ")[len - 1];
					} else {
						usbPath = line.split(" ")[0];
					}
				}
			}
			
			// Only the reader and stream last assigned are closed here.
			if (is != null) {
				buf.close();
				is.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "getUSBFolder(): IO error");
			e.printStackTrace();
		}
		
		Log.d(TAG, "getUSBFolder(): usb path = " + usbPath);
		
		return usbPath;
	}
	
	public static String getLocalTmpFolder() {
		// Fixed path; nothing checks that it exists or is writable.
		String localTmpPath = "/data/local/tmp";
		return localTmpPath;
	}
	
	/**
     * insert symlink
     * @param targetName
     * @param linkName
     * @return the value of program's return
     */
    public static int createSymlink(String targetName, String linkName) {
		int result = -1;
		// Runtime.exec(String) splits the command on whitespace, so a path containing spaces
		// becomes extra arguments to ln.
		String sCmdline = "ln -s " + targetName + " " + linkName;
		try {
			Process p = Runtime.getRuntime().exec(sCmdline);
			// Returns ln's exit status, or -1 if starting the process or waiting for it threw.
			result = p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return result;
    }
    
    /* 
     * check if the file is a symlink.
     */
    public static boolean isSymlink(File file) {
		boolean ret = false;
		try {
			File canon;
			// Only the parent is canonicalised, so links in parent directories resolve the same on
			// both sides. Only a link in the final name makes the canonical and absolute forms
			// differ.
			if (file.getParent() == null) {
				canon = file;
			} else {
				File canonDir = file.getParentFile().getCanonicalFile();
				canon = new File(canonDir, file.getName());
			}
			ret = !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
		} catch (IOException e) {
			Log.e (TAG, "isSymlink IOException");
			e.printStackTrace();
		}
		return ret;
    }
    
	/**
	 * 执行解压缩文件操作
	 *
	 * @param zip_full_path		zip文件的全路径
	 * @param unzip_to_path		解压缩到的目录的全路径
	 */
	public static boolean unZipFile(String zip_full_path, String unzip_to_path) {
		 try  
	     {  
	         InputStream is = new FileInputStream(zip_full_path);  
	         ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));  
	         ZipEntry entry;  
	         byte[] buffer = new byte[1024];  
	         File baseDir = new File(unzip_to_path);
	         
	         while((entry = zis.getNextEntry()) != null)  
	         {  
	             int count;  
	             String filename = entry.getName();
	             // Entry names are appended without a separator, so unzip_to_path must end with
	             // one. '/data/out/' plus 'a/b.txt' gives /data/out/a/b.txt, whereas '/data/out'
	             // would give /data/outa/b.txt, which isInsideDir rejects.
	             File target = new File(unzip_to_path + filename);
	             // Rejects names such as '../x' that resolve outside the target. The exception is
	             // caught below, so the method returns false.
	             if (!isInsideDir(baseDir, target)) {
	            	 zis.close();
	            	 throw new IOException("zip entry outside of target dir: " + filename);
	             }
	             
	             if (entry.isDirectory()) {
	            	 File dir = target;
	            	 dir.mkdirs();
	             } else {
	            	 // File entries need their parent directories to exist already, for example
	            	 // from an earlier directory entry; an existing file is overwritten.
	            	 FileOutputStream fout = new FileOutputStream(target);  
		             while ((count = zis.read(buffer)) != -1)  
		             {  
		                 fout.write(buffer, 0, count);             
		             }  
		             fout.close();
		             zis.closeEntry();
	             }
	         }  
	         zis.close();
	         return true;
	     }  
	     catch(IOException e)  
	     {  
	         e.printStackTrace();  
	         return false;
	     }
	}

	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The base directory itself counts as inside.
		if (targetPath.equals(basePath)) {
			return true;
		}
		// The trailing separator stops a sibling with a longer name from matching: base /a/b must
		// not accept /a/bc/x.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	public static int chmod(String path, int mode) throws Exception {
		File file = new File(path);
		return chmod(file, mode);
	}

	public static int chmod(File path, int mode) throws Exception {
		Method setPermissions = null;
		// Class.forName throws if the class is absent, so the shell fallback runs only when the
		// setPermissions lookup fails.
		Class<?> fileUtils = Class.forName("android.os.FileUtils");
		if (fileUtils != null) {
			try {
				setPermissions =
					fileUtils
						.getMethod("setPermissions", new Class[] {String.class, int.class, int.class, int.class});
			}
			catch (Exception e) {
			}
		}
			
		if (setPermissions != null) {
			// Passes -1 for both trailing int arguments and returns setPermissions' int result.
			return ((Integer)setPermissions.invoke(null, new Object[] {path.getAbsolutePath(), Integer.valueOf(mode), Integer.valueOf(-1), Integer.valueOf(-1)}))
				.intValue();
		} else {
			// The mode is written in octal with a leading zero, so 493 (0755) becomes '0755'. The
			// result is chmod's exit status.
			String prog[] = new String[] {"chmod", "0" + Integer.toOctalString(mode), path.getAbsolutePath()};
			Process p = Runtime.getRuntime().exec(prog);
			return p.waitFor();
		}
	}
	
	/**
	 * 将文件从一个路径重命名到另外一个路径
	 * 
	 * @param from_path		重命名前的文件的全路径
	 * @param to_path		重命名后的文件的全路径
	 */
	public static void renameFile(String from_path, String to_path) {
		File from = new File(from_path);
		File to = new File(to_path);
		// The boolean from renameTo is not passed on, and the log line is written whether or not
		// the rename took effect.
		from.renameTo(to);
		Log.i(TAG, "renameFile(): from path=" + from_path + " to path=" + to_path);
	}
	
	/**
     * Copy with stream
     * @param fileSrc
     *            : the source file path
     * @param fileDest
     *            : the new file path
     * @return
     *            true: success
     *            false: failed     
     */
	public static boolean copy(String fileSrc, String fileDest) {
		boolean ret = false;
		
		try {
			File src = new File(fileSrc);
			File dest = new File(fileDest);

			InputStream in = new FileInputStream(src);
			// An existing destination file is truncated and overwritten.
			OutputStream out = new FileOutputStream(dest);
			
			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			
			in.close();
			out.close();
			// Set only after every byte is written and both streams have closed.
			ret = true;
		} catch (IOException e) {
			Log.e(TAG, "copy(): IOException error");
		}
		
		return ret;
    }
}
