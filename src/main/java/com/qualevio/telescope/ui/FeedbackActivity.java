/*
 * Feedback screen. The trimmed text from the input box is sent through the system share chooser,
 * and the user picks the app that sends it.
 */
package com.qualevio.telescope.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.UiUtil;

/**
 * 意见反馈：输入内容后以文本分享发出
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText feedback_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        ((TextView) findViewById(R.id.top_title)).setText(R.string.str_feedback);
        findViewById(R.id.top_return).setVisibility(View.VISIBLE);
        feedback_text = findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The input is trimmed first, so text made only of spaces counts as empty.
        String text = feedback_text.getText().toString().trim();
        // When UiUtil.isStringNull accepts the text, a toast is shown and nothing is sent.
        if (UiUtil.isStringNull(text)) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // No recipient is set, so the text goes wherever the chosen app sends it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.str_feedback)));
    }
}
