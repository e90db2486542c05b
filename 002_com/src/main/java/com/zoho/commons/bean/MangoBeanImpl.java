/*
 * Every bite overload hands its arguments straight to the given functional object and returns
 * whatever it returns, with no catching or wrapping, so an unchecked exception from that code
 * reaches the caller unchanged. sourBite does the same for a Callable and is the only method that
 * lets a checked exception through.
 */
package com.zoho.commons.bean;

import com.adventnet.persistence.DataObject;

import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Bean behind "MangoBean-RT", "MangoBean-NewT", "MangoBean-ST" and "MangoBean-NoT". Each method only runs the given
 * code; the transaction around it comes from the bean configuration of the looked-up name.
 */
public class MangoBeanImpl implements MangoBean
{
    /**
     * beanDO is ignored; there is no state to set up.
     */
    public void initialize(DataObject beanDO) throws Exception
    {
    }

    @Override
    public void bite(Runnable runnable)
    {
        // A null runnable throws NullPointerException here.
        runnable.run();
    }

    @Override
    public <R> R bite(Supplier<R> runnable)
    {
        return runnable.get();
    }

    @Override
    public <T> void bite(Consumer<T> consumer, T value)
    {
        consumer.accept(value);
    }

    @Override
    public <T, U> void bite(BiConsumer<T, U> consumer, T value1, U value2)
    {
        consumer.accept(value1, value2);
    }

    @Override
    public <T, R> R bite(Function<T, R> function, T value)
    {
        return function.apply(value);
    }

    @Override
    public <T, U, R> R bite(BiFunction<T, U, R> function, T value1, U value2)
    {
        return function.apply(value1, value2);
    }

    @Override
    public <R> R sourBite(Callable<R> callable) throws Exception
    {
        return callable.call();
    }
}
