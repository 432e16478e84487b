/*
 * Stand-in for a MongoDB server: starts mongo-java-server (an in-memory server that speaks
 * MongoDB's protocol) on cache.mongo.host and cache.mongo.port of config/config.properties.
 */
package mongo;

import com.jalrevo.mlf.constant.MongodbKey;
import com.jalrevo.mlf.util.ConfigUtil;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoLauncher {

	public static void main(String[] args) throws InterruptedException {
		ConfigUtil.init();
		String host = ConfigUtil.getString(MongodbKey.DB_MONGO_HOST.getKey(), "127.0.0.1");
		int port = ConfigUtil.getInt(MongodbKey.DB_MONGO_PORT.getKey(), 27017);
		new MongoServer(new MemoryBackend()).bind(host, port);
		System.out.println("mongo-java-server listening on " + host + ":" + port);
		Thread.currentThread().join();
	}
}
