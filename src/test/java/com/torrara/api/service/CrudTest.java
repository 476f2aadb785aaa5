/*
 * Checks the generic CRUD service against freshly created demo tables. It covers round trips of
 * awkward text, timestamps and nulls, partial updates, flagged and real deletes, batch saves,
 * paged and filtered lists, and raw SQL lists with their limit parsing. It also covers batch
 * replacement, the lower-level DBManager and the controller wrapper. The row counts asserted
 * assume each test starts from the tables recreated before it. Results come back untyped, so list
 * entries are cast to DemoItem.
 */
package com.torrara.api.service;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.torrara.api.TestDb;
import com.torrara.api.bean.DemoItem;
import com.torrara.api.component.DBConfig;
import com.torrara.api.component.DBManager;
import com.torrara.api.component.Entity;
import com.torrara.api.controller.SuperController;
import com.torrara.api.entity.Database;
import com.torrara.api.service.impl.SuperServiceImpl;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CrudTest {

    private final SuperServiceImpl<DemoItem> service = new SuperServiceImpl<>();

    @BeforeEach
    void tables() {
        TestDb.createDemoTables();
    }

    /**
     * Builds count items named name0, name1 and so on, all with the same qty; with "red" and a
     * count of 3 that gives red0, red1 and red2.
     */
    private static List<DemoItem> items(int count, String name, int qty) {
        List<DemoItem> list = new ArrayList<>();
        for (int i = 0; i < count; i++)
            list.add(DemoItem.of(name + i, qty));
        return list;
    }

    /**
     * A probe with only the id set, used for lookups and deletes by id.
     */
    private static DemoItem byId(Long id) {
        DemoItem probe = new DemoItem();
        probe.setId(id);
        return probe;
    }

    @Test
    void saveReadsBackQuotesDatesAndNulls() {
        LocalDateTime when = LocalDateTime.of(2026, 3, 4, 5, 6, 7);
        // An apostrophe in the name and both kinds of quote in the note must survive the round
        // trip through the database unchanged.
        DemoItem first = DemoItem.of("O'Brien", 3);
        first.setGmtCreate(when);
        first.setNote("it's \"quoted\"");
        Long id1 = service.save(first);
        Long id2 = service.save(DemoItem.of("plain", 4));
        // save returns the new row's id, which differs for each row.
        assertNotEquals(id1, id2);

        DemoItem one = (DemoItem) service.getById(byId(id1)).list.get(0);
        assertEquals("O'Brien", one.getName());
        assertEquals("it's \"quoted\"", one.getNote());
        // The timestamp comes back equal to the one saved.
        assertEquals(when, one.getGmtCreate());
        DemoItem two = (DemoItem) service.getById(byId(id2)).list.get(0);
        // A note left null is stored and read back as null.
        assertNull(two.getNote());
        assertEquals(4, two.getQty());
    }

    @Test
    void updateDeleteAndDeleteAll() {
        Long id = service.save(DemoItem.of("before", 1));
        Long other = service.save(DemoItem.of("other", 2));
        DemoItem change = byId(id);
        change.setName("after");
        // Only the non-null name is written, so qty keeps its saved value of 1.
        service.update(change);
        assertEquals("after", ((DemoItem) service.getById(byId(id)).list.get(0)).getName());
        assertEquals(1, ((DemoItem) service.getById(byId(id)).list.get(0)).getQty());

        // deleteAll matches by the non-null qty 2 and only flags the row: ordered by id, del_flag
        // reads 0 for the first row and 1 for the matched one.
        service.deleteAll(DemoItem.of(null, 2));
        assertEquals(List.of(0, 1), TestDb.rows("SELECT del_flag FROM demo_item ORDER BY id").stream()
                .map(row -> row.get("del_flag")).toList());

        service.delete(byId(other));
        // delete then removes the other row for real, leaving one row.
        assertEquals(1, TestDb.rows("SELECT id FROM demo_item").size());
    }

    @Test
    void saveListTwentyTimesInOneProcess() {
        for (int i = 0; i < 20; i++)
            assertEquals(2, service.saveList(items(2, "batch", i)));
        assertEquals(40, TestDb.rows("SELECT id FROM demo_item").size());
    }

    @Test
    void listsPageFilterAndMatch() {
        service.saveList(items(20, "red", 7));
        service.saveList(items(3, "blue", 8));

        DemoItem page = DemoItem.of(null, 7);
        page.setCurrentPage(2);
        page.setPageSize(5);
        // Page 2 with size 5 over the 20 rows of qty 7 skips (2-1)*5 = 5 rows, so it starts at
        // red5, while the total still counts all 20.
        Entity second = service.getList(page);
        assertEquals(5, second.list.size());
        assertEquals("red5", ((DemoItem) second.list.get(0)).getName());
        assertEquals(20, second.totalCount);
        assertEquals(2, second.currentPage);
        assertEquals(5, second.pageSize);

        // Without like matching the name must equal blue exactly, and the rows are named blue0 to
        // blue2, so nothing matches.
        assertEquals(0, service.getList(DemoItem.of("blue", null), false).totalCount);
        DemoItem noPage = DemoItem.of("blue", null);
        noPage.setCurrentPage(null);
        noPage.setPageSize(null);
        // Null paging fields still return every match.
        assertEquals(3, service.getList(noPage, true).list.size());
        Entity like = service.getList(DemoItem.of("blue", null), true);
        assertEquals(3, like.totalCount);
        assertEquals(3, like.list.size());

        // getAllList returns all 20 matches of the filter in one list.
        assertEquals(20, service.getAllList(DemoItem.of(null, 7), false).list.size());
        // An empty probe matches all 23 rows.
        assertEquals(23, service.getAllList(new DemoItem(), false).totalCount);
        assertEquals(3, service.getOptionList(DemoItem.of(null, 8)).list.size());
    }

    @Test
    void listBySqlCountsWithAndWithoutLimit() {
        service.saveList(items(12, "n", 1));
        // Of 12 matching rows, limit 10,5 skips 10 and returns the last 2; totalCount ignores the
        // limit, and pageSize is the limit's row count of 5.
        Entity limited = service.getListBySql(DemoItem.class, "select * from demo_item where qty = 1 limit 10,5");
        assertEquals(2, limited.list.size());
        assertEquals(12, limited.totalCount);
        assertEquals(5, limited.pageSize);
        assertEquals(5, service.getListBySql(DemoItem.class, "select * from demo_item limit 10, 5").pageSize);
        // With a single limit number, that number becomes the page size.
        assertEquals(4, service.getListBySql(DemoItem.class, "select * from demo_item limit 4").pageSize);

        // The pattern 'n1%' matches n1, n10 and n11.
        Entity all = service.getListBySql(DemoItem.class, "select * from demo_item where name like 'n1%'");
        assertEquals(3, all.list.size());
        assertEquals(3, all.totalCount);
    }

    @Test
    void updateBatchReplacesTheMatchedRows() {
        service.saveList(items(3, "old", 5));
        service.save(DemoItem.of("keep", 6));
        // The three rows with qty 5 are replaced by two new ones; the returned 5 equals three
        // matched plus two inserted, and the qty 6 row stays.
        assertEquals(5, service.updateBatch(DemoItem.of(null, 5), items(2, "new", 5)));
        assertEquals(List.of("keep", "new0", "new1"), TestDb.rows("SELECT name FROM demo_item ORDER BY name").stream()
                .map(row -> row.get("name")).toList());
    }

    @Test
    void dbManagerListSelectsCountsAndExecutes() throws Exception {
        service.saveList(items(4, "m", 2));
        DBManager<DemoItem> manager = new DBManager<>(new DemoItem(), new Database(DBConfig.getProperty("db.url"), "root", ""));
        // list returns a list of entities for a row query, a JSONObject for the count query and
        // the affected row count as a Long for an update.
        List<?> rows = (List<?>) manager.list("select * from demo_item where name = 'm2'", "DemoItem");
        assertEquals("m2", ((DemoItem) rows.get(0)).getName());
        assertEquals(4, ((JSONObject) manager.list("select count(*) as n from demo_item", "DemoItem")).getIntValue("n"));
        assertEquals(4L, manager.list("update demo_item set qty = 9", "DemoItem"));
        assertEquals(4, TestDb.rows("SELECT id FROM demo_item WHERE qty = 9").size());
    }

    @Test
    void superControllerDoesTheSameCalls() {
        SuperController<DemoItem> controller = new SuperController<>(DBConfig.getProperty("db.url"),
                DBConfig.getProperty("db.username"), DBConfig.getProperty("db.password"));
        Long id = controller.save(DemoItem.of("via controller", 1));
        controller.saveList(items(2, "more", 1));
        Entity list = controller.getList(DemoItem.of(null, 1));
        assertEquals(3, list.totalCount);
        // The first listed row is the first one saved.
        assertEquals(id, ((DemoItem) list.list.get(0)).getId());
    }

    static class Ghost {
    }

    @Test
    void missingTableGivesTheCachedEntity() {
        // A type with no table behind it gives null from getList.
        assertNull(new SuperServiceImpl<Ghost>().getList(new Ghost()));
    }
}
