/*
 * Tracks which entries of the product's patches folder have already been recorded, so callers can
 * tell whether new ones have appeared since the last refresh. A single lazily built instance loads
 * the cache properties file from that folder once. hasFileToBeChecked compares the current listing
 * with the recorded names, and refreshCheckedFiles records the current listing and rewrites the
 * cache. The recorded names live in props, so a refresh is seen at once by later checks on the
 * same instance.
 */
package org.talend.configurator.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class PatchesFolderDetector {

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile PatchesFolderDetector instance;

    private static final Object instanceLock = new Object();

    private static final String PATCHES_FOLDER = "patches";

    private static final String INFO_FILE = "info.cache";

    private static final String PROP_CHECKED_FILES = "checkedFiles";

    private static final String CHECKED_FILES_SEPARATOR = ",";

    private Properties props;

    private File patchesFolder;

    private File cacheFile;

    /**
     * A missing cache file just leaves props empty, so every entry in the patches folder then
     * counts as unchecked.
     */
    private PatchesFolderDetector() throws Exception {
        File productRootFolder = Utils.getProductRootFolder();
        this.patchesFolder = new File(productRootFolder, PATCHES_FOLDER);
        this.cacheFile = new File(patchesFolder, INFO_FILE);
        this.props = new Properties();
        if (this.cacheFile.exists()) {
            try (BufferedReader reader = Files.newBufferedReader(this.cacheFile.toPath(), StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }

    }

    public boolean hasFileToBeChecked() {
        if(!this.patchesFolder.exists()) {
            return false;
        }
        String[] filesInPatchesFolder = this.patchesFolder.list();
        if (filesInPatchesFolder == null) {
            return false;
        }
        List<String> files = Arrays.asList(filesInPatchesFolder);
        if (files.isEmpty()) {
            return false;
        }
        if (files.size() == 1 && files.contains(INFO_FILE)) {
            return false;
        }
        List<String> checkedFiles = getCheckedFiles();
        List<String> checkList = new LinkedList<>(files);
        // The cache file is dropped from the candidates because refreshCheckedFiles writes it into
        // this same folder. For example, the listing {info.cache, p1.zip, p2.zip} with p1.zip
        // recorded leaves [p2.zip], so the result is true.
        checkList.remove(INFO_FILE);
        checkList.removeAll(checkedFiles);
        return !checkList.isEmpty();
    }

    public List<String> getCheckedFiles() {
        String filesStr = props.getProperty(PROP_CHECKED_FILES, "");
        // Returns a fixed-size list backed by the split array, in the stored order.
        String[] split = filesStr.split(CHECKED_FILES_SEPARATOR);
        return Arrays.asList(split);
    }

    public void refreshCheckedFiles() throws Exception {
        if (!patchesFolder.exists()) {
            return;
        }
        // The listing includes the cache file itself when it exists; hasFileToBeChecked ignores
        // that entry later.
        String[] existingFiles = patchesFolder.list();
        StringBuilder filesStr = new StringBuilder();
        boolean addSeparator = false;
        for (String file : existingFiles) {
            if (addSeparator) {
                filesStr.append(CHECKED_FILES_SEPARATOR);
            } else {
                addSeparator = true;
            }
            filesStr.append(file);
        }
        props.setProperty(PROP_CHECKED_FILES, filesStr.toString());
        // TRUNCATE_EXISTING replaces the whole cache, so it holds only this listing and keeps no
        // earlier names.
        try (Writer writer = Files.newBufferedWriter(this.cacheFile.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);) {
            props.store(writer, null);
        }
    }

    public static PatchesFolderDetector getInstance() throws Exception {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new PatchesFolderDetector();
                }
            }
        }
        return instance;
    }

}
