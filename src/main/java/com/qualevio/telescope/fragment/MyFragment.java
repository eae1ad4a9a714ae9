/*
 * Builds the personal page: a title, tap rows for terms, privacy policy, app recommendation and
 * feedback, and a top-right toggle that shows or hides the recommendation row. All taps go to one
 * onClick that switches on the view id. Terms and privacy open SimpleWebView with a page address
 * chosen by the build's channel name. The toggle flips the stored recommendation choice through
 * RecommendUtil and then calls setShowRec, which updates the button text, the row and its two
 * divider lines. Page start and end are reported to the analytics agent on resume and pause.
 */
package com.qualevio.telescope.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.qualevio.telescope.R;
import com.qualevio.telescope.ui.AppRecommend;
import com.qualevio.telescope.ui.FeedbackActivity;
import com.qualevio.telescope.ui.SimpleWebView;
import com.qualevio.telescope.util.RecommendUtil;
import com.qualevio.telescope.util.UiUtil;

public class MyFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_layout, container, false);

        initView(view);
        return view;
    }

    /**
     * setShowRec always changes the row and its two divider lines together, so they share one
     * visibility.
     */
    private View recommend_layout;
    private ImageView line7, line8;

    /**
     * initView passes false, so only a tap on the toggle produces a toast.
     * RecommendUtil.setRecommend runs before the stored choice is read.
     */
    private void setShowRec(boolean showToast) {
        RecommendUtil.setRecommend();
        if (RecommendUtil.isShowRecommend()) {
            // The button text and the row state are both set from the same isShowRecommend result.
            top_right_text.setText(R.string.dismiss_rec);
            recommend_layout.setVisibility(View.VISIBLE);
            line7.setVisibility(View.VISIBLE);
            line8.setVisibility(View.VISIBLE);
            if (showToast)
                Toast.makeText(context, R.string.show_rec_toast, Toast.LENGTH_SHORT).show();
        } else {
            top_right_text.setText(R.string.show_rec);
            // INVISIBLE rather than GONE keeps the hidden row's space in the layout.
            recommend_layout.setVisibility(View.INVISIBLE);
            line7.setVisibility(View.INVISIBLE);
            line8.setVisibility(View.INVISIBLE);
            if (showToast)
                Toast.makeText(context, R.string.dismiss_rec_toast, Toast.LENGTH_SHORT).show();
        }

        // vivo/oppo/小米 渠道不显示推荐
        String channel = UiUtil.getChannelName(context);
        // This check runs after the branch above and overrides it. When isMoreTwoDay is false or
        // the channel is one of these three, the row stays hidden whatever the stored choice. The
        // button text still follows the choice.
        if (!UiUtil.isMoreTwoDay()
                || "oppo".equals(channel) || "vivo".equals(channel) || "xiaomi".equals(channel)) {
            recommend_layout.setVisibility(View.INVISIBLE);
            line7.setVisibility(View.INVISIBLE);
            line8.setVisibility(View.INVISIBLE);
        }
    }

    TextView top_right_text;

    private void initView(View root) {
        ((TextView) root.findViewById(R.id.top_title)).setText(R.string.str_my);

        recommend_layout = root.findViewById(R.id.recommend_layout);
        line7 = root.findViewById(R.id.line7);
        line8 = root.findViewById(R.id.line8);

        top_right_text = root.findViewById(R.id.top_right_text);
        top_right_text.setVisibility(View.VISIBLE);
        top_right_text.setOnClickListener(this);

        // Must run after the row, the two lines and top_right_text are found, because setShowRec
        // writes to all of them and would hit null fields if called earlier.
        setShowRec(false);

        setImageText(root, R.id.protoco_layout, R.drawable.icon_protoco, R.string.str_protoco);
        setImageText(root, R.id.secret_layout, R.drawable.icon_secret, R.string.str_secret);

        // The recommendation row keeps its click listener even while setShowRec hides it, but an
        // INVISIBLE view receives no taps.
        setImageText(root, R.id.recommend_layout, R.drawable.icon_recommmend, R.string.str_recommend);
        setImageText(root, R.id.feedback_layout, R.drawable.icon_feedback, R.string.str_feedback);
    }

    /**
     * Gives a row its click listener, icon and label. The child ids image and text are looked up
     * inside the given row, so all rows can reuse the same child ids without clashing.
     */
    private void setImageText(View root, int fatherId, int imgId, int strId) {
        View father = root.findViewById(fatherId);
        father.setOnClickListener(this);
        ((ImageView) father.findViewById(R.id.image)).setImageResource(imgId);
        ((TextView) father.findViewById(R.id.text)).setText(strId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.protoco_layout:
                // 服务条款
                String url = "http://telescope.example/ql/telescope_user.html";
                // The channel name is read anew for each comparison. An unlisted or null channel
                // keeps the default address, because equals is called on the literal.
                if ("huawei".equals(UiUtil.getChannelName(context))) {
                    url = "http://telescope.example/ql/telescope_user_partner.html";
                } else if ("vivo".equals(UiUtil.getChannelName(context))) {
                    url = "http://telescope.example/ql/telescope_user_vivo.html";
                }

                Intent intent = new Intent(context, SimpleWebView.class);
                intent.putExtra("url", url);
                startActivity(intent);
                break;
            case R.id.secret_layout:
                // 隐私政策
                String url2 = "http://telescope.example/ql/telescope_secret.html";
                if ("huawei".equals(UiUtil.getChannelName(context))) {
                    url2 = "http://telescope.example/ql/telescope_secret_partner.html";
                } else if ("vivo".equals(UiUtil.getChannelName(context))) {
                }
                Intent intent2 = new Intent(context, SimpleWebView.class);
                intent2.putExtra("url", url2);
                startActivity(intent2);
                break;
            case R.id.feedback_layout:
                // 反馈
                startActivity(new Intent(context, FeedbackActivity.class));
                break;
            case R.id.recommend_layout:
                // 推荐App
                Intent appIntent = new Intent(context, AppRecommend.class);
                startActivity(appIntent);
                break;
            case R.id.top_right_text:
                // The choice is flipped first so that setShowRec reads the new value, and passing
                // true makes a toast confirm the change.
                RecommendUtil.setShowRecommend(!RecommendUtil.isShowRecommend());
                setShowRec(true);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("MyFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyFragment");
    }
}
