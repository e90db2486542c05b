/*
 * Stand-in for the host framework's bean registry: beans are registered by name (optionally per
 * dataspace) and looked up by name. Beans of the host's bean configuration (DEFINED) are created
 * on first lookup and run each call in their transaction attribute on the JTA transaction manager.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataAccess;

import javax.transaction.TransactionManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    /** Bean name to implementation class and transaction attribute (REQUIRED begins one if none is active). */
    private static final Map<String, String[]> DEFINED = Map.of(
            "ConsumerProcessorBean-RT", new String[]{"com.zoho.commons.queue.consumer.ConsumerProcessorBeanImpl", "REQUIRED"},
            "ConsumerProcessorBean-ST", new String[]{"com.zoho.commons.queue.consumer.ConsumerProcessorBeanImpl", "SUPPORTS"});

    public static void register(String beanName, Object bean) {
        BEANS.put(beanName, bean);
    }

    public static void register(String beanName, String dataspace, Object bean) {
        BEANS.put(beanName + "/" + dataspace, bean);
    }

    public static Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean == null && DEFINED.containsKey(beanName)) {
            bean = BEANS.computeIfAbsent(beanName, BeanUtil::create);
        }
        if (bean == null) {
            throw new Exception("No bean registered with name " + beanName);
        }
        return bean;
    }

    /**
     * A bean registered for the dataspace wins; otherwise the bean registered under the name alone.
     */
    public static Object lookup(String beanName, String dataspace) throws Exception {
        Object bean = dataspace != null ? BEANS.get(beanName + "/" + dataspace) : null;
        return bean != null ? bean : lookup(beanName);
    }

    private static Object create(String beanName) {
        String[] definition = DEFINED.get(beanName);
        Object target;
        try {
            target = Class.forName(definition[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create bean " + beanName, e);
        }
        boolean required = "REQUIRED".equals(definition[1]);
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), target.getClass().getInterfaces(), (proxy, method, args) -> {
            TransactionManager tm = DataAccess.getTransactionManager();
            boolean begun = required && tm.getTransaction() == null;
            if (begun) {
                tm.begin();
            }
            try {
                Object result = method.invoke(target, args);
                if (begun) {
                    tm.commit();
                }
                return result;
            } catch (InvocationTargetException e) {
                if (begun) {
                    tm.rollback();
                }
                throw e.getCause();
            }
        });
    }
}
