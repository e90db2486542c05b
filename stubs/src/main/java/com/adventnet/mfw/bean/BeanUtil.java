/*
 * Stand-in for the host framework's bean registry: beans are registered by name (optionally per
 * dataspace) and looked up by name. The host's bean configuration is the table below: a configured
 * name gives one instance of its class behind a proxy that runs every call in the transaction the
 * name's attribute asks for (REQUIRED, REQUIRES_NEW, SUPPORTS, NOT_SUPPORTED), over the thread-bound
 * JTA TransactionManager of DataAccess: commit on return, roll back on exception.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.SlaveDataSource;
import com.adventnet.persistence.internal.PersistenceBeanImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class BeanUtil {

    public enum TransactionAttribute { REQUIRED, REQUIRES_NEW, SUPPORTS, NOT_SUPPORTED }

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    /** Bean name -> implementation class and transaction attribute, as the host's bean configuration gives them. */
    private static final Map<String, Object[]> CONFIGURED = Map.of(
            "MangoBean-RT", new Object[]{"com.zoho.commons.bean.MangoBeanImpl", TransactionAttribute.REQUIRED},
            "MangoBean-NewT", new Object[]{"com.zoho.commons.bean.MangoBeanImpl", TransactionAttribute.REQUIRES_NEW},
            "MangoBean-ST", new Object[]{"com.zoho.commons.bean.MangoBeanImpl", TransactionAttribute.SUPPORTS},
            "MangoBean-NoT", new Object[]{"com.zoho.commons.bean.MangoBeanImpl", TransactionAttribute.NOT_SUPPORTED},
            "MomentaryTokenHandlerBean-NewTransaction", new Object[]{"com.zoho.commons.token.MomentaryTokenHandlerBeanImpl", TransactionAttribute.REQUIRES_NEW},
            "ConsumerProcessorBean-RT", new Object[]{"com.zoho.commons.queue.consumer.ConsumerProcessorBeanImpl", TransactionAttribute.REQUIRED},
            "ConsumerProcessorBean-ST", new Object[]{"com.zoho.commons.queue.consumer.ConsumerProcessorBeanImpl", TransactionAttribute.SUPPORTS},
            "StratusHandlerBean", new Object[]{"com.zoho.commons.file.stratus.StratusHandlerBeanImpl", TransactionAttribute.REQUIRED});

    public static void register(String beanName, Object bean) {
        BEANS.put(beanName, bean);
    }

    public static void register(String beanName, String dataspace, Object bean) {
        BEANS.put(beanName + "/" + dataspace, bean);
    }

    public static Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean == null) {
            bean = create(beanName);
            Object raced = BEANS.putIfAbsent(beanName, bean);
            bean = raced != null ? raced : bean;
        }
        return bean;
    }

    /**
     * A bean registered for the dataspace wins; otherwise the bean under the name alone (all
     * dataspaces share the one database here).
     */
    public static Object lookup(String beanName, String dataspace) throws Exception {
        Object bean = dataspace != null ? BEANS.get(beanName + "/" + dataspace) : null;
        return bean != null ? bean : lookup(beanName);
    }

    private static Object create(String beanName) throws Exception {
        if ("SlaveDataSource".equals(beanName)) {
            return new SlaveDataSource();
        }
        if ("ZCLPersistence-NoTransaction".equals(beanName)) {
            return new PersistenceBeanImpl();
        }
        Object[] config = CONFIGURED.get(beanName);
        if (config == null) {
            throw new Exception("No bean registered with name " + beanName);
        }
        Class<?> beanClass = Class.forName((String) config[0]);
        Object target = beanClass.getDeclaredConstructor().newInstance();
        try {
            beanClass.getMethod("initialize", DataObject.class).invoke(target, (Object) null);
        } catch (NoSuchMethodException noHook) {
            // beans without the initialize hook need none
        }
        TransactionAttribute attribute = (TransactionAttribute) config[1];
        return Proxy.newProxyInstance(beanClass.getClassLoader(), beanClass.getInterfaces(),
                (proxy, method, args) -> invokeIn(attribute, target, method, args));
    }

    private static Object invokeIn(TransactionAttribute attribute, Object target, Method method, Object[] args) throws Throwable {
        TransactionManager tm = DataAccess.getTransactionManager();
        boolean active = tm.getTransaction() != null;
        switch (attribute) {
            case REQUIRED:
                return active ? joined(tm, target, method, args) : inNew(tm, target, method, args);
            case REQUIRES_NEW: {
                Transaction suspended = tm.suspend();
                try {
                    return inNew(tm, target, method, args);
                } finally {
                    if (suspended != null) {
                        tm.resume(suspended);
                    }
                }
            }
            case NOT_SUPPORTED: {
                Transaction suspended = tm.suspend();
                try {
                    return call(target, method, args);
                } finally {
                    if (suspended != null) {
                        tm.resume(suspended);
                    }
                }
            }
            default:
                return call(target, method, args);
        }
    }

    private static Object inNew(TransactionManager tm, Object target, Method method, Object[] args) throws Throwable {
        tm.begin();
        Object result;
        try {
            result = call(target, method, args);
        } catch (Throwable t) {
            tm.rollback();
            throw t;
        }
        tm.commit();
        return result;
    }

    /** In the caller's transaction: a failure marks it for rollback. */
    private static Object joined(TransactionManager tm, Object target, Method method, Object[] args) throws Throwable {
        try {
            return call(target, method, args);
        } catch (Throwable t) {
            tm.setRollbackOnly();
            throw t;
        }
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
