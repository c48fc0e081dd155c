/*
 * Turns remote gesture messages from a socket receiver into mouse moves on a local client. The
 * constructor registers this object as a listener under its pair id, and the receiver then reports
 * client online and offline events and delivers messages. Each message that arrives on the
 * worker-thread callback is parsed as JSON, and only the "MOUSE_MOVE" type is acted on. A move is
 * forwarded only while the client reports the mouse is on, and only if it is not too late compared
 * with a time baseline. That baseline is reset whenever the client says its time was refreshed.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// Input device remote control gesture parser
public class RemoteGuestureDReceiver implements CastLinkerSocketDReceiver.MessageListener {
    private static final  String  TAG  = "RemoteGuestureDReceiver";

    // Interface to DirectControlClient
    public interface DirectControlClient {
        // For mouse
        boolean IsMouseOn();
        boolean IsMouseTimeRefreshed();
        void    NotifyMouseTimeRefreshed();
        void    OnMouseMove(int dx, int dy, long currentTimeStamp);
    }

    private Context             mContext             =  null;
    private CastLinkerSocketDReceiver mCastLinkerSocketDReceiver  =  null;
    private DirectControlClient mDirectControlClient =  null;
    /**
     * Key under which the constructor registers this listener with the socket receiver.
     */
    private final  String       mSocketPairId        =  "DR_G_";
    /**
     * Id of the client that last came online, or -1 after any client goes offline.
     */
    private int                 mSocketClientId      =  -1;
    /**
     * Sender timestamp ("timeMs") of the event that set the current time baseline.
     */
    private long                mEventSyncTime;
    /**
     * Local wall-clock time taken together with mEventSyncTime, so the two clocks can be compared
     * by their elapsed time.
     */
    private long                mEventSyncLocalTime;

    public RemoteGuestureDReceiver(Context ctx,
                                   CastLinkerSocketDReceiver socket_receiver,
                                   DirectControlClient  client) {
        mContext              =  ctx;
        mCastLinkerSocketDReceiver       =  socket_receiver;
        mDirectControlClient  =  client;

        // Add listener
        mCastLinkerSocketDReceiver.AddListener(mSocketPairId, this);
    }

    // MessageListener
    @Override
    public boolean handlerHotMsgThread(String hotMsg) {
        // Do the time consuming work in worker thread

        ParseAndSendGuesture(hotMsg);
        return  true;
    }

    @Override
    public void handlerHotMsg(String hotMsg) {
        Log.i(TAG, "get socket message=" + hotMsg);
    }

    @Override
    public void handlerClientOnline(int clientId) {
        Log.i(TAG, "handlerClientOnline");

        // Set remote guesture client id
        mSocketClientId = clientId;
    }

    @Override
    public void handlerClientOffline(int client_id) {
        Log.i(TAG, "handlerClientOffline client_id=" + client_id + " mSocketClientId=" + mSocketClientId);

        mSocketClientId = -1;
    }

    // Tier2 methods
    private void ParseAndSendGuesture(String hotMsg) {
      try {
        // Bad JSON or a missing "type" key throws here, and the catch below logs it and drops the
        // message.
        JSONObject guesture_json_obj   = new JSONObject(hotMsg);
        String     type_str            = guesture_json_obj.getString("type");

        if (type_str.equals("MOUSE_MOVE")) {
            SendMouseMove(guesture_json_obj);
        }
        else {
            Log.e(TAG, "ParseAndSendGuesture Unknow type=" + type_str);
        }
      }
      catch (JSONException e) {
        Log.e(TAG, "JSON error ParseAndSendGuesture");
      }
    }

    private void SendMouseMove(JSONObject  guesture_json_obj) {
        // While the mouse is off, moves are dropped without being logged.
        if (mDirectControlClient.IsMouseOn()) {
            try {
                // On a refresh this event becomes the new baseline, so its own lag check compares
                // zero elapsed time against zero and it always passes.
                if (mDirectControlClient.IsMouseTimeRefreshed()) {
                    mEventSyncTime = guesture_json_obj.getLong("timeMs");
                    mEventSyncLocalTime = System.currentTimeMillis();
                    mDirectControlClient.NotifyMouseTimeRefreshed();
                }

                long event_time = guesture_json_obj.getLong("timeMs");
                long event_local_time = System.currentTimeMillis();
                Log.d(TAG, "SendMouseMove(): on mouse move event dx=" + guesture_json_obj.getInt("dx")
                        + " dy=" + guesture_json_obj.getInt("dy")
                        + " time=" + guesture_json_obj.getLong("timeMs"));
              // An event is dropped when local time has run more than 300 ms ahead of sender time
              // since the baseline. For example, with a baseline of 1000/5000 and an event at
              // 1100/5450, the check is 450-300=150 > 100, so the event is dropped with gap 350.
              // At local time 5350 the check is 50 ≤ 100 and the move is forwarded.
              if (event_local_time - mEventSyncLocalTime - 300 > event_time - mEventSyncTime) {
                  Log.e(TAG, "SendMouseMove(): Found lag, drop the event gap=" + (int)((event_local_time - mEventSyncLocalTime) - (event_time - mEventSyncTime)));
              }
              else {
                  mDirectControlClient.OnMouseMove(guesture_json_obj.getInt("dx"),
                          guesture_json_obj.getInt("dy"), guesture_json_obj.getLong("timeMs"));
              }
            }
            catch (JSONException e) {
                Log.e(TAG, "JSON error SendMouseMove");
            }
        }
    }
}
