/*
 * Checks that a file is unaltered by verifying it against a detached SHA256withRSA signature kept
 * in a sibling file with a .sig suffix. The one-argument verifySignature loads a JKS keystore
 * bundled with this OSGi bundle, takes the public key for the fixed alias and passes it to the
 * two-argument form. That form reads and Base64-decodes the signature and streams the file through
 * verify. Every failure, a mismatch included, reaches the caller as an IOException.
 */
package org.talend.configurator.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.osgi.framework.FrameworkUtil;
import org.talend.json.JSONObject;

public class SignatureVerifierUtil {

    public static final String ALG_SIGNATURE = "SHA256withRSA"; //$NON-NLS-1$

    private static final String KEY_STORE_FILE_NAME = "talend-code-vrfy.jks"; //$NON-NLS-1$

    public static final String KEYSTORE_TYPE_JKS = "JKS"; //$NON-NLS-1$

    public static final String KEY_ALIAS = "talend-code-signing"; //$NON-NLS-1$

    public static final String SIGNATURE_FILE_SUFFIX = ".sig"; //$NON-NLS-1$

    private SignatureVerifierUtil() {

    }

    public static void verifySignature(File featureIndex) throws IOException {
        try {
            URL storeURL = FrameworkUtil.getBundle(SignatureVerifierUtil.class).getResource(KEY_STORE_FILE_NAME);
            // The store password comes from products/keystore/verify-storepass in the
            // configuration manager's properties. A missing key throws and is wrapped like any
            // other failure.
            JSONObject keyStoreProp = ConfiguratorHelper.getManager().getObject().getProperties().getJSONObject(
                    SimpleConfiguratorConstants.KEY_PRODUCTS).getJSONObject("keystore"); //$NON-NLS-1$
            String storePwd = keyStoreProp.getString("verify-storepass"); //$NON-NLS-1$
            KeyStore store = loadKeyStore(storePwd, storeURL);
            PublicKey pubKey = store.getCertificate(KEY_ALIAS).getPublicKey();
            verifySignature(featureIndex, pubKey);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void verifySignature(File featureIndex, PublicKey pubKey) throws IOException {
        try {
            // The signature path is the file's absolute path plus ".sig"; for example,
            // /x/extra_feature.index gives /x/extra_feature.index.sig.
            File sigFile = new File(featureIndex.getAbsolutePath() + SIGNATURE_FILE_SUFFIX);
            String fileContents = new String(Files.readAllBytes(sigFile.toPath()), StandardCharsets.UTF_8);
            try (FileInputStream fi = new FileInputStream(featureIndex)) {
                // The whole .sig file must be bare Base64 text. The basic decoder rejects line
                // breaks or any other extra character, and that error is wrapped as an IOException
                // too.
                byte[] sigData = Base64.getDecoder().decode(fileContents);
                boolean verified = verify(fi, sigData, pubKey);
                if (!verified) {
                    // The catch below turns this RuntimeException into the IOException the method
                    // declares.
                    throw new RuntimeException("Unauthorized modification of " + featureIndex.toString()); //$NON-NLS-1$
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static KeyStore loadKeyStore(String storePass, URL keyStoreURL) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
        try (InputStream is = keyStoreURL.openStream();) {
            keyStore.load(is, storePass.toCharArray());
        }
        return keyStore;
    }

    private static boolean verify(InputStream input, byte[] signature, PublicKey pubKey) throws Exception {
        Signature sig = Signature.getInstance(ALG_SIGNATURE);
        sig.initVerify(pubKey);
        int n = -1;
        byte[] data = new byte[512];
        // Feeds the stream in 512-byte chunks until read returns -1. The caller opens and closes
        // the stream.
        while ((n = input.read(data)) > 0) {
            sig.update(data, 0, n);
        }

        return sig.verify(signature);
    }

}
