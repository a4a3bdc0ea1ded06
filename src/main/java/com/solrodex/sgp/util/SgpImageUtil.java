package com.solrodex.sgp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.WindowManager;

public class SgpImageUtil {

	public SgpImageUtil() {
	}

	// Bitmapに文字列を描画する.
	public static Bitmap drawTextOnBitmap(Bitmap raw, String text, int position) {
		return drawTextOnBitmap(raw, text, position, 0);
	}

	/**
	 * Draws text onto a mutable ARGB_8888 copy, so raw itself is never changed. Any exception,
	 * including one from a null raw or text, is caught and null is returned.
	 */
	public static Bitmap drawTextOnBitmap(Bitmap raw, String text, int position, int maxSize) {
		Bitmap bitmap = null;
		try {
			bitmap = raw.copy(Bitmap.Config.ARGB_8888, true);
			// The text keeps a 6 px margin on each side, so it may span the width minus 12. For
			// example, a 200 px wide bitmap leaves 188 px.
			float maxTextWidth = (float) (bitmap.getWidth() - 12);
			Canvas canvas = new Canvas(bitmap);

			int px = 6;
			int py = 6;

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			int maxFontSize = maxSize == 0 ? 32 : maxSize;
			int maxSuitableFontSize = maxFontSize;
			// 次のサイズで幅を超える場合は現在のサイズを採用する
			for (int i = 8; i <= maxFontSize; i++) {
				paint.setTextSize(i + 1);

				if (paint.measureText(text) > maxTextWidth) {
					maxSuitableFontSize = i;
					break;
				}
			}
			paint.setTextSize(maxSuitableFontSize);

			if (position == Gravity.TOP) {
				// FontMetrics.top is negative, so subtracting it places the tallest glyphs 6 px
				// below the top edge. For example, top = -30.2 gives py = 6 + 30 = 36.
				py = py - (int) Math.ceil(paint.getFontMetrics().top);
			} else {
				// Any position other than Gravity.TOP means bottom. The baseline is raised by the
				// descent, so descenders end about 6 px above the bottom edge.
				py = bitmap.getHeight() - py - (int) Math.ceil(paint.getFontMetrics().bottom);
			}

			// The first pass draws a half-transparent black 4 px outline and the second draws a
			// half-transparent white fill. The fill must come second so that it covers the inner
			// half of the stroke.
			for (int i = 0; i < 2; i++) {
				if (i == 0) {
					paint.setStrokeWidth(4);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.argb(128, 0, 0, 0));
				} else {
					paint.setStrokeWidth(0);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.argb(128, 255, 255, 255));
				}
				canvas.drawText(text, px, py, paint);
			}
		} catch (Exception e) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * デバイスの画面の高さを取得するためのメソッドです。
	 * It is a method to get the height of the device screen.
	 *
	 * @param context Context of Android
	 * @return int デバイスの画面の高さ
	 */
	public static int getDispHeight(Context context) {
		return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	/**
	 * デバイスの画面の横幅を取得するためのメソッドです。
	 * It is a method to get the width of the device screen.
	 *
	 * @param context Context of Android
	 * @return int デバイスの画面の横幅
	 */
	public static int getDispWidth(Context context) {
		return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	/**
	 * デバイスの画面サイズのサイズを取得するためのメソッドです。
	 * (例)デバイス横幅が240pt、設計幅が480で、設計画像14pのサイズがほしいときは
	 * getSize(context, 480, 14) と指定すれば7が返ります。 <br>
	 * （例えば、デザイン幅 ＝ 480<br>
	 * サイズ ＝ 400の場合、 (400/480) x 端末の画面の横幅 + 0.5） <br>
	 * <br>
	 * It is a method to get the size of the display screen of the device. <br>
	 * (Eg device width is 240pt, design width is 480, if you want
	 * the size of the design image 14p, if specified, getSize (context, 480, 14)
	 * will return 7.)  <br>
	 * (E.g. design width = 480, image size = 400, (400/480) x horizontal size of device screen + 0.5)  <br>
	 *
	 * @param context Context of Android
	 * @param designWidth 設計幅 design width
	 * @param size サイズ size
	 * @return int デバイスの画面サイズ device screen size
	 * Android 設計幅とサイズから計算されるデバイス画面サイズ device screen size which is calculated from design width and size
	 */
	public static int getSize(Context context, int designWidth, int size) {
		// Adding 0.5 rounds to the nearest int before truncation. For example, 14 * 240 / 480 =
		// 7.0 gives 7, and 15 * 240 / 480 = 7.5 gives 8.
		return (int) ((1.0f * size) * getDispWidth(context) / designWidth + 0.5);
	}

	/**
	 * 文字サイズを取得するためのメソッドです。
	 * 設計された文字サイズを指定します。 <br>
	 * （例えば、デザイン幅 ＝ 480<br>
	 * サイズ ＝ 400の場合、 (1.0 ÷ 480) x 端末の画面の横幅 x 文字サイズ） <br>
	 * It is a method to get a character size.
	 * Specifies the size of character for which it was designed. <br>
	 * (E.g. design width = 480, image size = 400, (1.0 ÷ 480) x horizontal size of device screen x character size)  <br>
	 *
	 * @param context Context of Android
	 * @param designWidth 設計幅 design width
	 * @param size サイズ size
	 * @return float デバイスの画面サイズ（文字サイズ）device screen size (character size)
	 * Android 設計幅とサイズから計算されるデバイス画面サイズ device screen size which is calculated from design width and size
	 */
	public static float getTextSize(Context context, int designWidth, int size) {
		// Unlike getSize this truncates, so the float never has a fraction. For example, 250 / 480
		// * 14 = 7.29 gives 7.0.
		return (int) ((1.0f * getDispWidth(context) / designWidth) * size);
	}

	/**
	 * 画像を拡大または縮小する機能
	 * @param context　コンテキスト
	 * @param image　画像
	 * @param width　横サイズ
	 * @param height　縦サイズ
	 * @return　画像
	 */
	public static Drawable resizeDrawable(Context context, Drawable image, int width, int height) {

		// image must be a BitmapDrawable, otherwise a ClassCastException is thrown.
		Bitmap b = ((BitmapDrawable)image).getBitmap();
		// With filter set to false, scaling is nearest-neighbour, so there is no smoothing.
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
		Drawable result = new BitmapDrawable(context.getResources(), bitmapResized);

		// 縮小後のBitmapの密度に合わせる
		((BitmapDrawable)result).setTargetDensity(bitmapResized.getDensity());

		return result;
	}
}
