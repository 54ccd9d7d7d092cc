/*
 * Holds one billing order as a mutable record, filled either field by field through setters or all
 * at once from a fastjson JSONObject whose keys match the field names. The status, type,
 * pay-method and SKU-type setters turn null into an empty string, while every other setter stores
 * its argument unchanged, so those fields read back as null only when their setter has never run.
 * Two text helpers join the delivery and postage fields for display, and describe builds a
 * localized summary line from the fees, points and pay time using Android string resources.
 */
package app.billing;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;

import app.util.TextUtils2;

import java.util.Date;

public class Order
{
    private Long id;

    /**
     * orderNo, tradeNo and outTradeNo are kept as separate strings, and none of them is derived
     * from another here.
     */
    private String orderNo;
    private String tradeNo;
    private String outTradeNo;
    private String title;
    private String content;
    private String comments;
    private String icon;

    /**
     * vipDays and earnScore are boxed Integers that the JSON constructor always fills, while the
     * fee and score fields below may be null, which is why describe null-checks them before
     * comparing.
     */
    private Integer vipDays;
    private Integer earnScore;
    private Integer fee; // 实付金额 分
    private Integer goodsFee; // 商品总金额 分
    private Integer postageFee; // 邮费 分
    private Integer refundedFee; // 已退金额 分
    private Integer costScore; // 抵扣用掉的积分
    private String goodsType;
    private String orderStatus;
    private String payStatus;
    private String deliverStatus;

    private Integer appId;
    private Integer channelId;
    private Long accountId;
    private Long goodsSnapshotId;
    private String payMethod;

    /**
     * The Date fields keep the exact instance passed to their setter, and the getters return it as
     * is, so changing a returned Date changes this order and any copy that shares it.
     */
    private Date expireTime;
    private Date payTime;
    private Date deliverTime;
    private String postageName;
    private String postageCode;
    private String deliverName;

    private String deliverCell;
    private String deliverAddress;
    private Date created;

    private String remark;
    /**
     * The wx fields hold payment parameters as opaque strings; this class only stores and returns
     * them and never builds or checks the signature.
     */
    private String wxAppId;

    private String wxMchId;
    private String wxServiceId;

    private String wxOpenId;
    private String wxPackage;
    private String wxPrepayId;
    private String wxNonceStr;
    private String wxTimestamp;
    private String wxSignType;
    private String wxSign;

    private String aliPayInfo;

    /**
     * The Google and Apple SKU fields are filled from JSON; their SKU-type setters turn null into
     * an empty string, while the SKU and callback URL stay null when absent.
     */
    private String googleSku;
    private String googleSkuType;
    private String googleCallbackUrl;

    private String appleSku;
    private String appleSkuType;
    private String appleCallbackUrl;

    /**
     * Leaves every field null, including those whose setters normalize null to an empty string, so
     * getters such as getOrderStatus can return null on an order built this way.
     */
    public Order()
    {
    }

    public String getGoogleSku()
    {
        return googleSku;
    }

    public void setGoogleSku(String googleSku)
    {
        this.googleSku = googleSku;
    }

    public String getGoogleSkuType()
    {
        return googleSkuType;
    }

