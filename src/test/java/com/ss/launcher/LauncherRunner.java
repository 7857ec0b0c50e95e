package com.ss.launcher;

import android.graphics.Bitmap;

import com.ss.stubs.BookmarksProvider;
import com.ss.stubs.ContactsProvider;
import com.ss.weather.WeatherServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the launcher in Robolectric, its host here (a start, not a test): resolves the manifest's
 * HOME intent, builds that activity with the outside programs of stubs/ in place, prints the pages
 * and saves a picture of the window as target/launcher.png.
 * Run: mvn -q process-test-classes org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test -Dexec.mainClass=com.ss.launcher.LauncherRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRunner {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = new JUnitCore().run(Request.method(LauncherRunner.class, "start"));
		if (!r.wasSuccessful())
			System.out.println(r.getFailures());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		WeatherServer weather = WeatherServer.start();
		try {
			Stubs.installApp("com.example.clock", "com.example.clock.ClockActivity", "Clock");
			Stubs.iconPack();
			Stubs.notiApp();
			Stubs.hotword();
			Stubs.themePackage();
			ContactsProvider.addContact(Stubs.contacts().getContext().getContentResolver(), "Ann Lee", "555-0100", true);
			BookmarksProvider.addBookmark(Stubs.bookmarks().getContext().getContentResolver(), "Example", "https://example.org/");

			SsLauncherActivity a = Launch.home();
			for (int i = 0; i < SsLauncherActivity.getPageCount(); i++) {
				SsLauncherActivity.PageInfo info = SsLauncherActivity.getPageInfoAt(i);
				System.out.println((i == SsLauncherActivity.getCurrentIndex() ? "* " : "  ") + i + " " + info.label + " ("
						+ info.page.getClass().getSimpleName() + (info.hidden ? ", hidden" : "") + ")");
			}
			Bitmap b = Launch.draw();
			File out = new File("target/launcher.png");
			FileOutputStream os = new FileOutputStream(out);
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			System.out.println("window saved to " + out.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
		} finally {
			weather.stop();
		}
	}
}
