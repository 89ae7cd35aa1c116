/*
 * Declares Retrofit calls that return an unexecuted Call, which the caller must execute or
 * enqueue. Request and reply bodies are Gson JSON trees or BrandingInfoResponse.
 */
package com.zenvavan.glocomgo.api;

import com.zenvavan.glocomgo.pw.PwApi;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * HTTP calls made outside the PW connection: usage report, branding, password reset and feedback.
 */
public interface UpdateApi {

    @POST
    Call<JsonObject> sendReport(@Url String url, @HeaderMap Map<String, String> headers, @Body JsonObject report);

    /**
     * One of two overloads of the same GET; this one also puts tenant_code in the query string.
     */
    @GET(PwApi.BRANDING_DETAILS_URL)
    Call<BrandingInfoResponse> fetchBrandingInfo(@Query("license") String license, @Query("tenant_code") String tenantCode,
                                                 @HeaderMap Map<String, String> headers);

    @GET(PwApi.BRANDING_DETAILS_URL)
    Call<BrandingInfoResponse> fetchBrandingInfo(@Query("license") String license, @HeaderMap Map<String, String> headers);

    /**
     * Sends no body, so the URL and headers carry the whole request.
     */
    @POST
    Call<JsonObject> requestPasswordRest(@Url String url, @HeaderMap Map<String, String> headers);

    @POST
    Call<JsonElement> sendFeedback(@Url String url, @Body JsonObject feedback);
}
