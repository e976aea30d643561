/*
 * Checks that cloneDeep gives a NamedVector under the new name that keeps the tag-name flag and
 * holds its own copies of the rows, while the source vector keeps its name.
 */
package com.ca.usm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ca.usm.datasource.DBObject;

import org.junit.Test;

public class NamedVectorTest {

	@Test
	@SuppressWarnings("unchecked")
	public void cloneDeepCopiesRowsUnderTheNewName() {
		NamedVector funcs = new NamedVector("column_functions");
		funcs.setNameAsTagName();
		DBObject sum = new DBObject("field");
		sum.put("SUM", 0);
		funcs.add(sum);

		NamedVector page = funcs.cloneDeep("page_functions");
		assertEquals("page_functions", page.getName());
		assertTrue(page.isNameAsTagName());
		assertEquals(1, page.size());
		assertNotSame(sum, page.get(0));

		((DBObject) page.get(0)).put("SUM", 5);
		// This reads 0 because the put changed only the copied row; if both vectors shared the
		// row, it would read 5.
		assertEquals(0, sum.getInteger("SUM"));
		assertEquals("column_functions", funcs.getName());
	}
}
