/*
 * Unlock screen: a 3×3 grid view collects the dots a finger crosses as a string of digits. When
 * the finger lifts, the string is compared with the saved PASSWORD. A match opens the main screen
 * and closes this one, while a mismatch only changes the hint, so the user can try again. The
 * layout, views and drawables all come from ConstApp's resource table.
 */
package com.zaldetor.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetor.android.common.ConstApp;

/**
 * 手势解锁：九个点按行编号1-9，滑过的点依次组成解锁路径，与保存的PASSWORD一致时进入主界面
 */
public class SecurityActivity extends Activity {

	private ConstApp constApp;
	private TextView infoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		constApp = (ConstApp) getApplicationContext();
		setContentView(constApp.getResMap().get("R.layout.activity_security"));
		infoView = findViewById(constApp.getResMap().get("R.id.show_set_info"));
		infoView.setCompoundDrawablesWithIntrinsicBounds(constApp.getResMap().get("R.drawable.lock"), 0, 0, 0);
		infoView.setText("请滑动解锁");
		ViewGroup nineCon = findViewById(constApp.getResMap().get("R.id.nine_con"));
		nineCon.addView(new NinePointView(this));
	}

	/**
	 * Strings are compared exactly, so order matters: the paths "123" and "321" are different.
	 */
	private void checkPath(String path) {
		String password = getSharedPreferences(constApp.getSpfileName(), MODE_PRIVATE).getString("PASSWORD", "");
		if (path.equals(password)) {
			try {
				startActivity(new Intent(this, Class.forName(constApp.getMainActivity())));
				finish();
			} catch (ClassNotFoundException e) {
				Log.e("SecurityActivity", "主界面不存在", e);
			}
		} else {
			infoView.setText("解锁路径错误，请重新滑动解锁");
		}
	}

	/**
	 * 3×3的点阵，记录手指滑过的点
	 */
	class NinePointView extends View {
		private final Drawable point;
		private final Paint linePaint = new Paint();
		private final StringBuilder path = new StringBuilder();
		private float lastX, lastY;

		NinePointView(Context context) {
			super(context);
			// mutate() gives this view its own drawable state, so the color filters set in onDraw
			// do not spread to other users of the same resource.
			point = context.getResources().getDrawable(constApp.getResMap().get("R.drawable.indicator_lock_area"), null).mutate();
			linePaint.setColor(Color.rgb(255, 152, 0));
			linePaint.setStrokeWidth(8);
		}

		private float centerX(int index) {
			// The column is index % 3. For a 300 px wide view, index 4 (digit 5) is in column 1
			// and centered at 100 × 1.5 = 150.
			return getWidth() / 3f * (index % 3 + 0.5f);
		}

		private float centerY(int index) {
			// The row is index / 3, so digits 1-3 form the top row and 7-9 the bottom row.
			return getHeight() / 3f * (index / 3 + 0.5f);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			lastX = event.getX();
			lastY = event.getY();
			// A down event starts a new attempt and drops whatever an earlier gesture left.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.setLength(0);
			}
			// Down, move and up events all test the nine dots, so the point where the finger lifts
			// can still add a dot.
			for (int i = 0; i < 9; i++) {
				// 手指落在点的半径内（格宽的三分之一）即选中，每个点只记一次
				float dx = lastX - centerX(i), dy = lastY - centerY(i), r = getWidth() / 9f;
				String number = String.valueOf(i + 1);
				if (dx * dx + dy * dy <= r * r && path.indexOf(number) < 0) {
					path.append(number);
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The path is copied and then cleared before checking, so the redraw after a wrong
				// attempt shows an empty grid.
				String drawn = path.toString();
				path.setLength(0);
				checkPath(drawn);
			}
			invalidate();
			// Returning true claims the gesture, so the move and up events keep arriving after the
			// down.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int r = getWidth() / 9;
			for (int i = 0; i < 9; i++) {
				boolean chosen = path.indexOf(String.valueOf(i + 1)) >= 0;
				// 选中的点着橙色
				if (chosen) {
					point.setColorFilter(Color.rgb(255, 152, 0), PorterDuff.Mode.SRC_IN);
				} else {
					point.clearColorFilter();
				}
				// Each dot is drawn as a square of side 2r around its center, with r a ninth of
				// the view width.
				point.setBounds((int) centerX(i) - r, (int) centerY(i) - r, (int) centerX(i) + r, (int) centerY(i) + r);
				point.draw(canvas);
			}
			for (int i = 1; i < path.length(); i++) {
				// Subtracting '1' turns a digit back into a grid index, for example '5' → 4; lines
				// join the dots in the order they were added.
				int from = path.charAt(i - 1) - '1', to = path.charAt(i) - '1';
				canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
			}
		}
	}
}
