package com.solrodex.sgp.util;

import app.log.Logger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Handle views in layout.<br>
 * <p>
 * Add and delete views dynamically. <br>
 * レイアウト内の要素を制御します。<br>
 * <p>
 * 動的に要素を追加、削除したりします。
 */
public class SgpLayoutUtil {
	private static final String	TAG	= SgpLayoutUtil.class.getSimpleName();
	/**
	 * Clean up an ImageButton, and its listeners. <br>
	 * <p>
	 * Make it clean for garbage collection.<br>
	 * ImageButton の後始末をして、各種のリスナも削除します。<br>
	 * 後始末とは、インスタンスが GC の対象となるようにするという意味です。<br>
	 * 
	 * @param button ImageButton
	 */
	public static void cleanImageButton(ImageButton button) {
		// A null button is ignored.
		if (button != null) {
			clearBackground(button);
			button.setOnClickListener(null);
		}
	}

	/**
	 * Clean up an ImageView, and its listeners. <br>
	 * <p>
	 * Make it clean for garbage collection.<br>
	 *
	 * ImageView の後始末をして、各種のリスナも削除します。<br>
	 * 後始末とは、インスタンスが、GC の対象となるようにするという意味です。<br>
	 * 
	 * @param imageView ImageView
	 */
	public static void cleanImageView(ImageView imageView) {
		if (imageView != null) {
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
			clearBackground(imageView);
			imageView.setOnClickListener(null);
		}
	}

	/**
	 * Clean up a RelativeLayout, and its listeners. <br>
	 * <p>
	 * Make it clean for garbage collection.<br>
	 * <p>
	 * RelativeLayout の後始末をして、各種のリスナも削除します。<br>
	 * 後始末とは、インスタンスが、GC の対象となるようにするという意味です。<br>
	 * 
	 * @param relativeLayout RelativeLayout
	 */
	public static void cleanRelativeLayout(RelativeLayout relativeLayout) {
		if (relativeLayout != null) {
			Logger.info(TAG, "cleanRelativeLayout relativeLayout");
			clearBackground(relativeLayout);
			relativeLayout.setOnClickListener(null);
		}
	}

	/**
	 * Clean up a TextView.<br>
	 * <p>
	 * Make it clean for garbage collection.<br>
	 * <p>
	 * TextView の後始末をします。<br>
	 * 後始末とは、インスタンスが GC の対象となるようにするという意味です。<br>
	 * 
	 * @param textView TextView
	 */
	public static void cleanTextView(TextView textView) {
		if (textView != null) {
			clearBackground(textView);
			textView.setText(null);
		}
	}

	/**
	 * Clean up all views' listeners and background drawable. <br>
	 * 
	 * @param view
	 */
	public static void cleanupView(View view) {
		// instanceof is false for null, so this block needs no null check. ImageButton is tested
		// first because it is a subclass of ImageView.
		if (view instanceof ImageButton) {

			ImageButton imgButton = (ImageButton) view;
			imgButton.setImageDrawable(null);

		} else if (view instanceof ImageView) {

			ImageView imgView = (ImageView) view;
			imgView.setImageDrawable(null);
		}
		if (view != null) {
			// AdapterView rejects setOnClickListener by throwing, so its item listener is cleared
			// instead.
			if (view instanceof AdapterView<?>) {
				((AdapterView<?>) view).setOnItemClickListener(null);
			} else {
				view.setOnClickListener(null);
			}
			view.setOnLongClickListener(null);

			// Recurses depth-first through every descendant. Backgrounds are left as they are.
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				int childCount = group.getChildCount();
				if (childCount > 0) {
					for (int i = 0; i < childCount; i++) {
						cleanupView(group.getChildAt(i));
					}
				}
			}
		}
	}

	/**
	 * Remove a view's background by version.<br>
	 * <p>
	 * Make it clean for garbage collection.<br>
	 * <p>
	 * OSのバージョンを考慮し、各種の Backgroundを null にします。<br>
	 * 後始末とは、インスタンスが、GC の対象となるようにするという意味です。<br>
	 * 
	 * @param view View
	 */
	public static void clearBackground(View view) {
		// isJellybeanAndOver always returns true, so only setBackground runs.
		if (SgpVersionUtil.isJellybeanAndOver()) {
			view.setBackground(null);
		} else {
			view.setBackgroundDrawable(null);
		}
	}
}
