/*
 * Wraps the SDK's HTTP calls to the backend API and to the log service. Each public request method
 * starts its own thread, builds a Retrofit client with getApiClient (or getBulkLogClient for
 * logs), sends a JSON body and reports the result to an optional ILoopServiceCallback on that
 * worker thread. Responses are parsed by the get*FromResponse helpers. Retrofit failures arrive as
 * RetrofitException; most methods send them to handleApiError, or on a 401 to refreshUserToken,
 * which runs a new login. Login, registration and user deletion authenticate with
 * LoopSDK.appToken, while signals, profile items and locale use LoopSDK.userToken, which
 * postUserLogin stores on success. Connections are limited to TLS 1.2 and checked by
 * LoopTrustManager, and syncTokens is shared by every download thread.
 */
package ms.loop.loopsdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.TlsVersion;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.profile.LoopLocale;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.LoopDate;
import ms.loop.loopsdk.util.LoopError;
import ms.loop.loopsdk.util.PropertyNotFoundException;
import ms.loop.loopsdk.util.State;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * LoopApiHelper is the main class used in the SDK to do the following:
 * <ul>
 *     <li>user registration and login</li>
 *     <li>upload log events</li>
 *     <li>upload signals</li>
 *     <li>download profile items</li>
 *     <li>download location data</li>
 *     <li>delete the user</li>
 * </ul>
 * Each of these requests has an overload that takes a callback
 * to receive the result.
 */
public class LoopApiHelper {

  private final static String TAG = LoopApiHelper.class.getSimpleName();
  /**
   * Default endpoint for bulk log uploads; getBulkLogClient uses the system property loop.log.url
   * instead whenever that property is set.
   */
  private final static String LOG_API_URL           = "https://logs-01.loggly.com";

  /**
   * Default API endpoint; getLoopApiUrl swaps in a non-empty loop.api.url property, and
   * LoopTrustManager derives the expected certificate domain from the same URL, so changing the
   * endpoint also changes which certificates pass.
   */
  private final static String LOOP_API_URL           = "https://api.sdkservice.example";

  // last sync token per profile path
  private static final Map<String, String> syncTokens =
          Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * Keys that a 201 registration response must both contain before the user and device IDs are
   * stored.
   */
  public static final String USER_ID = "userId";
  public static final String DEVICE_ID = "deviceId";
  /**
   * Sent in the header of every signal payload built by createSignalPayload, next to USER_AGENT as
   * the ua field.
   */
  public static final String SCHEMA_VERSION = "4";
  public static final String USER_AGENT = "android";

  /**
   * Stores the token in the shared State map under the key apiKey; getApiClient validates
   * LoopSDK.appToken, not this entry.
   */
  public static void initialize(String apiToken) {
    // store the api token in state map
    State.set("apiKey", apiToken);
  }

  /**
   * Tells who triggered a signal upload; postSignals copies it into the upload-status signal and
   * passes it to LoopSDK.sendSignalBatch when a batch is sent again.
   */
  public enum Requestor {
    Default,
    Auto,
    Test,
    Manual,
    Realtime
  }

  /**
   * Builds a new Retrofit client on every call. It fails fast when LoopSDK.appToken is empty,
   * whatever token is passed, then sets up TLS 1.2 with LoopTrustManager, the endpoint, debug-only
   * logging, the custom error handler and a header interceptor. The token argument only feeds the
   * Authorization header.
   */
  public static ILoopApi getApiClient(String token) {
    OkHttpClient okHttpClient = new OkHttpClient();
    String url = getLoopApiUrl();

    // Validate appToken/apiKey
    if (TextUtils.isEmpty(LoopSDK.appToken)) {
      Logger.log(TAG, Logger.ERROR, "Failed on getApiClient() without " +
              "valid token or apiKey for: " + url);
      // postUserLogin, postSignals, downloadProfileItemWithOptions and getLocale catch this
      // IllegalStateException and report it to their callback as a LoopError.
      throw new IllegalStateException("Failed on getApiClient() without " +
              "valid token or apiKey for: " + url);
    }

    try {
      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

      // Every server chain is judged by LoopTrustManager, which runs the platform's default
      // validation before its own checks.
      TrustManager[] trustManagers = new TrustManager[]{ new LoopTrustManager()};
      sslContext.init(null, trustManagers, null);

      // The connection spec set below also restricts handshakes to TLS 1.2, while keeping the
      // MODERN_TLS cipher suites.
      okHttpClient.setSslSocketFactory( new TLS12SocketFactory(sslContext.getSocketFactory()));

      ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
              .tlsVersions(TlsVersion.TLS_1_2)
              .build();

      // Double-brace initialisation makes an anonymous ArrayList subclass holding the single spec;
      // it captures connectionSpec, which therefore has to stay effectively final.
      List<ConnectionSpec> connectionSpecList = new ArrayList<ConnectionSpec>(){{
        add(connectionSpec);
      }};

      okHttpClient.setConnectionSpecs(connectionSpecList);
    }
    catch (KeyManagementException | NoSuchAlgorithmException ex){
      // A failure to set up the TLS context is only logged; the client is then built with OkHttp's
      // default socket factory and connection specs.
      Logger.log(TAG, Logger.ERROR, ex.toString());
    }

    RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(url)
            .setLogLevel(getLogLevel())
            .setErrorHandler(new CustomErrorHandler())
            .setRequestInterceptor(new RequestInterceptor() {
              @Override
              public void intercept(RequestFacade request) {
                // Retrofit runs the interceptor for each request, so the context ID is read at
                // send time; each request method calls LoopSDK.resetContextId just before its call
                // to get a fresh one.
                request.addHeader("X-Loop-Context-ID", LoopSDK.getContextId());
                // The token is the one captured when this client was built, so a later
                // setUserToken does not change an existing client; each request method builds a
                // fresh client anyway.
                request.addHeader("Authorization", computeAuthHeader(token));
              }
            })
            .setClient(new OkClient(okHttpClient))
            .build();

    // Retrofit generates the ILoopApi implementation; the request methods expect failures as a
    // RetrofitException whose error field holds the RetrofitError.
    return restAdapter.create(ILoopApi.class);
  }

