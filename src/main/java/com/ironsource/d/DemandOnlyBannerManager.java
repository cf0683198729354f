/*
 * Holds the demand-only banner instances and routes load and destroy calls to them by instance id,
 * and also carries a small HTTP POST helper. The constructor creates a banner for each network
 * setting whose provider type is SupersonicAds or IronSource and whose adapter the repository
 * returns, and all of these banners share one session-data wrapper. When a load or destroy names
 * an unknown id, the manager logs an event built from the stored defaults plus the id as spId and
 * reports a non-existent-instance error. The HTTP path runs from Builder to HttpRequest to
 * sendRequest, and post is a shortcut for it.
 */
package com.ironsource.d;

import android.util.Log;
import android.util.Pair;

import com.ironsource.environment.StreamUtils;
import com.ironsource.environment.c.EventData;
import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.AdapterRepository;
import com.ironsource.mediationsdk.SessionData;
import com.ironsource.mediationsdk.SessionDataWrapper;
import com.ironsource.mediationsdk.demandOnly.DemandOnlyBanner;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.events.EventsManager;
import com.ironsource.mediationsdk.logger.IronLog;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.DemandOnlyBannerConfig;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.ironsource.mediationsdk.utils.ErrorBuilder;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DemandOnlyBannerManager {
    /**
     * Base event parameters, set once in the constructor; sendEvent works on a copy, so per-call
     * keys such as spId never end up in this map.
     */
    private final Map<String, Object> eventDefaults;
    /**
     * Keyed by each banner's instance id; if two settings produce the same id, put keeps the later
     * banner.
     */
    private ConcurrentHashMap<String, DemandOnlyBanner> banners = new ConcurrentHashMap<>();

    public DemandOnlyBannerManager(List<NetworkSettings> list, DemandOnlyBannerConfig config, String appKey, String userId) {
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put("provider", "Mediation");
        defaults.put("isDemandOnly", 1);
        // The isOneFlow key is only present when config.oneFlow is true, and it is never sent as 0.
        if (config.oneFlow) {
            defaults.put("isOneFlow", 1);
        }
        this.eventDefaults = defaults;
        // Built once and wrapped once, so every banner created in the loop below holds the same
        // wrapper object and the same session id and load timeout.
        SessionData sessionData = new SessionData(config.loadTimeout, config.oneFlow, IronSourceUtils.getSessionId());
        SessionDataWrapper sharedWrapper = new SessionDataWrapper(sessionData);
        for (NetworkSettings networkSettings : list) {
            // The provider match ignores case; any other provider is only logged and gets no
            // banner.
            if (networkSettings.getProviderTypeForReflection().equalsIgnoreCase("SupersonicAds") || networkSettings.getProviderTypeForReflection().equalsIgnoreCase("IronSource")) {
                AbstractAdapter adapter = AdapterRepository.getInstance().getAdapter(networkSettings, networkSettings.getBannerSettings(), true, false);
                // A null adapter skips the entry without any log, so loads for that instance id
                // later fail as non-existent.
                if (adapter != null) {
                    boolean oneFlow = config.oneFlow;
                    DemandOnlyBanner banner = new DemandOnlyBanner(appKey, userId, networkSettings, config.settings, adapter);
                    banner.sessionDataWrapper = sharedWrapper;
                    banner.setOneFlow(oneFlow);
                    this.banners.put(banner.getInstanceId(), banner);
                }
            } else {
                IronLog.INTERNAL.error("cannot load " + networkSettings.getProviderTypeForReflection());
            }
        }
    }

    public static final class HttpRequest {
        final String body;
        final int connectTimeout;
        ArrayList<Pair<String, String>> headers;
        final String charset;
        final String method;
        final int readTimeout;
        final String url;

        /**
         * Defaults are POST, UTF-8 and 15000 ms for both the connect and read timeouts; url and
         * body have no default and must be set, or sendRequest throws InvalidParameterException.
         */
        public static final class Builder {
            public String body;
            int connectTimeout = 15000;
            String charset = "UTF-8";
            List<Pair<String, String>> headers = new ArrayList<>();
            public String method = "POST";
            int readTimeout = 15000;
            public String url;

            public final Builder addHeaders(List<Pair<String, String>> list) {
                this.headers.addAll(list);
                return this;
            }

            public final HttpRequest build() {
                return new HttpRequest(this);
            }
        }

        public HttpRequest(Builder builder) {
            this.url = builder.url;
            this.method = builder.method;
            this.body = builder.body;
            // Copies the header list, so headers added to the builder after build() do not change
            // this request.
            this.headers = new ArrayList<>(builder.headers);
            this.connectTimeout = builder.connectTimeout;
            this.readTimeout = builder.readTimeout;
            this.charset = builder.charset;
        }
    }

    public static HttpResponse sendRequest(HttpRequest request) throws IOException {
        HttpResponse response = new HttpResponse();
        String url = request.url;
        String body = request.body;
        // The body check does not depend on the method, so a non-POST request still needs a
        // non-empty body even though only POST writes it.
        if (url == null || url.isEmpty() || body == null || body.isEmpty()) {
            throw new InvalidParameterException("not valid params");
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            HttpURLConnection openedConnection = (HttpURLConnection) new URL(request.url).openConnection();
            openedConnection.setConnectTimeout(request.connectTimeout);
            openedConnection.setReadTimeout(request.readTimeout);
            openedConnection.setRequestMethod(request.method);
            connection = openedConnection;
            setHeaders(connection, request.headers);
            // Content-Length is the encoded byte count, not the character count: for example
            // "héllo" has 5 characters but encodes to 6 bytes in UTF-8.
            if ("POST".equals(request.method)) {
                byte[] bytes = request.body.getBytes(request.charset);
                connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                writeBody(connection, bytes);
            }
            // HttpURLConnection throws IOException from getInputStream for error statuses, so
            // those responses reach the catch block instead of the line below.
            inputStream = connection.getInputStream();
            response.responseCode = connection.getResponseCode();
            if (inputStream != null) {
                response.body = StreamUtils.readString(inputStream);
            }
        } catch (IOException e) {
            // HTTP error statuses are returned in the response instead of rethrown
            if (connection == null || (response.responseCode = connection.getResponseCode()) < 400) {
                throw e;
            }
            // For a status of 400 or more, the method returns normally with responseCode set and
            // the body not read here.
            Log.d("ISHttpService", "Failed post to " + request.url + " StatusCode: " + response.responseCode);
        } finally {
            // Runs on every path, including a rethrow, so the stream is closed and the connection
            // released.
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * The header list must be non-null because addHeaders passes it to addAll.
     */
    public static HttpResponse post(String url, String body, List<Pair<String, String>> list) throws IOException {
        HttpRequest.Builder builder = new HttpRequest.Builder();
        builder.url = url;
        builder.body = body;
        builder.method = "POST";
        HttpRequest.Builder withHeaders = builder.addHeaders(list);
        return sendRequest(withHeaders.build());
    }

    private HashMap<String, Object> copyEventDefaults() {
        return new HashMap<>(this.eventDefaults);
    }

    /**
     * A null instance id is sent as an empty spId, so the event always carries that key.
     */
    private void sendEvent(int eventId, String instanceId) {
        String spId;
        HashMap<String, Object> params = copyEventDefaults();
        if (instanceId == null) {
            spId = "";
        } else {
            spId = instanceId;
        }
        params.put("spId", spId);
        EventsManager.getInstance().log(new EventData(eventId, new JSONObject(params)));
    }

    private static void setHeaders(HttpURLConnection httpURLConnection, List<Pair<String, String>> list) {
        for (Pair<String, String> pair : list) {
            httpURLConnection.setRequestProperty(pair.first, pair.second);
        }
    }

    private static void writeBody(HttpURLConnection httpURLConnection, byte[] bytes) throws IOException {
        // setDoOutput has to come before getOutputStream, or the connection refuses to supply an
        // output stream.
        httpURLConnection.setDoOutput(true);
        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
        try {
            dataOutputStream.write(bytes);
            dataOutputStream.flush();
        } finally {
            dataOutputStream.close();
        }
    }

    /**
     * For an unknown id, this logs event 3503 and reports the failure through the layout's
     * listener, and no banner is touched.
     */
    public void loadBanner(ISDemandOnlyBannerLayout bannerLayout, String instanceId) {
        DemandOnlyBanner banner = this.banners.get(instanceId);
        if (banner == null) {
            sendEvent(3503, instanceId);
            IronSourceError error = ErrorBuilder.buildNonExistentInstanceError("Banner");
            IronLog.API.error(error.getErrorMessage());
            bannerLayout.getListener().onBannerAdLoadFailed(instanceId, error);
            return;
        }
        banner.loadBanner(bannerLayout);
    }

    /**
     * Takes the same lookup and failure path as the two-argument overload, but hands adm to the
     * banner along with the layout.
     */
    public void loadBanner(ISDemandOnlyBannerLayout bannerLayout, String instanceId, String adm) {
        DemandOnlyBanner banner = this.banners.get(instanceId);
        if (banner == null) {
            sendEvent(3503, instanceId);
            IronSourceError error = ErrorBuilder.buildNonExistentInstanceError("Banner");
            IronLog.API.error(error.getErrorMessage());
            bannerLayout.getListener().onBannerAdLoadFailed(instanceId, error);
            return;
        }
        banner.loadBanner(bannerLayout, adm);
    }

    /**
     * Synchronized on the manager, and an unknown id logs event 3507 without a listener callback.
     * A destroyed banner stays in the map, so a later load with the same id reaches the same
     * instance.
     */
    public synchronized void destroyBanner(String instanceId) {
        DemandOnlyBanner banner = this.banners.get(instanceId);
        if (banner == null) {
            sendEvent(3507, instanceId);
            IronSourceError error = ErrorBuilder.buildNonExistentInstanceError("Banner");
            IronLog.API.error(error.getErrorMessage());
            return;
        }
        banner.destroyBanner();
    }
}
