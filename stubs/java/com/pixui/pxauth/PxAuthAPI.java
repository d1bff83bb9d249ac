package com.pixui.pxauth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for PixUI's licence check (vendor SDK, not served). Init(authKey) passes (1) only for
 * an auth key issued in the licence file that the setting pxauth.licence.file (system property)
 * names, one line per licence: "authKey secretKey [secretKey...]"; Verify(secretKey) passes (1)
 * only for a secret key of the licence that the last Init passed. With no licence file, no key
 * is valid; a failed Init revokes the earlier one.
 */
public class PxAuthAPI {

    private static final Set<String> sSecretKeys = new HashSet<>();

    public static synchronized int Init(String authKey) {
        sSecretKeys.clear();
        String path = System.getProperty("pxauth.licence.file");
        if (authKey == null || authKey.isEmpty() || path == null) return 0;
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length > 1 && parts[0].equals(authKey)) {
                    sSecretKeys.addAll(Arrays.asList(parts).subList(1, parts.length));
                    return 1;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    public static synchronized int Verify(String secretKey) {
        return secretKey != null && sSecretKeys.contains(secretKey) ? 1 : 0;
    }
}
