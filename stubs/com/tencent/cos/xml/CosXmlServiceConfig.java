/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which is not served here.
 * Only the members CosUploader and UploadCallbackListener call; uploads are stored on this machine
 * (see CosXmlService).
 */
package com.tencent.cos.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where a CosXmlService sends objects: the bucket's region and the scheme of its URLs.
 */
public class CosXmlServiceConfig {
    private final String region;
    private final boolean https;
    private final List<String> noSignHeaders;

    private CosXmlServiceConfig(Builder builder) {
        this.region = builder.region;
        this.https = builder.https;
        this.noSignHeaders = builder.noSignHeaders;
    }

    public String getRegion() {
        return region;
    }

    public boolean isHttps() {
        return https;
    }

    /**
     * Headers left out of request signatures (the stand-in signs nothing).
     */
    public List<String> getNoSignHeaders() {
        return noSignHeaders;
    }

    public static class Builder {
        private String region;
        private boolean https = true;
        private final List<String> noSignHeaders = new ArrayList<>();

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder addNoSignHeaders(String... headers) {
            noSignHeaders.addAll(Arrays.asList(headers));
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
