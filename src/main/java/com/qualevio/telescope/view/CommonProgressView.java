/*
 * Shows one shared, cancelable progress dialog built on CommonDialog, with a message from a string
 * resource, and dismisses it on request. All state is static, so every caller shares one instance.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevio.telescope.R;

public class CommonProgressView {
	public static final int PROGRESS_KEY = 1000;
	private static CommonDialog mProgressDialog;
	/**
	 * Count of progress dialogs on screen. It is raised when one is shown and lowered by its
	 * dismiss listener. While it is above zero, new show requests do nothing.
	 */
	private static int progressControl = 0;

	public static void showProgressDialog(Context c, final Handler h, int resId) {
		try {
			if (progressControl == 0) {
				mProgressDialog = new CommonDialog(c);

				mProgressDialog.setTitle(0);
				View contentView = LinearLayout.inflate(c, R.layout.window_layout, null);
				TextView text = contentView.findViewById(R.id.progress_message);
				if (resId != 0) {
					text.setText(resId);
				}
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						progressControl--;
					}
				});
				mProgressDialog.setContentView(contentView);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(true);
				if (progressControl == 0) {
					progressControl++;
					if (h != null) {
						// Posts PROGRESS_KEY to the handler after 30 seconds. What that does is
						// decided by the handler's owner.
						h.sendEmptyMessageDelayed(PROGRESS_KEY, 30000);
					}
					mProgressDialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void dismissProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
