/*
 * Declares the server's endpoints for Retrofit, which builds an implementation from these
 * annotations. Each method returns a Call that runs when execute or enqueue is called. Paths are
 * relative and resolve against the base URL of the Retrofit instance that creates the interface.
 * Response bodies are parsed into the entity types by the registered converters;
 * checkUserSubscription and checkPixStatus return a raw JsonObject, so callers read its fields
 * themselves.
 */
package com.jalteren.meudorama.api;

import com.google.gson.JsonObject;
import com.jalteren.meudorama.entity.ApiResponse;
import com.jalteren.meudorama.entity.BannerResponse;
import com.jalteren.meudorama.entity.ChatResponse;
import com.jalteren.meudorama.entity.Data;
import com.jalteren.meudorama.entity.LatestEpisodeResponse;
import com.jalteren.meudorama.entity.PixResponse;
import com.jalteren.meudorama.entity.Plan;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.entity.ProxyConfigResponse;
import com.jalteren.meudorama.entity.Season;
import com.jalteren.meudorama.entity.UniversalAdsConfigResponse;
import com.jalteren.meudorama.entity.VideoAdResponse;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Endpoints of the app's own server, relative to ApiConfig.BASE_URL.
 */
public interface apiRest {

    @GET("home")
    Call<Data> homeData();

    /**
     * The token travels as a query parameter, so it is visible in the request URL.
     */
    @GET("episodes/latest")
    Call<LatestEpisodeResponse> getLatestEpisodes(@Query("token") String token);

    /**
     * Example: getAllEpisodes(2, t) requests episodes/all?page=2&token=t.
     */
    @GET("episodes/all")
    Call<LatestEpisodeResponse> getAllEpisodes(@Query("page") int page, @Query("token") String token);

    @GET("banners")
    Call<BannerResponse> getBanner();

    @GET("ads/video")
    Call<VideoAdResponse> getVideoAds();

    @GET("ads/config")
    Call<UniversalAdsConfigResponse> getUniversalAdsConfig();

    // A null user id is left out of the query (global chat).
    @GET("chat/status")
    Call<ChatResponse> getChatStatus(@Query("user_id") String userId);

    /**
     * The answer is untyped; which keys it holds is left to the caller.
     */
    @GET("subscription/check")
    Call<JsonObject> checkUserSubscription(@Query("user_id") String userId);

    @GET("plans")
    Call<List<Plan>> getPlans();

    /**
     * Sent as an application/x-www-form-urlencoded body; the token goes under the field name
     * "key".
     */
    @FormUrlEncoded
    @POST("pix/generate")
    Call<PixResponse> generatePix(@Field("key") String token, @Field("plan_id") int planId);

    @GET("pix/status")
    Call<JsonObject> checkPixStatus(@Query("txid") String txid);

    /**
     * The file part carries its own name and filename; the id, key and name parts are converted by
     * the scalars converter registered in apiClient, so they go as plain text.
     */
    @Multipart
    @POST("user/edit")
    Call<ApiResponse> editProfile(@Part MultipartBody.Part file, @Part("id") int id, @Part("key") String key, @Part("name") String name);

    @FormUrlEncoded
    @POST("user/password")
    Call<ApiResponse> changePassword(@Field("id") String id, @Field("old_password") String oldPassword, @Field("new_password") String newPassword);

    @GET("cast/proxy")
    Call<ProxyConfigResponse> getProxyCastConfig();

    /**
     * Two tokens go in different fields: the user token as "key" and the Firebase token as
     * "token_f".
     */
    @FormUrlEncoded
    @POST("user/token")
    Call<ApiResponse> editToken(@Field("id") int userId, @Field("key") String userToken, @Field("token_f") String firebaseToken, @Field("name") String userName);

    @FormUrlEncoded
    @POST("user/login")
    Call<ApiResponse> login(@Field("email") String email, @Field("password") String password);

    /**
     * {id} is replaced by the number, e.g. 7 gives series/7/seasons.
     */
    @GET("series/{id}/seasons")
    Call<List<Season>> getSeasonsBySerie(@Path("id") int id);

    @GET("posters/{id}")
    Call<Poster> getPosterById(@Path("id") int id);

    /**
     * A channel is parsed into the same Poster type as a poster.
     */
    @GET("channels/{id}")
    Call<Poster> getChannelById(@Path("id") int id);

    /**
     * The id fills the path and the page goes in the query, e.g. (3, 2) gives
     * genres/3/posters?page=2.
     */
    @GET("genres/{id}/posters")
    Call<List<Poster>> getPostersByGenre(@Path("id") int id, @Query("page") int page);

    /**
     * Same shape as the genre call, under categories.
     */
    @GET("categories/{id}/posters")
    Call<List<Poster>> getPostersByCategory(@Path("id") int id, @Query("page") int page);
}
