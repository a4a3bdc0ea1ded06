/*
 * Runs a purchase screen for in-app items: onCreate builds the static parts (title, cancel button,
 * character message, notes), and the first onStart starts a chain of async billing calls. The
 * chain runs initBilling, then fetchProductList, then fetchBalance, then populateItemList, which
 * fills the ListView through SkuAdapter. Each step moves on only on status 200; any other status
 * goes to showError, which destroys and nulls the shared billing field and shows a dialog that
 * ends the activity. Results sent back to the caller are 1 for a free item, 0 for a finished
 * purchase, and RESULT_OK for cancel or error.
 */
package com.solrodex.sgp.activity;

import app.common.ResourceHelper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialog.DialogHelper;
import app.dialog.DialogHelper.DialogClickCallback;
import app.log.Logger;

import com.solrodex.sgp.R;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.billing.SkuRecord;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SgpBillingActivity extends SgpBaseActivity {
	static final String TAG = "SgpBillingActivity";

	/**
	 * Margin sets in left, top, right, bottom order, each scaled through SgpImageUtil.getSize with
	 * a base of 640 before being applied.
	 */
	private static final int[] faceMargins = { 20, 20, 20, 30 };
	private static final int[] charMessageMargins = { 0, 20, 0, 0 };
	private static final int[] notesMargins = { 20, 20, 20, 0 };
	private static final int[] cancelMargins = { 0, 20, 0, 20 };

	private ResourceHelper billingHelper;

	/**
	 * Makes sure the billing chain starts only once per instance, even though onStart runs again
	 * each time the activity returns to the foreground.
	 */
	private boolean billingStarted = false;

	/**
	 * Null until the first onStart, and null again after showError or onDestroy; the async
	 * callbacks check it before using it.
	 */
	private SgpBillingUtility billing = null;

	/**
	 * Set to -1 in onCreate so populateItemList shows no balance text until fetchBalance stores a
	 * real value.
	 */
	private int balance = 0;


	/**
	 * Last step before the list is built; on success it stores the balance and then calls
	 * populateItemList.
	 */
	private void fetchBalance() {

		Logger.debug(TAG, "getBalance");

		if (billing == null) {
			Logger.warn(TAG, "mBilling == null");
			return;
		}

		billing.getBalanceFromPf(new SgpBillingUtility.GetBalanceListener() {
			@Override
			public void onFinished(int status, int balance) {

				Logger.info(TAG, "getBalanceFromPf onFinished status = " + status + " balance = " + balance);

				// A null message makes showError build a generic text from the status code.
				if (status != 200) {
					showError(status, null);
				} else {
					SgpBillingActivity.this.balance = balance;
					Logger.info(TAG, "setItemList");
					populateItemList();
				}
			}
		});

	}


	/**
	 * When billing is missing, status -1 goes to showError, which maps negative codes to 500,
	 * giving "CODE:SGPBA500".
	 */
	private void fetchProductList() {
		if (billing == null) {
			showError(-1, null);
		} else {
			billing.getProductListV3(new SgpBillingUtility.GetProductListListener() {
				@Override
				public void onFinished(int status, String msg) {

					Logger.debug(TAG, "getProductList onFinished status = " + status + " msg = " + msg);

					if (status != 200) {
						showError(status, msg);
					} else {
						fetchBalance();
					}
				}
			});
		}
	}


	/**
	 * Creates the utility only if none exists. Only status 200 continues to the product list; -2
	 * falls through into default and is shown as an error like any other code.
	 */
	private void initBilling() {
		Logger.info(TAG, "makeBillingUtility");

		if (billing == null) {
			billing = new SgpBillingUtility(this);
			billing.init(new SgpBillingUtility.InitListener() {

				@Override
				public void onFinished(int status, String msg) {

					Logger.debug(TAG, "makeBillingUtility onFinished status = " + status + " msg = " + msg);

					switch (status) {
					case -2:
					default:
						showError(status, msg);
						break;
					case 200:
						Logger.debug(TAG, "to getProductList");
						fetchProductList();
						break;
					}
				}

			});
		}
	}


	/**
	 * Title text size and background height are scaled against a 640-wide base; the background is
	 * resized to the full display width.
	 */
	private void setupTitle() {

		TextView title = (TextView) findViewById(R.id.billing_title);

		title.setText(preferences.getBillingTitle());
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, SgpImageUtil.getTextSize(activity, 640, 24));

		String color = preferences.getString("BILLING_TITLE_COLOR");
		if (!TextUtils.isEmpty(color)) {
			title.setTextColor(Color.parseColor(color));
		}

		String background = preferences.getListTitleBg();
		if (!TextUtils.isEmpty(background)) {
			Drawable subBackground = preferences.getDrawable(background);
			subBackground = SgpImageUtil.resizeDrawable(activity, subBackground,
					SgpImageUtil.getDispWidth(activity), SgpImageUtil.getSize(activity, 640, 74));
			// setBackground needs API 16 (Jelly Bean), so older devices use setBackgroundDrawable.
			if (SgpVersionUtil.isJellybeanAndOver()) {
				title.setBackground(subBackground);
			} else {
				title.setBackgroundDrawable(subBackground);
			}
		}

	}


	/**
	 * Builds the list from the loaded SKU details once product list and balance have both arrived.
	 */
	private void populateItemList() {

		if (billing == null) {
			Logger.debug(TAG, "setItemList mBilling == null");
			return;
		}

		ListView itemList = (ListView) findViewById(R.id.item_list);
		ArrayList<SkuDetails> skuList = billing.getSkuDetailsList();
		// Starts as an empty array, so the adapter shows zero rows when skuList is null.
		SkuDetails[] items = {};

		if (balance >= 0) {
			String balanceText = String.format(Locale.US, getString(R.string.balance_format), balance);

			TextView charMessageTxt = (TextView) findViewById(R.id.char_message);
			// Appends to the text setupCharMessage already set, which ends in a blank line; each
			// call appends the balance again.
			charMessageTxt.setText(charMessageTxt.getText() + balanceText);
		}

		if (itemList != null && skuList != null) {
			items = new SkuDetails[skuList.size()];
			for (int n = 0; n < skuList.size(); ++n) {
				items[n] = skuList.get(n);
			}
			// Rows are ordered by the natural ordering of their SKU values.
			Arrays.sort(items, new SkuComparator());
		}

		// The progress area is hidden only when the list is ready, not on error.
		LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		progressLayout.setVisibility(View.GONE);

		itemList.setAdapter(new SkuAdapter(this, items));
	}


	/**
	 * Releases billing first, so later callbacks and populateItemList see null and stop. With no
	 * message, status 0 gives "...CODE:SGPBA01", status -2 becomes 500 and gives
	 * "...CODE:SGPBA500", and 404 gives "...CODE:SGPBA404". A message passed in is shown as it is.
	 */
	private void showError(int status, String msg) {

		if (billing != null) {
			billing.destroy();
		}
		billing = null;

		if (msg == null) {
			if (status == 0) {
				msg = getString(R.string.billing_error_zero_status) + "\nCODE:SGPBA01";
			} else {
				if (status < 0) {
					status = 500;
				}
				msg = getString(R.string.billing_error) + "\nCODE:SGPBA" + String.format(Locale.US, "%d", status);
			}
		}

		DialogClickCallback callback = new DialogClickCallback() {
			@Override
			public void onClick(int which) {
				setResult(RESULT_OK, null);
				finish();
			}
		};
		DialogHelper.showMessageWithCallback(activity, callback, msg);
	}

	/**
	 * Casts both arguments to SkuDetails, so any other element type throws ClassCastException.
	 */
	private static class SkuComparator implements Comparator<Object> {
		public SkuComparator() {

		}

		@Override
		public int compare(Object a, Object b) {
			return ((SkuDetails)a).getSku().compareTo(((SkuDetails)b).getSku());
		}
	}

	/**
	 * Serves the sorted SkuDetails array as list rows; for each row it looks up the matching
	 * SkuRecord, which decides the button, the texts and the purchase behaviour.
	 */
	private class SkuAdapter extends BaseAdapter {
		private final Object[] items;
		private final LayoutInflater inflater;

		public SkuAdapter(Context context, Object[] items) {

			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			return items[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call and does not reuse the recycled view. A row whose SKU
		 * has no SkuRecord is returned as the plain inflated layout with no styling or listeners.
		 */
		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {

			rowView = inflater.inflate(R.layout.billing_item, null);

			ViewHolder holder = null;

			// Read on each call, so billing must still be set while rows are drawn; a null map is
			// replaced by an empty one, which leaves every row unstyled.
			HashMap<String, SkuRecord> skuHash = billing.getSkuRecordHash();
			if(skuHash == null){
				skuHash = new HashMap<String, SkuRecord>();
			}

			final SkuDetails skuDetails = (SkuDetails) getItem(position);

			if (skuDetails != null) {

				final SkuRecord skuRecord = skuHash.get(skuDetails.getSku());

				if (skuRecord != null) {
					holder = new ViewHolder();

					{
						holder.icon = (ImageView) rowView.findViewById(R.id.item_icon);

						String iconimage = preferences.getCoinIconDrawable();

						if (!TextUtils.isEmpty(iconimage)) {
							holder.icon.setImageDrawable(preferences.getDrawable(iconimage));
						}
					}

					{
						holder.actionButton = (Button) rowView.findViewById(R.id.item_button);

						String textColor = preferences.getButtonBuyTextColor();
						if (!TextUtils.isEmpty(textColor)) {
							holder.actionButton.setTextColor(Color.parseColor(textColor));
						}

						String imagePath = preferences.getBuyButtonDrawable();
						if (!TextUtils.isEmpty(imagePath)) {
							holder.actionButton.setBackgroundDrawable(preferences.getDrawable(imagePath));
							holder.actionButton.invalidate();
						}
					}

					// Status 0 marks a buyable item: the button shows the price. Any other status
					// hides the button, and the info text below shows item_unavailable.
					if (skuRecord.status == 0) {
						holder.actionButton.setText(skuDetails.getPrice());
						holder.actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Free items skip the purchase flow and return result 1 at once.
								if (skuRecord.is_free) {
									setResult(1, null);
									finish();
								} else {
									billing.buyItemV3(new SgpBillingUtility.BuyItemListener() {
										@Override
										public void onFinished(int status, String msg) {
											Logger.debug(TAG, "BuyItemListener onFinished status = " + status + " msg = " + msg);

											// Purchase result 0 returns result 0 and closes; 1
											// leaves the screen open with no message; 2 and any
											// other code show a dialog (default text ends in
											// "CODE:SGPBA02") whose button closes with RESULT_OK.
											switch ( status ) {
											case 0 :
												setResult(0, null);
												finish();
												break;
											case 1 :
												break;
											case 2:
											default :
												if (msg == null) {
													msg = activity.getString(R.string.billing_error) + "\nCODE:SGPBA02";
												}

												DialogClickCallback callback = new DialogClickCallback() {
													@Override
													public void onClick(int which) {
														setResult(RESULT_OK, null);
														finish();
													}
												};
												DialogHelper.showMessageWithCallback(activity, callback, msg);
												break;
											}
										}
									}, skuDetails.getSku());
								}
							}
						});

					} else {
						holder.actionButton.setVisibility(View.GONE);
					}

					// In this mode the description is split at the first full-width "（": "100
					// coins（bonus）" gives info "100 coins" and title "（bonus）". If the mark is
					// missing or at index 0, the title stays empty and the info keeps the whole
					// description.
					if (getVersionUtil().isBiref()) {

						holder.titleText = (TextView) rowView.findViewById(R.id.item_title);

						String str = skuDetails.getDescription();
						String descStr = str;
						String titleStr = "";
						int index = descStr.indexOf("（");

						if (index > 0) {
							descStr = str.substring(0, index);
							titleStr = str.substring(index);
						}

						holder.titleText.setText(titleStr);

						holder.infoText = (TextView) rowView.findViewById(R.id.item_info);

						if (skuRecord.status == 0) {
							if (skuRecord.is_free) {
								holder.infoText.setText(skuDetails.getDescription());
							} else {
								holder.infoText.setText(descStr);
							}
						} else {
							holder.infoText.setText(activity.getString(R.string.item_unavailable));
						}
	    			} else {
						// Here the title is cut before the first ASCII "(", so "Coin Pack (App)"
						// shows "Coin Pack ", and a title starting with "(" is kept whole.
						holder.titleText = (TextView) rowView.findViewById(R.id.item_title);

						String str = skuDetails.getTitle();
						String titleStr = str;
						final int index = titleStr.indexOf("(");
						if (index > 0) {
							titleStr = str.substring(0, index);
						}

						holder.titleText.setText(titleStr);

						holder.infoText = (TextView) rowView.findViewById(R.id.item_info);
						if (skuRecord.status == 0) {
							if (skuRecord.is_free) {
								holder.infoText.setText(skuDetails.getDescription());
							} else {
								String unit = preferences.getString("COIN_UNIT");
								// The grouping flag adds thousands separators: coin 12000 with
								// unit "coins" gives "GET 12,000 coins".
								String info = String.format(Locale.US, "GET %1$,d %2$s", skuRecord.coin, unit);
								holder.infoText.setText(info);
							}
						} else {
							holder.infoText.setText(activity.getString(R.string.item_unavailable));
						}
	    			}
				}

				// A holder exists only when a SkuRecord was found, so only those rows get a tag, a
				// background and the empty click listener.
				if (holder != null) {
					rowView.setTag(holder);

					String background = preferences.getListBg();
					rowView.setBackgroundDrawable(preferences.getDrawable(background));

					RelativeLayout item = (RelativeLayout) rowView.findViewById(R.id.item_layout);
					// The empty listener makes the item layout clickable, so a tap on it is
					// handled there and does nothing.
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 何もしない
						}
					});
				}
			}
			return rowView;
		}

		/**
		 * Holds the child views looked up while one row is built.
		 */
		class ViewHolder {
			ImageView icon;
			TextView titleText;
			TextView infoText;
			Button actionButton;

		}
	}

	/**
	 * Creates the helper lazily on first call; later calls return the same instance whatever
	 * context they pass.
	 */
	public ResourceHelper getBillingHelper(Context ctx) {
		if (billingHelper == null) {
			billingHelper = new ResourceHelper(ctx);
		}
		return billingHelper;
	}

	/**
	 * The image is resized to 267x71 on the 640 base, with the button's layout size matched to it.
	 * The click handler is set even when no image is configured, so cancel always closes the
	 * screen with RESULT_OK.
	 */
	public void setupCancelButton() {
		// キャンセルボタン
		Logger.debug(TAG, "makeCancelView");

		ImageButton cancelBtn = (ImageButton) findViewById(R.id.cancel_button);
		String cancelImage = preferences.getCancelButtonDrawable();

		if (!TextUtils.isEmpty(cancelImage)) {
			int width = SgpImageUtil.getSize(activity, 640, 267);
			int height = SgpImageUtil.getSize(activity, 640, 71);

			Drawable cancelDrawable = preferences.getDrawable(cancelImage);

			cancelBtn.setImageDrawable(SgpImageUtil.resizeDrawable(activity, cancelDrawable, width, height));

			cancelBtn.getLayoutParams().height = height;
			cancelBtn.getLayoutParams().width = width;
			cancelBtn.setScaleType(ScaleType.FIT_CENTER);

			MarginLayoutParams lp = (MarginLayoutParams) cancelBtn.getLayoutParams();
			lp.setMargins(
					SgpImageUtil.getSize(this, 640, cancelMargins[0]),
					SgpImageUtil.getSize(this, 640, cancelMargins[1]),
					SgpImageUtil.getSize(this, 640, cancelMargins[2]),
					SgpImageUtil.getSize(this, 640, cancelMargins[3])
					);

			cancelBtn.invalidate();
		}
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug(TAG, "makeCancelView onClick");
				setResult(RESULT_OK, null);
				finish();
			}
		});
	}

	public void setupNotesText() {

		String lineImage = preferences.getString("DRAWABLE_BILLING_LINE");

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Drawable image = preferences.getDrawable(lineImage);

		ImageView line = (ImageView) findViewById(R.id.billing_line);
		line.setImageDrawable(image);

		// The three captions are joined with a blank line between each and no trailing newline.
		String notes1 = preferences.getString("SGP_CAPTION_BILLING_NOTES1") + "\n\n";
		String notes2 = preferences.getString("SGP_CAPTION_BILLING_NOTES2") + "\n\n";
		String notes3 = preferences.getString("SGP_CAPTION_BILLING_NOTES3");

		String notes = notes1 + notes2 + notes3;

		TextView notesView = (TextView) findViewById(R.id.billing_notes);
		notesView.setText(notes);

		MarginLayoutParams lp = (MarginLayoutParams) notesView.getLayoutParams();
		lp.setMargins(
				SgpImageUtil.getSize(this, 640, notesMargins[0]),
				SgpImageUtil.getSize(this, 640, notesMargins[1]),
				SgpImageUtil.getSize(this, 640, notesMargins[2]),
				SgpImageUtil.getSize(this, 640, notesMargins[3])
				);

		String color = preferences.getString("TEXT_COLOR_BILLING_NOTES");
		if (!TextUtils.isEmpty(color)) {
			notesView.setTextColor(Color.parseColor(color));
		}
	}

	/**
	 * The face image is resized to 200x180 on the 640 base. The message gets a trailing blank line
	 * so the balance that populateItemList appends later starts on its own paragraph.
	 */
	public void setupCharMessage() {

		String face = preferences.getString("DRAWABLE_BILLING_FACE");

		int width = SgpImageUtil.getSize(activity, 640, 200);
		int height = SgpImageUtil.getSize(activity, 640, 180);

		Drawable faceDrawable = preferences.getDrawable(face);
		faceDrawable = SgpImageUtil.resizeDrawable(activity, faceDrawable, width, height);

		ImageView faceView = (ImageView) findViewById(R.id.billing_face);

		faceView.setImageDrawable(faceDrawable);
		MarginLayoutParams lp = (MarginLayoutParams) faceView.getLayoutParams();
		lp.setMargins(
				SgpImageUtil.getSize(this, 640, faceMargins[0]),
				SgpImageUtil.getSize(this, 640, faceMargins[1]),
				SgpImageUtil.getSize(this, 640, faceMargins[2]),
				SgpImageUtil.getSize(this, 640, faceMargins[3])
				);

		String charMessage = preferences.getString("CAPTION_BILLING_CHAR_MESSAGE");

		TextView charMessageTxt = (TextView) findViewById(R.id.char_message);
		charMessageTxt.setText(charMessage + "\n\n");

		lp = (MarginLayoutParams) charMessageTxt.getLayoutParams();
		lp.setMargins(
				SgpImageUtil.getSize(this, 640, charMessageMargins[0]),
				SgpImageUtil.getSize(this, 640, charMessageMargins[1]),
				SgpImageUtil.getSize(this, 640, charMessageMargins[2]),
				SgpImageUtil.getSize(this, 640, charMessageMargins[3])
				);

		String color = preferences.getString("TEXT_COLOR_BILLING_CHAR_MESSAGE");
		if (!TextUtils.isEmpty(color)) {
			charMessageTxt.setTextColor(Color.parseColor(color));
		}

	}

	/**
	 * setContentView must come before the setup calls because each of them looks up views in this
	 * layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_billing);

		billingHelper = getBillingHelper(this);

		setupTitle();
		setupCancelButton();
		setupCharMessage();
		setupNotesText();

		balance = -1;
	}

	/**
	 * Releases the billing utility and nulls the field, so callbacks that arrive after this point
	 * find billing null.
	 */
	@Override
	public void onDestroy() {

		if (billing != null) {
			billing.destroy();
		}
		billing = null;
		super.onDestroy();
	}

	/**
	 * Starting billing here instead of in onCreate means the chain runs only once the activity is
	 * visible; the flag stops it from running again on later starts.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		if (!billingStarted) {
			billingStarted = true;

			Logger.debug(TAG, "makeBillingUtility");
			initBilling();
		}
	}

	/**
	 * Only logs; billing stays alive across stop and is released only in onDestroy or showError.
	 */
	@Override
	public void onStop() {
		super.onStop();

		Logger.debug(TAG, "onStop");
	}

}
