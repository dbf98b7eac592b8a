// Stand-in for the publisher's SDK, not rebuilt: keeps only the item's id and price.
package com.nutaku.game.sdk.osapi.model;

public class NutakuPaymentItem {
    private String itemId;
    private int unitPrice;

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public void setItemName(String itemName) {}
    public int getUnitPrice() { return unitPrice; }
    public void setUnitPrice(int unitPrice) { this.unitPrice = unitPrice; }
    public void setImageUrl(String imageUrl) {}
    public void setDescription(String description) {}
}
