/*
 * Keeps a checksum of the object file in a properties file under the configuration folder and
 * reports whether the file changed since the last check. checkObjectCRC loads the properties
 * lazily on its first call and compares the stored value with the current CRC from
 * Utils.getFileCRCCode. On a mismatch it records the new value and writes the properties back.
 * Both the file location and the property key come from Utils.decode.
 */
package org.talend.configurator.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.talend.configurator.common.utils.Utils;

public class TmpUtil {

    /**
     * Loaded once by checkObjectCRC and kept for the instance's lifetime, so later changes to the
     * file on disk are not re-read.
     */
    private Properties properties = null;

    /**
     * Creates the parent directory as a side effect, so even a read makes sure the folder exists.
     */
    private File getTmpX() {
        File osgiFile = new File(Utils.getConfigurationFolder(), Utils.decode("6F72672E65636C697073652E6F7367692F2E6D616E61676572"));
        String name = Utils.decode("696E7374616E63652E746D70");
        File file = new File(osgiFile, name);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * A missing or unreadable file leaves an empty property set; read errors are swallowed.
     */
    private void loadProperty() {
        properties = new Properties();
        File file = getTmpX();
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                properties.load(fis);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    /**
     * Overwrites the whole file with the current properties and swallows write errors, so a failed
     * save only makes the next check report a change again.
     */
    private void saveProperty() {
        File file = getTmpX();
        if (properties != null && file != null) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                properties.store(fos, null);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a stored value equals the current CRC. Otherwise it stores the
     * current CRC, or an empty string if none could be computed, and returns false. Example: a
     * first run stores the CRC and returns false, and a later run with the same file and a
     * successful save returns true.
     */
    public boolean checkObjectCRC() {
        if (properties == null) {
            loadProperty();
        }
        Object value = properties.get(Utils.decode("43"));

        String crcCode = null;
        try {
            File objFile = Utils.getObjectFile();
            if (objFile != null) {
                crcCode = Utils.getFileCRCCode(objFile);
                if (value != null && crcCode != null && value.equals(crcCode)) {
                    return true;
                }
            }
        } catch (Exception e) {
            //do nothing
        }

        // The empty string stands in for an unknown CRC, since Properties rejects a null value.
        if (crcCode == null) {
            crcCode = "";
        }
        properties.setProperty(Utils.decode("43"), crcCode);

        saveProperty();
        return false;
    }

}
