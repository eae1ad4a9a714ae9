/*
 * Screen for the level: it builds the view, creates a GradienterSersorManager with itself as the
 * callback, and on each reading passes two tilt angles to GradienterView and shows their absolute
 * whole-degree values as text. The manager stops listening in onDestroy.
 */
package com.qualevio.telescope.ui.gradienter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.R;

/**
 * 水平仪入口
 */
public class GradienterActivity extends BaseActivity implements GradienterSersorManager.SersorCallback {

    private TextView horizal_degree;
    private TextView vertical_degree;

    private GradienterView gradienterView;

    private GradienterSersorManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gradienter_layout);
        initView();
        getSensor();
    }

    private void initView() {
        ((TextView) findViewById(R.id.top_title)).setText(R.string.normal_level);
        findViewById(R.id.top_return).setVisibility(View.VISIBLE);
        horizal_degree = findViewById(R.id.horizal_degree);
        vertical_degree = findViewById(R.id.vertical_degree);

    }

    private void getSensor() {
        // Assigned before the manager registers its listeners, because refreshData uses it on
        // every reading.
        gradienterView = findViewById(R.id.gradienter_view);
        manager = new GradienterSersorManager(this,this);
        manager.initSersor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(manager!=null){
            manager.unregister();
        }
    }

    @Override
    public void refreshData(float Xvalue, float Yvalue, float Zvalue) {
        // The view takes Z as its Y and the negated Y as its Z. For Y=12.7 and Z=-5.3 it gets
        // yVal=-5 and zVal=-12. The texts read 5 and 12 degrees, because the int cast truncates
        // toward zero before Math.abs.
        gradienterView.setYZValue(Zvalue, -Yvalue);
        horizal_degree.setText(Math.abs((int) Zvalue) + getString(R.string.degree_text));
        vertical_degree.setText(Math.abs((int) Yvalue) + getString(R.string.degree_text));
        gradienterView.invalidate();
    }
}
