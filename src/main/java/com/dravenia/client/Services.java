/*
 * Wraps a JSON-over-HTTP API with four endpoints: food, review, user and photo. Most operations
 * build a JSONObject whose "action" field selects the server operation, and send it through
 * doPost. getFoodData and getReviewData instead pass a string map to doGet, which encodes it as
 * query parameters. Both transports open a new DefaultHttpClient per call, read the whole response
 * body and parse it as one JSONObject. updateFoodDataByTitle chains a search with an update by id.
 */
package com.dravenia.client;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Services {
	// -Dapi.host=localhost:8080 points every call at another server
	public static String MAIN_URL = "http://" + System.getProperty("api.host", "api-server.example") + "/";
	/**
	 * Reads the same property as MAIN_URL but without the scheme, because doGet's URIBuilder sets
	 * the scheme and the path separately.
	 */
	public static String HOST_NAME = System.getProperty("api.host", "api-server.example") + "/";
	public static String FoodService = "food";
	public static String ReviewService = "review";
	public static String UserService = "user";
	public static String PhotoService = "photo";
	
	
	/**
	 * Sends the serialized param as a UTF-8 body to MAIN_URL + service. The reply is parsed
	 * whatever its HTTP status, so a non-JSON body surfaces as a JSONException.
	 */
	public JSONObject doPost(JSONObject param, String service)
			throws IllegalStateException, IOException, JSONException {
		String url = MAIN_URL + service;
		StringEntity requestEntity = new StringEntity(param.toString(), "utf-8");
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		post.setEntity(requestEntity);
		HttpResponse response = httpclient.execute(post);
		// InputStreamReader is given no charset here, so the reply is decoded with the platform
		// default.
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String line = "";
		StringBuilder total = new StringBuilder();
		// readLine drops line terminators, so "\n" is re-added; the extra whitespace is harmless
		// to the JSON parser.
		while ((line = rd.readLine()) != null) { total.append(line+"\n");}
		return new JSONObject(total.toString());
		
	}
	
	/**
	 * params must not be null, since keySet is called on it directly.
	 */
	public JSONObject doGet(String service, Map<String, String> params)
			throws URISyntaxException, ClientProtocolException, IOException, JSONException {
		
		URIBuilder b=new URIBuilder().setScheme("http").setHost(HOST_NAME).setPath(service);
		Set<String> keys= params.keySet();
		for (String key:keys){
			// Each map entry becomes one query parameter; map keys are unique, so none overwrite
			// another.
			b.setParameter(key, params.get(key));
		}
		URI uri = b.build();
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet get=new HttpGet(uri);
		// The GET carries no body, so this header only describes the expected exchange.
		get.setHeader("Content-type", "application/json; charset=utf-8");
		HttpResponse response = httpclient.execute(get);
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String line = "";
		StringBuilder total = new StringBuilder();
		while ((line = rd.readLine()) != null) { total.append(line+"\n");}
		return new JSONObject(total.toString());
	}
	
	/**
	 * Produces a query like ?title=…&lang=…; HashMap gives no fixed parameter order.
	 */
	public JSONObject getFoodData(String source,String lang)
			throws ClientProtocolException, URISyntaxException, IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", source);
		params.put("lang", lang);
		
		return doGet(FoodService, params);
	}
	
	
	/**
	 * Does the same search as getFoodData but over POST, with the action set to "search".
	 */
	public JSONObject getFoodDataByPost(String source,String lang)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "search");
		param.put("title", source);
		param.put("lang", lang);
		return doPost(param, FoodService);
	}
	
	

	/**
	 * Targets the food by numeric fid; the title is not sent.
	 */
	public JSONObject updateFoodData(int fid,String name,String tags,String description,String lang)
			throws JSONException, IllegalStateException, IOException {
		JSONObject param=new JSONObject();
		param.put("fid", fid);
		param.put("name", name);
		param.put("tags", tags);
		param.put("description", description);
		param.put("lang", lang);
		param.put("action", "update");
		return doPost(param, FoodService);
	}
	
	// Looks up the food by its title, then updates the first match by its id
	public JSONObject updateFoodDataByTitle(String source,String name,String tags,String description,String lang)
			throws IllegalStateException, IOException, JSONException {
		// The search reply must contain a boolean "status" field, or getBoolean throws
		// JSONException.
		JSONObject reply=getFoodDataByPost(source,lang);
		if(reply.getBoolean("status")){
			JSONArray result=reply.getJSONArray("result");
			// An empty result is answered locally with a reply in the same status/log/result shape
			// the server uses, so callers can handle both alike.
			if(result.length()==0){
				JSONObject res=new JSONObject();
				res.put("status", false);
				res.put("log", "WARNING");
				res.put("result", "food '"+source+"' does not exist!");
				return res;
			}
			// Only the first match is updated; other foods sharing the title are left unchanged.
			JSONObject item=result.getJSONObject(0);
			int fid = item.getInt("fid");
			return updateFoodData(fid, name, tags, description, lang);
		}else{
			// A failed search is passed back unchanged, and no update request is sent.
			return reply;
		}
		
	}
	

	/**
	 * Each int is turned into a string for the query, e.g. fid 7 becomes "7".
	 */
	public JSONObject getReviewData(int fid,int uid, int start, int offset)
			throws ClientProtocolException, URISyntaxException, IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fid", ""+fid);
		params.put("uid", ""+uid);
		params.put("start", ""+start);
		params.put("offset", ""+offset);
		return doGet(ReviewService, params);		
		
	}
	
	/**
	 * Over POST the ids stay JSON numbers rather than strings, with the action set to "view".
	 */
	public JSONObject getReviewDataByPost(int fid,int uid, int start, int offset)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "view");
		param.put("fid", fid);
		param.put("uid", uid);
		param.put("start", start);
		param.put("offset", offset);
		return doPost(param, ReviewService);
	}
	
	/**
	 * Creates a food entry under a title and records the adding user's uid.
	 */
	public JSONObject postFoodData(String title,String name,String tags,String description,String lang, int uid)
			throws JSONException, IllegalStateException, IOException {
		JSONObject param = new JSONObject();
		param.put("action", "add");
		param.put("title", title);
		param.put("name", name);
		param.put("tags", tags);
		param.put("description", description);
		param.put("lang", lang);
		param.put("uid", uid);
		return doPost(param, FoodService);
	}
	

	/**
	 * The review is attached to food fid and user uid, and rate is passed through as given.
	 */
	public JSONObject postReview(int fid,int uid, String comments, int rate)
			throws JSONException, IllegalStateException, IOException {
		JSONObject param = new JSONObject();
		param.put("action", "add");
		param.put("fid", fid);
		param.put("uid", uid);
		param.put("comments", comments);
		param.put("rate", rate);
		return doPost(param, ReviewService);
	}

	/**
	 * The review is selected by rid; uid is sent along with the new comments and rate.
	 */
	public JSONObject updateReview(int rid, String comments, int rate,int uid)
			throws JSONException, IllegalStateException, IOException {
		JSONObject param = new JSONObject();
		param.put("action", "update");
		param.put("rid", rid);
		param.put("comments", comments);
		param.put("rate", rate);
		param.put("uid", uid);
		return doPost(param, ReviewService);
	}

	/**
	 * The like value is sent as given, with no range check on the client side.
	 */
	public JSONObject likeReview(int rid, int like)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "like");
		param.put("rid", rid);
		param.put("like", like);
				
		return doPost(param, ReviewService);
	}
	
	
	/**
	 * The password is placed in the JSON body exactly as passed in.
	 */
	public JSONObject signUp(String email,String name, String pwd)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "register");
		param.put("email", email);
		param.put("name", name);
		param.put("pwd", pwd);
		return doPost(param, UserService);
	}
	
	public JSONObject signIn(String email, String pwd)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "login");
		param.put("email", email);
		param.put("pwd", pwd);
		return doPost(param, UserService);
	}
	
	/**
	 * Both the old and the new password are sent in the same request.
	 */
	public JSONObject updateInfo(int uid,String name,String old_pwd,String new_pwd)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "update");
		param.put("uid", uid);
		param.put("name", name);
		param.put("old_pwd", old_pwd);
		param.put("new_pwd", new_pwd);
		return doPost(param, UserService);
	}
	
	/**
	 * Sends only the email, with the action set to "check".
	 */
	public JSONObject checkUser(String email)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "check");
		param.put("email", email);
		return doPost(param, UserService);
	}
	
	
	/**
	 * Only a URL string is recorded against the user and food; no image data is uploaded.
	 */
	public JSONObject addPhoto(String url,int uid,int fid)
			throws IllegalStateException, IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("action", "add");
		param.put("url", url);
		param.put("uid", uid);
		param.put("fid", fid);
		return doPost(param, PhotoService);
	}
}
