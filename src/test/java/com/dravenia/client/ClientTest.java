/*
 * Drives the console client against a local ApiServer that keeps users, foods, reviews and photos
 * in memory, so each test sets up data through Services and then feeds typed lines to a Client
 * step. startServer runs once per class and points the static Services URLs at the server's port,
 * so every test shares one server and its stored data. Each test therefore uses its own emails and
 * food titles. Without that, a repeated sign-up is refused as taken and a search by title finds
 * another test's foods.
 */
package com.dravenia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONObject;
import com.dravenia.classes.UserInfo;
import com.dravenia.stub.ApiServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {
	private static ApiServer api;
	/**
	 * run returns the printed text, so the step's own return value is passed back through this
	 * field, e.g. the Boolean that welcome gives.
	 */
	private static Object returned;
	/**
	 * JUnit builds a new test instance per test method, so each test gets its own Services, while
	 * the URLs it uses are the static ones set below.
	 */
	private final Services services = new Services();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take any free loopback port, which getPort then reports.
		api = new ApiServer(0);
		Services.MAIN_URL = "http://localhost:" + api.getPort() + "/";
		Services.HOST_NAME = "localhost:" + api.getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		api.stop();
	}

	// Runs one console step on the typed lines and returns what it printed.
	private static String run(Callable<?> step, String... lines) throws Exception {
		// Each argument becomes one typed line, and the final newline ends the last one, so a step
		// reading line by line sees every answer.
		Client.reader = new BufferedReader(new StringReader(String.join("\n", lines) + "\n"));
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Auto-flush is on and the charset matches the decoding below, so the returned text holds
		// every byte the step printed.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			returned = step.call();
		} finally {
			// Restored in finally, so a step that throws does not leave the real console swapped
			// out for later tests.
			System.setOut(console);
		}
		return out.toString("UTF-8");
	}

	private int signedUp(String email, String name) throws Exception {
		// Also stores the new uid in UserInfo, so console steps that post run as this user;
		// postSingleFood's check of food_creater relies on it.
		UserInfo.uid = services.signUp(email, name, "pw").getJSONObject("result").getInt("uid");
		return UserInfo.uid;
	}

	private JSONObject food(String title, String lang, int index) throws Exception {
		return services.getFoodDataByPost(title, lang).getJSONArray("result").getJSONObject(index);
	}

	private String xml(String fileName, String... lines) throws Exception {
		File file = new File(folder.getRoot(), fileName);
		// Writes one element per line. The _CN or _EN ending of fileName is what the file tests
		// vary to set the stored language.
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	@Test
	public void mainSignsInAndQuits() throws Exception {
		signedUp("main@x", "Mia");
		// Runs Client in a separate JVM, which cannot see the static URLs set above, so the
		// server's address goes in through the api.host system property. Stderr is merged into
		// stdout so a failure shows up in the assertion message.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dapi.host=localhost:" + api.getPort(),
				"com.dravenia.client.Client").redirectErrorStream(true).start();
		OutputStream stdin = process.getOutputStream();
		stdin.write("1\nmain@x\npw\nq\n".getBytes("UTF-8"));
		// Closing stdin gives the child end-of-input after "q".
		stdin.close();
		// Reads all output before waitFor, so the child can't stall on a full pipe while the test
		// waits for it to exit.
		String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// waitFor gives false after 60 seconds, which fails the test instead of hanging it.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, process.exitValue());
		assertTrue(out, out.contains("Welcome Mia") && out.contains("Bye Bye!"));
	}

	@Test
	public void signInFillsUserInfoOrPrintsTheServerLog() throws Exception {
		int uid = signedUp("in@x", "Ina");
		String out = run(Client::welcome, "1", "in@x", "pw");
		assertEquals(true, returned);
		assertTrue(out, out.contains("Welcome Ina"));
		assertEquals(uid, UserInfo.uid);
		assertEquals("in@x", UserInfo.email);

		// The wrong password makes the server answer "Wrong email or password", and the test
		// expects welcome to print that text and return false.
		out = run(Client::welcome, "1", "in@x", "wrong");
		assertEquals(false, returned);
		assertTrue(out, out.contains("Wrong email or password"));
	}

	@Test
	public void signUpAsksAgainForATakenEmail() throws Exception {
		// Choice 7 is neither sign-in nor sign-up, so welcome returns false without reading
		// further lines.
		assertTrue(run(Client::welcome, "7").contains("Invalid request!"));
		assertEquals(false, returned);

		signedUp("taken@x", "Tom");
		// The taken email is refused and the step asks again. It then reads up@x, password secret
		// and name Uma, and the test checks that it signs up and signs in as that user.
		String out = run(Client::welcome, "2", "taken@x", "up@x", "secret", "Uma");
		assertEquals(true, returned);
		assertTrue(out, out.contains("already been taken") && out.contains("Welcome Uma"));
		assertEquals("up@x", UserInfo.email);
		assertTrue(services.signIn("up@x", "secret").getBoolean("status"));
	}

	@Test
	public void getOrUpdateChangesThePickedFoods() throws Exception {
		int uid = signedUp("get@x", "Gus");
		services.postFoodData("Oxtail soup one", "Soup", "beef", "thick", "EN", uid);
		services.postFoodData("Oxtail soup two", "Broth", "clear", "thin", "EN", uid);
		// The lower-case title and "en" still match both foods, because the server compares
		// language and title without case. "0, x, 1" picks both foods and reports x. nocolon is
		// refused. On food one, name:Stew sets the name and "description:" empties it, then f
		// moves on. On food two, tags:+hot turns tags "clear" into "clear;hot".
		String out = run(() -> {
			Client.get_or_update();
			return null;
		}, "oxtail soup", "en", "0, x, 1", "nocolon", "name:Stew", "description:", "f", "tags:+hot", "description:+", "f");
		assertTrue(out, out.contains("2 food(s) found") && out.contains("Food # 1"));
		assertTrue(out, out.contains("Invalid request or unchangable key!") && out.contains("Invalid food # 'x'!"));
		assertEquals("Stew", food("Oxtail soup one", "EN", 0).getString("name"));
		assertEquals("", food("Oxtail soup one", "EN", 0).getString("description"));
		assertEquals("clear;hot", food("Oxtail soup two", "EN", 0).getString("tags"));
	}

	@Test
	public void postSingleFoodTakesTheTitleForABlankName() throws Exception {
		signedUp("post@x", "Pat");
		// The first entry leaves the name blank and expects the title Porridge in its place. The
		// later entry with an empty title draws the server's "Title could not be empty" refusal.
		String out = run(() -> {
			Client.post_single_food();
			return null;
		}, "en", "Porridge", "", "grain", "warm", "1", "EN", "", "", "", "", "0");
		assertTrue(out, out.contains("Failed: Title could not be empty"));
		JSONObject food = food("Porridge", "EN", 0);
		assertEquals("Porridge", food.getString("name"));
		assertEquals("Pat", food.getString("food_creater"));
	}

	@Test
	public void postFromFileStoresEachBlockInTheFilesLanguage() throws Exception {
		signedUp("file@x", "Fay");
		Callable<Object> postFromFile = () -> {
			Client.post_from_file();
			return null;
		};
		String foods = xml("foods_CN.xml", "<food>", "<title>Mapo tofu</title>", "<name>Tofu</name>",
				"<tags>spicy</tags>", "<desc>hot</desc>", "</food>", "<food>", "<title>Jiaozi</title>", "</food>");
		// The .txt path and the missing gone_EN.xml come before the valid CN file. The test
		// expects an invalid-form message, then Success, then q to end the step.
		String out = run(postFromFile, folder.getRoot() + "/foods.txt", folder.getRoot() + "/gone_EN.xml", foods, "q");
		assertTrue(out, out.contains("Invalid file form!") && out.contains("Success!"));
		assertEquals("Tofu", food("Mapo tofu", "CN", 0).getString("name"));
		// A block with only a title is still stored, under the file's CN language.
		assertEquals("Jiaozi", food("Jiaozi", "CN", 0).getString("title"));

		String empty = xml("empty_EN.xml", "<food>", "<title></title>", "</food>");
		assertTrue(run(postFromFile, empty).contains("Title could not be empty!"));
		String blank = xml("blank_EN.xml", "<food>", "<title>Pho</title>", "", "</food>");
		// A blank line inside a food block is expected to make the whole file an error.
		assertTrue(run(postFromFile, blank).contains("File has erro!"));
	}

	@Test
	public void updateFromFileWarnsOfAnUnknownTitleAndGoesOn() throws Exception {
		int uid = signedUp("update@x", "Ugo");
		services.postFoodData("Kimchi", "Kimchi", "sour", "old", "CN", uid);
		String file = xml("kimchi_CN.xml", "<food>", "<title>Nothing here</title>", "</food>", "<food>",
				"<title>Kimchi</title>", "<name>Napa</name>", "<tags>sour;red</tags>", "<desc>new</desc>", "</food>");
		String out = run(() -> {
			Client.update_from_file();
			return null;
		}, file, xml("blank_CN.xml", "<food>", "", "</food>"));
		assertTrue(out, out.contains("Warning: food 'Nothing here' does not exist!") && out.contains("Success!"));
		assertTrue(out, out.contains("File has erro!"));
		JSONObject food = food("Kimchi", "CN", 0);
		assertEquals("Napa", food.getString("name"));
		assertEquals("sour;red", food.getString("tags"));
	}

	@Test
	public void reviewsArePostedPagedUpdatedAndLiked() throws Exception {
		int uid = signedUp("review@x", "Rex");
		services.postFoodData("Rice cake", "Tteok", "", "", "EN", uid);
		JSONArray found = services.getFoodData("Rice cake", "EN").getJSONArray("result");
		assertEquals(1, found.length());
		int fid = found.getJSONObject(0).getInt("fid");

		int rid = services.postReview(fid, uid, "good", 4).getJSONObject("result").getInt("rid");
		services.postReview(fid, uid, "fine", 3);
		services.postReview(fid, uid, "soft", 5);
		assertEquals(3, services.getReviewDataByPost(fid, uid, 0, 10).getJSONArray("result").length());
		// With start 1 and offset 1 the server skips the first review of this food and keeps one:
		// "good" is skipped, "fine" is taken, and "soft" is over the limit.
		JSONArray page = services.getReviewData(fid, uid, 1, 1).getJSONArray("result");
		assertEquals(1, page.length());
		assertEquals("fine", page.getJSONObject(0).getString("comments"));

		assertTrue(services.updateReview(rid, "great", 5, uid).getBoolean("status"));
		// Only the review's writer may update it, so uid + 1 is refused.
		assertFalse(services.updateReview(rid, "bad", 1, uid + 1).getBoolean("status"));
		// Likes start at 0 and the like count is added to them, so 0 + 2 gives 2.
		assertEquals(2, services.likeReview(rid, 2).getJSONObject("result").getInt("likes"));
		JSONObject review = services.getReviewDataByPost(fid, uid, 0, 1).getJSONArray("result").getJSONObject(0);
		assertEquals("great", review.getString("comments"));
		assertEquals(2, review.getInt("likes"));
	}

	@Test
	public void userInfoAndPhotosAreRefusedOnBadInput() throws Exception {
		int uid = signedUp("info@x", "Ivy");
		assertFalse(services.updateInfo(uid, "Iva", "wrong", "new").getBoolean("status"));
		assertTrue(services.updateInfo(uid, "Iva", "pw", "new").getBoolean("status"));
		assertEquals("Iva", services.signIn("info@x", "new").getJSONObject("result").getString("name"));

		int fid = services.postFoodData("Bibimbap", "", "", "", "EN", uid).getJSONObject("result").getInt("fid");
		JSONObject photo = services.addPhoto("http://localhost/b.png", uid, fid).getJSONObject("result");
		assertEquals(fid, photo.getInt("fid"));
		// The server finds foods by position in its list, so fid 9999, beyond every stored food,
		// is refused.
		assertFalse(services.addPhoto("http://localhost/b.png", uid, 9999).getBoolean("status"));
	}
}
