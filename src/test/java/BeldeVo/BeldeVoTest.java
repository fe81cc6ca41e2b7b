/*
 * Unit tests for the BeldeVo helpers: XYTextCarrier's tag-nested text form with its backslash
 * escaping and zero-byte replacement, XYObjArray's sorted storage and growth, and XYAPI's file and
 * trace writing. Each test builds its own objects, except that the trace settings go through
 * static XYAPI calls. Items with many repeated keys and Random generators with fixed seeds make
 * the sort checks repeatable and let the order among equal keys be seen.
 */
package BeldeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.jupiter.api.Test;

class BeldeVoTest
{
	// compares by its key alone, so that equal items show their order by the tag
	static class Item implements Comparable<Item>
	{
		/**
		 * The only field compareTo reads; the tests keep it in a small range so that many items
		 * tie.
		 */
		int m_nKey;
		/**
		 * The index at which the item was made; nothing compares it, so the identity checks are
		 * what reveal where equal keys ended up.
		 */
		int m_nTag;
		Item(int nKey, int nTag)
		{
			m_nKey = nKey;
			m_nTag = nTag;
		}
		public int compareTo(Item item)
		{
			return Integer.compare(m_nKey, item.m_nKey);
		}
	}

	@Test
	void NestedCarriersKeepEscapedValuesThroughText() throws Exception
	{
		// The value holds every character the text form escapes (backslash, slash and both angle
		// brackets), so in the expected text each one is preceded by a backslash.
		XYTextCarrier carrier = new XYTextCarrier("table", "a\\b/c<d>e");
		// A value that looks like a closing tag must come back as a plain value and must not end
		// the row early.
		XYTextCarrier row = new XYTextCarrier("tr", "</tr>");
		row.Add("td", "\\");
		carrier.Add(row);
		carrier.Add("td", "x");
		// Embedded carriers follow the value in the order they were added, and the row's own child
		// sits inside the row's tags.
		String strText = carrier.ToText();
		assertEquals("<table>a\\\\b\\/c\\<d\\>e<tr>\\<\\/tr\\><td>\\\\</td></tr><td>x</td></table>", strText);
		// Parsing the text back must rebuild the same tree, so ToText on the copy gives the
		// identical text.
		XYTextCarrier copy = new XYTextCarrier(strText);
		assertEquals("a\\b/c<d>e", copy.GetValue());
		assertEquals(2, copy.GetEmbeddedCarrierCount());
		assertEquals("</tr>", copy.GetEmbeddedValue("tr"));
		assertEquals("\\", copy.GetEmbeddedCarrier(0).GetEmbeddedValue("td"));
		assertEquals(strText, copy.ToText());
		// Non-ASCII tag names, and a value ending in a backslash directly before an embedded
		// carrier, must still parse back.
		XYTextCarrier carrierEnd = new XYTextCarrier("\u00e9", "\u00fc\\");
		carrierEnd.Add("c", "1");
		XYTextCarrier copyEnd = new XYTextCarrier(carrierEnd.ToText());
		assertEquals("\u00fc\\", copyEnd.GetValue());
		assertEquals("1", copyEnd.GetEmbeddedValue("c"));
	}

	@Test
	void QuoteAndReplaceNullRoundTrip()
	{
		// Holds zero bytes, a byte 1 next to a 0, every escaped character and a trailing
		// backslash, so both round trips meet each case.
		byte[] byteData = {'\\', 0, 1, '/', '<', '>', '\\', 1, 0, 'a', '\\'};
		assertArrayEquals(byteData, XYTextCarrier.UnQuote(XYTextCarrier.Quote(byteData)));
		// ReplaceNull must leave no zero byte, and RestoreNull must still tell the replaced zeros
		// apart from the original 1 bytes.
		byte[] byteStored = XYTextCarrier.ReplaceNull(byteData);
		for (int i = 0; i < byteStored.length; i++)
			assertNotEquals(0, byteStored[i]);
		assertArrayEquals(byteData, XYTextCarrier.RestoreNull(byteStored));
		// An empty array must come through both steps as an empty array.
		assertArrayEquals(new byte[0], XYTextCarrier.RestoreNull(XYTextCarrier.ReplaceNull(new byte[0])));
	}

