/*
 * Decides at launch whether to open the chat directly or to update the app first. After an
 * optional one-time notification permission request, a background thread reads the published
 * Android version from descargas.json and compares it with the installed versionName. An equal,
 * older, unreadable or unreachable version, or any later failure, ends in abrir, which launches
 * the trusted web activity once. When the published version is newer, the activity replaces its
 * content with a progress screen, downloads the APK into the cache directory and hands it to the
 * system installer, and onResume uses the esperandoPermiso and enInstalador flags to continue when
 * the user returns.
 */
package club.selletra.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lanzador: el puente propio del chat.
 *
 *  Consulta descargas.json y, si hay una versión nueva, muestra una pantalla
 *  con el logo, descarga el APK de la web y lo instala (pidiendo antes, si
 *  hace falta, el permiso para instalar apps). Si todo eso falla, no se
 *  traba: abre el chat como siempre.
 * */
public class Lanzador extends LauncherActivity {

    /**
     * Serves as the fallback delay before the chat opens and as both timeouts of the version
     * check, so a slow server holds the launch only about this long.
     */
    private static final int ESPERA_MS = 2500;
    private static final String SERVIDOR = "https://servidor.example/puente/";

    /**
     * Main-thread handler that background threads use to post every UI step; actualizar clears its
     * pending messages to cancel the delayed abrir.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView texto;
    private ProgressBar barra;
    /**
     * Set once the chat has been launched, so that the timer and the background result cannot both
     * launch it, and so that a late actualizar does nothing.
     */
    private boolean abierta = false;
    /**
     * These two flags tell onResume whether the user is returning from the install-sources
     * settings screen or from the installer.
     */
    private boolean esperandoPermiso = false;
    private boolean enInstalador = false;
    /**
     * Written by the download thread just before it posts instalar, which reads it on the main
     * thread.
     */
    private File apk = null;

    /** Si todavía hay que pedir el permiso de notificaciones (Android 13+,
     *  sin conceder y sin haberlo pedido antes). */
    private boolean faltaPedir() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return false;
        // The stored flag records that the request was already made, so a user who denied it is
        // not asked again on every launch.
        return !getSharedPreferences("cvchat", MODE_PRIVATE)
                .getBoolean("notificaciones_pedidas", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (faltaPedir()) {
            // Primera vez: se pide el permiso una sola vez; al responder se
            // sigue con la búsqueda de actualizaciones.
            getSharedPreferences("cvchat", MODE_PRIVATE).edit()
                    .putBoolean("notificaciones_pedidas", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIDO);
            // Returning here means that in this launch buscarActualizacion runs only from the
            // permission callback.
            return;
        }
        buscarActualizacion();
    }

