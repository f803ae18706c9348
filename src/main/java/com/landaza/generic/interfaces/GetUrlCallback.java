package com.landaza.generic.interfaces;

/**
 * Receives the real url asked to DnsManager, or the error that prevented finding it.
 */
public interface GetUrlCallback {

    void onUrlFound(String url);

    /**
     * Code -1 means no network and -2 means no url for the key.
     */
    void onError(String message, int code);
}