  /**
   * Returns the Loop API endpoint. A non-empty override replaces the default endpoint.
   * @return a String containing the url of the Loop API.
   */
  private static String getLoopApiUrl() {
    String url = LOOP_API_URL;
    // An unset property and an empty one both keep the default; any other value becomes the
    // endpoint as given.
    if (!TextUtils.isEmpty(System.getProperty("loop.api.url"))) {
      url = System.getProperty("loop.api.url");
    }
    return url;
  }


  /**
   * Requests, with their headers and bodies, are logged in full only when the app is debuggable.
   */
  private static RestAdapter.LogLevel getLogLevel() {
    // When LoopSDK.applicationContext is null, logging stays off.
    Context context = LoopSDK.applicationContext;
    boolean debuggable = context != null
            && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    return debuggable ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;
  }

  /**
   * Log client for postEvents. It has no request interceptor, so there is no Authorization or
   * context header; the logging token goes to postBulkLog as an argument. Unlike getLoopApiUrl, an
   * empty loop.log.url value is used as the endpoint.
   */
  private static ILoopApi getBulkLogClient() {
    RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("loop.log.url", LOG_API_URL))
            .setLogLevel(getLogLevel())
            .setErrorHandler(new CustomErrorHandler())
            .setClient(new OkClient(new OkHttpClient()))
            .build();

