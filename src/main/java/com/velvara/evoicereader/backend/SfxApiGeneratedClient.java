package com.velvara.evoicereader.backend;

import androidx.annotation.Keep;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * API Gateway generated client for the sfx API.
 *
 */
@Service(endpoint = "https://sfx-api.example/")
@Keep
public interface SfxApiGeneratedClient {
    /**
     * A generic invoker to invoke any API Gateway endpoint.
     * @return ApiResponse.
     */
    
    ApiResponse execute(ApiRequest request);
}
