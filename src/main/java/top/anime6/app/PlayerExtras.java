package top.anime6.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Rational;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

/**
 * Доп. управление для HTML5-плеера в фуллскрине:
 *  - двойной тап в крайних зонах экрана — перемотка ±10 сек внутри фрейма
 *    с &lt;video&gt;.
 *  - свайп ВВЕРХ/ВНИЗ по левой/правой половине экрана — яркость/громкость.
 *  - PiP (maybePip) с растягиванием видео на всё окно и паузой после закрытия PiP.
 * Жесты не начинаются, пока страница сообщает о касании в меню/панели плеера.
 */
public class PlayerExtras {

    public interface Full { View get(); }

    private final Activity act;
    private WebView web;
    private final Full full;
    private final AudioManager audio;
    private final float density;
    private final int slop;

    // скрипт управления внутри фреймов с видео
    private static final String FRAME_JS =
        "(function(){if(window.__apx)return;window.__apx=1;" +
        "var pipEl=null;" +
        "function vid(){var v=document.querySelectorAll('video');" +
        "for(var i=0;i<v.length;i++){if(v[i].duration)return v[i];}return null;}" +
        // сообщаем родительскому окну, что в этом фрейме запущено видео
        "function up(){if(window.parent!==window){try{window.parent.postMessage({__apx:'playing'},'*');}catch(x){}}}" +
        // касание внутри меню/панели плеера — тогда жест не начинаем
        "function ngm(t){try{" +
        "if(document.querySelector('.agp-menu.is-open,.agp-kb.active'))return 1;" +
        // элементы больше 60% экрана пропускаем — иначе за меню сошёл бы
        // сам плеер или страница во весь экран
        "var fe=document.fullscreenElement||document.webkitFullscreenElement,A=innerWidth*innerHeight*0.6;" +
        "for(var n=t,i=0;n&&n.nodeType===1&&i<25;n=n.parentElement,i++){" +
        "if(n===fe||n===document.body||n===document.documentElement)break;" +
        "if(n.matches('.agp-menu,.agp-kdd,.agp-kdc'))return 1;" +
        "if(n.offsetWidth*n.offsetHeight>A)continue;" +
        "if(n.matches('[role=menu],[role=listbox],[role=dialog],select'))return 1;" +
        "var oy=getComputedStyle(n).overflowY;" +
        "if((oy==='auto'||oy==='scroll')&&n.scrollHeight>n.clientHeight+2)return 1;" +
        "var c=typeof n.className==='string'?n.className:'';" +
        "if(/menu|setting|popup|dropdown|quality|playlist/i.test(c)&&!n.querySelector('video'))return 1;" +
        "}}catch(x){}return 0;}" +
        "function ngs(e){var t=e.target;if(t&&t.nodeType!==1)t=t.parentElement;" +
        "if(ngm(t)){try{if(window.ApxBridge)window.ApxBridge.noGesture();}catch(x){}}}" +
        // ловим касание в capture-фазе, до обработчиков страницы
        "window.addEventListener('touchstart',ngs,{capture:true,passive:true});" +
        "window.addEventListener('pointerdown',function(e){if(e.pointerType==='touch')ngs(e);},true);" +
        "function mark(el){if(pipEl&&pipEl!==el)pipEl.removeAttribute('data-apx-pip');pipEl=el;}" +
        // play не всплывает — слушаем в capture
        "document.addEventListener('play',function(e){if(e.target&&e.target.tagName==='VIDEO'){mark(e.target);up();}},true);" +
        "function pip(on){var s=document.getElementById('__apxs');" +
        "if(!s){s=document.createElement('style');s.id='__apxs';" +
        "s.textContent='[data-apx-pip]{position:fixed!important;left:0!important;top:0!important;right:0!important;" +
        "bottom:0!important;width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;" +
        "margin:0!important;border:0!important;transform:none!important;z-index:2147483647!important;" +
        "background:#000!important;object-fit:contain}" +
        "html.__apxp,html.__apxp body{overflow:hidden!important}';" +
        "(document.head||document.documentElement).appendChild(s);}" +
        // в PiP растягиваем отмеченный элемент (video или iframe с ним) на всё окно
        "if(on&&pipEl){pipEl.setAttribute('data-apx-pip','');document.documentElement.classList.add('__apxp');}" +
        "else{if(pipEl)pipEl.removeAttribute('data-apx-pip');document.documentElement.classList.remove('__apxp');}" +
        "}" +
        "window.addEventListener('message',function(e){var d=e.data;" +
        "if(!d||typeof d!=='object'||!d.__apx)return;" +
        "if(d.__apx==='playing'){var f=document.querySelectorAll('iframe');" +
        "for(var i=0;i<f.length;i++){if(f[i].contentWindow===e.source){mark(f[i]);up();break;}}return;}" +
        "if(d.__apx==='pip'){pip(!!d.on);return;}" +
        "var v=vid();if(!v)return;" +
        "if(d.__apx==='vol0'){window.__apxv0=v.muted?0:v.volume;return;}" +
        "if(d.__apx==='vol'){" +
        "var nv=Math.max(0,Math.min(1,(window.__apxv0==null?v.volume:window.__apxv0)+d.p/100));" +
        "v.volume=nv;if(nv>0&&v.muted)v.muted=false;" +
        "var g=document.getElementById('__apxv');if(!g){g=document.createElement('div');g.id='__apxv';" +
        "g.style.cssText='position:fixed;left:50%;top:42%;transform:translate(-50%,-50%);z-index:2147483647;" +
        "background:rgba(24,25,26,.85);color:#fff;padding:8px 18px;border-radius:10px;font:600 16px sans-serif;pointer-events:none';}" +
        "(document.fullscreenElement||document.webkitFullscreenElement||document.body).appendChild(g);" +
        "g.textContent='Громкость '+Math.round(nv*100)+'%';" +
        "clearTimeout(window.__apxvt);window.__apxvt=setTimeout(function(){g.remove();},800);return;}" +
        "if(d.__apx==='seek'){if(document.querySelector('.agp'))return;" +
        "v.currentTime=Math.max(0,Math.min((v.duration||1e9)-1,v.currentTime+d.d));" +
        "var t=document.createElement('div');t.textContent=(d.d<0?'\\u221210':'+10')+' \\u0441\\u0435\\u043a';" +
        "t.style.cssText='position:fixed;left:50%;top:42%;transform:translate(-50%,-50%);z-index:2147483647;" +
        "background:rgba(24,25,26,.85);color:#fff;padding:8px 18px;border-radius:10px;font:600 16px sans-serif;pointer-events:none';" +
        "(document.fullscreenElement||document.webkitFullscreenElement||document.body).appendChild(t);" +
        "setTimeout(function(){t.remove();},700);" +
        // пауза после закрытия PiP
        "}else if(d.__apx==='pause'){try{v.pause();}catch(x){}}" +
        "});})();";

