/*
 * Keeps a client-side table of download tasks keyed by download URL and drives them through a
 * MessengerClient. downloadFile sends a download command and records the task, resendAllTask sends
 * every recorded task again whenever a non-null messenger is set, and OnAsyncIpcMessage routes
 * finished, progress and failed replies to the task's listener. On a finished reply the file is
 * either left in place, copied into the task's target folder (the copy is skipped when the MD5
 * already matches), or requested again with renew set when its path cannot be seen from this
 * process. Copies run in CopyFileFromDownloadService off the UI thread. A task leaves the table
 * only when it finishes, when its copy succeeds, or when removeDownloader drops it.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderClientSite implements MessengerClient.AsyncIpcMessageReceiver
{
  /**
   * Command ids for messages this client sends to the server side; resendAllTask replays only
   * CMD_ID_DownloadFile.
   */
  private class DownloaderServerSite
  {
    public static final int CMD_ID_DownloadFile = 1;
    public static final int CMD_ID_InstallWebApk = 2;
    public static final int CMD_ID_RemoveDownloader = 3;
    public static final int CMD_ID_RemoveDownloaderLocalFile = 4;
  }

  // cmd id for message from server to client
  public static final int CMD_ID_OnFinished = 1;
  /**
   * Matched against the "cmd" int of each incoming bundle in OnAsyncIpcMessage; any other value
   * falls through the switch and does nothing.
   */
  public static final int CMD_ID_OnProgressUpdate= 2;
  public static final int CMD_ID_OnFailed = 3;

  // reason code for CMD_ID_OnFailed message
  public static final int REASON_net_issue = 11;
  /**
   * Only REASON_io_issue is produced here, by a failed copy; any other code arrives as
   * "failed_reason" in a server message and is handed to the listener unchanged.
   */
  public static final int REASON_not_network = 12;
  public static final int REASON_no_enough_space = 13;
  public static final int REASON_io_issue = 14;
  public static final int REASON_md5_failed = 15;

  // Callbacks invoked by reflection on the owner object.
  public static class TaskStatusListener
  {
    /**
     * Each Method is invoked on owner_object_. The finished callback takes no arguments, the
     * progress callback gets a boxed double and the failed callback a boxed int, so the signatures
     * must match or the invoke throws and is only logged.
     */
    public Method method_on_finished_ = null;
    public Method method_on_progress_update_ = null;
    public Method method_on_failed_ = null;

    public Object owner_object_ = null;

    public TaskStatusListener(Method on_finished_callback, Method on_progress_update_callback, Method on_failed_callback, Object owner)
    {
      method_on_finished_ = on_finished_callback;
      method_on_progress_update_ = on_progress_update_callback;
      method_on_failed_ = on_failed_callback;

      owner_object_ = owner;
    }

    public void onFinished()
    {
      try {
        // Any exception from the reflective call, including a null method or a throwing callback,
        // is caught and logged, so a bad callback does not abort message handling.
        method_on_finished_.invoke(owner_object_);
      }catch (Exception e)
      {
        Log.e(TAG, "TaskStatusListener.onFinished(): invoke failed");
      }
    }

    public void onProgressUpdate(double percent)
    {
      try {
        method_on_progress_update_.invoke(owner_object_, percent);
      }catch (Exception e)
      {
        Log.e(TAG, "TaskStatusListener.onProgressUpdate(): invoke failed");
      }
    }

    public void onFailed(int failed_reason)
    {
      try {
        method_on_failed_.invoke(owner_object_, failed_reason);
      }catch (Exception e)
      {
        Log.e(TAG, "TaskStatusListener.onFailed(): invoke failed");
      }
    }
  }

  /**
   * One entry of mTaskList. It keeps the original settings JSON so the same download command can
   * be rebuilt for a resend or a renew, and need_renew_ records whether a renew request still has
   * to be sent successfully.
   */
  private class DownloadTaskInfo
  {
    public String download_url_ = null;
    public String suggest_file_name_ = null;
    public String move_to_folder_ = null;
    public TaskStatusListener listener_ = null;
    public int command_id_ = DownloaderServerSite.CMD_ID_DownloadFile;
    public boolean need_renew_ = false;
    public String origin_setting_ = null;
  }

  private static final String TAG = "DownloaderClientSite";

  private MessengerClient mMessengerClient = null;
  private Context mContext = null;
  /**
   * Keyed by download URL, so a second downloadFile with the same URL replaces the earlier entry
   * and its listener.
   */
  private Map<String, DownloadTaskInfo> mTaskList = new HashMap<String, DownloadTaskInfo>();

  public DownloaderClientSite(Context ctx)
  {
    mContext = ctx;
  }

  //********************************************************************************
  // Begin of MessengerClient ** inherit methods **
  //********************************************************************************

  @Override
  public void SetMessengerClient(MessengerClient messenger_client)
  {
    // A non-null client triggers a resend of each task still in the table over the new client.
    mMessengerClient = messenger_client;
    if (null != mMessengerClient)
    {
      resendAllTask();
    }
  }

  @Override
  public void OnAsyncIpcMessage(Bundle ipc_obj)
  {
    // Replies are matched to tasks through "download_url" inside "params". Replies for URLs not in
    // the table, for example after removeDownloader, are logged and dropped.
    int cmd_id = ipc_obj.getInt("cmd");
    Bundle params = ipc_obj.getBundle("params");

    String download_url = params.getString("download_url");
    if (false == mTaskList.containsKey(download_url))
    {
      Log.e(TAG, "OnAsyncIpcMessage(): ignore command=" + cmd_id + " of url=" + download_url);
      return;
    }
    DownloadTaskInfo task_info = mTaskList.get(download_url);
    switch (cmd_id)
    {
      case CMD_ID_OnFinished: {
        // A move_to_folder_ value of "NO_MOVE" means the file stays where the service saved it;
        // any other value names a folder the file is copied into under suggest_file_name_.
        if (!task_info.move_to_folder_.equals("NO_MOVE"))
        {
          String copy_from_path = params.getString("copy_from_path");
          // Defaults to "NO_MD5" when the server supplies no hash.
          String md5_in_server = params.getString("md5_in_server", "NO_MD5");
          Log.d(TAG, "CMD_ID_OnFinished: with copy, from path=" + copy_from_path + " to folder=" + task_info.move_to_folder_);

          // For example, folder /sdcard/apps and name a.apk give /sdcard/apps/a.apk.
          String copy_to_full_path = task_info.move_to_folder_ + "/" + task_info.suggest_file_name_;

          // if copy_to_full_path has the same md5, then no need to copy again
          if (DiskIOUtils.isFileExist(copy_to_full_path))
          {
            // If the target already holds identical content, the task counts as finished at once:
            // it is removed and onFinished fires without a copy.
            if (md5_in_server.equals(MathProxy.getFileMd5(copy_to_full_path)))
            {
              Log.d(TAG, "CMD_ID_OnFinished: no need copy file, for md5 is the same as server");
              mTaskList.remove(download_url);
              if (null != task_info.listener_)
                task_info.listener_.onFinished();
              break;
            }
          }

          // check if we can reach the file in the DownloadService process
          if (!DiskIOUtils.isFileExist(copy_from_path))
          {
            // we can not read from it, so send message request a new file path, in the same time the download prgress
            // will be re-calculated
            Bundle ipc_params = new Bundle();
            // Resends the original settings with renew set. The task stays in the table, so the
            // next finished reply for this URL goes through this path again.
            ipc_params.putString("settings", task_info.origin_setting_);
            ipc_params.putBoolean("renew", true);
            Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, ipc_params);
            mMessengerClient.SendIpcMessage(0, command);
          }else
          {
            // we can read the downloaded file in the DownloadService process, try transfer it using AsyncTask
            new CopyFileFromDownloadService().execute(download_url, task_info.move_to_folder_ + "/" + task_info.suggest_file_name_, copy_from_path);
          }
        }else
        {
          Log.d(TAG, "CMD_ID_OnFinished: without move");

          // check if we can reach the file in the DownloadService process
          if (!DiskIOUtils.isFileExist(params.getString("copy_from_path")))
          {
            // we can not read from it, so send message request a new file path, in the same time the download prgress
            // will be re-calculated
            Bundle ipc_params = new Bundle();
            ipc_params.putString("settings", task_info.origin_setting_);
            ipc_params.putBoolean("renew", true);
            Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, ipc_params);
            mMessengerClient.SendIpcMessage(0, command);
          }else
          {
            // Without a move, being able to reach the file is enough to complete the task.
            mTaskList.remove(download_url);
            if (null != task_info.listener_)
              task_info.listener_.onFinished();
          }
        }
      }
      break;
      case CMD_ID_OnProgressUpdate: {
        // Progress leaves the task in the table, and the percent is forwarded as received without
        // a range check.
        double percent = params.getDouble("percent");
        if (null != task_info.listener_) {
          task_info.listener_.onProgressUpdate(percent);
        }
        Log.d(TAG, "CMD_ID_OnProgressUpdate: percent=" + params.getDouble("percent"));
      }
      break;
      case CMD_ID_OnFailed: {
        // A failure does not remove the task. It stays in the table and is sent again by
        // resendAllTask the next time a client is set.
        int reason = params.getInt("failed_reason");
        if (null != task_info.listener_)
          task_info.listener_.onFailed(reason);
        Log.e(TAG, "CMD_ID_OnFailed: failed_reason=" + reason);
      }
      break;
    }
  }

  //********************************************************************************
  // End of MessengerClient ** inherit methods **
  //********************************************************************************

  public void downloadFile(String settings_str, TaskStatusListener listener, boolean renew)
  {
    // Without a client the request is dropped and no task is recorded, so it is never replayed
    // later.
    if (null == mMessengerClient)
    {
      Log.e(TAG, "downloadFile(): not connect to service");
      return;
    }
    Log.d(TAG, "downloadFile(): Enter");
    Bundle params = new Bundle();
    params.putString("settings", settings_str);
    params.putBoolean("renew", renew);
    Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, params);
    // renew_flag stays true only when a renew request could not be sent. resendAllTask then sends
    // it with renew set and clears the flag once a send succeeds.
    boolean renew_flag = renew;
    if (mMessengerClient.SendIpcMessage(0, command))
    {
      renew_flag = false;
    }

    try {
      // The settings JSON must hold download_url, move_to_folder and suggest_file_name. If any of
      // them is missing, the command above has already gone out but is not tracked, so
      // OnAsyncIpcMessage drops its replies.
      JSONObject settings_json = new JSONObject(settings_str);
      DownloadTaskInfo task_info = new DownloadTaskInfo();
      task_info.download_url_ = settings_json.getString("download_url");
      task_info.command_id_ = DownloaderServerSite.CMD_ID_DownloadFile;
      task_info.move_to_folder_ = settings_json.getString("move_to_folder");
      task_info.listener_ = listener;
      task_info.suggest_file_name_ = settings_json.getString("suggest_file_name");
      task_info.origin_setting_ = settings_str;
      task_info.need_renew_ = renew_flag;
      mTaskList.put(task_info.download_url_, task_info);
      Log.d(TAG, "downloadFile(): url=" + task_info.download_url_);
    }catch (JSONException e)
    {
      Log.e(TAG, "downloadFile(): JSON error");
    }
  }

  public void installWebFile(String settings_str, boolean renew)
  {
    // No task is recorded here, so this request is neither replayed nor matched to replies.
    Bundle params = new Bundle();
    params.putString("settings", settings_str);
    params.putBoolean("renew", renew);
    Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_InstallWebApk, params);
    if (null != mMessengerClient)
    {
      mMessengerClient.SendIpcMessage(0, command);
    }
  }

  // tells the download service to drop the download task of this url
  public void removeDownloader(String url)
  {
    // The local entry goes first, so any reply that still arrives for this URL is ignored.
    mTaskList.remove(url);
    removeDownloaderInternal(url);
  }


  // do communication with the DownloadService
  // ********************************************************************************
  // HELPER METHODS BELOW
  // ********************************************************************************
  private void resendAllTask()
  {
    // Each recorded task is sent again with its original settings and its pending renew flag. A
    // successful send clears the flag, so later resends ask for a plain download.
    Object[] url_list = mTaskList.keySet().toArray();
    for (int i=0; i<url_list.length; ++i)
    {
      DownloadTaskInfo task_info = mTaskList.get(url_list[i]);
      // downloadFile always sets CMD_ID_DownloadFile, so every entry takes this branch.
      switch (task_info.command_id_)
      {
        case DownloaderServerSite.CMD_ID_DownloadFile:
        {
          Bundle params = new Bundle();
          params.putString("settings", task_info.origin_setting_);
          params.putBoolean("renew", task_info.need_renew_);
          Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, params);
          if(mMessengerClient.SendIpcMessage(0, command))
          {
            task_info.need_renew_ = false;
          }
        }
      }
    }
  }

  private void removeDownloaderInternal(String url)
  {
    Bundle params = new Bundle();
    params.putString("url", url);
    Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_RemoveDownloader, params);
    if (null != mMessengerClient)
    {
      mMessengerClient.SendIpcMessage(0, command);
    }
  }

  /**
   * Called only after a successful copy, once the file is in its target folder.
   */
  private void removeDownloaderLocalFile(String url)
  {
    Bundle params = new Bundle();
    params.putString("url", url);
    Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_RemoveDownloaderLocalFile, params);
    if (null != mMessengerClient)
    {
      mMessengerClient.SendIpcMessage(0, command);
    }
  }

  private Bundle buildIpcMessage(int cmd_id, Bundle params)
  {
    // Wraps params with the server class id and the command id, so every outgoing message is
    // addressed to the download server side.
    Bundle ipc_obj = MessengerClient.buildIpcBundle(ConstGlobal.CLASS_ID_DownloaderServerSite, cmd_id, params);
    return ipc_obj;
  }



  /**
   * Copies a finished download to its target path on a background thread. The arguments are url,
   * target path and source path, in that order. onPostExecute then runs on the UI thread with the
   * result bundle and updates the table and the listener.
   */
  public class CopyFileFromDownloadService extends AsyncTask <String, Void, Bundle>
  {
    @Override
    protected Bundle doInBackground(String... pathes) {
      Bundle result = new Bundle();

      String download_url = pathes[0];
      String copy_to_full_path = pathes[1];
      String copy_from_full_path = pathes[2];

      result.putString("download_url", download_url);
      // success starts false, so every early return reports failure.
      result.putBoolean("success", false);

      if (null == mMessengerClient)
        return result;

      MainServiceBridgeProxy file_transfer_server = mMessengerClient.getMainServiceBridge();

      // check if this file is a file in DownloadService's sandbox
      final String download_service_data_dir_prefix = "/data/data/";
      // Sources under /data/data/ are read through the main service bridge; any other path is
      // copied directly with DiskIOUtils.copy.
      if (0 == copy_from_full_path.indexOf(download_service_data_dir_prefix))
      {
        // Strips /data/data/ and the next directory so the bridge gets the rest of the path. For
        // example, /data/data/pkg/files/a.apk becomes /files/a.apk.
        Pattern pattern = Pattern.compile("^" + download_service_data_dir_prefix + "[^/]+");
        Matcher matcher = pattern.matcher(copy_from_full_path);
        matcher.find();
        Log.d(TAG, "copy doInBackground(): prefix=" + matcher.group());
        String copy_from_sub_path = copy_from_full_path.substring(matcher.group().length());

        // With no bridge nothing is copied and success stays false.
        if (null != file_transfer_server)
        {
          String remote_file_token = null;
          FileOutputStream output_stream = null;

          File file = new File(copy_to_full_path);
          try
          {

            remote_file_token = file_transfer_server.openRemoteFile(copy_from_sub_path);
            output_stream = new FileOutputStream(file);

            final int copy_part_size = 8 * 1024;

            byte [] b = new byte[copy_part_size];
            boolean end = false;
            while (!end)
            {
              int readbytes = 0;
              // Fills the whole buffer before each write unless readFileData returns -1, which
              // ends the copy. A final block of 3000 bytes followed by -1 is written with length
              // 3000.
              while (readbytes < copy_part_size)
              {
                int len = 0;
                len = file_transfer_server.readFileData(remote_file_token, b, readbytes, copy_part_size - readbytes);
                if (-1 == len )
                {
                  end = true;
                  break;
                }
                readbytes += len;
              }

              // Runs once per outer pass, including a last pass whose read count may be zero.
              output_stream.write(b, 0, readbytes);
            }
            output_stream.flush();
          }catch (IOException e)
          {
            Log.e(TAG, "copy doInBackground(): IO error ");
            // Returns before success is set; the finally block still closes the remote file and
            // the stream.
            return result;
          }catch (Exception e)
          {
            Log.e(TAG, "copy doInBackground(): lang error ");
            return result;
          }
          finally
          {
            // The remote handle is released whether the copy succeeded or not.
            if (null != remote_file_token)
              try {
                file_transfer_server.closeRemoteFile(remote_file_token);
              }catch (RemoteException e)
              {
                Log.e(TAG, "copy doInBackground(): RemoteException");
              }
            if (null != output_stream)
            {
              try {
                output_stream.close();
              }catch (IOException e)
              {
                Log.e(TAG, "copy doInBackground(): IO error when close output stream");
              }
            }
          }

          result.putBoolean("success", true);
        }
      }else
      {
        if (DiskIOUtils.copy(copy_from_full_path, copy_to_full_path))
          result.putBoolean("success", true);
      }

      return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
      String download_url = result.getString("download_url");
      boolean success = result.getBoolean("success");
      // May be null if removeDownloader ran during the copy, which is why both listener calls
      // check task_info first.
      DownloadTaskInfo task_info = mTaskList.get(download_url);
      if (success)
      {
        Log.d(TAG, "copy onPostExecute(): success");
        // Sends the remove-local-file command for this URL, then completes the task.
        removeDownloaderLocalFile(download_url);
        mTaskList.remove(download_url);
        if (null != task_info && null != task_info.listener_)
          task_info.listener_.onFinished();
      }else {
        // A failed copy reports REASON_io_issue but leaves the task in the table.
        if (null != task_info && null != task_info.listener_)
          task_info.listener_.onFailed(REASON_io_issue);
      }
    }
  }
}
