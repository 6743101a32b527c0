package com.lanrarix.web.service.common;

import com.lanrarix.template.population.DataProviderBuilder;

/**
 * Builds the data of a render request.
 */
public class RenderDataBuilder extends DataProviderBuilder {
}
