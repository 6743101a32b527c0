/*
 * Scans a data provider's string fields for values wrapped as [imageUrl:...], checks that the
 * session may load each URL, and downloads the images concurrently on one shared thread pool. init
 * builds that pool and must run before submit or processImageUrls; shutdown stops it and allows a
 * later init. processImageUrls installs an interceptor that turns each matching field into an
 * ImageFetchTask and submits it while the scan continues. It then waits on every future and turns
 * failures, timeouts and interruptions into IOException. Each task writes its fetched stream back
 * into the provider under its field name.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptor;
import com.lanrarix.template.population.StringInterceptorApplicator;
import com.lanrarix.template.population.StringInterceptorException;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class wraps a ThreadPoolExecutor, processes DataProvider for possible URL
 * images, create a batch of tasks to execute and waits for results. Enforcing
 * behaviour like file whitelists is also done here
 */
public class UrlImageParallelDownloader {
	private static final Logger logger = LogManager.getLogger(UrlImageParallelDownloader.class);
	private static final String IMAGE_URL_PREFIX = "[imageUrl:"; //$NON-NLS-1$
	private static final String IMAGE_URL_SUFFIX = "]"; //$NON-NLS-1$

	public static final String EXTERNAL_RESOURCES_COMPARE_CASE_INSENSITIVE = "urlResource.compare.caseInsensitive";//$NON-NLS-1$
	public static final String EXTERNAL_RESOURCES_COMPARE_DECODE_URLS = "urlResource.compare.decodeUrls";//$NON-NLS-1$
	
	/**
	 * Set only by init and cleared by shutdown, both synchronized on the class; submit and
	 * processImageUrls read it without locking.
	 */
	private static UrlImageParallelDownloader instance;// singleton
	private final ThreadPoolExecutor executor;// the pool used to download URL
												// images in parallel
	private final long fetchTimeoutMillis;// used to timeout the get()
											// operation.
	private final boolean missingImageFatal = ServiceProperties
			.getBoolean("urlImage.parallelFetch.devMode.missingImageFatal"); //$NON-NLS-1$

