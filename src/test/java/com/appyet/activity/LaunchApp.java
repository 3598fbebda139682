/*
 * Runs the app in Robolectric for a person to look at. It starts the stub server, launches
 * MainActivity and waits for the first sync, then prints every visible text depth first and saves
 * a PNG of the window. Nothing about the screen's content is asserted; only the PNG encoding must
 * succeed.
 */
package com.appyet.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start for a person: starts the stub server, launches MainActivity, lets the first
 * sync finish, prints the texts on screen and writes a PNG of the window.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Test
	public void start() throws Exception {
		stubs.StubServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitForSync(activity);
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// The bitmap takes the size of the decor view as laid out by setup. Native graphics mode
		// is what makes draw put real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The screenshot system property overrides the path. A relative path resolves against the
		// working directory, and mkdirs creates its folders if they are missing.
		File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
		}
		System.out.println("Screenshot " + decor.getWidth() + "x" + decor.getHeight() + " -> " + out);
	}

	private static void printTexts(View view) {
		// An INVISIBLE or GONE view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with empty text prints nothing and is not searched further. Children are
		// visited in their index order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
