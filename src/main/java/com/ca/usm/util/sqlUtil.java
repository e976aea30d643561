/*
 * Runs SQL against the database from CommonDB.getDB() from the command line and writes each
 * outcome to a text file. main parses prefix flags into the static fields m_fileName, m_delimeter,
 * m_input_sqlfile and m_sqlfile_mode, which writeToFile and executeSelect read later, so they must
 * be set before any statement runs. It then runs either one select or update that commits itself,
 * or a file of statements that are run uncommitted and committed once at the end. writeToFile
 * replaces the file on every call, so after a file run it holds only the last statement's result.
 */
package com.ca.usm.util;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class sqlUtil {

	private static final Log log = LogFactory.getLog(sqlUtil.class);

	public static String m_fileName = "sqlUtil.txt";

	public static String m_delimeter = "|";

	public static String m_input_sqlfile = "";

	public static boolean m_sqlfile_mode = false;

	public static final int RC_SUCCESS = 0;

	public static final int RC_FAILED = 1;

	/**
	 * Returns RC_SUCCESS or RC_FAILED rather than throwing, and each call discards whatever an
	 * earlier call wrote.
	 */
	private static int writeToFile(String str) {

		int rc = RC_SUCCESS;
		try {
			File file = new File(m_fileName);
			if (file.exists()) {
				file.delete();
			}

			// write output to text file
			log.info("Writing query result to file:" + m_fileName);
			log.info("Writing contents:" + str);

			FileOutputStream fout = new FileOutputStream(file);
			try {
				BufferedOutputStream bufOutStream = new BufferedOutputStream(fout);

				OutputStreamWriter outStream = new OutputStreamWriter(bufOutStream, "UTF-8");

				outStream.write(str);
				outStream.flush();
			} finally {
				// Only fout is closed here, but outStream.flush() above has already pushed the
				// text through the buffered stream to the file.
				fout.close();
			}

		} catch (Exception ex) {

			log.error("SQLUTL00", ex);
			rc = RC_FAILED;
		}

		return rc;
	}

	private static void printSyntax() {
		log.info("");
		log.info("Valid parameters...");
		log
				.info("Syntax: sqlUtil -t<SQL Type> -q\"<query>\" [-f< file path+file name>] [-d<field delimeter>] ");
		log.info("        sqlUtil -i<sql file input>");

		log.info("Where:");
		log.info("-t<SQL Type: s=select statement, u=update/insert/delete statemnt>");
		log.info("-f<output result file name, default filename is sqlUtil.txt>");
		log.info("-d<field delimeter, default |>");
		log.info("-i<input sql query file name>");
		log.info("");
		log.info("e.g.");
		log
				.info("sqlUtil -ts -q\"select domain_type from usm_tenant where domain_type='SP'\"");
		log.info("");
		log
				.info("sqlUtil -tu -q\"update usm_tenant set name='ABC' where domain_type='SP'\"");
		log.info("");
		log.info("sqlUtil -iinput_sql_query.sql");
		log.info("");
	}

	/**
	 * Writes only the row count to the file, e.g. "3". When commitflag is false the caller owns
	 * the commit. On error the transaction is rolled back and RC_FAILED is returned instead of the
	 * exception.
	 */
	public static int executeUpdate(CommonDB db, String query, boolean commitflag) throws Exception {

		int rc = RC_SUCCESS;
		try {
			int rowsUpdated = db.executeUpdate(query);

			if (commitflag) {
				db.commit();
			}
			log.info("Number of rows updated:" + rowsUpdated);
			rc = writeToFile(Integer.valueOf(rowsUpdated).toString());

		} catch (Exception e) {
			rc = RC_FAILED;
			log.error("Exception while running update:" + query, e);
			if (db != null) {
				db.rollback();
			}
		}

		return rc;
	}

	/**
	 * Joins a row's values with m_delimeter and joins rows with CRLF, with no trailing separator,
	 * and a null value becomes an empty field. For example, rows (a,1) and (b,null) give
	 * "a|1\r\nb|". A query with no rows writes "__NO_DATA__".
	 */
	public static int executeSelect(CommonDB db, String query, boolean commitflag)
			throws Exception {

		int rc = RC_SUCCESS;
		try {

			String str = "";
			Iterator<?> itr = db.executeQuery(query);
			if (commitflag) {
				db.commit();
			}
			if (itr.hasNext()) {
				while (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					Iterator<?> values = obj.values();
					while (values.hasNext()) {
						Object o = values.next();
						if (o != null) {
							str = str + o.toString();
						}
						if (values.hasNext()) {
							str = str + m_delimeter;
						}
					}
					if (itr.hasNext()) {
						str = str + "\r\n";
					}
				}
			} else {
				str = "__NO_DATA__";
			}
			rc = writeToFile(str);

		} catch (Exception e) {

			// a missing table is not treated as a failure
			if (e.getMessage() != null && (e.getMessage().startsWith("Invalid object name")
					|| e.getMessage().equals("table or view does not exist"))) {

				// No result file is written, and in file mode the earlier statements stay for its commit.
				rc = RC_SUCCESS;
			} else {
				rc = RC_FAILED;
			}
			log.error("Exception while running select", e);
			if (db != null && rc == RC_FAILED) {
				db.rollback();
			}
		}

		return rc;
	}

	/**
	 * Reads one statement per line, so a statement that spans lines is run as several pieces.
	 * Blank lines are skipped, and a case-insensitive "select" prefix picks executeSelect.
	 * Statements are not committed one by one, and the loop stops at the first RC_FAILED. The
	 * reader is closed even when reading or a statement throws.
	 */
	public static int executeInputSQLFile(CommonDB db, String input_sql_file) throws Exception {

		BufferedReader in = new BufferedReader(new FileReader(input_sql_file));

		String sql;
		int rc = RC_SUCCESS;
		try {
		while ((sql = in.readLine()) != null) {

			sql = sql.trim();
			if (sql.length() == 0) {
				continue;
			} else if (sql.toLowerCase().startsWith("select")) {
				rc = executeSelect(db, sql, false);
			} else {
				rc = executeUpdate(db, sql, false);
			}

			if (rc == RC_FAILED) {

				log.error("Error in executing query.");
				if (db != null) {
					db.rollback();
				}
				break;
			}
		}

		if (db != null) {
			db.commit();
		}

		} finally {
			in.close();
		}
		return rc;
	}

	/**
	 * Each flag carries its value directly after it, e.g. "-d," sets the delimiter to a comma. A
	 * repeated flag overwrites the earlier value, and unknown arguments are ignored. Any -i
	 * switches to file mode, where -t and -q are ignored. Every exception prints the stack trace
	 * and the syntax, and the process exits with 1.
	 */
	public static void main(String[] args) {

		CommonDB db = null;
		int rc = RC_SUCCESS;
		try {
			log.info("In sqlUtil Object");

			String sqlType = "";
			String query = null;

			// process cmd arguments.
			for (int i = 0; i < args.length; i++) {

				String arg = args[i];
				if (arg.startsWith("-t")) {
					sqlType = arg.substring(2);
				} else if (arg.startsWith("-q")) {
					query = arg.substring(2);
				} else if (arg.startsWith("-f")) {
					m_fileName = arg.substring(2);
				} else if (arg.startsWith("-d")) {
					m_delimeter = arg.substring(2);
				} else if (arg.startsWith("-i")) {
					m_input_sqlfile = arg.substring(2);
					m_sqlfile_mode = true;
				}
			}

			if (m_sqlfile_mode) {
				if (m_input_sqlfile.length() <= 0) {
					throw new Exception("Invalid Argument -i<input sql file name>");
				}
			} else {

				if (sqlType == null || sqlType.length() <= 0) {
					throw new Exception("Invalid Argument 'sql_type' is empty");
				} else if (query == null || query.length() <= 0) {
					throw new Exception("Invalid Argument 'query' is empty");
				}
			}

			db = CommonDB.getDB();

			if (m_sqlfile_mode) {
				log.info("m_input_sqlfile=" + m_input_sqlfile);
				rc = executeInputSQLFile(db, m_input_sqlfile);

			} else {
				log.info("SQL Type=" + sqlType + ", m_fileName=" + m_fileName + ", m_delimeter=" + m_delimeter);

				sqlType = sqlType.toLowerCase();

				// Only the first letter is checked, so "s", "select" and "sel" all run a select.
				if (sqlType.startsWith("s")) {
					rc = executeSelect(db, query, true);

				} else if (sqlType.startsWith("u")) {
					rc = executeUpdate(db, query, true);
				} else {
					throw new Exception("Invalid Argument value for sql type:" + sqlType);
				}
			}

		} catch (Exception e) {
			rc = RC_FAILED;
			e.printStackTrace();
			printSyntax();

		} finally {

			// Runs even when argument checks failed before getDB was reached.
			CommonDB.freeDB();
		}

		log.info("Done sqlUtil Object");

		if (rc == RC_FAILED) {
			System.exit(RC_FAILED);
		}
		System.exit(RC_SUCCESS); // successful execution
	}
}
