package com.quadator.kneura.networkhelper;

import com.quadator.kneura.data.model.DemoModel;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GetDataService {
    @GET("/todos/1")
    Call<DemoModel> getLoginResponse();
}
