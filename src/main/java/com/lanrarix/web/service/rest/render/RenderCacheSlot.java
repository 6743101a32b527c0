package com.lanrarix.web.service.rest.render;

import javax.ws.rs.core.Response;

/**
 * A render in flight, or its refusal.
 */
public class RenderCacheSlot {

    private final long userId;
    private final Response response;

    public RenderCacheSlot(long userId, Response response) {
        this.userId = userId;
        this.response = response;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * @return the answer when the render is refused, else null
     */
    public Response getResponse() {
        return response;
    }
}
