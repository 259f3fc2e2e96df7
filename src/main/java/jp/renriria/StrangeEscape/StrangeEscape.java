/*
 * Runs a Cocos2d-x game inside an Android activity and gives the game's native code a set of
 * static entry points for ads, sharing, hints, reviews, a busy indicator and the storage
 * permission. The static fields hold the activity and the splash view, so every static bridge
 * method depends on onCreate having run first. Lifecycle callbacks are passed on to
 * AdvertisingManager and IncentiveManager. When the device is online at startup, a server-provided
 * news type picks a startup ad, a house ad, or an in-app recommendation dialog. A splash view
 * covers the game until native code reports the first scene.
 */
package jp.renriria.StrangeEscape;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Locale;

import jp.renriria.Advertising.AdvertisingManager;
import jp.renriria.Advertising.CheckRecomJson;
import jp.renriria.Advertising.CheckSplSpfJson;
import jp.renriria.Advertising.Providers.FlurryHelper;
import jp.renriria.Advertising.Providers.HeyzapHepler;
import jp.renriria.Advertising.Providers.NendHelper;
import jp.renriria.Advertising.SceneManager;
import jp.renriria.Advertising.SplashAdManager;
import jp.renriria.GameUtils.Rewards.HintHelper;
import jp.renriria.GameUtils.Rewards.TwitterRewardHelper;
import jp.renriria.Incentive.IncentiveManager;
import jp.renriria.Social.RateApp;
import jp.renriria.Social.ShareUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class StrangeEscape extends Cocos2dxActivity{
	/**
	 * The storage permission request's code; onRequestPermissionsResult only reports a grant when
	 * this code comes back.
	 */
	private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 999;
	private static final String TAG = "StrangeEscape";

	/**
	 * Only a result for MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE with a first grant entry of
	 * PERMISSION_GRANTED reports true. Any other request code, or an empty result array from a
	 * cancelled dialog, still calls into native code, but with false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean result = false;
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					result = true;
				}
				break;
			}
		}

		Log.d(TAG, "onRequestPermissionsResult：" + result);
		requestPermissionsResultExternalStorage(result);
	}

	/**
	 * Reads the current grant state without prompting. It uses the static activity, so it needs
	 * onCreate to have run.
	 */
	public static boolean permissionCheckExternalStorage(){
		int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		boolean result = false;
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			result = true;
		}
		Log.d(TAG, "permissionCheckExternalStorage:" + result);
		return result;
	}

	/**
	 * Returns true only when a system prompt was actually issued, meaning the answer will arrive
	 * later through onRequestPermissionsResult. It returns false when the permission is already
	 * granted, and then no callback follows.
	 */
	public static boolean requestPermissionExternalStorage(){
		Log.d(TAG,"requestPermissionExternalStorage: ... ");

		boolean result = false;
		if(permissionCheckExternalStorage()){
			Log.d(TAG,"requestPermissionExternalStorage:許可 済");
		}else{
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
			Log.d(TAG,"requestPermissionExternalStorage:問い合わせ");
			result = true;
		}

		return result;
	}

	/**
	 * Implemented in the game's native library; it receives the outcome of the storage permission
	 * prompt.
	 */
	private static native void requestPermissionsResultExternalStorage(boolean result);

	protected void onCreate(Bundle savedInstanceState) {

		// setTheme has to run before super.onCreate builds the views. Each branch picks a
		// fullscreen, title-less theme that exists at that API level.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		}else{
			setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		}

		super.onCreate(savedInstanceState);

		// This follows super.onCreate, which sets up the Cocos2d-x frame layout that the splash is
		// stacked on.
		layoutReference = mFrameLayout;

		splashart = getLayoutInflater().inflate(R.layout.splash,null);
		layoutReference.addView(splashart);

		// Every static bridge method reads this field, so native calls made before this assignment
		// would find it null.
		activity = this;

		AdvertisingManager.doOnCreate(activity,mFrameLayout);
		IncentiveManager.doOnCreate(activity, mFrameLayout);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if(isOnline()) {
			Log.d("myTag", "online");
			// 通信可能
			// get preferences
			final SharedPreferences prefs = activity.getSharedPreferences("NewsPopUp", MODE_PRIVATE);

			String startup = CheckSplSpfJson.getNewsType();

			// In type "1", the startup ad appears only while the stored launch count is 0, 1 or 2.
			// For example, a stored 2 is written back as 3 and the ad is shown; on the next launch
			// 3 fails the check and nothing appears.
			if(startup.equals("1")){
				// Nend広告が出るパターン
				int launchIndex = prefs.getInt("LaunchCount", 0);
				if(launchIndex >= 0 && launchIndex < 3){
					final SharedPreferences.Editor editPref = prefs.edit();
					if(editPref != null){
						editPref.putInt("LaunchCount", launchIndex + 1);
						editPref.commit();
					}
					NendHelper.showStartupAd(activity);
				}
			}else if(startup.equals("2")){
				// HeyzapのHouseAd
				HeyzapHepler.showInterstitialHouseAd(activity);
			}else if(startup.equals("3")){
				// floor(random*10) gives 0–9, and %2 maps the even digits to 0. That gives about a
				// 50% chance of the startup ad and 50% of the recommendation dialog.
				int adRand = (int)Math.floor(Math.random() * 10) % 2;
				if(adRand == 0){
					// Nend
					NendHelper.showStartupAd(activity);
				}else{
					// おすすめアプリ
					CheckRecomJson cr = new CheckRecomJson(this);
					Log.d(TAG,"flg:" + cr.checkFlg());
					Log.d(TAG,"installed:" + checkInstalled(cr.getScheme()));
					// The dialog appears only when the recommendation flag is on and no installed
					// package name matches the advertised scheme.
					if(cr.checkFlg() && !checkInstalled(cr.getScheme())){
						createRecomDialog(cr.getTitle(),cr.getUrl());
						FlurryAgent.logEvent("POPUP_SHOW:" + getAppName(cr.getTitle()));
					}
				}
			} else if(startup.equals("1")) {
				// おすすめアプリが出るパターン

                CheckRecomJson cr = new CheckRecomJson(this);
                Log.d(TAG,"flg:" + cr.checkFlg());
                Log.d(TAG,"installed:" + checkInstalled(cr.getScheme()));
                if(cr.checkFlg() && !checkInstalled(cr.getScheme())){
                    createRecomDialog(cr.getTitle(),cr.getUrl());
                    FlurryAgent.logEvent("POPUP_SHOW:" + getAppName(cr.getTitle()));
                }
			}
		}

	}

	@Override  
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		AdvertisingManager.doOnWindowFocusChanged(activity, hasFocus);
	}
	
	protected void onStart() {
		super.onStart();
		
		AdvertisingManager.doOnStart(activity);
	}
	
	/**
	 * Resume is forwarded after super so both managers see a resumed activity; pause and stop
	 * below forward before calling super.
	 */
	@Override protected void onResume() {  
	    super.onResume();	

	    AdvertisingManager.doOnResume(activity);
	    IncentiveManager.doOnResume(activity);
	}

	@Override
	protected void onPause() {
		AdvertisingManager.doOnPause(activity);
		IncentiveManager.doOnPause(activity);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		AdvertisingManager.doOnStop(activity);
		super.onStop();
	}
	
	/**
	 * After normal teardown, the whole process is ended through the Cocos2d-x helper, so no static
	 * state here outlives the activity.
	 */
	@Override protected void onDestroy() {

		AdvertisingManager.doOnDestroy(activity);
		
		super.onDestroy();
		
		Cocos2dxHelper.terminateProcess();
	} 
	
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it instead of the launch intent.
		setIntent(intent);
		
	}
	
	@Override
	public void onBackPressed() {
		AdvertisingManager.doOnBackPressed(activity);
	}
	

	/**
	 * Every activity result goes to both reward helpers after the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HintHelper.onActivityResult(requestCode, resultCode, data);
		TwitterRewardHelper.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Returns the text between the first 「 and the following 」. For example, "新作「Foo」公開" gives
     * "Foo". A title without 「 makes titles[1] throw ArrayIndexOutOfBoundsException.
     */
    private String getAppName(String title) {
        String[] titles = title.split("「");
        String [] titleName = titles[1].split("」");
        return titleName[0];
    }

	/**
	 * Linear scan over all installed applications, comparing each package name to scheme. A null
	 * scheme always yields false.
	 */
	private boolean checkInstalled(String scheme){
		boolean result = false;

		PackageManager pm = getPackageManager();
		List<ApplicationInfo> infos = pm.getInstalledApplications(0);
		for(ApplicationInfo ai : infos){
			if(scheme!=null && scheme.equals(ai.packageName)){
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * インターネット接続状態の判定
     *
	 * @return true:オンライン／false:オフライン
	 */
	public static boolean getIsConnected(){
		return isOnline(activity);
	}

	/**
	 * インターネット接続状態の判定
	 */
	public boolean isOnline() {
		return isOnline(this);
	}
	// インターネット接続判定
	public static boolean isOnline(FragmentActivity activity) {
		boolean result = false;
		// クラスの取得
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		// NetworkInfoの取得
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null) { // nullの場合は接続無し
			int type = netInfo.getType();
			if (type == ConnectivityManager.TYPE_MOBILE
					|| type == ConnectivityManager.TYPE_WIFI) {
				Log.d("myTag", "NetworkInfo:" + netInfo.getTypeName());
				result = true;
			}
		}

		return result;
	}

	/**
	 * Locale.JAPAN is ja_JP, so only that exact default locale gets the Japanese texts; plain "ja"
	 * or any other locale gets the English ones. Either way, "yes" logs the tap and opens url in a
	 * viewer, and "no" only closes the dialog.
	 */
	private void createRecomDialog(final String title,final String url)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

        // デフォルトの地域を取得して、日本国内だけ日本語広告
        Locale curLocale = Locale.getDefault();

		if(curLocale.equals(Locale.JAPAN)){
			adb.setTitle("お知らせ");
            adb.setMessage(title);
            adb.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FlurryAgent.logEvent("POPUP_TAP_YES:" + getAppName(title));

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }
            });
            adb.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
		}else{
			adb.setTitle("Hot News!");
            adb.setMessage(title);
            adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FlurryAgent.logEvent("POPUP_TAP_YES:" + getAppName(title));

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }
            });
            adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
		}
        AlertDialog ad = adb.create();
        ad.show();
	}

	/*
	 * イベントを伝えるメソッド(C++)
     */
	public static native int continueToGame(boolean freeMode);
	/**
	 * Implemented in native code and callable from Java.
	 */
	public static native float windowSizeX();
	public static native float windowSizeY();

	public static void vibrate(){
		
	}
	
	public static void setWindowSize(float x, float y){
		SceneManager.setWindowSize(activity, x, y);
	}
	
	/**
	 * Native code calls this, so removing the splash is posted to the UI thread, because views may
	 * only change there. Once the splash has been removed, layoutReference is null and later calls
	 * skip posting. Scene tracking still runs on every call.
	 */
	public static void onSceneEnter(int scene){
		
		if(layoutReference != null){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A second scene entered before this ran finds the splash already removed.
					if(layoutReference != null){
						layoutReference.removeView(splashart);
						splashart = null;
						layoutReference = null;
					}
				}
			});
		}
		
		SceneManager.setScene(activity, scene);
	}
	
	/* すでにあるものたち  */
	public static void launchWebView(String url){	
		ShareUtils.launchUrl(activity, url);
	}
	public static void launchTwitterWithMessage(String message){
		ShareUtils.launchTwitterWithMessage(activity, message);
	}
	public static void launchTwitterWithImage(String message,String path){
		ShareUtils.launchTwitterWithImage(activity, message, path);
	}
	public static void reportFlurryWithGameCount(int gameCount){
		FlurryHelper.reportFlurryWithGameCount(gameCount);
	}
	public static void reportFlurryWithEvent(String name){
		FlurryHelper.reportFlurryWithEvent(name);
	}
    
	/*
	 * ランキング関連
	 */
	public static void rankingShowLeaderBoard(int rankingId){
	}

	public static void rankingReportScore(long score,int rankingId){
	}
	
	/*
	 * 広告表示関連
	 */
	
	// AdRank でお気に入りのものを表示する
	public static void showOptionalAdRank(){
		
		// When the ad closes, the native banner is made visible again. The other optional-ad
		// methods below use the same pattern.
		SplashAdManager.SplashAdListener listener = new SplashAdManager.SplashAdListener() {
			
			@Override
			public void onClose() {
				Log.d(TAG,"showOptionalAdRank ... onClose");
				SceneManager.setNativeBannerVisible(activity);
			}
		};
		
		SplashAdManager.showOptionalAdRank(activity, listener);
		
	}

	public static void showOptionalAd(int count){
		SplashAdManager.SplashAdListener listener = new SplashAdManager.SplashAdListener() {
			
			@Override
			public void onClose() {
				Log.d(TAG,"showOptionalAd ... onClose");
				SceneManager.setNativeBannerVisible(activity);
			}
		};
		SplashAdManager.showOptionalAd(activity, count, listener);
	}

	public static void showOptionalNativeRectAd(boolean isShow, int count){
		// Forwards the show flag and count to SceneManager, which handles the native rectangle ad.
		SceneManager.showNativeRectAdWithCount(isShow, count, activity);
	}


	public static void updateNativeRectAdsFrame(float posX, float marginY, float width, float height){
        Log.v("scenemanager", "nativemarginY: "+marginY +"nativeframeWidth: "+width +"nativeframeheight: "+height);
		SceneManager.updateNativeRectPS(marginY, width, height, activity);
	}

	public static void showIMobileOptionalAd(){
		SplashAdManager.SplashAdListener listener = new SplashAdManager.SplashAdListener() {

			@Override
			public void onClose() {
				Log.d(TAG,"showIMobileOptionalAd ... onClose");
				SceneManager.setNativeBannerVisible(activity);
			}
		};
		SplashAdManager.showIMobileOptionalAd(activity, listener);
	}

	public static void showReviewPopup(){
		RateApp.showRateDialog(activity);
	}

	public static void showReview(){
        RateApp.rate(activity);
	}

	// 処理中の小さなグルグルを表示します。

	private static ProgressDialog pd = null;
	public static void showIndicator(){


		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd = new ProgressDialog(activity);
				pd.setMessage("処理中...");
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
			}
		});
		
	}
	
	public static void hideIndicator(){

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The null check covers a hide that arrives before any show.
				if (pd != null) pd.dismiss();
			}
		});
		
	}
	
	/*
	 * 汎用ヒント表示
	 */
	public static void showHintAlert(String path,int id){
		// Forwards to HintHelper. Results from screens it starts come back through
		// onActivityResult.
		HintHelper.showHintAlert(activity, path, id);
	}
	
	/** Oauth認証用に追加したTwitterの投稿用システム **/
	public static void oauthLaunchTwitterWithMessage(String message){
		TwitterRewardHelper.launchTwitter(activity, message);
	}
	
	public static void oauthLaunchTwitterWithImage(String message, String path){
		TwitterRewardHelper.launchTwitter(activity, message, path);
	}
	
	/**
	 * Set once the splash view is added in onCreate and cleared on the UI thread when the first
	 * scene is entered.
	 */
	private static View splashart = null;
	private static FrameLayout layoutReference = null;
	/**
	 * Assigned in onCreate; each static method depends on it being non-null.
	 */
	private static FragmentActivity activity = null;
}
