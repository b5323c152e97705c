package com.renmerix.core.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class BetterHttpResponse {

    private final CloseableHttpResponse response;

    BetterHttpResponse(CloseableHttpResponse response) {
        this.response = response;
    }

    /** @return the body whatever the status, decoded as its charset says, else as UTF-8 */
    public String getResponseBodyAsString() throws IOException {
        try {
            HttpEntity entity = response.getEntity();
            return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        } finally {
            response.close();
        }
    }
}
