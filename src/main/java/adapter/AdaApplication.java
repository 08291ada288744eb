/*
 * Base Activity that hosts the game: it builds a full-screen RelativeLayout holding the AdaContext
 * surface and a parked text field, then starts a GameThread that calls adaContext.frameProcess in
 * a loop until onDestroy stops it. Subclasses supply the AdaManager through getAdaManager, which
 * the AdaContext constructor calls, and do their own setup in initModule. Text entry crosses
 * threads: openSoftInput and hideSoftInput post their work to the UI thread, and text kept when
 * the field closes is handed out once by getSysInput. onPause and onResume pair the wake lock with
 * the context's hide and show notices.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class AdaApplication extends Activity {
	private GameThread gameThread;
	private InputMethodManager imm;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Text kept from the last closed input, or null; getSysInput returns it once and clears it.
	 */
	private String input;
	
	private GameEditText text;

	protected RelativeLayout layout;
	/**
	 * Built together with the Activity, so runnables posted here run on the UI thread even when
	 * they are posted from another thread.
	 */
	protected Handler handler = new Handler();
	private AdaContext adaContext;
	
	public abstract AdaManager getAdaManager(AdaContext context);
	
	public abstract void initModule();
	
	private void exitConfirm() {
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				onResume();
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("是否退出游戏？");
		builder.setPositiveButton("确定", exitListener);
		builder.setNegativeButton("取消", cancelListener);
		// onPause runs before the dialog so the wake lock is released and the game is told it is
		// hidden while the question is open; the cancel button undoes this through onResume.
		onPause();
		builder.create().show();
	}
	
	public boolean invokeFunction(String name,Object object,Object e) {	
		return false;
	}
	
	private void exitNotify() {
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("未发现存储卡");
		builder.setPositiveButton("确定", exitListener);
		onPause();
		builder.create().show();	
	}
	
	/**
	 * Runs on the UI thread through the handler. When discard is false, the field's text is kept
	 * for getSysInput; when true, it is dropped. A top margin of -99 parks the field off-screen
	 * instead of removing it from the layout.
	 */
	private void hideSoftInput(final boolean discard) {
		handler.post(new Runnable() {
			public void run() {
				// Hide soft input method and fragment edit text
				if (!discard && !text.hide) input = text.getText().toString();
				imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
				setViewPosition(text, 0, -99);
				text.hide = true;
			}
		});
	}
	
	public String getSysInput() {
		String input = this.input;
		this.input = null;
		return input;
	}
	
	public void hideSoftInput() {
		hideSoftInput(true);
	}
	
	/**
	 * Sizes the field to the font, 48 px taller than textSize (32 px text gives an 80 px field),
	 * moves it to (x, y) and forces the soft keyboard; clearing hide lets a later
	 * hideSoftInput(false) keep what was typed.
	 */
	public void openSoftInput(final String string,final int x,final int y,final int w,final float textSize,final int color) {
		handler.post(new Runnable() {	
			public void run() {
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				text.setHeight((int) textSize + 48);
				text.setWidth(w);
				text.setTextColor(color);
				text.setText(string);
				setViewPosition(text, x, y);
				text.hide = false;
				text.requestFocus();
				imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
			}
		});	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without external storage the game cannot run
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			exitNotify(); return; 
		}
		
		// Disable window feature title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Adapter");

		AdaResource.initialize(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		layout = new RelativeLayout(this);
		adaContext = new AdaContext(this);
		// The surface is added first, so the text field added later is drawn above it.
		layout.addView(adaContext);
		
		// Runs after the context exists and before the game thread starts, so the first
		// frameProcess sees whatever it sets up.
		initModule();
		
		// Start new game thread to call frameProcess
		gameThread = new GameThread();
		gameThread.start();
		
		text = new GameEditText(this);
		layout.addView(text);
		// Positioning only works after addView, which gives the field the
		// RelativeLayout.LayoutParams that setViewPosition casts to; the field starts parked above
		// the top edge.
		setViewPosition(text, 0, -99);
		setContentView(layout);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (layout != null) {
			// If errors occured this layout may be null
			gameThread.exitAndWait();
			AdaMusic.destroy();
			adaContext.destroy();
		}
		System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (layout != null) {
			// If errors occured this layout may be null
			wakeLock.release();
			adaContext.hideNotify();
			hideSoftInput(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (layout != null) {
			// If errors occured this layout may be null
			setContentView(layout);
			// Not reference counted, so the extra onResume from the exit dialog's cancel button
			// still pairs with the next onPause: two acquires are undone by one release.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
			adaContext.showNotify();
		}
	}
	
	private static void setViewPosition(View v,int x,int y) {
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// Layout params are reset only when the position changes, so repeated hides at (0, -99)
		// cause no relayout.
		if (x != rlp.leftMargin || y != rlp.topMargin) {
			rlp.leftMargin = x;
			rlp.topMargin = y;
			v.setLayoutParams(rlp);
			v.invalidate();
		}
	}
	
	class GameEditText extends EditText {
		
		/**
		 * True while the field is parked off-screen; it stops a second close, such as onPause
		 * after Done, from overwriting the kept input with the stale field text.
		 */
		public boolean hide = true;

		public GameEditText(Context context) {
			super(context);
			setImeOptions(EditorInfo.IME_ACTION_DONE);
			setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						hideSoftInput(false);
						return true;
					}
					return false;
				}
			});
			// An empty drawable gives the field a transparent background over the game surface.
			setBackgroundDrawable(new Drawable() {
				@Override
				public void draw(Canvas canvas) { }
				@Override
				public int getOpacity() { return 0; }
				@Override
				public void setAlpha(int i) { }
				@Override
				public void setColorFilter(ColorFilter cf) { }
			});
			setFocusable(true);
			setSingleLine();
		}
		
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
			// While the field is open, Back, Menu and Search close it here before they reach the
			// Activity, so Back does not raise the exit dialog.
			if ((keyCode == KeyEvent.KEYCODE_BACK ||
				keyCode == KeyEvent.KEYCODE_MENU ||
				keyCode == KeyEvent.KEYCODE_SEARCH)
				&& !hide) {
				hideSoftInput(false);
				return true;
			}
			return super.onKeyPreIme(keyCode, keyEvent);
		}
	}
	
	class GameThread extends Thread {

		/**
		 * Volatile so the loop sees the stop request that exitAndWait makes from the UI thread.
		 */
		private volatile boolean running = true;
		
		public void exitAndWait() {
			try {
				running = false;
				this.join();
			} catch (Exception e) { }
		}

		@Override
		public void run() { while (running) adaContext.frameProcess(); }
	}
}