    public void setGoogleSkuType(String googleSkuType)
    {
        this.googleSkuType = googleSkuType == null ? "" : googleSkuType;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getOrderNo()
    {
        return orderNo;
    }

    public void setOrderNo(String orderNo)
    {
        this.orderNo = orderNo;
    }

    public String getOrderStatus()
    {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus)
    {
        // Normalizing here means an order parsed from JSON without an orderStatus key reports ""
        // rather than null, and the other setters written this way behave the same.
        this.orderStatus = orderStatus == null ? "" : orderStatus;
    }

    public String getOutTradeNo()
    {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo)
    {
        this.outTradeNo = outTradeNo;
    }

    public String getPayMethod()
    {
        return payMethod;
    }

    public void setPayMethod(String payMethod)
    {
        this.payMethod = payMethod == null ? "" : payMethod;
    }

    public String getPayStatus()
    {
        return payStatus;
    }

    public void setPayStatus(String payStatus)
    {
        this.payStatus = payStatus == null ? "" : payStatus;
    }

    public Date getPayTime()
    {
        return payTime;
    }

    public void setPayTime(Date payTime)
    {
        this.payTime = payTime;
    }

    public String getPostageCode()
    {
        return postageCode;
    }

    public void setPostageCode(String postageCode)
    {
        this.postageCode = postageCode;
    }

    public Integer getPostageFee()
    {
        return postageFee;
    }

    public void setPostageFee(Integer postageFee)
    {
        this.postageFee = postageFee;
    }

    /**
     * Appends the postage name and then the postage code, each followed by two spaces, and skips
     * any value that TextUtils2 reports empty. Name "N" with code "123" gives "N  123  " with
     * trailing spaces, and both empty gives "". It reads through the getters, so a subclass
     * override changes the output.
     */
    public String getPostageText()
    {
        StringBuilder sb = new StringBuilder();
        if (TextUtils2.isNotEmpty(getPostageName()))
        {
            sb.append(getPostageName()).append("  ");
        }

        if (TextUtils2.isNotEmpty(getPostageCode()))
        {
            sb.append(getPostageCode()).append("  ");
        }

        return sb.toString();
    }

    public void setPostageName(String postageName)
    {
        this.postageName = postageName;
    }

    public String getPostageName()
    {
        return postageName;
    }

    public void setRefundedFee(Integer refundedFee)
    {
        this.refundedFee = refundedFee;
    }

    public Integer getRefundedFee()
    {
        return refundedFee;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTradeNo(String tradeNo)
    {
        this.tradeNo = tradeNo;
    }

    public void setVipDays(Integer vipDays)
    {
        this.vipDays = vipDays;
    }

    public String getWxSign()
    {
        return wxSign;
    }

    public Integer getVipDays()
    {
        return vipDays;
    }

    public void setWxAppId(String wxAppId)
    {
        this.wxAppId = wxAppId;
    }

    public String getWxAppId()
    {
        return wxAppId;
    }

    public void setWxMchId(String wxMchId)
    {
        this.wxMchId = wxMchId;
    }

    public String getWxMchId()
    {
        return wxMchId;
    }

    public void setWxNonceStr(String wxNonceStr)
    {
        this.wxNonceStr = wxNonceStr;
    }

    public String getWxNonceStr()
    {
        return wxNonceStr;
    }

    public void setWxOpenId(String wxOpenId)
    {
        this.wxOpenId = wxOpenId;
    }

    public String getWxOpenId()
    {
        return wxOpenId;
    }

    public void setWxPackage(String wxPackage)
    {
        this.wxPackage = wxPackage;
    }

    public String getWxPackage()
    {
        return wxPackage;
    }

    public void setWxPrepayId(String wxPrepayId)
    {
        this.wxPrepayId = wxPrepayId;
    }

    public String getWxPrepayId()
    {
        return wxPrepayId;
    }

    public void setWxServiceId(String wxServiceId)
    {
        this.wxServiceId = wxServiceId;
    }

    public String getWxServiceId()
    {
        return wxServiceId;
    }

    public void setWxSign(String wxSign)
    {
        this.wxSign = wxSign;
    }

    public void setWxSignType(String wxSignType)
    {
        this.wxSignType = wxSignType == null ? "" : wxSignType;
    }

    public String getWxSignType()
    {
        return wxSignType;
    }

    public void setWxTimestamp(String wxTimestamp)
    {
        this.wxTimestamp = wxTimestamp;
    }

    public String getWxTimestamp()
    {
        return wxTimestamp;
    }

    public String getAliPayInfo()
    {
        return aliPayInfo;
    }

    public void setAliPayInfo(String aliPayInfo)
    {
        this.aliPayInfo = aliPayInfo;
    }

    public Long getAccountId()
    {
        return accountId;
    }

    public void setAccountId(Long accountId)
    {
        this.accountId = accountId;
    }

    public Integer getAppId()
    {
        return appId;
    }

    public void setAppId(Integer appId)
    {
        this.appId = appId;
    }

    public String getAppleCallbackUrl()
    {
        return appleCallbackUrl;
    }

    public void setAppleCallbackUrl(String appleCallbackUrl)
    {
        this.appleCallbackUrl = appleCallbackUrl;
    }

    public String getAppleSku()
    {
        return appleSku;
    }

    public void setAppleSku(String appleSku)
    {
        this.appleSku = appleSku;
    }

    public String getAppleSkuType()
    {
        return appleSkuType;
    }

    public void setAppleSkuType(String appleSkuType)
    {
        this.appleSkuType = appleSkuType == null ? "" : appleSkuType;
    }

    public Integer getChannelId()
    {
        return channelId;
    }

    public void setChannelId(Integer channelId)
    {
        this.channelId = channelId;
    }

    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public Integer getCostScore()
    {
        return costScore;
    }

    public void setCostScore(Integer costScore)
    {
        this.costScore = costScore;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public String getDeliverAddress()
    {
        return deliverAddress;
    }

    public void setDeliverAddress(String deliverAddress)
    {
        this.deliverAddress = deliverAddress;
    }

    public String getDeliverCell()
    {
        return deliverCell;
    }

    public void setDeliverCell(String deliverCell)
    {
        this.deliverCell = deliverCell;
    }

    public String getDeliverName()
    {
        return deliverName;
    }

    public void setDeliverName(String deliverName)
    {
        this.deliverName = deliverName;
    }

    public String getDeliverStatus()
    {
        return deliverStatus;
    }

    public void setDeliverStatus(String deliverStatus)
    {
        this.deliverStatus = deliverStatus == null ? "" : deliverStatus;
    }

    public Date getDeliverTime()
    {
        return deliverTime;
    }

    public void setDeliverTime(Date deliverTime)
    {
        this.deliverTime = deliverTime;
    }

    public Integer getEarnScore()
    {
        return earnScore;
    }

    public void setEarnScore(Integer earnScore)
    {
        this.earnScore = earnScore;
    }

    public Date getExpireTime()
    {
        return expireTime;
    }

    public void setExpireTime(Date expireTime)
    {
        this.expireTime = expireTime;
    }

    public Integer getFee()
    {
        return fee;
    }

    public void setFee(Integer fee)
    {
        this.fee = fee;
    }

    /**
     * Joins deliverName, deliverCell and deliverAddress, putting a slash after the first two and
     * skipping empty parts. Name "N", no cell and address "A" gives "N/A", while a name alone
     * gives "N/" with its slash kept.
     */
    public String getFullDeliverAddress()
    {
        StringBuilder sb = new StringBuilder();
        if (TextUtils2.isNotEmpty(getDeliverName()))
        {
            sb.append(getDeliverName()).append("/");
        }

        if (TextUtils2.isNotEmpty(getDeliverCell()))
        {
            sb.append(getDeliverCell()).append("/");
        }

        if (TextUtils2.isNotEmpty(getDeliverAddress()))
        {
            sb.append(getDeliverAddress());
        }

        return sb.toString();
    }

    public Integer getGoodsFee()
    {
        return goodsFee;
    }

    public void setGoodsFee(Integer goodsFee)
    {
        this.goodsFee = goodsFee;
    }

    public Long getGoodsSnapshotId()
    {
        return goodsSnapshotId;
    }

    public void setGoodsSnapshotId(Long goodsSnapshotId)
    {
        this.goodsSnapshotId = goodsSnapshotId;
    }

    public String getGoodsType()
    {
        return goodsType;
    }

    public void setGoodsType(String goodsType)
    {
        this.goodsType = goodsType == null ? "" : goodsType;
    }

    public String getGoogleCallbackUrl()
    {
        return googleCallbackUrl;
    }

    public void setGoogleCallbackUrl(String googleCallbackUrl)
    {
        this.googleCallbackUrl = googleCallbackUrl;
    }

    /**
     * Builds a summary from up to four optional parts in a fixed order: goods fee, points spent,
     * postage fee and pay time. Each part is added only when it is set and positive, or non-null
     * for the time, so an order with none of them returns an empty string. The context must
     * resolve the plugin string resources used as format templates.
     */
    public String describe(Context context)
    {
        StringBuilder sb = new StringBuilder();
        // Each block checks for null before comparing, because > on a null Integer unboxes it and
        // throws NullPointerException.
        if (getGoodsFee() != null && getGoodsFee() > 0)
        {
            // The goods fee is divided by 100 and formatted to two decimals, then prefixed with
            // the lib_plugins_hbfh string and passed into the lib_plugins_jgds template; a
            // goodsFee of 1250 becomes "12.50" after that prefix.
            sb.append(context.getString(R.string.lib_plugins_jgds, context.getString(R.string.lib_plugins_hbfh) + TextUtils2.format2("%.2f", getGoodsFee() / 100d))).append("  ");
        }

        // The points spent go into the template as the raw Integer, with no scaling.
        if (getCostScore() != null && getCostScore() > 0)
            sb.append(context.getString(R.string.lib_plugins_dsjf, getCostScore())).append("  ");


        // The postage fee is divided by 100 and turned into text by string concatenation instead
        // of the two-decimal format, so 500 gives "5.0" and 1250 gives "12.5".
        if (getPostageFee() != null && getPostageFee() > 0)
            sb.append(context.getString(R.string.lib_plugins_yfdsq, getPostageFee() / 100d + "")).append("  ");


        // The pay time comes last, with no trailing spaces, formatted as year-month-day
        // hour:minute.
        if (getPayTime() != null)
        {
            sb.append(TextUtils2.formatDate(getPayTime(), "yyyy-MM-dd HH:mm"));
        }

        return sb.toString();
    }

    public String getTradeNo()
    {
        return tradeNo;
    }

    /**
     * Reads each field by its JSON key and routes it through the matching setter, so the
     * null-to-empty rules above apply. A missing key gives null from getString, getInteger,
     * getLong and getDate, and 0 from getIntValue; a null jsonObject throws NullPointerException
     * on the first read.
     */
    public Order(JSONObject jsonObject)
    {
        // id comes from getLong, so a missing id leaves it null rather than 0.
        this.setId(jsonObject.getLong("id"));

        this.setOrderNo(jsonObject.getString("orderNo"));
        this.setTradeNo(jsonObject.getString("tradeNo"));
        this.setOutTradeNo(jsonObject.getString("outTradeNo"));
        this.setTitle(jsonObject.getString("title"));
        this.setContent(jsonObject.getString("content"));

        this.setComments(jsonObject.getString("comments"));
        this.setIcon(jsonObject.getString("icon"));
        // getIntValue returns a primitive int that is autoboxed for the setter, which is why
        // vipDays and earnScore are never null after this constructor.
        this.setVipDays(jsonObject.getIntValue("vipDays"));
        this.setEarnScore(jsonObject.getIntValue("earnScore"));
        this.setFee(jsonObject.getInteger("fee"));

        this.setGoodsFee(jsonObject.getInteger("goodsFee"));
        this.setPostageFee(jsonObject.getInteger("postageFee"));
        this.setRefundedFee(jsonObject.getInteger("refundedFee"));
        this.setCostScore(jsonObject.getInteger("costScore"));
        this.setGoodsType(jsonObject.getString("goodsType"));

        this.setOrderStatus(jsonObject.getString("orderStatus"));
        this.setPayStatus(jsonObject.getString("payStatus"));
        this.setDeliverStatus(jsonObject.getString("deliverStatus"));
        this.setAppId(jsonObject.getInteger("appId"));
        this.setChannelId(jsonObject.getInteger("channelId"));
        this.setPayMethod(jsonObject.getString("payMethod"));

        this.setAccountId(jsonObject.getLong("accountId"));
        this.setGoodsSnapshotId(jsonObject.getLong("goodsSnapshotId"));
        // getDate relies on fastjson to convert the stored value to a Date, and a value it cannot
        // convert throws and stops construction.
        this.setExpireTime(jsonObject.getDate("expireTime"));
        this.setPayTime(jsonObject.getDate("payTime"));
        this.setDeliverTime(jsonObject.getDate("deliverTime"));
        this.setPostageName(jsonObject.getString("postageName"));
        this.setPostageCode(jsonObject.getString("postageCode"));

        this.setDeliverName(jsonObject.getString("deliverName"));
        this.setDeliverCell(jsonObject.getString("deliverCell"));
        this.setDeliverAddress(jsonObject.getString("deliverAddress"));
        this.setCreated(jsonObject.getDate("created"));
        this.setRemark(jsonObject.getString("remark"));

        this.setWxAppId(jsonObject.getString("wxAppId"));
        this.setWxMchId(jsonObject.getString("wxMchId"));
        this.setWxServiceId(jsonObject.getString("wxServiceId"));
        this.setWxOpenId(jsonObject.getString("wxOpenId"));
        this.setWxPackage(jsonObject.getString("wxPackage"));

        this.setWxPrepayId(jsonObject.getString("wxPrepayId"));
        // The key read here is wxNoncestr with a lowercase s, not the field name wxNonceStr, so
        // the payload must use that spelling for the value to arrive.
        this.setWxNonceStr(jsonObject.getString("wxNoncestr"));
        this.setWxTimestamp(jsonObject.getString("wxTimestamp"));
        this.setWxSignType(jsonObject.getString("wxSignType"));
        this.setWxSign(jsonObject.getString("wxSign"));

        this.setAliPayInfo(jsonObject.getString("aliPayInfo"));

        this.setGoogleSku(jsonObject.getString("googleSku"));
        this.setGoogleSkuType(jsonObject.getString("googleSkuType"));
        this.setGoogleCallbackUrl(jsonObject.getString("googleCallbackUrl"));

        this.setAppleSku(jsonObject.getString("appleSku"));
        this.setAppleSkuType(jsonObject.getString("appleSkuType"));
        this.setAppleCallbackUrl(jsonObject.getString("appleCallbackUrl"));
    }
}
