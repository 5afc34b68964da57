/*
 * Stand-in for the chat server (not the real one): a small UDP server on port 9000 that does
 * the server's work for the app's packets, for local runs and the tests.
 * Run: java ChatServer [lowest accepted version, default 2.01]; a console line
 * "notify NUMBER TITLE CONTENT" sends a system message to that number.
 *
 * Protocol: UTF-8, fields joined with '\0'. Client -> server (answers to the sending socket):
 *   checkVersion, version -> needUpdate | ok
 *   reg, email, password -> ok, number | serverError
 *   logon, number, password -> ok, token, startDate, endDate[, daysLeft (when 7 or fewer)]
 *       | passwordError | passwordErrorTimesTooMany (3 wrong passwords: 3 minutes)
 *       | noNumber | serverError | expire (no paid period, or it has ended)
 *     The session's address is the socket that logged on (the app's UdpService socket).
 *   updatePassword, number, old, new -> ok | passwordError | passwordErrorTimesTooMany
 *       | noNumber | serverError
 *   online, number, token -> nothing, or offline (no such session); the session's address
 *       follows the heartbeat
 *   exit, number, token -> nothing; the session ends
 *   call, friend, me, myToken, friendToken -> friendOffline | numberError | serverError
 *       | friendOnline | offline; on friendOnline both sides are told (below)
 *   retryCall, friend, me, myToken, friendToken -> nothing; both sides told again
 *   audioCall, friend, friendToken, me, networkType, myToken -> ok | friendOffline | offline
 *       (the sending socket is the inviter's voice socket)
 * Server -> the app's UdpService socket:
 *   call, caller, callerIp, callerPort, token (the caller's token for this pair)
 *   friendIP, friend, friendIp, friendPort
 *   audioCall, inviter, token, voiceIp, voicePort
 *   notify, title, content
 *   authInfo, startDate, endDate (the period changed while logged on)
 *   offline (answer to a heartbeat of an unknown session)
 * Friend -> friend (UdpService sockets, token of the pair checked):
 *   talk, sender, token, msgNumber, content -> talkAck, receiver, token, msgNumber
 *   friendExit | friendResetIP | cancelAudioCall | closeAudioCall, sender, token
 *   audioCallResult, sorry, sender, token
 *   audioCallResult, ok, sender, token: sent from the accepting side's voice socket, whose
 *       address the inviter takes as the call address; the sound then goes voice socket to
 *       voice socket in both directions.
 */
package com.chat.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

public class ChatServer extends Thread {

	static class User {
		String password;
		LocalDate start, end;
		int failures;
		long lockedUntil;
		String token; // null: not logged on
		InetSocketAddress address;
	}

	private final DatagramSocket socket;
	private final double lowestVersion;
	private final Map<String, User> users = new HashMap<>();
	private int nextNumber = 20001;

	public ChatServer(int port, String lowestVersion) throws IOException {
		socket = new DatagramSocket(port);
		this.lowestVersion = Double.parseDouble(lowestVersion);
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		ChatServer server = new ChatServer(9000, args.length > 0 ? args[0] : "2.01");
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split(" +", 4);
			if (f[0].equals("notify") && f.length == 4) {
				server.notify(f[1], f[2], f[3]);
			}
		}
		server.join();
	}

	/* Closes the socket and waits until the port is free again. */
	public void close() throws InterruptedException {
		socket.close();
		join();
	}

	/* Gives the number a paid period from today; a test's own call, nothing else does. */
	public synchronized void grant(String number, int days) throws IOException {
		User u = users.get(number);
		u.start = LocalDate.now();
		u.end = u.start.plusDays(days);
		send(u.address, u.token == null ? null : "authInfo", u.start.toString(), u.end.toString());
	}

	/* Forgets the number's session, as a restarted server would. */
	public synchronized void forget(String number) {
		users.get(number).token = null;
	}

	public synchronized void notify(String number, String title, String content) throws IOException {
		User u = users.get(number);
		send(u == null ? null : u.address, u == null || u.token == null ? null : "notify", title,
				content);
	}

	public void run() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(p);
				String[] f = new String(buffer, 0, p.getLength(), StandardCharsets.UTF_8)
						.split("\0", -1);
				synchronized (this) {
					String answer;
					try {
						answer = handle(f, (InetSocketAddress) p.getSocketAddress());
					} catch (RuntimeException e) {
						answer = "serverError";
					}
					if (answer != null) {
						send(p.getSocketAddress(), answer);
					}
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private String handle(String[] f, InetSocketAddress from) throws IOException {
		String cmd = f[0];
		if (cmd.equals("checkVersion")) {
			return Double.parseDouble(f[1]) < lowestVersion ? "needUpdate" : "ok";
		} else if (cmd.equals("reg")) {
			if (f[1].isEmpty() || f[2].isEmpty()) {
				return "serverError";
			}
			User u = new User();
			u.password = f[2];
			String number = String.valueOf(nextNumber++);
			users.put(number, u);
			return "ok\0" + number;
		}
		User u = users.get(f[1]);
		if (cmd.equals("logon") || cmd.equals("updatePassword")) {
			if (u == null) {
				return "noNumber";
			} else if (System.currentTimeMillis() < u.lockedUntil) {
				return "passwordErrorTimesTooMany";
			} else if (!u.password.equals(f[2])) {
				if (++u.failures >= 3) {
					u.failures = 0;
					u.lockedUntil = System.currentTimeMillis() + 3 * 60 * 1000;
				}
				return "passwordError";
			}
			u.failures = 0;
			if (cmd.equals("updatePassword")) {
				u.password = f[3];
				return "ok";
			}
			LocalDate today = LocalDate.now();
			if (u.end == null || u.end.isBefore(today)) {
				return "expire";
			}
			u.token = Long.toHexString(new SecureRandom().nextLong());
			u.address = from;
			long left = ChronoUnit.DAYS.between(today, u.end);
			return "ok\0" + u.token + "\0" + u.start + "\0" + u.end + (left <= 7 ? "\0" + left : "");
		}
		// the rest needs the sender's session: number and token at these places
		int mine = cmd.equals("call") || cmd.equals("retryCall") ? 2 : cmd.equals("audioCall") ? 3 : 1;
		User me = users.get(f[mine]);
		if (me == null || me.token == null || !me.token.equals(f[cmd.equals("audioCall") ? 5 : mine + 1])) {
			return cmd.equals("exit") ? null : "offline";
		}
		if (cmd.equals("online")) {
			me.address = from;
			return null;
		} else if (cmd.equals("exit")) {
			me.token = null;
			return null;
		}
		if (u == null) {
			return "numberError";
		} else if (u.token == null) {
			return cmd.equals("retryCall") ? null : "friendOffline";
		} else if (cmd.equals("audioCall")) {
			send(u.address, "audioCall", f[3], f[2], from.getAddress().getHostAddress(),
					String.valueOf(from.getPort()));
			return "ok";
		}
		send(u.address, "call", f[2], me.address.getAddress().getHostAddress(),
				String.valueOf(me.address.getPort()), f[4]);
		send(me.address, "friendIP", f[1], u.address.getAddress().getHostAddress(),
				String.valueOf(u.address.getPort()));
		return cmd.equals("call") ? "friendOnline" : null;
	}

	/* Sends the fields joined with '\0'; nothing when the address or the first field is null. */
	private void send(SocketAddress to, String... fields) throws IOException {
		if (to != null && fields[0] != null) {
			byte[] data = String.join("\0", fields).getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, to));
		}
	}
}
