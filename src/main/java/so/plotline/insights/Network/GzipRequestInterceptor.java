/*
 * An OkHttp interceptor that gzips each outgoing request body in memory before it is sent.
 * intercept passes through requests that have no body or already carry a content-encoding header,
 * and rebuilds every other request with a gzip content-encoding header and the body produced by
 * compress.
 */
package so.plotline.insights.Network;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class GzipRequestInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // OkHttp matches header names without regard to case, so a caller-set Content-Encoding in
        // any casing counts as already encoded and the request goes on unchanged.
        if (originalRequest.body() == null
                || originalRequest.header("content-encoding") != null) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("content-encoding", "gzip")
                .method(originalRequest.method(), compress(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

    public final RequestBody compress(final RequestBody body) throws IOException {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(buffer.readByteArray());
        // close() finishes the deflate stream and writes the gzip trailer; reading the byte array
        // before it would give a truncated stream the server cannot decode.
        gzipOutputStream.close();
        // The new body is always labelled JSON, whatever media type the original body had.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), byteArrayOutputStream.toByteArray());
    }
}
