/*
 * Registers the proxy's monitoring beans with the platform MBean server once Spring has finished
 * injecting this service. Each bean gets a fixed ObjectName in the net.drasavel.jmx domain. The
 * connection counter is also subscribed to proxy events so that its counts grow. A registration
 * failure is logged for that bean alone, so the remaining beans still get registered.
 */
package net.drasavel.bungee.service.jmx;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.service.jmx.ScheduledExecutorServiceMetrics;
import net.drasavel.core.util.MyObject;
import net.md_5.bungee.BungeeCord;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BungeeJmxService implements InitializingBean {
	private static final Logger log = Logger.getLogger(BungeeJmxService.class.getName());

	@Autowired
	private BukkitServerService serverService;
	@Override
	public void afterPropertiesSet() throws Exception {
		registerMBean(new Online(), "net.drasavel.jmx:type=Online");
		// This runs after injection, so serverService is already set when GlobalOnline receives
		// it.
		registerMBean(new GlobalOnline(serverService), "net.drasavel.jmx:type=GlobalOnline");
		registerMBean(new RuPlayers(), "net.drasavel.jmx:type=RuPlayers");
		registerMBean(new EnPlayers(), "net.drasavel.jmx:type=EnPlayers");
		registerMBean(new AvgPing(), "net.drasavel.jmx:type=AvgPing");
		Connections connections = new Connections();
		// Connections only counts while it is a registered listener; without this step its
		// attributes stay at zero.
		BungeeUtils.registerListener(connections);
		registerMBean(connections, "net.drasavel.jmx:type=Connections");
		MyObject bungeeCord = MyObject.wrap(BungeeCord.getInstance());
		// Reads BungeeCord's event loop group fields by name through MyObject. A failure here
		// happens outside registerMBean's try block, so it is thrown from afterPropertiesSet.
		registerMBean(new ScheduledExecutorServiceMetrics((ScheduledExecutorService) bungeeCord.getField("bossEventLoopGroup").getObject()), "net.drasavel.jmx:type=BossEventLoopGroup");
		registerMBean(new ScheduledExecutorServiceMetrics((ScheduledExecutorService) bungeeCord.getField("workerEventLoopGroup").getObject()), "net.drasavel.jmx:type=WorkerEventLoopGroup");
		registerMBean(new ScheduledExecutorServiceMetrics((ScheduledExecutorService) bungeeCord.getField("queryEventLoopGroup").getObject()), "net.drasavel.jmx:type=QueryEventLoopGroup");
	}

	public void registerMBean(Object object, String name) {
		// Any exception, such as a duplicate ObjectName, is logged and printed instead of
		// rethrown.
		try {
			log.info("Регистрируем MBean " + name + " " + object);
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			mbs.registerMBean(object, new ObjectName(name));
		} catch (Exception e) {
			log.info("Ошибка регистрации jmx бина " + name);
			e.printStackTrace();
		}
	}
}
