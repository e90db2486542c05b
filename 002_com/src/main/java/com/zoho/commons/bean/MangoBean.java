/*
 * Obtains, per dataspace, a bean whose bite overloads take a lambda plus its arguments and whose
 * sourBite takes a Callable; the TransactionType chooses which named bean is looked up.
 */
package com.zoho.commons.bean;

import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.exception.ZCLException;

import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public interface MangoBean
{
    static MangoBean newBiter(String dataspaceName)
    {
        return newBiter(dataspaceName, TransactionType._SUPPORTS);
    }

    static MangoBean newBiter(String dataspaceName, TransactionType transactionType)
    {
        try
        {
            // Each of the four handled types has its own lookup name; any other constant reaches
            // the default branch.
            return switch (transactionType)
            {
                case _REQUIRES -> (MangoBean) BeanUtil.lookup("MangoBean-RT", dataspaceName);
                case _REQUIRES_NEW -> (MangoBean) BeanUtil.lookup("MangoBean-NewT", dataspaceName);
                case _SUPPORTS -> (MangoBean) BeanUtil.lookup("MangoBean-ST", dataspaceName);
                case _NO_SUPPORT -> (MangoBean) BeanUtil.lookup("MangoBean-NoT", dataspaceName);
                //noinspection UnnecessaryDefault
                default -> throw new RuntimeException("Invalid Transaction Type: " + transactionType);
            };
        }
        catch (Exception e)
        {
            // Lookup failures, the default branch's exception and the NullPointerException a null
            // transactionType raises in the switch all surface as ZCLException.
            throw new ZCLException(e);
        }
    }

    /**
     * Only sourBite declares a checked exception, since the functional types taken by bite cannot
     * throw one.
     */
    void bite(Runnable runnable);

    <R> R bite(Supplier<R> runnable);

    <T> void bite(Consumer<T> consumer, T value);

    <T, U> void bite(BiConsumer<T, U> consumer, T value1, U value2);

    <T, R> R bite(Function<T, R> function, T value);

    <T, U, R> R bite(BiFunction<T, U, R> function, T value1, U value2);

    <R> R sourBite(Callable<R> callable) throws Exception;
}
