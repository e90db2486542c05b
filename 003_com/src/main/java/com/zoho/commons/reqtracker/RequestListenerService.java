package com.zoho.commons.reqtracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zoho.duk.tl.LeakAwareThreadLocalRegistry;

/**
 * This class provides a contract for registering listeners through which the HTTP request/response is
 * notified when the processing started and when the processing ended. Developers can register a custom listener
 * by implementing the {@link RequestListener} interface. Also developers can register event listeners to HTTP request by invoking
 * {@link #registerListener(RequestListener)} api
 */
public class RequestListenerService {

   private static final Logger LOGGER = Logger.getLogger(RequestListenerService.class.getName());

   /**
    * Static resources by file extension (case-insensitive) and the health, server-check and ping
    * paths skip tracking. getRequestURI() excludes the query string, so "/a.js?x=1" is still
    * skipped; matches() requires the whole URI to fit.
    */
   private static final Pattern URL_SKIP_PATTERN = Pattern.compile("(([^\\s]+(\\.(?i)(js|jpeg|png|ls|swf|css|ps|pdf|jpg|doc|docx|gif|dwr|mp3|txt|xml|xls|bmp|rar|java|svg|exe|xlsx|zip|vce|ico|otf|woff|ttf|woff2))$))|(^\\/_app\\/health$)|(^\\/login\\/servercheck.jsp$)|(^\\/ping$)");
   /**
    * Writes are synchronized in registerListener but reads in start and the notify methods are
    * not, so all listeners should be registered during startup before requests are served.
    */
   private static final List<RequestListener> REQUEST_LISTENERS = new ArrayList<>();

   private RequestListenerService() {
   }

   /**
    * This method would be invoked normally only from an entry component of the application,
    * at the start of the HTTP request processing chain.
    * <p>
    * In this method, the HTTP request processing takes part in the ZCL's Request Listener lifecycle,
    * and it does the following, unless no listener is registered or the request URI matches the skip pattern:
    * <ul>
    * <li> Creates a default {@link TrackerConfig TrackerConfig}</li>
    * <li> Notifies all the registered {@link RequestListener RequestListener}s and passes the current request and response
    * to the listeners' {@link RequestListener#preProcess(HttpServletRequest, HttpServletResponse, TrackerConfig) preProcess()} method
    * so as to provide a chance for the listeners to intercept the HTTP request and customize the {@link TrackerConfig TrackerConfig}
    * that would be used for HTTP request tracking</li>
    * <li> Starts the HTTP request tracking with that {@link TrackerConfig TrackerConfig}</li>
    * </ul>
    *
    * @param httpServletRequest  the current HTTP request
    * @param httpServletResponse the current HTTP response
    * @see TrackerConfig
    * @see RequestListener#preProcess(HttpServletRequest, HttpServletResponse, TrackerConfig) RequestListener.preProcess()
    */
   public static void start(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
      // Either condition skips tracking for the whole request; a listener registered later only
      // affects requests that start afterwards.
      if (REQUEST_LISTENERS.isEmpty() || URL_SKIP_PATTERN.matcher(httpServletRequest.getRequestURI()).matches()) {
         return;
      }
      TrackerConfig trackerConfig = TrackerConfig.newInstance();
      // Listeners run before tracking starts so changes they make to trackerConfig take effect. An
      // exception from preProcess is not caught, so it ends start() before tracking begins.
      notifyPreProcess(httpServletRequest, httpServletResponse, trackerConfig);
      RequestTracker.startTracking(trackerConfig);
   }

   /**
    * This method would be invoked normally only from an entry component of the application,
    * at the end of the HTTP request processing chain.
    * <p>
    * In this method, the HTTP request processing takes part in the ZCL's Request Listener lifecycle,
    * and it does the following:
    * <ul>
    * <li>Completes HTTP request tracking</li>
    * <li> If a {@link TrackedRequest TrackedRequest} is returned, notifies all the registered {@link RequestListener RequestListener}s
    * and passes the current request and response to the listeners'
    * {@link RequestListener#postProcess(HttpServletRequest, HttpServletResponse, TrackedRequest) postProcess()} method</li>
    * <li> Clears the registered thread locals</li>
    * </ul>
    *
    * @param httpServletRequest  the current HTTP request
    * @param httpServletResponse the current HTTP response
    * @see TrackedRequest
    * @see RequestListener#postProcess(HttpServletRequest, HttpServletResponse, TrackedRequest) RequestListener.postProcess()
    */
   public static void complete(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
      try {
         // A null result means there is nothing to report, and no postProcess runs.
         TrackedRequest trackedRequest = RequestTracker.completeTracking(httpServletResponse);
         if (trackedRequest != null) {
            notifyPostProcess(httpServletRequest, httpServletResponse, trackedRequest);
         }
      }
      finally {
         // In finally so thread locals are cleared even when completion or a listener throws;
         // otherwise a pooled servlet thread carries this request's state into the next one.
         LeakAwareThreadLocalRegistry.nuke();
      }
   }

   /**
    * Registers the specified {@link RequestListener} to be notified on each HTTP request.
    * A listener whose class is already registered is ignored.
    *
    * @param requestListener the {@link RequestListener} to be registered
    * @throws NullPointerException if the specified {@link RequestListener} instance is null
    */
   public static synchronized void registerListener(RequestListener requestListener) {
      Objects.requireNonNull(requestListener);
      // Duplicates are judged by exact class, not equals(): a second instance of the same class is
      // dropped even if configured differently, while a subclass is still added.
      if (REQUEST_LISTENERS.stream().anyMatch(registeredListener -> requestListener.getClass().equals(registeredListener.getClass()))) {
         LOGGER.log(Level.SEVERE, "{0} listener already registered. Hence ignoring", requestListener.getClass().getName());
         return;
      }
      REQUEST_LISTENERS.add(requestListener);
   }

   public static void registerDefaultListeners(String defaultListenerClasses) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
      // A null or blank setting means no default listeners.
      if (defaultListenerClasses == null || defaultListenerClasses.isBlank()) {
         return;
      }
      // Entries are not trimmed, so names must be comma-separated without spaces.
      String[] listenerClasses = defaultListenerClasses.split(",");
      for (String listenerClass : listenerClasses) {
         Class<?> klass = Class.forName(listenerClass);
         if (RequestListener.class.isAssignableFrom(klass)) {
            // newInstance needs an accessible no-arg constructor. A class that is not a listener
            // stops the loop, but listeners registered earlier in the list stay registered.
            registerListener((RequestListener) klass.newInstance());
         }
         else {
            throw new IllegalArgumentException(listenerClass + " does not inherit " + RequestListener.class.getName());
         }
      }
   }

   static void notifyPreProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, TrackerConfig trackerConfig) {
      REQUEST_LISTENERS.forEach(requestListener -> requestListener.preProcess(httpServletRequest, httpServletResponse, trackerConfig));
   }

   static void notifyPostProcess(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, TrackedRequest trackedRequest) {
      // Each postProcess failure is logged and the loop continues, unlike preProcess, where the
      // first exception stops notification.
      REQUEST_LISTENERS.forEach(requestListener -> {
         try {
            requestListener.postProcess(httpServletRequest, httpServletResponse, trackedRequest);
         }
         catch (Exception e) {
            LOGGER.log(Level.SEVERE, e, () -> "[ZCL-ReqMetrics] Exception in listener notification :: " + requestListener.getClass().getName());
         }
      });
   }
}
