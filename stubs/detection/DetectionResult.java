package detection;

/**
 * Stand-in for the finished Task that ML Kit's language identification returns (Play services,
 * Google Maven only): it holds either the result or the failure.
 */
public class DetectionResult<T> {
    final T result;
    final Exception error;

    private DetectionResult(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> DetectionResult<T> of(T result) {
        return new DetectionResult<>(result, null);
    }

    public static <T> DetectionResult<T> failed(Exception error) {
        return new DetectionResult<>(null, error);
    }
}
