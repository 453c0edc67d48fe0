package com.telteria.wilddogcore;

/**
 * Settings of one TelteriaApp; only the sync URL, which names the app id.
 */
public class TelteriaOptions {

    private final String syncUrl;

    private TelteriaOptions(String syncUrl) {
        this.syncUrl = syncUrl;
    }

    public String getSyncUrl() {
        return syncUrl;
    }

    public static class Builder {

        private String syncUrl;

        public Builder setSyncUrl(String syncUrl) {
            this.syncUrl = syncUrl;
            return this;
        }

        public TelteriaOptions build() {
            return new TelteriaOptions(syncUrl);
        }
    }
}
