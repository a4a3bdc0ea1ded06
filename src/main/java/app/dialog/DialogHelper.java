/*
 * Static helpers build, show and return AlertDialogs from an Activity, each with an optional
 * title, a message or custom view, and up to three buttons. Every public entry point reaches
 * buildDialog, either directly or through createDialog. The entry points differ only in the button
 * labels, callback and content view they pass. All button presses go to one DialogClickCallback,
 * which gets the pressed button's identifier. After showing the dialog, buildDialog centers the
 * button bar and sets the window to 80% of the screen width.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.Logger;

import com.solrodex.sgp.R;

public abstract class DialogHelper {

    private static final String TAG = "DialogHelper";

    /**
     * Shows an OK/Cancel dialog with no title and does not return the dialog.
     */
    public static void showMessage(Activity origin,
                                   DialogClickCallback callback, String message) {
        showTitledMessage(origin, callback, message, null);
    }

    public static void showTitledMessage(Activity origin,
                                         DialogClickCallback callback, String message, String title) {
        // The labels come from the platform's OK and Cancel strings, so the first becomes the
        // positive button and the second the negative one.
        String[] buttons = new String[]{origin.getApplicationContext()
                .getResources().getString(android.R.string.ok),
                origin.getApplicationContext().getResources()
                        .getString(android.R.string.cancel)};
        // The created dialog is dropped here, so callers can react only through the callback.
        createDialog(origin, callback, message, title, buttons);
    }

    //built-in CreateDialog call
    public static AlertDialog createDialog(final Activity origin, final DialogClickCallback callback,
                                           final String message, final String title, final String[] buttons) {
        // Passes no custom view and turns off the two-button sizing, so the content is the message
        // alone.
        return buildDialog(origin, callback, message, title, buttons, null, false);
    }

    //dialog factory
    public static AlertDialog buildDialog(final Activity origin, final DialogClickCallback callback,
                                          final String message, String title, String[] buttons, View view, boolean isMultiBtn) {
        Logger.info(TAG, "showDialog message = " + message + " title = " + title);
        AlertDialog alertDialog = null;
        try {
            // With no text and no view there is nothing to display, so no dialog is created.
            if (message == null && view == null) {
                return null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(origin);
            if (title != null) {
                builder.setTitle(title);
            }
            if (view != null) {
                builder.setView(view);
            }
            if (message != null) {
                builder.setMessage(message);
            }

            // A null array falls back to a single OK button. An empty array makes buttons[0]
            // throw, and the catch below then returns null.
            if (buttons == null) {
                buttons = new String[]{origin.getApplicationContext().getResources()
                        .getString(android.R.string.ok)};
            }

            // Every button shares the same callback, and which is the AlertDialog button constant
            // (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL), so one callback can tell the
            // buttons apart. With a null callback a press only closes the dialog.
            builder.setPositiveButton(buttons[0],
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (callback != null) {
                                callback.onClick(which);
                            }
                        }
                    });

            if (buttons.length > 1) {
                builder.setNegativeButton(buttons[1],
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (callback != null) {
                                    callback.onClick(which);
                                }
                            }
                        });
            }

            // A third label becomes the neutral button, and labels after the third are ignored.
            if (buttons.length > 2) {
                builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {if (callback != null) {
                        callback.onClick(which);
                    }
                    }
                });
            }

            // Neither the back key nor a tap outside the dialog dismisses it, so it closes through
            // its buttons or through code that dismisses it.
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            // getButton gives the button views only once the dialog has been shown, so the layout
            // changes below must come after show().
            alertDialog.show();

            // Treats the button bar as a LinearLayout and centers the buttons in it. If the parent
            // is some other type, the cast throws, and the catch returns the dialog that is
            // already showing.
            LinearLayout layout = (LinearLayout) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
            layout.setGravity(Gravity.CENTER);

            DisplayMetrics dm = new DisplayMetrics();
            origin.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            WindowManager.LayoutParams alertDialogParams = alertDialog.getWindow().getAttributes();
            // The window takes 80% of the screen width, so a 1080-pixel-wide screen gives an
            // 864-pixel dialog.
            alertDialogParams.width = (int) (width * .80);
            alertDialog.getWindow().setAttributes(alertDialogParams);
            View negativeButton;

            // Applies only when the caller asks for it and exactly two labels were given. The
            // positive button gets 60% of the dialog width and the negative 30%, for example 518
            // and 259 pixels on an 864-pixel dialog.
            if (isMultiBtn && buttons.length == 2) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // The unit is pixels. getTextSize() also returns pixels, so this
                // scales the text 1.5 times.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * 1.5F);
                button.setLayoutParams(new LinearLayout.LayoutParams((int) (alertDialogParams.width * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT));
                negativeButton.setLayoutParams(new LinearLayout.LayoutParams((int) (alertDialogParams.width * 0.3), ViewGroup.LayoutParams.WRAP_CONTENT));
            }

        } catch (Exception e) {
            // A failure is only printed, and the result is whatever dialog was created by then,
            // which may be null.
            e.printStackTrace();
        }
        return alertDialog;
    }

    /**
     * With no bitmap, falls back to a plain message dialog with one OK button. Otherwise the
     * message and image go into an inflated layout that becomes the dialog's view.
     */
    public static AlertDialog showImageDialog(Activity origin, DialogClickCallback callback, String message, Bitmap data, String title) {
        AlertDialog alertDialog = null;
        if (data == null) {
            alertDialog = buildDialog(origin, callback, message, title, null, null, false);
        } else {
            String[] buttons = new String[]{origin.getApplicationContext()
                    .getResources().getString(android.R.string.ok),
            };

            LayoutInflater li = LayoutInflater.from(origin);
            View layout = li.inflate(R.layout.dialog_image_text, null);
            ((TextView) layout.findViewById(R.id.image_text)).setText(message);
            ((ImageView) layout.findViewById(R.id.image)).setImageBitmap(data);
            // The message is passed as null because the text is shown inside the view, and the
            // non-null view stops buildDialog from returning early.
            alertDialog = buildDialog(origin, callback, null, title, buttons, layout, false);
        }

        return alertDialog;
    }

    public static AlertDialog showMessageWithCallback(Activity origin,
                                                      DialogClickCallback callback, String message) {
        return showTitledMessageWithCallback(origin, callback, message, null);
    }

    /**
     * Works like showTitledMessage but has a single OK button and returns the dialog to the
     * caller.
     */
    public static AlertDialog showTitledMessageWithCallback(Activity origin,
                                                            DialogClickCallback callback, String message, String title) {
        String[] buttons = new String[]{origin.getApplicationContext()
                .getResources().getString(android.R.string.ok),
        };
        return createDialog(origin, callback, message, title, buttons);
    }

    public static AlertDialog showAlert(Activity origin,
                                        String message) {
        return showTitledAlert(origin, message, null);
    }

    /**
     * There is no callback, so the OK button only closes the dialog.
     */
    public static AlertDialog showTitledAlert(Activity origin,
                                              String message, String title) {

        return createDialog(origin, null, message, title, new String[]{origin
                .getApplicationContext().getResources()
                .getString(android.R.string.ok)});
    }

    // ---interface---//
    public interface DialogClickCallback {
        /**
         * which is the AlertDialog button constant of the pressed button.
         */
        public void onClick(int which);
    }

    /**
     * Puts the message into a TextView of the inflated layout instead of the builder's message
     * area, and sets no callback.
     */
    public static AlertDialog showTextViewDialog(Activity origin, String message, String title) {
        String[] buttons = new String[] { origin.getApplicationContext().getResources()
                .getString(android.R.string.ok), };

        LayoutInflater li = LayoutInflater.from(origin);
        View layout = li.inflate(R.layout.dialog_text, null);
        ((TextView) layout.findViewById(R.id.message)).setText(message);
        return buildDialog(origin, null, null, title, buttons, layout, false);
    }
}
