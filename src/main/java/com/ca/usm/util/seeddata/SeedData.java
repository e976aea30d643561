package com.ca.usm.util.seeddata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SeedData {
    //The file this seedData represents
    private File seedDataFile;

    //table name to use with this seedData
    private String tableName;
    private String[] keyColumns;
    private List<Row> rows;

    //Read the seedData file / parse the xml, we can then access specifics through getters
    public void readSeedDataFile() throws FileNotFoundException, DocumentException, IOException {
        // seedDataFile must be set before this call.
        InputStream is = null;
        boolean parsed = false;
        try {
            is = new BufferedInputStream(new FileInputStream(seedDataFile));
            // read the tableName, keys and rows from seedData.xml
            SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            try {
                // External entities and external DTDs are not loaded, so the parse reads only this
                // file. A parser rejecting these features fails the read.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                throw new DocumentException(e);
            }
            RowHandler rowHandler = new RowHandler();
            KeyHandler keyHandler = new KeyHandler();
            RootHandler rootHandler = new RootHandler();
            // Paths are absolute, so only elements at exactly these positions are handled. The
            // exporter writes this same layout.
            reader.addHandler("/seedData/rows/row", rowHandler);
            reader.addHandler("/seedData/keys", keyHandler);
            reader.addHandler("/seedData", rootHandler);
            reader.read(is);

            // Read only after the whole parse. Until this method succeeds, all three getters
            // return null.
            tableName = rootHandler.getTableName();
            keyColumns = keyHandler.getKeyColumns();
            rows = rowHandler.getRows();
            parsed = true;
        } catch (FileNotFoundException e) {
            //rethrow it
            throw e;
        } catch (DocumentException e) {
            //rethrow it
            throw e;
        }
        finally {
            if (is != null) {
                try {
                    // The stream is closed on every path; a close failure is rethrown unless
                    // an earlier exception is already propagating.
                    is.close();
                } catch (IOException e) {
                    if (parsed) {
                        throw e;
                    }
                }
            }
        }
    }

    public File getSeedDataFile() {
        return seedDataFile;
    }

    public void setSeedDataFile(File seedDataFile) {
        this.seedDataFile = seedDataFile;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getKeyColumns() {
        return keyColumns;
    }

    public List<Row> getRows() {
        return rows;
    }
}