	@Test
	void ExtractingItemsAndCarriersAndTheirErrors() throws Exception
	{
		// ExtractCarrier splits only at the top level, so the nested <a> stays inside the first
		// part.
		String[] arrayPart = XYTextCarrier.ExtractCarrier("<a>x<a>y</a></a><b>z</b>");
		assertArrayEquals(new String[] {"<a>x<a>y</a></a>", "<b>z</b>"}, arrayPart);
		// A closing tag that does not match gives two empty strings rather than an exception.
		assertArrayEquals(new String[] {"", ""}, XYTextCarrier.ExtractCarrier("<a>x</b>zzz"));
		// The first <a> at any depth is taken, and it ends at its own closing tag, after the
		// nested pair.
		assertEquals("x<a>y</a>", XYTextCarrier.ExtractItem("a", "<r><a>x<a>y</a></a></r>"));
		// A tag that is not present gives an empty string.
		assertEquals("", XYTextCarrier.ExtractItem("c", "<a>x</a>"));
		// A non-ASCII character before the tag does not shift the result.
		assertEquals("x", XYTextCarrier.ExtractItem("a", "<r>\u00e9<a>x</a></r>"));
		// Gives the tag name, the value still in escaped form, and the text of the embedded
		// carriers.
		assertArrayEquals(new String[] {"t", "v\\/x", "<c>1</c>"}, XYTextCarrier.ExtractNameValue("<t>v\\/x<c>1</c></t>"));
		// An unclosed end tag, text without an opening tag and an unterminated tag all throw with
		// "Invalid input" in the message.
		for (String strBad : new String[] {"<a></a", "a>xyz</a>", "<abcdefg"})
			assertTrue(assertThrows(Exception.class, () -> XYTextCarrier.ExtractCarrier(strBad)).getMessage()
				.contains("Invalid input"));
		// Unlike ExtractCarrier, ExtractNameValue throws on a closing tag that does not match.
		assertTrue(assertThrows(Exception.class, () -> XYTextCarrier.ExtractNameValue("<a>xyz</b>")).getMessage()
			.contains("Invalid input"));
	}

	@Test
	void SortIsStableBothWays()
	{
		// Seed 3 and keys below 5 give many ties among the 50 items.
		Random random = new Random(3);
		XYObjArray array = new XYObjArray();
		ArrayList<Item> list = new ArrayList<Item>();
		for (int i = 0; i < 50; i++)
		{
			Item item = new Item(random.nextInt(5), i);
			array.Add(item);
			list.add(item);
		}
		// List.sort is stable, so assertSame against it proves that Sort(1) keeps equal keys in
		// their insertion order.
		array.Sort(1);
		list.sort(null);
		for (int i = 0; i < 50; i++)
			assertSame(list.get(i), array.GetAt(i));
		// Sorting the ascending array with -1 must also keep equal keys in insertion order,
		// matching a stable descending List.sort.
		array.Sort(-1);
		list.sort((a, b) -> b.compareTo(a));
		for (int i = 0; i < 50; i++)
			assertSame(list.get(i), array.GetAt(i));
	}

	@Test
	void FindLocateAndAddKeepTheOrder()
	{
		// Runs once descending (nSort -1, seed 4) and once ascending (nSort 1, seed 6).
		for (int nSort = -1; nSort <= 1; nSort += 2)
		{
			XYObjArray array = new XYObjArray();
			// With a sort direction set, Add puts each item in its sorted place and returns the
			// index it used.
			array.SetSort(nSort);
			Random random = new Random(nSort + 5);
			for (int i = 0; i < 40; i++)
				array.Add(new Item(random.nextInt(20), i));
			Item itemLast = new Item(7, 99);
			int nPos = array.Add(itemLast);
			// Key 7 may already be present, and the new item must land after every equal key, so
			// the next element, if there is one, has another key.
			assertTrue(nPos == array.GetSize() - 1 || ((Item)array.GetAt(nPos + 1)).m_nKey != 7);
			for (int i = 1; i < array.GetSize(); i++)
				assertTrue(nSort * ((Item)array.GetAt(i - 1)).compareTo((Item)array.GetAt(i)) <= 0);
			for (int i = 0; i < array.GetSize(); i++)
				assertEquals(((Item)array.GetAt(i)).m_nKey, ((Item)array.GetAt(array.Find(array.GetAt(i)))).m_nKey);
			// Key 25 lies outside 0..19, so Find answers -1.
			assertEquals(-1, array.Find(new Item(25, 0)));
		}
		// Without SetSort, Add appends, giving 10, 9, 8, 7, 6; Find still locates 7 at index 3 and
		// answers -1 for 11.
		XYObjArray array = new XYObjArray();
		for (int i = 0; i < 5; i++)
			array.Add(Integer.valueOf(10 - i));
		assertEquals(3, array.Find(Integer.valueOf(7)));
		assertEquals(-1, array.Find(Integer.valueOf(11)));
	}

