/*
 * Stand-in for the outside library android-remote-stacktrace (com.nullwire.trace),
 * which no package registry serves: a small working replacement with the one member
 * that Y-Dash calls. Uncaught exceptions are written to "<time>.stacktrace" files in
 * the app's files folder; at register the traces saved earlier are posted to the url
 * in the background (form fields package_name, package_version, stacktrace) and each
 * one that the server accepted is deleted.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

public class ExceptionHandler {

	public static boolean register(Context context, final String url) {
		final File folder = context.getFilesDir();
		String version = "unknown";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		final String packageName = context.getPackageName(), packageVersion = version;

		File[] traces = folder.listFiles((dir, name) -> name.endsWith(".stacktrace"));
		if (traces != null && traces.length > 0) {
			new Thread(() -> {
				for (File trace : traces)
					if (submit(url, packageName, packageVersion, trace))
						trace.delete();
			}).start();
		}

		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (!(previous instanceof TraceRecorder))
			Thread.setDefaultUncaughtExceptionHandler(new TraceRecorder(folder, previous));
		return traces != null && traces.length > 0;
	}

	// posts one saved trace, true when the server took it
	static boolean submit(String url, String packageName, String packageVersion, File trace) {
		try {
			String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
					+ "&package_version=" + URLEncoder.encode(packageVersion, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(new String(Files.readAllBytes(trace.toPath()), "UTF-8"), "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			int code = connection.getResponseCode();
			connection.disconnect();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			return false;
		}
	}

	static class TraceRecorder implements Thread.UncaughtExceptionHandler {
		final File folder;
		final Thread.UncaughtExceptionHandler previous;

		TraceRecorder(File folder, Thread.UncaughtExceptionHandler previous) {
			this.folder = folder;
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable error) {
			try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, System.currentTimeMillis() + ".stacktrace")))) {
				error.printStackTrace(writer);
			} catch (Exception e) {
			}
			if (previous != null)
				previous.uncaughtException(thread, error);
		}
	}
}
