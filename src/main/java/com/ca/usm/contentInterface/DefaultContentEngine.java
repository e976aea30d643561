/*
 * Default engine, used when no other engine id matches. For a method request it builds and
 * initializes a ContentInfo for the user and loads the plugin named by the 'ClsName' property. It
 * then resolves the method named by 'MtdName' against the 'Args' vector, invokes it with the
 * context set, and turns the result into an XML document. Exceptions thrown by the plugin method
 * come back as IncorrectDataException carrying XML built from that exception. Query and object
 * requests, and unknown types, return null.
 */
package com.ca.usm.contentInterface;

import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.xmlt.XmltDomImp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * The default content engine that runs normally unless the engine has been
 * switched out.
 */
public class DefaultContentEngine extends AbstractContentEngine {

	private static final Log log = LogFactory
			.getLog(DefaultContentEngine.class);

	private static final String DEFAULT_LOCALE = "icusen";

	public static final String ID = "default";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Document processRequest(int contentType, Properties request,
			LoggedInUser user)
			throws contentProcessRequestException, IncorrectDataException {
		ContentInfo context = new ContentInfo();
		Document doc = null;
		try {
			// An initialization failure is only logged, so the request still runs; getParameter on
			// this context will then throw.
			context.initialize(user);
		} catch (contentInitializeException ignore) {
			log.error("DCEENG001", ignore);
		}
		switch (contentType) {
		case CT_METHOD:
			log.debug("Content engine processing method request...");
			XmltDomImp xmlt = new XmltDomImp();
			String pluginClassStr = request.getProperty("ClsName");
			try {
				Plugin plugin = getPlugin(request.getProperty("ClsName"));
				Object returnValue = this.invokeMethod(request, plugin, context);
				doc = xmlt.translateToValidXMLDoc(returnValue,
						(User) context.getParameter(ContentInfo.CI_USER));
			} catch (InvocationTargetException exp) { // process the exception
														// into XML
				Throwable targetExp = exp.getTargetException();
				log.error("Exception occured processing request for plugin: "
						+ pluginClassStr, targetExp);
				// Keeps only the simple class name, e.g. java.lang.IllegalStateException becomes
				// IllegalStateException; with no dot, lastIndexOf gives -1 and the full name is
				// kept.
				String targetCls = targetExp.getClass().getName().toString();
				int i = targetCls.lastIndexOf(".") + 1;
				targetCls = targetCls.substring(i);
				final String expMsg = targetExp.getMessage();
				final String expXML = xmlt.processException(expMsg, targetCls,
						DEFAULT_LOCALE);
				throw new IncorrectDataException(expXML);
			} catch (IncorrectDataException e) {
				throw e;
			} catch (Exception ex) {
				log.error("Exception occured processing request for plugin: "
						+ pluginClassStr + " " + ex.getMessage());
				throw new contentProcessRequestException(ex.getMessage());
			}
			break;
		case CT_QUERY:
			log.warn("Content engine processing query request... not currently supported.");
			break;
		case CT_OBJECT:
			log.warn("Content engine processing object request... not currently supported.");
			break;
		}
		return doc;
	}

	protected Object invokeMethod(Properties request, Plugin plugin,
			ContentInfo infoObj) throws contentProcessRequestException,
			InvocationTargetException, IncorrectDataException {
		Object returnValue = null;
		String methodName = request.getProperty("MtdName");
		try {
			// The context is set on both the plugin and Util before the call and cleared in
			// finally, so it never outlives this request, even when the method throws.
			if (plugin != null) {
				plugin.setContext(infoObj);
			}
			Util.setContentInfo(infoObj);

			PluginMethod pMethod = findPluginMethod(request, plugin, methodName);

			if (pMethod != null) {
				returnValue = pMethod.invoke(plugin);
			} else {
				throw new NoSuchMethodException("Cannot find method: "
						+ methodName + " in class:"
						+ plugin.getClass().getCanonicalName());
			}
		} catch (Exception ex) {
			// When the plugin method throws an IncorrectDataException, it is the cause of the
			// InvocationTargetException. It is rethrown unwrapped so the caller sees the original
			// data error.
			if (ex.getCause() instanceof IncorrectDataException) {
				log.error("Exception raised for incorrect data:", ex);
				throw (IncorrectDataException) ex.getCause();
			}
			// Other exceptions from the plugin method pass through for processRequest to render as
			// XML; anything else, such as a missing method, becomes
			// contentProcessRequestException.
			if (ex instanceof InvocationTargetException) {
				throw (InvocationTargetException) ex;
			}
			log.error("Exception occured invoking method on plugin:"
					+ methodName, ex);
			throw new contentProcessRequestException(ex.getMessage());
		} finally {
			if (plugin != null) {
				plugin.clearContext();
			}
			Util.clearContentInfo();
		}
		return returnValue;
	}

	/**
	 * Tries three strategies in order and returns null if none matches. First, a MethodResolver
	 * plugin picks the method and arguments itself. Otherwise, it looks for a public method whose
	 * parameters mirror Args, with byte[] for byte arrays and String for everything else. Failing
	 * that, it looks for a public method taking the whole Args Vector. For Args of "x", a byte
	 * array and 5, the second strategy looks for (String, byte[], String) and passes "5".
	 */
	public PluginMethod findPluginMethod(Properties request, Plugin plugin,
			String methodName) throws NoSuchMethodException {
		Vector<?> args = (Vector<?>) request.get("Args");
		final int numArgs = args.size();
		Class<?>[] parameterTypes = new Class[numArgs];
		Object[] arguments = new Object[numArgs];
		PluginMethod pMethod = null;
		if (plugin instanceof MethodResolver) {
			arguments = ((MethodResolver) plugin).getMethodArguments(request);
			Method method = ((MethodResolver) plugin).getMethod(methodName,
					request);
			pMethod = new PluginMethod(method, arguments);
		}

		// Runs only for plugins that are not a MethodResolver, since that branch always leaves
		// pMethod set.
		if (pMethod == null) {
			for (int i = 0; i < numArgs; i++) {
				if (args.get(i) instanceof byte[]) {
					parameterTypes[i] = byte[].class;
					arguments[i] = (byte[]) args.get(i);
				} else {
					parameterTypes[i] = String.class;
					arguments[i] = String.valueOf(args.get(i));
				}
			}
			try {
				Method method = plugin.getClass().getMethod(methodName,
						parameterTypes);
				pMethod = new PluginMethod(method, arguments);
			} catch (NoSuchMethodException ignore) {
			}
		}

		if (pMethod == null) {
			try { // try passing in a single vector containing all args
				parameterTypes = new Class[] { Vector.class };
				arguments = new Object[] { args }; // array containing one
													// single vector
				Method method = plugin.getClass().getMethod(methodName,
						parameterTypes);
				pMethod = new PluginMethod(method, arguments);
			} catch (NoSuchMethodException ignore) {
			}
		}
		return pMethod;
	}
}
