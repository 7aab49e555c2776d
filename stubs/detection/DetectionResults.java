package detection;

/**
 * Stand-in for Play services' Tasks.await over a language identification result: gives the
 * language code, or throws the failure the detection ended with.
 */
public class DetectionResults {
    public static String getBestLanguage(DetectionResult<String> result) throws Exception {
        if (result.error != null) {
            throw result.error;
        }
        return result.result;
    }
}
