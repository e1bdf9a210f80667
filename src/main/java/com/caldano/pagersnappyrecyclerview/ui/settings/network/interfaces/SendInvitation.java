/*
 * Retrofit service for one form-encoded POST to insertinvites.php, relative to the base URL. It
 * sends four fields and returns the raw response body.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.network.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SendInvitation {
    @FormUrlEncoded
    @POST("insertinvites.php")
    Call<ResponseBody> postObject(
            @Field("packageName") String packageName,
            @Field("recipientID") String recipientID,
            @Field("senderID") String senderID,
            @Field("referral") String referral);

}
