package com.lanrarix.web.service.rest.render.cache;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.web.service.rest.AreaLookup;
import com.lanrarix.web.service.rest.ResponseBuilder;
import com.lanrarix.web.service.rest.render.ProviderSpecificData;
import com.lanrarix.web.service.rest.render.RenderCacheSlot;
import com.lanrarix.web.service.rest.render.RenderRestfulService;
import com.lanrarix.web.service.rest.render.RenderRestfulService.RenderInstruction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Limits the renders a user has in flight to the session's maximum of concurrent renders.
 */
public class RenderCache {

    private final Map<Long, AtomicInteger> inFlight = new ConcurrentHashMap<Long, AtomicInteger>();

    /**
     * @return null when no limit applies, a slot holding the refusal when the user already has the
     *         most renders running, else the slot of this render
     */
    public RenderCacheSlot begin(RenderInstruction instruction, boolean isJSON, ApiSession user, String urid,
            ProviderSpecificData psd, String host) {
        Integer limit = user.getMaxConcurrentRenders();
        if (limit == null || limit <= 0) {
            return null;
        }
        AtomicInteger count = inFlight.computeIfAbsent(user.getId(), k -> new AtomicInteger());
        if (count.incrementAndGet() > limit) {
            count.decrementAndGet();
            return new RenderCacheSlot(user.getId(), ResponseBuilder.forStatus(Response.Status.SERVICE_UNAVAILABLE)
                    .setShortMsg("Too many renders in progress (at most " + limit + "), try again later")
                    .setRequestId(instruction.getRequestId())
                    .recordError(user.getId(), AreaLookup.forClass(RenderRestfulService.class), urid)
                    .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE));
        }
        return new RenderCacheSlot(user.getId(), null);
    }

    public void end(RenderCacheSlot slot) {
        if (slot != null && slot.getResponse() == null) {
            inFlight.get(slot.getUserId()).decrementAndGet();
        }
    }
}
