/*
 * Runs one voice call over a shared socket using 8000 Hz mono 16-bit PCM. This thread reads the
 * microphone and sends each chunk to callAddress. An inner player thread receives packets and
 * writes them to an AudioTrack. Both loops watch the volatile flag that halt clears, and the 200
 * ms socket timeout lets the receiver see the change.
 */
package com.chat.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.InetSocketAddress;

/*
 * 语音通话:本线程录音并发给好友的语音地址,另一线程接收并播放好友的声音。
 */
public class CallThread extends Thread {

	private static final int RATE = 8000;

	private final InetSocketAddress callAddress;
	private final DatagramSocket socket;
	private volatile boolean on = true;

	public CallThread(InetSocketAddress callAddress, DatagramSocket socket) {
		this.callAddress = callAddress;
		this.socket = socket;
		setDaemon(true);
	}

	public void halt() {
		on = false;
	}

	public void run() {
		// The buffer is at least 640 bytes, which is 40 ms at 8000 two-byte samples per second, or
		// the platform minimum if that is larger.
		final int size = Math.max(640, AudioRecord.getMinBufferSize(RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size,
				AudioTrack.MODE_STREAM);
		Thread player = new Thread() {
			public void run() {
				byte[] buffer = new byte[size];
				DatagramPacket p = new DatagramPacket(buffer, size);
				while (on) {
					try {
						socket.receive(p);
						track.write(buffer, 0, p.getLength());
					} catch (SocketTimeoutException e) {
						// 检查是否已挂断
					} catch (IOException e) {
						break;
					}
				}
			}
		};
		try {
			socket.setSoTimeout(200);
			recorder.startRecording();
			track.play();
			player.start();
			// Each packet sent carries at most 320 bytes, or 20 ms of audio, which fits the
			// receiver's buffer of at least 640 bytes.
			byte[] buffer = new byte[320];
			while (on) {
				int n = recorder.read(buffer, 0, buffer.length);
				if (n > 0) {
					socket.send(new DatagramPacket(buffer, n, callAddress));
				}
			}
			player.join();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			// 结束
		} finally {
			// Clearing the flag here also ends the player loop when sending stopped through an
			// exception.
			on = false;
			recorder.release();
			track.release();
		}
	}
}
