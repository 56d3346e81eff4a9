/*
 * Robolectric run that builds the launcher activity through setup, then prints its visible texts
 * and saves a PNG of its window. print walks the view tree depth-first, and the bitmap is drawn
 * from the decor view after setup, so it shows the laid-out screen.
 */
package com.solravik.newpms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravik.newpms.ui.NewIndexActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the server replacement, opens the launcher screen,
 * prints its texts and writes target/screen-NewIndexActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before setup, which runs the activity's create, start and resume.
		TestSupport.server();
		NewIndexActivity activity = Robolectric.buildActivity(NewIndexActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		print(root);
		// Sized from the decor view's laid-out width and height; the target folder must already
		// exist for the file to be written.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screen-NewIndexActivity.png");
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private static void print(View view) {
		// Only shown, non-empty TextViews are printed; Button and EditText are TextView
		// subclasses, so they count too.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