	@Test
	void InsertRemoveAndSetSizeGrowAsGiven()
	{
		XYObjArray array = new XYObjArray();
		for (int i = 0; i < 64; i++)
			array.Add(Integer.valueOf(i));
		// 64 adds fill a backing array of exactly 64 slots.
		assertEquals(64, array.GetDataPtr().length);
		// Inserting into the full array doubles the backing array to 128 and shifts every element
		// right by one.
		assertEquals(0, array.Insert(0, Integer.valueOf(-1)));
		assertEquals(128, array.GetDataPtr().length);
		assertEquals(Integer.valueOf(0), array.GetAt(1));
		// Index 66 lies past the size of 65, so Insert refuses with -1.
		assertEquals(-1, array.Insert(66, Integer.valueOf(0)));
		// Remove answers the new size, 64; index 64 is then past the end, so removing there
		// answers -1.
		assertEquals(64, array.Remove(0));
		assertEquals(-1, array.Remove(64));
		assertEquals(Integer.valueOf(63), array.GetAt(63));
		// SetSize with a step of 64: growing to 100 keeps capacity 128, and shrinking to 10 cuts
		// the backing array to 64 while keeping the first ten elements.
		array.SetSize(100, 64);
		assertEquals(100, array.GetSize());
		assertEquals(128, array.GetDataPtr().length);
		array.SetSize(10, 64);
		assertEquals(64, array.GetDataPtr().length);
		assertEquals(Integer.valueOf(9), array.GetAt(9));
	}

	@Test
	void FilesAreReadBackWhateverTheirSize() throws Exception
	{
		File file = File.createTempFile("xytest", ".bin");
		// Sizes 0, 5, exactly 1 MiB and 2.5 MiB plus one byte; seeding each Random with its size
		// makes the data repeatable.
		for (int nSize : new int[] {0, 5, 0x100000, 0x280001})
		{
			byte[] byteData = new byte[nSize];
			new Random(nSize).nextBytes(byteData);
			// Each write replaces whatever the same file held before, whether that was larger or
			// smaller.
			XYAPI.WriteFile(file.getPath(), byteData);
			assertArrayEquals(byteData, XYAPI.ReadFile(file.getPath()));
		}
	}

	@Test
	void TraceFileIsNamedByTimeAndLeavesOutHigherLevels() throws Exception
	{
		File dir = Files.createTempDirectory("xytest").toFile();
		// The prefix is a directory plus the start of a name; the file gets "_", eight digits,
		// "_", nine digits and ".txt" appended, as the pattern below checks.
		XYAPI.SetTraceFilePrefix(dir.getPath() + "/Trace");
		// With level 10 set, an entry at 10 is written and one at 11 is left out.
		XYAPI.SetTraceLevel(10);
		XYAPI.WriteTrace(10, "kept entry");
		XYAPI.WriteTrace(11, "left out entry");
		File[] arrayFile = dir.listFiles();
		// Exactly one file appears, so the left-out entry created none of its own.
		assertEquals(1, arrayFile.length);
		assertTrue(arrayFile[0].getName().matches("Trace_\\d{8}_\\d{9}\\.txt"));
		String strTrace = new String(Files.readAllBytes(arrayFile[0].toPath()));
		assertTrue(strTrace.contains("kept entry"));
		assertFalse(strTrace.contains("left out entry"));
	}
}