    private void send(String js) {
        // рассылаем сообщение окну страницы и рекурсивно всем вложенным фреймам
        try {
            // The message goes to every frame, however deeply nested, because the <video> may live
            // in a cross-origin iframe that only the injected script inside that frame can reach.
            // Frames that can't be accessed are skipped.
            web.evaluateJavascript("(function(m){function b(w){try{w.postMessage(m,'*');}catch(e){}"
                + "try{for(var i=0;i<w.frames.length;i++)b(w.frames[i]);}catch(e){}}b(window);})(" + js + ")", null);
        } catch (Exception ignore) {}
    }

    // ---- стейт жеста ----
    private float downX, downY, lastY, startBright;
    private long downT, lastTapT;
    private float lastTapX;
    private int mode;          // 0 ничего, 1 яркость, 2 громкость, 3 погашен, -1 не наш
    private int lastVolP;
    /**
     * This is volatile because noGesture() is called on the WebView's JavaScript binder thread
     * while onTouch reads the value on the UI thread.
     */
    private volatile long noGestureAt; // когда страница сообщила о касании в меню
    private boolean inPip, wasPip;
    private TextView hint;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable hideRun = () -> { if (hint != null) hint.setVisibility(View.GONE); };

    public PlayerExtras(Activity act, WebView web, Full full) {
        this.act = act; this.web = web; this.full = full;
        audio = (AudioManager) act.getSystemService(Activity.AUDIO_SERVICE);
        density = act.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(act).getScaledTouchSlop();
    }

    /** Сменился активный WebView — слать события в него. */
    public void setCurrent(WebView w) { web = w; }

