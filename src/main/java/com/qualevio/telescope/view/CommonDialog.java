/*
 * Dialog that puts caller content inside a shared frame inflated from common_dialog, made of a
 * title TextView and a LinearLayout. The public constructors build the frame in commonOperate.
 * setContentView installs that frame and adds the caller's view into the LinearLayout.
 */
package com.qualevio.telescope.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevio.telescope.R;
import com.qualevio.telescope.util.UiUtil;

public class CommonDialog extends Dialog {
	private final static String TAG = "CommonDialog";

	protected LinearLayout contentLayout;
	protected View contentView;

	private LayoutInflater inflater;
	private TextView title;

	private Context mContext;


	protected CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public CommonDialog(Context context, int theme) {
		super(context, theme);
		commonOperate(context);
	}

	public CommonDialog(Context context) {
		super(context, R.style.theme_dialog_alert);
		commonOperate(context);
	}

	/**
	 * Caches title and contentLayout. The other methods use these fields, so they work only after
	 * this has run. The title shows toast_str until setTitle replaces it.
	 */
	private void commonOperate(Context c) {
		mContext = c;
		inflater = LayoutInflater.from(mContext);
		contentView = inflater.inflate(R.layout.common_dialog, null);
		title = contentView.findViewById(R.id.common_title);
		title.setText(R.string.toast_str);
		contentLayout = contentView.findViewById(R.id.common_content);
	}

	private void setBackground() {
		contentLayout.setBackgroundResource(R.drawable.white_corner);
	}

	public void setHeaderViewBackGround(int color) {
		title.setBackgroundColor(color);
	}

	@Override
	public void setTitle(int titleStr) {
		// Resource id 0 hides the title. -1 leaves it unchanged. Any other value is loaded as a
		// string resource.
		if (titleStr == 0) {
			title.setVisibility(View.GONE);
		} else if (titleStr != -1) {
			title.setText(titleStr);
		}
	}

	public void setTitleSize(int size) {
		title.setTextSize(size);
	}

	public void setTitle(String titleStr) {
		// Strings that UiUtil.isStringNull rejects hide the title instead of showing it empty.
		if (UiUtil.isStringNull(titleStr)) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(titleStr);
		}
	}

	@Override
	public void setContentView(View v) {
		// The dialog's own content is always the frame. The caller's view is appended to
		// contentLayout, so each call adds one more child there.
		super.setContentView(contentView);
		contentLayout.addView(v);

	}

}
