/*
 * Walks the app from a launcher start through every activity it opens, either as a JUnit test or
 * from main. Each pass settles the looper, records the current screen, ends a waiting movie by
 * hand, and opens the next intent; the walk stops when no activity is started. Screens go to
 * standard out and to numbered PNG files.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpSplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches SgpSplashActivity as the launcher does, follows each activity the app opens
 * until it waits for the user, and prints each screen's texts and buttons, with a PNG of it under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SgpStart {

	/**
	 * Runs the class through JUnitCore so the Robolectric runner sets up Android; prints each
	 * failure's trace and exits 0 only when every test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(SgpStart.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Host.prepare();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(SgpSplashActivity.class, intent).setup().get();
		// screen starts at 1 and numbers the PNG files, for example 01-SgpSplashActivity.png.
		for (int screen = 1; activity != null; screen++) {
			Intent next = Host.settle();
			// The screen is recorded after settling, so it shows the state once the app has gone
			// quiet or started its next activity.
			show(activity, screen);
			VideoView movie = findMovie(activity.getWindow().getDecorView());
			// The movie is ended only when nothing else was started, so a screen that moves on by
			// itself is not forced.
			if (next == null && movie != null) {
				// Robolectric plays no video: the device's part is to report the movie's end.
				System.out.println("  (the movie plays to its end)");
				shadowOf(movie).getOnCompletionListener().onCompletion(null);
				next = Host.settle();
			}
			activity = next == null ? null : Host.open(next);
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root);
		// The latest dialog may be left from an earlier screen, which is why it must still be
		// showing to be printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView());
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
		// Both sizes are at least 1 because createBitmap rejects zero, which a view that was never
		// laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + png.getPath());
	}

	/**
	 * Depth-first search returning the first VideoView; for a view that is not a group the loop
	 * condition fails at once and null comes back.
	 */
	private static VideoView findMovie(View view) {
		if (view instanceof VideoView) {
			return (VideoView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			VideoView movie = findMovie(((ViewGroup) view).getChildAt(i));
			if (movie != null) {
				return movie;
			}
		}
		return null;
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with text prints it, labelled button for a Button; a clickable ImageView
		// prints its resource entry name, or image when it has no id; a group recurses. An empty
		// TextView prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("    " + (view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.hasOnClickListeners()) {
			System.out.println("    button: " + (view.getId() == View.NO_ID ? "image" : view.getResources().getResourceEntryName(view.getId())));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
