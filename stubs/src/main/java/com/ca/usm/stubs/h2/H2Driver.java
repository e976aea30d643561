/*
 * Stands in for the Oracle JDBC driver and database server: a java.sql.Driver for URLs of the form
 * jdbc:usmh2://localhost:<path>[;<H2 settings>] that hands every statement on to an H2 file database
 * in Oracle mode (shared with AUTO_SERVER=TRUE). A relative path is taken from the usm.home folder
 * (e.g. jdbc:usmh2://localhost:data/usm is ${usm.home}/data/usm). The session statements DBSource runs on every connect (alter session
 * set nls_date_format ..., set dateformat, set DATE_FORMAT, set chained) are accepted; the session
 * date format is kept and applied to text bound to a date or timestamp parameter, as the server
 * would convert it, and to a date literal of a statement that H2 cannot read as a date. As the server
 * does, it reads the column name interval outside an interval literal, and runs a statement that is
 * not a query when it is given as one.
 */
package com.ca.usm.stubs.h2;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;
import org.h2.tools.SimpleResultSet;

public class H2Driver implements Driver {

	public static final String PREFIX = "jdbc:usmh2://localhost:";

	/** Column names of the schema that H2 would otherwise read as keywords. */
	static final String H2_SETTINGS = ";MODE=Oracle;AUTO_SERVER=TRUE;DEFAULT_NULL_ORDERING=HIGH"
			+ ";NON_KEYWORDS=VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,INTERVAL,KEY,USER,ROW,ROWS,TOP,LIMIT,OFFSET";

