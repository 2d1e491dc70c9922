/*
 * Declares the verify POST call: the JWSRequest goes in the request body and key is added as a
 * query parameter.
 */
package com.valdator.rdservice;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RetrofitInterface {

    @POST("verify")
    Call<Response> getResult(@Body JWSRequest authRequest,
                             @Query("key") String key);


}
