/*
 * A daemon receive loop on the app's own datagram socket that runs while the socket is open and
 * leaves on an I/O error. Each packet is split on NUL. offline, authInfo and notify are handled at
 * once. Any other packet must name a known friend and, except for call and friendIP, carry that
 * friend's current token. Accepted friend packets update that Friend and are passed to the handler
 * as message 1, with n as arg1.
 */
package com.chat.service;

import android.os.Handler;

import com.chat.ChatActivity;
import com.chat.Friend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/*
 * 应用的UDP套接字:登录、心跳都从这里发出,接收线程把服务器和好友发来的数据包交给主线程处理。
 * 协议见 stubs/com/chat/stub/ChatServer.java 的开头。
 */
public class UdpService extends Thread {

	static UdpService running; // 正在接收的服务,心跳从它发出

	private final ChatActivity activity;
	private DatagramSocket socket;

	public UdpService(ChatActivity activity) {
		this.activity = activity;
		setDaemon(true);
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			// 无法创建套接字时getSocket()返回null
		}
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void close() {
		if (socket != null) {
			socket.close();
		}
	}

	public void run() {
		// running is set only here, so the heartbeat service has no socket to send from until this
		// loop has started.
		running = this;
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(p);
				handle(p);
			} catch (SocketTimeoutException e) {
				// 登录时设置了超时,继续接收
			} catch (IOException e) {
				break;
			}
		}
	}

	private void handle(DatagramPacket p) throws IOException {
		// Limit -1 keeps trailing empty fields, so "talk\0x\0" gives three fields, the last one
		// empty.
		String[] fields = new String(p.getData(), 0, p.getLength()).split("\0", -1);
		String cmd = fields[0];
		Handler handler = activity.getHandler();
		if (cmd.equals("offline")) {
			handler.sendEmptyMessage(11);
			return;
		} else if (cmd.equals("authInfo")) {
			activity.setAuthInfo(fields[1], fields[2]);
			return;
		} else if (cmd.equals("notify")) {
			handler.obtainMessage(1, fields).sendToTarget();
			return;
		}

		// 其余数据包都来自或关于一位好友:号码在第n项,令牌在第n+1项
		int n = cmd.equals("audioCallResult") ? 2 : 1;
		// At least n+2 fields are required before the token is read; shorter packets and unknown
		// numbers are dropped silently.
		Friend f = fields.length > n + 1 ? activity.findFriend(fields[n]) : null;
		if (f == null || !(cmd.equals("call") || cmd.equals("friendIP")
				|| fields[n + 1].equals(f.getToken()))) {
			return;
		}
		if (cmd.equals("call")) {
			f.setToken(fields[4]);
		}
		if (cmd.equals("call") || cmd.equals("friendIP")) {
			f.setAddress(fields[2]);
			f.setPort(Integer.parseInt(fields[3]));
		} else if (cmd.equals("friendResetIP")) {
			f.setAddress(p.getAddress().getHostAddress());
			f.setPort(p.getPort());
		} else if (cmd.equals("friendExit")) {
			f.setPort(-1);
		} else if (cmd.equals("talk")) {
			// The acknowledgment goes back to the sender's address and echoes fields 2 and 3, the
			// token and message number of TalkMessage's payload, after this user's number; talkAck
			// then removes the message by field 3.
			byte[] data = ("talkAck" + '\0' + activity.getMyNumber() + '\0' + fields[2] + '\0'
					+ fields[3]).getBytes();
			socket.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
		} else if (cmd.equals("talkAck")) {
			activity.removeSentMessage(fields[3]);
		} else if (cmd.equals("audioCall")) {
			f.setCallAddress(new InetSocketAddress(fields[3], Integer.parseInt(fields[4])));
			f.setCallState(1);
			activity.setAudioFriend(f);
		} else if (cmd.equals("audioCallResult") && fields[1].equals("ok")) {
			// The reply's source address becomes the call address.
			f.setCallAddress((InetSocketAddress) p.getSocketAddress());
			f.setCallState(1);
		}
		handler.obtainMessage(1, n, 0, fields).sendToTarget();
	}
}
