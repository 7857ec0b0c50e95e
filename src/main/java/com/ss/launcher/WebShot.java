/*
 * Renders queued URLs one at a time in a WebView supplied by the client and saves each drawn page
 * as a PNG at the path the client gives. requestShot queues unseen URLs when a network is present
 * and schedules loadNext. loadNext takes the head URL and loads it. When the page finishes, the
 * view is drawn to a bitmap and saved, and three seconds later the client is told and the next URL
 * scheduled. The loading flag blocks new loads while one is running, and an empty queue hands the
 * WebView back to the client to destroy.
 */
package com.ss.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

public class WebShot {
	public interface Client {
		WebView createWebView();
		void destroyWebView(WebView v);
		void onShotFinished(String url);
		String getPath(String url);
	}

	private WebView webView;
	private LinkedList<String> queue = new LinkedList<String>();
	private Canvas canvas = new Canvas();
	private Client client = null;
	private boolean loading = false;
	
	public WebShot(Client c) {
		client = c;
	}
	
	public void requestShot(Context context, String url) {
		// Duplicate URLs already waiting are skipped.
		if (!U.getNetworkStatus(context).equals("N/A") && !queue.contains(url)) {
			queue.add(url);
			postLoading();
		}
	}
	
	private void postLoading() {
		if (webView == null) createWebView();
		
		// Removing any pending loadNext first keeps at most one queued.
		webView.removeCallbacks(loadNext);
		if (!loading) webView.post(loadNext);
	}
	
	public void stop() {
		queue.clear();
		destroyWebView();
	}
	
	private synchronized void createWebView() {
		webView = client.createWebView();
		if (webView != null) Log.d("WebShot", "created: " + webView.toString());
		loading = false;
	}
	
	private synchronized void destroyWebView() {
		if (webView != null) {
			final WebView v = webView;
			webView.post(new Runnable() {
				@Override
				public void run() {
					client.destroyWebView(v);
					Log.d("WebShot", "destroyed: " + v.toString());
				}
			});
			webView = null;
			loading = false;			
		}
	}

	private Runnable loadNext = new Runnable() {
		@Override
		public void run() {
			// With an empty queue or no view, the WebView is released instead.
			if (queue.size() > 0 && webView != null) {
				loading = true;
				final String request = queue.removeFirst();
				Log.d("WebShot", "start loading: " + request);
				webView.setWebViewClient(new WebViewClient() {
					private boolean error = false;
					
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// Callbacks from a WebView that has since been replaced are ignored.
						if (view != webView) return;
						
						if (error)  {
							loading = false;
							postLoading();
						} else {
							Log.d("WebShot", "scceeded to load url: " + request);
							try {
								ViewGroup.LayoutParams params = webView.getLayoutParams();
								// Bitmap size comes from the layout params, so both must be
								// positive pixel sizes; otherwise createBitmap throws and the
								// exception is caught below.
								Bitmap bm = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
								
								canvas.setBitmap(bm);
								webView.draw(canvas);
								
								saveTo(request, bm);
															
								bm.recycle();
							} catch (OutOfMemoryError e) {
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							webView.postDelayed(new Runnable() {
								@Override
								public void run() {
									client.onShotFinished(request);
									loading = false;
									postLoading();
								}
							}, 3000);
						}
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						error = true;
						Log.e("WebShot", "received error to create site preview.");
					}
				});
				
				webView.loadUrl(request);					
			} else
				destroyWebView();
		}
	};
	
	private void saveTo(String url, Bitmap bm) throws RemoteException {
		try {
			File f = new File(client.getPath(url));
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			f.setLastModified(System.currentTimeMillis());			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
