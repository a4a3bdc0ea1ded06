/*
 * Keeps purchase receipts as files in a "gb" folder under the app's files directory and posts them
 * to the payment server. Each file holds a title, a tab and the receipt text as UTF-8, with every
 * byte inverted by an XOR with 0xFFFFFFFF; saveReceiptData writes this form and the readers undo
 * it. sendReceiptData starts one HttpPostTask per file and sets mSendCount to the file count. Each
 * reply deletes or keeps its file by status and calls decrementSendCount, and the reply that
 * brings the count to zero calls the listener with mError and the file count.
 */
package com.solrodex.sgp.billing;

import R.AppConfig;

import app.log.Logger;
import app.net.HttpPostTask;
import app.net.PostResultListener;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.util.SgpNetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpPfSender {
	
	static final String TAG = SgpPfSender.class.getSimpleName();

	private Context mContext = null;
	private SgpApplication mApplication = null;
	/**
	 * Outstanding replies for the current send, or 1 while a save runs; sendReceiptData refuses to
	 * start while it is above zero.
	 */
	private int mSendCount = 0;
	/**
	 * Number of files found when the send began; this, not the number accepted, is what the
	 * listener receives.
	 */
	private int mFileCount = 0;
	private OnPfSenderListener mListner = null;
	/**
	 * Set by a 400 reply, and cleared when a send starts or a save succeeds.
	 */
	private boolean mError = false;
	
 

	public SgpPfSender(Context context) {
		mContext = context.getApplicationContext();
		mApplication = SgpApplication.getInstance(context);
	}
	
	public interface OnPfSenderListener {
		public void onFinished(boolean hasError, int count);
	}
	/**
	 * With 3 files the third reply takes the count from 1 to 0 and fires the listener; a further
	 * call would go to -1 and is set back to 0 without firing.
	 */
	private synchronized void decrementSendCount() {
		mSendCount--;
		if ( mSendCount == 0 ) {
			if ( mListner != null ) mListner.onFinished(mError, mFileCount);
		} else if (mSendCount < 0) {
			mSendCount = 0;
		}
	}

	
	/**
	 * Returns the folder path with a trailing slash, creating the folder when absent; the result
	 * is null only if building the path throws.
	 */
	private String getReceiptDir() {
		String dir = null;
		try {
	        dir = mContext.getFilesDir().getAbsolutePath() + "/gb/";
			File _dir = new File(dir);
			if ( _dir.exists() == false ) {
				_dir.mkdirs();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
        return dir;
	}

	/**
	 * Joins the stored titles with newlines in HashMap order, and returns null when no title was
	 * read.
	 */
	public String getReceiptData() {
		StringBuffer receiptData = null;
		try {
			HashMap<String, String> rcptMap = getReceiptDataHash();
			for (String key : rcptMap.keySet() ) {
				if (receiptData == null) {
					receiptData = new StringBuffer();
				} else {
					receiptData.append("\n");
				}
				receiptData.append(key);
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		if (receiptData == null) {
		    return null;
		} else {
	        return receiptData.toString();
		}
	}

	/**
	 * Maps each stored title to its receipt text; a later file with the same title replaces the
	 * earlier entry.
	 */
	public HashMap<String, String> getReceiptDataHash() {
		HashMap<String, String> map = null;

		String title = null;
		String  rcpt = null;
		try {
			map = new HashMap<String, String>();
			String filePath = getReceiptDir();
			File flList = new File(filePath);
			File[] flAry = flList.listFiles();
			// If the folder cannot be listed, listFiles gives null and the caught exception leaves
			// the map empty.
			for ( int i=0; i<flAry.length; i++) {
				FileInputStream finput = new FileInputStream(flAry[i]);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1];
				while ( finput.read(buf) > 0 ) {
					bos.write(buf);
				}
				bos.close();
				finput.close();
				byte[] bArray= null;
				bArray = bos.toByteArray();
				if ( bArray != null ) {
					// Stored data is XOR-obscured; undo it before splitting title and receipt
					for ( int j=0; j<bArray.length; j++ ) {
						bArray[j] = (byte) (bArray[j] ^ 0xFFFFFFFF);
					}
					String _data = new String(bArray, "UTF-8");
					// A file without a tab gives -1 here, substring then throws, and the map keeps
					// only the files read before it.
					int pDiv = _data.indexOf("\t");
					title = _data.substring(0, pDiv);
					rcpt  = _data.substring(pDiv+1);
				}
				map.put(title, rcpt);
			}
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Returns 1 when the title is already stored, -1 when reading or writing throws, and 0 after a
	 * write; the file is named from the current time in milliseconds, as gb/<millis>.dat.
	 */
	@SuppressLint("DefaultLocale")
	public int saveReceiptData(String data, String title ) {
		Logger.debug(TAG, "saveReceiptData title = " + title);

		try {
			HashMap<String, String> map = getReceiptDataHash();
			if ( map.get(title) != null ) return 1;
			
			// Held at 1 during the write so a send on this instance returns at once; the finally
			// block sets it back to 0.
			mSendCount = 1;

			String _data = title + "\t" + data;
			byte[] byteArray = null;

			try {
				byteArray = _data.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if ( byteArray != null ) {
				// XOR each byte to obscure the stored data
				for ( int i=0; i<byteArray.length; i++) {
					byteArray[i] = (byte) (byteArray[i] ^ 0xFFFFFFFF);
				}

				String path =
						String.format(Locale.US, "%s%d.dat",
								getReceiptDir(),
								Calendar.getInstance().getTimeInMillis() );
				FileOutputStream fos = new FileOutputStream(path);
				fos.write(byteArray);
				fos.flush();
				fos.close();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			return -1;
		} finally {
			mSendCount = 0;
		}

		mError = false;
		return 0;
	}
	
	
	/**
	 * Builds the JSON body by string concatenation. marketType is fixed at 2 and quantity at 1,
	 * signatureItems is inserted unquoted so it must already be JSON, and only currencyUnit is
	 * URL-encoded. For priceData "¥120", makePrice gives {"¥", "120"}, so currencyPrice is 120 and
	 * currencyUnit is %C2%A5. Returns null if anything throws.
	 */
	public static String makeData(Context context, String priceData, String signatureItems, String signature) {
    	Logger.debug(TAG, "makeData priceData = " + priceData);
    	String result = null;
    	try {
    		StringBuffer sb = new StringBuffer();

    		String appId = AppConfig.getInstance(context).getAppId();
    		String authCode = SgpApplication.getInstance(context).getAuthCode();
    		String invitationCode = SgpApplication.getInstance(context).getInvitationCode();

    		String[] priceParts = null;

    		if (priceData != null) {
                priceParts = SgpReceiptMaker.makePrice(priceData);
    		}

            // Without priceData the unit is empty and the price 0.
            if (priceParts == null) {
                priceParts = new String[2];
                priceParts[0] = "";
                priceParts[1] = "0";
            }

            Logger.debug(TAG, "makeData priceData = " + priceData + " currency_unit = " + priceParts[0] + " currency_price = " + priceParts[1]);
    		result = 
    			sb.append("{\"appId\":\"").append(appId).append("\"")
    			  .append(",\"authCode\":\"").append(authCode).append("\"")
    			  .append(",\"marketType\":").append("2")
    			  .append(",\"invitationCode\":").append("\"").append(invitationCode).append("\"")
    			  .append(",\"purchaseItems\":")
    			   .append("{\"currencyPrice\":").append(priceParts[1])
    			   .append(",\"currencyUnit\":\"").append(URLEncoder.encode(priceParts[0], "UTF-8")).append("\"")
    			   .append(",\"quantity\":1}")
    			  .append(",\"signatureItems\":").append(signatureItems)
    			  .append(",\"signature\":\"").append(signature).append("\"")
    			  .append("}")
    			  .toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    	
    	return result;
    }


	/**
	 * Posts strData to the payment URL with "put" appended, and the task receives the URL and the
	 * body as its two parameters; sku and price only feed the purchase tracker.
	 */
	@SuppressLint("DefaultLocale")
	private void sendData(final String filePath, final String strData, final String sku, final int price) {
		Logger.warn(TAG, "sendData");
		String[] params = new String[2];
		String url = AppConfig.getInstance(mContext).getPaymentUrl() + "put";
		Logger.warn(TAG, "sendData url = " + url);
		params[0] = url;
		params[1] = strData;

		new HttpPostTask(SgpUtility.getUserAgent(mContext), new PostResultListener() {
			@Override
			public void onPostFinished(JSONObject json) {
				boolean delFile = false;
				try {
					// A null reply leaves status 0, which falls to the default branch and keeps
					// the file; a status that is not an Integer throws, is caught and also keeps
					// it.
					int status = 0;
					if (json != null) {
					    status = (Integer) json.get("status");
					}
					switch(status) {
					case 201:
						// Receipt accepted: report the purchase and delete the stored receipt
						if(mApplication.getOfferwallTracker() != null){
	                        Logger.debug(TAG,"\u5e83\u544aSDK: sku " + sku+ " price = " + price);
	                        mApplication.getOfferwallTracker().trackPurchase(mApplication.getSettings(), mApplication.getAuthCode(), sku ,price);			    
						}
						delFile = true;
						break;
					case 400:
						mError = true;
						// A 400 reply deletes the file only when a listener was given.
						if (mListner != null) delFile = true;

						if ( mApplication.getOfferwallTracker() != null ) {
							mApplication.getOfferwallTracker().trackPurchaseError(mApplication.getSettings(), mApplication.getAuthCode(),sku,price );
						}
						break;
					// 430, 437 and 446 delete the file without notifying the tracker.
					case 430:
						delFile = true;
						break;
					case 437:
						delFile = true;
						break;
					case 446:
						delFile = true;
						break;
					default:
						// Keep the stored receipt so it can be sent again later
		    			if(mApplication.getOfferwallTracker() != null){
		                    mApplication.getOfferwallTracker().trackPurchaseError(mApplication.getSettings(), mApplication.getAuthCode(),sku,price );
						}
						break;
					}
					if (delFile) {
						if (filePath != null) {
							File file = new File(filePath);
							file.delete();
						}
						
					}

				}  catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after every reply, even when handling it threw, so the outstanding count
				// falls once per reply.
				decrementSendCount();
			}
		}).execute(params);
	}

	/**
	 * Returns at once while a send or save is under way, without replacing the listener; with no
	 * network it returns before counting or sending any file.
	 */
	public void sendReceiptData(OnPfSenderListener listener) {
		Logger.debug(TAG, "sendReceiptData \u30ec\u30b7\u30fc\u30c8\u30c7\u30fc\u30bf\u9001\u4fe1");
		try {
			if (mSendCount > 0) {
				return;
			}
			mListner = listener;
			mError = false;

			if ( !SgpNetworkUtils.isConnected(mContext) ) return;

			String filePath = getReceiptDir();
			File flList = new File(filePath);
			File[] flAry = flList.listFiles();
			// Both counts are set before any post starts, so an early reply cannot bring
			// mSendCount to zero before later files are queued.
			mFileCount = flAry.length;
			mSendCount = flAry.length;
			String  rcpt = null;
			
			// Product ids map to SkuRecord entries kept as an application extra under
			// "SkuRecordHash"; a missing map or entry sends an empty sku and price 0.
			HashMap<String, SkuRecord> skuRecordHash = (HashMap<String, SkuRecord>) mApplication.getExtra("SkuRecordHash");
	    	SkuRecord skuRecord = null;

			for ( int i=0; i<flAry.length; i++) {
				FileInputStream finput = new FileInputStream(flAry[i]);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1];
				while ( finput.read(buf) > 0 ) {
					bos.write(buf);
				}
				bos.close();
				finput.close();
				byte[] bArray= null;
				bArray = bos.toByteArray();
				if ( bArray != null ) {
					// Stored data is XOR-obscured; undo it before reading the receipt
					for ( int j=0; j<bArray.length; j++ ) {
						bArray[j] = (byte) (bArray[j] ^ 0xFFFFFFFF);
					}
				    String _data = new String(bArray, "UTF-8");
				    // With no tab, indexOf gives -1, so the whole decoded text is taken as the
				    // receipt.
				    rcpt = _data.substring(_data.indexOf("\t") + 1);
				}
				// Look up the product id in the receipt's signature items
				String productId = "";

				if ( !rcpt.isEmpty()) {
				    try {
	                    JSONObject jsonData = new JSONObject(rcpt);
	                    if (jsonData.has("signatureItems")) {
	                        JSONObject signatureItems = (JSONObject)jsonData.get("signatureItems");
	                        if (signatureItems.has("productId")) {
	                            productId = signatureItems.optString("productId", "");
	                        }
	                    }
	                } catch (JSONException e) {
	                    String errorStr = "";
	                    if (rcpt.length() > 512) {
	                        errorStr = rcpt.substring(0, 512);
	                    } else {
	                        errorStr = rcpt;
	                    }
                       Logger.logException(e,TAG," JSONException / JSON: " + e.getMessage() + " / " + errorStr);                   
                       productId = "";
	                }
                }

                if(skuRecordHash != null) {
                	skuRecord = skuRecordHash.get(productId);
                } else {
                	skuRecord = null;
                }
                
                if (skuRecord == null) {
                	skuRecord = new SkuRecord();
                	skuRecord.sku = "";
                	skuRecord.price = 0;
                }
                
                Logger.debug(TAG, "\u30c7\u30fc\u30bf\u9001\u4fe1");
				sendData(flAry[i].getAbsolutePath(), rcpt, skuRecord.sku, skuRecord.price);
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

}