	private static final Pattern NLS_DATE_FORMAT = Pattern.compile(
			"\\s*alter\\s+session\\s+set\\s+nls_date_format\\s*=\\s*'([^']*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern CALL_WITHOUT_ARGS = Pattern.compile("\\s*\\{\\s*call\\s+([\\w.$]+)\\s*\\}\\s*",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ORACLE_DATE_TOKEN = Pattern.compile("(?i)yyyy|yy|mon|mm|dd|hh24|hh|mi|ss");
	/** A string literal, or a run of text between literals. */
	private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'|[^']+|'");
	/** The column name interval, which H2 reads as the start of an interval literal. */
	private static final Pattern INTERVAL_NAME = Pattern.compile("(?i)(?<![\\w.\"])interval(?![\\w\"]|\\s*')");
	private static final Pattern OTHER_SESSION = Pattern.compile(
			"\\s*(alter\\s+session\\s+set|set\\s+dateformat|set\\s+date_format|set\\s+chained)\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static {
		try {
			DriverManager.registerDriver(new H2Driver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Turns a stand-in URL into the H2 URL it stands for. */
	public static String toH2Url(String url) {
		String rest = url.substring(PREFIX.length());
		int semi = rest.indexOf(';');
		String path = semi < 0 ? rest : rest.substring(0, semi);
		if (!new File(path).isAbsolute()) {
			path = new File(System.getProperty("usm.home", "."), path).getAbsolutePath();
		}
		String extra = semi < 0 ? "" : rest.substring(semi);
		return "jdbc:h2:file:" + path + H2_SETTINGS + extra;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// Only the credentials go on: H2 refuses settings it does not know.
		Properties p = new Properties();
		if (info != null) {
			if (info.getProperty("user") != null) {
				p.setProperty("user", info.getProperty("user"));
			}
			if (info.getProperty("password") != null) {
				p.setProperty("password", info.getProperty("password"));
			}
		}
		Connection conn = org.h2.Driver.load().connect(toH2Url(url), p);
		return (Connection) Proxy.newProxyInstance(H2Driver.class.getClassLoader(),
				new Class[] { Connection.class }, new Session(conn));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	static Object invoke(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** One connection and its session date format (Oracle's default until a session statement). */
	static class Session implements InvocationHandler {
		final Connection conn;
		String dateFormat = "dd-MON-yy";

		Session(Connection conn) {
			this.conn = conn;
		}

		/**
		 * A session statement becomes an H2 variable assignment, which has no effect; a call
		 * without argument list gets an empty one; any other statement is returned as it is.
		 */
		String translate(String sql) {
			if (sql == null) {
				return null;
			}
			Matcher m = NLS_DATE_FORMAT.matcher(sql);
			if (m.matches()) {
				dateFormat = m.group(1);
				return "SET @NLS_DATE_FORMAT = '" + dateFormat + "'";
			}
			if (OTHER_SESSION.matcher(sql).matches()) {
				return "SET @SESSION_STATEMENT = 0";
			}
			// A procedure without arguments may be called without parentheses.
			m = CALL_WITHOUT_ARGS.matcher(sql);
			if (m.matches()) {
				return "{call " + m.group(1) + "()}";
			}
			return rewrite(sql, false);
		}

		/**
		 * Outside the string literals the column name interval is quoted; with dates, a literal
		 * in the session date format becomes a timestamp literal, as the server reads such text
		 * where a date is wanted.
		 */
		String rewrite(String sql, boolean dates) {
			StringBuilder out = new StringBuilder();
			Matcher m = LITERAL.matcher(sql);
			while (m.find()) {
				String part = m.group();
				Timestamp ts = dates && part.length() > 2 && part.startsWith("'") ? toTimestamp(part.substring(1, part.length() - 1)) : null;
				if (ts != null) {
					out.append("TIMESTAMP '").append(ts).append("'");
				} else {
					out.append(part.startsWith("'") ? part : INTERVAL_NAME.matcher(part).replaceAll("\"INTERVAL\""));
				}
			}
			return out.toString();
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if ((name.equals("prepareStatement") || name.equals("prepareCall")) && args[0] instanceof String) {
				args[0] = translate((String) args[0]);
				Object stmt = withDates(conn, m, args);
				Class<?> type = name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
				Stmt handler = new Stmt(this, (Statement) stmt);
				handler.prepare = m;
				handler.prepareArgs = args;
				return Proxy.newProxyInstance(H2Driver.class.getClassLoader(), new Class[] { type }, handler);
			}
			if (name.equals("createStatement")) {
				Object stmt = H2Driver.invoke(conn, m, args);
				return Proxy.newProxyInstance(H2Driver.class.getClassLoader(), new Class[] { Statement.class },
						new Stmt(this, (Statement) stmt));
			}
			if (name.equals("nativeSQL")) {
				args[0] = translate((String) args[0]);
			}
			if (name.equals("unwrap") || name.equals("isWrapperFor")) {
				if (((Class<?>) args[0]).isInstance(proxy)) {
					return name.equals("unwrap") ? proxy : Boolean.TRUE;
				}
			}
			return H2Driver.invoke(conn, m, args);
		}

		/** Runs the call again with timestamp literals when H2 cannot read a date literal of it. */
		Object withDates(Object target, Method m, Object[] args) throws Throwable {
			try {
				return H2Driver.invoke(target, m, args);
			}
			catch (SQLException e) {
				String again = "22007".equals(e.getSQLState()) ? rewrite((String) args[0], true) : null;
				if (again == null || again.equals(args[0])) {
					throw e;
				}
				args[0] = again;
				return H2Driver.invoke(target, m, args);
			}
		}

		/**
		 * Text bound to a date or timestamp parameter is read in the session date format, a format
		 * without time of day if the text has none; null if it does not fit.
		 */
		Timestamp toTimestamp(String text) {
			Matcher m = ORACLE_DATE_TOKEN.matcher(dateFormat);
			StringBuffer pattern = new StringBuffer();
			while (m.find()) {
				String t = m.group().toLowerCase();
				String j = t.equals("yyyy") ? "yyyy" : t.equals("yy") ? "yy" : t.equals("mm") ? "MM"
						: t.equals("mon") ? "MMM" : t.equals("dd") ? "dd" : t.equals("hh24") ? "HH"
						: t.equals("hh") ? "hh" : t.equals("mi") ? "mm" : "ss";
				m.appendReplacement(pattern, j);
			}
			m.appendTail(pattern);
			String[] patterns = { pattern.toString(), pattern.toString().replaceAll("\\s*[Hh]{2}.*$", "") };
			for (String p : patterns) {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				java.util.Date d = f.parse(text.trim(), pos);
				if (d != null && pos.getIndex() == text.trim().length()) {
					return new Timestamp(d.getTime());
				}
			}
			return null;
		}
	}

	/** A statement: session statements are accepted, date text is converted on binding. */
	static class Stmt implements InvocationHandler {
		final Session session;
		Statement stmt;
		/** How a prepared statement was made, to prepare it again with timestamp literals. */
		Method prepare;
		Object[] prepareArgs;

		Stmt(Session session, Statement stmt) {
			this.session = session;
			this.stmt = stmt;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("execute") || name.equals("addBatch"))) {
				args[0] = session.translate((String) args[0]);
			}
			if ((name.equals("setString") || name.equals("setNString") || name.equals("setObject"))
					&& args.length >= 2 && args[0] instanceof Integer && args[1] instanceof String) {
				int type = Types.OTHER;
				try {
					type = ((PreparedStatement) stmt).getParameterMetaData().getParameterType((Integer) args[0]);
				}
				catch (SQLException ignore) {
				}
				if (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIMESTAMP_WITH_TIMEZONE) {
					Timestamp ts = session.toTimestamp((String) args[1]);
					if (ts != null) {
						((PreparedStatement) stmt).setTimestamp((Integer) args[0], ts);
						return null;
					}
				}
			}
			if (name.equals("getConnection")) {
				return Proxy.newProxyInstance(H2Driver.class.getClassLoader(), new Class[] { Connection.class },
						session);
			}
			try {
				return args != null && args.length > 0 && args[0] instanceof String && name.startsWith("execute")
						? session.withDates(stmt, m, args) : H2Driver.invoke(stmt, m, args);
			}
			catch (SQLException e) {
				if (name.equals("executeQuery") && e.getErrorCode() == ErrorCode.METHOD_ONLY_ALLOWED_FOR_QUERY) {
					// the server runs any statement given as a query, which then has no rows
					if (args != null && args.length > 0) {
						stmt.execute((String) args[0]);
					} else {
						((PreparedStatement) stmt).execute();
					}
					return new SimpleResultSet();
				}
				// a prepared statement without parameters is read again with timestamp literals
				String again = prepare != null && name.startsWith("execute") && "22007".equals(e.getSQLState())
						&& ((PreparedStatement) stmt).getParameterMetaData().getParameterCount() == 0
						? session.rewrite((String) prepareArgs[0], true) : null;
				if (again == null || again.equals(prepareArgs[0])) {
					throw e;
				}
				prepareArgs[0] = again;
				stmt.close();
				stmt = (Statement) H2Driver.invoke(session.conn, prepare, prepareArgs);
				return H2Driver.invoke(stmt, m, args);
			}
		}
	}
}
