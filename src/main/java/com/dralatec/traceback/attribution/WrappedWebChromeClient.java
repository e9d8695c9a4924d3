/*
 * Stands between a WebView and another WebChromeClient and passes each overridden callback on
 * unchanged. Each callback goes to the wrapped client when one was given and otherwise falls back
 * to WebChromeClient's own default. Methods that return a value return the result of whichever of
 * the two ran. The wrapped client and a label are fixed at construction, and
 * getWrappedWebChromeClient exposes the client through WebChromeClientWrapper.
 */
package com.dralatec.traceback.attribution;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dralatec.traceback.WebChromeClientWrapper;

class WrappedWebChromeClient extends WebChromeClient implements WebChromeClientWrapper {

    /**
     * Set once at construction; this class only stores it and returns it.
     */
    private String label;

    /**
     * May be null, in which case every callback below uses WebChromeClient's default instead.
     */
    private WebChromeClient wrappedClient;

    // region Setup

    WrappedWebChromeClient(WebChromeClient wrappedClient, String label) {
        super();
        this.wrappedClient = wrappedClient;
        this.label = label;
    }

    @Override
    public WebChromeClient getWrappedWebChromeClient() {
        // Returns the client given at construction, which may be null.
        return wrappedClient;
    }

    public final String getLabel() {
        return label;
    }

    // endregion Setup

    // region Delegation

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress values are passed through unchanged; this wrapper does not read them.
        if (wrappedClient != null) wrappedClient.onProgressChanged(view, newProgress);
        else super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (wrappedClient != null) wrappedClient.onReceivedTitle(view, title);
        else super.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if (wrappedClient != null) wrappedClient.onReceivedIcon(view, icon);
        else super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        if (wrappedClient != null) wrappedClient.onReceivedTouchIconUrl(view, url, precomposed);
        else super.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The callback object itself is forwarded, so the wrapped client is responsible for
        // calling onCustomViewHidden on it; this wrapper never calls it.
        if (wrappedClient != null) wrappedClient.onShowCustomView(view, callback);
        else super.onShowCustomView(view, callback);
    }

    @Deprecated
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // Deprecated callbacks are forwarded as well, so a wrapped client that still overrides
        // them sees each call.
        if (wrappedClient != null) wrappedClient.onShowCustomView(view, requestedOrientation, callback);
        else super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        if (wrappedClient != null) wrappedClient.onHideCustomView();
        else super.onHideCustomView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The result tells the WebView whether a new window will be supplied through resultMsg;
        // with no wrapped client, the default is false and no window is opened.
        if (wrappedClient != null) return wrappedClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (wrappedClient != null) wrappedClient.onRequestFocus(view);
        else super.onRequestFocus(view);
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (wrappedClient != null) wrappedClient.onCloseWindow(window);
        else super.onCloseWindow(window);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true means the handler shows the dialog itself and must confirm or cancel
        // result. The default false lets the WebView show its own alert.
        if (wrappedClient != null) return wrappedClient.onJsAlert(view, url, message, result);
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (wrappedClient != null) return wrappedClient.onJsConfirm(view, url, message, result);
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // As with the alert, a true result obliges the handler to answer result, here with the
        // entered text or a cancel.
        if (wrappedClient != null) return wrappedClient.onJsPrompt(view, url, message, defaultValue, result);
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // The answer given through result decides whether the page may unload; the returned
        // boolean only says who handles it.
        if (wrappedClient != null) return wrappedClient.onJsBeforeUnload(view, url, message, result);
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Deprecated
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The quotaUpdater is forwarded untouched, and the wrapped client decides the new quota
        // through it.
        if (wrappedClient != null) wrappedClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        else super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    @Deprecated
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        if (wrappedClient != null) wrappedClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        else super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The callback is forwarded so the wrapped client can answer the prompt; this wrapper
        // gives no answer of its own.
        if (wrappedClient != null) wrappedClient.onGeolocationPermissionsShowPrompt(origin, callback);
        else super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (wrappedClient != null) wrappedClient.onGeolocationPermissionsHidePrompt();
        else super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onPermissionRequest(PermissionRequest permission) {
        // The request object is passed on, so the wrapped client must grant or deny it; with no
        // wrapped client, the default handling denies it.
        if (wrappedClient != null) wrappedClient.onPermissionRequest(permission);
        else super.onPermissionRequest(permission);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest permission) {
        if (wrappedClient != null) wrappedClient.onPermissionRequestCanceled(permission);
        else super.onPermissionRequestCanceled(permission);
    }

    @Deprecated
    @Override
    public boolean onJsTimeout() {
        if (wrappedClient != null) return wrappedClient.onJsTimeout();
        return super.onJsTimeout();
    }

    @Deprecated
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        if (wrappedClient != null) wrappedClient.onConsoleMessage(message, lineNumber, sourceID);
        else super.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // A true result marks the message as handled; the default false leaves it to the WebView's
        // normal console handling.
        if (wrappedClient != null) return wrappedClient.onConsoleMessage(consoleMessage);
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // With no wrapped client, the default poster is null.
        if (wrappedClient != null) return wrappedClient.getDefaultVideoPoster();
        return super.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (wrappedClient != null) return wrappedClient.getVideoLoadingProgressView();
        return super.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // The history callback is forwarded so the wrapped client can supply visited URLs through
        // it.
        if (wrappedClient != null) wrappedClient.getVisitedHistory(callback);
        else super.getVisitedHistory(callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A true result obliges the handler to call filePathCallback later, with null on cancel;
        // the default false means no chooser is shown.
        if (wrappedClient != null) return wrappedClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        else return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    // endregion Delegation
}
