/*
 * Lazily builds and caches two Retrofit instances that share the gzip interceptor, base endpoint
 * and converters, and differ only in timeouts. The default one uses thirty seconds for connect,
 * write and read. The long one keeps thirty seconds for connect but allows two minutes for write
 * and read; UploadUrlCallback uses it for file uploads.
 */
package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

public class RetrofitClient {
    public static Retrofit defaultRetrofit;
    public static Retrofit longTimeoutRetrofit;

    public static Retrofit getDefaultRetrofit() {
        // The instance is built only on the first call, and Plotline's endpoint is read at that
        // moment. Plotline must therefore return a valid base URL by then, and a later change of
        // endpoint does not reach an instance that already exists.
        if (defaultRetrofit == null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new GzipRequestInterceptor())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();

            // Scalars is added before Gson because Retrofit asks converters in order and Gson
            // accepts any type. In the reverse order, String bodies would be sent as quoted JSON
            // strings.
            defaultRetrofit = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return defaultRetrofit;
    }

    public static Retrofit getLongTimeoutRetrofit() {
        if (longTimeoutRetrofit == null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new GzipRequestInterceptor())
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS).build();

            longTimeoutRetrofit = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return longTimeoutRetrofit;
    }

}
