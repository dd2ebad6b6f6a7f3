/*
 * Stand-in for the phone operator's online game-center SDK (com.emag.open), which no registry
 * serves. It signs in locally (no network), says on standard output what was asked of it, and
 * hands the challenge callback on. Only the members the game calls are here.
 */
package com.emag.open;

import javax.microedition.midlet.MIDlet;

public final class GameCenter {
	private static int gameId;
	private static String channelId;
	private static String appKey;
	private static int leftKey;
	private static int rightKey;
	private static boolean closeGameWhenToBrowser;
	private static boolean loggedIn;

	private GameCenter() {
	}

	public static void setConfig(int id, String channel, String key) {
		gameId = id;
		channelId = channel;
		appKey = key;
		say("setConfig " + id + " " + channel + " " + key);
	}

	public static void setKeyCode(int left, int right) {
		leftKey = left;
		rightKey = right;
		say("setKeyCode " + left + " " + right);
	}

	public static void setCloseGameWhenToBrowser(boolean close) {
		closeGameWhenToBrowser = close;
		say("setCloseGameWhenToBrowser " + close);
	}

	public static synchronized void login() {
		loggedIn = true;
		say("login: signed in locally as game " + gameId + " (channel " + channelId + ")");
	}

	public static synchronized boolean isLogin() {
		return loggedIn;
	}

	/**
	 * Starts a challenge for the signed-in player and hands the callback on with the score string
	 * that the game center would send back; this stand-in has no scores, so it is empty.
	 */
	public static void call(MIDlet midlet, ChallengeBack back) {
		say("call: challenge for " + name(midlet) + " with " + (back == null ? "no callback" : back.getClass().getName())
				+ (loggedIn ? "" : " (not signed in)"));
		if (back != null) {
			back.doChallenge("");
		}
	}

	public static void call_MoreGame(MIDlet midlet) {
		say("call_MoreGame: more games for " + name(midlet) + ", keys " + leftKey + "/" + rightKey
				+ (closeGameWhenToBrowser ? ", game closes when the browser opens" : "") + " (app key " + appKey + ")");
	}

	private static String name(MIDlet midlet) {
		return midlet == null ? "no MIDlet" : midlet.getClass().getName();
	}

	private static void say(String text) {
		System.out.println("[GameCenter stand-in] " + text);
	}
}
