/*
 * Hosts the game: a full-screen game view runs the native engine, a 1×1 text field collects
 * keyboard input for it, and an overlay frame can show a web page on request. Calls into the
 * engine are queued onto the game view's event thread with queueEvent, while view work is posted
 * to the UI thread. Static entry points reach the instance through mActivity, which is set in
 * onCreate, so they need onCreate to have run. Script messages are JSON objects whose "id" field
 * selects the action in both directions.
 */
package com.elsano.hlqst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.umeng.analytics.game.UMGameAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Created in onCreate; native calls go through its gameInstanceJNI field, mostly queued onto
	 * the view's event thread.
	 */
	GameView mView;

    static {
        // Runs once when the class initializes, so the libraries are loaded before onCreate builds
        // the game view and any native method is called.
        System.loadLibrary("ft2");
        System.loadLibrary("theora");
    	System.loadLibrary("lua");
        System.loadLibrary("DigitalSharkEngine");
        System.loadLibrary("GameInstanceJNI");
    }
	/**
	 * Overlay frame added over the game view in onCreate; displayWebView fills it and
	 * removeWebView empties it.
	 */
	private FrameLayout m_webLayout ;
	private WebView m_webView;
	/**
	 * Cookie string from the last displayWebView call, later applied by updateURL.
	 */
	private String mCookies;
	private ProgressBar m_WebProgressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mView  = new GameView(getApplication());
		setContentView(mView);
		mView.setFocusable(true);
		mView.requestFocus();
		mEditText = new EditText(getApplicationContext());
		// A 1×1 size keeps the field practically invisible while it can still take focus and
		// receive input-method text.
		LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(1,1);
        ViewGroup contentFrame = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        contentFrame.addView(mEditText, editTextParams);

        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Input is capped at 50 characters, so the engine never receives a longer string from this
        // field.
        InputFilter [] filters = {new InputFilter.LengthFilter(50)};
        mEditText.setFilters(filters);
        mEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
            	Log.d("EditorAction:",Integer.toString(actionId));
            	// An Enter key arrives with actionId IME_NULL plus a key event. It is acted on only on
            	// key down, so the text is committed once. Done from the IME commits as well.
            	if((actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE){
            		// The commit is queued onto the game view's thread so the native call runs
            		// there rather than on the UI thread.
            		mView.queueEvent(new Runnable() {
		                @Override
		                public void run() {
			                String name = v.getText().toString();
			                mView.gameInstanceJNI.editTextChange(name,true);
		                }
		            });

    				JavaHideEditText();
    				return true;
    			}
				// Returning false lets the field handle every other action, including the Enter
				// key-up, in the default way.
				return false;
			}
		});
        mEditText.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) 
			{
				Log.d("EditorAction:","onTextChanged");
				// Each change sends the whole current text with update false as a live preview;
				// commits use true. Example: typing "ab" sends "a", then "ab".
				mView.queueEvent(new Runnable() {
	                @Override
	                public void run() {
	                	String name = mEditText.getText().toString();
		                mView.gameInstanceJNI.editTextChange(name,false);
	                }
	            });
			}
            @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
			public void afterTextChanged(Editable s) {}
        });

        // The static entry points below depend on this reference; called before this line they
        // would throw a NullPointerException.
        mActivity = this;

        // umeng
        UMGameAgent.setDebugMode(false);
        UMGameAgent.init(this);

        // Added after the game view, so anything placed in this frame draws on top of it.
        m_webLayout = new FrameLayout(this);
        addContentView(m_webLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Clears any cookies left in the web view store before a page is ever shown.
		removeCookies(this);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are forwarded to the game view first and then to the analytics agent.
		if(mView != null)
		{
			mView.onPause();
		}

		UMGameAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mView != null)
		{
			mView.onResume();
		}

		UMGameAgent.onResume(this);
	}
	
	@Override
	public void onLowMemory() {
		if(mView != null)
		{
			mView.gameInstanceJNI.lowmemory();    		
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items leaves the menu empty.
        return true;
	}

	/**
	 * Time of the last back press that armed the exit; 0 means there has been none yet.
	 */
	private long exitTime = 0;
	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms close the game. Example: a press at t=10000 only sets
		// exitTime; a second at 11500 (gap 1500) sends close_game, while one at 12500 (gap 2500)
		// just re-arms. With exitTime 0 the first press always re-arms.
		if(System.currentTimeMillis() - exitTime > 2000){
			exitTime = System.currentTimeMillis();
		} else {

			// The request goes to the engine's script as {"id":"close_game"} on the game view's
			// thread; nothing here finishes the activity.
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jObj = new JSONObject();
						jObj.put("id", "close_game");

						mActivity.mView.gameInstanceJNI.CallScriptFunction(jObj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	private static EditText mEditText;
	private static MainActivity mActivity;
	/**
	 * Clears the field before showing the keyboard; setText("") fires onTextChanged, so the engine
	 * first receives an empty string with update false.
	 */
	public static void JavaShowEditText(String ori_string)
	{
		Log.d("EditorAction:","JavaShowEditText:" + ori_string);
	    mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		mEditText.requestFocus();
	    		mEditText.setText("");
        		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
        		imm.showSoftInput(mEditText,0); 
	        }
	    });
	}
	
	public static void JavaHideEditText()
	{
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	    		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);     
	    		// HIDE_NOT_ALWAYS closes the keyboard unless the user opened it explicitly.
	    		imm.hideSoftInputFromWindow(mEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	    		// Focus returns to the game view so key events reach it again.
	    		mActivity.mView.requestFocus();	    		
	        }
	    });
	}

	/**
	 * queueEvent runs the runnable on the game view's event thread, not on the caller's.
	 */
	public void runOnGLThread(final Runnable pRunnable) {
		mView.queueEvent(pRunnable);
	}
	
	private static void NewActivity()
	{
		// Sends {"id":"new_activity"} to the engine's script on the game view's thread.
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jObj = new JSONObject();
					jObj.put("id", "new_activity");

					mActivity.mView.gameInstanceJNI.CallScriptFunction(jObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Dispatches a JSON message by its "id": "feedback" opens the web overlay at the given left,
	 * top, width and height with "url"; "closefeedback" removes it; "closegame" finishes and ends
	 * the process. Other ids are ignored, and a malformed message or a missing key only prints the
	 * exception, so nothing changes.
	 */
	public static void JavaCustomFuction(String param) {
		try {
			Log.d("JavaCustomFuction:", param);
			JSONObject jObj = new JSONObject(param);
			String msgId = jObj.getString("id");
			if (msgId.equals("feedback")) {
				final int msgLeft = jObj.getInt("left");
				final int msgTop = jObj.getInt("top");
				final int msgWidth = jObj.getInt("width");
				final int msgHeight = jObj.getInt("height");
				final String msgUrl = jObj.getString("url");
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The cookie is empty and isAd is false, so the page opens in the in-app
						// overlay.
						mActivity.displayWebView(msgLeft,msgTop,msgWidth,msgHeight,msgUrl,"", false);
					}
				});

			}else if (msgId.equals("closefeedback")){
				mActivity.removeWebView();
			}else if (msgId.equals("closegame")){
				mActivity.finish();
				// finish alone would leave the process running; System.exit ends it at once.
				System.exit(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * With isAd true the url goes to an external viewer through ACTION_VIEW; otherwise the overlay
	 * is rebuilt from scratch, replacing any earlier page.
	 */
	private void displayWebView(final int leftMargin, final int topMargin, final int width, final int height, final String url, String cookie, boolean isAd){
		mCookies = cookie;

		if(isAd){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			});
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing and destroying first means at most one web view exists in the
					// overlay at a time.
					m_webLayout.removeAllViews();
					if (m_webView != null) {
						m_webView.destroy();
					}

					View veil = new View(mActivity);
					// ARGB white at alpha 0x22 (about 13%) fills the whole frame, lightly tinting
					// the game behind the page.
					veil.setBackgroundColor(0x22ffffff);
					m_webLayout.addView(veil);
					veil.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

					LinearLayout ll = new LinearLayout(mActivity);
					m_webView = new WebView(mActivity);
					ll.addView(m_webView);
					m_webLayout.addView(ll);

					//初始化页边距
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
					lp.leftMargin = leftMargin;
					lp.topMargin = topMargin;
					lp.width = width;
					lp.height = height;

					m_webView.setLayoutParams(lp);

					RelativeLayout spinnerLayout = new RelativeLayout(mActivity);
					RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					// Centered in the frame, then pushed down by topMargin so the spinner shifts
					// with the page's top offset.
					spinnerParams.setMargins(0, topMargin, 0, 0);

					m_WebProgressBar = new ProgressBar(mActivity, null,
							android.R.attr.progressBarStyle);
					spinnerLayout.addView(m_WebProgressBar,spinnerParams);

					m_webLayout.addView(spinnerLayout);

					//设置Web视图
					m_webView.setBackgroundColor(0xffffff);
					m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					m_webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
					m_webView.setVerticalScrollBarEnabled(false); //垂直不显示小方块

					WebSettings webSettings = m_webView.getSettings();
					webSettings.setJavaScriptEnabled(true);

					m_webView.requestFocus();
					m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					m_webView.getSettings().setAppCacheEnabled(false);

					m_webView.setWebViewClient(new WebViewClient(){
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							Log.d("webview","shouldOverrideUrlLoading");
							view.loadUrl(url);
							return true;
						}
					});

					m_webView.setWebChromeClient(new WebChromeClient(){
						public void onProgressChanged(WebView view, int progress) {
							// A later navigation loads through shouldOverrideUrlLoading in this
							// view, so progress restarts below 100 and the spinner reappears.
							if(progress == 100){
								mActivity.m_WebProgressBar.setVisibility(View.GONE);//加载完网页进度条消失
							}
							else{
								//开始加载网页时显示进度条
								if(mActivity.m_WebProgressBar.getVisibility() == View.GONE){
									mActivity.m_WebProgressBar.setVisibility(View.VISIBLE);
								}
								//设置进度值
								mActivity.m_WebProgressBar.setProgress(progress);
							}

							super.onProgressChanged(view, progress);
						}
					});

					// Consuming long clicks suppresses the web view's default long-press handling,
					// such as text selection.
					m_webView.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							return true;
						}
					});

					m_webView.loadUrl(url);
				}
			});
		}
	}

	public void updateURL(final String url){
		// The cookie is captured on the calling thread. Nothing happens if no web view has been
		// built yet, or after it was closed.
		final String cookies = mCookies;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_webView != null) {
					synCookies(mActivity, url, cookies);
					m_webView.loadUrl(url);
				}
			}
		});
	}
	/**
	 * Cookies are cleared and the web view is destroyed and nulled, so a later updateURL does
	 * nothing until a new page is displayed.
	 */
	private void removeWebView(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeCookies(mActivity);
                m_webLayout.removeAllViews();
                if (m_webView != null) {
                    m_webView.destroy();
                    m_webView = null;
                }
			}
		});
	}

	/**
	 * Accepts cookies and stores the given string for url; the sync then flushes the cookie store.
	 */
	public static void synCookies(Context context, String url, String cookies) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Drops session and persistent cookies alike; the sync pushes the cleared state to storage.
	 */
	public static void removeCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
}
