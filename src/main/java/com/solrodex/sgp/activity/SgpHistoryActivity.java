/*
 * Shows the purchase history screen: on the first start it posts a history request to the payment
 * server, and the asynchronous reply is turned into tab-separated rows for a list.
 * handleHistoryResponse fills historyItems and totalCount from the reply. refreshHistoryList then
 * puts receipts stored on the device above a "reflect" marker, adds a "more" marker when the
 * server counts more entries than it sent, and hands the rows to HistoryAdapter. The adapter
 * splits each row back into its fields and draws the markers as special rows. A failed status or
 * unreadable reply ends in an error dialog that closes the screen.
 */
package com.solrodex.sgp.activity;

import app.dialog.DialogHelper;
import app.net.HttpPostTask;
import app.net.PostResultListener;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.SkuDetails;
import com.solrodex.sgp.util.SgpImageUtil;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 履歴一覧アクティビティ
 * 
 */
public class SgpHistoryActivity extends SgpBaseActivity {
    /** 履歴取得をリクエスト済フラグ */
    private boolean historyRequested = false;
    /** 支払い処理 */
    private SgpBillingUtility billingUtility = null;
    /** サーバが返した履歴件数 */
    private int totalCount = 0;
    /** 履歴一覧 */
    private ArrayList<String> historyItems = null;
    /** 日時が無い場合のテキスト */
    private String unknownDateText = null;
    /** 「reflect」行のテキスト */
    private String reflectText = null;
    /** 「more」行のテキスト */
    private String moreText = null;