    /** Повесить на веб-вью: мост «на странице открыто меню» + скрипт во все фреймы. */
    @SuppressLint({"AddJavascriptInterface", "RequiresFeature"})
    public void attach(WebView v) {
        try { v.addJavascriptInterface(new Bridge(), "ApxBridge"); } catch (Exception ignore) {}
        // скрипт внедряется во фреймы любых источников
        try {
            // Without this feature the bridge is still added but no frame script runs, so volume,
            // seek, PiP stretching and pause do nothing.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                WebViewCompat.addDocumentStartJavaScript(v, FRAME_JS,
                        Collections.singleton("*"));
        } catch (Exception ignore) {}
    }

    /** Страница сообщила, что у неё открыто своё меню — тачи не трогаем. */
    public class Bridge {
        @JavascriptInterface public void noGesture() { noGestureAt = SystemClock.uptimeMillis(); }
    }
    /**
     * Both times use the uptimeMillis clock, because MotionEvent event times share that time base.
     * If the page had no menu touch, noGestureAt stays at 0, so this is false for every real down
     * time.
     */
    private boolean blocked() {
        // событие страницы пришло позже нашего тача = касание в меню/панели
        return noGestureAt >= downT;
    }

    /** Решает судьбу сырого жеста с вьюшки фуллскрина. true = съели, не отдавать страницу. */
    public boolean onTouch(MotionEvent e) {
        View fs = full.get();
        // While in PiP, and whenever there is no fullscreen view, every touch goes straight to the
        // page.
        if (fs == null || inPip) return false;
        int w = fs.getWidth(), h = fs.getHeight();
        if (w <= 0 || h <= 0) return false;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX(); downY = e.getY(); lastY = downY; downT = e.getEventTime();
                mode = 0;
                return false;
            case MotionEvent.ACTION_MOVE: {
                // A second finger before a swipe has begun hands the whole gesture to the page, for
                // example for pinch zoom, and mode -1 keeps it there until the next down. A swipe
                // already begun, or cancelled, stays ours to its end.
                if (e.getPointerCount() > 1 && mode <= 0) { mode = -1; return false; }
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                if (mode == 3) return true; // жест погашен — глотаем до конца
                // Once the page's ApxBridge has reported a touch in its menu after this gesture
                // began, the adjustment is undone: volume goes back to the level captured by
                // 'vol0' (p:0) and brightness goes back to startBright. mode 3 then swallows the
                // rest of the gesture, so the page never gets a partial swipe.
                if (mode > 0 && blocked()) {
                    // страница сообщила о меню — откатываем громкость/яркость и гасим жест
                    if (mode == 2) send("{__apx:'vol',p:0}");
                    else {
                        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
                        lp.screenBrightness = startBright; act.getWindow().setAttributes(lp);
                    }
                    mode = 3; hideSoon(); return true;
                }
                if (mode == 0) {
                    // у краёв экрана (сверху, снизу, по бокам) жест не начинаем
                    boolean edge = downY < h * 0.12f || downY > h * 0.80f
                                   || downX < 24 * density || downX > w - 24 * density;
                    // A mostly horizontal move past slop marks the touch as not ours for the rest
                    // of the gesture, so the page's own horizontal seeking still works.
                    if (Math.abs(dx) > slop && Math.abs(dx) >= Math.abs(dy)) { mode = -1; return false; }
                    // A vertical swipe has to go past twice the slop and be at least 1.5 times
                    // steeper than it is wide. Until then mode stays 0 and the move is passed on
                    // to the page.
                    if (!(Math.abs(dy) > slop * 2 && Math.abs(dy) > Math.abs(dx) * 1.5f) || edge) return false;
                    if (blocked()) { mode = -1; return false; }
                    // слишком быстрое движение после нажатия — жест не начинаем
                    if (e.getEventTime() - downT < 60) return false;
                    mode = downX < w / 2f ? 1 : 2; // левая половина — яркость, правая — громкость
                    startBright = currentBrightness();
                    // 'vol0' makes each frame store its current volume, or 0 if muted, as the base
                    // that later 'vol' offsets are added to. lastVolP is reset so the first
                    // nonzero step is always sent.
                    if (mode == 2) { lastVolP = 0; send("{__apx:'vol0'}"); }
                    // отменяем для страницы уже начатое касание синтезированным ACTION_CANCEL
                    MotionEvent cn = MotionEvent.obtain(e);
                    cn.setAction(MotionEvent.ACTION_CANCEL);
                    act.getWindow().superDispatchTouchEvent(cn);
                    cn.recycle();
                }
                if (mode == -1) return false;
                // A drag of 70% of the view height moves the value by a full 1.0. For example, if
                // h=1000, a 350 px drag upward gives frac=+0.5.
                float frac = -(e.getY() - downY) / (h * 0.7f); // вверх = плюс
                if (mode == 1) {
                    // The lower bound is 0.02 rather than 0, so the screen can't be swiped fully
                    // dark.
                    float b = clamp(startBright + frac, 0.02f, 1f);
                    WindowManager.LayoutParams lp = act.getWindow().getAttributes();
                    lp.screenBrightness = b; act.getWindow().setAttributes(lp);
                    show("Яркость " + Math.round(b * 100) + "%");
                } else {
                    // p is a percent offset from the volume captured at gesture start, not an
                    // absolute level. It is only sent when the rounded value changes, which limits
                    // how many messages reach the frames.
                    int p = Math.round(clamp(frac, -1f, 1f) * 100);
                    if (p != lastVolP) { lastVolP = p; send("{__apx:'vol',p:" + p + "}"); }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A gesture that was consumed stays consumed through cancel, so the page never
                // sees half of it. The hint fades out later instead of disappearing at once.
                if (mode > 0) { mode = 0; hideSoon(); return true; }
                mode = 0; return false;
            case MotionEvent.ACTION_UP: {
                if (mode > 0) { mode = 0; hideSoon(); return true; }
                long t = e.getEventTime();
                // A tap is counted only if it is under 250 ms and stays within slop on both axes.
                // Anything else leaves lastTapT unchanged.
                if (t - downT < 250 && Math.abs(e.getX() - downX) < slop && Math.abs(e.getY() - downY) < slop) {
                    // Only the outer 35% on each side counts for seeking. Taps in the middle 30%
                    // only update lastTapT and lastTapX.
                    boolean edge = downX < w * 0.35f || downX > w * 0.65f;
                    // перемотка — двойной тап в крайней зоне, оба тапа с одной стороны
                    boolean sameSide = (downX < w / 2f) == (lastTapX < w / 2f);
                    if (edge && t - lastTapT < 320 && sameSide) {
                        send("{__apx:'seek',d:" + (downX < w / 2f ? -10 : 10) + "}");
                        // Resetting the time means a third quick tap starts a new pair and doesn't
                        // trigger a second seek.
                        lastTapT = 0;
                    } else {
                        lastTapT = t; lastTapX = downX;
                    }
                }
                mode = 0;
                return false;
            }
            default:
                // Pointer up and down and other actions are swallowed only while a brightness or
                // volume gesture is active.
                return mode > 0;
        }
    }

    private float currentBrightness() {
        float b = act.getWindow().getAttributes().screenBrightness;
        // A negative value means the window follows the system setting. The system value is on a
        // 0–255 scale, so 128 becomes about 0.5. If it can't be read, the middle value is used.
        if (b < 0) {
            try { b = Settings.System.getInt(act.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255f; } catch (Exception e) { b = 0.5f; }
        }
        return b;
    }

    private void show(String text) {
        if (hint == null) {
            hint = new TextView(act);
            hint.setTextColor(Color.WHITE);
            hint.setTextSize(16);
            int p = (int) (14 * density);
            hint.setPadding(p, p / 2, p, p / 2);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC18191A); bg.setCornerRadius(10 * density);
            hint.setBackground(bg);
        }
        FrameLayout root = (FrameLayout) act.getWindow().getDecorView();
        if (hint.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            root.addView(hint, lp);
        }
        hint.bringToFront();
        hint.setText(text); hint.setVisibility(View.VISIBLE);
        // This cancels any pending hide so the hint stays visible for as long as the gesture keeps
        // updating it.
        ui.removeCallbacks(hideRun);
    }

    private void hideSoon() { ui.removeCallbacks(hideRun); ui.postDelayed(hideRun, 700); }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /** PiP только когда видео в фуллскрине и платформа это умеет. */
    public void maybePip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (full.get() == null || inPip) return;
        try {
            if (act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
                act.enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9)).build());
        } catch (Exception ignore) {}
    }

    public void onPip(boolean on) {
        inPip = on;
        // wasPip records that PiP happened so that onStop, once PiP is closed, can pause the
        // video.
        if (on) { wasPip = true; if (hint != null) hint.setVisibility(View.GONE); }
        send("{__apx:'pip',on:" + on + "}");
    }

    /** Активити остановлена после PiP — ставим видео на паузу. */
    public void onStop() {
        if (wasPip) { wasPip = false; send("{__apx:'pause'}"); }
    }

    /**
     * On a normal resume, outside PiP, the flag is cleared so a later ordinary stop doesn't pause
     * playback.
     */
    public void onResume() { if (!inPip) wasPip = false; }
}
