/*
 * Spring service that, once the bean is constructed, registers a metrics MBean for the
 * AsyncScheduler executor on the platform MBean server under the net.drasavel.jmx domain.
 */
package net.drasavel.core.service.jmx;

import java.lang.management.ManagementFactory;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.drasavel.core.api.AsyncScheduler;

import org.springframework.stereotype.Service;

@Service
public class JmxService {

    private static final Logger log = Logger.getLogger(JmxService.class.getName());

    @PostConstruct
    public void init(){
        registerMBean(new ScheduledExecutorServiceMetrics(AsyncScheduler.getScheduler()), "net.drasavel.jmx:type=AsyncScheduler");
    }

    /**
     * Any failure is logged and swallowed, so startup continues: a malformed name, a name already
     * in use, or an object without a matching MBean interface.
     */
    public void registerMBean(Object object, String name){
        try {
            log.info("Регистрируем MBean "+name+" "+object);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.registerMBean(object, new ObjectName(name));
        } catch (Exception e) {
            log.info("Ошибка регистрации jmx бина "+name);
            e.printStackTrace();
        }
    }
}
