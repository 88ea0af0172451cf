/*
 * An in-app browser: a WebView with a toolbar, a hideable address bar and a page progress bar.
 * onCreate reads the home page and its on/off flag from shared preferences and configures the
 * WebView. It then loads whatever the address bar holds through doGoTo, unless restored state
 * already has history. Timeout, connect and I/O errors are retried on the failing URL up to a
 * fixed limit. Scan intents reach onNewIntent, and their text is replayed as key events into the
 * focused page from a timer thread.
 */
package com.garrobex.mobileorder;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Timer;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Retries allowed for network errors. m_iReloadTimes is never reset in this class, so the
     * limit counts errors across all pages loaded by one activity instance.
     */
    private static final int MAX_RELOAD_TIMES = 3;
    public static final String RESTOCK_LOGIN_PAGE = "https://vendor.example/app/login";
    /**
     * Static, so isActive reflects the most recent create, scan intent, home press or destroy
     * across every instance.
     */
    private static boolean m_bActive = false;

    /**
     * Default only; loadPreferences overwrites it with the stored value when one exists.
     */
    private String m_strHomePage = RESTOCK_LOGIN_PAGE;
    private String m_strLastGoToURL = "";
    private boolean m_bHomePageOn = false;
    private Menu m_Menu = null;
    /**
     * Task and timer for a single key replay; postData replaces both on every scan intent.
     */
    private MOTimerTask m_taskPost = null;
    private Timer m_timerPost = null;

    private TextView mTitle;
    private WebView wvBrowser;
    private EditText txtURL;
    private ProgressBar mProgress;
    private Button btnGo;
    private RelativeLayout layoutAddress;

    private int m_iReloadTimes = 0;
    /**
     * The replay task reads this field at run time, not the string passed to setData.
     */
    private String m_strData = "";

    private final View.OnClickListener btnGoOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            doGoTo();
        }
    };

    /**
     * Only Enter is consumed: it navigates and hides the address bar. Any other key returns false,
     * so the EditText handles it normally.
     */
    private final View.OnKeyListener txtAddressOnClick = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean bRes = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                doGoTo();
                showUrlControls(false);
                bRes = true;
            }
            return bRes;
        }
    };

    public void loadPreferences() {
        // Mode 0 is private mode. Each default is the field's current value, so a missing key
        // leaves the field unchanged.
        SharedPreferences mySharedPrefs = this.getSharedPreferences(MobileOrder.MGPREFS, 0);
        m_strHomePage = mySharedPrefs.getString("home_page_defined", m_strHomePage);
        m_bHomePageOn = mySharedPrefs.getBoolean("home_page", m_bHomePageOn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences load before the views, so the address bar below starts with the stored home
        // page.
        loadPreferences();

        // requestWindowFeature must run before setContentView, which is why this check precedes
        // the layout call.
        if (Integer.parseInt(Build.VERSION.SDK) < 11) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        setContentView(R.layout.mo_browser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        mProgress = (ProgressBar) findViewById(R.id.page_progress);
        mProgress.setMax(100);
        layoutAddress = (RelativeLayout) findViewById(R.id.layoutAddress);
        txtURL = (EditText) findViewById(R.id.txtURL);
        txtURL.setOnKeyListener(txtAddressOnClick);
        txtURL.requestFocus();
        txtURL.setFocusableInTouchMode(true);
        txtURL.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // doGoTo later reads this field, so this text is the page loaded on a fresh start unless
        // the check below replaces it.
        txtURL.setText(m_strHomePage);

        btnGo = (Button) findViewById(R.id.btnGo);
        btnGo.setOnClickListener(btnGoOnClick);

        wvBrowser = (WebView) findViewById(R.id.wvBrowser);
        wvBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MobileOrderApp.gLogger.putt("WebViewClient.onPageStarted (%s)\n", url);
                // The address bar hides on every navigation, including links followed inside the
                // page.
                showUrlControls(false);
                if (mProgress.getVisibility() != View.VISIBLE) {
                    mProgress.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MobileOrderApp.gLogger.putt("WebViewClient.onPageFinished (%s)\n", url);
                if (mProgress.getVisibility() == View.VISIBLE) {
                    mProgress.setVisibility(View.GONE);
                }
                // Keeps the address bar on the URL actually reached after any redirects.
                txtURL.setText(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                MobileOrderApp.gLogger.putt("WebViewClient.onReceivedError\n");
                MobileOrderApp.gLogger.putt("error code: %d\n", errorCode);
                MobileOrderApp.gLogger.putt("description: %s\n", description);
                MobileOrderApp.gLogger.putt("fault URL: %s\n", failingUrl);

                // Only these three network errors are retried. Any other error shows a toast and
                // hides the progress bar.
                if (errorCode == WebViewClient.ERROR_TIMEOUT
                        || errorCode == WebViewClient.ERROR_CONNECT
                        || errorCode == WebViewClient.ERROR_IO) {
                    mProgress.setVisibility(View.GONE);

                    // The counter is incremented before the check, so errors one to three each
                    // trigger a reload and the fourth gives up with a plain toast.
                    m_iReloadTimes++;
                    if (m_iReloadTimes <= MAX_RELOAD_TIMES) {
                        Toast.makeText(getApplicationContext(), "Can't open page: " + failingUrl
                                        + "\nTrying to load again", Toast.LENGTH_LONG)
                                .show();
                        MobileOrderApp.gLogger.putt("try to load URL again: %s\n", failingUrl);
                        wvBrowser.loadUrl(failingUrl);
                    } else {
                        Toast.makeText(getApplicationContext(), "Can't open page: "
                                + failingUrl, Toast.LENGTH_LONG).show();
                        MobileOrderApp.gLogger.putt("Max retry attempt reached\n");
                        if (mProgress.getVisibility() == View.VISIBLE) {
                            mProgress.setVisibility(View.GONE);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Can't open page: " + failingUrl,
                            Toast.LENGTH_LONG).show();
                    if (mProgress.getVisibility() == View.VISIBLE) {
                        mProgress.setVisibility(View.GONE);
                    }
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        wvBrowser.getSettings().setJavaScriptEnabled(true);
        wvBrowser.setClickable(true);
        wvBrowser.setFocusable(true);
        wvBrowser.requestFocus(View.FOCUS_DOWN);
        wvBrowser.getSettings().setSupportZoom(true);
        wvBrowser.getSettings().setBuiltInZoomControls(true);
        wvBrowser.getSettings().setLoadsImagesAutomatically(true);
        wvBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvBrowser.getSettings().setSupportMultipleWindows(true);

        wvBrowser.getSettings().setSaveFormData(true);
        wvBrowser.getSettings().setSavePassword(true);

        showUrlControls(false);

        // Restoring after the settings above lets the restored page load with JavaScript and zoom
        // already configured.
        if (savedInstanceState != null) {
            wvBrowser.restoreState(savedInstanceState);
        }

        wvBrowser.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgress.setProgress(progress);
            }
        });

        // With the home-page option on and no registration (isRegistered returns 0), a home page
        // outside the login page's domain triggers a dialog. Its OK button switches back to the
        // login page. With the option off, the stored home page is ignored and the login page is
        // used.
        if (m_bHomePageOn) {
            // check license
            if (MobileOrder.isRegistered() == 0) {
                if (!m_strHomePage.contains("vendor.example")) {
                    showDialog("Mobile Order Unlicensed\nTo keep this page as home,\nplease license Mobile Order");
                }
            }
        } else
            txtURL.setText(RESTOCK_LOGIN_PAGE);

        // A fresh start always loads the address bar's URL. After a restore, it loads only when no
        // history came back, so the restored page is not replaced.
        if (savedInstanceState == null || wvBrowser.copyBackForwardList().getSize() == 0) {
            doGoTo();
        }

        m_bActive = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the scan action is handled; its "data" extra is stored and replayed as key presses.
        if (intent.getAction().contentEquals("com.garrobex.mobileorder.SCAN")) {
            m_bActive = true;
            m_strData = intent.getStringExtra("data");
            postData(m_strData);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);

        // Only the first menu is kept; later inflations do not replace the reference.
        if (m_Menu == null)
            m_Menu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so back and forward are enabled from the WebView's
        // current history.
        menu.findItem(R.id.menu_back).setEnabled(wvBrowser.canGoBack());
        menu.findItem(R.id.menu_forward).setEnabled(wvBrowser.canGoForward());
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRes = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // The up arrow clears the static active flag before finishing.
            case android.R.id.home:
                m_bActive = false;
                finish();
                bRes = true;
                break;
            case R.id.menu_back:
                if (wvBrowser.canGoBack()) {
                    wvBrowser.goBack();
                }
                bRes = true;
                break;
            case R.id.menu_forward:
                if (wvBrowser.canGoForward()) {
                    wvBrowser.goForward();
                }
                bRes = true;
                break;
            // These two items leave bRes false even though they are handled.
            case R.id.menu_goto:
                showUrlControls(true);
                break;
            case R.id.menu_options:
                showOptions();
                break;
        }
        return bRes;
    }

    protected void onDestroy() {
        m_bActive = false;

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView saves its history into the same bundle that onCreate passes to restoreState.
        wvBrowser.saveState(outState);
    }

    protected void doGoTo() {
        try {
            String sURL = txtURL.getText().toString();
            String strHttp = "http://";
            String strHttps = "https://";
            if (sURL.indexOf(strHttp) == 0 || sURL.indexOf(strHttps) == 0) {
                wvBrowser.loadUrl(sURL);
            } else {
                sURL = strHttp + sURL;
                wvBrowser.loadUrl(sURL);
            }
            m_strLastGoToURL = sURL;
        } catch (Exception e) {
            // do nothing
        }
    }

    private void showOptions() {
        Intent optionsIntent = new Intent(getApplicationContext(),
                BrowserOptionsActivity.class);
        startActivity(optionsIntent);
    }

    private void showUrlControls(boolean bShow) {
        if (bShow) {
            layoutAddress.setVisibility(View.VISIBLE);
            txtURL.setVisibility(View.VISIBLE);
            btnGo.setVisibility(View.VISIBLE);
            // Before the first doGoTo, the bar shows the WebView's current URL instead.
            if (m_strLastGoToURL.length() == 0) {
                txtURL.setText(wvBrowser.getUrl());
            } else {
                txtURL.setText(m_strLastGoToURL);
            }

        } else {
            layoutAddress.setVisibility(View.GONE);
            txtURL.setVisibility(View.GONE);
            btnGo.setVisibility(View.GONE);
        }

    }

    /**
     * Schedules the task after 1 ms with a 100000 ms period, but run cancels both the task and the
     * timer on its first pass, so the replay runs once. m_timerPost is assigned before scheduling,
     * so run sees the new timer.
     */
    private void postData(final String strData) {
        (m_taskPost = new MOTimerTask() {

            @Override
            public void run() {
                //consider it needs single execute so cancel timer and task
                m_taskPost.cancel();
                m_timerPost.cancel();

                if (m_strData != null) {

                    // Instrumentation.sendKeySync cannot be called from the main thread, which is
                    // why the replay runs on the Timer thread.
                    char[] data = new char[m_strData.length()];
                    KeyCharacterMap km = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

                    m_strData.getChars(0, m_strData.length(), data, 0);
                    // getEvents returns null when a character has no mapping on the built-in
                    // keyboard, and the loop guard then sends nothing.
                    KeyEvent[] ke = km.getEvents(data);
                    // Each event is sent as it is, so a capital letter keeps its Shift state.
                    for (int i = 0; ke != null && i < ke.length; i++) {
                        new Instrumentation().sendKeySync(ke[i]);
                    }
                }
            }
        }).setData(strData);

        m_timerPost = new Timer();
        m_timerPost.scheduleAtFixedRate(m_taskPost, 1, 100000);
    }

    //simulate keypress
    private void simulateKeystroke(int KeyCode) {
        Instrumentation inst = new Instrumentation();
        inst.sendKeyDownUpSync(KeyCode);
    }

    /**
     * True from onCreate or a scan intent until the up arrow or onDestroy clears it.
     */
    public static final boolean isActive() {
        return m_bActive;
    }

    private void showDialog(String strMessage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BrowserActivity.this);

        alertDialog.setTitle("Mobile Order");
        alertDialog.setMessage(strMessage);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK resets the address bar to the login page, loads it and clears history, so
                // back cannot return to the previous page.
                txtURL.setText(RESTOCK_LOGIN_PAGE);
                doGoTo();
                wvBrowser.clearHistory();
            }
        });
        alertDialog.show();
    }
}
