/*
 * Exercises SuperController and SuperServiceImpl helpers that need no table rows: a data list kept
 * in a file on disk, outgoing HTTP calls against a local echo server, result builders that page
 * some lists, admin checks and file joining. It also covers AccessInvoker and the request and
 * response wrappers. The data-list tests share DATA_FILE, which is deleted after every test, so
 * each test starts with no stored list. Expected values are written out in full, so each assertion
 * also shows the exact format a helper returns.
 */
package com.torrara.api.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.torrara.api.DemoUser;
import com.torrara.api.b.Access;
import com.torrara.api.b.CachedBodyServletInputStream;
import com.torrara.api.b.CapturingResponseWrapper;
import com.torrara.api.b.aa.AccessInvoker;
import com.torrara.api.entity.File;
import com.torrara.api.service.impl.SuperServiceImpl;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class HelpersTest {

    /**
     * The file the stored-list calls read and write; the two classes share it, so a change through
     * one is seen by the other.
     */
    private static final Path DATA_FILE = Path.of("C:\\apache-tomcat-8.5.79\\webapps\\images\\data.cache");

    /**
     * The url has the "host:port/database" form that Database's three-argument constructor splits.
     */
    private final SuperController<Object> controller = new SuperController<>("127.0.0.1:3306/x", "u", "p");

    /**
     * An Integer id with a setter lets the stored-list calls renumber it; the text has no getter
     * and is read directly by texts.
     */
    public static class Note implements Serializable {
        private Integer id;
        private final String text;

        Note(String text) {
            this.text = text;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }
    }

    @AfterEach
    void removeDataFile() throws IOException {
        Files.deleteIfExists(DATA_FILE);
    }

    /**
     * Writes each note as "id:text", e.g. "2:b", so order and numbering show in one string.
     */
    private static List<String> texts(List<Note> notes) {
        return notes.stream().map(note -> note.id + ":" + note.text).toList();
    }

    @Test
    void dataFileKeepsRenumberedBeans() {
        // Adding a, b and c numbers them 1 to 3, and each call returns the whole list.
        SuperServiceImpl<Note> service = new SuperServiceImpl<>();
        service.addData(new Note("a"));
        service.addData(new Note("b"));
        assertEquals(List.of("1:a", "2:b", "3:c"), texts(service.addData(new Note("c"))));
        Note changed = new Note("B");
        changed.setId(2);
        // The update finds its row by id 2 and replaces b in place.
        assertEquals(List.of("1:a", "2:B", "3:c"), texts(service.updateData(changed)));
        // Removing id 2 drops B, and c moves up to id 2.
        assertEquals(List.of("1:a", "2:c"), texts(service.removeData(changed)));

        // A new controller reads the list left by the service through the shared file.
        SuperController<Note> notes = new SuperController<>("127.0.0.1:3306/x", "u", "p");
        assertEquals(List.of("1:a", "2:c", "3:d"), texts(notes.addData(new Note("d"))));
        Note first = new Note("x");
        first.setId(1);
        // Removing id 1 matches by id only, whatever the text, and renumbers c to 1 and d to 2.
        assertEquals(List.of("1:c", "2:d"), texts(notes.removeData(first)));
        assertEquals(List.of("1:c", "2:d"), texts(service.getAllData()));
    }

    @Test
    void unreadableDataFileIsNotOverwritten() throws IOException {
        // Text that is not a stored list must make both classes throw rather than start a new
        // list.
        Files.writeString(DATA_FILE, "not a list");
        assertThrows(RuntimeException.class, () -> new SuperServiceImpl<Note>().addData(new Note("a")));
        assertThrows(RuntimeException.class, () -> controller.addData(new Note("a")));
        // The unreadable content is still there afterwards.
        assertEquals("not a list", Files.readString(DATA_FILE));
    }

    @Test
    void httpCallsSendParamsAndHeaders() throws IOException {
        // Port 0 lets the system pick a free port; the handler echoes method, Content-Type, the
        // X-Demo header and the body, joined by "|".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + exchange.getRequestHeaders().getFirst("X-Demo") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // Insertion order fixes the order of the body's parts, so the expected strings are
            // exact.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("name", "a b&c");
            params.put("n", 3);
            Map<String, String> headers = Map.of("X-Demo", "yes");
            assertEquals("POST|application/json|yes|{\"name\":\"a b&c\",\"n\":3}", controller.getPostData(url, params, headers, true));
            // The form body encodes the space as + and the & as %26, so the value stays one
            // parameter.
            assertEquals("POST|application/x-www-form-urlencoded|yes|name=a+b%26c&n=3",
                    new SuperServiceImpl<>().getPostData(url, params, headers, false));
            // A GET has no Content-Type, so getFirst gives null and the concatenation prints
            // "null"; the body is empty.
            assertEquals("GET|null|yes|", controller.getGetData(url, headers));
        } finally {
            // Stopped in finally, so the server goes away even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * An empty class whose lists the result builder is expected to page, while lists of other
     * element types come back whole.
     */
    public static class YunProduct {
    }

    @Test
    void resultBuildersPageYunProducts() {
        List<Object> products = new ArrayList<>();
        // Twenty items: page 1 holds items 0 to 14 and page 2 holds items 15 to 19.
        IntStream.range(0, 20).forEach(i -> products.add(new YunProduct()));
        Map<String, Object> first = controller.buildSuccessfulResult(products, 1);
        assertEquals(products.subList(0, 15), first.get("data"));
        assertEquals(20, first.get("totalSize"));
        assertEquals(products.subList(15, 20), controller.buildSuccessfulResult(products, 2).get("data"));
        // Page 3 starts at index 30, past the 20 items, the case Pager marks with fromIndex -1,
        // and gives an empty list.
        assertEquals(List.of(), controller.buildSuccessfulResult(products, 3).get("data"));
        assertEquals(products, controller.buildSuccessfulFullResult(products).get("data"));

        List<Object> others = List.of("x", "y");
        // Strings are not paged: page 2 still returns both items, with code 200.
        Map<String, Object> plain = controller.buildSuccessfulResult(others, 2);
        assertEquals(200, plain.get("code"));
        assertEquals(others, plain.get("data"));
        assertEquals(500, controller.buildFailureResult(null, "broken").get("code"));
    }

    @Test
    void isAdminAndFiles() {
        // A user with frRoleId 99 counts as admin and one with role 1 does not.
        assertTrue(controller.isAdmin(new DemoUser(1L, "root", 99L)));
        assertFalse(controller.isAdmin(new DemoUser(2L, "user", 1L)));
        assertTrue(new SuperServiceImpl<>().isAdmin(new DemoUser(1L, "root", 99L)));
        // An object without a role is not admin, and the check does not throw.
        assertFalse(new SuperServiceImpl<>().isAdmin("no role"));

        File named = new File();
        named.setName("a.png");
        named.setUrl("/files/a.png");
        File uploaded = new File();
        uploaded.setResponse(new File.Response());
        uploaded.getResponse().setData("/files/b.png");
        // The entry with a url contributes its name and the other its response data, joined by a
        // comma with no space.
        assertEquals("a.png,/files/b.png", controller.getFiles(List.of(named, uploaded)));
        assertEquals("a.png", new SuperServiceImpl<>().getFiles(List.of(named)));
    }

    /**
     * The annotation sits on the class, and the test passes it to the invoker together with the
     * method.
     */
    @Access(name = "reports")
    public static class Guarded {
        String opened;

        public void open(String name) {
            opened = name;
        }
    }

    @Test
    void accessInvokerPassesTheAccessName() throws Exception {
        Guarded target = new Guarded();
        // invoke must call open with the annotation's name, so opened becomes "reports".
        new AccessInvoker(target).invoke(Guarded.class.getMethod("open", String.class), Guarded.class.getAnnotation(Access.class));
        assertEquals("reports", target.opened);
    }

    @Test
    void wrappersCaptureAndReplay() throws IOException {
        MockHttpServletResponse response = new MockHttpServletResponse();
        CapturingResponseWrapper wrapper = new CapturingResponseWrapper(response);
        // Both the array write and the single-byte write reach the response and the captured copy
        // alike.
        wrapper.getOutputStream().write("hello".getBytes());
        wrapper.getOutputStream().write('!');
        assertEquals("hello!", response.getContentAsString());
        assertEquals("hello!", wrapper.getCapturedStream().getBuffer().toString());
        wrapper.getWriter().print(" bye");
        // Writer output shows in both only after the flush.
        wrapper.flushBuffer();
        assertEquals("hello! bye", response.getContentAsString());
        assertEquals("hello! bye", wrapper.getCapturedStream().getBuffer().toString());

        CachedBodyServletInputStream in = new CachedBodyServletInputStream("body".getBytes());
        // The stream reports finished only once every cached byte has been read.
        assertFalse(in.isFinished());
        assertEquals("body", new String(in.readAllBytes()));
        assertTrue(in.isFinished());
    }
}
