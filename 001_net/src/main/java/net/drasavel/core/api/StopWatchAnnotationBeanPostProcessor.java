/*
 * Logs how long StopWatch-annotated methods on Spring beans take. Before initialization it records
 * each bean whose public methods carry the annotation. After initialization it wraps each recorded
 * bean in a JDK proxy over the bean's interfaces. On each call the proxy looks up the annotation
 * on the bean definition's class, times annotated calls and logs those at or above timeThreshold.
 */
package net.drasavel.core.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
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
public class StopWatchAnnotationBeanPostProcessor implements BeanPostProcessor {

    private static final Logger log = Logger.getLogger(StopWatchAnnotationBeanPostProcessor.class.getName());
    /**
     * Maps bean names to classes; the before phase fills it and the after phase reads it. A bean
     * whose name is absent is returned unwrapped.
     */
    final Map<String, Class<?>> mapBeansWithStopWatchBeanAnnotationMethods = new HashMap<>();

    @Autowired
    private ConfigurableListableBeanFactory factory;

    @Override
    public Object postProcessBeforeInitialization(Object bean, @NotNull String beanName) throws BeansException {

        // getMethods includes inherited public methods, so an annotation on a superclass's public
        // method also registers the bean.
        Method[] methods = bean.getClass().getMethods();

        if (Arrays.stream(methods).anyMatch(method -> method.isAnnotationPresent(StopWatch.class))) {
            mapBeansWithStopWatchBeanAnnotationMethods.put(beanName, bean.getClass());
        }

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName) throws BeansException {
        Class<?> aClass = mapBeansWithStopWatchBeanAnnotationMethods.get(beanName);

        if (aClass != null) {
            // The proxy implements only the bean's interfaces. It is not an instance of the bean
            // class and can be injected only by interface type.
            return Proxy.newProxyInstance(bean.getClass().getClassLoader(), bean.getClass().getInterfaces(), (proxy, method, args) -> {
                BeanDefinition beanDefinition = factory.getBeanDefinition(beanName);
                String beanClassName = beanDefinition.getBeanClassName();
                // The invoked method belongs to the interface and lacks the annotation. The method
                // with the same name and parameter types is therefore resolved on the bean
                // definition's class, on every call.
                Method originalMethod = Class.forName(beanClassName).getMethod(method.getName(), method.getParameterTypes());
                StopWatch annotation = originalMethod.getAnnotation(StopWatch.class);

                if (annotation != null) {
                    long before = System.currentTimeMillis();
                    Object returnValue = invokeUnwrapped(method, bean, args);
                    long timeExecution = System.currentTimeMillis() - before;
                    // Example: with timeThreshold 50, a 73 ms call is logged and a 20 ms call is
                    // not. The default of -1 logs every call, because elapsed time is normally
                    // zero or more.
                    if (timeExecution >= annotation.timeThreshold()) {
                        log.info("Метод " + method.getName() + " выполнялся " + timeExecution + " миллисекунд.");
                    }

                    return returnValue;
                }

                return invokeUnwrapped(method, bean, args);
            });
        }

        return bean;
    }

    /**
     * Reflection wraps exceptions from the target in InvocationTargetException. Rethrowing the
     * target exception gives callers the original type, as a direct call would.
     */
    private static Object invokeUnwrapped(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
