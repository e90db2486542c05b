/*
 * Stand-in for the host queue agent's thread-safe kafka producer: stores records in the
 * in-process broker and runs the callbacks, in order, on its own I/O thread.
 */
package com.zoho.queue.agent.producer;

import com.zoho.queue.agent.LocalBroker;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ZQSimplifiedKafkaProducer<K, V> {
    private final String kafkaTopic;
    private final Partitioner partitioner;
    private final ExecutorService ioThread;
    private volatile Thread ioThreadRef;

    public ZQSimplifiedKafkaProducer(String kafkaTopic, Partitioner partitioner) {
        this.kafkaTopic = kafkaTopic;
        this.partitioner = partitioner;
        this.ioThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "zq-producer-io-" + kafkaTopic);
            t.setDaemon(true);
            ioThreadRef = t;
            return t;
        });
    }

    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
        RecordMetadata metadata = null;
        Exception exception = null;
        try {
            metadata = LocalBroker.getInstance().append(record, partitioner);
        } catch (Exception e) {
            exception = e;
        }
        CompletableFuture<RecordMetadata> future = new CompletableFuture<>();
        RecordMetadata md = metadata;
        Exception ex = exception;
        ioThread.execute(() -> {
            try {
                if (callback != null) {
                    callback.onCompletion(md, ex);
                }
            } finally {
                if (ex == null) {
                    future.complete(md);
                } else {
                    future.completeExceptionally(ex);
                }
            }
        });
        return future;
    }

    /** Blocks until every callback of an earlier send has run. */
    public void flush() {
        if (Thread.currentThread() == ioThreadRef) {
            return;
        }
        try {
            ioThread.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public void close() {
        flush();
        ioThread.shutdown();
        partitioner.close();
    }
}
