/*
 * Renders a document from a stored template for one service request, delivers it to each requested
 * destination and records usage. render counts the attempt under the class lock, records request
 * metrics, validates the request and, in cloud mode, checks the user's product plan before calling
 * renderTemplate. renderTemplate picks the template identifier, refuses blocklisted templates,
 * merges the formats every destination needs, downloads images, and has renderDocument write the
 * document to a temporary file that a DestinationWriter then delivers destination by destination.
 * A conversion-service timeout can be audited and the template blocked from later renders. Each
 * path returns a PagedResult so render can record page usage next to the response.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.platform.account.TemplateBlocklist;
import com.lanrarix.platform.account.UsageRecorder;
import com.lanrarix.platform.account.audit.AuditEntry;
import com.lanrarix.platform.account.audit.AuditRecorder;
import com.lanrarix.billing.plan.ProductPlan;
import com.lanrarix.billing.plan.ProductPlanLookup;
import com.lanrarix.platform.blocking.TemplateBlockRegistry;
import com.lanrarix.platform.settings.ScalingSettings;
import com.lanrarix.platform.settings.ScalingSettingsLoader;
import com.lanrarix.usage.UsageMetrics;
import com.lanrarix.usage.UsageStatistics;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.ProcessingException;
import com.lanrarix.document.RenderRequest;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.destination.BundleDestination;
import com.lanrarix.web.service.common.destination.DestinationFormats;
import com.lanrarix.web.service.common.destination.DestinationOutput;
import com.lanrarix.web.service.common.destination.DestinationWriter;
import com.lanrarix.web.service.common.destination.DestinationWriter.DestinationException;
import com.lanrarix.web.service.common.destination.EmailDestination;
import com.lanrarix.web.service.common.destination.OutputDestination;
import com.lanrarix.web.service.init.HostnameResolver;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.render.stats.RenderCountLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RenderService {

  private static final Logger logger = LogManager.getLogger(RenderService.class);

  /**
   * Both counters are written only inside render's block synchronized on RenderService.class,
   * which is the same monitor the static synchronized getters below use, so reads see consistent
   * values; lastRenderStart stays -1 until the first render.
   */
  private static long lastRenderStart = -1;
  private static long renderCount = 0;
  
  /**
   * Returns the RenderError from validation or the plan check directly; otherwise returns the
   * response built by renderTemplate, which is a RenderError on failure or a RenderResponse on
   * success.
   */
  public static RenderResult render(ApiSession serviceContext, ServiceRenderRequest request, String usageIP) {
 
    logger.debug("starting render");
    
    synchronized (RenderService.class) {
      lastRenderStart = System.currentTimeMillis();
      renderCount++;
    }

    final boolean isCloud = WebServerContext.isCloud();
    
    String templateName = request.getTemplateName();
    // The template name is counted before validation, so rejected requests still add to this
    // metric.
    UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.keyFor(UsageMetrics.TEMPLATE_NAME, templateName), 1);

    // validate request
    RenderError error = request.validate(serviceContext);
    // An invalid request returns here, before the plan check and before any error or duration
    // metrics are recorded.
    if (error != null) {
      return error;
    }
    
    String type = request.getSourceType(); 
    UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.keyFor(UsageMetrics.SOURCE_TYPE, type), 1);
    
    if (request.isDraft()) {
      UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.DRAFT_RENDERS, 1);
    }

    String dataFormat = request.getDataFormat();
    UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.keyFor(UsageMetrics.DATA_FORMAT, dataFormat), 1);

    // check the limits
    if (isCloud) {
      // Plan limits apply only in cloud mode; a local server renders without them.
      error = checkProductPlan(serviceContext, request);
      if (error != null) {
        return error;
      }
    }

    // The timed span covers image download, rendering and delivery to all destinations, not only
    // the document conversion.
    long startTime = System.currentTimeMillis();

    PagedResult result = renderTemplate(serviceContext, request, isCloud, usageIP);
    
    
    long duration = System.currentTimeMillis() - startTime;
     
    if (isCloud) {
      // record the caller reference usage
      if (request.getCallerReference() != null) {
        UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.keyFor(UsageMetrics.CALLER_REFERENCE, request.getCallerReference()), 1);
      }
      
      // Every failed render in cloud mode adds to ERRORS and to exactly one of TRANSIENT_ERRORS or
      // PERMANENT_ERRORS, chosen by the response's isTransient flag.
      if (result.response.hasError()) {
        UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.ERRORS, 1);
        
        if (result.response.isTransient()) {
          UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.TRANSIENT_ERRORS, 1);
        } else {
          UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.PERMANENT_ERRORS, 1);
        }
        
        UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.FAILED_RENDER_ATTEMPTS, 1);
        
        UsageStatistics.add(serviceContext.getUserId(), UsageMetrics.FAILED_DURATION_SUM, duration);
        UsageStatistics.record(serviceContext.getUserId(), UsageMetrics.FAILED_DURATION, duration);
        UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.FAILED_DURATION_LAST, duration);
      } else {
        // Page and document usage is recorded only for successful renders; failures report a page
        // count of 0 and are not charged here.
        new UsageRecorder().record(serviceContext, result.pageCount, 1);
        UsageStatistics.setTimestamp(serviceContext.getUserId(), UsageMetrics.LAST_SUCCESS_TIME, System.currentTimeMillis());
        
        // count the renders that send email
        if (request.getEmailRecipients()!=null) {
          UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.EMAIL_RENDERS ,1);
        }
        
        // record the generic stats
        UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.SUCCESSFUL_RENDERS, 1);
        UsageStatistics.add(serviceContext.getUserId(), UsageMetrics.SUCCESS_DURATION_SUM, duration);
        UsageStatistics.record(serviceContext.getUserId(), UsageMetrics.SUCCESS_DURATION, duration);
        UsageStatistics.increment(serviceContext.getUserId(), UsageMetrics.SUCCESS_DURATION_LAST, duration);
        

        // record the api-specific stats
        if (!StringUtilities.isEmpty(request.getApiKey())) { 
          // Per-API-key page and render totals are stored under keys built by RenderCountLookup,
          // skipped when the request has no API key.
          UsageStatistics.increment(serviceContext.getUserId(), RenderCountLookup.pageCountKey(request.getApiKey()), result.pageCount);
          UsageStatistics.increment(serviceContext.getUserId(), RenderCountLookup.renderCountKey(request.getApiKey()), 1);
        }
      }
      
    }
    
    if (result.response.hasError()) {
      logger.debug("Render for request:" + request.getRequestId() + " failed (duration = " + duration + "ms).  Msg:" + result.response.getMessage());
    } else {
      logger.debug("Render for request:" + request.getRequestId() + " succeded.  Pages=" + result.pageCount + " duration=" + duration +  " ms. including delivery");
    }

    return result.response;

  }

  /**
   * Checks run in a fixed order and the first failure wins: page limit, document limit, then, only
   * when email recipients are given, email permission, email limit and the recipient check. A
   * missing plan is logged and the render is allowed. Limit failures use code "4000" and a
   * forbidden email uses "4001".
   */
  private static RenderError checkProductPlan(ApiSession serviceContext, ServiceRenderRequest request) {
    ProductPlan plan = ProductPlanLookup.forUser(serviceContext.getUserId());
    if (plan == null) {
      logger.error("Missing product plan for user " + serviceContext.getUserId());
    } else {

      if (plan.isPageLimitExceeded()) {
        return new RenderError(null, "Page Limit Exceeded.  You cannot render any further documents.", "4000", true, request.getRequestId());
      }
      if (plan.isDocumentLimitExceeded()) {
        return new RenderError(null, "Document Limit Exceeded.  You cannot render any further documents.", "4000", true, request.getRequestId());
      }

      String[] recipients = request.getEmailRecipients();
      if (recipients != null) {
        if (plan.isEmailForbidden()) {
          return new RenderError(null, "You are not permitted to email documents.", "4001", true, request.getRequestId());
        }
        if (plan.isEmailLimitExceeded()) {
          return new RenderError(null, "Email Limit Exceeded.  You cannot email any further documents.", "4000", true, request.getRequestId());
        }

        // A non-null string from checkRecipients is the rejection message and is returned to the
        // caller as is.
        String extra = plan.checkRecipients(serviceContext.getUserEmail(), recipients);
        if (extra != null) {
          return new RenderError(null, extra, "4000", true, request.getRequestId());
        }

      }
    }
    return null;
  }

  /**
   * Returns page count 0 with a RenderError for each failure, or the document's page count with a
   * RenderResponse once every destination has been written and delivered.
   */
  private static PagedResult renderTemplate(ApiSession serviceContext, ServiceRenderRequest request, boolean isCloud, String usageIP) {

    TemplateIdentifier id;

    // Cloud requests name their template through the template source; local requests carry a local
    // identifier.
    if (isCloud) {
      id = request.getTemplateSource().getIdentifier();
    } else {
      id = request.getLocalTemplateIdentifier();
    }
    
    // check if blocked from render
    if (TemplateBlocklist.isEnabled()) {
      TemplateStore store = TemplateStoreFactory.getStore();
      try {
        if (StoreHelper.templateExists(id, store)) {
          String md5 = store.getTemplateAnalysis(id).getOriginalMD5();
          if (TemplateBlocklist.isBlocked(md5)) {
            return new PagedResult(0, new RenderError(null, "This template has recently failed to render correctly " + 
                    "processing has been aborted", "4002", true, request.getRequestId()));
          }
        }
      } catch(Exception e) {
        // do not prevent render if we couldn't examine the template
        logger.warn("Could not get the template from the store to examine if bad", e);
      }
    }

    // assemble formats
    ConversionFormat[] outputFormats = request.getConversionInstruction().getConversionFormats();
    // The set merges formats across destinations, so a format asked for by several destinations is
    // converted once; for example, one destination wanting PDF and another wanting PDF and DOCX
    // yields two formats. The array's order follows HashSet iteration, not request order.
    HashSet<ConversionFormat> hset = new HashSet<ConversionFormat>();
    for (OutputDestination storeTo : request.getDestinations()) {
      DestinationFormats formats;
      try {
        formats = DestinationWriter.formatsFor(request, storeTo, outputFormats);
      } catch (DestinationException ex) {
        String errMsg = "You must specify outputFormat (or outputName with a suitable extension) or in the request, or make sure the " +
            "the storeTo directive [" + storeTo.getName() + "] indicates the formats required.";
        logger.error(errMsg);
        // A destination whose formats cannot be resolved stops the render before any conversion
        // work starts.
        return new PagedResult(0, new RenderError(ex, errMsg, "1002", true, request.getRequestId()));

      }
      List<ConversionFormat> f = formats.getFormats();
      // A destination may report a null format list, which adds nothing to the set.
      if (f!=null) {
        hset.addAll(f);
      }
    }
    ConversionFormat[] outputs = new ConversionFormat[hset.size()];
    hset.toArray(outputs);

    ConversionInstruction conversionInstruction =  request.getConversionInstruction();
    // The request's own conversion instruction is changed in place; outputFormats still refers to
    // the array read before this replacement and is what the DestinationWriter receives later.
    conversionInstruction.setConversionFormats(outputs);
    // PDF image compression quality is fixed at 90 for every request.
    conversionInstruction.setPdfImageCompressionQuality(90);

    DataProvider dataProvider = request.getDataProvider();
    
    try {
      // Image URLs in the data are downloaded before rendering; a failure ends the render with
      // code "4003".
      loadImages(serviceContext, dataProvider, request.isAllowMissingImages());
    } catch (IOException ex) {
      logger.error("Unable to load images from urls", ex);
      return new PagedResult(0, new RenderError(ex, ex.getMessage(), "4003", true, request.getRequestId()));
    }

    RenderOutput output;
    try {
      long startTime = System.currentTimeMillis();
      // Scaling settings are loaded per tenant; renderDocument falls back to system scaling when
      // none are found.
      output = renderDocument(id, dataProvider, conversionInstruction, request.isAllowMissingImages(), serviceContext, ScalingSettingsLoader.load(serviceContext.getTenantId()),request.getProcessStylesInText(),request);
      logger.debug("actual render:" + (System.currentTimeMillis() - startTime) + " ms.");
      
    } catch (TemplateNotFoundException ex) {
      return new PagedResult(0, new RenderError(ex, "Unable to render - template does not exist [" + request.getTemplateName() + "]", "1002", true, request.getRequestId()));
    
    } catch (ProcessingException ex) {
      
      // retry is also set to true inside the timeout branch, so every "3001" error returned below
      // is marked as retryable.
      boolean retry = true;

      // A conversion timeout caused by this template may be audited, and the template blocked
      // from further renders when its analysis shows tables with merged non-breaking rows.
      boolean blockForTimeouts = ServiceProperties.getBoolean("render.crash.doRecording", true);
      if (blockForTimeouts) {
        
        // examine the root cause for a conversion service failure
        Throwable t = ExceptionUtils.getRootCause(ex);
        // The root cause is checked because renderDocument wraps ConversionException in
        // ProcessingException.
        if (t instanceof ConversionException && ((ConversionException)t).isDueToServiceFailure()) {
        
          boolean recordTimeout = false;
          
          // optionally require the "aborted" message text
          if (ServiceProperties.getBoolean("render.crash.requireAbortedMessage", true)) {
            String m = t.getMessage();
            if (m != null && m.toLowerCase().indexOf("took too long and has been aborted") != -1) {
              recordTimeout = true;
            }
          } else {
            recordTimeout = true;
          }
          
          if (recordTimeout) {
            retry = true;
            String aText = "Timeout rendering from template \"" + request.getTemplateName() + "\"";
            // The audit entry records the caller's IP and request id, with the conversion failure
            // message attached.
            AuditRecorder.record(new AuditEntry(serviceContext.getUserId(), new Date().getTime(), aText, null, false, usageIP, request.getRequestId(), AuditEntry.AuditArea.RENDER, null, t.getMessage(), null));
            logger.error(aText);
    
            // block future renders of this template
            boolean evictFromStore = ServiceProperties.getBoolean("render.crash.recordToStopFuture", true);
            if (evictFromStore) {
              boolean isEligible = false;
              TemplateStore store = TemplateStoreFactory.getStore();
              try {
                TemplateAnalysis analysis = store.getTemplateAnalysis(id);
                // only templates with tables of merged non-breaking rows are blocked
                if (analysis.hasTableWithMergedNonBreakingRows()) {
                  isEligible = true;
                }
                
                if (isEligible) {
                  String md5 = analysis.getOriginalMD5();
                  // The MD5 is both added to the blocklist that the check near the top of this
                  // method reads and registered with the block registry, each tagged with this
                  // host's name.
                  TemplateBlocklist.block(serviceContext.getUserId(), id.getFullPath(), md5, HostnameResolver.getHostname());
                  TemplateBlockRegistry.register(serviceContext.getUserId(), id.getFullPath(), md5, HostnameResolver.getHostname());
              
                  aText = "Render timeout - template [" + request.getTemplateName() + "] has been blocked";
                  AuditRecorder.record(new AuditEntry(serviceContext.getUserId(), System.currentTimeMillis(), aText, null, false, usageIP, request.getRequestId(), AuditEntry.AuditArea.RENDER, null, null, null));
                }
                 
              } catch (Exception e) {
                // blocking is best effort
                logger.warn("Could not get the template from the store to examine", e);
              }
              
            }
          }
        }
      }
      // The page count is 0 even if conversion had partly progressed.
      return new PagedResult(0, new RenderError(ex, ex.getMessage(), "3001", retry, request.getRequestId()));
    } catch (TemplateStoreException ex) {
      return new PagedResult(0, new RenderError(ex, ex.getMessage(), "3002", true, request.getRequestId()));
    } catch (IOException ex) {
      return new PagedResult(0, new RenderError(ex, "Unable to render - store error:" + ex.getMessage(), "3000", true, request.getRequestId()));
    }
    logger.debug("Produced:" + output.outputFile);

    // The writer receives the original requested formats rather than the merged set stored in the
    // instruction.
    DestinationWriter writer = new DestinationWriter(output.outputFile, request, outputFormats);

    List<RenderMessage> responseMessages = new ArrayList<RenderMessage>();
    
    // deliver the result to required locations
    List<OutputDestination> storeDestinations = orderEmailLast(request.getDestinations());
    boolean createBundle = false;
    // Email destinations follow the last bundle after reordering, so each one sees that bundle's
    // isSingleBundle value; with no bundle, createBundle stays false and no bundle is attached.
    for (OutputDestination d : storeDestinations) {
      if (d.isBundle()) {
        createBundle = ((BundleDestination) d).isSingleBundle();
      }
      
      if (d.isEmail()) {
        // tell the email destination whether a single bundle precedes it
        ((EmailDestination)d).setAttachBundle(createBundle);
      }
    }

    // Destinations are written and delivered in order, and the first failure stops the loop,
    // closes the writer and returns 0 pages, so later destinations are not reached.
    for (OutputDestination d : storeDestinations) {

      DestinationOutput destOutput;
      try {
        destOutput = writer.write(d);
      } catch (DestinationException ex) {
        String errMsg = "You must specify outputFormat (or outputName with a suitable extension) or in the request, or make sure the " +
            "the storeTo directive [" + d.getName() + "] indicates the formats required.";
        logger.error(errMsg);
        writer.close();
        // A format failure here uses code "1001" and is marked retryable, while an IO failure
        // below uses "3000" and is not.
        return new PagedResult(0, new RenderError(null, errMsg, "1001", true, request.getRequestId()));
      } catch (IOException ex) {
        logger.error("An IO error occurred.", ex);
        writer.close();
        return new PagedResult(0, new RenderError(ex, "An IO error occurred.", "3000", false, request.getRequestId()));
      }
      
      // deliver receives the shared responseMessages list and returns a non-null RenderError to
      // stop delivery.
      RenderError error = d.deliver(destOutput.getContent(), request, serviceContext, responseMessages);
      if (error != null) {
        logger.error("Render failed to [" + d.getName() + "]. Error:" + error.getMessage());
        writer.close();
        return new PagedResult(0, error);
      }

      // remember any destination messages so that the final response contains all messages from the process
      List<RenderMessage> dest = d.getMessages();
      if (dest != null) {
        for (RenderMessage message : dest) {
          // Duplicates are found with List.contains, so a message equal to one already collected
          // is added only once.
          if (!responseMessages.contains(message)) {
            responseMessages.add(message);
          }
        }
      }
    }

    // On success the writer is not closed here but handed to the RenderResponse together with the
    // page count and collected messages.
    return new PagedResult(output.result.getDocumentPageCount(),
        new RenderResponse(writer, request.getRequestId(), output.result.getDocumentPageCount(), responseMessages, output.result.isErrorsDetectedInDocument()));
  }

  /** Given a list of destinations, returns a possibly reordered copy in which email
   * destinations are located after the last bundle destination. If there are no bundle
   * destinations in this list, then the original list is returned.
   */
  private static List<OutputDestination> orderEmailLast(List<OutputDestination> destinations) {

    // Scanning from the end finds whether any bundle exists; if none does, the list is returned
    // unchanged and unsorted.
    boolean findEmail = false;
    for (int i=destinations.size()-1; i>=0; i--) {
      if (destinations.get(i).isBundle()) {
        findEmail = true;
        break;
      }
    }
    if (!findEmail) {
      // no bundle in the list, we don't care whether email is early in the list
      return destinations;
    }
    // Emails are pulled out in their original relative order and reinserted just after the last
    // remaining bundle. For example [email, bundle, file] loses the email to give [bundle, file],
    // the last bundle is at index 0, and insertion at index 1 gives [bundle, email, file].
    List<OutputDestination> emailDestinations = new ArrayList<OutputDestination>();
    List<OutputDestination> newDestinations = new ArrayList<OutputDestination>(destinations);
    Iterator<OutputDestination> it = newDestinations.iterator();
    while (it.hasNext()) {
      OutputDestination d = it.next();
      if (d.isEmail()) {
        emailDestinations.add(d);
        it.remove();
      }
    }
    // When there are bundles but no emails, the copy is returned in the original order.
    if (emailDestinations.isEmpty()) {
      return newDestinations;
    }
    for (int i=newDestinations.size()-1; i>=0; i--) {
      if (newDestinations.get(i).isBundle()) {
        newDestinations.addAll(i+1, emailDestinations);
        return newDestinations;
      }
    }
    return newDestinations;
  }


  /**
   * allowMissingImages is passed on to the downloader, which receives the same flag that decides
   * whether missing images are errors during rendering.
   */
  private static void loadImages(ApiSession context, DataProvider dataProvider, boolean allowMissingImages) throws IOException {
    // performs a parallel download for all URLs in the data provider
    UrlImageParallelDownloader.processImageUrls(context, dataProvider, allowMissingImages);
  }

  private static RenderOutput renderDocument(
      TemplateIdentifier id,
      DataProvider dataProvider,
      ConversionInstruction conversionInstruction,
      boolean allowMissingImages,
      ApiSession serviceContext,
      ScalingSettings scalingSettings,
      Boolean processStylesInText, ServiceRenderRequest request)
      throws IOException, ProcessingException, TemplateStoreException {

    // The temporary file is wrapped so that it can be removed on finalization, and the finally
    // block deletes it at once when the render fails.
    File outputFile = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("rend", "svc"));
    FileOutputStream stream = null;
    // the output file is kept only when the render succeeds
    boolean rendered = false;

    try {
      stream = new FileOutputStream(outputFile);

      // unpopulated fields require an error unless the client
      // has requested that missing data is ignored when incomplete
      boolean errorOnUnpopulatedMergeFields = !allowMissingImages;

      // runtime store
      TemplateStore store;
      // Cloud mode is read again from WebServerContext here instead of being passed in by
      // renderTemplate.
      boolean isCloud = WebServerContext.isCloud(); 
      if (isCloud) {
        // Cloud templates are read from S3 through the local cache, processed as the request's
        // requestId markers ask.
        store = new S3CachingTemplateStore(request.getTemplateSource(), request.isAllowTemplatePaddedFields(), request.isForceDocxTemplateInternal());
      } else {
        // Local templates are read from the configured source paths, using the server's dev mode,
        // markup prefix and suffix, and padded-field settings.
        store = new LocalTemplateStore(WebServerContext.getTemplateSourcePaths(), 
            WebServerContext.isTemplateDevMode(),
            WebServerContext.getTemplateMarkupPrefix(),
            WebServerContext.getTemplateMarkupSuffix(),
            WebServerContext.getTemplateAllowPaddedFields());
      }

      // image supplier
      boolean errorOnMissingImage = !allowMissingImages;
      ImageSupplier imageSupplier;
      if (isCloud) {
        // Cloud image lookup works through the session; local image lookup reads from the template
        // source paths.
        imageSupplier = new CloudImageSupplier(errorOnMissingImage, serviceContext);
      } else {
        imageSupplier = new LocalImageSupplier(errorOnMissingImage, WebServerContext.getTemplateSourcePaths());
      }

      // image scaling default
      ImageScalingDefault scalingDefault = null;
      // Null settings or a null default both fall back to SYSTEM_SETTINGS, so scalingDefault is
      // never null when logged below.
      if (scalingSettings != null) {
        scalingDefault = scalingSettings.getDefaultScaling();
      }
      if (scalingDefault == null) {
        scalingDefault = ImageScalingDefault.SYSTEM_SETTINGS;
      }

      logger.debug("ABOUT TO CALL RENDER with SCALING:" + scalingDefault.getValue());

      // build the render
      RenderRequest renderRequest = new RenderRequest();
      renderRequest.setTemplateIdentifier(id)
          .setDataProvider(dataProvider)
          .setConversionInstruction(conversionInstruction)
          .setOutputStream(stream)
          .setPopulationErrorsFatal(errorOnUnpopulatedMergeFields)
          .setTemplateStore(store)
          .setImageSupplier(imageSupplier)
          .setImageScalingDefault(scalingDefault)
          .setProcessStylesInText(processStylesInText);

      DocumentRenderResult result;
      try {
        // Both conversion failures are rethrown as ProcessingException, so renderTemplate handles
        // them in one place and finds the original through the root cause.
        result = DocumentProcessor.renderDoc(renderRequest);
      } catch (ConversionException e) {
        throw new ProcessingException(e);
      } catch (NoConvertersRunningException e) {
        throw new ProcessingException(e);
      }

      // rendered is set only after renderDoc returns, so any exception leaves it false and the
      // file is deleted.
      rendered = true;
      return new RenderOutput(result, outputFile);

    } finally {
      // The stream is closed on every path, including success, before the caller reads outputFile.
      FileUtilities.close(stream);
      if (!rendered) {
        FileUtilities.delete(outputFile);
      }
    }

  }

  public static synchronized long getLastRenderStartTime() {
    return lastRenderStart;
  }
  
  public static synchronized long getRenderCount() {
    return renderCount;
  }

  /**
   * Pairs the conversion result with the file it was written to so renderTemplate can hand both to
   * the destination writer.
   */
  private static class RenderOutput {

    private final DocumentRenderResult result;
    private final File outputFile;

    public RenderOutput(DocumentRenderResult result, File outputFile) {
      this.result = result;
      this.outputFile = outputFile;
    }

  }

  /**
   * pageCount is 0 on every error path and is the document's page count only on success, which is
   * the value render passes to UsageRecorder.
   */
  private static class PagedResult {
    private final long pageCount;
    private final RenderResult response;

    public PagedResult(long pageCount, RenderResult response) {
      this.pageCount = pageCount;
      this.response = response;
    }

  }
  
  

}
