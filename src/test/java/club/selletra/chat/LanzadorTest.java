/*
 * Robolectric tests of Lanzador, the activity the manifest marks as the app's launcher. Lanzador
 * reads a version list over HTTPS and either opens the chat directly or shows a download screen,
 * saves the APK, asks for the install permission and starts the installer before opening the chat.
 * Each test publishes files into a temporary folder that ServidorPuente serves, then starts
 * Lanzador from its launch intent. Lanzador's background threads post work to the main looper, so
 * the tests pump that looper with esperar. They then check the activities Lanzador started, in
 * order, through the shadow activity.
 */
package club.selletra.chat;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanzadorTest {

    /**
     * Root of the served files: publicar writes relative paths under it, so a name such as
     * descargas/CV-Chat-Android.apk is served by that name.
     */
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    private HttpsServer servidor;
    /**
     * Filled with bytes from a fixed seed so the content is the same on every run;
     * descargaLaActualizacion compares the saved file with it byte for byte.
     */
    private final byte[] apk = new byte[200000];

    @Before
    public void iniciar() throws Exception {
        // A new server is created for each test on loopback port 443; parar must stop it, or the
        // next test could not bind the same port again.
        servidor = ServidorPuente.iniciar(carpeta.getRoot());
        new Random(7).nextBytes(apk);
        // Robolectric no lo repone entre pruebas
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    private void publicar(String nombre, byte[] datos) throws Exception {
        Path p = carpeta.getRoot().toPath().resolve(nombre);
        // Creates nested folders for names such as descargas/...; does nothing when they already
        // exist.
        Files.createDirectories(p.getParent());
        Files.write(p, datos);
    }

    private void publicar(String json) throws Exception {
        // Overwrites the version list that Lanzador reads, so a test can change the answer between
        // launches.
        publicar("descargas.json", json.getBytes("UTF-8"));
    }

    /** Arranca Lanzador desde el manifiesto, como un launcher. */
    private ActivityController<Lanzador> arrancar(boolean notificaciones) {
        Application app = RuntimeEnvironment.getApplication();
        // If the permission is not granted, Lanzador asks for it, and the caller must answer
        // through onRequestPermissionsResult before Lanzador goes on.
        if (notificaciones) shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Makes sure the manifest's launch entry really is Lanzador, so the tests use the real
        // entry point.
        assertEquals(Lanzador.class.getName(), inicio.getComponent().getClassName());
        return Robolectric.buildActivity(Lanzador.class, inicio).setup();
    }

    /** Corre lo que los hilos mandan a la UI, de a uno, hasta que esté listo. */
    private static void esperar(BooleanSupplier listo) throws InterruptedException {
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        // Runs at most 400 rounds, sleeping 25 ms when the looper is idle, because work posted
        // from background threads arrives in real time. That is at most 10 s of sleeping.
        for (int i = 0; i < 400 && !listo.getAsBoolean(); i++) {
            if (ui.isIdle()) Thread.sleep(25);
            else ui.runOneTask();
        }
        // Fails the test if the condition is still false once the loop has run out.
        assertTrue(listo.getAsBoolean());
    }

    private static Intent siguiente(Activity a) throws InterruptedException {
        // Peeks first so nothing is consumed before it exists; getNextStartedActivity then removes
        // it, so each call returns the next activity in launch order.
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void abreElChat(Activity a) throws InterruptedException {
        // finish comes from launchTwa right after the chat is started, so once the activity is
        // finishing, the chat intent is queued.
        esperar(a::isFinishing);
        Intent chat = siguiente(a);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(Uri.parse("https://servidor.example/"), chat.getData());
    }

    /** Versión nueva: la pantalla de descarga, y después el pedido del permiso de instalar. */
    private ActivityController<Lanzador> actualizar() throws Exception {
        // Only the android entry counts. With 2.0 Lanzador takes the update path, while with 1.0
        // it does not (see sinVersionNuevaAbreElChat).
        publicar("{\"ios\": {\"version\": \"1.0\"}, \"android\": {\"version\": \"2.0\"}}");
        publicar("descargas/CV-Chat-Android.apk", apk);
        // se contesta el pedido de notificaciones a mano: setup() no corre la búsqueda
        ActivityController<Lanzador> c = arrancar(false);
        Lanzador a = c.get();
        // Removes this entry so that siguiente below returns the settings intent.
        shadowOf(a).getNextStartedActivity(); // el diálogo del permiso
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        // 0 is PERMISSION_GRANTED; answering is what lets the version lookup go on.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{0});
        ViewGroup contenido = a.findViewById(android.R.id.content);
        // The screen is built on the UI thread only after the lookup finishes on another thread,
        // so its views are awaited rather than read at once.
        esperar(() -> contenido.getChildCount() > 0);
        ViewGroup col = (ViewGroup) contenido.getChildAt(0);
        assertEquals(a.getColor(R.color.fondo), ((ColorDrawable) col.getBackground()).getColor());
        ImageView logo = (ImageView) col.getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("Descargando la actualización 2.0...", ((TextView) col.getChildAt(1)).getText().toString());
        ProgressBar barra = (ProgressBar) col.getChildAt(2);
        esperar(() -> !barra.isIndeterminate());
        assertTrue(barra.getProgress() < 100); // sigue al Content-Length
        // canRequestPackageInstalls was set to false in iniciar, so after the download Lanzador
        // sends the user to allow installs for its own package.
        Intent perm = siguiente(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
        assertEquals(Uri.parse("package:club.selletra.chat"), perm.getData());
        // Callers use pause and resume on the returned controller to act as a return from the
        // settings screen.
        return c;
    }

    @Test
    public void sinVersionNuevaAbreElChat() throws Exception {
        // Three cases that must all open the chat: the same version, a newer version for iOS only,
        // and no list at all.
        publicar("{\"android\": {\"version\": \"1.0\"}}");
        abreElChat(arrancar(true).get());
        publicar("{\"ios\": {\"version\": \"2.0\"}}");
        abreElChat(arrancar(true).get());
        // With the file gone the server answers 404.
        new File(carpeta.getRoot(), "descargas.json").delete();
        abreElChat(arrancar(true).get());
    }

    @Test
    public void sinRespuestaDelServidorAbreElChatALos25Segundos() throws Exception {
        servidor.stop(0);
        // A bare socket that is never accepted gets no HTTPS reply, so the lookup hangs and only
        // Lanzador's timeout can open the chat.
        try (ServerSocket mudo = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            Lanzador a = arrancar(true).get();
            // Advances the looper clock: the activity is not finishing at 2400 ms but is at 2500
            // ms, which puts the timeout between those two times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
            assertFalse(a.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            abreElChat(a);
        }
    }

    @Test
    public void pideNotificacionesUnaSolaVez() throws Exception {
        publicar("{\"android\": {\"version\": \"1.0\"}}");
        Lanzador a = arrancar(false).get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, pedido.requestedPermissions);
        // The flag is saved as soon as the request is made, not when it is answered.
        assertTrue(a.getSharedPreferences("cvchat", 0).getBoolean("notificaciones_pedidas", false));
        siguiente(a); // el diálogo del permiso
        // -1 is PERMISSION_DENIED; the chat opens anyway.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{-1});
        abreElChat(a);
        // The permission is still not granted, but the saved flag stops a second request, so the
        // chat opens without an answer.
        abreElChat(arrancar(false).get());
    }

    @Test
    public void comparaVersiones() {
        // Parts are compared as numbers: in 1.10 against 1.9, 10 > 9 makes it newer, though as
        // text "1.10" sorts before "1.9". Equal versions are not newer.
        assertTrue(Lanzador.esMasNueva("2.1", "2.0"));
        assertTrue(Lanzador.esMasNueva("1.2.3", "1.2.0"));
        assertTrue(Lanzador.esMasNueva("1.10", "1.9"));
        assertFalse(Lanzador.esMasNueva("1.0", "1.0"));
    }

    @Test
    public void descargaLaActualizacion() throws Exception {
        // This cache path is the same file that the FileProvider URI in
        // conPermisoInstalaYLuegoAbreElChat points to.
        File guardado = new File(actualizar().get().getCacheDir(), "actualizacion/CV-Chat-Android.apk");
        assertArrayEquals(apk, Files.readAllBytes(guardado.toPath()));
    }

    @Test
    public void sinApkEnElServidorAbreElChat() throws Exception {
        // The version is newer but no APK was published, so the download gets a 404.
        publicar("{\"android\": {\"version\": \"2.0\"}}");
        Lanzador a = arrancar(true).get();
        abreElChat(a);
        // The one child is the download screen, which shows it was put up before Lanzador gave up.
        assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount()); // pasó por la pantalla
    }

    @Test
    public void sinPermisoDeInstalarAbreElChat() throws Exception {
        ActivityController<Lanzador> c = actualizar();
        // Coming back with installs still not allowed makes Lanzador drop the update and open the
        // chat.
        c.pause().resume();
        abreElChat(c.get());
    }

    @Test
    public void conPermisoInstalaYLuegoAbreElChat() throws Exception {
        ActivityController<Lanzador> c = actualizar();
        shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent instalar = siguiente(c.get());
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        // The installer gets a content URI from the app's FileProvider rather than a file path,
        // and the read flag below lets it open the file.
        assertEquals("content://club.selletra.chat.fileprovider/actualizacion/CV-Chat-Android.apk",
                instalar.getData().toString());
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The second return, this time from the installer, opens the chat.
        c.pause().resume();
        abreElChat(c.get());
    }
}
