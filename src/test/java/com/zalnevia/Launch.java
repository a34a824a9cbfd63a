/*
 * Boots one launcher activity off-device and reports what it shows. launch starts the
 * PublisherServer first and applies the optional qualifiers before the activity is built, so its
 * resources resolve for them. It then picks the activity, lets the main looper run, and hands the
 * decor view to writeScreenshot and printTexts.
 */
package com.zalnevia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: does the host's part. Starts the publisher server stand-in, starts a launcher
 * activity that the manifest declares (the first, or the one -Dactivity names), runs the main
 * looper until the start-up work is done, writes target/launch.png and prints the texts on screen.
 * Run as: mvn test -Dtest=Launch [-Dactivity=<launcher class>] [-Dqualifiers=sw600dp-land]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		AppHost.startServer();
		String qualifiers = System.getProperty("qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		String name = System.getProperty("activity", "");
		// A value beginning with "$" is treated like an empty one, so the first launcher in the
		// manifest is used.
		if (name.isEmpty() || name.startsWith("$")) {
			name = firstLauncher();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		// Looper time defaults to 8000 ms and can be changed with -Dsettle.
		AppHost.settle(Long.getLong("settle", 8000));
		View root = activity.getWindow().getDecorView();
		writeScreenshot(root, new File("target/launch.png"));
		System.out.println("Started " + name + "; screen texts:");
		printTexts(root);
	}

	private static String firstLauncher() throws Exception {
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		// The name attribute must come first in the activity tag, and the intent filter must start
		// with the MAIN action. The LAUNCHER category is not checked. With no match, group throws
		// IllegalStateException.
		Matcher m = Pattern.compile("<activity android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
		m.find();
		return m.group(1);
	}

	static void writeScreenshot(View root, File file) throws Exception {
		// The root must already be laid out with a non-zero size, since createBitmap rejects a
		// zero width or height. NATIVE graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static void printTexts(View view) {
		// A hidden view skips its whole subtree. Output is depth-first in child order, one
		// indented line per non-empty text, with line breaks turned into spaces.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
