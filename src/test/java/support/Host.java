package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackendServer;
import cn.lannorex.util.MyApplication;
import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests and the start example share: the backend stand-in, waiting, and a page. */
public final class Host {
    private Host() {
    }

    /** Starts the backend stand-in on a free port, serving a new folder, and points the app at it. */
    public static File startBackend() throws IOException {
        File folder = Files.createTempDirectory("backend").toFile();
        BackendServer server = new BackendServer(0, folder).start();
        MyApplication.Server = "http://127.0.0.1:" + server.getPort();
        return folder;
    }

    /**
     * Runs the main looper until done holds, for at most 15 seconds, and once more after, for what
     * was posted before it held.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            boolean held = done.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (held) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A page in the runtime's place: it keeps the scripts that the plug-in hands it. */
    public static class Page implements IWebview {
        private final Activity activity;
        private final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();

        public Page(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void evalJS(String script) {
            scripts.add(script);
        }

        /** The next script the page got, waiting for it up to 15 seconds. */
        public String next() throws InterruptedException {
            String script = scripts.poll(15, TimeUnit.SECONDS);
            if (script == null) {
                throw new AssertionError("no callback");
            }
            return script;
        }
    }
}
