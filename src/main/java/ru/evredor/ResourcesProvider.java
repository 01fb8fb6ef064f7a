/*
 * Loads an RSA public key from a classpath resource. It strips the PEM armour and whitespace,
 * Base64-decodes the rest and parses it as an X.509 key.
 */
package ru.evredor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads resources bundled with the launcher.
 */
public class ResourcesProvider {

    /**
     * Reads an RSA public key from a PEM "PUBLIC KEY" (X.509) classpath resource.
     */
    public static PublicKey loadPublicKey(String resourcePath) throws Exception {
        try (InputStream in = ResourcesProvider.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IOException("resource " + resourcePath + " not found");
            }
            // The first regex drops any dashed BEGIN/END marker. The second drops all whitespace,
            // because the basic Base64 decoder rejects the line breaks inside a PEM body.
            String base64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "")
                    .replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        }
    }
}
