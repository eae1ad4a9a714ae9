/*
 * Builds the "my" screen: four icon-and-label rows that open the user agreement and privacy pages
 * in SimpleWebView, the feedback screen and the app recommendation screen, plus a top-right text
 * that switches the recommendation row on or off. The on/off state is kept in RecommendUtil, and
 * setShowRec reads it to update the label, the recommendation row and the two images line7 and
 * line8. initView runs after setContentView because every lookup goes through findViewById. Its
 * final check can hide the whole recommendation block whatever the stored state is.
 */
package com.qualevio.telescope.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.RecommendUtil;
import com.qualevio.telescope.util.UiUtil;

public class MyActivity extends BaseActivity implements View.OnClickListener{

    /**
     * recommend_layout, line7 and line8 always change visibility together, so the row and its two
     * images appear or vanish as one block.
     */
    private View recommend_layout;
    private ImageView line7,line8;
    TextView top_right_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_layout);

        initView();
    }

    /**
     * Calls RecommendUtil.setRecommend before reading isShowRecommend. The label is then set to
     * the action that would flip the current state: dismiss_rec when the row is shown, show_rec
     * when it is hidden. INVISIBLE keeps the row's space in the layout, so the other rows do not
     * move.
     */
    private void setShowRec(){
        RecommendUtil.setRecommend();
        if (RecommendUtil.isShowRecommend()){
            top_right_text.setText(R.string.dismiss_rec);
            recommend_layout.setVisibility(View.VISIBLE);
            line7.setVisibility(View.VISIBLE);
            line8.setVisibility(View.VISIBLE);
        }else {
            top_right_text.setText(R.string.show_rec);
            recommend_layout.setVisibility(View.INVISIBLE);
            line7.setVisibility(View.INVISIBLE);
            line8.setVisibility(View.INVISIBLE);
        }
    }

    private void initView() {
        findViewById(R.id.top_return).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.top_title)).setText(R.string.str_my);
        recommend_layout = findViewById(R.id.recommend_layout);
        line7 = findViewById(R.id.line7);
        line8 = findViewById(R.id.line8);
        top_right_text = findViewById(R.id.top_right_text);
        top_right_text.setVisibility(View.VISIBLE);
        top_right_text.setOnClickListener(this);
        // The stored state is applied before the check below, so that check has the last word.
        setShowRec();
        // Each call sets the click listener on a row container and fills its R.id.image and
        // R.id.text children, so all four rows must use a layout with those ids.
        setImageText(R.id.protoco_layout,R.drawable.icon_protoco,R.string.str_protoco);
        setImageText(R.id.secret_layout,R.drawable.icon_secret,R.string.str_secret);
        setImageText(R.id.recommend_layout,R.drawable.icon_recommmend,R.string.str_recommend);
        setImageText(R.id.feedback_layout,R.drawable.icon_feedback,R.string.str_feedback);

        // Hides the recommendation block and its toggle label when UiUtil.isMoreTwoDay returns
        // false or the channel name matches either listed value. The label is hidden too, so
        // setShowRec cannot be reached again on this screen; its only other caller is that label's
        // click.
        if (!UiUtil.isMoreTwoDay() || "oppo".equals(UiUtil.getChannelName(this)) || "vivo".equals(UiUtil.getChannelName(this))){
            recommend_layout.setVisibility(View.INVISIBLE);
            line7.setVisibility(View.INVISIBLE);
            line8.setVisibility(View.INVISIBLE);
            top_right_text.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * fatherId must exist in this layout. If it does not, father is null and setOnClickListener
     * throws.
     */
    private void setImageText(int fatherId,int imgId,int strId){
        View father = findViewById(fatherId);
        father.setOnClickListener(this);
        ((ImageView) father.findViewById(R.id.image)).setImageResource(imgId);
        ((TextView) father.findViewById(R.id.text)).setText(strId);
    }

    @Override
    public void onClick(View v) {
        // The ids come from the rows wired in setImageText plus top_right_text. Any other id falls
        // through without action.
        switch (v.getId()){
            case R.id.protoco_layout://用户协议
                Intent intent = new Intent(this,SimpleWebView.class);
                intent.putExtra("url","http://app-host.example/ql/telescope_user.html");
                startActivity(intent);
                break;
            case R.id.secret_layout://隐私协议
                Intent intent1 = new Intent(this,SimpleWebView.class);
                intent1.putExtra("url","http://app-host.example/ql/telescope_secret.html");
                startActivity(intent1);
                break;
            case R.id.feedback_layout://意见反馈
                startActivity(new Intent(this,FeedbackActivity.class));
                break;
            case R.id.recommend_layout://推荐应用
                Intent intent2 = new Intent(this,AppRecommend.class);
                startActivity(intent2);
                break;
            case R.id.top_right_text:
                // Flips the stored flag first and then redraws through setShowRec, so the label
                // and the visibility follow the new value.
                RecommendUtil.setShowRecommend(!RecommendUtil.isShowRecommend());
                setShowRec();
                break;
        }
    }


}
