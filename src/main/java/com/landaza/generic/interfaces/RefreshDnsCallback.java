package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Receives the url keys and urls read from the DNS TXT records.
 */
public interface RefreshDnsCallback {

    /**
     * A value can be empty, and findUrlFromDns then reports its key as missing.
     */
    void onRefreshFinished(Map<String, String> result);
}