    /* (non-Javadoc)
     * @see com.solrodex.sgp.activity.SgpBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);
        setupTitleBar();

        TextView topTextView = (TextView) this.findViewById(R.id.historyTitle);
        topTextView.setText(getString(R.string.historyTitle));

        // An optional title background is stretched to the full display width and to the title's
        // height, which is its text size plus its top and bottom padding.
        String bgImage = preferences.getListTitleBg();
        if ((bgImage != null) && (bgImage.length() > 0)) {
            float titleHeight = topTextView.getTextSize() + topTextView.getPaddingTop() + topTextView.getPaddingBottom();

            topTextView.setBackgroundDrawable(SgpImageUtil.resizeDrawable(activity, preferences.getDrawable(bgImage), SgpImageUtil.getDispWidth(activity), (int) titleHeight));
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);

        String buttonImage = preferences.getCancelButtonDrawable();
        // Only when a cancel button image is configured does the button get resized: its height is
        // 8% of the display height and its width keeps the image's aspect ratio. For example, a
        // display 1920 px high gives 153 px (153.6 truncated), and an image 60 high and 120 wide
        // then gets a width of 306 px.
        if ((buttonImage != null) && (buttonImage.length() > 0)) {
            Drawable drawable = preferences.getDrawable(buttonImage);
            backButton.setImageDrawable(drawable);

            float dispHeight = SgpImageUtil.getDispHeight(activity);
            float height = (int) (dispHeight * 0.08);
            float intHeight = drawable.getIntrinsicHeight();
            float intWidth = drawable.getIntrinsicWidth();
            float width = (height / intHeight) * intWidth;

            backButton.getLayoutParams().height = (int) height;
            backButton.getLayoutParams().width = (int) width;
            // FIT_XY stretches the image to exactly the computed size.
            backButton.setScaleType(ImageView.ScaleType.FIT_XY);
            backButton.invalidate();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button returns RESULT_OK with no data, the same result the error dialog
                // gives when it closes the screen.
                setResult(RESULT_OK, null);
                finish();
            }
        });

        // These labels are read once here because HistoryAdapter uses them for every marker and
        // dateless row.
        unknownDateText = this.getString(R.string.historyNoDate);
        reflectText = this.getString(R.string.historyReflect);
        moreText = this.getString(R.string.historyMore);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (billingUtility != null) {
            billingUtility.destroy();
        }
        billingUtility = null;
        super.onDestroy();
    }

    /**
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible again; the flag sends the request only
        // once per activity instance, so returning from another screen does not fetch the history
        // again.
        if (!historyRequested) {
            historyRequested = true;
            requestHistory();
        }
    }

    /**
     * 履歴取得の通信結果を処理する。
     * 
     * @param jsonObj
     *            通信結果
     */
    private void handleHistoryResponse(final JSONObject jsonObj) {
        try {
            String body = null;
            JSONObject entityObj = null;
            JSONObject infoObj = null;
            JSONArray infoArray = null;

            // Both code and totalCount start at 0. A null reply keeps code at 0, which falls to
            // the default branch and shows the no-response message with code SGPHA01.
            int code = totalCount = 0;

            if (jsonObj != null) {
                code = (Integer) (jsonObj.get("status"));
            }

            switch (code) {
            case HttpURLConnection.HTTP_OK:
                // On status 200 without "entry", with a count of 0 or without "list", historyItems
                // is not replaced, and the refresh below shows whatever it holds plus the device
                // receipts.
                if (jsonObj.has("entry")) {
                    infoObj = (JSONObject) jsonObj.get("entry");
                    if (infoObj.has("count")) {
                        totalCount = infoObj.getInt("count");
                    }
                    if ((totalCount > 0) && (infoObj.has("list"))) {
                        infoArray = (JSONArray) infoObj.get("list");
                        if (infoArray != null) {
                            // A fresh list replaces earlier rows, and the rows keep the server's
                            // order.
                            historyItems = new ArrayList<String>();
                            for (int i = 0; i < infoArray.length(); i++) {
                                entityObj = infoArray.getJSONObject(i);
                                // The field order is what HistoryAdapter.getView reads back: index
                                // 0 invitation code, 1 order id, 2 item name, 3 date. A missing
                                // key makes getString throw JSONException, which ends in the error
                                // dialog below.
                                body = entityObj.getString("invitation_code") + "\t" + entityObj.getString("order_id") + "\t"
                                        + entityObj.getString("item_name") + "\t" + entityObj.getString("date");
                                historyItems.add(body);
                            }
                        }
                    }
                }
                // The list is rebuilt even when the reply carried no entries, so device receipts
                // are still shown.
                refreshHistoryList();
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                // Status 404 is treated as an empty history rather than an error.
                historyItems = new ArrayList<String>();
                refreshHistoryList();
                break;
            default:
                // Any other status, for example 500, shows a dialog with code SGPHA500 and then
                // closes the screen.
                showErrorDialog(code, null);
                break;
            }

        } catch (JSONException e) {
            /* JSON情報の読み込み失敗 */
            // The exception text is passed as the message, so the coded message is built only if
            // that text is null.
            showErrorDialog(-1, e.getMessage());
        }
    }

