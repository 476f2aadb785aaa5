/*
 * Runs LambdaQueryWrapper against the real demo_item table through the Query interface. Before
 * each test the table is rebuilt with six rows, and each test chains conditions, runs a terminal
 * call and compares the names of the rows that come back. Row qty runs 1 to 6 in insertion order,
 * so the expected lists are written in both id and qty order. The update and delete test also
 * checks that rows outside its conditions stay as they were.
 */
package com.torrara.api.component;

import static org.junit.jupiter.api.Assertions.*;

import com.torrara.api.TestDb;
import com.torrara.api.bean.DemoItem;
import com.torrara.api.bean.PageResult;
import com.torrara.api.service.Query;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LambdaQueryWrapperTest {

    @BeforeEach
    void rows() {
        TestDb.createDemoTables();
        // Row i gets qty i + 1 and note "even" for even i: apple, cherry and elder are even with
        // qty 1, 3 and 5; banana, date and fig are odd with qty 2, 4 and 6.
        String[] names = {"apple", "banana", "cherry", "date", "elder", "fig"};
        for (int i = 0; i < names.length; i++)
            TestDb.exec("INSERT INTO demo_item (name, qty, note) VALUES (?, ?, ?)", names[i], i + 1, i % 2 == 0 ? "even" : "odd");
    }

    private static Query<DemoItem> query() {
        // Each assertion builds a new wrapper from DemoItem.class, so no condition from one chain
        // reaches the next.
        return new LambdaQueryWrapper<>(DemoItem.class);
    }

    private static List<String> names(List<DemoItem> items) {
        return items.stream().map(DemoItem::getName).toList();
    }

    @Test
    void comparisonsSelectExactlyTheirRows() {
        assertEquals(List.of("cherry"), names(query().eq(DemoItem::getQty, 3).list()));
        assertEquals(5, query().ne(DemoItem::getName, "fig").list().size());
        assertEquals(List.of("elder", "fig"), names(query().gt(DemoItem::getQty, 4).list()));
        assertEquals(List.of("date", "elder", "fig"), names(query().ge(DemoItem::getQty, 4).list()));
        assertEquals(List.of("apple"), names(query().lt(DemoItem::getQty, 2).list()));
        assertEquals(List.of("apple", "banana"), names(query().le(DemoItem::getQty, 2).list()));
        // like "a" matches apple, banana and date; the extra eq narrows them to the odd notes,
        // banana and date.
        assertEquals(List.of("banana", "date"), names(query().like(DemoItem::getName, "a").eq(DemoItem::getNote, "odd").list()));
        // kiwi matches nothing, and results come back in table order, not in the order of the
        // list.
        assertEquals(List.of("banana", "fig"), names(query().in(DemoItem::getName, List.of("fig", "banana", "kiwi")).list()));
        // Any Collection is accepted, a Set included.
        assertEquals(List.of("fig"), names(query().in(DemoItem::getName, Set.of("fig")).list()));
        // Only date gets del_flag 1, so the next query can tell the flag from its default 0.
        TestDb.exec("UPDATE demo_item SET del_flag = 1 WHERE name = ?", "date");
        // true is written bare, and in MySQL TRUE equals 1, so only date matches.
        assertEquals(List.of("date"), names(query().eq(DemoItem::getDelFlag, true).list()));
    }

    /**
     * Both forms give only apple: banana has qty 2 but an odd note, and apple's qty 1 meets the
     * first branch either way.
     */
    @Test
    void bracketsOrAndGroupConditions() {
        // (qty = 1 or qty = 2) and note = 'even'
        assertEquals(List.of("apple"), names(query().khStart().eq(DemoItem::getQty, 1).or().eq(DemoItem::getQty, 2).khEnd()
                .and().eq(DemoItem::getNote, "even").list()));
        // qty = 1 or qty = 2 and note = 'even', as SQL groups it
        assertEquals(List.of("apple"), names(query().eq(DemoItem::getQty, 1).or().eq(DemoItem::getQty, 2)
                .eq(DemoItem::getNote, "even").list()));
        // qty = 6 or (qty < 3) matches fig, apple and banana; ordering by qty puts fig last.
        assertEquals(List.of("apple", "banana", "fig"), names(query().eq(DemoItem::getQty, 6).or()
                .khStart().lt(DemoItem::getQty, 3).khEnd().orderByAsc(DemoItem::getQty).list()));
    }

    @Test
    void orderLastAndPage() {
        // Descending qty puts fig (6), elder (5) and date (4) first.
        assertEquals(List.of("fig", "elder", "date"), names(query().orderByDesc(DemoItem::getQty).list()).subList(0, 3));
        // With no other condition, last supplies the whole filter: qty 1 and 2.
        assertEquals(List.of("apple", "banana"), names(query().last("qty < 3").list()));
        // The odd rows are banana (2), date (4) and fig (6); last adds qty < 5 alongside the eq,
        // leaving banana and date.
        assertEquals(List.of("banana", "date"), names(query().eq(DemoItem::getNote, "odd").last("qty < 5").list()));

        // qty >= 2 matches banana to fig, five rows; page 2 of size 2 skips two and takes the next
        // two by qty, date and elder.
        PageResult<DemoItem> page = query().ge(DemoItem::getQty, 2).orderByAsc(DemoItem::getQty).page(2, 2);
        // total counts every match, not just the rows of the page.
        assertEquals(5, page.getTotal());
        assertEquals(List.of("date", "elder"), names(page.getRecords()));
        assertEquals(2, page.getCurrent());
    }

    @Test
    void oneGetByIdAndNoMatch() {
        // The id is read back rather than assumed; going through Number accepts whatever numeric
        // type the driver returns.
        Long id = ((Number) TestDb.rows("SELECT id FROM demo_item WHERE name = 'date'").get(0).get("id")).longValue();
        assertEquals("date", query().getById(id).getName());
        assertEquals("fig", query().eq(DemoItem::getName, "fig").one().getName());
        // No match gives an empty list from list and null from one.
        assertTrue(query().eq(DemoItem::getName, "kiwi").list().isEmpty());
        assertNull(query().eq(DemoItem::getName, "kiwi").one());
    }

    @Test
    void updateAndRemoveTouchOnlyTheirRows() {
        // Only elder and fig have qty > 4; the apostrophe in the new note checks that quoting
        // survives the update.
        assertTrue(query().set(DemoItem::getNote, "it's new").set(DemoItem::getQty, 40).gt(DemoItem::getQty, 4).update());
        assertEquals(List.of("elder", "fig"), names(query().eq(DemoItem::getNote, "it's new").eq(DemoItem::getQty, 40).list()));
        // Six rows less the two updated ones.
        assertEquals(4, query().ne(DemoItem::getQty, 40).list().size());

        Long id = query().eq(DemoItem::getName, "apple").one().getId();
        assertTrue(query().removeById(id));
        // A removed id gives null, and only that one row is gone.
        assertNull(query().getById(id));
        assertEquals(5, query().list().size());
    }
}
