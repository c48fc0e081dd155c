/*
 * Subclass of MessengerServerBase whose one change is to give each registered receiver this
 * server, which the base version only logs about.
 */
package com.seldanix.service_server_core;

import android.content.Context;

public class MessengerServerPort extends MessengerServerBase {
    private static final String TAG = "MessengerServerExt";

    public MessengerServerPort(Context context, String content_id, String main_content_id,
            String ipc_pair_id, MessengerServer msg_server) {
        super(context, msg_server, content_id, main_content_id, ipc_pair_id);
    }

    @Override
    protected void setMessengerServerImpl(AsyncIpcMessageReceiver msg_receiver) {
        msg_receiver.SetMessengerServer(this);
    }
}
