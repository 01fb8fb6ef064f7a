/*
 * Signs a sample with the private key from UpdateServer and verifies it with the bundled public
 * key. This shows the two keys form one RSA pair.
 */
package ru.evredor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.junit.jupiter.api.Test;

import ru.evredor.stub.UpdateServer;

class ResourcesProviderTest {

    @Test
    void loadedKeyVerifiesWhatItsPrivateHalfSigned() throws Exception {
        byte[] data = "update.xml".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(UpdateServer.readPrivateKey());
        signer.update(data);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA256withRSA");
        // The call also checks that the PEM resource parses as an X.509 RSA key.
        verifier.initVerify(ResourcesProvider.loadPublicKey(Constants.UPDATER_PUBLIC_KEY_PATH));
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }
}
