/*
 * Checks that removing a param-list key found in no item leaves a collection of a number and a
 * param list at two items, that a param list equals itself, and that equal Dates hash alike so a
 * HashSet finds them.
 */
package wv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CollectionTest {

	@Test
	public void removingAnAbsentNamedItemLeavesMixedCollectionUnchanged() {
		Collection col = new Collection();
		col.add(new Variant(5));
		col.add(new Variant(Jasmine.createParamList("a")));

		col.remove(new Variant(Jasmine.createParamList("b")));

		assertEquals(2, col.count());
	}

	@Test
	public void namedCollectionEqualsItself() {
		IParamList list = Jasmine.createParamList("a");

		assertTrue(list.equals(list));
	}

	@Test
	public void equalDatesAreFoundInHashSet() {
		Set<Date> dates = new HashSet<Date>();
		dates.add(new Date((short) 7, (short) 3, (short) 2030));

		assertTrue(dates.contains(new Date((short) 7, (short) 3, (short) 2030)));
	}
}
