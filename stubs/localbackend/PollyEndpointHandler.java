package localbackend;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;

import java.net.URI;

/**
 * Points the AWS SDK's Polly client at the local backend replacement: the SDK loads this request
 * handler for every Polly client (named in com/amazonaws/services/polly/request.handler2s), and
 * it sends each request to the replacement that the system property
 * {@value ApiClientFactory#ENDPOINT_PROPERTY} names, under /polly. Without the property the
 * request fails; Polly's own host is never called.
 */
public class PollyEndpointHandler extends RequestHandler2 {
    @Override
    public void beforeRequest(Request<?> request) {
        String base = System.getProperty(ApiClientFactory.ENDPOINT_PROPERTY);
        if (base == null) {
            throw new AmazonClientException("No Polly endpoint: set " + ApiClientFactory.ENDPOINT_PROPERTY);
        }
        request.setEndpoint(URI.create(base.replaceAll("/+$", "") + "/polly"));
    }
}
