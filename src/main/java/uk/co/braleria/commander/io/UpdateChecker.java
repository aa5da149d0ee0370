/*
 * Asks a remote server whether a newer release exists, either quietly or behind a Swing progress
 * dialog, and shows the server's HTML reply. createConnection prepares a POST connection with
 * timeouts and optional proxy settings read from user preferences. contactServer sends bundled
 * version and distribution text plus selected system properties as a URL-encoded body, keeps the
 * reply body in responseText and reads a response header to decide whether updates exist.
 * GuiChecker runs that call on a SwingWorker3 while a timer counts a progress bar down and gives
 * up when it runs out. getResultDialog and getUpdatesAction wrap the outcome in an HtmlDialog, and
 * getResponseText is only meaningful after a contactServer call.
 */
package uk.co.braleria.commander.io;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import ns.gui.SwingWorker3;

import java.util.Base64;

import uk.co.braleria.commander.gui.HtmlDialog;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.prefs.UpdatesPanel;

/**
 * Asks the update server whether a newer version is available.
 */
public class UpdateChecker {

    private static final Logger log = Logger.getLogger(UpdateChecker.class.getName());
    /**
     * Preference node shared with the updates settings panel; only the proxy keys are read here.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(UpdatesPanel.class);
    /**
     * System properties reported to the server; any that are unset are left out of the request.
     */
    private String[] propertyNames = new String[]{
        "os.arch",
        "os.name",
        "os.version",
        "java.vm.vendor",
        "java.vm.version",
        "java.vm.info",
        "java.awt.graphicsenv",
        "java.class.version",
        "user.country",
        "user.language",};
    private final Base64.Encoder encoder = Base64.getEncoder();
    /**
     * Can be redirected with the commanderbond.updateurl system property, read once when the
     * checker is created.
     */
    private final String UPDATE_URL = System.getProperty("commanderbond.updateurl", "http://updates.example/updatecheck");
    /**
     * Overwritten by each successful contactServer call and null until the first one.
     */
    private String responseText;

    /**
     * Contact server to check for updates.
     * 
     * @param huc
     * 
     * @return true if updates available. check response text for html details on new version.
     * 
     * @throws IOException if connection error
     */
    private boolean contactServer(HttpURLConnection huc) throws IOException {
        Properties p = new Properties();
        try {
            String value = readResource("version.txt", "UTF-8");
            // Strips line feeds so a trailing newline in the resource file does not end up in the
            // sent value.
            value = value.replaceAll("\n", "");
            p.setProperty("version", value);
        } catch (IOException e) {
            log.warning("couldn't get version file value: " + e);
        }
        try {
            String value = readResource("distribution.txt", "UTF-8");
            value = value.replaceAll("\n", "");
            p.setProperty("distribution", value);
        } catch (IOException e) {
            log.warning("couldn't get distribution file value: " + e);
        }

        // add the system props stuff..
        for (String s : propertyNames) {
            String value = System.getProperty(s);
            // Properties rejects null values, so unset system properties must be skipped rather
            // than stored.
            if (value != null) {
                p.setProperty(s, value);
            }
        }

        // convert to query string..
        String query = buildQueryString(p);

        // now write request to URL..
        OutputStreamWriter os = new OutputStreamWriter(huc.getOutputStream());
        try {
            log.fine("sending update request:" + query);
            os.write(query);
            os.flush();

            try {
                // The reply is decoded as UTF-8 and read to the end in 1024-char chunks before the
                // header is consulted.
                BufferedReader rd = new BufferedReader(new InputStreamReader(huc.getInputStream(), "UTF-8"));

                try {
                    StringBuilder sbb = new StringBuilder();
                    char[] buf = new char[1024];
                    int i;
                    while ((i = rd.read(buf)) != -1) {
                        sbb.append(buf, 0, i);
                    }
                    responseText = sbb.toString();
                    log.fine("read " + responseText.length() + " bytes from server");
                } finally {
                    rd.close();
                }

                // Only the exact header value TRUE means updates exist; a missing header or any
                // other value yields false, while the body is still kept in responseText.
                String s = huc.getHeaderField("uk.co.braleria.commander.upatesexist");
                boolean updates = "TRUE".equals(s);
                log.fine("updatesexist=" + updates + " headerfield=" + s);
                return updates;
            } finally {
                // The connection is disconnected whether or not reading succeeded, and the writer
                // is closed last by the outer finally.
                huc.disconnect();
            }
        } finally {
            os.close();
        }
    }

