/*
 * A console client that signs a user in or up and then runs a menu of food-data operations, all
 * driven by lines read from standard input. Every remote call goes through Services, and each
 * reply is judged by its boolean "status", with "log" as the message and "result" as the payload.
 * A successful sign in or sign up copies the user's fields into UserInfo's static fields, and
 * posting later sends UserInfo.uid as the creator. All methods read from the shared static reader,
 * so main must create it before anything else runs. The two file options parse a line-based XML
 * layout and send one request per food block.
 */
package com.dravenia.client;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.dravenia.classes.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

public class Client {
	
	/**
	 * Shared by every method for console input; it stays null until main assigns it, so calling
	 * any other method first throws NullPointerException on its first read.
	 */
	public static BufferedReader reader = null;
	
	public static void main(String[] args) {
		
		reader = new BufferedReader(new InputStreamReader(System.in));
		// welcome is retried until a sign in or sign up succeeds; service then loops until 'q' and
		// ends the JVM itself, so any exception from either, such as a JSONException from a reply
		// missing a key, lands in the catch below and ends main with the message.
		try {
			while(!welcome());
			service();
		} catch (Exception e) {
			System.out.println("Erro Occurs: " + e.getMessage());
		}
		
	}

	/**
	 * Shows the entry menu once and returns true only when the chosen sign in or sign up succeeds;
	 * any other input, such as '3', prints a notice and returns false so main's loop shows the
	 * menu again.
	 */
	public static boolean welcome() throws IOException, IllegalStateException, JSONException{
		System.out.println("Welcome to Edible Blue Cheese Console." +
							"\nPlease select: \n1- Sign In\n2- Sign Up");
		
		String request = reader.readLine();
		
		if(request.trim().equals("1")){
			return signIn();
		} else if(request.trim().equals("2")){
			return signUp();
		} else{
			System.out.println("Invalid request!");
			return false;
		}
		
	}
	
	/**
	 * Sends the typed email and password to Services.signIn; on status true the reply's result
	 * object fills every UserInfo field before true is returned, otherwise the reply's log is
	 * printed and false makes welcome run again.
	 */
	public static boolean signIn() throws IOException, IllegalStateException, JSONException{
		System.out.println("Email:");
		String email = reader.readLine();
		System.out.println("Password:");
		String pwd = reader.readLine();
		
		JSONObject reply = new Services().signIn(email, pwd);
		
		if(reply.getBoolean("status")){
			JSONObject user = reply.getJSONObject("result");
			UserInfo.uid=user.getInt("uid");
			UserInfo.email=user.getString("email");
			UserInfo.name=user.getString("name");
			// Date(long) reads the value as milliseconds since the epoch, so last_login_time in
			// the reply is taken as epoch milliseconds.
			UserInfo.last_login_time=new Date(user.getLong("last_login_time"));
			System.out.println("Welcome "+UserInfo.name+", Your last login time is "+UserInfo.last_login_time.toString());
			return true;
		}else{
			System.out.println(reply.getString("log"));
			return false;
		}
			
	}
	
	
	
	/**
	 * Asks for an email until checkUser reports it free, then collects password and name, calls
	 * Services.signUp and fills UserInfo from the reply the same way signIn does.
	 */
	public static boolean signUp() throws IOException, IllegalStateException, JSONException{
		
		System.out.println("Please input your email:");
		String email = reader.readLine();
		JSONObject reply = new Services().checkUser(email);
		// status false from checkUser is treated as a taken email, so this loop ends only once
		// some typed email comes back with status true.
		while(!reply.getBoolean("status")){
			System.out.println("This email has already been taken! Please chanege another one.");
			System.out.println("Please input your email:");
			email = reader.readLine();
			reply = new Services().checkUser(email);
		}
		
		System.out.println("Please set your password:");
		String pwd = reader.readLine();
		
		System.out.println("Please set your user name:");
		String name = reader.readLine();
		
		reply = new Services().signUp(email, name, pwd);
		
		if(reply.getBoolean("status")){
			JSONObject user = reply.getJSONObject("result");
			UserInfo.uid=user.getInt("uid");
			UserInfo.email=user.getString("email");
			UserInfo.name=user.getString("name");
			UserInfo.last_login_time=new Date(user.getLong("last_login_time"));
			System.out.println("Welcome "+UserInfo.name+", Your last login time is "+UserInfo.last_login_time.toString());
			return true;
		}else{
			System.out.println(reply.getString("log"));
			return false;
		}
		
	}
	
