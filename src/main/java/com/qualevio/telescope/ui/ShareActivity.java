/*
 * Shows a sharing panel docked to the bottom of the screen as its own Activity, with a grid of
 * share targets built from shareImgRes. Each tap sends either an image file or plain text through
 * ShareUtil, then closes the panel. Callers pass the image path, an optional title string
 * resource, whether to share the image, and the text through the *_KEY extras. Back and the close
 * button just finish the activity.
 */
package com.qualevio.telescope.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevio.telescope.R;
import com.qualevio.telescope.util.ShareUtil;
import com.qualevio.telescope.util.UiUtil;

public class ShareActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{

    /**
     * SHARE_IMG_KEY defaults to true, so text is shared only when a caller sets it to false.
     */
    public static final String PATH_KEY = "path";
    public static final String TITLE_KEY = "title";
    public static final String SHARE_IMG_KEY = "share_img";
    public static final String SHARE_TEXT_KEY = "share_text";
    /**
     * 0 means no title extra was given, and the layout's own title text is kept.
     */
    private int titleStr = 0;
    private boolean isShareImg = true;
    private String shareText;

    private LayoutInflater inflater;
    private String imgPath;
    TextView shareTitleView;

    /**
     * Each row is {drawable, string}, and its index is the grid position that onItemClick switches
     * on, so reordering rows needs the same change in the switch.
     */
    int shareImgRes[][];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWindow();
        setContentView(R.layout.share_pop_layout);
        imgPath = getIntent().getStringExtra(PATH_KEY);
        titleStr = getIntent().getIntExtra(TITLE_KEY,0);
        isShareImg = getIntent().getBooleanExtra(SHARE_IMG_KEY,true);
        shareText = getIntent().getStringExtra(SHARE_TEXT_KEY);
        shareImgRes = new int[][]{
                {R.drawable.share_qq, R.string.share_qq_str},
                {R.drawable.share_wechat, R.string.share_wechat_str},
        };
        setView();
    }

    /**
     * Makes the window full width, 200dp tall and docked to the bottom, with the decor padding
     * removed so the panel reaches the screen edges.
     */
    private void setWindow(){
        Window win=getWindow();
        win.getDecorView().setPadding(0, 0,0,0);
        WindowManager.LayoutParams lp=win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = UiUtil.dp2px(this,200);
        lp.gravity=Gravity.BOTTOM;
        win.setAttributes(lp);
    }

    private void setView(){
        inflater = LayoutInflater.from(this);
        GridView share_girdview = findViewById(R.id.share_girdview);
        share_girdview.setAdapter(new ShareAdapter());
        share_girdview.setOnItemClickListener(this);
        shareTitleView = findViewById(R.id.share_text);
        if (titleStr != 0){
            shareTitleView.setText(titleStr);
        }
        findViewById(R.id.share_close).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 goes to shareForQQ or shareForQQText, and position 1 to the Wechat versions.
        // finish follows either one, so the panel closes after a single choice. Positions without
        // a case do nothing.
        switch (position){
            case 0:
                if (isShareImg){
                    ShareUtil.shareForQQ(this,imgPath);
                }else {
                    ShareUtil.shareForQQText(this,shareText);
                }
                finish();
                break;
            case 1:
                if (isShareImg){
                    ShareUtil.shareForWechat(this,imgPath);
                }else {
                    ShareUtil.shareForWechatText(this,shareText);
                }
                finish();
                break;
        }
    }

    /**
     * Adapter over shareImgRes. getView inflates a new view on every call without reusing
     * convertView. The position check stops reads past the end of the array.
     */
    class ShareAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shareImgRes.length;
        }

        @Override
        public Object getItem(int position) {
            return shareImgRes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.image_text_vertical, null);
            ImageView iv = view.findViewById(R.id.item_image);
            TextView tv = view.findViewById(R.id.item_text);

            if (position < shareImgRes.length){
                iv.setImageResource(shareImgRes[position][0]);
                tv.setText(shareImgRes[position][1]);
            }
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.share_close:
                onBackPressed();
                break;
        }
    }

    /**
     * Closes without any result, the same as the share_close button, which calls this method.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
