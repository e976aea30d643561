/*
 * Prints a Variant as an indented text tree to an OutputStream, walking items and collections
 * recursively and ending each line with CRLF.
 */
package wv;

import java.io.IOException;
import java.io.OutputStream;


public class IUtil
{
	public static void printVariant(OutputStream ostream, Variant var) throws IOException
	{
		// Starts at depth zero with isReplaced false, so names containing '@' print in full and
		// type-10 values print their getString() text rather than SHORTCUT.
		printRecursively(ostream, 0, var, false);
	}

	public static String formObjectName(String className) throws JavaL1RuntimeException
	{
		return null;
	}

	public static String formObjectName(String className, String objectID) throws JavaL1RuntimeException
	{
		return null;
	}

	public static void parseObjectName(String objName, StringBuffer className, StringBuffer objectID)
		throws JavaL1RuntimeException
	{
	}

	public static INamedCollection parseObjectID(String objectID) throws JavaL1RuntimeException
	{
		return null;
	}

	// Writes the variant as a tree, indenting each level by four spaces.
	// Type code 12 is an item, 16 a collection, 10 a shortcut.
	private static void printRecursively(OutputStream ostream, int tab, Variant var, boolean isReplaced)
		throws IOException
	{
		if (var.getTypeCode() == 12)
		{
			IItem	item	= var.getItem();
			// Nil items print a single NIL line and stop here, before any name checks.
			if (item.isNil())
			{
				for (int i = 0; i < tab; i++)
					ostream.write("    ".getBytes());
				// getBytes uses the platform default charset for every line written.
				ostream.write("NIL\r\n".getBytes());
				return;
			}
			if (item.isNamed())
			{
				INamedItem	value	= (INamedItem) item;
				String		string	= value.getName();
				Variant		getVal	= value.getValue();
				// Entries named _class, _ji_uuid or _ji_owner are dropped together with their
				// whole subtree.
				if (string.equals("_class"))
					return;
				if (string.equals("_ji_uuid") || string.equals("_ji_owner"))
					return;
				// With isReplaced set, a name such as Order@123 prints as Order@ObjID:, keeping
				// only the text before the first '@'.
				int	pos	= string.indexOf('@');
				if (pos != -1 && isReplaced)
				{
					String	objName	= string.substring(0, pos);
					for (int i = 0; i < tab; i++)
						ostream.write("    ".getBytes());
					ostream.write(objName.getBytes());
					ostream.write("@ObjID:\r\n".getBytes());
				}
				else
				{
					for (int i = 0; i < tab; i++)
						ostream.write("    ".getBytes());
					// A named item whose value is an empty collection prints var.getString() as
					// its only line; the recursive call below then writes nothing for the empty
					// collection.
					if (getVal.getTypeCode() == 16 && getVal.getCollection().count() == 0)
						ostream.write((var.getString() + "\r\n").getBytes());
					else
						ostream.write((string + ":\r\n").getBytes());
				}
				// Children go one level deeper, so a value prints four more spaces in than its
				// name.
				printRecursively(ostream, tab + 1, getVal, isReplaced);
			}
			else
			{
				for (int i = 0; i < tab; i++)
					ostream.write("    ".getBytes());
				ostream.write((var.getString() + "\r\n").getBytes());
			}
		}
		else if (var.getTypeCode() == 16)
		{
			Collection	col	= var.getCollection();
			// Collection elements stay at the caller's depth; only an enclosing named item adds
			// indentation.
			for (int i = 0; i < col.count(); i++)
				printRecursively(ostream, tab, col.elem(i), isReplaced);
		}
		else if (var.getTypeCode() == 10 && isReplaced)
		{
			for (int i = 0; i < tab; i++)
				ostream.write("    ".getBytes());
			ostream.write("SHORTCUT\r\n".getBytes());
		}
		else
		{
			for (int i = 0; i < tab; i++)
				ostream.write("    ".getBytes());
			ostream.write((var.getString() + "\r\n").getBytes());
		}
	}
}
