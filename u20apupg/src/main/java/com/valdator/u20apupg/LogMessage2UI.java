/*
 * Carries log text from callers to the UI through a pipe. write pushes lines into a
 * PipedOutputStream, a background ReceiveThread drains the connected input into one shared
 * BufferForUI every 200 ms, and read hands that chunk out. The buffer's isLoaded flag is a
 * handshake guarded by its ReentrantLock: the thread only fills an empty buffer and read empties
 * it, so each chunk is returned once. The constructor starts the thread, and stop ends it and
 * closes both ends of the pipe.
 */
package com.valdator.u20apupg;

import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LogMessage2UI {

    static final String BUFFER_FULL = "FIFO buffer is full";
    static final int BUFFER_SIZE = 1024 * 1024 * 5;
    static final int EXTRA_SIZE = BUFFER_FULL.getBytes().length;
    static final long TIMEOUT = 10; // tryWait 10 ms for UI threade
    private TextView mTextView;
    PipedInputStream pis;
    PipedOutputStream pos;
    ReceiveThread routineThread;
    BufferForUI localBufferForUI;

    public LogMessage2UI(TextView tv) {
        MyLog.enter();
        mTextView = tv;
        pos = new PipedOutputStream();
        pis = new PipedInputStream();
        try {
            pos.connect(pis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Constructing the ReceiveThread is also what creates localBufferForUI, which read depends
        // on.
        routineThread = new ReceiveThread(pis);
        routineThread.start();
    }

    public void stop() {
        routineThread.setRunning(false);
        try {
            // Closing the pipe ends a read blocked in loadBuffer, so the thread can reach its loop
            // check and see the cleared flag.
            pos.close();
            pis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(String msg) {
        MyLog.d(msg);
        StringBuilder sb = new StringBuilder(msg);
        sb.append("\n");
        try {
            // Bytes use the platform default charset, matching the decoding in read; an
            // IOException, such as one after stop, silently drops the message.
            pos.write(sb.toString().getBytes());
        } catch (IOException e) {
        }
    }

    public String read() throws InterruptedException {
        String str = null;
        // Waits at most 10 ms for the lock; on timeout, or when nothing is loaded, null is
        // returned, so callers must handle null.
        if (localBufferForUI.tryLock(TIMEOUT, TimeUnit.MILLISECONDS)) {
            if (localBufferForUI.isLoaded) {
                str = new String(localBufferForUI.buffer, 0, localBufferForUI.validLength);
                localBufferForUI.isLoaded = false;
            }
            localBufferForUI.unlock();
        }
        return str;
    }

    class ReceiveThread extends Thread implements Runnable {
        PipedInputStream pis = null;
        static final int DELAY_MILLIS = 200;
        private volatile boolean isRunning = true;

        public void setRunning(boolean run) {
            isRunning = run;
        }

        public ReceiveThread(PipedInputStream pis) {
            localBufferForUI = new BufferForUI();
            this.pis = pis;
        }

        @Override
        public void run() {
            while (isRunning) {
                loadBuffer();
                doDelay(DELAY_MILLIS);
            }
        }

        private void loadBuffer() {
            localBufferForUI.lock();
            try {
                if (localBufferForUI.isLoaded == false) {
                    // Blocks until bytes arrive and fills up to the whole array while still
                    // holding the lock, so read times out during that wait; a return of -1 at end
                    // of stream leaves isLoaded false.
                    localBufferForUI.validLength = pis.read(localBufferForUI.buffer);
                    if (localBufferForUI.validLength > 0)
                        localBufferForUI.isLoaded = true;
                } else
                    MyLog.e("LOG Buffer is full");
            } catch (Exception e) {

            }
            localBufferForUI.unlock();
        }

        private void doDelay(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                MyLog.e(e.toString());
            }
        }
    }

    class BufferForUI {
        /**
         * Shadows the outer 5 MiB BUFFER_SIZE, so each array here is 524288 plus EXTRA_SIZE bytes.
         */
        static final int BUFFER_SIZE = 1024 * 512;
        byte[] buffer;
        ReentrantLock lock;
        int validLength;
        boolean isLoaded = false;

        public BufferForUI() {
            lock = new ReentrantLock();
            buffer = new byte[EXTRA_SIZE + BUFFER_SIZE];
        }

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }

        public boolean tryLock() {
            return lock.tryLock();
        }

        public boolean tryLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
            return lock.tryLock(timeout, timeUnit);
        }
    }
}
