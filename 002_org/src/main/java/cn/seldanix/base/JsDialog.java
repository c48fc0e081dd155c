/*
 * Lets a web page open selection (two-button) dialogs and plain message dialogs from JavaScript.
 * The mode is fixed by the factory used: platform AlertDialogs, or layouts inflated once and added
 * into a host container. Each JavascriptInterface entry point posts its work to the main-thread
 * handler. The show helpers then fill in the labels and either build an AlertDialog or swap the
 * inflated view into the container. Button presses call js_dialog_.onDialogCallback with 0 for
 * positive and 1 for negative, but only once setContentViewProxy has supplied a proxy.
 */
package cn.seldanix.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;

public class JsDialog {

	private static final String TAG = "JsDialog";

	/**
	 * Used both to inflate the custom layouts and to look up the localized button labels.
	 */
	private Context mContext = null;
	/**
	 * Inflated once in initDialogs and reused for every message dialog; null in system mode.
	 */
	private FrameLayout mConfirmDialog;
	/**
	 * Inflated once in initDialogs and reused for every selection dialog; null in system mode.
	 */
	private FrameLayout mSelectionDialog;
	/**
	 * Target for the JavaScript callbacks. While it is null, button presses still close the dialog
	 * but the page is told nothing.
	 */
	private ContentViewProxy mContentViewProxy;

	/**
	 * Host view that custom dialogs are added to and removed from; it is null in system mode and
	 * only used in custom mode.
	 */
	ViewGroup mContainer = null;
	/**
	 * The custom dialog view currently attached to mContainer, so that the next show or hide can
	 * remove it.
	 */
	View mLastDialog = null;
	/**
	 * The AlertDialog currently showing in system mode. It is cleared by its own dismiss listener.
	 */
	private Dialog mSystemDialog;
	/**
	 * Chooses the path for every call, and initDialogs reads it, so it is set before initDialogs
	 * runs in the constructor.
	 */
	private boolean mUseSystemDialog = false;
	// a page calls on the engine's thread; the dialogs are built and shown on the UI thread
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	private JsDialog(Context context, ViewGroup container,
			boolean is_system_dialog) {
		mContext = context;
		mContainer = container;

		mUseSystemDialog = is_system_dialog;

		initDialogs();
	}

	/**
	 * System mode passes no container because AlertDialogs attach themselves to the activity
	 * window.
	 */
	public static JsDialog creatSystemDialog(Activity activity) {
		JsDialog js_dialog = new JsDialog(activity, null, true);
		return js_dialog;
	}

	/**
	 * Custom mode needs a container; both layouts are inflated here, at construction.
	 */
	public static JsDialog createCustomDialog(Activity activity,
			ViewGroup container) {
		JsDialog js_dialog = new JsDialog(activity, container, false);
		return js_dialog;
	}

	/**
	 * May be called after construction; each click listener reads the field at click time, so a
	 * proxy set later still gets callbacks.
	 */
	public void setContentViewProxy(ContentViewProxy content_view_proxy) {
		mContentViewProxy = content_view_proxy;
	}

