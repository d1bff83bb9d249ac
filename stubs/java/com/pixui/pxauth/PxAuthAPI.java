package com.pixui.pxauth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for PixUI's licence check (vendor SDK, not served). It holds no licence of its own:
 * Init(authKey) passes (1) only for an auth key that a caller's own setup issued with
 * issueLicence; Verify(secretKey) passes (1) only for a secret key of the licence that the last
 * Init passed. A failed Init revokes the earlier one.
 */
public class PxAuthAPI {

    private static final Map<String, Set<String>> sLicences = new HashMap<>();
    private static final Set<String> sSecretKeys = new HashSet<>();

    /** Issues a licence; nothing in the program calls it, only a caller's own setup. */
    public static synchronized void issueLicence(String authKey, String... secretKeys) {
        if (secretKeys.length == 0) {
            sLicences.remove(authKey);
        } else {
            sLicences.put(authKey, new HashSet<>(Arrays.asList(secretKeys)));
        }
    }

    public static synchronized int Init(String authKey) {
        sSecretKeys.clear();
        Set<String> keys = authKey == null ? null : sLicences.get(authKey);
        if (keys == null) return 0;
        sSecretKeys.addAll(keys);
        return 1;
    }

    public static synchronized int Verify(String secretKey) {
        return secretKey != null && sSecretKeys.contains(secretKey) ? 1 : 0;
    }
}
