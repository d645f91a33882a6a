/*
 * Retrofit endpoints for posting login credentials as a URL-encoded form and for the
 * enableWifiTouchback query. Each returns a Call for the caller to execute.
 */
package com.quadator.kneura.networkhelper;

import com.quadator.kneura.data.model.LoginResponse;
import com.quadator.kneura.data.model.ReceiverResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GetLoginResponse {
    @FormUrlEncoded
    @POST("galileo/login")
    Call<LoginResponse> getLoginResponse(@Field("email") String strEmail, @Field("password") String strPassword, @Field("role") String strRole);

    /**
     * Uses the same query names that FileTransferHelper builds by hand for this endpoint.
     */
    @GET(value = "enableWifiTouchback")
    Call<ReceiverResponse> enableTouchback(@Query("ip") String ip, @Query("enable") boolean enable, @Query("hidemenu") boolean hidemenu, @Query("isHDMI") boolean isHDMI);
}