	/**
	 * Selection dialog without the scrolling detail text. In custom mode this forwards to the
	 * six-argument overload with a null detail string, and that overload does the posting.
	 */
	@JavascriptInterface
	public void showSelectDialog(final String title, final String content, final String btn_type,
			final String positive_str, final String negative_str) {

		if (mUseSystemDialog) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					showSystemSelectDialog(title, content, btn_type, positive_str,
							negative_str);
				}
			});
		} else {
			showSelectDialog(title, content, null, btn_type, positive_str,
					negative_str);
		}

	}

	/**
	 * In system mode the detail text is dropped with a logged error, and the call goes back to the
	 * five-argument overload, which posts the AlertDialog.
	 */
	@JavascriptInterface
	public void showSelectDialog(final String title, final String content,
			final String detail_scroll_str, final String btn_type, final String positive_str,
			final String negative_str) {

		if (mUseSystemDialog) {
			Log.e(TAG,
					"showSelectDialog(): system dialog not support 'detail_scroll_str'");
			showSelectDialog(title, content, btn_type, positive_str,
					negative_str);
		} else {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					showCustomSelectDialog(title, content, detail_scroll_str, btn_type,
							positive_str, negative_str);
				}
			});
		}

	}

	/**
	 * In system mode this only logs an error; nothing is shown.
	 */
	@JavascriptInterface
	public void showConfirmDialog(final String title, final String content,
			final String detail_scroll_str) {

		if (mUseSystemDialog) {
			Log.e(TAG, "showConfirmDialog(): system dialog not support yet");
		} else {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					showCustomConfirmDialog(title, content, detail_scroll_str);
				}
			});
		}
	}

	/**
	 * Listeners are attached once here; later shows only change text and visibility, so the same
	 * buttons keep working across dialogs.
	 */
	private void initDialogs() {
		if (!mUseSystemDialog) {
			mConfirmDialog = (FrameLayout) FrameLayout.inflate(mContext,
					R.layout.js_dialog_confirm, null);

			mSelectionDialog = (FrameLayout) FrameLayout.inflate(mContext,
					R.layout.js_dialog_selection, null);

			View btn_selection_positive = mSelectionDialog
					.findViewById(R.id.btn_selection_positive);
			btn_selection_positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Positive button reports 0 to the page, then removes the dialog from the
					// container.
					if (mContentViewProxy != null)
						mContentViewProxy
								.evaluateJavaScript("js_dialog_.onDialogCallback(0);");
					hideDialog();
				}
			});

			View btn_selection_negative = mSelectionDialog
					.findViewById(R.id.btn_selection_negative);
			btn_selection_negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mContentViewProxy != null)
						mContentViewProxy
								.evaluateJavaScript("js_dialog_.onDialogCallback(1);");
					hideDialog();
				}
			});

			// The message dialog's close button only hides; unlike the selection buttons it sends
			// no callback to the page.
			View btn_confirm = mConfirmDialog
					.findViewById(R.id.btn_close_confirm);
			btn_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDialog();
				}
			});
		}
	}

	@SuppressLint("NewApi")
	private void showSystemSelectDialog(String title, String content,
			String btn_type, String positive_str, String negative_str) {

		if (mUseSystemDialog) {
			String positive_string;
			String negative_string;

			// Button labels: "YesNo" and "ConfirmCancel" use localized resources, and "Custom"
			// uses the caller's strings. For example, "Custom" with positive "OK" and a null
			// negative string falls to the else branch, which logs and returns without showing
			// anything.
			if (btn_type.equals("YesNo")) {
				positive_string = mContext.getResources().getString(
						R.string.JsDialog_Yes);
				negative_string = mContext.getResources().getString(
						R.string.JsDialog_No);
			} else if (btn_type.equals("ConfirmCancel")) {
				positive_string = mContext.getResources().getString(
						R.string.JsDialog_Confirm);
				negative_string = mContext.getResources().getString(
						R.string.JsDialog_Cancel);
			} else if (btn_type.equals("Custom") && positive_str != null
					&& negative_str != null) {
				positive_string = positive_str;
				negative_string = negative_str;
			} else {
				Log.e(TAG, "showSelectDialog(): unknow btn_type=" + btn_type);
				return;
			}

			// "NOTITLE" means the dialog is shown without a title
			if (title.equals("NOTITLE")) {
				title = "";
			}
			String message_content = content;

			// Only one system dialog is kept; an older one still open is dismissed before the new
			// one replaces it.
			if (mSystemDialog != null) {
				mSystemDialog.dismiss();
			}

			// AlertDialog buttons close the dialog themselves after their listener runs, so these
			// listeners only report 0 or 1 to the page.
			mSystemDialog = new AlertDialog.Builder(mContext)
					.setTitle(title)
					.setMessage(message_content)
					.setPositiveButton(positive_string,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mContentViewProxy != null) {
										mContentViewProxy
												.evaluateJavaScript("js_dialog_.onDialogCallback(0);");
									}
								}
							})
					.setNegativeButton(negative_string,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mContentViewProxy != null)
										mContentViewProxy
												.evaluateJavaScript("js_dialog_.onDialogCallback(1);");
								}
							}).create();
			mSystemDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mSystemDialog = null;
						}
					});

			// Outside touches would close the dialog without a button press, so the page would get
			// no callback.
			mSystemDialog.setCanceledOnTouchOutside(false);
			mSystemDialog.show();
		}

	}

	private void showCustomSelectDialog(String title, String content,
			String detail_scroll_str, String btn_type, String positive_str,
			String negative_str) {
		if (!mUseSystemDialog) {

			String positive_string;
			String negative_string;

			if (btn_type.equals("YesNo")) {
				positive_string = mContext.getResources().getString(
						R.string.JsDialog_Yes);
				negative_string = mContext.getResources().getString(
						R.string.JsDialog_No);
			} else if (btn_type.equals("ConfirmCancel")) {
				positive_string = mContext.getResources().getString(
						R.string.JsDialog_Confirm);
				negative_string = mContext.getResources().getString(
						R.string.JsDialog_Cancel);
			} else if (btn_type.equals("Custom") && positive_str != null
					&& negative_str != null) {
				positive_string = positive_str;
				negative_string = negative_str;
			} else {
				Log.e(TAG, "showSelectDialog(): unknow btn_type=" + btn_type);
				return;
			}

			// Texts are overwritten on the shared view on every call, so a second call replaces
			// the content of one already showing.
			TextView text_content_view = (TextView) mSelectionDialog
					.findViewById(R.id.js_selection_context);
			text_content_view.setText(content);

			TextView positive_btn_view = (TextView) mSelectionDialog
					.findViewById(R.id.btn_selection_positive);
			positive_btn_view.setText(positive_string);
			TextView negative_btn_view = (TextView) mSelectionDialog
					.findViewById(R.id.btn_selection_negative);
			negative_btn_view.setText(negative_string);

			TextView title_view = (TextView) mSelectionDialog
					.findViewById(R.id.js_selection_title);
			if (!title.equals("NOTITLE")) {
				title_view.setText(title);
				title_view.setVisibility(View.VISIBLE);
			} else {
				title_view.setVisibility(View.GONE);
			}

			FrameLayout detail_scroll_container = (FrameLayout) mSelectionDialog
					.findViewById(R.id.js_scrollview_container);

			// Clears the detail text left over from an earlier call; without this a dialog with no
			// detail string would still show old text.
			detail_scroll_container.removeAllViews();

			// A null or empty detail string leaves the scroll area empty; otherwise a fresh scroll
			// layout is inflated on each call.
			if (detail_scroll_str != null && detail_scroll_str.length() > 0) {

				FrameLayout select_scrollview = (FrameLayout) FrameLayout
						.inflate(mContext, R.layout.js_dialog_scrollview, null);

				TextView detail_text = (TextView) select_scrollview
						.findViewById(R.id.detail_text_view);
				detail_text.setText(detail_scroll_str);

				detail_scroll_container.addView(select_scrollview,
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));
			}

			showDialog(mSelectionDialog);
		}
	}

	/**
	 * Same filling steps as the selection dialog, but there are no button labels to choose.
	 */
	private void showCustomConfirmDialog(String title, String content,
			String detail_scroll_str) {
		if (!mUseSystemDialog) {
			TextView text_content_view = (TextView) mConfirmDialog
					.findViewById(R.id.js_confirm_context);
			text_content_view.setText(content);

			TextView title_view = (TextView) mConfirmDialog
					.findViewById(R.id.js_confirm_title);
			if (!title.equals("NOTITLE")) {
				title_view.setText(title);
				title_view.setVisibility(View.VISIBLE);
			} else {
				title_view.setVisibility(View.GONE);
			}

			FrameLayout detail_scroll_container = (FrameLayout) mConfirmDialog
					.findViewById(R.id.js_scrollview_container);

			detail_scroll_container.removeAllViews();

			if (detail_scroll_str != null && detail_scroll_str.length() > 0) {

				FrameLayout confirm_scrollview = (FrameLayout) FrameLayout
						.inflate(mContext, R.layout.js_dialog_scrollview, null);

				TextView detail_text = (TextView) confirm_scrollview
						.findViewById(R.id.detail_text_view);
				detail_text.setText(detail_scroll_str);

				detail_scroll_container.addView(confirm_scrollview,
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));
			}

			showDialog(mConfirmDialog);
		}
	}

	/**
	 * Only one custom dialog is attached at a time. For example, showing the selection dialog
	 * while the message dialog is up first removes the message dialog, then adds the new view.
	 */
	private void showDialog(View dialog) {
		if (mLastDialog != null) {
			mContainer.removeView(mLastDialog);
			mLastDialog = null;
		}

		// Full-size params make the dialog view cover the whole container.
		mContainer.addView(dialog, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mLastDialog = dialog;
		// The container is made visible here and hidden again in hideDialog, so it is only visible
		// while a dialog is attached.
		mContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing if no dialog is attached, so a repeated click or hide leaves the container as
	 * it is.
	 */
	private void hideDialog() {
		if (mLastDialog != null) {
			mContainer.removeView(mLastDialog);
			mLastDialog = null;
			mContainer.setVisibility(View.GONE);
		}
	}
}
