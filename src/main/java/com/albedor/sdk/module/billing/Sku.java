/*
 * Groups the SKU types used by billing. SkuS is a plain mutable holder for one product's
 * server-side data: sid, SKU id, default price with its currency code, and a price in CNY.
 */
package com.albedor.sdk.module.billing;

public class Sku {

    public static class SkuGoogle {
    }

    public static class SkuS {

        public SkuS() {

        }

        /**
         * Sets all five fields at once. The no-argument constructor leaves them null for the
         * setters to fill in.
         */
        public SkuS(String mSid, String mSkuId, String mDefaultPrice, String mDefaultPriceCurrencyCode, String mCnPrice) {
            this.mSid = mSid;
            this.mSkuId = mSkuId;
            this.mDefaultPrice = mDefaultPrice;
            this.mDefaultPriceCurrencyCode = mDefaultPriceCurrencyCode;
            this.mCnPrice = mCnPrice;
        }

        public String getSid() {
            return mSid;
        }

        public void setSid(String mSid) {
            this.mSid = mSid;
        }

        public String getSkuId() {
            return mSkuId;
        }

        public void setSkuId(String mSkuId) {
            this.mSkuId = mSkuId;
        }

        public String getDefaultPrice() {
            return mDefaultPrice;
        }

        public void setDefaultPrice(String mDefaultPrice) {
            this.mDefaultPrice = mDefaultPrice;
        }

        public String getDefaultPriceCurrencyCode() {
            return mDefaultPriceCurrencyCode;
        }

        public void setDefaultPriceCurrencyCode(String mDefaultPriceCurrencyCode) {
            this.mDefaultPriceCurrencyCode = mDefaultPriceCurrencyCode;
        }

        /**
         * Read by OtherPayManager.getPrice to build the price shown on the cashier screen.
         */
        public String getmCnPrice() {
            return mCnPrice;
        }

        public void setmCnPrice(String mCnPrice) {
            this.mCnPrice = mCnPrice;
        }

        private String mSid;
        private String mSkuId;
        private String mDefaultPrice;
        private String mDefaultPriceCurrencyCode;  //default price's currency code
        private String mCnPrice;                   //Price in CNY
    }

}
