/*
 * Drives a full voice-call cycle between two logged-on activities and the stub server, with
 * Robolectric audio shadows in place of hardware. The fake microphone fills every read after 20
 * ms. A listener sums the bytes played per AudioTrack, so two map entries show that both sides
 * played audio. The test then covers hang-up, refusal, cancelling by the caller, and calling a
 * friend the server has forgotten.
 */
package com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.AudioTrack;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioTest extends ChatTestBase {

	@Test
	public void inviteAcceptHangUpRejectCancelAndOffline() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20); // a microphone's pace
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		Map<AudioTrack, Integer> played = new ConcurrentHashMap<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) ->
				played.merge(track, data.length, Integer::sum));
		twoUsers();
		talk(a, nb);
		talk(b, na);
		// Each side opens the other's chat, then the test waits until Ann's chat says Bob is
		// online.
		waitFor(() -> lines(a).contains("Bob 在线."));

		click(a.audioButton);
		waitFor(() -> b.requestDialog != null);
		assertEquals("Ann 邀请你语音聊天", message());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> a.callThread != null && b.callThread != null && played.size() == 2);
		click(a.audioButton);
		waitFor(() -> lines(b).contains("Ann 中断了语音聊天."));
		assertTrue(a.callThread == null && b.callThread == null && b.audioFriend == null);

		// Clearing requestDialog lets the next wait detect a fresh invitation.
		b.requestDialog = null;
		click(a.audioButton);
		waitFor(() -> b.requestDialog != null);
		press(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> lines(a).contains("Bob 拒绝了你的语音聊天邀请."));
		assertEquals(null, a.audioFriend);

		click(a.audioButton);
		waitFor(() -> b.audioFriend != null);
		click(a.audioButton);
		waitFor(() -> lines(b).contains("Ann 取消了语音聊天邀请."));
		assertEquals(null, b.audioFriend);

		server.forget(nb);
		click(a.audioButton);
		assertTrue(lines(a).contains("Bob 不在线."));
		assertTrue(a.audioFriend == null && a.audioService.getSocket().isClosed());
	}
}
