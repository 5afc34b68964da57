/*
 * Holds one outgoing chat message: the target address, a prebuilt NUL-separated UDP payload, and
 * volatile send and resend times that the resend loop reads from its own thread.
 */
package com.chat;

/*
 * 发给好友的一条消息: talk, 我的号码, 令牌, 消息编号, 内容。
 */
public class TalkMessage {

	private static int count = 0;

	private final String ip;
	private final int port;
	private final String msgNumber;
	private final byte[] data;
	volatile long sentAt = 0;
	volatile long resentAt = 0;

	public TalkMessage(String number, String content, String ip, int port, String myNumber,
			String token) {
		this.ip = ip;
		this.port = port;
		// Example: my number 20100, creation time T in ms and counter 0 give "20100-T-0"; the
		// static counter is bumped for each message.
		msgNumber = myNumber + "-" + System.currentTimeMillis() + "-" + count++;
		data = ("talk" + '\0' + myNumber + '\0' + token + '\0' + msgNumber + '\0' + content)
				.getBytes();
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getMsgNumber() {
		return msgNumber;
	}

	public void markSent() {
		sentAt = System.currentTimeMillis();
	}

	public void markResent() {
		resentAt = System.currentTimeMillis();
	}
}
