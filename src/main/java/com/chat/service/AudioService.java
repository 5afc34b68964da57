/*
 * Holds the voice datagram socket passed in, handing it out through getSocket and closing it in
 * close.
 */
package com.chat.service;

import com.chat.ChatActivity;

import java.net.DatagramSocket;

/*
 * 语音套接字:邀请从它发给服务器,服务器把它的地址转给好友;通话时CallThread在它上面收发声音。
 */
public class AudioService {

	private final DatagramSocket socket;

	public AudioService(ChatActivity activity, DatagramSocket socket) {
		this.socket = socket;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void close() {
		socket.close();
	}
}
