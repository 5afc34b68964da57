/*
 * Holds one contact: the stored fields (id, icon path, name, number) plus runtime state for
 * presence, voice calls and unread counts. The presence and call fields are volatile so that a
 * change made on one thread is seen on others. For example, OnlineThread polls getPort from its
 * own thread until the port leaves -1.
 */
package com.chat;

import android.graphics.Bitmap;

import java.net.InetSocketAddress;

public class Friend {

	private int id;
	/**
	 * An empty icon means there is no saved avatar file; saveIcon stores the same empty value when
	 * no picture is picked.
	 */
	private String icon = "";
	private String name;
	private String number;
	private Bitmap avatar;
	/**
	 * The token is sent back in the audioCallResult reply when an invitation is accepted.
	 */
	private String token = "";
	private volatile String address;
	private volatile int port = -1; // -1: 不在线
	private volatile int callState = -1; // -1: 没有Ta的语音聊天邀请
	private volatile InetSocketAddress callAddress;
	private int historyCount = 0; // markRead()后收到的消息数

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getCallState() {
		return callState;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}

	public InetSocketAddress getCallAddress() {
		return callAddress;
	}

	public void setCallAddress(InetSocketAddress callAddress) {
		this.callAddress = callAddress;
	}

	public int getHistoryCount() {
		return historyCount;
	}

	/**
	 * MessageHandler calls addHistory for each message that arrives while this friend's chat isn't
	 * open.
	 */
	public void addHistory() {
		historyCount++;
	}

	public void markRead() {
		historyCount = 0;
	}
}
