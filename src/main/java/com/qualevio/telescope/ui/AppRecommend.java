/*
 * Recommended-apps page. It overrides getUrl to load a fixed page instead of the "url" extra.
 */
package com.qualevio.telescope.ui;

/**
 * 推荐应用：与协议页同站点的推荐页
 */
public class AppRecommend extends SimpleWebView {

    @Override
    protected String getUrl() {
        return "http://telescope.example/ql/telescope_recommend.html";
    }
}