    private static final int PEDIDO = 4021;

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] resultados) {
        super.onRequestPermissionsResult(codigo, permisos, resultados);
        // The check continues whether the permission was granted or denied; only the request code
        // matters.
        if (codigo == PEDIDO) buscarActualizacion();
    }

    // --- abrir el chat (el camino normal) ------------------------------------

    private void abrir() {
        // isFinishing keeps an activity that is already closing from launching the chat.
        if (abierta || isFinishing()) return;
        abierta = true;
        launchTwa();
    }

    // --- buscar la actualización ---------------------------------------------

    private void buscarActualizacion() {
        // Fallback timer: if no result has arrived within ESPERA_MS, the chat opens anyway, and a
        // later actualizar sees abierta and stops.
        ui.postDelayed(this::abrir, ESPERA_MS);
        new Thread(() -> {
            try {
                String nueva = versionDelServidor();
                String local = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // A null version on either side counts as no update, for example when the JSON has
                // no android block.
                if (nueva != null && local != null && esMasNueva(nueva, local)) {
                    ui.post(() -> actualizar(nueva));
                } else {
                    ui.post(this::abrir);
                }
            } catch (Exception e) {
                ui.post(this::abrir); // sin red o sin archivo: el chat de siempre
            }
        }).start();
    }

    /** Lee versión vigente desde descargas.json (timeout de 2.5 s: no se
     *  eterniza sin red). */
    private String versionDelServidor() throws Exception {
        URL url = new URL(SERVIDOR + "descargas.json");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(ESPERA_MS);
        conn.setReadTimeout(ESPERA_MS);
        conn.setUseCaches(false);
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            StringBuilder sb = new StringBuilder();
            int n, total = 0;
            // The limit is checked before each read, so reading stops once at least 65536 bytes
            // have been collected, plus at most one more buffer.
            while ((n = in.read(buf)) > 0 && total < 65536) {
                sb.append(new String(buf, 0, n, "UTF-8"));
                total += n;
            }
            // hasta el "}" del bloque "android" y, dentro de él, su version.
            Matcher m = Pattern.compile(
                "\"android\"\\s*:\\s*\\{[^}]*\"version\"\\s*:\\s*\"([0-9.]+)\"").matcher(sb);
            // Takes the first match. The version must be digits and dots, and its key must come
            // before any closing brace inside the android block; if nothing matches, the result is
            // null.
            return m.find() ? m.group(1) : null;
        } finally {
            conn.disconnect();
        }
    }

    /** Compara "2.1" > "2.0", "1.2.3" > "1.2.0". */
    static boolean esMasNueva(String nueva, String local) {
        // Parts are compared as numbers from left to right, and a missing part counts as 0: "2.10"
        // against "2.9" compares 10 with 9 and returns true, while "1.2" against "1.2.0" ends with
        // all parts equal and returns false.
        String[] a = nueva.split("\\."), b = local.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int parse(String s) {
        // Non-digit characters are removed before parsing, so "3-beta" reads as 3; an empty or
        // out-of-range result throws and becomes 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (Exception e) { return 0; }
    }

    // --- la pantalla de la actualización -------------------------------------

    private void pantalla() {
        // The window and the layout get the same color, so no other background shows while the
        // views are built.
        int fondo = getResources().getColor(R.color.fondo, getTheme());
        getWindow().setBackgroundDrawable(new ColorDrawable(fondo));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(fondo);
        // Pixel size of one dp; the sizes below are multiples of it.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        int pad = dp * 24;

        ImageView logo = new ImageView(this); // solo en esta pantalla
        logo.setImageResource(R.drawable.splash);
        logo.setAdjustViewBounds(true);
        int logop = dp * 120;
        col.addView(logo, new LinearLayout.LayoutParams(logop, logop));

        texto = new TextView(this);
        texto.setTextColor(Color.parseColor("#F2F3F5"));
        texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        texto.setGravity(Gravity.CENTER);
        texto.setPadding(pad, pad, pad, dp * 12);
        col.addView(texto);

        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        // The bar starts indeterminate and switches to a percentage only if the server reports a
        // content length.
        barra.setIndeterminate(true);
        col.addView(barra, new LinearLayout.LayoutParams(dp * 220, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(col);
    }

    private void actualizar(String version) {
        // The timer or a failure has already opened the chat, so the update screen is not shown.
        if (abierta) return;
        // A null token removes every pending callback on ui, which includes the delayed abrir
        // posted in buscarActualizacion.
        ui.removeCallbacksAndMessages(null); // apagar el auto-apertura
        pantalla();
        texto.setText("Descargando la actualización " + version + "...");

        new Thread(() -> {
            try {
                File dir = new File(getCacheDir(), "actualizacion");
                dir.mkdirs();
                File destino = new File(dir, "CV-Chat-Android.apk");
                URL url = new URL(SERVIDOR + "descargas/CV-Chat-Android.apk");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(false);
                // This is -1 when the length is unknown; the bar then stays indeterminate and the
                // final size check is skipped.
                long total = conn.getContentLength();
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(destino)) {
                    byte[] buf = new byte[65536];
                    int n;
                    long leido = 0;
                    int pct = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        leido += n;
                        if (total > 0) {
                            // Example: 3,000,000 of 12,000,000 bytes gives 25. A post is sent only
                            // when the whole percentage changes, so there are at most 101 updates.
                            int p = (int) (leido * 100 / total);
                            if (p != pct) {
                                pct = p;
                                ui.post(() -> { barra.setIndeterminate(false); barra.setProgress(p); });
                            }
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                // A file shorter or longer than the advertised length throws, so the chat opens
                // instead of a partial APK being installed.
                if (total > 0 && destino.length() != total) {
                    throw new Exception("descarga incompleta");
                }
                apk = destino;
                ui.post(this::instalar);
            } catch (Exception e) {
                ui.post(this::abrir); // falló la descarga: el chat igual
            }
        }).start();
    }

    // --- instalar ------------------------------------------------------------

    private void instalar() {
        texto.setText("Instalando la actualización...");
        barra.setIndeterminate(false);
        barra.setProgress(100);

        // From Android 8 the app needs per-app permission to request installs; without it the user
        // is sent to settings and onResume takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            esperandoPermiso = true;
            texto.setText("Para actualizar, permití que CV Chat instale su actualización y volvé.");
            try {
                Intent perm = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivity(perm);
            } catch (Exception e) {
                esperandoPermiso = false;
                abrir(); // no pudimos pedir el permiso: el chat sigue
            }
            return;
        }

        try {
            // The APK is shared from the cache directory through this provider authority; if the
            // provider's path configuration does not cover it, this throws and the chat opens.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI for the duration of that activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Al volver del instalador abrimos el chat; si el usuario cancela,
            // tampoco se queda trabado.
            enInstalador = true;
            startActivity(intent);
        } catch (Exception e) {
            enInstalador = false;
            abrir();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (esperandoPermiso) {
            esperandoPermiso = false;
            // Checked again because the user may come back without granting it, in which case the
            // chat opens without installing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
                instalar();
            } else {
                abrir();
            }
        } else if (enInstalador) {
            // volvió del instalador (instalado, cancelado o fallado): el chat va
            enInstalador = false;
            abrir();
        }
    }

    // --- overrides de LauncherActivity ----------------------------------------

    @Override
    protected boolean shouldLaunchImmediately() {
        // Disables the base class's automatic launch, so the web activity starts only through
        // abrir.
        return false; // abrimos nosotros, cuando corresponde
    }
}
