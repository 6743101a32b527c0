/*
 * Serves document templates from the shared local template store, refilling that store from S3
 * whenever a template is missing or was processed with settings that differ from this instance's
 * flags. getTemplate and getOriginalTemplate probe the local store, compare the cached analysis
 * with the constructor flags, and call downloadAndStore when needed. downloadAndStore resolves the
 * remote location, downloads to a temp file and stores it through a ForcedConverterTemplateStore
 * that carries the DOCX converter choice. The result is always read back from the local store.
 * Write, delete, listing and analysis methods throw IllegalStateException.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.connector.config.SourceContext;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ExtendedConversionInstruction;
import com.lanrarix.document.converter.ExtendedConversionInstructionProvider;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.remote.storage.DownloadedFile;
import com.lanrarix.remote.storage.RemoteService.ServiceFailureException;
import com.lanrarix.remote.storage.RemoteService.ServiceNotFoundException;
import com.lanrarix.remote.storage.RemoteService.ServiceResponseException;
import com.lanrarix.remote.storage.RemoteService.ServiceTransferException;
import com.lanrarix.remote.storage.StorageException;
import com.lanrarix.remote.storage.StorageLocation;
import com.lanrarix.remote.storage.StorageLocations;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateRootContextSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * A implementation of a TemplateStore designed to get the template from either
 * the local file cache or the key/value store represented by AWS S3.
 *
 */
public class S3CachingTemplateStore implements TemplateStore, TemplateRootContextSupplier {

	private static final Logger logger = LogManager.getLogger( S3CachingTemplateStore.class );
	/**
	 * Passed to each TemplateDownload and used to resolve the root location in getRootContext.
	 */
	private final SourceContext sourceContext;
	/**
	 * When true, a cached DOCX template counts as valid only if it was processed internally rather
	 * than by the external converter; a mismatch in either direction forces a re-download.
	 */
	private final boolean forceInternalDocx;
	/**
	 * Must equal the cached analysis's getProcessedAllowingPaddedFields value, otherwise
	 * getTemplate re-downloads.
	 */
	private final boolean allowPaddedFields;

