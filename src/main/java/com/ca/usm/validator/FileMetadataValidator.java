/*
 * Checks whether the first bytes of a stream match any file signature loaded from
 * FileTypeSignatures.properties under usm.home. getInstance gets the shared instance from
 * Validator's class-keyed cache. On first use, init parses every property into the static
 * magicNumberMap, keyed by uppercased extension, with one or more byte signatures per key.
 * validateContent reads the stream once and caches the bytes, so every signature is compared
 * against the same prefix. It returns false when some signature matches and true when none does,
 * and the other Validator hooks are stubs returning false.
 */
package com.ca.usm.validator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileMetadataValidator extends Validator {

    private static final Log logger = LogFactory.getLog(FileMetadataValidator.class);

    /**
     * Shared by all instances and filled only by init; the static init flag records that it has
     * been built.
     */
    private static HashMap<String, Integer[][]> magicNumberMap = new HashMap<String, Integer[][]>();
    private static boolean init = false;

    protected FileMetadataValidator() {
        super("/view/webapps/usm/config/FileTypeSignatures.properties");
    }

    /**
     * Synchronized so that two first callers cannot both run init; init sets the flag only after
     * the map is filled.
     */
    public static synchronized Validator getInstance() {
        FileMetadataValidator validator = (FileMetadataValidator) Validator.getInstance(FileMetadataValidator.class);
        if (!init) validator.init();
        return validator;
    }

    @SuppressWarnings("unchecked")
    private void init() {
        logger.info("Initilizing the File metadata validator");
        Map props = getPropertiesResouce();
        Set<Map.Entry<Object, Object>> propsEntrySet = (Set<Map.Entry<Object, Object>>) props.entrySet();
        String key;
        String value;
        for (Map.Entry<Object, Object> entry : propsEntrySet) {
            key = (String) entry.getKey();
            value = (String) entry.getValue();
            if (logger.isTraceEnabled())
                logger.trace("Process the Key: " + key + ", and value : " + value);
            // A key lists extensions and a value lists signatures, both comma-separated, and each
            // signature is space-separated hex bytes. For example, key "A,B" with value "0A 1B"
            // maps both A and B to [[10, 27]].
            final String[] keys = key.split(",");
            final String[] values = value.split(",");
            Integer[][] magicNumbersAry;
            for (int i = 0; i < keys.length; i++) {
                // A new array is parsed for each extension, so extensions listed in one property
                // do not share arrays.
                magicNumbersAry = new Integer[values.length][];
                for (int j = 0; j < values.length; j++) {
                    magicNumbersAry[j] = getMagicNumber(values[j]);
                    if (logger.isTraceEnabled())
                        logger.trace("Key: " + keys[i].toUpperCase() + ", Value: " + Arrays.toString(magicNumbersAry[j]));
                }
                magicNumberMap.put(keys[i].toUpperCase(), magicNumbersAry);
            }
        }
        init = true;
        logger.info("Initilization of File metadata validator is completed");

    }

    /*
    * (non-Javadoc)
    * @see com.ca.usm.validator.Validator#validateContent(java.lang.Object,
    * java.lang.String)
    */
    @SuppressWarnings("unchecked")
    @Override
    public boolean validateContent(Object input, String fileExtension) {
        // The extension is only logged; every signature of every extension in the map is tried.
        if (logger.isDebugEnabled()) logger.debug("Started validating the File Metadata for the extension " + fileExtension);
        boolean isValid = false;
        InputStream is = (InputStream) input;
        try {
            Set<Map.Entry<String, Integer[][]>> magicEntry = magicNumberMap.entrySet();
            // Holds the bytes already read from the stream, in order, so later signatures reuse
            // them. For example, if a 2-byte signature fails on its second byte, a 4-byte
            // signature takes bytes 1 and 2 from here and reads bytes 3 and 4 from the stream.
            ArrayList<Integer> stramItems = new ArrayList<Integer>();
            Iterator iterator = magicEntry.iterator();
            Map.Entry<String, Integer[][]> entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry<String, Integer[][]>) iterator.next();
                Integer[][] magicArray = entry.getValue();
                logger.trace("Validating against " + entry.getKey() + " extention");
                for (int i = 0; i < magicArray.length; i++) {
                    boolean isMatched = true;
                    for (int j = 0; j < magicArray[i].length; j++) {
                        // When position j is not yet cached, the cache holds exactly j bytes,
                        // because earlier positions were cached or added in this loop, so the
                        // stream read returns byte j.
                        final int actual = (stramItems.size() > j) ? stramItems.get(j): is.read();
                        final int expected = magicArray[i][j];
                        if (logger.isTraceEnabled()) logger.trace("Actual: " + actual + ", Expected: " + expected);
                        // End of stream means the data is shorter than this signature, so it
                        // cannot match.
                        if (actual == -1) {
                            isMatched = false;
                            break;
                        } else {
                            if (stramItems.size() <= j) stramItems.add(actual);
                            if (actual != expected) {
                                isMatched = false;
                                break;
                            }
                        }
                    }
                    // Stops at the first matching signature, and the check after this loop then
                    // leaves the extension loop too.
                    isValid = isValid || isMatched;
                    if (isValid) break;
                }
                if (isValid) break;
            }
        } catch (Exception ex) {
            // Any exception, such as a failed read, is logged and leaves isValid false, so the
            // method returns true.
            logger.error("Exception occurred while validating metadata.", ex);
        }
        if (logger.isDebugEnabled()) logger.debug("validating the File Metadata results : " + !isValid);
        // The result is inverted, so true means no known signature was found at the start of the
        // stream.
        return !isValid;
    }

    /**
     * validate is not supported here and returns false, as do the four list-type handlers below.
     */
    @Override
    public boolean validate(Object input) {
        // Do nothing
        return false;
    }

    @Override
    protected boolean handleBlackListValidationType(Object input, String nodeName) {
        // Do nothing
        return false;
    }

    @Override
    protected boolean handleWhiteListValidationType(Object input, String nodeName) {
        // Do nothing
        return false;
    }

    @Override
    protected boolean handleAllValidationType(Object input, String nodeName) {
        // Do nothing
        return false;
    }

    @Override
    protected boolean handleNoneValidationType(Object input, String nodeName) {
        // Do nothing
        return false;
    }

    /**
     * Parses one space-separated signature into byte values, reading each trimmed token as base
     * 16. A token that cannot be parsed is logged and its slot stays null.
     */
    private Integer[] getMagicNumber(String value) {
        final String[] magicArray = value.split(" "); 
        Integer[] magicNumbers = new Integer[magicArray.length]; 
        for (int i = 0; i < magicNumbers.length; i++) {
            try {
                magicNumbers[i] = new Integer(Integer.parseInt(magicArray[i].trim(), 16)); 
            } catch (NumberFormatException e) {
                logger.error("Invalid hex number(" + magicArray[i] +") added to FileTypeSignatures.properties, Please verify. This may leads incorrect result for file metadata verification", e); 
            }
        }
        return magicNumbers;
    }
}
