package com.evdatra.coffee;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command's example (scripts/start.sh): Robolectric hosts MainActivity as a device
 * would, with a location near the sample stores and the location permission granted. It saves a
 * screenshot of the first screen as target/start-screen.png and prints the texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestCase {
	@Test
	public void start() throws Exception {
		placeDevice();
		MainActivity activity = startMain();
		final ListView list = activity.findViewById(android.R.id.list);
		waitFor("the news", () -> list.getAdapter() != null || activity.findViewById(android.R.id.empty).isShown());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("First screen (target/start-screen.png):");
		for (String text : texts(screen))
			System.out.println("  " + text);
	}
}
