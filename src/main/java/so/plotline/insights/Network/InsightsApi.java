/*
 * Declares the Retrofit routes the SDK calls: thirteen POST routes under /sdk/ and one PUT to a
 * caller-given URL. Each POST takes twelve shared context headers, with getPageUploadUrl adding a
 * thirteenth, and a raw String body. Retrofit builds the implementation from these annotations,
 * and both RetrofitClient instances run a gzip interceptor that compresses every body before it is
 * sent. Each method returns an unexecuted Call of raw ResponseBody, so the callback given to
 * enqueue does the parsing, as UploadUrlCallback does.
 */
package so.plotline.insights.Network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * Every header value is a String, so numbers, flags and densities must be turned into text by the
 * caller. Retrofit omits a header whose value is null, so an unset value never reaches the server
 * as the word null.
 */
public interface InsightsApi {
    /**
     * It has no Content-Type annotation, so the String body first gets the scalars converter's
     * plain-text type. The gzip interceptor then rebuilds the body as application/json;
     * charset=utf-8, so it goes out with the same type as the annotated calls. The string is sent
     * as-is because ScalarsConverterFactory is registered before Gson.
     */
    @POST("/sdk/init")
    Call<ResponseBody> initSdk(@Header("api-key") String authHeader,
                                @Header("ref-id") String refId,
                                @Header("locale") String locale,
                                @Header("sdk") String sdk,
                                @Header("platform") String platform,
                                @Header("app-version") String appVersion,
                                @Header("test-user") String isTestUser,
                                @Header("screen-height-dp") String screenHeightDp,
                                @Header("screen-width-dp") String screenWidthDp,
                                @Header("screen-orientation") String screenOrientation,
                                @Header("is-tablet") String isTablet,
                                @Header("screen-density") String screenDensity,
                                @Body String body
                                );

    /**
     * Arguments bind to headers strictly by position. All thirteen parameters are Strings, so the
     * compiler cannot catch two swapped values, such as screen height and width; callers must keep
     * this exact order. The Content-Type annotation overrides the body's own media type before the
     * interceptor compresses it.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/event/register")
    Call<ResponseBody> registerEvent(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * It shares registerEvent's signature exactly and only the path differs. A change to the
     * common header list therefore has to be repeated in every method of this interface for the
     * requests to stay uniform.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/attribute/register")
    Call<ResponseBody> registerAttribute(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * The returned Call does nothing until execute or enqueue runs it. A Call can run only once,
     * so a retry needs call.clone() rather than a second enqueue on the same object.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/save-response")
    Call<ResponseBody> saveResponse(@Header("api-key") String authHeader,
                                         @Header("ref-id") String refId,
                                         @Header("locale") String locale,
                                         @Header("sdk") String sdk,
                                         @Header("platform") String platform,
                                         @Header("app-version") String appVersion,
                                         @Header("test-user") String isTestUser,
                                         @Header("screen-height-dp") String screenHeightDp,
                                         @Header("screen-width-dp") String screenWidthDp,
                                         @Header("screen-orientation") String screenOrientation,
                                         @Header("is-tablet") String isTablet,
                                         @Header("screen-density") String screenDensity,
                                         @Body String body
    );

    /**
     * This is the only method with a test-user-token header, placed between test-user and
     * screen-height-dp. From the eighth argument on, its positions are one later than in the other
     * methods: screenHeightDp is the ninth argument here, not the eighth. UploadUrlCallback reads
     * the response as JSON whose data object holds the url that uploadFile then targets.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/page/get-upload-url")
    Call<ResponseBody> getPageUploadUrl(@Header("api-key") String authHeader,
                                 @Header("ref-id") String refId,
                                 @Header("locale") String locale,
                                 @Header("sdk") String sdk,
                                 @Header("platform") String platform,
                                 @Header("app-version") String appVersion,
                                 @Header("test-user") String isTestUser,
                                 @Header("test-user-token") String testUserToken,
                                 @Header("screen-height-dp") String screenHeightDp,
                                 @Header("screen-width-dp") String screenWidthDp,
                                 @Header("screen-orientation") String screenOrientation,
                                 @Header("is-tablet") String isTablet,
                                 @Header("screen-density") String screenDensity,
                                 @Body String body
    );

    /**
     * It carries only the twelve standard headers, unlike getPageUploadUrl, so no test-user token
     * reaches this route even when test-user is sent.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/page/register")
    Call<ResponseBody> registerPage(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * The raw ResponseBody must be read or closed by whoever handles the Call, because OkHttp
     * holds the connection until the body is consumed. string(), as used in UploadUrlCallback,
     * reads the body and closes it in one step.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/campaign/trigger")
    Call<ResponseBody> triggerCampaign(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * The body parameter is a String, so the caller builds and serialises the JSON itself. The
     * scalars converter writes it as UTF-8 bytes, and the interceptor then gzips them.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/flow/save-action")
    Call<ResponseBody> saveFlowAction(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * The timeouts depend on which RetrofitClient instance built the proxy: 30 seconds each for
     * connect, write and read under the default one, and 120 seconds for write and read under the
     * long-timeout one.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/event/track")
    Call<ResponseBody> trackEvent(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * Like every POST here, the path starts with a slash, so Retrofit resolves it against the host
     * of the base URL and drops any path segment the base URL carries.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/push/token/register")
    Call<ResponseBody> registerPushToken(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * Compression happens after Retrofit builds the request, so the Content-Length the server sees
     * is the length of the gzipped bytes, not of the original string.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/push/save-action")
    Call<ResponseBody> savePushAction(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * The interceptor skips compression only when a content-encoding header is already set. No
     * method in this interface declares one, so each of these bodies is gzipped.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/push/save-permission")
    Call<ResponseBody> savePushPermission(@Header("api-key") String authHeader,
                               @Header("ref-id") String refId,
                               @Header("locale") String locale,
                               @Header("sdk") String sdk,
                               @Header("platform") String platform,
                               @Header("app-version") String appVersion,
                               @Header("test-user") String isTestUser,
                               @Header("screen-height-dp") String screenHeightDp,
                               @Header("screen-width-dp") String screenWidthDp,
                               @Header("screen-orientation") String screenOrientation,
                               @Header("is-tablet") String isTablet,
                               @Header("screen-density") String screenDensity,
                               @Body String body
    );

    /**
     * Like initSdk, it has no Content-Type annotation, so its body's type comes from the scalars
     * converter until the interceptor relabels the compressed body as JSON.
     */
    @POST("/sdk/page/remove-page-capture-user")
    Call<ResponseBody> removePageCaptureUser(@Header("api-key") String authHeader,
                                        @Header("ref-id") String refId,
                                        @Header("locale") String locale,
                                        @Header("sdk") String sdk,
                                        @Header("platform") String platform,
                                        @Header("app-version") String appVersion,
                                        @Header("test-user") String isTestUser,
                                        @Header("screen-height-dp") String screenHeightDp,
                                        @Header("screen-width-dp") String screenWidthDp,
                                        @Header("screen-orientation") String screenOrientation,
                                        @Header("is-tablet") String isTablet,
                                        @Header("screen-density") String screenDensity,
                                        @Body String body
    );

    @PUT
    Call<ResponseBody> uploadFile(@Url String url, @Body RequestBody file);
}
