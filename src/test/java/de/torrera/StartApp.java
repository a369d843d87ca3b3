package de.torrera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stub server and the app from its launcher to the kiosk, printing what the user sees on
 * each screen and drawing it to target/start-N-name.png. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppTest {
	private int mScreens;

	@Test
	public void start() {
		System.out.println("Stand-in platform server at " + server.getRoot() + " (the app's stack traces on stderr are left out)");
		PrintStream err = System.err;
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		try {
			startApp();
		} finally {
			System.setErr(err);
		}
	}

	@Override
	protected void shown(String name) {
		String file = "target/start-" + ++mScreens + "-" + name + ".png";
		System.out.println("\n---- screen " + mScreens + ": " + name + " (" + file + ")\n" + screen());
		View back = windows().get(0).getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, back.getWidth()), Math.max(1, back.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		int[] at = new int[2];
		for (View w : windows()) if (w.isShown()) {
			w.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			w.draw(canvas);
			canvas.restore();
		}
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