    /**
     * @return HttpURLConnection configured to execute http request.
     * @throws IOException
     */
    private HttpURLConnection createConnection() throws IOException {
        log.fine("connect to: " + UPDATE_URL);
        URL url = new URL(UPDATE_URL);
        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setRequestMethod("POST");
        huc.setDoOutput(true);
        huc.setAllowUserInteraction(false);
        // timeoutMillis is declared further down, but field initializers run before any method, so
        // it already holds 20000 here.
        huc.setConnectTimeout(timeoutMillis);
        huc.setReadTimeout(timeoutMillis);

        boolean useProxy = prefs.getBoolean("useProxy", false);
        log.fine("useProxy=" + useProxy);
        if (useProxy) {
            // These are JVM-wide system properties, so they affect every later plain HTTP
            // connection in the process and stay set after this call.
            System.setProperty("http.proxyHost", prefs.get("proxyHost", ""));
            System.setProperty("http.proxyPort", prefs.get("proxyPort", "8080"));
            String user = prefs.get("proxyUser", "");
            String pass = prefs.get("proxyPass", "");
            // Basic credentials are sent only when a user or password is set, e.g. user u and
            // password p are encoded as Base64 of u:p.
            if (user.length() > 0 || pass.length() > 0) {
                String userId = encoder.encodeToString((user + ":" + pass).getBytes());
                huc.setRequestProperty("Proxy-Authorization", "Basic " + userId);
            }

            log.fine("http.proxyHost=" + System.getProperty("http.proxyHost") + " http.proxyPort=" + System.getProperty("http.proxyPort") + " proxyUser=" + user + " timeout=" + timeoutMillis);
        }
        return huc;
    }

