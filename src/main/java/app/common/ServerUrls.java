/*
 * Builds server endpoint URLs from string resources: the GS_URL base, then GS_POST_PATH, then a
 * fixed endpoint segment, so getCreateUrl returns GS_URL + GS_POST_PATH + "create/". getTopUrl
 * uses GS_TOP_PATH instead of the post path. A missing resource comes back as null, which
 * StringBuffer appends as the text null.
 */
package app.common;

public class ServerUrls {

    private String baseUrl;
    private ResourceHelper helper;

    public ServerUrls(ResourceHelper helper) {
        this.helper = helper;
    }

    private String getBasePath() {
        return new StringBuffer().append(getServerUrl()).append(helper.getStringByName("GS_POST_PATH")).toString();
    }

    public String getDeviceTokenUrl() {
        return new StringBuffer().append(getBasePath()).append("device_token_regist/").toString();
    }
    public String getGetUrl() {
        return new StringBuffer().append(getBasePath()).append("get/").toString();
    }
    public String getLinkUrl() {
        return new StringBuffer().append(getBasePath()).append("link/").toString();
    }
    public String getCreateUrl() {
        return new StringBuffer().append(getBasePath()).append("create/").toString();
    }
    public String getTopUrl() {
        return new StringBuffer().append(getServerUrl()).append(helper.getStringByName("GS_TOP_PATH")).toString();
    }

    public String getServerUrl() {
        // GS_URL is cached once found, and while it is missing each call looks it up again. The
        // path resources are read fresh on every call.
        if (baseUrl == null) {
            baseUrl = helper.getStringByName("GS_URL");
        }
        return baseUrl;
    }
}
