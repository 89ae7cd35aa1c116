/*
 * Gson maps the reply's "softbrand" object into the nested SoftBrand. Its string fields hold the
 * company name and page, logo, help page, product page and change log link.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Branding details of a license, fetched over HTTP.
 */
public class BrandingInfoResponse {

    /**
     * Null when the reply has no softbrand object, so callers must check it before reading any
     * field.
     */
    @SerializedName("softbrand")
    private SoftBrand softBrand;

    public SoftBrand getSoftBrand() {
        return softBrand;
    }

    /**
     * Static nested, so Gson can build it without an outer instance; each field stays null when
     * its key is missing.
     */
    public static class SoftBrand {
        @SerializedName("company_name")
        private String companyName;

        @SerializedName("company_page")
        private String companyPage;

        @SerializedName("logo")
        private String logo;

        @SerializedName("help_page")
        private String helpPage;

        @SerializedName("product_page")
        private String productPage;

        /**
         * Read from the JSON key "changelog", which differs from the field name.
         */
        @SerializedName("changelog")
        private String changeLogLink;

        public String getCompanyName() {
            return companyName;
        }

        public String getCompanyPage() {
            return companyPage;
        }

        public String getLogo() {
            return logo;
        }

        public String getHelpPage() {
            return helpPage;
        }

        public String getProductPage() {
            return productPage;
        }

        public String getChangeLogLink() {
            return changeLogLink;
        }
    }
}
