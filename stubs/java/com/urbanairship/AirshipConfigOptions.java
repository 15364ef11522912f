// Stand-in for the Urban Airship push service's AirshipConfigOptions (the SDK at the version the app uses is not served).
package com.urbanairship;

/** The push service's configuration, as the app builds it. */
public class AirshipConfigOptions {
    /**
     * Only the four settings the app sets are kept. The library's options carry many more, such as
     * the development app key and secret.
     */
    public final String gcmSender;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;

    private AirshipConfigOptions(Builder b) {
        gcmSender = b.gcmSender;
        productionAppKey = b.productionAppKey;
        productionAppSecret = b.productionAppSecret;
        inProduction = b.inProduction;
    }

    public static class Builder {
        private String gcmSender;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;

        public Builder setGcmSender(String gcmSender) {
            this.gcmSender = gcmSender;
            return this;
        }

        public Builder setProductionAppKey(String productionAppKey) {
            this.productionAppKey = productionAppKey;
            return this;
        }

        public Builder setProductionAppSecret(String productionAppSecret) {
            this.productionAppSecret = productionAppSecret;
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
