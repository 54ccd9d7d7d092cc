/*
 * Represents a purchasable product parsed from a fastjson JSONObject, which is the only way to
 * construct one, and presents it to an adapter as a list item of type 1. Each value is read by key
 * and stored through its setter unchanged, so any missing key leaves that field null.
 */
package app.billing;

import com.alibaba.fastjson.JSONObject;

import adapter.AdapterItem;

public class Product implements AdapterItem
{
    private Long id;
    private String title;
    private String content;
    private String icon;
    /**
     * price and the other numeric fields are boxed Integers that stay null when the JSON lacks the
     * key, so callers must null-check them before unboxing.
     */
    private Integer price;

    private Integer costScore;// 抵扣积分
    private Integer discount;// 折扣
    private Integer earnScores; // 获得积分
    private Integer vipDays;// 增加VIP天数
    private Integer inventory;// 库存
    private Integer postageFee; // 邮费
    private Integer seq;
    /**
     * type is a free-form string set from JSON, and nothing here restricts its values.
     */
    private String type;

    /**
     * Unlike in Order, googleSkuType is stored as given, so it may be null here.
     */
    private String googleSku;
    private String googleSkuType;

    /**
     * itemType starts at 1 and no method here changes it, so getItemType returns 1 for every
     * product.
     */
    private int itemType = 1;

    public void setVipDays(Integer vipDays)
    {
        this.vipDays = vipDays;
    }

    @Override
    public int getItemType()
    {
        return itemType;
    }

    public String getContent()
    {
        return content;
    }

    public Integer getCostScore()
    {
        return costScore;
    }

    public Integer getDiscount()
    {
        return discount;
    }

    public String getGoogleSku()
    {
        return googleSku;
    }

    public String getGoogleSkuType()
    {
        return googleSkuType;
    }

    public String getIcon()
    {
        return icon;
    }

    public Long getId()
    {
        return id;
    }

    public Integer getInventory()
    {
        return inventory;
    }

    public Integer getPostageFee()
    {
        return postageFee;
    }

    public Integer getPrice()
    {
        return price;
    }

    public String getTitle()
    {
        return title;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setCostScore(Integer costScore)
    {
        this.costScore = costScore;
    }

    public void setDiscount(Integer discount)
    {
        this.discount = discount;
    }

    public void setEarnScores(Integer earnScores)
    {
        this.earnScores = earnScores;
    }

    public void setGoogleSku(String googleSku)
    {
        this.googleSku = googleSku;
    }

    public void setGoogleSkuType(String googleSkuType)
    {
        this.googleSkuType = googleSkuType;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setInventory(Integer inventory)
    {
        this.inventory = inventory;
    }

    public void setPostageFee(Integer postageFee)
    {
        this.postageFee = postageFee;
    }

    public void setPrice(Integer price)
    {
        this.price = price;
    }

    public void setSeq(Integer seq)
    {
        this.seq = seq;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Uses getInteger and getLong for numbers, so no numeric field defaults to 0; a null
     * jsonObject throws on the first read.
     */
    public Product(JSONObject jsonObject)
    {
        this.setId(jsonObject.getLong("id"));
        this.setTitle(jsonObject.getString("title"));
        this.setContent(jsonObject.getString("content"));
        this.setIcon(jsonObject.getString("icon"));
        this.setPrice(jsonObject.getInteger("price"));
        this.setCostScore(jsonObject.getInteger("costScore"));

        // The key is earnScores in the plural, matching this field rather than Order's earnScore.
        this.setEarnScores(jsonObject.getInteger("earnScores"));
        this.setInventory(jsonObject.getInteger("inventory"));
        this.setDiscount(jsonObject.getInteger("discount"));
        this.setPostageFee(jsonObject.getInteger("postageFee"));
        this.setVipDays(jsonObject.getInteger("vipDays"));
        this.setSeq(jsonObject.getInteger("seq"));
        this.setType(jsonObject.getString("type"));
        this.setGoogleSku(jsonObject.getString("googleSku"));
        this.setGoogleSkuType(jsonObject.getString("googleSkuType"));
    }
}
