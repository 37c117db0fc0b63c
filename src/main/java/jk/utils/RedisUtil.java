/*
 * Creates Jedis pools from a redis URL and runs pattern subscriptions on their own threads, so
 * that the blocking subscribe call does not hold the caller.
 */
package jk.utils;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

public class RedisUtil {
	private static final Logger log = LoggerFactory.getLogger("redis");

	/**
	 * @param url redis://PASSWORD@host:port/db
	 */
	public static JedisPool CreateJedisPool(String url, int timeoutMillis, int maxTotal, int maxIdle) {
		URI uri = URI.create(url);
		// The user-info part may be user:password or just the password; when it holds a colon,
		// only the text after the first colon is kept.
		String pwd = uri.getUserInfo();
		if (StringUtils.contains(pwd, ":")) {
			pwd = StringUtils.substringAfter(pwd, ":");
		}
		JedisPoolConfig cfg = new JedisPoolConfig();
		cfg.setMaxTotal(maxTotal);
		cfg.setMaxIdle(maxIdle);
		return new JedisPool(cfg, uri.getHost(), uri.getPort(), timeoutMillis, StringUtils.trimToNull(pwd),
				NumberUtils.toInt(StringUtils.substringAfter(uri.getPath(), "/"), 0));
	}

	/**
	 * 在独立线程中按模式订阅
	 */
	public static void startSubscriber(final JedisPool pool, final JedisPubSub listener, final String... patterns) {
		new Thread(new Runnable() {
			public void run() {
				Jedis j = null;
				try {
					j = pool.getResource();
					// This blocks until the listener unsubscribes or the connection fails. A
					// failure is only logged, with no retry, so the subscription then stays
					// stopped.
					j.psubscribe(listener, patterns);
				} catch (Exception e) {
					log.error("订阅redis异常", e);
				} finally {
					// Runs on both normal end and failure, so the connection is always given back.
					IOUtils.closeQuietly(j);
				}
			}
		}, "redis-sub").start();
	}
}