	/**
	 * Each menu choice is compared after trimming, so ' 2 ' selects option 2, while 'q' or 'Q'
	 * leaves the loop; every option method returns here and the menu is printed again before the
	 * next read.
	 */
	public static void service() throws IOException, IllegalStateException, JSONException{
			
		String request = null;
		System.out.println("Please select service:" +
				"\n1- Get or update food data by name" +
				"\n2- Post a single food data" +
				"\n3- Post food data from file" +
				"\n4- Update food data from file" +
				"\nq- Quit");
		
		request = reader.readLine();
		while( !request.trim().equalsIgnoreCase("q")){
			
			if(request.trim().equals("1")){
				
				get_or_update();
				
			}else if(request.trim().equals("2")){	
				
				post_single_food();
				
			}else if(request.trim().equals("3")){
				
				post_from_file();
				
			}else if(request.trim().equals("4")){
				
				update_from_file();
				
			}else{
				
				System.out.println("Invalid Request!");
				
			}
			System.out.println("Please select service:" +
					"\n1- Get or update food data by name" +
					"\n2- Post a single food data" +
					"\n3- Post food data from file" +
					"\n4- Update food data from file" +
					"\nq- Quit");
			request = reader.readLine();
			
		}
		System.out.println("Bye Bye!");
		// Ends the whole JVM, so control never returns to main after quitting.
		System.exit(0);
	
	}
	//option 1
	public static void get_or_update() throws IOException, IllegalStateException, JSONException{
		// Looks up foods by title and language, prints them numbered from 0, then lets the user
		// pick some by number and edit the name, tags and description of each, sending one update
		// per edited food.
		JSONObject reply = null;
		
		System.out.println("Please input food title:");
		String title = reader.readLine();
		System.out.println("Please input language: (CN- Chinese, EN- English)");
		// Input is upper-cased, so 'cn' is accepted and sent as 'CN'.
		String lang = reader.readLine().toUpperCase();
		while(!lang.equalsIgnoreCase("CN") && !lang.equalsIgnoreCase("EN")){
			System.out.println("We don't support '"+ lang +"' right now! Please re-enter language!");
			lang = reader.readLine().toUpperCase();
		}
		
		reply = new Services().getFoodDataByPost(title, lang);
		
		if(reply.getBoolean("status")){
			
			System.out.println(reply.getString("log"));
			JSONArray foods =  reply.getJSONArray("result");
			// i is the food # the user types later, and it indexes the same foods array that is
			// read again below.
			for(int i=0;i<foods.length();i++){
				JSONObject food = foods.getJSONObject(i);
				System.out.println("Food # "+i +": ============="+
						"================================================================");
				System.out.println("title:"+ "\t" +food.getString("title"));
				System.out.println("name:"+ "\t" +food.getString("name"));
				System.out.println("tags:"+ "\t" +food.getString("tags"));
				System.out.println("description:"+ "\t"+food.getString("description"));
				System.out.println("creater:"+ "\t"+food.getString("food_creater"));
				System.out.println("language:"+ "\t"+food.getString("lang"));
				System.out.println("last_edit_time:"+ "\t"+new Date(food.getLong("last_edit_time")).toString());
				System.out.println("==============================================================================================");
			}
			
			System.out.println("Please input food # to update food (if you want to update multiple food, split food # by ',') or -1 to exit");
			
			String request = reader.readLine();
			if(request.trim().equals("-1"))
				return;
			
			// "0,2" or "0, 2" picks foods 0 and 2; a part that is no food # is skipped.
			String[] indexs = request.trim().split(",");
			
			for(int index = 0;index<indexs.length;index++){
				
				JSONObject food;
				try {
					// A part that is not an integer throws NumberFormatException and a number
					// outside the array throws JSONException; both print a notice and skip to the
					// next part.
					food = foods.getJSONObject(Integer.parseInt(indexs[index].trim()));
				} catch (NumberFormatException | JSONException e) {
					System.out.println("Invalid food # '"+indexs[index].trim()+"'!");
					continue;
				}
				// index is the position in the typed list, not the food #, so typing '3' labels
				// food 3 as '#0'.
				System.out.println("#"+index+" food: ");
				System.out.println("==============================================================================================");
				System.out.println("title:"+ "\t" +food.getString("title"));
				System.out.println("name:"+ "\t" +food.getString("name"));
				System.out.println("tags:"+ "\t" +food.getString("tags"));
				System.out.println("description:"+ "\t"+food.getString("description"));
				System.out.println("==============================================================================================");
				
				System.out.println("You can update this food by typing multiple lines, for each line, start with the key you want to update and follow with ':' and the value." +
						"\nTo finish update, type 'f'." +
						"\nIf you want to append new info after the original, you can add '+' at the begining of value." +
						"\nfor example:" +
						"\nname:new_name" +
						"\ntags:new_tag1;new_tag2 (split tags by ';')" +
						"\ndescription:+new_description" +
						"\nf");
				
				String line = reader.readLine();
				// Seeded with the food's current values, so keys the user never edits are sent
				// back unchanged in the update.
				HashMap<String, String> key_value = new HashMap<String, String>();
				key_value.put("name", food.getString("name"));
				key_value.put("tags", food.getString("tags"));
				key_value.put("description", food.getString("description"));
				boolean isUpdated = false;
				// Only a line exactly equal to 'f' ends editing; the key is everything before the
				// first ':', so 'description:a:b' sets description to 'a:b', and keys are
				// case-sensitive.
				while(!line.equals("f")){
					int spliter = line.indexOf(":");
					String key = spliter < 0 ? null : line.substring(0, spliter);
					
					if(key == null || (!key.equals("name") && !key.equals("tags") && !key.equals("description") ) ){
						System.out.println("Invalid request or unchangable key! Please enter again!");
					}else {
						String value = line.substring(spliter+1, line.length());
						// a leading '+' appends to the current value instead of replacing it
						if(value.startsWith("+")){
							// Tags get ';' before appended text: "a" plus "+b" or "+;b" gives "a;b".
							// Description "x" plus "+y" gives "x y", and "+ y" adds no second
							// space.
							if(key.equals("tags") && !value.startsWith(";", 1))
								key_value.put(key, key_value.get(key)+";"+value.substring(1, value.length()));
							else if (!key.equals("tags") && !value.startsWith(" ", 1))
								key_value.put(key, key_value.get(key)+" "+value.substring(1, value.length()));
							else
								key_value.put(key, key_value.get(key)+value.substring(1, value.length()));
						}else{
							key_value.put(key, value);
						}
						// Marks that at least one valid line was read; when none was, no update
						// request is sent for this food.
						isUpdated = true;
					}
					line = reader.readLine();
				}
				
				if(isUpdated){
					System.out.println("Updating...");
					// The food is identified by its fid and keeps its original language; all three
					// editable fields are sent, edited or not.
					reply = new Services().updateFoodData(food.getInt("fid"), key_value.get("name"), key_value.get("tags"), key_value.get("description"), food.getString("lang"));
					if(reply.getBoolean("status")){
						System.out.println("Success!");
					}else{
						System.out.println("Failure: "+reply.getString("log"));
						System.out.println("1- retry"+"\nAny other- go to update next");
						String s = reader.readLine();
						// Stepping index back makes the loop's increment land on the same part
						// again, so the same food is shown and edited afresh from its stored
						// values.
						if(s.equals("1"))
							index--;
					}
				}
			}
		}else{
			System.out.println("Failure: "+reply.getString("log"));
		}
		
	}
	//option 2
	public static void post_single_food() throws IOException, IllegalStateException, JSONException{
		// Posts one food per pass of the loop below, asking for language, title, name, tags and
		// description each time; only entering '0' after a result returns to the menu.
		JSONObject reply = null;
		
		while(true){
			System.out.println("Please select a language code in which you want to post the food info. We now support:" +
					"\n'EN'- English\n'CN'- Chinese.");
			String lang = reader.readLine().toUpperCase();
			while(!lang.equalsIgnoreCase("EN") && !lang.equalsIgnoreCase("CN")){
				System.out.println("We don't support '"+ lang +"'. Please re-enter the language code:");
				lang = reader.readLine().toUpperCase();
			}
			System.out.println("To post a new food, please enter the food title: (Required)");
			String title = reader.readLine();
			System.out.println("please enter the food name. If you leave it blank, the default name will be same as title.");
			String name = reader.readLine();
			// An empty or whitespace-only name falls back to the title, e.g. title 'Apple Pie'
			// with name '  ' posts name 'Apple Pie'.
			if(name.trim().equals("") || name == null){
				name = title;
			}
			System.out.println("Please enter the tags (split by ';')");
			String tags = reader.readLine();
			System.out.println("Please enter the description");
			String description = reader.readLine();
			
			System.out.println("Posting...");
			// UserInfo.uid, set during sign in or sign up, is sent as the food's creator.
			reply = new Services().postFoodData(title, name, tags, description, lang, UserInfo.uid);
			if(reply.getBoolean("status")){
				System.out.println("Success!"+ "\n0- Quit"+"\nAny other- Continue to post more food");
				String s = reader.readLine();
				if(s.equals("0"))
					return;
			}
			else {
				System.out.println("Failed: "+reply.getString("log")+"\n"+"0- Quit"+"\n"+"Any other- Continue to post more food");
				String s = reader.readLine();
				if(s.equals("0"))
					return;
			}
		}
		
	}
	//option 3
	public static void post_from_file() throws IOException, IllegalStateException, JSONException{
		// Reads a path per loop pass and posts every food block in that file; 'q' returns to the
		// menu, and the first failed post or malformed line ends the method at once.
		BufferedReader fr = null;
		JSONObject reply = null;
		System.out.println("Please type the full path of the xml file! or 'q' to quit" +
				"\nPlease indicate the language version you want to add at the end of file name. ('xxxx_EN.xml')" +
				"\n'EN' will be the default language if you don't metion right or clearly." +
				"\nWe now support:" +
				"\n'EN'- English\n'CN'- Chinese");
		String filePath = reader.readLine();
		while( !filePath.trim().equalsIgnoreCase("q")){
			System.out.println("Posting...");
			// The text after the last '.' must be exactly 'xml', case-sensitive, and the path must
			// name an existing regular file; 'foods.XML' is rejected.
			if( filePath.substring(filePath.lastIndexOf('.')+1, filePath.length()).equals("xml") && new File(filePath).isFile() ){
				// language code is taken from the file name suffix, e.g. xxxx_EN.xml
				String lang = filePath.substring(filePath.lastIndexOf('_')+1,filePath.lastIndexOf('.')).toUpperCase();
				// '/d/foods_CN.xml' yields 'CN'; with no '_' the whole text before the dot is
				// taken, and that or any code other than EN or CN falls back to 'EN'.
				if(lang == null || (!lang.equalsIgnoreCase("EN")  && !lang.equalsIgnoreCase("CN")))
					lang = "EN";
				File file = new File(filePath);
				fr = new BufferedReader(new FileReader(file));
				String line = "";
				String title = "", name = "", tags = "", description = "";
				boolean inFood = false;
				// Each <food> and </food> marker must be a whole line, matched case-insensitively;
				// lines outside a food block, such as an XML declaration or root element, are
				// skipped.
				while(( line = fr.readLine() ) != null){
					if(line.equalsIgnoreCase("<food>")){
						inFood = true;
						continue;
					}
					if(line.equalsIgnoreCase("</food>") && inFood){
						// A post goes out at each closing marker, so foods earlier in the file
						// stay posted when a later one fails.
						reply = new Services().postFoodData(title, name, tags, description, lang, UserInfo.uid);
						if(!reply.getBoolean("status")){
							System.out.println("Failed@"+title+": "+reply.getString("log"));
							fr.close();
							return;
						}
						// Fields are cleared so a food missing an element does not inherit the
						// previous food's value.
						inFood = false;
						title = "";
					    name = "";
						tags = "";
						description = "";
					}else if(inFood){
						// For '<title>Apple Pie</title>', tag_begin is '<title>', tag_end is
						// '</title>' and the value is 'Apple Pie'; leading spaces or a field
						// spread over several lines fail both checks and abort with 'File has
						// erro!'.
						String tag_begin = line.substring(0, line.indexOf('>')+1);
						String tag_end = line.substring(Math.max(line.lastIndexOf("</"), 0) );
						if(tag_begin.equalsIgnoreCase("<title>") && tag_end.equalsIgnoreCase("</title>")){
							title = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
							if (title == null || title.trim().equals("") ){
								System.out.println("Title could not be empty!");
								fr.close();
								return;
							}
						}else if(tag_begin.equalsIgnoreCase("<name>") && tag_end.equalsIgnoreCase("</name>")){
							// The fallback uses the title read so far, so it gives the title only
							// when a blank <name> line comes after <title>; a food with no <name>
							// line is posted with an empty name.
							name = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
							if (name == null || name.trim().equals(""))
								name = title;
						}else if(tag_begin.equalsIgnoreCase("<tags>") && tag_end.equalsIgnoreCase("</tags>")){
							tags = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
						}else if(tag_begin.equalsIgnoreCase("<desc>") && tag_end.equalsIgnoreCase("</desc>")){
							description = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
						}else{
							System.out.println("File has erro!");
							fr.close();
							return;
						}
					}
				}	
				fr.close();
				// Reached only when every food block in the file was posted.
				System.out.println("Success!");
			}
			else
				System.out.println("Invalid file form!");
			System.out.println("Please type the full path of the xml file! or 'q' to quit" +
					"\nPlease indicate the language version you want to add at the end of file name. ('xxxx_EN.xml')" +
					"\n'EN' will be the default language if you don't metion right or clearly." +
					"\nWe now support:" +
					"\n'EN'- English\n'CN'- Chinese");
			filePath = reader.readLine();
		}
		if(fr != null)
			fr.close();
	}

