/*
 * Stand-in for the host framework's bean registry: beans are registered by name (optionally per
 * dataspace) and looked up by name.
 */
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    public static void register(String beanName, Object bean) {
        BEANS.put(beanName, bean);
    }

    public static void register(String beanName, String dataspace, Object bean) {
        BEANS.put(beanName + "/" + dataspace, bean);
    }

    public static Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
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
}
