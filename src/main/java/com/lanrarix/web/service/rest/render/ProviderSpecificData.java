package com.lanrarix.web.service.rest.render;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.web.service.common.RenderResult;
import com.lanrarix.web.service.rest.render.RenderRestfulService.RenderInstruction;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * What a provider plug-in (a subclass of RenderRestfulService overriding
 * extractProviderSpecificData) found in a form: its id, the access key, extra fields and how to
 * answer.
 */
public class ProviderSpecificData {

    /**
     * Answers a render that was not streamed back; null leaves the usual answer.
     */
    public interface ResponseHandler {
        Response handle(RenderResult result, RenderInstruction instruction, ApiSession user, String urid);
    }

    private final String providerId;
    private final String accessKey;
    private final Map<String, String> fields;
    private final ResponseHandler responseHandler;

    public ProviderSpecificData(String providerId, String accessKey, Map<String, String> fields,
            ResponseHandler responseHandler) {
        this.providerId = providerId;
        this.accessKey = accessKey;
        this.fields = fields;
        this.responseHandler = responseHandler;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public ResponseHandler getResponseHandler() {
        return responseHandler;
    }
}
