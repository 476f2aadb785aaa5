/*
 * Boots the Spring application and defines the primary RedisTemplate with string serializers for
 * keys and hash keys. Once the context reports ready, it creates CacheManager so that
 * CacheManager's static Redis handle is taken from the template bean defined here.
 */
package com.torrara.api;

import com.torrara.api.component.CacheManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@SpringBootApplication
public class App {

  public static void main(String[] args) {
    // Starts the context; the ready event it later publishes triggers createCacheManager.
    SpringApplication.run(App.class, args);
  }

  // CacheManager takes its RedisTemplate from the context, so it is made once the context is up
  @EventListener(ApplicationReadyEvent.class)
  public void createCacheManager() {
    // The instance is discarded; the constructor's only effect is setting CacheManager's static
    // template.
    new CacheManager();
  }

  // The one RedisTemplate<String, Object> that SpringBeanUtil.getBean(RedisTemplate.class) finds
  @Bean
  @Primary
  public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
    RedisTemplate<String, Object> template = new RedisTemplate<>();
    template.setConnectionFactory(connectionFactory);
    // Keys and hash keys are plain strings, so tokens and ids appear as readable Redis keys and
    // fields; values keep the template's default JDK serializer, so stored objects must be
    // Serializable.
    template.setKeySerializer(RedisSerializer.string());
    template.setHashKeySerializer(RedisSerializer.string());
    return template;
  }
}