    /**
     * 履歴一覧と端末内のレシート情報からリストを作り直す。
     */
    private void refreshHistoryList() {

        boolean isMore = false;

        // The sender supplies the receipts stored on the device as JSON strings keyed by order id.
        SgpPfSender sendUtil = new SgpPfSender(this);

        /* リストビュー */
        ListView listView = (ListView) findViewById(R.id.historyList);

        /* 読み込み中のレイアウト */
        LinearLayout progLayout = (LinearLayout) activity.findViewById(R.id.historyProgress);
        // The progress layout is hidden only here, once a reply has been handled.
        progLayout.setVisibility(View.GONE);

        HashMap<String, String> signatureHash = sendUtil.getReceiptDataHash();

        if (historyItems == null) {
            historyItems = new ArrayList<String>();
        } else {
            // When the server counts more entries than it returned, a "more" row is added at the
            // end; for example, a count of 25 with 20 rows sets isMore. A list that is still null
            // never sets it.
            if (totalCount > historyItems.size()) {
                isMore = true;
            }
        }

        /* Debug mode */
        if ((preferences.getDebugLevel() == 2) && (isMore == false)) {
            // At debug level 2, when no "more" row is due, dummy rows stamped with the current
            // time pad the list up to 10 entries, and the "more" row is forced. For example, 3
            // real rows get 7 dummies numbered DummyOrderID:4 to DummyOrderID:10.
            final String dfmt = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat dateFormat = new SimpleDateFormat(dfmt, Locale.getDefault());

            String dateStr = null;
            for (int i = historyItems.size(); i < 10; i++) {
                dateStr = dateFormat.format(Calendar.getInstance().getTime());
                String body = application.getInvitationCode() + "\t" + "DummyOrderID:" + String.valueOf(i + 1) + "\tDummyItem(Debug)\t" + dateStr;
                historyItems.add(body);
            }
            isMore = true;
        }

        if ((signatureHash != null) && (signatureHash.size() > 0)) {
            String item = null;
            // The marker goes in at index 0 first, and each receipt is then also inserted at index
            // 0. Receipts therefore sit above the marker, in reverse of the map's iteration order,
            // which HashMap does not define, and server rows follow below it.
            historyItems.add(0, "reflect");
            // When no SKU list is cached in the application, every receipt's item name stays
            // "unknown".
            ArrayList<SkuDetails> skuDetailsList = (ArrayList<SkuDetails>) application.getExtra("SkuDetailsList");

            for (String orderId : signatureHash.keySet()) {
                item = signatureHash.get(orderId);
                try {
                    JSONObject jsonObj = new JSONObject(item);

                    if (jsonObj.has("signatureItems")) {
                        String itemStr;
                        JSONObject infoObj = jsonObj.getJSONObject("signatureItems");
                        String invitationCode = jsonObj.has("invitationCode") ? jsonObj.getString("invitationCode") : "unknown";
                        itemStr = "unknown";
                        if (infoObj.has("productId")) {
                            String sku = infoObj.getString("productId");
                            if (skuDetailsList != null) {
                                for (int i = 0; i < skuDetailsList.size(); i++) {
                                    // The first cached SKU whose id equals the receipt's productId
                                    // supplies the title, cut before its first " (". For example,
                                    // "Coins (Game)" becomes "Coins"; a title that starts with "
                                    // (" is left whole, because idx must be above 0.
                                    if (skuDetailsList.get(i).getSku().compareTo(sku) == 0) {
                                        itemStr = skuDetailsList.get(i).getTitle();
                                        int idx = itemStr.indexOf(" (");
                                        itemStr = (idx > 0) ? itemStr.substring(0, idx) : itemStr;
                                        break;
                                    }
                                }
                            }
                        }
                        // The row ends in a tab with no date. split drops trailing empty strings,
                        // so the adapter sees only three fields and draws the row as dateless and
                        // highlighted. A missing orderId throws here and lands in the catch below.
                        item = invitationCode + "\t" + infoObj.getString("orderId") + "\t" + itemStr + "\t";
                        historyItems.add(0, item);
                    }

                } catch (JSONException e) {
                    // A receipt whose stored JSON cannot be parsed is skipped, as is one without
                    // signatureItems, and the remaining receipts are still listed.
                    e.printStackTrace();
                }
            }
        } else if (preferences.getDebugLevel() == 2) {
            // At debug level 2 with no stored receipts, one dummy receipt row is placed above the
            // marker.
            historyItems.add(0, "reflect");
            String item = application.getInvitationCode() + "\t" + "DummyOrderID" + "\t" + "DummyItem(Debug)" + "\t";
            historyItems.add(0, item);
        }

        if (isMore) {
            // Appended last, so the "more" marker is always the bottom row.
            historyItems.add("more");
        }

        // The adapter gets an array snapshot, so later changes to historyItems do not reach the
        // list until this method runs again.
        listView.setAdapter(new HistoryAdapter(this, historyItems.toArray(new String[0])));
    }

    /**
     * 履歴一覧のアダプタ
     */
    class HistoryAdapter extends BaseAdapter {

        /** インフレータ */
        private final LayoutInflater inflater;

        /** 履歴情報 */
        private final Object[] items;

