/*
 * Callback run when a HuntChatSocket receives the camera's 200 response and is ready to send
 * audio.
 */
package com.obnonor.hunt.streaming.chat;

public interface OnChatSocketPreparedListener {

  void onChatSocketPrepared(HuntChatSocket socket);
}
