/*
 * Dumps a table or query result from CommonDB into a seed data XML file named after the table, in
 * the keys and rows layout that SeedData reads back, and moves externalized column values into a
 * localization properties file. main fills the settings from command-line flags and calls export;
 * a direct caller must set the table name and key columns first, since the default query, the file
 * name and the localization keys use them.
 */
package com.ca.usm.util.seeddata;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class SeedDataExporter {

  private CommonDB db = CommonDB.getDB();

  private String tableName;
  private String query;
  private List<String> keyColumns;
  private List<String> externalizedColumns = new ArrayList<String>();
  /**
   * When true, null column values are left out of the row element entirely.
   */
  private boolean ignoreNulls;


  public SeedDataExporter() throws Exception {
  }

  public void export() throws Exception {
    Iterator<IDataObject> rows = db.executeSimpleQuery(getQuery());

    // Both files are created in the working directory, replacing any existing ones; the properties
    // file is named for SeedDataImporter's default locale.
    File seedDataFile = new File(tableName + ".xml");
    PrintWriter seedData = new PrintWriter(seedDataFile, "UTF-8");

    File l10nFile =
            new File("seeddata_" + SeedDataImporter.DEFAULT_LOCALE.toString() + ".properties");
    PrintWriter l10nStrings = new PrintWriter(l10nFile);

    seedData.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    seedData.write("<seedData tableName=\"");
    seedData.write(getTableName());
    seedData.write("\">\n  <keys>\n");
    for (String keyColumn : keyColumns) {
      seedData.write("    <col name=\"");
      seedData.write(keyColumn);
      seedData.write("\" />\n");
    }
    seedData.write("  </keys>\n  <rows>\n");
    while (rows.hasNext()) {
      seedData.write("    <row>\n");
      IDataObject row = rows.next();
      Iterator< ? > columns = row.fields();
      while (columns.hasNext()) {
        String column = String.valueOf(columns.next());
        Object colValue = row.get(column);

        // A null becomes the text null, which Column's setValue turns back into null on import.
        String value = String.valueOf(colValue);
        if ((colValue == null) && ignoreNulls) {
          continue;
        }
        // Binary values are written as Base64 text.
        if ((colValue != null) && (colValue instanceof byte[])) {
          Base64 b64 = new Base64();
          value = new String((byte[]) b64.encode(colValue));
        }
        seedData.write("      <col name=\"");
        seedData.write(column);
        if (externalizedColumns.contains(column)) {
          // Externalized columns keep only a key attribute in the XML; the value goes to the
          // properties file under that key.
          String l10nKey = getl10nKey(row, column);
          l10nStrings.write(l10nKey);
          l10nStrings.write("=");
          l10nStrings.write(escapePropertyValue(value));
          l10nStrings.write("\n");
          seedData.write("\" key=\"");
          seedData.write(l10nKey);
          seedData.write("\" />\n");
        } else {
          seedData.write("\"><![CDATA[");
          // A ]]> inside a value would end the CDATA section early, so it is split: a]]>b becomes
          // a]]]]><![CDATA[>b, which parses back as a]] followed by >b.
          seedData.write(value.replace("]]>", "]]]]><![CDATA[>"));
          seedData.write("]]></col>\n");
        }
      }
      seedData.write("    </row>\n");
    }
    seedData.write("  </rows>\n</seedData>\n");
    seedData.close();
    l10nStrings.close();
  }

  private static String escapePropertyValue(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\') sb.append("\\\\");
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c == '\t') sb.append("\\t");
      else if (c == '\f') sb.append("\\f");
      else if (i == 0 && c == ' ') sb.append("\\ ");
      else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
      else sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Joins this row's key column values with underscores between table name and column; with table
   * T, keys id and lang holding 5 and en, and column name, the key is T.5_en.name.
   */
  public String getl10nKey(IDataObject row, String columnName) {
    StringBuilder l10nKey =
            new StringBuilder(getTableName());
    boolean first = true;
    l10nKey.append(".");
    for (String keyColumn : keyColumns) {
      if (first) {
        first = false;
      } else {
        l10nKey.append("_");
      }

      l10nKey.append(row.get(keyColumn));
    }
    l10nKey.append(".");
    l10nKey.append(columnName);
    return l10nKey.toString();

  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /**
   * Without an explicit query, every row of the table is selected.
   */
  public String getQuery() {
    if (query == null)
      return "select * from " + tableName;
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public List<String> getKeyColumns() {
    return keyColumns;
  }

  public void setKeyColumns(List<String> keyColumns) {
    this.keyColumns = keyColumns;
  }

  public List<String> getExternalizedColumns() {
    return externalizedColumns;
  }

  public void setExternalizedColumns(List<String> externalizedColumns) {
    this.externalizedColumns = externalizedColumns;
  }

  public void setIgnoreNulls(boolean ignoreNulls) {
    this.ignoreNulls = ignoreNulls;
  }

  public static void main(String args[]) throws Exception {
    String tableName       = null;
    String query           = null;
    List<String> keyColumns = new ArrayList<String>();
    List<String> externalizedColumns  = new ArrayList<String>();
    boolean ignoreNulls = false;
    // Each value flag takes the next argument; -k and -e split theirs on commas without trimming,
    // and unrecognised arguments are skipped.
    for (int i=0; i<args.length; i++) {
      if (args[i].equals("-t")) {
        tableName = args[++i];
      } else if (args[i].equals("-q")) {
        query = args[++i];
      } else if (args[i].equals("-k")) {
        keyColumns = Arrays.asList(args[++i].split(","));
      } else if (args[i].equals("-e")) {
        externalizedColumns = Arrays.asList(args[++i].split(","));
      } else if (args[i].equals("-n")) {
        ignoreNulls = true;
      }
    }
    SeedDataExporter sde = new SeedDataExporter();
    sde.setTableName(tableName);
    sde.setQuery(query);
    sde.setKeyColumns(keyColumns);
    sde.setExternalizedColumns(externalizedColumns);
    sde.setIgnoreNulls(ignoreNulls);    sde.export();
  }


}
