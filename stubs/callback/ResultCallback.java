package callback;

/**
 * Stand-in for the premium SDK's result callback.
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
