/*
 * Wraps an Order so it can sit in a BaseListAdapter list, adding an int kind that getKind reports
 * to the adapter. One constructor makes a row of a given kind with no order data. The other builds
 * a kind-0 row from an existing Order by passing each getter's value through the matching setter.
 */
package app.billing;

import adapter.BaseListAdapter;

public class OrderCopy extends Order implements BaseListAdapter.ItemKind
{
    /**
     * kind is set at construction, and nothing here changes it afterwards.
     */
    private int kind;

    /**
     * All inherited Order fields stay null, so getters on this row can return null, even the
     * normally non-null status strings.
     */
    public OrderCopy(int kind)
    {
        this.kind = kind;
    }

    @Override
    public int getKind()
    {
        return kind;
    }

    /**
     * Values go through the setters, so null status and SKU-type strings in the source come out as
     * empty strings; Date objects and other references are shared with the source, not duplicated.
     */
    public OrderCopy(Order order)
    {
        // Rows built from an order always report kind 0.
        this.kind = 0;
        this.setId(order.getId());
        this.setOrderNo(order.getOrderNo());
        this.setTradeNo(order.getTradeNo());
        this.setOutTradeNo(order.getOutTradeNo());
        this.setTitle(order.getTitle());
        this.setContent(order.getContent());

        this.setComments(order.getComments());
        this.setIcon(order.getIcon());
        this.setVipDays(order.getVipDays());
        this.setFee(order.getFee());
        this.setGoodsFee(order.getGoodsFee());
        this.setPostageFee(order.getPostageFee());
        this.setRefundedFee(order.getRefundedFee());
        this.setCostScore(order.getCostScore());
        this.setGoodsType(order.getGoodsType());
        this.setOrderStatus(order.getOrderStatus());
        this.setPayStatus(order.getPayStatus());
        this.setDeliverStatus(order.getDeliverStatus());
        this.setAppId(order.getAppId());
        this.setChannelId(order.getChannelId());
        this.setAccountId(order.getAccountId());
        this.setGoodsSnapshotId(order.getGoodsSnapshotId());
        this.setPayMethod(order.getPayMethod());
        this.setExpireTime(order.getExpireTime());
        this.setPayTime(order.getPayTime());
        this.setDeliverTime(order.getDeliverTime());
        this.setPostageName(order.getPostageName());
        this.setPostageCode(order.getPostageCode());
        this.setDeliverName(order.getDeliverName());
        this.setDeliverCell(order.getDeliverCell());
        this.setDeliverAddress(order.getDeliverAddress());
        this.setCreated(order.getCreated());
        this.setRemark(order.getRemark());
        this.setWxAppId(order.getWxAppId());
        this.setWxMchId(order.getWxMchId());
        this.setWxServiceId(order.getWxServiceId());
        this.setWxOpenId(order.getWxOpenId());
        this.setWxPackage(order.getWxPackage());
        this.setWxPrepayId(order.getWxPrepayId());
        this.setWxNonceStr(order.getWxNonceStr());
        this.setWxTimestamp(order.getWxTimestamp());
        this.setWxSignType(order.getWxSignType());
        this.setWxSign(order.getWxSign());
        this.setAliPayInfo(order.getAliPayInfo());
        this.setGoogleSku(order.getGoogleSku());
        this.setGoogleSkuType(order.getGoogleSkuType());
        this.setGoogleCallbackUrl(order.getGoogleCallbackUrl());
        this.setAppleSku(order.getAppleSku());
        this.setAppleSkuType(order.getAppleSkuType());
        this.setAppleCallbackUrl(order.getAppleCallbackUrl());
    }
}
