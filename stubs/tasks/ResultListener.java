// Stand-in for Play services' OnSuccessListener (obfuscated here as tasks.ResultListener).
package tasks;

public interface ResultListener<T> {
    void onSuccess(T result);
}
