// Stand-in for Play services' OnSuccessListener (the name MainActivity uses, tasks.SuccessListener).
package tasks;

public interface SuccessListener<T> {
    void onSuccess(T result);
}
