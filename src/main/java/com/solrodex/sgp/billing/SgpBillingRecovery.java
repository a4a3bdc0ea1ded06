/*
 * Recovers purchases whose receipts are still stored on the device. start() makes and initialises
 * a SgpBillingUtility when none is held, then recovery() lists the stored receipt titles in a
 * dialog and has SgpPfSender post the stored receipts. Every path ends in returnListener, which
 * destroys the billing utility and hands one result to the caller. getProductList with
 * BillingSendHandler is a second path: it fetches the product list first and starts the send from
 * a posted Runnable.
 */
package com.solrodex.sgp.billing;

import app.dialog.DialogHelper;
import app.log.Logger;

import com.solrodex.sgp.R;
import com.solrodex.sgp.activity.SgpBaseActivity;

import android.app.AlertDialog;
import android.os.Handler;

public class SgpBillingRecovery {

	static final String TAG = SgpBillingRecovery.class.getSimpleName();

    SgpBaseActivity  mActivity    = null;
    SgpBillingUtility mBilling    = null;
    private SgpPfSender			mPfSender          = null;
    private AlertDialog         mPfSenderDialog      = null;
    /**
     * Result codes handed to onFinished are -1 for any failure, 0 when no receipt is stored, and
     * otherwise the file count SgpPfSender reports after its last reply.
     */
    public interface BillingRecoveryListener {
        public void onFinished(int count);
    }
    private BillingRecoveryListener mBillingRecoveryListener = null;

    public SgpBillingRecovery(SgpBaseActivity activity) {
        mActivity = activity;
    }

    /**
     * Needs a billing utility already set, and the product list must come back with status 200
     * before stored receipts are read.
     */
    private void getProductList() {
        if (mBilling == null) {
            returnListener(-1);
            return;
        }
        /**
         * 商品リスト取得
         */
        mBilling.getProductListV3(new SgpBillingUtility.GetProductListListener() {
            @Override
            public void onFinished(int status,  String mes) {
                Logger.debug(TAG, "getProductList onFinished status = " + status + " msg = " + mes);
                if (status != 200) {
                    returnListener(-1);
                    return;
                }
                /**
                 * レシート送信
                 */
                mPfSender = new SgpPfSender(mActivity);
                if (mPfSender == null) {
                    returnListener(-1);
                    return;
                }
                final String receiptData = mPfSender.getReceiptData();
                if( receiptData != null ) {
                    String title = mActivity.getString(R.string.recovery_message);
                    // The Runnable is posted to this thread's looper, so it runs only after this
                    // callback returns and mPfSenderDialog has been assigned; this lets the send's
                    // completion find and dismiss the dialog.
                    new Handler().postDelayed(new BillingSendHandler(), 10);
                    try{
                        mPfSenderDialog = DialogHelper.showTextViewDialog(mActivity, receiptData, title);
                    }catch(Exception e){
                    }
                }
            }
        });
    }

    class BillingSendHandler implements Runnable {
        @Override
        public void run() {
            if (mPfSender == null) {
                returnListener(-1);
                return;
            }
            mPfSender.sendReceiptData(new SgpPfSender.OnPfSenderListener() {
                @Override
                public void onFinished(boolean hasError, int count) {
                    Logger.debug(TAG, "sendReceiptData onFinished coutn = " + count);
                    // Dismiss failures are ignored so the result is still reported even if the
                    // dialog can no longer be closed.
                    if(mPfSenderDialog != null){
                        try{
                        	mPfSenderDialog.dismiss();
                    	}catch(Exception e){
                    	    
                    	}
                    }
                    mPfSenderDialog = null;
                    if (hasError) {
                        returnListener(-1);
                    } else {
                        returnListener(count);
                    }
                }
            });        }
    }

    /**
     * Shows the stored receipt titles in a dialog while they are sent. When nothing is stored it
     * reports 0 at once.
     */
    private void recovery() {
        /**
         * レシート送信
         */
        mPfSender = new SgpPfSender(mActivity);
        final String receiptData = mPfSender.getReceiptData();
        if(receiptData == null) {
            returnListener(0);
            return;
        }
        String title = mActivity.getString(R.string.recovery_message);
        mPfSenderDialog = DialogHelper.showTextViewDialog(mActivity, receiptData, title);
        mPfSender.sendReceiptData(new SgpPfSender.OnPfSenderListener() {
            @Override
            public void onFinished(boolean hasError, int count) {
                mPfSenderDialog.dismiss();
                mPfSenderDialog = null;
                returnListener(hasError ? -1 : count);
            }
        });
    }

    /**
     * Destroys and drops the billing utility, then reports once and clears the listener, so a
     * later call for the same start() reaches nobody.
     */
    private void returnListener(int result) {
        if (mBilling != null) {
            mBilling.destroy();
        }
        mBilling = null;
        if (mBillingRecoveryListener != null) {
            mBillingRecoveryListener.onFinished(result);
        }
        mBillingRecoveryListener = null;
    }

    /**
        * 課金回復
        * @param billingRecoveryListener
        */
       public void start(BillingRecoveryListener billingRecoveryListener) {
           mBillingRecoveryListener = billingRecoveryListener;
           // An existing utility is reused without running init again.
           if (mBilling == null) {
               mBilling = new SgpBillingUtility(mActivity); 
               mBilling.init(new SgpBillingUtility.InitListener() {
                   @Override
                   public void onFinished(int status,  String mes) {
                       // Only status 200 from init lets the recovery go on.
                       if (status != 200) {
                           returnListener(-1);
                       } else {
                           recovery();
                       }
                   }
               });
           } else {
               recovery();
           }
       }
}
