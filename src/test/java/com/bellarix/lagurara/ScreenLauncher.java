/*
 * Asks the package manager for every activity of this app that answers MAIN with category
 * LAUNCHER, then starts each through its full lifecycle with the intent a launcher would send.
 * After each start a shared Services instance delivers the service starts the screen made and runs
 * the main looper, so state set by the services shows up on screen. The window's decor view is
 * then drawn into a bitmap and written as a PNG, and the file's path is printed. Because one
 * Services object serves all screens, services created for one screen keep their state for the
 * next.
 */
package com.bellarix.lagurara;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The program's start under Robolectric, the stand-in for Android: launches every MAIN/LAUNCHER activity of the
 * manifest as the launcher would and writes a screenshot of each to target/screens/&lt;Activity&gt;.png.
 * Run it with the README's start command; it is no test and not part of {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLauncher {

	@Test
	@SuppressWarnings("unchecked")
	public void launchEveryScreen() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setPackage limits the query to activities of this app declared with a matching intent
		// filter.
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		File folder = new File("target/screens");
		// mkdirs fails silently when the folder already exists, so earlier screenshots are
		// overwritten.
		folder.mkdirs();
		Services services = new Services();
		for (ResolveInfo screen : screens) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
			Intent start = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// setup() runs create, start, postCreate, resume and makes the window visible, so the
			// views are measured and laid out before drawing.
			Activity activity = Robolectric.buildActivity(type, start).setup().get();
			// Delivers any services the activity started and idles the main looper before the
			// screenshot is taken.
			services.run();
			View root = activity.getWindow().getDecorView();
			// The size comes from the layout done in setup() under the @Config qualifiers; a width
			// or height of 0 would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File(folder, type.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(file.getAbsolutePath());
		}
	}
}
