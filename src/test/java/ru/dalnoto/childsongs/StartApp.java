package ru.dalnoto.childsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app, waits for the song list, saves a picture of the window to
 * target/start.png and prints the rows shown. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		RingsList rl = Host.launch();
		Host.waitFor(() -> rl.getListView().getChildCount() > 0);
		View window = rl.getWindow().getDecorView();
		// The window has a size only after layout, which the idling in waitFor allows.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The target folder must already exist; FileOutputStream does not create it.
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < rl.getListView().getChildCount(); i++) {
			View row = rl.getListView().getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.txtTitle)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.txtDuration)).getText() + " s | "
					+ ((TextView) row.findViewById(R.id.txtSize)).getText() + " KB");
		}
		System.out.println("Picture: target/start.png");
	}
}
