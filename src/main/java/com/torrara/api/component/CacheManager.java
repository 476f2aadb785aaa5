/*
 * Token store backed by Redis, plus an in-memory id map. Each token is kept twice: a string key
 * mapping the token to the value, and a hash named by the value's id whose field is the token,
 * which lets keep find and delete the previous token of that id. The template is static and set
 * only by the constructor, so Redis-using methods need an instance to have been created first.
 */
package com.torrara.api.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.redis.core.RedisTemplate;

public class CacheManager {


    private static Map<String, Object> valueStore = new HashMap<>();
    private static Map<Integer, Object> idCache = Collections.synchronizedMap(new HashMap<>());
    private static RedisTemplate<String, Object> redisTemplate;

    public CacheManager() {
        redisTemplate = SpringBeanUtil.getBean(RedisTemplate.class);
    }

    public static String createToken(Object value) {
        return keep(value, null);
    }

    // One token per id: the previous token of the same id is dropped before the new one is stored
    private static String keep(Object value, String token) {
        // The token is generated before the null check, so a null value returns null and the
        // generated token is never stored.
        String actualToken = token == null ? generateToken() : token;

        if (value == null)
            return null;

        // The value is round-tripped through JSON to read its id; for example, a value serialising
        // to {"id":5} is stored under hash 5, with the token as its field.
        JSONObject obj = JSONObject.parseObject(JSON.toJSONString(value));
        String id = obj.getString("id");


        Set<Object> ids = redisTemplate.opsForHash().keys(id);

        if (!ids.isEmpty()) {
            String oldToken = ids.stream().toList().getFirst().toString();
            redisTemplate.delete(oldToken);
        }

        redisTemplate.delete(id);

        redisTemplate.opsForHash().put(id, actualToken, value);
        redisTemplate.opsForValue().set(actualToken, value);

        return actualToken;
    }

    public static Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public static boolean verifyToken(String token) {
        return token != null && redisTemplate.hasKey(token);
    }


    public static String syncToken(Object value, String token) {
        return keep(value, token);
    }

    private static String generateToken() {
        return UUID.randomUUID().toString();
    }

    public static void put(Integer key, Object value) {
        idCache.put(key, value);
    }

    public static Object get(Integer key) {
        return idCache.get(key);
    }
}
