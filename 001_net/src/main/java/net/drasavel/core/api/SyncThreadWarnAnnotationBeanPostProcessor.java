/*
 * Warns when SyncThreadWarn methods run on the server's main or netty thread. Before
 * initialization it records beans whose own class declares an annotated method. After
 * initialization it replaces each recorded bean with a JDK proxy over its interfaces. On each call
 * the proxy checks the annotation on the bean definition's class, logs a warning and a stack trace
 * when the thread name matches, then delegates the call.
 */
package net.drasavel.core.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class SyncThreadWarnAnnotationBeanPostProcessor implements BeanPostProcessor {

    private static final Logger log = Logger.getLogger(SyncThreadWarnAnnotationBeanPostProcessor.class.getName());
    /**
     * Maps bean names to classes; the before phase fills it and the after phase reads it. A bean
     * whose name is absent is returned unwrapped.
     */
    final Map<String, Class<?>> mapBeansWithSyncThreadWarnAnnotation = new HashMap<>();

    @Autowired
    private ConfigurableListableBeanFactory factory;

    @Override
    public Object postProcessBeforeInitialization(Object bean, @NotNull String beanName) throws BeansException {

        // getDeclaredMethods covers only the bean's own class, private methods included, so an
        // annotation on an inherited method does not register the bean.
        List<Method> methods = Arrays.asList(bean.getClass().getDeclaredMethods());

        if (methods.stream().anyMatch(method -> method.isAnnotationPresent(SyncThreadWarn.class))) {
            mapBeansWithSyncThreadWarnAnnotation.put(beanName, bean.getClass());
        }

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName) throws BeansException {
        Class<?> aClass = mapBeansWithSyncThreadWarnAnnotation.get(beanName);

        if (aClass != null) {
            return Proxy.newProxyInstance(bean.getClass().getClassLoader(), bean.getClass().getInterfaces(), (proxy, method, args) -> {
                BeanDefinition beanDefinition = factory.getBeanDefinition(beanName);
                String beanClassName = beanDefinition.getBeanClassName();
                // The annotation is read from the same-signature method on the bean definition's
                // class, because the invoked interface method does not carry it.
                Method originalMethod = Class.forName(beanClassName).getMethod(method.getName(), method.getParameterTypes());

                // метод помеченный аннотацией SyncThreadWarn
                if (originalMethod.isAnnotationPresent(SyncThreadWarn.class)) {
                    // определяем не в главном ли потоке он сейчас находится и log warning
                    if (Thread.currentThread().getName().equals("netty") || Thread.currentThread().getName().equals("Server thread")) {
                        // Thread names are compared exactly, so a thread named "netty-1" does not
                        // trigger the warning. The call proceeds either way.
                        log.warning("Этот метод нельзя использовать в главном потоке сервера или netty потоках:" + method.getName());
                        // Logger.throwing records at FINER level, so this stack trace appears only
                        // if the logger's level permits it.
                        log.throwing(bean.getClass().getName(), method.getName(), new Exception());
                    }
                }

                try {
                    return method.invoke(bean, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so callers receive the exception that the
                    // bean method threw.
                    throw e.getCause();
                }
            });
        }

        return bean;
    }
}
