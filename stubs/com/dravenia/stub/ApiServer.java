/*
 * Stand-in for the API server (api-server.example) that com.dravenia.client.Services calls, which
 * can't be had here. It keeps users, foods, reviews and photos in memory for the life of the
 * process and answers POST /food, /review, /user, /photo and GET /food, /review on loopback.
 * Start it with: ApiServer PORT
 */
package com.dravenia.stub;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer implements HttpHandler {
	private static final String[] USER_FIELDS = {"uid", "email", "name", "last_login_time"};

	private final HttpServer server;
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final List<JSONObject> foods = new ArrayList<JSONObject>();
	private final List<JSONObject> reviews = new ArrayList<JSONObject>();
	private final List<JSONObject> photos = new ArrayList<JSONObject>();

	public ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ApiServer api = new ApiServer(Integer.parseInt(args[0]));
		System.out.println("API stand-in listening on localhost:" + api.getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().replaceAll("^/+", "");
		JSONObject reply;
		try {
			JSONObject request;
			if (exchange.getRequestMethod().equals("GET")) {
				request = new JSONObject();
				request.put("action", service.equals("food") ? "search" : "view");
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					String[] kv = pair.split("=", 2);
					String value = kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8");
					request.put(URLDecoder.decode(kv[0], "UTF-8"), value);
				}
			} else {
				request = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
			}
			reply = answer(service, request.optString("action"), request);
		} catch (Exception e) {
			reply = reply(false, "Bad request: " + e.getMessage(), JSONObject.NULL);
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized JSONObject answer(String service, String action, JSONObject in) throws JSONException {
		long now = System.currentTimeMillis();
		if (service.equals("user")) {
			JSONObject user = null;
			for (JSONObject u : users)
				if (u.getString("email").equals(in.optString("email")))
					user = u;
			if (action.equals("check")) {
				if (user != null)
					return reply(false, "Email '" + in.optString("email") + "' is already taken", JSONObject.NULL);
				return reply(true, "Email is free", JSONObject.NULL);
			} else if (action.equals("register")) {
				if (in.optString("email").trim().isEmpty() || in.optString("pwd").isEmpty())
					return reply(false, "Email and password could not be empty", JSONObject.NULL);
				if (user != null)
					return reply(false, "Email '" + in.optString("email") + "' is already taken", JSONObject.NULL);
				user = new JSONObject();
				user.put("uid", users.size() + 1);
				user.put("email", in.getString("email"));
				user.put("name", in.optString("name"));
				user.put("pwd", in.getString("pwd"));
				user.put("last_login_time", now);
				users.add(user);
				return reply(true, "Registered", new JSONObject(user, USER_FIELDS));
			} else if (action.equals("login")) {
				if (user == null || !user.getString("pwd").equals(in.optString("pwd")))
					return reply(false, "Wrong email or password", JSONObject.NULL);
				JSONObject result = new JSONObject(user, USER_FIELDS);
				user.put("last_login_time", now);
				return reply(true, "Signed in", result);
			} else if (action.equals("update")) {
				user = byId(users, in.optInt("uid"));
				if (user == null)
					return reply(false, "No user " + in.optInt("uid"), JSONObject.NULL);
				if (!user.getString("pwd").equals(in.optString("old_pwd")))
					return reply(false, "Old password does not match", JSONObject.NULL);
				user.put("name", in.optString("name"));
				user.put("pwd", in.optString("new_pwd"));
				return reply(true, "Updated", new JSONObject(user, USER_FIELDS));
			}
		} else if (service.equals("food")) {
			if (action.equals("add")) {
				if (in.optString("title").trim().isEmpty())
					return reply(false, "Title could not be empty", JSONObject.NULL);
				JSONObject creater = byId(users, in.optInt("uid"));
				JSONObject food = new JSONObject();
				food.put("fid", foods.size() + 1);
				food.put("title", in.getString("title"));
				food.put("name", in.optString("name"));
				food.put("tags", in.optString("tags"));
				food.put("description", in.optString("description"));
				food.put("food_creater", creater == null ? "" : creater.getString("name"));
				food.put("lang", in.optString("lang"));
				food.put("last_edit_time", now);
				foods.add(food);
				return reply(true, "Posted", food);
			} else if (action.equals("search")) {
				JSONArray found = new JSONArray();
				for (JSONObject food : foods)
					if (food.getString("lang").equalsIgnoreCase(in.optString("lang"))
							&& food.getString("title").toLowerCase().contains(in.optString("title").toLowerCase()))
						found.put(food);
				return reply(true, found.length() + " food(s) found", found);
			} else if (action.equals("update")) {
				JSONObject food = byId(foods, in.optInt("fid"));
				if (food == null)
					return reply(false, "No food " + in.optInt("fid"), JSONObject.NULL);
				food.put("name", in.optString("name"));
				food.put("tags", in.optString("tags"));
				food.put("description", in.optString("description"));
				food.put("last_edit_time", now);
				return reply(true, "Updated", food);
			}
		} else if (service.equals("review")) {
			if (action.equals("add")) {
				if (byId(foods, in.optInt("fid")) == null)
					return reply(false, "No food " + in.optInt("fid"), JSONObject.NULL);
				JSONObject review = new JSONObject();
				review.put("rid", reviews.size() + 1);
				review.put("fid", in.optInt("fid"));
				review.put("uid", in.optInt("uid"));
				review.put("comments", in.optString("comments"));
				review.put("rate", in.optInt("rate"));
				review.put("likes", 0);
				reviews.add(review);
				return reply(true, "Posted", review);
			} else if (action.equals("view")) {
				JSONArray found = new JSONArray();
				int skip = in.optInt("start");
				for (JSONObject review : reviews)
					if (review.getInt("fid") == in.optInt("fid") && skip-- <= 0 && found.length() < in.optInt("offset"))
						found.put(review);
				return reply(true, found.length() + " review(s) found", found);
			}
			JSONObject review = byId(reviews, in.optInt("rid"));
			if (review == null && (action.equals("update") || action.equals("like")))
				return reply(false, "No review " + in.optInt("rid"), JSONObject.NULL);
			if (action.equals("update")) {
				if (review.getInt("uid") != in.optInt("uid"))
					return reply(false, "Only its writer may update review " + in.optInt("rid"), JSONObject.NULL);
				review.put("comments", in.optString("comments"));
				review.put("rate", in.optInt("rate"));
				return reply(true, "Updated", review);
			} else if (action.equals("like")) {
				review.put("likes", review.getInt("likes") + in.optInt("like"));
				return reply(true, "Liked", review);
			}
		} else if (service.equals("photo") && action.equals("add")) {
			if (byId(foods, in.optInt("fid")) == null)
				return reply(false, "No food " + in.optInt("fid"), JSONObject.NULL);
			JSONObject photo = new JSONObject();
			photo.put("pid", photos.size() + 1);
			photo.put("url", in.optString("url"));
			photo.put("uid", in.optInt("uid"));
			photo.put("fid", in.optInt("fid"));
			photos.add(photo);
			return reply(true, "Added", photo);
		}
		return reply(false, "Unknown call: " + service + " " + action, JSONObject.NULL);
	}

	// ids count from 1 and nothing is deleted, so id n is the n-th stored item
	private static JSONObject byId(List<JSONObject> list, int id) {
		return id >= 1 && id <= list.size() ? list.get(id - 1) : null;
	}

	private static JSONObject reply(boolean status, String log, Object result) {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("status", status);
		reply.put("log", log);
		reply.put("result", result);
		return new JSONObject(reply);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