	private UrlImageParallelDownloader(int corePoolSize, int maximumPoolSize, int keepAliveSeconds,
			long fetchTimeoutMillis) {
		// The queue holds at most corePoolSize waiting tasks, and CallerRunsPolicy makes the
		// submitting thread run a fetch itself once threads and queue are full, so submit slows
		// the caller instead of rejecting. Example: core 10 and max 100 allow 100 running plus 10
		// queued before downloads run inline.
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(corePoolSize, false), new ThreadPoolExecutor.CallerRunsPolicy());
		this.fetchTimeoutMillis = fetchTimeoutMillis;
	}

	public synchronized static void init(int corePoolSize, int maximumPoolSize, int keepAliveSeconds,
			long fetchTimeoutMillis) {
		// Later calls are ignored until shutdown clears the instance, so the pool sizes and
		// timeout from the first call stay in force.
		if (instance == null) {
			instance = new UrlImageParallelDownloader(corePoolSize, maximumPoolSize, keepAliveSeconds,
					fetchTimeoutMillis);
		}
	}

	/**
	 * Fetches already submitted may finish but no new ones are accepted; clearing the instance
	 * makes isInitialised false and submit throw.
	 */
	public synchronized static void shutdown() {
		if (instance != null) {
			if (instance.executor != null)
				instance.executor.shutdown();
			instance = null;
		}
	}

	public synchronized static boolean isInitialised() {
		return instance != null;
	}

	public static Future<ImageFetchTask> submit(final ImageFetchTask task) {
		if (instance == null)
			throw new IllegalStateException("Not initialised");

		// The callable returns the same task so the waiting side reads the outcome from it; fetch
		// stores an IOException in the task rather than throwing it.
		return instance.executor.submit(new Callable<ImageFetchTask>() {
			public ImageFetchTask call() throws Exception {
				task.fetch();
				return task;
			}
		});

	}

	public static DataProvider processImageUrls(final ApiSession user, DataProvider dp, final boolean devMode)
			throws IOException {
		// Requires init to have run first, because the instance is used directly.
		return instance.processImageUrlsInternal(user, dp, devMode);
	}
	
	private DataProvider processImageUrlsInternal(final ApiSession user, DataProvider dp, final boolean devMode)
			throws IOException {
		final long s = System.currentTimeMillis();
		final List<Future<ImageFetchTask>> futures = new ArrayList<Future<ImageFetchTask>>();
		final List<ImageFetchTask> images = new ArrayList<ImageFetchTask>();
		
		// define an anonymous interceptor to search
		// for data fields that start with [imageUrl: and end with ]
		// The purpose is to fetch these in parallel ahead of time
		StringInterceptor intc = new StringInterceptor() {
			// Returns true to claim a value carrying the image URL marker and false for any other
			// value; the mdp passed in is the provider that the task later fills with the image.
			public boolean process(String name, String value, MutableDataProvider mdp) throws StringInterceptorException {
				if (value!=null && value.startsWith(IMAGE_URL_PREFIX) && value.endsWith(IMAGE_URL_SUFFIX)) {
					if (!user.isExternalImageUrlsAllowed()) {
						throw new StringInterceptorException("You are not authorised to use external image URLs", true);
					}
					value = value.substring(IMAGE_URL_PREFIX.length(), value.length() - 1);
					// Both comparison options are read with true as the fallback value and are
					// passed to the session's permission check.
					boolean caseInsensitive = ServiceProperties.getBoolean(EXTERNAL_RESOURCES_COMPARE_CASE_INSENSITIVE,true);
					boolean decodeUrls = ServiceProperties.getBoolean(EXTERNAL_RESOURCES_COMPARE_DECODE_URLS,true);
					
					if (user.isResourcePermitted(value,caseInsensitive,decodeUrls)) {
						ImageFetchTask task = new ImageFetchTask(value, mdp, name);
						images.add(task);
						// Submitting during the scan lets downloads start while later fields are
						// still being examined; images keeps every task so all can be cancelled at
						// the end.
						futures.add(submit(task));
						return true;
					} else {
						if (devMode)
							// fail in devMode
							throw new StringInterceptorException("Not permitted to load resource:" + value, true);
						else
							// fail hard!!!
							throw new StringInterceptorException("Not permitted to load resource:" + value, true);
					}
				} else
					return false;
			}
		};
		try {
			StringInterceptorApplicator.apply(dp, intc);
		} catch (StringInterceptorException e) {
			// Authorisation and permission errors from the interceptor reach callers as
			// IOException, the method's only checked exception.
			throw new IOException(e.getMessage(), e);
		}
		// now look at the futures:
		if (!futures.isEmpty()) {
			logger.info("Url Images download starting max parallel="+executor.getMaximumPoolSize()); //$NON-NLS-1$
			boolean success = false;
			try {
				// Futures are awaited in submission order, and the timeout applies to each get
				// separately rather than to the batch as a whole.
				for (Future<ImageFetchTask> future : futures) {
					try {
						ImageFetchTask task = future.get(fetchTimeoutMillis, TimeUnit.MILLISECONDS);
						if (task.isSuccess())
							continue;
						// Outside dev mode any failed image aborts the batch; in dev mode it
						// aborts only when missingImageFatal is set, otherwise the loop moves on
						// to the next image.
						if (!devMode) {
							throw new IOException("Unable to read image from [" + task.imageUrl + "]", task.exception);
						} else {
							if (missingImageFatal)
								throw new IOException("Unable to read image from [" + task.imageUrl + "]",
										task.exception);
						}
					} catch (InterruptedException e) {
						throw new IOException("Interrupted trying to get image", e);
					} catch (ExecutionException e) {
						throw new IOException("Timed out trying to get image", e);
					} catch (TimeoutException e) {
						throw new IOException("Timed out trying to get image", e);
					}
				}
				success = true;
			} finally {
				// Runs both on success and on the first failure: cancel marks tasks that have not
				// started so that fetch returns at once, and it disconnects HTTP connections that
				// are still open, so abandoned downloads do not keep pool threads busy.
				for (ImageFetchTask task : images) {
					task.cancel();
				}
				if (success)
					logger.info("Url Images Download succeeded:"+ images.size() + " images took millis:"  + (System.currentTimeMillis() - s));
				else
					logger.info("Url Images Download failed:"+ images.size() + " images took millis:"  + (System.currentTimeMillis() - s));
					
			}
		}
		return dp;

	}

	/**
	 * Holds one URL, the provider and field to fill, and the outcome of a single download; success
	 * only means no exception was recorded, so a task not yet fetched also reports success.
	 */
	public static class ImageFetchTask {
		private final String imageUrl;
		private final MutableDataProvider provider;
		private final String fieldName;
		private Exception exception;
		private String errorMessage;
		private boolean cancelled;
		/**
		 * Volatile because fetch assigns it on a pool thread while cancel reads it on the waiting
		 * thread.
		 */
		private volatile URLConnection connection;

		public ImageFetchTask(String imageUrl, MutableDataProvider mdp, String fieldName) {
			this.imageUrl = imageUrl;
			this.provider = mdp;
			this.fieldName = fieldName;
		}

		public Exception getException() {
			return exception;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public boolean isSuccess() {
			return exception == null;
		}

		public void cancel() {
			cancelled = true;
			// a download still waiting on its server is ended, freeing the pool thread
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}

		public void fetch() {
			InputStream is = null;
			// A task cancelled before a pool thread reaches it makes no network call.
			if (cancelled)
				return;
			try {
				connection = new URL(imageUrl).openConnection();
				is = connection.getInputStream();
				provider.setImage(fieldName, is);
			} catch (IOException e) {
				String msg = "Unable to fetch imageUrl [" + imageUrl + "]";
				logger.error(msg, e);
				// Only IOException is captured here; the caller reads the exception and message
				// after get returns the task.
				this.exception = e;
				this.errorMessage = msg;
			} finally {
				// Closes the stream once setImage has consumed it, and also after a failure.
				FileUtilities.close(is);
			}
		}

	}

	/**
	 * Manual run: builds a provider with nine image URL fields, downloads them in dev mode with a
	 * default session, prints the provider before and after cleanup, and stops the pool.
	 */
	public static void main(String args[]) throws StringInterceptorException, InterruptedException, ExecutionException,
			TimeoutException, IOException {
		DataProviderBuilder dpb = new DataProviderBuilder();
		int ix = 0;
		// only use images from a single host for whitelisting purposes
		dpb.addAll(
				new String[][] {
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/images/logo.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/cache/com_zoo/images/platformToFormat_b7bd667edf414e57b09f93d722f68981.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/cache/com_zoo/images/slide-2_266800a44bdf7502d65c9a6b48b8aa7c.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/images/content/fast-icon.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/images/content/layout-icon.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/images/content/create.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/images/content/multiple-icon.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/images/content/impressive-icon.png]" },
						{ "img" + (ix++), "[imageUrl:https://www.imagehost.example/images/logos/client-logos.jpg]" }
				});
		// Core 10 threads, max 100, 60 s keep-alive, and 30 s allowed for each image.
		init(10,100,60,30000);
		ApiSession user = new ApiSession();
		processImageUrls(user, dpb.getDataProvider(), true);
		System.out.println(dpb.getDataProvider());
		if (dpb.getDataProvider() instanceof Cleanable)
			((Cleanable) dpb.getDataProvider()).cleanup();
		System.out.println("An cleaned version:"+dpb.getDataProvider());
		shutdown();
	}

}
