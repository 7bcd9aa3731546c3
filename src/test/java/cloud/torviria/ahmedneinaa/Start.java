package cloud.torviria.ahmedneinaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric: `mvn -B test -Dtest=Start` prints the list screen's toolbar
 * title and rows and writes target/start.png.
 *
 * Robolectric creates no services, so the static part here does what Android would (tests reuse
 * it: call host() before launching, settle() after acting): each service is created once, when
 * it is first bound or started; a bind gets the binder the service's own onBind returns; each
 * started intent goes to that instance's onStartCommand. The MediaPlayer shadow, which stands in
 * for the device's decoder, gets media info for any source.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Keyed by the component's class name, so every intent for one service class reaches the same
     * instance.
     */
    private static final Map<String, Service> services = new HashMap<>();
    private static final List<Intent> boundIntents = new ArrayList<>();
    private static Application hostedApp;
    /**
     * Start ids count up from 1 after each host(), one for each delivered start.
     */
    private static int startId;

    /** Hosts this test's app, with no service created yet; every source decodes as 60 s of audio. */
    public static void host() {
        services.clear();
        boundIntents.clear();
        startId = 0;
        hostedApp = RuntimeEnvironment.getApplication();
        // Every source reports 60000 ms of audio and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The one instance of the intent's service, created the first time it is asked for. */
    public static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // create() runs onCreate once, here, before the first bind or start reaches the
                // instance.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                // A component naming a class that is not on the classpath fails the test at once.
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Ends the services this test's app created, as Android would when the app goes. */
    public static void shutdown() {
        for (Service service : services.values()) {
            // onDestroy is called directly, without going through a service controller.
            service.onDestroy();
        }
        services.clear();
    }

    /** Hands each intent started since the last call to its service (bind intents are skipped). */
    public static void pump() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // Each recorded bind skips one matching started intent, and an intent with no
            // component is never delivered.
            if (!boundIntents.remove(intent) && intent.getComponent() != null) {
                service(intent).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Runs the main looper, the started services and the worker threads until they are quiet. */
    public static void settle() throws InterruptedException {
        // 20 rounds with a 20 ms sleep, about 400 ms. Work a thread posts during a sleep runs in
        // the next round's idle.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            Thread.sleep(20);
        }
        // Runs what the worker threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's side of bindService: the service's own binder, registered for this very intent. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class HostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            register(intent);
            // Registers first, so the connection gets the service's own binder.
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            register(intent);
            return super.bindService(intent, flags, executor, connection);
        }

        private static void register(Intent intent) {
            // Acts only for the app host() set up; binds from any other application keep
            // Robolectric's default handling.
            if (RuntimeEnvironment.getApplication() == hostedApp && intent.getComponent() != null) {
                shadowOf((Application) RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                                service(intent).onBind(intent));
                // Robolectric lists a bind among the started services too; pump() leaves it out.
                boundIntents.add(intent);
            }
        }
    }

    @Test
    public void start() throws Exception {
        host();
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // has a size below.
        Podcast26384 activity = Robolectric.buildActivity(Podcast26384.class).setup().get();
        settle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println(toolbar.getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println(texts(rows.getChildAt(i)));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // target may not exist yet when this runs alone.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    /** The texts a view shows, joined with " | ". */
    private static String texts(View view) {
        // A hidden view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    // Empty texts are skipped, so separators never double: rows read "A | B", not
                    // "A |  | B".
                    line.append(line.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return line.toString();
    }
}
