package com.melsanex.stm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A seeded user acting on the stand-in server from another device, through the app's web protocol. */
public final class ServerUser {
	private static final String BASE = "https://app.example:8443/";
	private String token;

	public ServerUser(String email) throws Exception {
		token = call("auth", "ecomauthenticate", new JSONObject().put("username", email).put("plainPassword", TestSession.PASSWORD))
				.getJSONObject("auth_data").getString("token");
	}

	/** Sends one request as this user; returns the reply's "data". */
	public JSONObject call(String module, String action, JSONObject data) throws Exception {
		String url = BASE + module + "?action=" + action + "&token=" + token + "&data=" + URLEncoder.encode(data.toString(), "UTF-8");
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
		}
	}

	/** This user's view of the conversation with this topic, as the server holds it (with its messages, newest first). */
	public JSONObject thread(String subject) throws Exception {
		JSONArray threads = call("securemessaging", "getThreadList", new JSONObject()).getJSONArray("threads");
		for (int i = 0; i < threads.length(); i++) {
			JSONObject thread = threads.getJSONObject(i);
			if (thread.optString("subject").equals(subject)) {
				return thread.put("messages", call("securemessaging", "getMessageListForThread",
						new JSONObject().put("threadId", thread.getInt("id"))).getJSONArray("messages"));
			}
		}
		return null;
	}

	/** Sends a text message to the conversation with this topic. */
	public void say(String subject, String text) throws Exception {
		call("securemessaging", "addMessageToThread", new JSONObject().put("threadId", String.valueOf(thread(subject).getInt("id")))
				.put("body", new JSONArray().put(new JSONObject().put("type", "text").put("text", text))));
	}
}
