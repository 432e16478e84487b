/*
 * Checks the observable rules of MathUtil's random ranges, weighted picks, ceilings and number
 * formatting, then MD5 digests, ServerGuidGenerator's bit layout and its uniqueness under two
 * threads, and RunTimeUtil.RunItem's statistics. Random results are checked over 2000 draws, as
 * sets or counts, not as single values.
 */
package com.jalrevo.mlf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void randomRangesAndWeightedPicks() {
		Set<Integer> exMax = new HashSet<>();
		Set<Integer> inclusive = new HashSet<>();
		int[] counts = new int[3];
		for (int i = 0; i < 2000; i++) {
			// getRandomExMax(3, 5) yields only 3 and 4, while getRandom(2, 4) includes both ends.
			exMax.add(MathUtil.getRandomExMax(3, 5));
			inclusive.add(MathUtil.getRandom(2, 4));
			// Each pick is an index into the weights {0, 1, 3}, so index 2 should come up about
			// three times as often as index 1, and the assertion only asks for more than twice.
			counts[MathUtil.randomOneFromArray(new int[] { 0, 1, 3 }, 0)]++;
		}
		assertEquals(Set.of(3, 4), exMax);
		assertEquals(Set.of(2, 3, 4), inclusive);
		assertEquals(7, MathUtil.getRandom(7, 7));
		assertEquals(0, counts[0], "a zero weight is never picked");
		assertTrue(counts[2] > counts[1] * 2, Arrays.toString(counts));

		// Weights {5, 0, 5, 5} with 3 distinct picks can only give the three weighted indices 0, 2
		// and 3.
		int[] picked = MathUtil.randomNoRepeatArray(new int[] { 5, 0, 5, 5 }, 3, 0);
		Arrays.sort(picked);
		assertEquals("[0, 2, 3]", Arrays.toString(picked));
		// Only one index has weight while three are asked for, so just [1] comes back; the timeout
		// makes a hang fail instead of blocking.
		int[] fewWeighted = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MathUtil.randomNoRepeatArray(new int[] { 0, 5, 0, 0 }, 3, 0));
		assertEquals("[1]", Arrays.toString(fewWeighted));
		int[] all = { 1, 2 };
		// Asking for 5 of 2 returns the same array object, since assertEquals on arrays compares
		// identity.
		assertEquals(all, MathUtil.randomNoRepeatArray(all, 5, 0));
		// With picks that may repeat, and only index 1 weighted, every pick is 1.
		for (int index : MathUtil.randomRepeatArray(new int[] { 0, 4, 0 }, 3, 0)) {
			assertEquals(1, index);
		}
	}

	@Test
	void ceilAndFormatRules() {
		// Values are rounded toward positive infinity: 2.1 gives 3 and -2.5 gives -2. Null gives
		// 0, and 1e12 is clamped to Integer.MAX_VALUE.
		assertEquals(3, MathUtil.getDoubleCeilLong(2.1));
		assertEquals(-2, MathUtil.getDoubleCeilLong(Double.valueOf(-2.5)));
		assertEquals(0, MathUtil.getDoubleCeilInt((Double) null));
		assertEquals(Integer.MAX_VALUE, MathUtil.getDoubleCeilInt(1e12));
		// 3.3527... rounds up to "3.36", asking for 9 places still gives "3.36", and the Double
		// overload gives "0.0" for -1.0 while the double overload keeps -1.234 as "-1.23".
		assertEquals("3.36", MathUtil.doubleToString(Double.valueOf(3.35273434), 2));
		assertEquals("3.36", MathUtil.doubleToString(Double.valueOf(3.35273434), 9));
		assertEquals("0.0", MathUtil.doubleToString(Double.valueOf(-1.0), 2));
		assertEquals("-1.23", MathUtil.doubleToString(-1.234, 2));
	}

	@Test
	void md5DigestsAndCodes() {
		// These two are the well-known MD5 digests of "" and "abc". md5 accepts the empty string,
		// while encrypt2String and encrypt2ByteArray reject empty input, and md5 rejects null.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.encrypt2String("abc"));
		assertThrows(IllegalArgumentException.class, () -> MD5.encrypt2String(""));
		assertThrows(IllegalArgumentException.class, () -> MD5.encrypt2ByteArray(new byte[0]));
		assertThrows(IllegalArgumentException.class, () -> MD5.md5(null));
		assertEquals(757, MD5.makeCode("000000000000000000000000" + "0a1bff07"));
	}

	@Test
	void guidCarriesServerTypePerchAndCounter() throws InterruptedException {
		// Bits 48 and up hold 1, bits 40 to 47 the server type 9, bits 32 to 39 a perch from 1 to
		// 255 that is the same for both calls, and the low 32 bits a counter that gives 1 and then
		// 2.
		long first = ServerGuidGenerator.genGuid(9);
		long second = ServerGuidGenerator.genGuid(9);
		assertEquals(1, first >>> 48);
		assertEquals(9, (first >>> 40) & 0xff);
		long perch = (first >>> 32) & 0xff;
		assertTrue(perch >= 1 && perch <= 255, "perch " + perch);
		assertEquals(perch, (second >>> 32) & 0xff);
		assertEquals(1, first & 0xffffffffL);
		assertEquals(2, second & 0xffffffffL);
		assertNotEquals(first, ServerGuidGenerator.genGuid(10));

		Set<Long> guids = ConcurrentHashMap.newKeySet();
		// 40 rounds of two threads making 10000 guids each should give 800000 distinct values; the
		// barrier starts both threads together.
		for (int round = 0; round < 40; round++) {
			CyclicBarrier together = new CyclicBarrier(2);
			Runnable generate = () -> {
				try {
					together.await();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				for (int i = 0; i < 10000; i++) {
					guids.add(ServerGuidGenerator.genGuid(11));
				}
			};
			Thread other = new Thread(generate);
			other.start();
			generate.run();
			other.join();
		}
		assertEquals(800000, guids.size(), "two threads never get the same guid");
	}

	@Test
	void runItemAveragesWithoutTheMaximum() {
		// Times 4, 2 and 9 average 3, which is (4 + 2) / 2 with the maximum left out. A second
		// toString reports 0 runs while the total stays 3.
		RunTimeUtil.RunItem item = new RunTimeUtil.RunItem("t");
		item.logTime(4);
		item.logTime(2);
		item.logTime(9);
		String text = item.toString();
		assertTrue(text.contains("执行次数 3 总次数 3"), text);
		assertTrue(text.contains("平均执行时间 3 最长执行时间 9 最短执行时间 2"), text);
		assertTrue(item.toString().contains("执行次数 0 总次数 3"));
	}
}
