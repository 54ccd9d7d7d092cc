/*
 * Shows the signed-in user's score records in a paged list, loading one page per request and
 * adding it to an accumulated record list. After each load the displayed list is rebuilt from
 * every loaded record, with ad placeholder rows (type 1) inserted and, while pages remain, a
 * trailing "more" row (type 2) whose tap loads the next page. pageNo and pageCount decide whether
 * that row appears. An interstitial timer is armed on resume and cancelled on pause.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.account.AccountManager;
import app.util.TextUtils2;

import adapter.BaseListAdapter;

import app.model.ScorePage;
import app.model.ScoreRecord;

import holder.ViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 积分列表界面
 */
public class UnifyScoreListActivity extends BasePluginActivity {

    private PinnedSectionListView listView = null;
    private BaseListAdapter adapter = null;
    private View emptyView = null;

    /**
     * Index of the next page to request; it is incremented only after a successful load.
     */
    private Integer pageNo = 0;
    /**
     * Stays null until the first response and then holds that response's total page count.
     */
    private Integer pageCount = null;
    /**
     * Holds only real records across all loaded pages; ad and "more" rows go into a separate list
     * given to the adapter.
     */
    private List scores = new ArrayList();
    /**
     * Posted 30 s after each resume and removed on pause. The 180000 ms interstitial delay is only
     * passed when the app is not ad-free.
     */
    private final Runnable interstitialTask = () ->
    {
        showInterstitialAd();
        if (!isAdFree()) {
            showInterstitialDelayed(180000);
        }
    };

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_score_list);
        initToolbar();
        setTitle(R.string.lib_plugins_wdjf);

        listView = (PinnedSectionListView) findViewCompat(R.id.lv_scores);
        emptyView = findViewCompat(R.id.tv_empty);

        // Type 0 rows show a record, type 1 rows host a native ad, and type 2 uses the "more"
        // layout with nothing bound to it.
        adapter = new BaseListAdapter(this) {
            @Override
            public void bindView(ViewHolder viewHolder, ItemKind data, int position, int type) {
                ScoreRecord score = (ScoreRecord) data;
                switch (type) {
                    case 0:
                        viewHolder.setText(R.id.tv_info,score.getInfo());
                        viewHolder.setText(R.id.tv_date,TextUtils2.formatDateTime(new Date(score.getTime())));
                        TextView tvScore = (TextView) viewHolder.getView(R.id.tv_score);
                        // Zero counts as a gain: 5 shows "+5" and 0 shows "+0", while -3 shows
                        // "-3" in the hint color.
                        if (score.getScore() >= 0) {
                            tvScore.setText("+" + score.getScore());
                            tvScore.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } else {
                            tvScore.setText("" + score.getScore());
                            tvScore.setTextColor(getResources().getColor(R.color.lib_common_text_hint));
                        }
                        break;
                    case 1:
                        showNativeAd((ViewGroup) viewHolder.getItemView());
                        break;
                }
            }
        };
        adapter.addItemLayout(0, R.layout.lib_plugins_activity_unify_score_list_item, false);
        adapter.addItemLayout(1, R.layout.lib_plugins_list_ad_item, false);
        adapter.addItemLayout(2, R.layout.lib_plugins_activity_unify_score_list_item_more, false);
        // The adapter starts with the empty list, so the empty view shows until the first page
        // arrives.
        adapter.setItems(scores);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        // Only the "more" row reacts to taps. Record and ad rows do nothing.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ScoreRecord score = (ScoreRecord) adapter.getItem(position);
            if (score.getType() == 2) {
                loadScores();
            }
        });
        loadScores();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads start 30 seconds after every resume.
        emptyView.postDelayed(interstitialTask, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the task on pause stops the 30 s timer from firing while the screen is not in
        // front. It also keeps posts from piling up over repeated resumes.
        emptyView.removeCallbacks(interstitialTask);
    }

    /* 加载积分列表  */
    private void loadScores() {
        // Without a signed-in user the screen shows an error and closes instead of sending a
        // request.
        if (getApp().getUser() == null) {
            //未登陆，无法获取
            showErrorToastResShort(R.string.lib_plugins_qxdlzh);
            finish();
            return;
        }

        showLoading(R.string.lib_common_jzz);
        AccountManager.getInstance().listScoreRecords(getApp(), pageNo, (success, ret) ->
        {
            hideLoading();
            // A failed page also closes the screen, even when earlier pages are already shown.
            if (!success) {
                showErrorToastResShort(R.string.lib_plugins_jzsjsb);
                finish();
                return;
            }
            // Incremented before the list is built, so the "more" check compares pages loaded
            // against the total.
            pageNo++;
            ScorePage sp = (ScorePage) ret;
            pageCount = sp.getTotalPages();
            scores.addAll(sp.getContent());
            // The list is rebuilt from scratch each time, so ads stay after every 6th record
            // across page boundaries.
            List list = new ArrayList();
            // 每6条记录后插入一个广告项
            for (int i = 0; i < scores.size(); i++) {
                list.add(scores.get(i));
                // With 14 records, ads follow the 6th and 12th records, giving 16 rows before any
                // "more" row.
                if ((i + 1) % 6 == 0) {
                    list.add(new ScoreRecord(1));
                }
            }
            // Fewer than 6 records still get one ad at the end, so with 0 records the list holds a
            // single ad row.
            if (scores.size() < 6) {
                list.add(new ScoreRecord(1));
            }
            // 还有未加载的页时追加“更多”项
            if (pageNo < pageCount) {
                ScoreRecord more = new ScoreRecord(2);
                list.add(more);
            }
            runOnUiThreadSafe(() -> {
                // The adapter gets the rebuilt list, while scores keeps only the real records for
                // the next merge.
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            });
        });
    }

}