    return restAdapter.create(ILoopApi.class);
  }

  /**
   * Generates payload in JSON for HTTP body in POST user registration request.
   * @return payload bytes that may then be wrapped in a {@link TypedInput}.
   */
  private static byte[] createUserRegistrationPayload(){
    // Resulting shape: {clientId, device:{manufacturer, osVersionCode, model, osName, language,
    // region, deviceName, osVersionName}}. A JSONException stops the filling, and the partial body
    // is still returned.
    JSONObject body = new JSONObject();
    JSONObject device = new JSONObject();
    try {
      body.put("clientId", LoopSDK.clientId);
      device.put("manufacturer", Build.MANUFACTURER);
      device.put("osVersionCode", Build.VERSION.RELEASE);
      device.put("model", Build.MODEL);
      device.put("osName", "Android");
      device.put("language", Locale.getDefault().getLanguage());
      device.put("region", Locale.getDefault().getCountry());
      device.put("deviceName", Build.DEVICE);
      device.put("osVersionName", "unknown");
      // The device object is stored by reference, so the osVersionName written in the loop below
      // still reaches the body.
      body.put("device", device);
      // Looks for the Build.VERSION_CODES constant whose value equals the running SDK_INT and
      // writes its name. For example, on SDK_INT 23 the constant holding 23 supplies the name,
      // replacing unknown.
      Field[] fields = Build.VERSION_CODES.class.getFields();
      for (Field field : fields) {
        String fieldName = field.getName();
        int fieldValue = -1;
        try {
          // The fields are static, so the object argument is ignored. A field that cannot be read
          // as an int throws, is logged and keeps -1, which never equals SDK_INT.
          fieldValue = field.getInt(new Object());
        } catch (IllegalAccessException | IllegalArgumentException ex) {
          Logger.log(TAG, Logger.ERROR, ex.toString());
        }
        // When several constants share the current value, the last one returned by getFields wins.
        if (fieldValue == Build.VERSION.SDK_INT) {
          device.put("osVersionName", fieldName);
        }
      }
    }catch(JSONException ex){
      Logger.log(TAG, Logger.ERROR, ex.toString());
    }
    // getBytes uses the platform default charset, which is UTF-8 on Android.
    return body.toString().getBytes();
  }

  /**
   * Login body {"userId": ...}; when LoopSDK.userId is null, org.json's put removes the key and
   * the body is {}.
   */
  private static byte[] createUserIdPayload(){
    JSONObject body = new JSONObject();
    try {
      body.put("userId", LoopSDK.userId);
    } catch (JSONException ex) {
      Logger.log(TAG, Logger.ERROR, ex.toString());
    }
    return body.toString().getBytes();
  }


  public static void postUserLogin() {
    postUserLogin(null);
  }

  /**
   * Logs in on a new thread and stores the returned token with LoopSDK.setUserToken for the
   * user-token calls. Success needs status 200 and a token field; anything else reaches the
   * callback as an error.
   */
  public static void postUserLogin(
          final ILoopServiceCallback<Void> callback) {
    (new Thread(new Runnable() {
      @Override
      public void run() {
        Response response;
        JSONObject results;
        try {
          // Uses the app token, so an empty LoopSDK.appToken raises IllegalStateException, which
          // is caught below and reported as a LoopError.
          ILoopApi loopApiClient = getApiClient(LoopSDK.appToken);
          LoopSDK.resetContextId();
          byte[] payload = createUserIdPayload();
          TypedInput body = new TypedByteArray("application/json",payload);
          response = loopApiClient.postUserLogin(
                  LoopSDK.appId,
                  body);
          // The body is parsed before the status is checked, so an empty or non-JSON body throws
          // InvalidParameterException and lands in the catch rather than in the LoopHttpError
          // branch.
          results = getJsonObjectFromResponse(response);
          if ((response.getStatus() == 200) &&
                  (results.has("token"))) {
            String userToken = results.getString("token");
            LoopSDK.setUserToken(userToken);
            if (callback != null) {
              callback.onSuccess(null);
            }
          }else{
            Logger.event(TAG, "user login",response);
            if (callback != null) {
              callback.onError(new LoopHttpError("user login",response));
            }
          }
        } catch (JSONException | IllegalStateException | InvalidParameterException ex) {
          Logger.event(TAG, "user login",ex);
          if (callback != null) {
            callback.onError(new LoopError(ex));
          }
        } catch (RetrofitException ex) {
          // handleApiError notifies the callback first and then logs.
          LoopApiHelper.handleApiError("user login",ex,callback);
        }
      }
    })).start();
  }

  public static void postUserRegistration() {
    postUserRegistration(null);
  }

  /**
   * Sends a Post request containing the json body payload to the
   * {@link ILoopApi#postUserRegisteration} method
   * @param callback This is the generic response callback interface
   */
  public static void postUserRegistration(final ILoopServiceCallback<Void> callback) {
    (new Thread(new Runnable() {
      @Override
      public void run() {
        ILoopApi loopApiClient = getApiClient(LoopSDK.appToken);
        Response response;
        JSONObject results;
        try {
          LoopSDK.resetContextId();
          // The body carries clientId and device details; the user and device IDs come back in the
          // response.
          byte[] payload = createUserRegistrationPayload();
          TypedInput body = new TypedByteArray("application/json", payload);
          response = loopApiClient.postUserRegisteration(
                  LoopSDK.appId,
                  body);
          results = getJsonObjectFromResponse(response);
          // Success needs status 201 plus both userId and deviceId; a 201 that lacks either key is
          // reported as a LoopHttpError.
          if ((response.getStatus() == 201) &&
                  (results.has(USER_ID) && results.has(DEVICE_ID))) {
            String userId = results.getString(USER_ID);
            String deviceId = results.getString(DEVICE_ID);
            // Both IDs are stored before the callback fires, so the callback can go straight on to
            // postUserLogin, whose body reads LoopSDK.userId.
            LoopSDK.setUserId(userId);
            LoopSDK.setDeviceId(deviceId);
            if (callback != null) {
              callback.onSuccess(null);
            }
          }else{
            Logger.event(TAG, "user registration",response);
            if (callback != null) {
              callback.onError(new LoopHttpError("user registration",response));
            }
          }
        } catch (JSONException ex) {
          Logger.event(TAG, "user registration",ex);
          if (callback != null) {
            callback.onError(new LoopError(ex));
          }
        } catch (RetrofitException ex) {
          LoopApiHelper.handleApiError("user registration",ex,callback);
        }
      }
    })).start();
  }

  /**
   * Sends a Post request containing the json body payload to the
   * {@link ILoopApi#postSignals} method
   * @param signals List of {@link Signal} that will be sent to Loop services
   * @param requestor who triggered the upload
   */
  public static void postSignals(final List<Signal> signals,
                                 final Requestor requestor) {
    postSignals(signals,requestor,null);
  }

  /**
   * Sends a Post request containing the json body payload to the
   * {@link ILoopApi#postSignals} method
   * @param signals List of {@link Signal} that will be sent to Loop services
   * @param requestor who triggered the upload
   * @param callback This is the generic response callback interface
   */
  public static void postSignals(final List<Signal> signals,
                                 final Requestor requestor,
                                 final ILoopServiceCallback<Integer> callback){
    (new Thread(new Runnable() {
      @Override
      public void run() {
        Response response;
        JSONObject results;
        // Stays 0 unless a 201 response carries createdCount, so every failure path below records
        // 0 signals.
        int numberCreated = 0;
        // An empty list returns before any callback, so the caller gets no notification.
        if (signals.size() < 1) {
          // no signals to post, nothing to do
          return;
        }

        // A missing user token fails here, before any request is made and before any upload-status
        // signal is sent.
        if (TextUtils.isEmpty(LoopSDK.userToken)) {
          if(callback != null) {
            callback.onError(new LoopError("postSignals() failed with invalid userToken"));
          }
          return;
        }

        try {
          // Authorised with the user token, unlike login and registration.
          ILoopApi loopApiClient = getApiClient(LoopSDK.userToken);
          LoopSDK.resetContextId();
          byte[] payload = createSignalPayload(signals);
          TypedInput body = new TypedByteArray("application/json",payload);
          response = loopApiClient.postSignals(
                  LoopSDK.appId,
                  LoopSDK.userId,
                  body);
          // Example: a 201 body of {"createdCount": 40} gives numberCreated 40, an upload signal
          // with success true and onSuccess(40). A 201 body without createdCount throws
          // JSONException and is reported as a failure.
          if (response.getStatus() == 201) {
            // successfully posted signals
            results = getJsonObjectFromResponse(response);
            if (results != null) {
              numberCreated = results.getInt("createdCount");
              // The upload result is itself recorded as a signal through sendSignalUploadSignal.
              sendSignalUploadSignal(true, numberCreated,requestor);
            }
            Logger.log(TAG,Logger.INFO,"post signals: " + numberCreated);
            if (callback != null) {
              callback.onSuccess(numberCreated);
            }
          } else {
            // failed to post signals properly
            sendSignalUploadSignal(false, numberCreated, "status: " + response.getStatus(),requestor);
            Logger.event(TAG, "post signals", response);

            if (callback != null) {
              callback.onError(new LoopHttpError("post signals", response));
            }
          }
        } catch (JSONException |
                IllegalStateException |
                InvalidParameterException ex) {

          sendSignalUploadSignal(false, numberCreated, ex.toString(),requestor);
          Logger.event(TAG,"post signals",ex);

          if (callback != null) {
            callback.onError(new LoopError(ex.toString()));
          }
        } catch (RetrofitException ex){
          // Branches on the failure: network, no response, 413, 401, 400 or 403, and any other
          // status. Only the 413, 401 and 400/403 branches do more than report: they resend or
          // refresh.
          RetrofitError error = ex.error;
          //User is offline or there is an SSL error
          if (error.getKind() != null &&
              TextUtils.equals(error.getKind().name(), "NETWORK")) {
            // Network failures are logged through logRetrofitFailure, as handleApiError does.
            Logger.logRetrofitFailure(TAG,error,"post signals");
            sendSignalUploadSignal(false,numberCreated,ex.toString(),requestor);

            if (callback != null){
              callback.onError(new LoopHttpError("post signals",ex.error));
            }
          } else if (error.getResponse() == null){
            // A non-network failure without an HTTP response is reported like the network case but
            // logged as an event.
            sendSignalUploadSignal(false,numberCreated,ex.toString(),requestor);
            Logger.event(TAG,"post signals",ex.error);

            if (callback != null){
              callback.onError(new LoopHttpError("post signals",ex.error));
            }
          } else if (error.getResponse().getStatus() == 413) {
            // the payload of this signal upload is too large,
            // reduce the batch size and upload again
            LoopSDK.reduceSignalBatchUploadSize();
            // This branch sends no upload-status signal and does not call the callback; what
            // happens next depends on the batch that is sent again.
            LoopSDK.sendSignalBatch(requestor);
            Logger.event(TAG,"post signals", new LoopError("413: payload is too large"));
          } else if (error.getResponse().getStatus() == 401){
            //User token has expired, log in again and pass callback to refresh user token.
            refreshUserToken(callback);
          } else if (error.getResponse().getStatus() == 400 ||
              error.getResponse().getStatus() == 403){
            // Identify bad signal in signal batch, remove bad data from service and move on.
            sendSignalUploadSignal(false,numberCreated,ex.toString(),requestor);
            // Rejected keys have the form signals.<index>.<field>. For example, signals.3.value
            // splits into [signals, 3, value], so the fourth signal of this batch is deleted. Keys
            // of other forms, or with fewer than three parts, are skipped.
            try{
              // Get the indices of the rejected signals and delete them.
              JSONObject errorObject = getJsonObjectFromResponse(error.getResponse());
              JSONObject validationObject = errorObject.getJSONObject("validation");
              JSONArray keys = validationObject.getJSONArray("keys");

              for (int i = 0; i < keys.length(); i++){
                String fullPath = keys.getString(i);
                String[] pathList = fullPath.split("\\.");
                // Only delete signals if the key matches "signals.<index>.<field>"
                if (TextUtils.equals(pathList[0],"signals") && pathList.length > 2){
                  // The index counts within this call's signals list and is parsed as a decimal
                  // int.
                  int index = Integer.parseInt(pathList[1]);
                  Signal badSignal = signals.get(index);
                  // A warning is logged only when delete returns true.
                  if (badSignal.delete()){
                    Logger.event(TAG, Logger.WARNING, "deleted signal", "success", error, badSignal);
                  }
                }
              }
            } catch (JSONException | InvalidParameterException ex2){
              // Without readable keys nothing was removed, so the same batch is not sent again.
              Logger.log(TAG,Logger.ERROR,ex2.toString());
              if (callback != null){
                callback.onError(new LoopError(ex2.toString()));
              }
              return;
            }

            // With the rejected signals removed, a batch is sent again for the same requestor; the
            // callback is not called on this path.
            Logger.event(TAG,"post signals",ex.error);
            LoopSDK.sendSignalBatch(requestor);
          } else {
            // Any other status, such as 500, ends with a failure signal and a LoopHttpError.
            sendSignalUploadSignal(false, numberCreated, ex.toString(),requestor);
            Logger.event(TAG,"post signals", ex.error);
            if (callback != null){
              callback.onError(new LoopHttpError("post signals",ex.error));
            }
          }
        }
      }
    })).start();
  }

  public static void postEvents(final JSONArray events) {
    postEvents(events,null);
  }

  /**
   * Sends all events to the log service in one request as newline-delimited JSON; two events give
   * "{...}\n{...}\n". On status 200 the callback receives the number of events sent, not a count
   * from the server.
   */
  public static void postEvents(final JSONArray events, final ILoopServiceCallback<Integer> callback) {
    (new Thread(new Runnable() {
      @Override
      public void run() {
        // No token check runs first; LoopSDK.loggingToken is passed to postBulkLog as it is.
        ILoopApi bulkLogClient = getBulkLogClient();
        Response response;
        try {
          StringBuilder payloads = new StringBuilder();
          for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            payloads.append(event.toString());
            payloads.append('\n');
          }

          // Encoded explicitly as UTF-8, which is why UnsupportedEncodingException is caught
          // below.
          TypedInput body = new TypedByteArray("application/json",payloads.toString().getBytes("UTF-8"));
          // Fixed tag sent with every bulk log request.
          String tag = "ms.loop.loopsdk";
          response = bulkLogClient.postBulkLog(
                  LoopSDK.loggingToken,
                  tag,
                  body);
          if (response.getStatus() == 200) {
            Logger.log(TAG,Logger.INFO,"successfully posted log events");
            if (callback != null) {
              callback.onSuccess(events.length());
            }
          } else {
            Logger.event(TAG, "post log events",response);
            if (callback != null) {
              callback.onError(new LoopHttpError("post log events",response));
            }
          }
        } catch (UnsupportedEncodingException |
                JSONException ex) {
          Logger.event(TAG, "post log events",ex);
          if (callback != null) {
            callback.onError(new LoopError(ex.toString()));
          }
        } catch (RetrofitException ex) {
          RetrofitError error = ex.error;
          // A 401 from the log service also triggers a user login; the caller then receives
          // onError whether or not that login succeeds.
          if (error.getResponse() != null && error.getResponse().getStatus() == 401){
            //User token has expired, log in again and pass callback to refresh user token.
            refreshUserToken(callback);
          } else {
            LoopApiHelper.handleApiError("post log events", ex, callback);
          }
        }
      }
    })).start(); // end of Thread run
  }

  public static void downloadProfileItem(String path, boolean full) {
    downloadProfileItem(path, full, null);
  }

  /**
   * Downloads the items under a profile path and returns them as a JSONArray in the callback.
   * @param profilePath String designating the path to be downloaded.
   * @param full true to ignore the last sync token and download all items.
   * @param callback Generic response callback interface.
   */
  public static void downloadProfileItem(String profilePath,
                                         boolean full,
                                         final ILoopServiceCallback<JSONArray> callback) {
    // An empty options map means the defaults apply: ascending updatedAt order and the
    // device.processor method filter.
    downloadProfileItemWithOptions(profilePath, full, new HashMap<String, String>(), callback);
  }

  public static void downloadProfileItemWithOptions(String profilePath,
                                         boolean full,
                                         Map<String, String> options) {
    downloadProfileItemWithOptions(profilePath, full, options, null);
  }

  /**
   * Normalises the path, then on a new thread builds $orderby and $filter parameters from options
   * and the last sync token, fetches the items and records the newest updatedAt in syncTokens. For
   * each option, an absent key gets the default, a key mapped to null drops that clause, and any
   * other value is used.
   */
  public static void downloadProfileItemWithOptions(String profilePath,
                                         boolean full,
                                         final Map<String, String> options,
                                         final ILoopServiceCallback<JSONArray> callback) {
    // adjust profile path (in case caller is not clean)
    if (profilePath.charAt(0) == '/') {
      // Only one slash is removed at each end; for example, /profile/items/ becomes profile/items.
      profilePath = profilePath.substring(1,profilePath.length());
    }

    if (profilePath.endsWith("/")) {
      profilePath = profilePath.substring(0,profilePath.length() - 1);
    }

    // A final copy, so the worker thread's Runnable can read the normalised path.
    final String profilePathCopy = profilePath;

    if(TextUtils.isEmpty(profilePathCopy) && (callback != null)){
      callback.onError(new LoopError("profilePath is blank on call to getUserProfileItem()"));
      return;
    }

    (new Thread(new Runnable() {
      @Override
      public void run() {
        JSONArray result;
        Response response;
        try {
          ILoopApi loopApiClient = getApiClient(LoopSDK.userToken);
          LoopSDK.resetContextId();
          // Built fresh, so the caller's options map is only read and never changed.
          Map<String, String> queryOptions = new HashMap<>();
          // Example: with no orderBy key, $orderby is updatedAt asc; with orderBy mapped to
          // updatedAt desc, that value is sent; with orderBy mapped to null, no $orderby is sent.
          if (!options.containsKey("orderBy")) {
            queryOptions.put("$orderby", "updatedAt asc");
          } else if (options.get("orderBy") != null) {
            queryOptions.put("$orderby", options.get("orderBy"));
          }

          // get the last sync for this profile path
          String lastSyncToken = syncTokens.get(profilePathCopy);
          // add +1ms to the last sync to avoid grabbing it again if it hasnt changed at all
          if (full || TextUtils.isEmpty(lastSyncToken)) {
            // Full or first sync filters on method only. For example, method sensor gives method
            // eq 'sensor', and method mapped to null leaves $filter out altogether.
            if (!options.containsKey("method")) {
              String method = String.format(Locale.US, "method eq 'device.processor'");
              queryOptions.put("$filter", method);
            } else if (options.get("method") != null){
              String method = String.format(Locale.US, "method eq '%s'", options.get("method"));
              queryOptions.put("$filter", method);
            }
          } else {
            // The next sync token is the last one plus 1 ms, in UTC with a trailing "Z". For
            // example, "...123Z" gives "...124Z" and "...129Z" gives "...130Z".
            SimpleDateFormat syncTokenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The pattern writes a literal Z, so the formatter must be in UTC; otherwise local
            // time would be labelled as UTC and shift the window.
            syncTokenFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String newSyncToken = syncTokenFormat.format(new Date(LoopDate.parseDateFrom8601(lastSyncToken).getTime() + 1));


            // Incremental filter, for example method eq 'device.processor' and updatedAt gt
            // <token>; a method mapped to null filters on updatedAt alone.
            if (!options.containsKey("method")) {
              String method = String.format(Locale.US, "method eq 'device.processor' and updatedAt gt %s", newSyncToken);
              queryOptions.put("$filter", method);
            } else if (options.get("method") != null){
              String method = String.format(Locale.US, "method eq '%s' and updatedAt gt %s", options.get("method"), newSyncToken);
              queryOptions.put("$filter", method);
            } else {
              String method = String.format(Locale.US, "updatedAt gt %s", newSyncToken);
              queryOptions.put("$filter", method);
            }
          }

          // appId and userId are read from LoopSDK at request time, not when the download was
          // requested.
          response = loopApiClient.getUserProfileItem(LoopSDK.appId,
                  LoopSDK.userId,
                  profilePathCopy,
                  queryOptions);
          // no content was returned, nothing was written
          if (response.getStatus() == 204) {
            // A 204 gives an empty array and leaves the stored sync token unchanged.
            result = new JSONArray(); // empty array
            if (callback != null) {
              callback.onSuccess(result);
            }
          }

          // With status 200 the body must be a JSON array; otherwise getJsonArrayFromResponse
          // throws InvalidParameterException, which reaches the callback as a LoopError.
          if (response.getStatus() == 200) {
            result = getJsonArrayFromResponse(response);
            // update the last synced time if we got at least one item (in ascending order, last item is latest)
            if (result.length() > 0) {
              try {
                // Takes the last item as the newest, which holds for the default ascending order.
                // The token is stored even when full is true, so the next non-full call continues
                // from this download.
                JSONObject lastItem = result.getJSONObject(result.length() - 1);
                if (lastItem.has("updatedAt")) {
                  syncTokens.put(profilePathCopy, lastItem.getString(
                          "updatedAt"));
                }
              } catch (JSONException ex) {
                Logger.log(TAG, Logger.ERROR, ex.toString());
              }
            }

            if (callback != null) {
              callback.onSuccess(result);
            }
          }
        } catch (IllegalStateException |
                InvalidParameterException ex) {
          Logger.log(TAG, Logger.ERROR, ex.toString());
          if (callback != null) {
            callback.onError(new LoopError(ex.toString()));
          }
        } catch (RetrofitException ex) {
          RetrofitError error = ex.error;
          // On a 401 the caller receives onError in every case, whether or not the new login
          // succeeds, and has to repeat the download.
          if (error.getResponse() != null && error.getResponse().getStatus() == 401){
            //User token has expired, log in again and pass callback to refresh user token.
            refreshUserToken(callback);
          } else {
            LoopApiHelper.handleApiError("downloadProfile", ex, callback);
          }
        }
      }
    })).start();
  }

  public static void getLocale(double latDegrees,
                               double longDegrees) {
    getLocale(latDegrees, longDegrees, null);
  }

  /**
   * Downloads location data given lat and long parameters.
   * @param latDegrees The latitude of the user.
   * @param longDegrees The longitude of the user.
   * @param callback Generic response callback interface.
   */
  public static void getLocale(final double latDegrees,
                               final double longDegrees,
                               final ILoopServiceCallback<LoopLocale> callback) {
    (new Thread(new Runnable() {
      @Override
      public void run() {
        Response response;
        JSONObject result;
        try {
          ILoopApi loopApiClient = getApiClient(LoopSDK.userToken);
          LoopSDK.resetContextId();
          // Latitude and longitude go to ILoopApi.getLocale in an options map under the keys
          // latDegrees and longDegrees.
          Map<String, Double> options = new HashMap<>();
          options.put("latDegrees", latDegrees);
          options.put("longDegrees", longDegrees);
          response = loopApiClient.getLocale(LoopSDK.appId,
                  LoopSDK.userId,
                  options);
          // Only status 200 builds a LoopLocale from the JSON body; any other status gives a
          // generic LoopError that does not carry the response.
          if (response.getStatus() == 200) {
            result = getJsonObjectFromResponse(response);
            LoopLocale locale = new LoopLocale(result);
            if (callback != null) {
              callback.onSuccess(locale);
            }
          } else {
            Logger.event(TAG, Logger.WARNING,
                    "getLocale", "failure");
            if (callback != null) {
              callback.onError(new LoopError("Invalid status code from getLocale"));
            }
          }
        } catch (IllegalStateException |
                InvalidParameterException ex) {
          Logger.log(TAG, Logger.ERROR, ex.toString());
          if (callback != null){
            callback.onError(new LoopError(ex.toString()));
          }
        } catch (RetrofitException ex){
          RetrofitError error = ex.error;
          if (error.getResponse() != null && error.getResponse().getStatus() == 401){
            // The caller is told once, here; the login that follows reports to no one.
            refreshUserToken(null);
            if (callback != null){
              callback.onError(new LoopError("User token expired. Try again."));
            }
          } else {
            LoopApiHelper.handleApiError("getLocale", ex, callback);
          }
        }
      }
    })).start();
  }

  public static void deleteUser() {
    deleteUser(null);
  }

  /**
   * Sends a DELETE request containing the json body payload to the
   * {@link ILoopApi#deleteUser} method
   * @param callback This is the generic response callback interface
   */
  public static void deleteUser(final ILoopServiceCallback<Void> callback) {
    (new Thread(new Runnable() {
      @Override
      public void run() {

        // Authorised with the app token, like registration.
        ILoopApi loopApiClient = getApiClient(LoopSDK.appToken);
        Response response;
        try {
          LoopSDK.resetContextId();

          JSONObject body = new JSONObject();
          // The user is named in the body of the request; only appId is passed separately.
          body.put("userId", LoopSDK.userId);
          byte[] payload = body.toString().getBytes();
          TypedInput deleteBody = new TypedByteArray("application/json",payload);

          response = loopApiClient.deleteUser(LoopSDK.appId, deleteBody);
          // Success is 204 No Content; any other status, including 200, is reported as a
          // LoopHttpError.
          if (response.getStatus() == 204) {
            if(callback != null) {
              callback.onSuccess(null);
            }
          } else {
            Logger.event(TAG, "delete user", response);
            if(callback != null) {
              callback.onError(new LoopHttpError("delete user", response));
            }
          }
        } catch (JSONException ex){
          Logger.log(TAG, Logger.ERROR, ex.toString());
          if (callback != null){
            callback.onError(new LoopError(ex));
          }
        } catch (RetrofitException ex){
          RetrofitError error = ex.error;
          if (error.getResponse() != null && error.getResponse().getStatus() == 401){
            //User token has expired, log in again and pass callback to refresh user token.
            refreshUserToken(callback);
          } else {
            LoopApiHelper.handleApiError("delete user", ex, callback);
          }
        }
      }
    })).start();
  }

  /**
   * Reads one field from a JSON object body. A null response or a missing body throws
   * InvalidParameterException; an empty key, a body that is not a JSON object or a missing key
   * throws PropertyNotFoundException. Non-string values are coerced, so 5 comes back as "5".
   */
  public static String getStringFromResponse(Response response, String key)
          throws PropertyNotFoundException, InvalidParameterException {

    if (response == null){
      throw new InvalidParameterException("Response is null, unable to process getStringFromResponse()");
    }
    if(TextUtils.isEmpty(key)){
      throw new PropertyNotFoundException("key is null or empty, unable to process getStringFromResponse()");
    }

    try {
      if(response.getBody() == null){
        throw new InvalidParameterException("Response doesn't contain a valid body argument");
      }

      // The body must be a TypedByteArray, or the cast throws ClassCastException; new String uses
      // the default charset.
      String resultString = new String(((TypedByteArray) response.getBody()).getBytes());
      JSONObject result = new JSONObject(resultString);

      if (!result.has(key)){
        throwPropertyNotFound(key);
      }

      return result.getString(key);
    } catch (JSONException ex) {
      throwPropertyNotFound(key);
    }

    // Reached only in the compiler's view, because throwPropertyNotFound always throws.
    return null;
  }

  /**
   * Same checks as getStringFromResponse, but getInt coerces numbers and numeric strings: 3.9
   * gives 3 and "12" gives 12.
   */
  public static Integer getIntFromResponse(Response response, String key)
          throws PropertyNotFoundException, InvalidParameterException {

    if (response == null){
      throw new InvalidParameterException("Response is null, unable to process getStringFromResponse()");
    }
    if(TextUtils.isEmpty(key)){
      throw new PropertyNotFoundException("key is null or empty, unable to process getStringFromResponse()");
    }

    try {
      if(response.getBody() == null){
        throw new InvalidParameterException("Response doesn't contain a valid body argument");
      }

      String resultString = new String(((TypedByteArray) response.getBody()).getBytes());
      JSONObject result = new JSONObject(resultString);

      if (!result.has(key)){
        throwPropertyNotFound(key);
      }

      return result.getInt(key);
    } catch (JSONException ex) {
      throwPropertyNotFound(key);
    }

    return null;
  }

  /**
   * Treats the whole body as a JSON array. An object body such as {}, or any parse error, becomes
   * InvalidParameterException, so callers only have to catch that one type.
   */
  public static JSONArray getJsonArrayFromResponse(Response response)
          throws InvalidParameterException {

    if (response == null){
      throw new InvalidParameterException("Response is null, unable to process getStringFromResponse()");
    }

    try {
      if(response.getBody() == null){
        throw new InvalidParameterException("Response doesn't contain a valid body argument");
      }

      String resultString = new String(((TypedByteArray) response.getBody()).getBytes());
      JSONArray result = new JSONArray(resultString);

      return result;
    } catch (JSONException ex) {
      throw new InvalidParameterException("Response doesn't contain a valid JSONArray");
    }
  }

  /**
   * Used for login, registration, signals, locale and the 400/403 error body; any body that is not
   * a JSON object throws InvalidParameterException.
   */
  public static JSONObject getJsonObjectFromResponse(Response response)
          throws InvalidParameterException {

    if (response == null){
      throw new InvalidParameterException("Response is null, unable to process getStringFromResponse()");
    }

    try {
      if(response.getBody() == null){
        throw new InvalidParameterException("Response doesn't contain a valid body argument");
      }

      String resultString = new String(((TypedByteArray) response.getBody()).getBytes());
      JSONObject result = new JSONObject(resultString);

      return result;
    } catch (JSONException ex) {
      throw new InvalidParameterException("Response doesn't contain a valid JSONObject");
    }
  }

  /**
   * Example: the token abc gives Bearer abc; a null token gives Bearer null, because StringBuilder
   * appends null as text.
   */
  private static String computeAuthHeader(String token){
    StringBuilder headerBuilder = new StringBuilder();
    headerBuilder.append("Bearer ");
    headerBuilder.append(token);

    return headerBuilder.toString();
  }

  /**
   * Declared void but always throws, so callers still need their own return statement after it.
   */
  private static void throwPropertyNotFound(String name)
          throws PropertyNotFoundException {
    StringBuilder error = new StringBuilder("No property named: ");
    error.append(name);
    throw new PropertyNotFoundException(error.toString());
  }

  private static void sendSignalUploadSignal(boolean success, int signalCount, Requestor requestor) {
    sendSignalUploadSignal(success, signalCount, null,requestor);
  }

  /**
   * Records the outcome of a signal upload as a new device.system signal at /signal/upload in the
   * /system namespace and hands it to LoopSDK.processSignal. Example: a response with status 202
   * gives success false, signalCount 0 and reason status: 202.
   */
  private static void sendSignalUploadSignal(boolean success, int signalCount, String reason, Requestor requestor) {
    Signal uploadSignal = new Signal();
    uploadSignal.initialize("/signal/upload","device.system");
    uploadSignal.namespace = "/system";
    uploadSignal.put("signalCount", signalCount);
    uploadSignal.put("success", success);
    uploadSignal.put("reason", reason);
    uploadSignal.put("requestor", requestor);
    LoopSDK.processSignal(uploadSignal);
  }

  /**
   * Builds {header:{userId, deviceId, sourceVersion, sdkVersion, schemaVersion, ua},
   * signals:[...]}, with one entry per Signal.serialize. LoopSDK.applicationContext must be set. A
   * missing package or a JSONException stops the filling, so the result can be {} or a header with
   * no signals key.
   */
  public static byte[] createSignalPayload(Collection<Signal> signalCollection){
    JSONObject masterObject = new JSONObject();
    JSONArray signalArray = new JSONArray();
    JSONObject headerObject = new JSONObject();
    try {
      Context context = LoopSDK.applicationContext;
      PackageManager pm = context.getPackageManager();
      PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
      headerObject.put("userId", LoopSDK.userId);
      headerObject.put("deviceId", LoopSDK.deviceId);
      // sourceVersion is the host app's versionName, not the SDK version.
      if(pInfo != null) {
        headerObject.put("sourceVersion", pInfo.versionName);
      }
      headerObject.put("sdkVersion", LoopSDK.getLibraryVersion());
      headerObject.put("schemaVersion", SCHEMA_VERSION);
      headerObject.put("ua", USER_AGENT);
      masterObject.put("header", headerObject);
      for (Signal signal : signalCollection) {
        signalArray.put(signal.serialize());
      }
      masterObject.put("signals", signalArray);
    }catch(JSONException | PackageManager.NameNotFoundException ex){
      Logger.log(TAG, Logger.ERROR, ex.toString());
    }
    return masterObject.toString().getBytes();
  }

  /**
   * Calls the callback first, then logs: network failures through logRetrofitFailure and all
   * others as an event carrying the RetrofitError. The callback is raw-typed so callers with any
   * result type can share this method.
   */
  private static void handleApiError(String description, RetrofitException ex,
                                     ILoopServiceCallback callback){
    if (callback != null) {
      callback.onError(new LoopHttpError(description, ex.error));
    }
    if (TextUtils.equals(ex.error.getKind().name(), "NETWORK")){
      Logger.logRetrofitFailure(TAG, ex.error, description);
    } else {
      Logger.event(TAG, description, ex.error);
    }
  }

  /**
   * Logs in again on a new thread and tells the original caller only through onError, because the
   * original request is not repeated. Example: after a 401 in deleteUser, a successful login
   * stores the new token and the caller then gets onError with User token refreshed, try again
   * later.
   */
  private static void refreshUserToken(final ILoopServiceCallback callback){
    postUserLogin(new ILoopServiceCallback<Void>() {
      @Override
      public void onSuccess(Void value) {
        if (callback != null){
          callback.onError(new LoopError("User token refreshed, try again later."));
        }
      }

      @Override
      public void onError(LoopError exception) {
        if (callback != null){
          callback.onError(exception);
        }
      }
    });
  }

  /**
   * Trust manager installed by getApiClient; client certificates are accepted without checks, and
   * server chains go through checkServerTrusted.
   */
  private static class LoopTrustManager implements X509TrustManager{

    @Override
    @SuppressLint("TrustAllX509TrustManager")
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // client certificates are not checked
    }

    /**
     * Worker method to validate the certificate chain before allowing the connection to be established.
     * The chain must first pass the platform's default validation; then the following conditions
     * must be met before deeming the certificate as valid.
     *
     * 1. Confirm their are 3 certificates in the chain.
     * 2. Verify certificate expiration date is within limits.
     * 3. Verify first certificate is issued by "Microsoft IT SSL SHA2" server.
     * 4. Verify second certificate is issued by CA Baltimore Cybertrust server.
     * 5. Verify root certificate is from Baltimore Cybertrust server.
     * 6. Verify first certificate is issued to the domain of the Loop API host.
     * 7. Verify the algorithm is SHA256.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

      // verify signatures and trust anchors with the platform trust store
      getDefaultTrustManager().checkServerTrusted(chain, authType);

      // The chain must have exactly three certificates, with the leaf at index 0, an intermediate
      // at 1 and the root at 2, as the issuer checks below assume.
      final int NUMBER_OF_CERTIFICATES_IN_CHAIN = 3;

      if (chain.length != NUMBER_OF_CERTIFICATES_IN_CHAIN) {
        String error = "Incorrect number of certificates in chain. Expecting [" + NUMBER_OF_CERTIFICATES_IN_CHAIN + "], but found [" + chain.length + "]";
        Logger.event(TAG, Logger.ERROR,
                "certificate validation", error);
        throw new CertificateException(error);
      }

      // check certificate expiration date
      chain[0].checkValidity();
      // Each checkValidity compares against the device's current time, so a wrong device clock
      // fails the handshake.
      chain[1].checkValidity();
      chain[2].checkValidity();

      // check certificate issuer(s)
      final String VALID_ISSUER_1 = "CN=Microsoft IT SSL SHA2, OU=Microsoft IT, O=Microsoft Corporation, L=Redmond, ST=Washington, C=US";
      // Both index 1 and index 2 must name this issuer, the root being its own issuer.
      final String VALID_ISSUER_2 = "CN=Baltimore CyberTrust Root, OU=CyberTrust, O=Baltimore, C=IE";

      // Issuers are compared as whole DN strings, ignoring case, so the order and spacing of
      // attributes must match exactly.
      checkCertificateIssuer(chain[0], VALID_ISSUER_1);
      checkCertificateIssuer(chain[1], VALID_ISSUER_2);
      checkCertificateIssuer(chain[2], VALID_ISSUER_2);

      // check if the certificate is issued to the Loop API domain
      try {
        // The expected domain is the configured API host without its first label; for example,
        // api.sdkservice.example gives sdkservice.example.
        URI uri = new URI(LoopApiHelper.getLoopApiUrl());
        String uriString = uri.getHost();
        final String VALID_HOST = uriString.substring(uriString.indexOf(".") + 1, uriString.length());
        // The subject DN text is cut after its first dot and then compared whole, ignoring case.
        // For example, CN=*.sdkservice.example gives sdkservice.example and passes; any attributes
        // that follow the CN stay in the text and become part of the comparison.
        String actualHost = chain[0].getSubjectDN().toString();
        // drop everything up to the first dot of the subject
        actualHost = actualHost.substring(actualHost.indexOf(".") + 1, actualHost.length());
        if (!actualHost.equalsIgnoreCase(VALID_HOST)) {
          String error = "Invalid subject in certificate. Expecting [" + VALID_HOST + "], but found [" + actualHost + "]";
          Logger.event(TAG, Logger.ERROR,
                  "certificate validation", error);
          throw new CertificateException(error);
        }

      } catch (URISyntaxException ex) {
        // A configured URL that cannot be parsed causes every chain to be rejected.
        String error = "Unable to get Loop API URI from config: " + ex.toString();
        Logger.event(TAG, Logger.ERROR,
                "certificate validation", error);
        throw new CertificateException(error);
      }

      // Make sure we are using latest version of the hash algorithm.
      final String VALID_ALGORITHM  = "SHA256WithRSA";
      final String VALID_ALGORITHM2 = "SHA256WithRSAEncryption";
      // Only the root certificate's signature algorithm is checked, and either spelling of SHA-256
      // with RSA is accepted.
      String actualAlgorithm = chain[2].getSigAlgName();
      if (!(actualAlgorithm.equalsIgnoreCase(VALID_ALGORITHM) || (actualAlgorithm.equalsIgnoreCase(VALID_ALGORITHM2)))) {
        String error = "Invalid algorithm in certificate. Expecting [" + VALID_ALGORITHM + "], but found [" + actualAlgorithm + "]";
        Logger.event(TAG, Logger.ERROR,
                "certificate validation", error);
        throw new CertificateException(error);
      }
    }

    /**
     * Built again on every handshake from the platform's default algorithm; init with a null
     * KeyStore loads the system trust store. Returns the first X509TrustManager and turns lookup
     * failures into CertificateException, so the handshake is refused.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
      try {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
          if (manager instanceof X509TrustManager) {
            return (X509TrustManager) manager;
          }
        }
      } catch (NoSuchAlgorithmException | KeyStoreException ex) {
        throw new CertificateException(ex);
      }
      throw new CertificateException("No default X509TrustManager available");
    }


    /**
     * Returns true on a match; a mismatch logs and throws, so the method never returns false.
     */
    private boolean checkCertificateIssuer(X509Certificate cert, String issuer) throws CertificateException {
      String actualIssuer = cert.getIssuerDN().toString();
      if (!actualIssuer.equalsIgnoreCase(issuer)) {
        String error = "Invalid issuer in certificate. Expecting [" + issuer + "], but found [" + actualIssuer + "]";
        Logger.event(TAG, Logger.ERROR,
                "certificate validation", error);
        throw new CertificateException(error);
      } else {
        return true;
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // No issuers are advertised; an empty array is returned.
      return new X509Certificate[0];
    }
  }
}