	//option 4
	public static void update_from_file()throws IOException, IllegalStateException, JSONException{
			// Uses the same path loop, language rule and line parser as post_from_file, but passes
			// each food block with its title and language to updateFoodDataByTitle, and sends no
			// user id.
			BufferedReader fr = null;
			JSONObject reply = null;
			System.out.println("Please type the full path of the xml file! or 'q' to quit" +
					"\nPlease indicate the language version you want to add at the end of file name. ('xxxx_EN.xml')" +
					"\n'EN' will be the default language if you don't metion right or clearly." +
					"\nWe now support:" +
					"\n'EN'- English\n'CN'- Chinese");
			String filePath = reader.readLine();
			
			while( !filePath.trim().equalsIgnoreCase("q") ){
				System.out.println("Updating...");
				if( filePath.substring(filePath.lastIndexOf('.')+1, filePath.length()).equals("xml") && new File(filePath).isFile() ){
					// language code is taken from the file name suffix, e.g. xxxx_EN.xml
					String lang = filePath.substring(filePath.lastIndexOf('_')+1,filePath.lastIndexOf('.')).toUpperCase();
					if(lang == null || (!lang.equalsIgnoreCase("EN")  && !lang.equalsIgnoreCase("CN")))
						lang = "EN";
					File file = new File(filePath);
					fr = new BufferedReader(new FileReader(file));
					String line = "";
					String title = "", name = "", tags = "", description = "";
					boolean inFood = false;
					while(( line = fr.readLine() ) != null){
						if(line.equalsIgnoreCase("<food>")){
							inFood = true;
							continue;
						}
						if(line.equalsIgnoreCase("</food>") && inFood){
							reply = new Services().updateFoodDataByTitle(title, name, tags, description, lang);
							// A reply with status false and log 'WARNING' only prints its result
							// and moves on to the next food; any other false status stops the
							// method.
							if(!reply.getBoolean("status") && reply.getString("log").equals("WARNING"))
								System.out.println("Warning: " + reply.getString("result"));
							else if(!reply.getBoolean("status") && !reply.getString("log").equals("WARNING")){
								System.out.println("Failed@"+title+": "+reply.getString("log"));
								fr.close();
								return;
							}
							inFood = false;
							title = "";
						    name = "";
							tags = "";
							description = "";
						}else if(inFood){
							String tag_begin = line.substring(0, line.indexOf('>')+1);
							String tag_end = line.substring(Math.max(line.lastIndexOf("</"), 0) );
							if(tag_begin.equalsIgnoreCase("<title>") && tag_end.equalsIgnoreCase("</title>")){
								title = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
								if (title == null || title.trim().equals("")){
									System.out.println("Title could not be empty!");
									fr.close();
									return;
								}
							}else if(tag_begin.equalsIgnoreCase("<name>") && tag_end.equalsIgnoreCase("</name>")){
								name = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
								if (name == null || name.trim().equals(""))
									name = title;
							}else if(tag_begin.equalsIgnoreCase("<tags>") && tag_end.equalsIgnoreCase("</tags>")){
								tags = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
							}else if(tag_begin.equalsIgnoreCase("<desc>") && tag_end.equalsIgnoreCase("</desc>")){
								description = line.substring(line.indexOf('>')+1,line.lastIndexOf("</"));
							}else{
								System.out.println("File has erro!");
								fr.close();
								return;
							}
						}
					}	
					fr.close();
					System.out.println("Success!");
				}
				else
					System.out.println("Invalid file form!");
				System.out.println("Please type the full path of the xml file! or 'q' to quit" +
						"\nPlease indicate the language version you want to add at the end of file name. ('xxxx_EN.xml')" +
						"\n'EN' will be the default language if you don't metion right or clearly." +
						"\nWe now support:" +
						"\n'EN'- English\n'CN'- Chinese");
				filePath = reader.readLine();
			}
			if(fr != null)
				fr.close();
	}

}
