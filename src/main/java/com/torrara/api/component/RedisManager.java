/*
 * Stores objects in Redis as fastjson strings under a token key and parses them back. get returns
 * null for a missing key; otherwise it returns fastjson's generic parse result, not the original
 * class.
 */
package com.torrara.api.component;

import com.alibaba.fastjson.JSON;

import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisManager extends StringRedisTemplate {

    public void set(String token, Object object){
        super.opsForValue().set(token, JSON.toJSONString(object));
    }
    public Object get(String token){
        String json = super.opsForValue().get(token);
        return json == null ? json : JSON.parse(json);
    }
}
