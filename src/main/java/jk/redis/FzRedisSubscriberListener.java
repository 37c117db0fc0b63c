/*
 * Receives pattern messages and acts only on the channel fzkz: plus this site's lower-case code:
 * the message is logged but not parsed, and updateFzsd reloads the settings.
 */
package jk.redis;

import jk.JkSlaver;
import redis.clients.jedis.JedisPubSub;

/**
 * 订阅 fzkz:* ，本分站(fzkz:分站代码)的通知立即更新设定
 */
public class FzRedisSubscriberListener<T> extends JedisPubSub {

    @Override
    public void onPMessage(String pattern, String channel, String message) {
        if (("fzkz:" + JkSlaver.getFzdm()).equals(channel)) {
            Updator.redisLog.info("收到{}:{}", channel, message);
            Updator.updateFzsd();
        }
    }
}