        /**
         * 
         * @param context
         * @param objects
         */
        public HistoryAdapter(final Context context, final Object[] objects) {
            // Rows are held as given; the count, item and id are the array length, the element and
            // the position.
            inflater = LayoutInflater.from(context);
            items = objects;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return items.length;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(final int position) {
            return items[position];
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(final int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // convertView is not reused; each call inflates a new row, so the ViewHolder stored as
            // the tag is never read back here.
            View view = inflater.inflate(R.layout.history_list_item, null);

            LinearLayout backLayout = (LinearLayout) view.findViewById(R.id.historyRowBackground);

            String body = (String) getItem(position);
            if (body != null) {
                String[] fields = null;

                // The two marker strings are not split, and a null fields drives the marker layout
                // below: only the order id view stays visible, right-aligned, showing the marker's
                // label.
                if (body.compareTo("reflect") != 0 && body.compareTo("more") != 0) {
                    fields = body.split("\t");
                }

                ViewHolder holder = new ViewHolder();
                holder.orderIdView = (TextView) view.findViewById(R.id.historyOrderId);
                if (fields != null) {
                    // Server rows have four fields and device receipt rows have three, so indexes
                    // 0 to 2 exist in both.
                    holder.orderIdView.setText(fields[1]);
                }

                holder.itemNameView = (TextView) view.findViewById(R.id.historyItemName);
                if (fields == null) {
                    holder.itemNameView.setVisibility(View.GONE);
                } else {
                    holder.itemNameView.setText(fields[2]);
                }
                holder.invitationCodeView = (TextView) view.findViewById(R.id.historyInvitationCode);
                if (fields == null) {
                    holder.invitationCodeView.setVisibility(View.GONE);
                } else {
                    holder.invitationCodeView.setText(fields[0]);
                }

                holder.dateView = (TextView) view.findViewById(R.id.historyDate);
                String dateStr = null;
                if (fields == null) {
                    // The "reflect" row gets a highlighted background behind its label, while the
                    // "more" row only changes its text color.
                    if (body.compareTo("reflect") == 0) {
                        holder.orderIdView.setText(reflectText);
                        backLayout.setBackgroundColor(Color.parseColor("#ff990000"));
                        holder.orderIdView.setTextColor(Color.parseColor("#ffffff99"));
                    } else if (body.compareTo("more") == 0) {
                        holder.orderIdView.setText(moreText);
                        holder.orderIdView.setTextColor(Color.parseColor("#ff000099"));
                    }
                    holder.orderIdView.setGravity(Gravity.RIGHT);
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    dateStr = unknownDateText;

                    // A non-empty fourth field is a server date. Rows without one, which are the
                    // device receipts, keep the no-date text and get the highlight colors instead.
                    if ((fields.length > 3) && (fields[3] != null) && (fields[3].length() == 0) == false) {
                        String dfmt = "yyyy-MM-dd HH:mm:ss";
                        SimpleDateFormat df = new SimpleDateFormat(dfmt, Locale.getDefault());

                        // The date is parsed as device-local time and then shifted by the device
                        // raw offset minus the Tokyo raw offset, which turns a Tokyo wall-clock
                        // time into device time. For example, on a UTC device the offset is −9 h,
                        // so 12:00:00 shows as 03:00:00. Raw offsets ignore daylight saving.
                        TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
                        int jstRaw = jst.getRawOffset();
                        int dfltRaw = TimeZone.getDefault().getRawOffset();
                        Calendar calendar = Calendar.getInstance();

                        // If parsing fails, the row keeps the "no date" text.
                        try {
                            calendar.setTime(df.parse(fields[3]));

                            int offset = dfltRaw - jstRaw;
                            calendar.add(Calendar.MILLISECOND, offset);

                            dateStr = df.format(calendar.getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        /* 日時情報が無い行 */

                        backLayout.setBackgroundColor(Color.parseColor("#ff990000"));
                        holder.orderIdView.setTextColor(Color.WHITE);
                        holder.itemNameView.setTextColor(Color.parseColor("#ffdddddd"));
                        holder.invitationCodeView.setTextColor(Color.WHITE);
                        holder.dateView.setTextColor(Color.YELLOW);
                    }
                    holder.dateView.setText(dateStr);
                }

                view.setTag(holder);

                // The configured list background is set on the whole row view, separately from any
                // color already set on the inner background layout.
                String bgName = preferences.getListBg();
                view.setBackgroundDrawable(preferences.getDrawable(bgName));

                RelativeLayout listRow = (RelativeLayout) view.findViewById(R.id.historyRow);

                listRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                    }
                });
            }

            return view;
        }

        /**
         * 行のビューを保持する。
         */
        class ViewHolder {
            /**
             * Groups a row's four text views; it is stored as the row's tag.
             */
            TextView invitationCodeView;
            TextView orderIdView;
            TextView itemNameView;
            TextView dateView;
        }
    }

