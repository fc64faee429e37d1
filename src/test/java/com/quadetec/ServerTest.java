package com.quadetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.CallServer;

/**
 * Starts the stand-in call-tracking server on a free port, with the example data of stubs/calls.txt
 * (anna@shop.example, key K-4711, business 7 with the numbers 5550100 and 5550101).
 */
@RunWith(AppTestRunner.class)
public abstract class ServerTest {

	protected Application app;
	protected String host;
	private HttpsServer server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = CallServer.start(0, "stubs/calls.txt", System.getProperty("javax.net.ssl.trustStore"));
		host = "localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Saves what setup and the key leave behind for anna, with the server at url. */
	protected void register(String url) {
		prefs().edit().putString("URL", url).putString("Authkey", "K-4711")
				.putString("BID", "7").putString("EID", "3").commit();
	}

	/** Makes the server answer the call name with body, whatever is posted. */
	protected void serveAnswer(String name, String body) {
		server.createContext("/app/" + name + "/json", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	protected static File numbersFile() {
		return new File(Environment.getExternalStorageDirectory(), "vmc_file.txt");
	}

	protected static String listedNumbers() throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(numbersFile()))) {
			return in.readLine();
		}
	}

	/** A host that nothing answers on. */
	protected static String closedHost() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "localhost:" + socket.getLocalPort();
		}
	}

	/** Waits until the AsyncTasks started so far have run and their results reached the main thread. */
	protected static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		for (int waited = 0; !done.await(10, TimeUnit.MILLISECONDS); waited += 10) {
			assertTrue("background tasks still running", waited < 20000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