	/**
	 * @param sourceContext the context that is the source of the template.
	 * @param allowPaddedFields whether to allow or disallow padded fields
	 * @param forceInternalDocx whether to force the use of the internal DOCX processes
	 */
	public S3CachingTemplateStore(SourceContext sourceContext, boolean allowPaddedFields, boolean forceInternalDocx) {
		this.sourceContext = sourceContext;
		this.allowPaddedFields = allowPaddedFields;
		this.forceInternalDocx = forceInternalDocx;
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#getTemplate(com.lanrarix.template.store.TemplateIdentifier)
	 */
	@Override
	public Template getTemplate(TemplateIdentifier identifier) throws IOException, TemplateNotFoundException, TemplateStoreException {

		// Shared local store from the factory: every probe and the final read go through it, while
		// this class only refills it.
		TemplateStore store = TemplateStoreFactory.getStore();
		// do we have the template locally?
		boolean isPresent = isInLocalCache(identifier, store);

		logger.info("User or request forces docx internal:" + this.forceInternalDocx);
		// if we have it locally, is it DocX and processed with the wrong param?
		boolean isInvalidByDocx = false;
		// Only DOCX templates can be stale by converter choice. Example: forceInternalDocx is true
		// but the analysis says the external converter was used, so isLocalInternallyProcessed
		// returns false, false != true, and the copy is invalid.
		if (isPresent && isLocalTemplateDocx(identifier, store)) {
			isInvalidByDocx = isLocalInternallyProcessed(identifier, store) != this.forceInternalDocx;
		}
		if (isInvalidByDocx) {
			logger.info("Forcing download and re-store of DocX template " + identifier);
		}

		boolean isInvalid = isInvalidByDocx;

		boolean isInvalidByPaddedFields = false;
		// the local cache has to be consistent with the caller,
		// so if we need to enable/disable padded fields and the local cache is different to that
		// we'll want to re-download it.
		if (isPresent) {
			// Example: this instance disallows padded fields (false) but the cached analysis says
			// true, so the flags differ and the template is re-downloaded.
			boolean checkEnabled = this.allowPaddedFields;
			boolean actualEnabled = store.getTemplateAnalysis(identifier).getProcessedAllowingPaddedFields();
			if (checkEnabled!=actualEnabled) {
				isInvalidByPaddedFields = true;
			}
		}
		isInvalid = isInvalid || isInvalidByPaddedFields;

		// A missing template and a stale one take the same path; afterwards the local store holds
		// a copy processed with this instance's flags.
		if (isInvalid || (!isPresent)) {
			// download it down, get the local template and store it locally.
			try {
				// Passes this instance's flags so that the next check on the re-stored copy finds
				// no mismatch.
				downloadAndStore(identifier, forceInternalDocx, allowPaddedFields);
			} catch (ServiceNotFoundException snfe) {
				// A remote not-found becomes TemplateNotFoundException, so callers see the same
				// exception as for a local miss. Every other failure is logged and rewrapped as
				// TemplateStoreException, keeping only its message.
				throw new TemplateNotFoundException(snfe.getMessage());
			} catch (ServiceFailureException sfe) {
				logger.error("Unable to download template into local store", sfe);
				throw new TemplateStoreException(sfe.getMessage());
			} catch (ServiceTransferException te) {
				logger.error("Unable to download template into local store", te);
				throw new TemplateStoreException(te.getMessage());
			} catch (ServiceResponseException sfe) {
				logger.error("Unable to download template into local store", sfe);
				throw new TemplateStoreException(sfe.getMessage());
			} catch (ConversionException e) {
				logger.error("Unable to download template into local store", e);
				throw new TemplateStoreException(e.getMessage());
			} catch (NoConvertersRunningException ncre) {
				logger.error("Unable to download template into local store", ncre);
				throw new TemplateStoreException(ncre.getMessage());
			} catch (StorageException e) {
				logger.error("Unable to download template into local store", e);
				throw new TemplateStoreException(e.getMessage());
			}
		}

		// The template is read from the local store, not the downloaded file, so a valid cached
		// copy is returned without any network access.
		return store.getTemplate(identifier);
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#getOriginalTemplate(com.lanrarix.template.store.TemplateIdentifier)
	 */
	@Override
	public InputStream getOriginalTemplate(TemplateIdentifier identifier) throws IOException, TemplateNotFoundException {

		logger.info( "Getting Original Template: " + identifier.getFullPath() );
		
		TemplateStore store = TemplateStoreFactory.getStore();
		// do we have the template locally?
		boolean isInvalid = false;
		// Runs the same DOCX converter check as getTemplate, but the padded-field setting is not
		// compared here.
		try {		
			boolean isPresent = isInLocalCache(identifier, store);
	
			// if we have it locally, is it DocX and processed with the wrong param?
			boolean isInvalidByDocx = false;
			if (isPresent && isLocalTemplateDocx(identifier, store)) {
				isInvalidByDocx = isLocalInternallyProcessed(identifier, store) != this.forceInternalDocx;
			}
			if (isInvalidByDocx) {
				logger.info("Forcing download and re-store of DocX template " + identifier);
			}
	
			isInvalid = isInvalidByDocx;
	
			if (isInvalid || (!isInLocalCache(identifier, store))) {
				// download it down, get the local template and store it locally.
				downloadAndStore(identifier, forceInternalDocx, allowPaddedFields);			
			}
						
		} catch (ServiceNotFoundException snfe) {
			// The interface method declares only IOException and TemplateNotFoundException, so
			// every other failure, TemplateStoreException included, is logged and rethrown as
			// IOException with only its message.
			logger.error("Unable to get the original template", snfe);
			throw new TemplateNotFoundException(snfe.getMessage());
		} catch (ServiceFailureException sfe) {
			logger.error("Unable to get the original template", sfe);
			throw new IOException(sfe.getMessage());
		} catch (ServiceTransferException te) {
			logger.error("Unable to get the original template", te);
			throw new IOException(te.getMessage());
		} catch (ServiceResponseException sfe) {
			logger.error("Unable to get the original template", sfe);
			throw new IOException(sfe.getMessage());
		} catch (ConversionException ce) {
			logger.error("Unable to get the original template", ce);
			throw new IOException(ce.getMessage());
		} catch (NoConvertersRunningException ncre) {
			logger.error("Unable to get the original template", ncre);
			throw new IOException(ncre.getMessage());
		} catch (StorageException e) {
			logger.error("Unable to get the original template", e);
			throw new IOException(e.getMessage());
		} catch (TemplateStoreException tse) {
			logger.error("Unable to get the original template", tse);
			throw new IOException(tse.getMessage());
		}
		try {
			// Reached after any needed download; a TemplateNotFoundException here is logged as a
			// warning and rethrown unchanged.
			return store.getOriginalTemplate(identifier);
		} catch (TemplateNotFoundException tnfe) {
			logger.warn("well, we thought the template was local but we can't get the original template");
			throw tnfe;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#getTemplateAnalysis(com.lanrarix.template.store.TemplateIdentifier)
	 */
	@Override
	public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier key)
					throws IOException, TemplateNotFoundException,
					TemplateStoreException {
		// Throws IllegalStateException on every call; the staleness checks read analysis from the
		// local store instead.
		throw new IllegalStateException("Not Implmented");
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#getTemplateStoredTime(com.lanrarix.template.store.TemplateIdentifier)
	 */
	@Override
	public long getTemplateStoredTime(TemplateIdentifier identifier)
					throws TemplateStoreException {
		throw new IllegalStateException("Not Implmented");
	}

	/**
	 * Tests presence by fully loading the template from the given store and cleaning it up at
	 * once. Only TemplateNotFoundException means absent; IOException and TemplateStoreException
	 * propagate to the caller. The finally block cleans up only when the load succeeded.
	 */
	private boolean isInLocalCache(TemplateIdentifier identifier, TemplateStore store) throws IOException, TemplateStoreException {

		boolean isPresent = false;
		Template template = null;
		try {
			template = store.getTemplate(identifier);
			isPresent = true;
		} catch (TemplateNotFoundException tnfe) {
			isPresent = false;
			// its not present therefore its not validly in the local cache.
		} finally {
			if (template!=null) {
				template.cleanup();
			}
		}

		logger.debug("Template is in local cache:" + isPresent);
		return isPresent;
	}

	/**
	 * Opens the cached original and asks FileUtilities whether it is DOCX; a missing original
	 * counts as not DOCX instead of throwing.
	 */
	private boolean isLocalTemplateDocx(TemplateIdentifier identifier, TemplateStore store) throws IOException, TemplateStoreException {

		boolean isDocx = false;
		try {
			InputStream is = store.getOriginalTemplate(identifier);
			isDocx = FileUtilities.isDocxFormat(is);
		} catch (TemplateNotFoundException tnfe) {
			isDocx = false;
		}

		logger.info("Local template is DOCX format:" + isDocx);
		return isDocx;
	}

	/**
	 * Returns the inverse of the external-converter flag, so true means internally processed,
	 * which is the value compared with forceInternalDocx. The analysis is fetched twice, once just
	 * for the log line.
	 */
	private boolean isLocalInternallyProcessed(TemplateIdentifier identifier, TemplateStore store) throws IOException, TemplateStoreException {
		logger.info("Local template was processed with External DOCX converter:" + store.getTemplateAnalysis(identifier).getProcessedWithExternalConverter());
		return !store.getTemplateAnalysis(identifier).getProcessedWithExternalConverter();
	}

	/**
	 * Steps run in order: resolve the location, create a temp file, download into it, wrap the
	 * download in TemplateDownload, then store. The temp file is deleted in the finally block
	 * whatever the outcome, and if location resolution fails first, delete is called with null.
	 */
	private void downloadAndStore(TemplateIdentifier identifier, boolean forceInternalConverter, boolean allowPaddedFields)
					throws IOException, ServiceNotFoundException,
					ServiceFailureException, ServiceTransferException, ServiceResponseException, ConversionException, TemplateStoreException, NoConvertersRunningException, StorageException {

		File tempTemplate = null;
		try {
			StorageLocation downloadLocation = resolveDownloadLocation(identifier);
			logger.info("Downloading " + downloadLocation.toString() + " to " + identifier.getFullPath());
			tempTemplate = FileUtilities.createTempFile("dws", "tdl");
			DownloadedFile downloadedFile = S3Helper.downloadFile(downloadLocation, tempTemplate, CoderProvider.getCoder());
			// process it into a local template
			TemplateDownload downloader = new TemplateDownload(sourceContext, downloadedFile, allowPaddedFields);
			// The wrapper attaches a conversion instruction holding forceInternalConverter and
			// forwards every store call to the store built by the downloader.
			StoreHelper.storeTemplate(identifier, tempTemplate, new ForcedConverterTemplateStore(forceInternalConverter, downloader.createStore()));
						
		
		} finally {
			FileUtilities.delete(tempTemplate);
		}

	}

	/**
	 * On failure, the original exception is logged and replaced by a new StorageException naming
	 * only the part of the path from its last slash. Example: "/a/b/t.docx" has its last slash at
	 * index 4, so the message ends "/t.docx". A path with no slash, or one ending in a slash,
	 * gives "??".
	 */
	private StorageLocation resolveDownloadLocation(TemplateIdentifier identifier) throws StorageException {
		StorageLocation location = null;
		try {
			location = StorageLocations.resolveLocation(identifier);
		} catch (StorageException e) {
			logger.error(e);
			//
			// assemble the relative template name
			String relativeTemplateName = "??";
			int slashIndex = identifier.getFullPath().lastIndexOf('/');
			if (slashIndex != -1) {
				if (slashIndex < identifier.getFullPath().length() - 1) {
					relativeTemplateName = identifier.getFullPath().substring(slashIndex);
				}
			}
			throw new StorageException("Unable to get template:" + relativeTemplateName);
		}
		return location;
	}

	
	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#storeTemplate(com.lanrarix.template.store.TemplateIdentifier, java.io.InputStream, java.io.InputStream, com.lanrarix.template.analysis.TemplateAnalysis, java.io.InputStream, boolean, boolean, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public TemplateDetails storeTemplate(TemplateIdentifier key,
					InputStream originalTemplate, InputStream processedTemplate,
					TemplateAnalysis analysis, InputStream preview,
					boolean allowOverwrite, boolean previewPresent, String name,
					String description, boolean published) throws IOException,
					TemplateAlreadyExistsException, TemplateStoreException {
		// This class only reads, so this method and the delete and find methods all throw
		// IllegalStateException.
		throw new IllegalStateException("Not Implemented");
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#deleteAll()
	 */
	@Override
	public void deleteAll() throws TemplateStoreException {
		throw new IllegalStateException("Not Implemented");
		
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#deleteTemplate(com.lanrarix.template.store.TemplateIdentifier)
	 */
	@Override
	public void deleteTemplate(TemplateIdentifier key)
					throws TemplateStoreException {
		throw new IllegalStateException("Not Implemented");
		
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#deleteTemplates(com.lanrarix.template.store.TemplateContext, boolean)
	 */
	@Override
	public void deleteTemplates(TemplateContext context, boolean subTree)
					throws TemplateStoreException {
		throw new IllegalStateException("Not Implemented");
		
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.store.TemplateStore#findByContext(com.lanrarix.template.store.TemplateContext, boolean)
	 */
	@Override
	public TemplateDetails[] findByContext(TemplateContext tc, boolean subTree)
					throws IOException, TemplateStoreException {
		throw new IllegalStateException("Not Implemented");
	}

	
	// A holder of the information to perform a forced conversion.
	// Delegates all store operations and supplies a conversion instruction
	// that tells the pipeline whether to force the internal DOCX converter.
	public static class ForcedConverterTemplateStore implements TemplateStore, ExtendedConversionInstructionProvider {

		/**
		 * Copied into each ConversionInstruction this wrapper hands out.
		 */
		private final boolean forceInternalConverter;
		private final TemplateStore delegate;

		public ForcedConverterTemplateStore(boolean forceInternalConverter, TemplateStore downloadStore) {
			this.forceInternalConverter = forceInternalConverter;
			this.delegate = downloadStore;
		}

		@Override
		public ConversionInstruction getConversionInstruction() {
			// Builds a new instruction on each call, setting only the force-internal-converter
			// flag for DOCX templates.
			ExtendedConversionInstruction eci = new ExtendedConversionInstruction();
			eci.setForceInternalConverterForDocXTemplates(this.forceInternalConverter);
			return eci;
		}

		@Override
		public TemplateDetails storeTemplate(TemplateIdentifier key, InputStream originalTemplate, InputStream processedTemplate, TemplateAnalysis analysis, InputStream preview,
						boolean allowOverwrite, boolean previewPresent, String name, String description, boolean published) throws IOException, TemplateAlreadyExistsException,
						TemplateStoreException {
			// Forwards all arguments unchanged; the remaining TemplateStore methods likewise
			// delegate directly.
			return this.delegate.storeTemplate(key, originalTemplate, processedTemplate, analysis, preview, allowOverwrite, previewPresent, name, description, published);
		}

		@Override
		public Template getTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException,
						TemplateStoreException {
			return this.delegate.getTemplate(key);
		}

		@Override
		public TemplateDetails[] findByContext(TemplateContext tc, boolean subTree) throws IOException, TemplateStoreException {
			return this.delegate.findByContext(tc, subTree);
		}

		@Override
		public InputStream getOriginalTemplate(TemplateIdentifier key) throws IOException, TemplateNotFoundException {
			return this.delegate.getOriginalTemplate(key);
		}

		@Override
		public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier key) throws IOException, TemplateNotFoundException, TemplateStoreException {
			return this.delegate.getTemplateAnalysis(key);
		}

		@Override
		public void deleteTemplate(TemplateIdentifier key) throws TemplateStoreException {
			this.delegate.deleteTemplate(key);
		}

		@Override
		public void deleteTemplates(TemplateContext context, boolean subTree) throws TemplateStoreException {
			this.delegate.deleteTemplates(context, subTree);
		}

		@Override
		public void deleteAll() throws TemplateStoreException {
			this.delegate.deleteAll();
		}

		@Override
		public long getTemplateStoredTime(TemplateIdentifier key) throws TemplateStoreException {
			return this.delegate.getTemplateStoredTime(key);
		}
	}

	/**
	 * Resolves the root storage location for the source context and returns its path. On
	 * StorageException it logs the error and returns "" instead of throwing.
	 */
	@Override
	public String getRootContext() {
		String rootContext = "";
		try {
			rootContext = StorageLocations.resolveRootLocation(sourceContext).getPath();
		}catch(StorageException e) {
			logger.error("Unable to get root context", e);
		}
		return rootContext;
	}
}