    /**
     * エラーメッセージをダイアログ表示し、閉じたら画面を終了する。<br>
     * msg が null の場合のみコード付きのメッセージを作る。<br>
     * ・httpStateCode が 0 の場合：[SGPHA01]<br>
     * ・httpStateCode が負の場合：[SGPHA500]<br>
     * ・それ以外：[SGPHA + httpStateCode]<br>
     * 
     * @param httpStateCode
     *            HTTPステータスコード
     * @param msg
     *            メッセージ
     */
    private void showErrorDialog(final int httpStateCode, final String msg) {

        String message = msg != null ? msg : null;

        if (billingUtility != null) {
            billingUtility.destroy();
        }

        // A JSON failure passes code −1; if its message is also null, the negative code is
        // reported as SGPHA500.
        if (message == null) {
            if (httpStateCode == 0) {
                /* ステータス無し */
                message = getString(R.string.errorNoResponse) + "\nCODE:SGPHA01";
            } else {
                int code = 500;
                if (httpStateCode >= 0) {
                    code = httpStateCode == 0 ? 500 : httpStateCode;
                }

                message = getString(R.string.errorWithCode) + "\nCODE:SGPHA" + String.format(Locale.US, "%d", code);
            }
        }

        // When the dialog's button is pressed, the screen closes with RESULT_OK, just like the
        // back button.
        DialogHelper.showMessageWithCallback(activity, new DialogHelper.DialogClickCallback() {
            @Override
            public void onClick(final int which) {
                setResult(RESULT_OK, null);
                finish();
            }
        }, message);
    }

    /**
     * 履歴の取得を要求する。<br>
     * (HTTPメソッド : POST)<br>
     * [APIベースURL]get<br>
     */
    public void requestHistory() {
        // The request is a JSON body posted to the payment URL with "get" appended. HttpPostTask
        // sends it in the background and hands the parsed reply to handleHistoryResponse.
        try {
            /* API URL用 */
            String baseUrl = application.getConfig().getPaymentUrl() + "get";

            /* 該当のAPPID */
            String appId = application.getConfig().getAppId();

            /* JSONデータ（ＰＯＳＴ通信用のリクエストパラメータ) */
            JSONObject postObj = new JSONObject();
            postObj.put("appId", appId);
            postObj.put("key", "history");

            /* マーケットタイプ：2 */
            postObj.put("marketType", "2");

            /* 端末固有ID */
            postObj.put("termId", application.getTermId());

            /* ＨＴＴＰ通信（ＰＯＳＴ送信）をバックグランドで行う（結果は非同期で受ける） */
            HttpPostTask httpPostTask = new HttpPostTask(SgpUtility.getUserAgent(getApplicationContext()), new PostResultListener() {

                @Override
                public void onPostFinished(final JSONObject result) {
                    /*
                     * 履歴取得のＨＴＴＰ通信結果を受け取る
                     */
                    handleHistoryResponse(result);
                }
            });

            httpPostTask.execute(baseUrl, postObj.toString());

        } catch (JSONException e) {
            // If building the body fails, no request is sent, so the progress layout stays visible
            // and no dialog appears.
            e.printStackTrace();
        }
    }
}