    /**
     * Converts properties to query string.
     * 
     * @param p
     * @return query string
     * @throws UnsupportedEncodingException
     */
    private String buildQueryString(Properties p) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Enumeration en = p.propertyNames();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            String value = p.getProperty(name);
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(name, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Returns the raw text contents returned from the server.
     */
    public String getResponseText() {
        return responseText;
    }

    /**
     * Reads a classpath resource into a string.
     * 
     * @throws IOException if the resource is missing or cannot be read
     */
    private String readResource(String resourceName, String encoding) throws IOException {
        // Looked up through the class loader, so the name is relative to the classpath root; a
        // missing resource becomes an IOException that callers log.
        InputStream is = UpdateChecker.class.getClassLoader().getResourceAsStream(resourceName);
        if (is == null) {
            throw new IOException("resource=" + resourceName + " not found");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int i;
            while ((i = is.read(buf)) != -1) {
                baos.write(buf, 0, i);
            }
        } finally {
            is.close();
        }
        // The bytes are decoded only once at the end, so a multibyte character split across two
        // 1024-byte reads is still decoded correctly.
        return new String(baos.toByteArray(), encoding);
    }

    /**
     * The number of milliseconds to wait for the connection, and for the reply.
     */
    private int timeoutMillis = 20 * 1000;
    String title = "Check for updates";
    /**
     * Set only by checkNow(Frame, boolean); it stays false for getUpdatesAction unless an earlier
     * checkNow on the same instance changed it.
     */
    private boolean modal;

    /**
     * Displays progress dialog.
     */
    private class GuiChecker {

        private Frame f;
        String message = "Checking for updates";
        String note = "contacting server";
        JDialog progressDialog;
        int progress = 0;
        private final JProgressBar progressbar = new JProgressBar();
        private final JOptionPane pane;

        public GuiChecker(Frame f) {
            this.f = f;

            progressbar.setMinimum(0);

            JLabel noteLabel = new JLabel(note);
            Object[] messageList = new Object[]{
                message,
                noteLabel,
                progressbar
            };
            // The only option is the look-and-feel's cancel text, so after a press the pane's
            // value equals that string, which isCanceled compares against.
            pane = new JOptionPane(messageList, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                new Object[]{
                    UIManager.getString("OptionPane.cancelButtonText")
                }, null);

            progressDialog = pane.createDialog(f, title);
            // Created non-modal; checkNow applies the requested modality just before showing it.
            progressDialog.setModal(false);
        }
        /**
         * Set by the timer when it gives up, so that a late reply from the worker neither
         * overwrites the timeout result nor shows a second dialog.
         */
        private boolean aborted = false;

        public boolean isCanceled() {
            if (pane == null) {
                return false;
            }
            Object v = pane.getValue();
            return v != null && v.equals(UIManager.getString("OptionPane.cancelButtonText"));
        }
        /**
         * Counts the progress bar down and gives up once it runs out.
         */
        Timer updateProgressTimer = new Timer(500, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isCanceled()) {
                    log.fine("cancelled");
                    stopProgress();
                    return;
                }
                if (progress < 0) {
                    // probably means that call still hasn't returned, so force it to..
                    log.fine("auto-cancelling as timer has reached 0-progress, (and network call still not returned?)");
                    // The timeout result replaces anything the worker might deliver later, because
                    // aborted is checked there.
                    html = getErrorHtml("Timeout with no response from server: " + UPDATE_URL);
                    updates = false;
                    aborted = true;
                    stopProgress();
                    showResult();
                    return;
                }
                progress -= 500;
                log.fine("update prog to " + progress);
                progressbar.setValue(progress);
            }
        });
        private String html;
        private boolean updates;

        /**
         * The timer is stopped before the dialog is disposed so that no further tick touches a
         * closed dialog.
         */
        private void stopProgress() {
            updateProgressTimer.stop();
            progressDialog.dispose();
        }

        /**
         * displays result..
         */
        public void showResult() {
            if (isCanceled()) {
                return;
            }

            HtmlDialog htmld = getResultDialog(f, updates, html);
            htmld.setVisible(true);
        }

        public void checkNow() {
            try {
                final HttpURLConnection huc = createConnection();

                // init progressbar
                int timeoutMillis = huc.getConnectTimeout();
                // The bar is sized from the connection's own connect timeout plus a 200 ms margin,
                // so it runs out just after the network call should have timed out.
                int max = timeoutMillis + 200;
                progress = max;
                progressbar.setMaximum(max);
                progressbar.setValue(progress);
                // If modal, setVisible below blocks until the dialog is disposed, which is why the
                // timer and worker are started before it is shown.
                progressDialog.setModal(modal);
                // show progress and go..
                updateProgressTimer.start();
                new SwingWorker3() {

                    @Override
                    public Object construct() {
                        try {
                            // If the timer aborted while this call was blocked, the outcome is
                            // dropped.
                            updates = contactServer(huc);
                            if (aborted) {
                                return null;
                            }
                            // Stopping the timer as soon as the reply is in prevents a late tick
                            // from declaring a timeout for a call that succeeded.
                            updateProgressTimer.stop();
                            html = getResponseText();

                        } catch (IOException e) {
                            if (aborted) {
                                return null;
                            }
                            onError(e);
                        }
                        return null;
                    }

                    @Override
                    public void finished() {
                        // Runs after construct; on an aborted check the timer has already closed
                        // the progress dialog and shown the timeout result.
                        if (aborted) {
                            return;
                        }
                        stopProgress();
                        showResult();
                    }
                }.start();

                progressDialog.setVisible(true);

            } catch (IOException e) {
                onError(e);
                showResult();
            }
        }

        private void onError(IOException e) {
            log.log(Level.FINE, "exception", e);
            html = getErrorHtml(e);
            updates = false;
        }
    }

    /**
     * The full stack trace and the target URL go into a preformatted block of the error page.
     */
    private String getErrorHtml(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        return getErrorHtml(stackTrace + "\nurl=" + UPDATE_URL);
    }

    private String getErrorHtml(String preErrorDetails) {
        return new String(
            "<html><body>"
            + "<h2>Error contacting server:</h2>"
            + "<p>Looks like there was a problem contacting the server.. Maybe your network settings need adjusting?</p>"
            + "<p>You can paste this text into an email and send to:<p><a href=\"mailto:support@updates.example\">support@updates.example</a></p></p>"
            + "<pre>" + preErrorDetails + "</pre>"
            + "</body></html>");
    }

    /**
     * Builds the dialog that shows the result.
     */
    private HtmlDialog getResultDialog(Frame f, boolean updates, String html) {
        HtmlDialog htmlDialog = new HtmlDialog(f, title, false);
        htmlDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        htmlDialog.setLaunchUrls(true);
        htmlDialog.setModal(modal);

        String statusText = updates ? "updates found" : "no updates found";
        try {
            String versionText = readResource("version.txt", "UTF-8");
            if (versionText != null) {
                String datePattern = "yyyyMMdd";
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    Date buildDate = sdf.parse(versionText.substring(0, datePattern.length()));
                    SimpleDateFormat buildDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                    buildDateFormat.setTimeZone(sdf.getTimeZone());
                    String buildDateString = buildDateFormat.format(buildDate);

                    statusText += " (This version build on " + buildDateString + ")";
                } catch (IndexOutOfBoundsException e) {
                    log.log(Level.WARNING, "versionText probably too short=" + versionText, e);
                } catch (ParseException e) {
                    log.log(Level.WARNING, "bad versionText? =" + versionText, e);
                }
            } else {
                log.fine("versionText null");
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "exception", e);
        }
        htmlDialog.setStatusText(statusText);
        htmlDialog.loadHtml(html);
        return htmlDialog;
    }

    /**
     * Stores the modality on this checker for both the progress and result dialogs and starts a
     * new interactive check; the frame may be null, as main passes.
     */
    public void checkNow(Frame f, boolean modal) {
        this.modal = modal;
        new GuiChecker(f).checkNow();
    }

    /**
     * Just check for updates quietly.
     * 
     * @throws IOException
     */
    public boolean checkForUpdates() throws IOException {
        HttpURLConnection huc = createConnection();
        return contactServer(huc);
    }

    /**
     * Performs the check immediately and synchronously. It returns null when the server reports no
     * updates. Otherwise, on success or on any exception, it returns an unnamed Action that opens
     * a dialog built in advance, with a green or red icon and a matching tooltip.
     */
    public Action getUpdatesAction(Frame f) {

        String html = "";
        boolean wasError = false;
        boolean wereUpates = false;
        try {
            wereUpates = checkForUpdates();
            if (!wereUpates) {
                return null;
            }
            html = getResponseText();
        } catch (Exception e) {
            html = getErrorHtml(e);
            wasError = true;
        }
        final HtmlDialog dialog = getResultDialog(f, wereUpates, html);
        return ActionBuilder.getInstance().init(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(true);
            }
        }).
            icon(ImageProvider.getInstance().getIcon(wasError ? "icons/16/ledred.png" : "icons/16/ledgreen.png")).
            tooltip(wasError ? "Error connecting to server for update info, click here for details" : "A Newer version is available! click here for details").
            name("").
            get();
    }

    /**
     * Runs an interactive modal check with no parent frame.
     */
    public static void main(String[] args) {
        UpdateChecker uc = new UpdateChecker();
        uc.checkNow(null, true);
    }
}
