/*
 * Declares the two reply hooks a request task calls on the main thread once its reply or network
 * failure is known.
 */
package app.api;

/**
 * Receives the raw reply body of an ApiRequestTask and its HTTP status (100000 when the server
 * could not be reached). A request made with a request code is answered through the three-argument
 * form, one made without through the two-argument form.
 */
public interface ApiCallback {
    void onResponse(String result, int requestCode, int statusCode);

    void onResponse(String result, int statusCode);
}
