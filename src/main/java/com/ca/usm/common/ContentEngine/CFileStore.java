/*
 * Wraps FileStore image operations as content-plugin calls, each returning a list of entries with
 * one info map appended last, holding the resolved image path and a numeric result code. Each call
 * makes its own FileStore.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.common.FileStore;
import com.ca.usm.contentInterface.CContentPlugin;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CFileStore extends CContentPlugin {

    private static final Log log = LogFactory.getLog(CFileStore.class);

    /**
     * Returns result 2 on success and 10 on failure; the info map is appended to the list in both
     * cases.
     */
    public Object uploadImages(String dirPath, String imageFile, byte[] image) {
        ArrayList<Object> content = new ArrayList<Object>();
        HashMap<String, Object> info = new HashMap<String, Object>();
        // The empty key tags this map as the info entry.
        info.put("", "info");
        FileStore fs = new FileStore();
        // Stays null if getValidImagePath throws, so the fallback listing is then called with
        // null.
        String validDirPath = null;
        try {
            validDirPath = fs.getValidImagePath(dirPath);
            content = fs.uploadImages(validDirPath, imageFile, image);
            info.put("imagePath", validDirPath);
            info.put("result", 2);
        } catch (Exception ex) {
            // If this listing also fails, content stays the initial empty list.
            try {
                content = fs.listImages(validDirPath);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            log.error("Exception while uploading image into Filestore", ex);
            info.put("result", 10);
        }
        content.add(info);
        return content;
    }

    /**
     * Result 1 on success; 0 on failure, without imagePath and with only the info map.
     */
    public Object listImages(String dirPath) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("", "info");
        ArrayList<Object> content = new ArrayList<Object>();
        FileStore fs = new FileStore();
        try {
            dirPath = fs.getValidImagePath(dirPath);
            content = fs.listImages(dirPath);
            info.put("imagePath", dirPath);
            info.put("result", 1);  // Successfully return the content list.
        } catch (Exception ex) {
            info.put("result", 0);
            log.error("Exception listing Filestore images.",ex);
        }
        content.add(info);
        return content;
    }
}
