/*
 * Declares the server's two form-encoded POST endpoints for Retrofit. Each sends the sorted,
 * signed parameter map as form fields and returns an RxJava Observable of the reply.
 */
package com.torrorix.pkekey.common.network;

import com.torrorix.pkekey.common.network.bean.BaseResponse;
import com.torrorix.pkekey.common.network.bean.VideoGuideBean;

import java.util.List;
import java.util.SortedMap;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ECarService {

    @FormUrlEncoded
    @POST("api/video/guide")
    Observable<BaseResponse<List<VideoGuideBean>>> getVideGuideList(@FieldMap SortedMap<String, String> params);

    /**
     * A bare BaseResponse: only its code and message are typed.
     */
    @FormUrlEncoded
    @POST("api/rssi/upload")
    Observable<BaseResponse> uploadRssiConfig(@FieldMap SortedMap<String, String> params);
}
