package com.velvara.evoicereader.backend;

import androidx.annotation.Keep;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * API Gateway generated client for the speak API.
 *
 */
@Service(endpoint = "https://speak-api.example/")
@Keep
public interface SpeakApiGeneratedClient {
    /**
     * A generic invoker to invoke any API Gateway endpoint.
     * @return ApiResponse.
     */
    
    ApiResponse execute(ApiRequest request);
}
