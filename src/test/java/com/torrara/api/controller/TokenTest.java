/*
 * Exercises the token cache, the Redis JSON store and the request guards in an application running
 * on a random port. The first test checks three things: each user keeps one live token, a token
 * chosen by the caller can be registered, and the cache also holds plain keys under parallel
 * writes. The second test builds a RedisManager by hand and reads a stored JSON object back both
 * as text and as an object. The third test sends requests through the token filter and the
 * controller aspect, and counts how many of them reach the demo controller.
 */
package com.torrara.api.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.torrara.api.DemoUser;
import com.torrara.api.component.CacheManager;
import com.torrara.api.component.RedisManager;
import com.torrara.api.service.impl.SuperServiceImpl;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * A real server on a random port is needed because the third test goes through the servlet filter,
 * which plain method calls would not pass.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TokenTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RedisConnectionFactory connectionFactory;

    @Test
    void tokensAreKeptOnePerUser() {
        String first = CacheManager.createToken(new DemoUser(7L, "dora", 1L));
        assertTrue(CacheManager.verifyToken(first));
        assertEquals("dora", ((DemoUser) CacheManager.get(first)).getName());
        // The same token resolves to the same user through the cache, the service and a controller
        // built with its own connection settings.
        assertEquals("dora", ((DemoUser) new SuperServiceImpl<>().getMember(first)).getName());
        assertEquals("dora", ((DemoUser) new SuperController<>("127.0.0.1:3306/x", "u", "p").getMember(first)).getName());

        String second = CacheManager.createToken(new DemoUser(7L, "dora", 1L));
        assertTrue(CacheManager.verifyToken(second));
        // Issuing a new token for the same user id invalidates the earlier one, so only the latest
        // token of that user stays valid.
        assertFalse(CacheManager.verifyToken(first));

        // syncToken stores the user under the token the caller supplies and returns that token
        // unchanged.
        assertEquals("given-token", CacheManager.syncToken(new DemoUser(8L, "emil", 1L), "given-token"));
        assertEquals("emil", ((DemoUser) CacheManager.get("given-token")).getName());
        assertFalse(CacheManager.verifyToken("no-such-token"));
        assertFalse(CacheManager.verifyToken(null));

        // The cache takes arbitrary keys such as integers, not only token strings.
        CacheManager.put(5, "five");
        assertEquals("five", CacheManager.get(5));
        // GETs from many request threads at once
        IntStream.range(1000, 41000).parallel().forEach(id -> CacheManager.put(id, "t"));
        // All 40000 keys, from 1000 to 40999, must be readable afterwards, so no entry may be lost
        // under concurrent puts.
        assertEquals(40000, IntStream.range(1000, 41000).filter(id -> CacheManager.get(id) != null).count());
    }

    @Test
    void redisManagerKeepsJson() {
        RedisManager redis = new RedisManager();
        redis.setConnectionFactory(connectionFactory);
        // The manager is built outside the container, so the connection factory has to be set and
        // afterPropertiesSet called before the first operation.
        redis.afterPropertiesSet();
        JSONObject value = new JSONObject();
        value.put("name", "fay");
        redis.set("redis-manager-key", value);
        // The value is stored as its JSON text, while get parses it back into a JSONObject and
        // gives null for an absent key.
        assertEquals("{\"name\":\"fay\"}", redis.opsForValue().get("redis-manager-key"));
        assertEquals("fay", ((JSONObject) redis.get("redis-manager-key")).getString("name"));
        assertNull(redis.get("redis-manager-missing"));
    }

    private ResponseEntity<String> call(HttpMethod method, String uri, String token) {
        HttpHeaders headers = new HttpHeaders();
        // A null token sends no header at all, which is a different case from sending an unknown
        // token.
        if (token != null)
            headers.set("token", token);
        return rest.exchange(uri, method, new HttpEntity<>(headers), String.class);
    }

    @Test
    void filterAndAspectGuardTheControllers() {
        String token = CacheManager.createToken(new DemoUser(9L, "gus", 1L));
        // Controller call count taken before the requests; refused requests must leave it
        // unchanged.
        int before = DemoController.CALLS.get();

        // TokenFilter: a POST without a known token does not reach the chain and is refused
        ResponseEntity<String> refused = call(HttpMethod.POST, "/demo/echo", null);
        // A refused POST gets status 401 and no body.
        assertEquals(401, refused.getStatusCode().value());
        assertNull(refused.getBody());
        assertEquals(401, call(HttpMethod.POST, "/demo/echo", "bad-token").getStatusCode().value());
        assertEquals(401, call(HttpMethod.POST, "/demo/loginless", null).getStatusCode().value());
        // The same path by GET passes the filter and is refused later with 500.
        assertEquals(500, call(HttpMethod.GET, "/demo/loginless", null).getStatusCode().value());
        assertEquals(before, DemoController.CALLS.get());

        // FrComponent: the filter lets a GET through, the aspect refuses it without a token
        ResponseEntity<String> get = call(HttpMethod.GET, "/demo/echo", null);
        assertEquals(500, get.getStatusCode().value());
        assertTrue(get.getBody().contains("Authorization Token Validation Failed"));
        assertEquals(before, DemoController.CALLS.get());

        // The login path is reached without any token.
        assertEquals("reached", call(HttpMethod.POST, "/demo/login", null).getBody());
        assertEquals("reached", call(HttpMethod.POST, "/demo/echo", token).getBody());
        assertEquals("reached", call(HttpMethod.GET, "/demo/echo?id=31", token).getBody());
        // The echo call stored the request's token under its id parameter, 31.
        assertEquals(token, CacheManager.get(31));
        // Exactly the three accepted calls reached the controller.
        assertEquals(before + 3, DemoController.CALLS.get());
    }
}
