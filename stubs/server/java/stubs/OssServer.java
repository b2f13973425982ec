/*
 * Stand-in for Alibaba Cloud OSS and for the app's signer server, which can't be had here: one
 * loopback HTTP server (okhttp's MockWebServer). As the signer it answers
 * GET /sign?s=<string to sign>&token=<token> with {"map":{"signed":"OSS <id>:<signature>"}}, the
 * signature being the Base64 of the HMAC-SHA1 of s under the secret, and refuses other tokens. As
 * the object store it keeps PUT bodies by bucket and key, serves them back on GET, answers a
 * missing key with 404 and OSS's XML error body. Requests reach it either directly (path style,
 * /bucket/key) or through it as the HTTP proxy (Host: <bucket>.<endpoint>).
 */
package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class OssServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String token;

    public OssServer(String accessKeyId, String accessKeySecret, String token) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.token = token;
    }

    public void start() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    public String signerUrl() {
        return server.url("/sign").toString();
    }

    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        HttpUrl url = HttpUrl.parse(path.startsWith("/") ? "http://" + request.getHeader("Host") + path : path);
        if (url.encodedPath().equals("/sign")) {
            if (!token.equals(url.queryParameter("token"))) {
                return new MockResponse().setResponseCode(403).setBody("{\"error\":\"token refused\"}");
            }
            return new MockResponse().setBody("{\"map\":{\"signed\":\"" + sign(url.queryParameter("s")) + "\"}}");
        }
        String resource;
        try {
            resource = URLDecoder.decode(url.encodedPath(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        String host = url.host();
        if (!host.equals("localhost") && !Character.isDigit(host.charAt(0))) {
            resource = "/" + host.substring(0, host.indexOf('.')) + resource;
        }
        String name = resource.substring(1);
        String etag = "\"" + Integer.toHexString(name.hashCode()) + "\"";
        if (request.getMethod().equals("PUT")) {
            objects.put(name, request.getBody().readByteArray());
            return new MockResponse().addHeader("ETag", etag).addHeader("x-oss-request-id", "put-" + name);
        }
        byte[] body = objects.get(name);
        if (body == null) {
            return new MockResponse().setResponseCode(404).addHeader("Content-Type", "application/xml")
                    .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                            + "<Message>The specified key does not exist.</Message><RequestId>get-" + name
                            + "</RequestId><HostId>" + host + "</HostId></Error>");
        }
        return new MockResponse().addHeader("ETag", etag).addHeader("x-oss-request-id", "get-" + name)
                .setBody(new Buffer().write(body));
    }

    private String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), "HmacSHA1"));
            return "OSS " + accessKeyId + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
