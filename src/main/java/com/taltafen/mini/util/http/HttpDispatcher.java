/*
 * Limits how many asynchronous calls run at once. enqueue starts a call on a shared thread pool
 * while fewer than maxRequests are running, and otherwise parks it in a ready queue. When a
 * running call reports finished, it is removed, and waiting calls move into the running queue in
 * arrival order until the limit is reached again. All queue changes happen under this object's
 * lock, which getCalls also takes to snapshot the running calls.
 */
package com.taltafen.mini.util.http;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 请求调度程序、分发器
 * 对异步的请求的回调进行 任务队列的 调度
 */
public class HttpDispatcher {

    private ExecutorService executorService;

    /**
     * 最大允许的最多请求
     */
    private int maxRequests = 64;

    /**
     * 将要执行的任务队列
     */
    private final Deque<RealCall.AsyncCall> readyAsyncCalls = new ArrayDeque<>();

    /**
     * 正在执行的任务队列，包括已取消但尚未完成的任务
     */
    private final Deque<RealCall.AsyncCall> runningAsyncCalls = new ArrayDeque<>();

    /**
     * 正在同步执行的任务队列
     */
    private final Deque<RealCall> runningSyncCalls = new ArrayDeque<>();

    /**
     * 多次调用的时候，获取的都是同一个对象
     * @return 线程池对象
     */
    public synchronized ExecutorService executorService() {
        if (executorService == null) {
            // Zero core threads and a SynchronousQueue hand each task straight to an idle thread
            // or a new one, and idle threads end after 60 seconds; the concurrency cap comes from
            // maxRequests, not from the pool.
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    threadFactory("HttpManger Dispatcher", false));
        }
        return executorService;
    }

    /**
     * 新建线程工厂
     * @param name 线程池的名称
     * @param daemon 指定是否是一个守护线程
     * @return 线程工厂
     */
    private static ThreadFactory threadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread result = new Thread(runnable, name);
                result.setDaemon(daemon);
                return result;
            }
        };
    }

    synchronized void enqueue(RealCall.AsyncCall call) {
        // Example: with 64 calls running, the 65th waits in readyAsyncCalls until one of them
        // finishes.
        if (runningAsyncCalls.size() < maxRequests) {
            runningAsyncCalls.add(call);
            executorService().execute(call);
        } else {
            readyAsyncCalls.add(call);
        }
    }

    /**
     * Used by {@code AsyncCall#run} to signal completion.
     */
    void finished(RealCall.AsyncCall call) {
        removeInFlight(runningAsyncCalls, call, true);
    }

    //移除一次调用
    private <T> void removeInFlight(Deque<T> q, T call, boolean promoteCalls) {
        synchronized (this) {
            // Each call must be finished exactly once; finishing it a second time, or finishing a
            // call that was never running, throws AssertionError.
            if (!q.remove(call)) throw new AssertionError("Call wasn't in-flight!");
            if (promoteCalls) promoteCalls();
        }
    }

    //将等待队列中的调用移入运行队列
    private void promoteCalls() {
        if (runningAsyncCalls.size() >= maxRequests) return; // Already running max capacity.
        if (readyAsyncCalls.isEmpty()) return; // No ready calls to promote.

        for (Iterator<RealCall.AsyncCall> i = readyAsyncCalls.iterator(); i.hasNext() ;) {
            RealCall.AsyncCall call = i.next();
            i.remove();
            runningAsyncCalls.add(call);
            executorService().execute(call);

            if (runningAsyncCalls.size() >= maxRequests) return; // Reached max capacity.
        }
    }

    /**
     * 返回当前运行的 calls.
     * 包括同步或异步请求的调用
     * @return List<Call>
     */
    public synchronized List<Call> getCalls() {
        // The returned list is a copy, so later queue changes do not alter it.
        List<Call> result = new ArrayList<>(runningSyncCalls);
        for (RealCall.AsyncCall asyncCall : runningAsyncCalls) result.add(asyncCall.getCall());
        return Collections.unmodifiableList(result);
    }
}
