/*
 * Checks QueryInfo's and and or condition builders, their argument rules and the total page count,
 * without a database.
 */
package com.jalrevo.mlf.dao.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryInfoTest {

	@Test
	void conditionBuildersFollowTheQueryTypeRules() {
		QueryInfo info = new QueryInfo();
		// The two-argument form uses EQUAL.
		info.addQueryCondition("a", 1);
		// IN with a single value stores it as a one-element list.
		info.addQueryCondition("b", QueryType.IN, 2);
		// GREATERTHAN accepts a null value, and IS_NULL stores no value at all.
		info.addQueryCondition("c", QueryType.GREATERTHAN, null);
		info.addQueryCondition("d", QueryType.IS_NULL);
		// Multiple values are joined with commas, so 3 and 4 become "3,4".
		info.addMultipleQueryCondition("e", QueryType.NOT_IN, 3, 4);
		List<QueryBean> beans = info.getQueryList();
		assertEquals(QueryType.EQUAL, beans.get(0).getQueryType());
		assertEquals(1, beans.get(0).getValue());
		assertEquals(List.of(2), beans.get(1).getQueryValue());
		assertNull(beans.get(2).getValue());
		assertNull(beans.get(3).getValue());
		assertEquals("3,4", beans.get(4).getQueryValues());

		// IN needs a value, EQUAL needs a value, and the multiple form needs at least one; a
		// rejected call adds no bean, so the list stays at 5.
		assertThrows(RuntimeException.class, () -> info.addQueryCondition("x", QueryType.IN, null));
		assertThrows(RuntimeException.class, () -> info.addQueryCondition("x", QueryType.EQUAL));
		assertThrows(RuntimeException.class, () -> info.addMultipleQueryCondition("x", QueryType.IN));
		assertThrows(IllegalArgumentException.class, () -> info.addMultipleQueryCondition("x", QueryType.IN, new ArrayList<Object>()));
		assertEquals(5, info.getQueryList().size());
	}

	@Test
	void orConditionsGoToTheOrList() {
		QueryInfo info = new QueryInfo();
		info.addOrQueryCondition("a", 1);
		info.addOrQueryCondition("b", QueryType.NOT_NULL);
		info.addOrQueryCondition("c", QueryType.NOT_IN, 5);
		info.addOrMultipleQueryCondition("d", QueryType.IN, 6, 7);
		// The or builders apply the same argument rules as the and builders and fill only the or
		// list.
		assertThrows(RuntimeException.class, () -> info.addOrQueryCondition("x", QueryType.LIKE));
		assertThrows(RuntimeException.class, () -> info.addOrQueryCondition("x", QueryType.NOT_IN, null));
		assertThrows(RuntimeException.class, () -> info.addOrMultipleQueryCondition("x", QueryType.IN));
		assertEquals(0, info.getQueryList().size());
		assertEquals(4, info.getOrQueryList().size());
		assertEquals(List.of(5), info.getOrQueryList().get(2).getQueryValue());
		assertEquals("6,7", info.getOrQueryList().get(3).getQueryValues());
	}

	@Test
	void totalPageRoundsUpAndEmptyValuesThrow() {
		QueryInfo info = new QueryInfo(1, 10);
		info.setTotal(21);
		// The page count rounds up: 21 rows of 10 give 3 pages, 20 give 2, and an unset total
		// gives 0.
		info.initTotalPage();
		assertEquals(3, info.getTotalPage());
		info.setTotal(20);
		info.initTotalPage();
		assertEquals(2, info.getTotalPage());
		QueryInfo none = new QueryInfo();
		none.initTotalPage();
		assertEquals(0, none.getTotalPage());

		QueryBean bean = new QueryBean("f", QueryType.IN, new ArrayList<Object>());
		assertThrows(StringIndexOutOfBoundsException.class, bean::getQueryValues);
	}
}
