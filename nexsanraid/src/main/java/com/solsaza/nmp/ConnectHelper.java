package com.solsaza.nmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens one NMP socket. Every address is tried in parallel, and the first connection that is not
 * refused with the too-many-connections greeting is kept.
 */
class ConnectHelper {
    private static final Log _logger;

    static {
        _logger = LogFactory.getLog(ConnectHelper.class);
    }

    private final List<InetAddress> addresses;
    private static final int NMP_CONNECT_TIMEOUT_MS = 5000;
    /**
     * 900000/10 is 90000 ms, so any read that waits longer than 90 seconds fails with a socket
     * timeout.
     */
    private static final int NMP_SOCKET_TIMEOUT_MS = 900000/10;
    private static final String GREETING_TOO_MANY_CONNECTIONS = "530 ";
    /**
     * Each refusal is followed by a 1000 ms pause, so 125 tries spend at least 125 seconds on one
     * address before giving up.
     */
    private static final int NMP_CONNECT_TRY_COUNT_TOO_MANY_CONNECTIONS = 125;
    private static final int NMP_CONNECT_TRY_COUNT_TOO_MANY_CONNECTIONS_DELAY = 1000; // milliseconds

    /**
     * The list is copied, so later changes to the caller's list do not change which addresses are
     * tried.
     */
    ConnectHelper(List<InetAddress> addresses) {
        this.addresses = new ArrayList<>();
        this.addresses.clear();
        this.addresses.addAll(addresses);
    }

    /**
     * Returns null when there are no addresses, when every attempt fails, when STARTTLS fails or
     * when the calling thread is interrupted. Otherwise TLS has already been started on the
     * returned socket.
     */
    SocketNmp getSocket() {
        if (addresses.isEmpty()) {
            return null;
        }

        // Create a queue with one item for the connected socket, which the thread will put the first
        // connected socket into once it is available:
        final ArrayBlockingQueue<SocketNmp> socketQueue = new ArrayBlockingQueue<>(1);
        final Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectHelper.this.runConnectThreads(socketQueue);
            }  // The run() method will create multiple threads and attempt connections concurrently
        });
        connectThread.start();

        // Take the first connected socket from the queue and start TLS on it:
        try {
            do {
                // Polls with a one second timeout rather than blocking in take(). This lets the
                // loop notice when the connect thread ends without producing a socket.
                SocketNmp nmpSocket = socketQueue.poll(1, TimeUnit.SECONDS);
                if (nmpSocket != null) {
                    if (!nmpSocket.startTLS()) {
                        // STARTTLS failed, close the socket:
                        nmpSocket.close();
                        nmpSocket = null;
                    }
                    return nmpSocket;
                }
                // If the connectThread ends without putting anything in the queue, poll() will eventually return null and
                // we fall through here; a socket put just before the thread ended is still taken:
            } while (connectThread.isAlive() || !socketQueue.isEmpty());
            return null;
        }
        catch (InterruptedException e) {
            // A socket already connected is not left open
            SocketNmp nmpSocket = socketQueue.poll();
            if (nmpSocket != null) {
                nmpSocket.close();
            }
            return null;
        }
    }



    private void runConnectThreads(final ArrayBlockingQueue<SocketNmp> socketQueue) {
        // This creates a ThreadPool specifically to handle up to addresses.size() number of connections:
        ExecutorService executor = Executors.newFixedThreadPool(addresses.size());
        // CompletionService gives us a way to get the results when they're ready so that we can quit at the first good one:
        CompletionService<SocketNmp> completionService = new ExecutorCompletionService<>(executor);
        List<Future<SocketNmp>> submittedTasks = new ArrayList<>();

        for (final InetAddress address : addresses) {
            submittedTasks.add(
                completionService.submit(new Callable<SocketNmp>() {
                                             @Override
                                             public SocketNmp call() throws Exception {
                                                 return openNmpSocket(address);
                                             }
                                         }
                )
            );
        }

        // Now work through the results as they become available:
        boolean isFirst = true;
        // take() is called once per submitted task. Every attempt is therefore waited for, and any
        // later successful socket is closed rather than left open.
        for (int i=0; i<submittedTasks.size(); i++) {
            try {
                Future<SocketNmp> connectResult = completionService.take();
                if (connectResult != null) {
                    SocketNmp nmpSocket = connectResult.get(); // ugly error handling, do get() before assigning
                    // Only the first success is put on the queue, so a queue of capacity one never
                    // makes the put block.
                    if (isFirst) {
                        // first successful connection gets passed back to the caller
                        socketQueue.put(connectResult.get());
                        isFirst = false;
                    }
                    else {
                        // all other connections must be closed!
                        nmpSocket.close();
                    }
                }
            }
            catch (ExecutionException | InterruptedException e) {
                // failed connection attempts are ignored
            }
        }
        executor.shutdown();
    }

    private SocketNmp openNmpSocketWithRetries(InetAddress address) throws IOException, InterruptedException {
        int connectTries = 0;
        while (true) {
            try {
                return openNmpSocket(address);
            }
            catch (IOException e) {
                _logger.debug("Failed to open NMP connection to " + address.toString(), e);
                connectTries++;
            }
        }
    }

    // We might encounter the NMP 'too many connections' response whilst opening a connection,
    // which means we have to wait a while and then try again:
    private SocketNmp openNmpSocket(InetAddress address) throws IOException, InterruptedException {
        _logger.trace("Opening NMP connection to " + address.toString());
        for (int connAvailTry = 0; connAvailTry < NMP_CONNECT_TRY_COUNT_TOO_MANY_CONNECTIONS; connAvailTry++) {
            Socket socket = new Socket();
            // A failure to connect throws at once and is not retried here. Only the
            // too-many-connections greeting leads to another try.
            socket.connect(new InetSocketAddress(address, 44844), NMP_CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(NMP_SOCKET_TIMEOUT_MS);

            SocketNmp nmpSocket;
            try {
                nmpSocket = new SocketNmp(socket);
            } catch (IOException e) {
                // No greeting: the connected socket is closed
                socket.close();
                throw e;
            }
            // The refused socket is closed before sleeping, so it does not hold a connection while
            // waiting.
            if (nmpSocket.getGreetingsLine().startsWith(GREETING_TOO_MANY_CONNECTIONS)) {
                nmpSocket.close();
                // No available connection, wait for a while before trying again in the hope that somebody will
                // close their connection in the meantime
                Thread.sleep(NMP_CONNECT_TRY_COUNT_TOO_MANY_CONNECTIONS_DELAY);
            } else {
                return nmpSocket;
            }
        }
        throw new IOException("Unable to open NMP session, too many connections");
    }

}
