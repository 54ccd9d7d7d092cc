/*
 * Shows up to three payment rows and keeps one of them marked as the chosen payment method. During
 * construction it inflates the row layout and hides every row. It then shows each row whose
 * channel PaymentManager reports and passes a default channel to selectPayMethod. Row clicks take
 * the same selectPayMethod path, which restyles all rows and stores the method string; when the
 * method changed, it calls the listener with (true, method).
 */
package com.garrolix.libs.android.plugins.pay.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import app.util.TextUtils2;

import pay.PaymentManager;

public class PaymentsLayout extends LinearLayout
{
    private ViewGroup wechatRow = null;
    private ViewGroup alipayRow = null;
    private ViewGroup googleRow = null;

    /**
     * Current channel string, or null when no channel was available at construction; getPayMethod
     * returns it as is.
     */
    private String payMethod = null;

    private OnLoadDataCallback payMethodChangedListener = null;

    public PaymentsLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // initViews runs inside the constructor, before any listener can be set, so selecting the
        // default never reaches a listener.
        initViews();
    }

    private void updateRowStyle(ViewGroup row,boolean selected)
    {
        int textSelectedColor = getResources().getColor(R.color.lib_plugins_text_vip_selected);
        int textDeactiveColor = getResources().getColor(R.color.lib_plugins_text_vip_deactive);

        ImageView iv = row.findViewById(R.id.iv_icon);
        TextView tv = row.findViewById(R.id.tv_name);
        IconTextView itv = row.findViewById(R.id.itv_icon);
        // A selected row gets the selected colour and a visible icon; otherwise the icon is
        // removed from layout with GONE.
        if(selected){
            tv.setTextColor(textSelectedColor);
            itv.setTextColor(textSelectedColor);
            itv.setVisibility(VISIBLE);
        }else{
            tv.setTextColor(textDeactiveColor);
            itv.setTextColor(textDeactiveColor);
            itv.setVisibility(GONE);
        }
    }

    private void initViews()
    {
        View.inflate(getContext(), R.layout.lib_plugins_widgets_payments, this);

        wechatRow = findViewById(R.id.rl_pay_wx);
        alipayRow = findViewById(R.id.rl_pay_ali);
        googleRow = findViewById(R.id.rl_pay_google);

        wechatRow.setVisibility(GONE);
        alipayRow.setVisibility(GONE);
        googleRow.setVisibility(GONE);

        wechatRow.setOnClickListener(this::onWechatPayClick);
        alipayRow.setOnClickListener(this::onAlipayClick);
        googleRow.setOnClickListener(this::onGooglePlayClick);

        PaymentManager pm = PaymentManager.getInstance();
        String defaultPayMethod = null;
        // Channels are checked as Alipay, WeChat, Google Play, and each later branch only sets the
        // default when its check finds it still empty or null, so a channel found earlier is kept.
        if (pm.hasChannel("ALIPAY_APP")) {
            alipayRow.setVisibility(VISIBLE);
            if(TextUtils2.isEmpty(defaultPayMethod))
            {
                defaultPayMethod = "ALIPAY_APP";
            }
        }
        if (pm.hasChannel("WECHAT_APP")) {
            wechatRow.setVisibility(VISIBLE);
            if(TextUtils2.isEmpty(defaultPayMethod))
            {
                defaultPayMethod = "WECHAT_APP";
            }
        }
        if (pm.hasChannel("GOOGLE_PLAY")) {
            googleRow.setVisibility(VISIBLE);
            if(defaultPayMethod==null)
            {
                defaultPayMethod = "GOOGLE_PLAY";
            }
        }
        // With no channel available the default is null, so no row is highlighted and payMethod
        // stays null.
        selectPayMethod(defaultPayMethod);
    }

    private void onAlipayClick(View v)
    {
        selectPayMethod("ALIPAY_APP");
    }

    private void onGooglePlayClick(View v)
    {
        selectPayMethod("GOOGLE_PLAY");
    }

    private void onWechatPayClick(View v)
    {
        selectPayMethod("WECHAT_APP");
    }

    private void selectPayMethod(String payMethod){
        // Every row is reset first, so at most one row ends up highlighted; a string matching no
        // case leaves all three unhighlighted.
        updateRowStyle(alipayRow,false);
        updateRowStyle(wechatRow,false);
        updateRowStyle(googleRow,false);

        if(payMethod!=null){
            switch (payMethod){
                case "ALIPAY_APP":
                    updateRowStyle(alipayRow, true);
                    break;
                case "WECHAT_APP":
                    updateRowStyle(wechatRow, true);
                    break;
                case "GOOGLE_PLAY":
                    updateRowStyle(googleRow, true);
                    break;
            }
        }
        boolean changed = false;
        // A change counts only for a non-null value that differs ignoring case; for example,
        // clicking the already selected Alipay row again restyles the rows but does not call the
        // listener.
        if(payMethod!=null && !payMethod.equalsIgnoreCase(this.payMethod))
        {
            changed=true;
        }
        this.payMethod = payMethod;
        if(changed && payMethodChangedListener!=null)
        {
            payMethodChangedListener.onLoadData(true,payMethod);
        }
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setOnPayMethodChangedListener(OnLoadDataCallback payMethodChangedListener) {
        this.payMethodChangedListener = payMethodChangedListener;
    }

    public OnLoadDataCallback getOnPayMethodChangedListener() {
        return payMethodChangedListener;
    }
}
