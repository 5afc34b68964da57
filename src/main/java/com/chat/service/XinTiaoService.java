/*
 * Each start command spawns a short thread that sends ChatActivity.onlinePacket from the socket of
 * UdpService.running, and sends nothing while either is null. START_STICKY asks the system to
 * restart the service if it is killed, and binding returns null.
 */
package com.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.chat.ChatActivity;

import java.io.IOException;
import java.net.DatagramPacket;

/*
 * 心跳:闹钟每50秒启动一次,从UdpService的套接字发出ChatActivity.onlinePacket,
 * 服务器回答"offline"时由UdpService交给主线程重新登录。
 */
public class XinTiaoService extends Service {

	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread() {
			public void run() {
				UdpService service = UdpService.running;
				DatagramPacket packet = ChatActivity.onlinePacket;
				if (service != null && packet != null) {
					try {
						service.getSocket().send(packet);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		return START_STICKY;
	}
}
