/*
 * Turns remote-control keys into a simulated pointer over the activity window: an arrow overlay
 * view sits in the decor view, arrow keys move it, and OK injects touchscreen down, move and up
 * events at its position. handleKey is the entry point; it routes Menu to toggle, remaps media
 * keys onto the target view, and hands arrows and OK to onArrow and onOk, which share x, y, dirX,
 * dirY, holdStart and touching. Movement goes through step, which clamps to the window, sends
 * hover or drag events, and emits mouse-wheel scrolls when the cursor hits an edge. poke restarts
 * a 6-second fade timer, and the first press after a fade only wakes the cursor.
 */
package top.anime6.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Виртуальный курсор пульта для ТВ: стрелки двигают курсор, «ОК» шлёт касание
 * под ним, у края экрана курсор прокручивает страницу колесом мыши.
 */
final class TvRemote
{
	/**
	 * Supplies the view that receives remapped media keys; a null result makes sendKeyToPage drop
	 * the key.
	 */
	interface Target
	{
		View get();
	}

	/** ТВ ли это: режим UI телевизора, поддержка leanback или нет сенсорного экрана. */
	static boolean isTv(Context context)
	{
		// The UI-mode check comes first, so a television mode returns true without querying
		// package features.
		UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
		{
			return true;
		}
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
				|| !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	private static final long HIDE_AFTER_MS = 6000;
	private static final long FRAME_MS = 16; // ≈60 кадров в секунду
	/**
	 * The first arrow press moves twice this, 12dp; held movement uses the mover's own speed curve
	 * instead.
	 */
	private static final float STEP_DP = 6f;
	private static final float ACCEL_MS = 900f;
	private static final float CURSOR_W_DP = 28f;
	private static final float CURSOR_H_DP = 36f;

	/** Включён ли виртуальный курсор; «Меню» переключает. */
	private boolean enabled = true;
	/**
	 * Each is -1, 0 or 1; holdStart is 0 whenever no arrow hold is in progress.
	 */
	private int dirX, dirY;
	private long holdStart;

	private Activity activity;
	private CursorView cursor;
	private TextView hint;
	private ViewGroup decor;
	private Target target;

	/**
	 * Position of the arrow tip in decor pixels; touching stays true from ACTION_DOWN until
	 * ACTION_UP or ACTION_CANCEL.
	 */
	private float x, y;
	private boolean touching;
	private long touchDownTime;
	private final float dp;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Runs every 16ms while an arrow is held. Speed per frame is 5dp at the start, 9.25dp after
	 * 450ms (f = 0.5, so 5 + 17 × 0.25), and a 22dp cap from 900ms on.
	 */
	private final Runnable mover = new Runnable()
	{
		@Override
		public void run()
		{
			if (dirX == 0 && dirY == 0)
			{
				stopMove();
				return;
			}
			long held = SystemClock.uptimeMillis() - holdStart;
			float f = Math.min(1f, held / ACCEL_MS);
			// скорость растёт с временем удержания стрелки
			float speed = dp * (5f + 17f * f * f);
			step(dirX * speed, dirY * speed);
			poke();
			handler.postDelayed(this, FRAME_MS);
		}
	};

	private final Runnable hider = this::hideCursor;

	/**
	 * The decor view must be a ViewGroup that honours FrameLayout params. Centring is posted
	 * because the decor has zero size before its first layout.
	 */
	TvRemote(Activity activity, Target target)
	{
		this.activity = activity;
		this.target = target;
		this.decor = (ViewGroup) activity.getWindow().getDecorView();
		this.dp = activity.getResources().getDisplayMetrics().density;

		cursor = new CursorView(activity);
		decor.addView(cursor, new FrameLayout.LayoutParams(
				(int) (CURSOR_W_DP * dp), (int) (CURSOR_H_DP * dp), Gravity.START | Gravity.TOP));

		decor.post(() ->
		{
			x = decor.getWidth() / 2f;
			y = decor.getHeight() / 2f;
			place();
		});
		// Shows the cursor at full alpha and arms the fade timer.
		poke();
		showHintOnce();
	}

	/** Поднимает курсор и подсказку поверх остальных вьюх. */
	void bringToFront()
	{
		cursor.bringToFront();
		if (hint != null)
		{
			hint.bringToFront();
		}
	}

	/**
	 * Gets both down and up events; returns true when the key is consumed, false to leave it to
	 * normal focus navigation.
	 */
	boolean handleKey(KeyEvent e)
	{
		int code = e.getKeyCode();
		boolean down = e.getAction() == KeyEvent.ACTION_DOWN;

		// «Меню» включает и выключает курсор
		if (code == KeyEvent.KEYCODE_MENU)
		{
			// Only the first down toggles, so holding Menu does not flip the state back and forth.
			if (down && e.getRepeatCount() == 0)
			{
				toggle();
			}
			return true;
		}

		// медиаклавиши уходят странице: перемотка – как стрелки, воспроизведение/пауза – как пробел
		if (code == KeyEvent.KEYCODE_MEDIA_REWIND)
		{
			sendKeyToPage(e, KeyEvent.KEYCODE_DPAD_LEFT);
			return true;
		}
		if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
		{
			sendKeyToPage(e, KeyEvent.KEYCODE_DPAD_RIGHT);
			return true;
		}
		if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY
				|| code == KeyEvent.KEYCODE_MEDIA_PAUSE)
		{
			sendKeyToPage(e, KeyEvent.KEYCODE_SPACE);
			return true;
		}

		if (!enabled)
		{
			return false; // стрелки и ОК – обычной навигации фокусом
		}

		switch (code)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				onArrow(code, down, e.getRepeatCount());
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				onOk(down, e.getRepeatCount());
				return true;
			case KeyEvent.KEYCODE_CHANNEL_UP:
			case KeyEvent.KEYCODE_PAGE_UP:
				// Positive vertical scroll means wheel forward, so Page Up scrolls the page up by
				// six notches.
				if (down) wheel(0f, +6f);
				return true;
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				if (down) wheel(0f, -6f);
				return true;
			default:
				return false;
		}
	}

	/**
	 * A press in progress is cancelled, so the page never keeps a dangling ACTION_DOWN after the
	 * cursor is hidden.
	 */
	private void toggle()
	{
		enabled = !enabled;
		stopMove(); // удержанное движение прекращается
		if (touching)
		{
			cursor.pressed = false;
			touch(MotionEvent.ACTION_CANCEL);
		}
		cursor.setVisibility(enabled ? View.VISIBLE : View.GONE);
		if (enabled)
		{
			poke();
		}
		toast(enabled
				? "Курсор включён"
				: "Курсор выключен: стрелки переходят по ссылкам. «Меню» — вернуть курсор");
	}

	private void onArrow(int code, boolean down, int repeat)
	{
		// Each key sets one axis. Holding Up and then Right sets dirX and keeps dirY, giving
		// diagonal motion.
		int ndx = (code == KeyEvent.KEYCODE_DPAD_LEFT) ? -1 : (code == KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : 0;
		int ndy = (code == KeyEvent.KEYCODE_DPAD_UP) ? -1 : (code == KeyEvent.KEYCODE_DPAD_DOWN) ? 1 : 0;
		if (down)
		{
			if (repeat > 0)
			{
				return; // удержание ведёт mover
			}
			// первый жим после простоя только пробуждает курсор – без шага
			boolean wasHidden = cursor.alpha < 0.5f;
			poke();
			if (wasHidden)
			{
				return;
			}
			if (ndx != 0)
			{
				dirX = ndx;
			}
			if (ndy != 0)
			{
				dirY = ndy;
			}
			step(ndx * dp * STEP_DP * 2, ndy * dp * STEP_DP * 2);
			// A second arrow pressed during a hold neither restarts acceleration nor reschedules
			// the mover. Otherwise the mover starts after 220ms, which leaves room for a short
			// tap.
			if (holdStart == 0)
			{
				holdStart = SystemClock.uptimeMillis();
				handler.removeCallbacks(mover);
				handler.postDelayed(mover, 220);
			}
		}
		else
		{
			// Only the axis this key set is cleared. Holding Left, then pressing and releasing
			// Right, leaves dirX = 0 rather than restoring Left.
			if (ndx != 0 && dirX == ndx) dirX = 0;
			if (ndy != 0 && dirY == ndy) dirY = 0;
			if (dirX == 0 && dirY == 0)
			{
				stopMove();
			}
		}
	}

	private void stopMove()
	{
		dirX = dirY = 0;
		holdStart = 0;
		handler.removeCallbacks(mover);
	}

	private void step(float dx, float dy)
	{
		// Margins of 18dp and 26dp keep most of the drawn arrow inside the window at the right and
		// bottom edges.
		float maxX = decor.getWidth() - 18f * dp;
		float maxY = decor.getHeight() - 26f * dp;
		float nx = x + dx, ny = y + dy;
		float sy = 0, sx = 0; // направление прокрутки, если курсор упёрся в край
		if (ny < 0)
		{
			ny = 0;
			// At the top edge the wheel turns forward (positive) to scroll up; the other edges
			// follow the same sign rule.
			sy = 1;
		}
		if (ny > maxY)
		{
			ny = maxY;
			sy = -1;
		}
		if (nx < 0)
		{
			nx = 0;
			sx = -1;
		}
		if (nx > maxX)
		{
			nx = maxX;
			sx = 1;
		}
		x = nx;
		y = ny;
		place();

		if (touching)
		{
			touch(MotionEvent.ACTION_MOVE); // при удержании ОК – перетаскивание
		}
		else
		{
			mouse(MotionEvent.ACTION_HOVER_MOVE, 0f, 0f);
		}
		if (sx != 0 || sy != 0)
		{
			// Example: a 12dp first step gives 12 / 22 + 0.25 ≈ 0.80 notches, and a 22dp mover
			// frame reaches the cap of 1.
			float amount = Math.min(1f, (Math.abs(dx) + Math.abs(dy)) / (dp * 22f) + 0.25f);
			wheel(sx * amount, sy * amount); // упёрся в край – прокрутка страницы
		}
	}

	/**
	 * A release that follows a wake-only press finds touching false and sends nothing.
	 */
	private void onOk(boolean down, int repeat)
	{
		if (down)
		{
			if (repeat > 0)
			{
				return;
			}
			boolean wasHidden = cursor.alpha < 0.5f;
			poke();
			if (wasHidden)
			{
				return; // первый жим после простоя только показывает курсор
			}
			cursor.pressed = true;
			cursor.invalidate();
			touchDownTime = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN);
		}
		else if (touching)
		{
			cursor.pressed = false;
			cursor.invalidate();
			touch(MotionEvent.ACTION_UP);
		}
	}

	private void touch(int action)
	{
		long now = SystemClock.uptimeMillis();
		// Every event of one gesture reuses touchDownTime, so the views see DOWN, MOVE and UP as a
		// single gesture.
		MotionEvent ev = MotionEvent.obtain(touchDownTime, now, action, x, y, 0);
		ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		decor.dispatchTouchEvent(ev);
		ev.recycle();
		// UP and CANCEL clear touching; DOWN and MOVE keep it set.
		touching = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
	}

	/**
	 * Builds a single mouse-pointer event at the cursor, with scroll axes set only when non-zero.
	 * It goes through the generic-motion path, which carries both hover and scroll.
	 */
	private void mouse(int action, float hScroll, float vScroll)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
		props[0].id = 0;
		props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].x = x;
		coords[0].y = y;
		coords[0].pressure = 0;
		coords[0].size = 1;
		if (vScroll != 0) coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vScroll);
		if (hScroll != 0) coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, hScroll);
		MotionEvent ev = MotionEvent.obtain(now, now, action, 1, props, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
		decor.dispatchGenericMotionEvent(ev);
		ev.recycle();
	}

	private void wheel(float hNotches, float vNotches)
	{
		mouse(MotionEvent.ACTION_SCROLL, hNotches, vNotches);
	}

	/** Передаёт клавишу странице под другим кодом. */
	private void sendKeyToPage(KeyEvent ev, int code)
	{
		View view = target.get();
		if (view == null)
		{
			return;
		}
		// Down time, event time, action, repeat count and meta state are copied, so only the key
		// code changes.
		view.dispatchKeyEvent(new KeyEvent(ev.getDownTime(), ev.getEventTime(), ev.getAction(),
				code, ev.getRepeatCount(), ev.getMetaState()));
	}

	private void hideCursor()
	{
		cursor.fade(0f);
	}

	private void poke()
	{
		cursor.fade(1f);
		handler.removeCallbacks(hider);
		// Each call pushes the fade 6 seconds further back.
		handler.postDelayed(hider, HIDE_AFTER_MS);
	}

	private void place()
	{
		// стрелка рисуется с отступом PAD – совмещаем её кончик с точкой курсора
		cursor.setTranslationX(x - dp * CursorView.PAD);
		cursor.setTranslationY(y - dp * CursorView.PAD);
	}

	private void showHintOnce()
	{
		SharedPreferences sp = activity.getSharedPreferences("tv", Context.MODE_PRIVATE);
		if (sp.getBoolean("hint_shown", false))
		{
			return;
		}
		// The flag is saved before the delayed toast, so the hint does not show again even if the
		// activity ends within the 1.5s delay.
		sp.edit().putBoolean("hint_shown", true).apply();
		decor.postDelayed(() -> toast(
				"Пульт: стрелки двигают курсор, «ОК» — нажать, у края экрана — прокрутка." +
						"\n«Назад» — назад, «Меню» — выключить курсор."), 1500);
	}

	/** Подсказка внизу экрана, исчезает через 6.5 с. */
	private void toast(String text)
	{
		if (hint != null)
		{
			decor.removeView(hint);
		}
		TextView hint = new TextView(activity);
		hint.setText(text);
		hint.setTextColor(Color.WHITE);
		hint.setTextSize(16);
		hint.setLineSpacing(0, 1.2f);
		int pad = (int) (14 * dp);
		hint.setPadding(pad + pad / 2, pad, pad + pad / 2, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xE6202020);
		bg.setCornerRadius(12 * dp);
		hint.setBackground(bg);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = (int) (36 * dp);
		decor.addView(hint, lp);
		this.hint = hint;
		decor.postDelayed(() ->
		{
			decor.removeView(hint);
			if (this.hint == hint)
			{
				this.hint = null;
			}
		}, 6500);
	}

	/**
	 * Its alpha field holds the fade target rather than the animated value, so wasHidden in
	 * onArrow and onOk sees a fading cursor as hidden at once.
	 */
	private final class CursorView extends View
	{
		final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Path arrow = new Path();
		boolean pressed;
		float alpha = 1f;
		/** Отступ стрелки от края вьюхи под тень, в dp. */
		static final float PAD = 3f;

		CursorView(Context context)
		{
			super(context);
			setClickable(false);
			setFocusable(false);

			fill.setColor(Color.WHITE);
			fill.setStyle(Paint.Style.FILL);
			fill.setShadowLayer(dp * 4, 0, dp * 1, 0x99000000);
			setLayerType(LAYER_TYPE_SOFTWARE, null); // программный слой для тени

			stroke.setColor(0xFF111111);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setStrokeWidth(dp * 1.6f);
			stroke.setStrokeJoin(Paint.Join.ROUND);

			// контур стрелки-указателя
			final float u = dp * 1.25f;
			arrow.moveTo(0, 0);
			arrow.lineTo(0, 20 * u);
			arrow.lineTo(5.2f * u, 15.4f * u);
			arrow.lineTo(8.6f * u, 22.6f * u);
			arrow.lineTo(11.6f * u, 21.2f * u);
			arrow.lineTo(8.3f * u, 14.2f * u);
			arrow.lineTo(14.8f * u, 14.2f * u);
			arrow.close();
		}

		/** Плавно показывает или гасит курсор; целевая alpha запоминается для проверки скрытости. */
		void fade(float target)
		{
			alpha = target;
			animate().cancel();
			// Appearing takes 120ms and fading out takes 400ms.
			animate().alpha(target).setDuration(target > 0.5f ? 120 : 400).start();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.save();
			canvas.translate(dp * PAD, dp * PAD);
			if (pressed)
			{
				// The scale pivots on the translated origin, which is the arrow tip, so the tip
				// stays on the touch point while the arrow shrinks.
				canvas.scale(0.85f, 0.85f);
			}
			canvas.drawPath(arrow, fill);
			canvas.drawPath(arrow, stroke);
			canvas.restore();
		}

		/** Курсор не принимает события – они уходят вьюхам под ним. */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			return false;
		}

		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event)
		{
			return false;
		}

	}
}
