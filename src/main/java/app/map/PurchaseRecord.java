/*
 * Holds one store product or purchase: its id, token, title, price, quantity, acknowledgement flag
 * and the billing library's ProductDetails. A static list keeps the registered records. register
 * appends to that list and creates it on first use, and findByProductId scans it for an id that
 * matches without regard to case.
 */
package app.map;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;

public class PurchaseRecord {

    /**
     * Shared across the process and created lazily by register; nothing here clears it, so
     * registering the same product twice keeps both and lookups return the first one.
     */
    private static ArrayList records;
    private String productId, purchaseToken, title, price;
    /**
     * Quantity starts at 1 and the acknowledged flag at false until the setters change them.
     */
    private int quantity = 1;
    private boolean acknowledged = false;
    private ProductDetails details;

    public static void register(PurchaseRecord record) {
        try {
            if (records == null) {
                records = new ArrayList();
            }
            // Null records are skipped, so the lookup loop never meets a null element.
            if (record != null) {
                records.add(record);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A linear scan that returns the first match, or null when the list is empty or no id matches.
     * If a record has no id, the exception is printed and swallowed, and the method also returns
     * null.
     */
    public static PurchaseRecord findByProductId(String productId) {
        try {
            if (records == null || records.isEmpty()) {
                return null;
            }
            for (Object o : records) {
                PurchaseRecord rec = (PurchaseRecord) o;
                if (rec.getProductId().equalsIgnoreCase(productId)) {
                    return rec;
                }
            }
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ProductDetails getDetails() {
        return details;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    // strips the app name suffix from the store title
    public void setTitle(String title) {
        // Removes two fixed product-name strings and then any leftover empty parentheses, so
        // "Premium (<name>)" becomes "Premium " with its trailing space kept; a null title throws.
        this.title = title.replace("NavShip - Boot Navigation (EU)", "")
                .replace("NavShip - Boat Navigation (EU)", "")
                .replace("()", "");
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setDetails(ProductDetails details) {
        this.details = details;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
