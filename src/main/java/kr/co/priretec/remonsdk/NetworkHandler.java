/*
 * Handles the replies to ad requests on the UI thread and writes the results straight into the
 * owning AdView's package-private fields. A successful reply is parsed with SAX into
 * AdContentData, and only the first entry is used. Its result code selects the path: "200" copies
 * links, size, app-install fields and colors, then starts an image download through contentHandler
 * or builds an HTML WebView whose client calls showAd. No-ad, unknown codes, parse failures and
 * connection errors stop both timers and schedule a retry unless the view is stopped or paused.
 */
package kr.co.priretec.remonsdk;

import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import kr.co.priretec.remonsdk.common.AdConstant.ADErrorCode;
import kr.co.priretec.remonsdk.common.AdConstant.ADState;
import kr.co.priretec.remonsdk.network.RemonHttpConnection;
import kr.co.priretec.remonsdk.network.SaxParserHandler;
import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

	/**
	 * Keeps a strong reference to its AdView, so callbacks already pending still act on the view
	 * after AdView sets its own handler fields to null.
	 */
	class NetworkHandler extends Handler {
		
		AdView adView = null;
		
		NetworkHandler(AdView av) {
			super();
			
			adView = av;
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			
			InputStream is = null;
			Exception err = null;

            switch (msg.what) {
            	case RemonHttpConnection.DID_START:
            		Log.getInstance().d(AdView.TAG, "networkHandler DID_START");
            		
            		// A new request makes the previous parse results stale.
            		adView.contentList = null; 
            		adView.contentData = null; 
            		
            		break;
            	case RemonHttpConnection.DID_SUCCEED:
            		Log.getInstance().d(AdView.TAG, "networkHandler DID_SUCCEED");
            		
            		String str = (String) msg.obj;
            		
                    try {
                    	//(1)
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        spf.setNamespaceAware(true);
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        try {
                            // Turns off resolving external general and parameter entities for this
                            // reader; a parser that rejects these feature names keeps its default
                            // behaviour.
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (Exception ignored) {
                            // 지원하지 않는 파서는 기본 설정 사용
                        }
                          
                        //(2)
                        SaxParserHandler myXMLHandler = new SaxParserHandler();
                        xr.setContentHandler(myXMLHandler);
                        
                        //(3)
                        is = new ByteArrayInputStream(str.getBytes("utf-8"));
                        xr.parse(new InputSource(is));
                        
                        //(4)
                    	adView.contentList = myXMLHandler.getData();

                    	// Only the first parsed entry is used. An empty list throws at get(0) and
                    	// is handled as LOAD_AD_ERROR; a null entry returns with no state change
                    	// and no retry.
                    	adView.contentData = adView.contentList.get(0);
                		if (adView.contentData == null)
                			return;
                        
                		String resultCode = adView.contentData.getResultCode();
                		// The constant is compared first, so a null result code falls through to
                		// the last branch and is reported as CONNECTION_ERROR.
                		if("200".equals(resultCode)) {
                			//광고 정보
                			adView.stopRetryTimer();
                			adView.updateState(ADState.AdRequestSuccess);    //AD Get Success
                			
                			//광고 정보(telLink, LinkAdTel, LinkAdURL)
                			adView.telLink = adView.contentData.isTelLink();
                			adView.linkAdTel = adView.contentData.getLinkAdTel();
                			adView.linkAdUrl = adView.contentData.getLinkAdURL();
                			
							//광고 싸이즈 
                			Point imageAdSize = adView.contentData.getImageAdSize();
                			// The image size from the reply is mapped to an ADType, which sets the
                			// layout height below and is passed to RemonUtil.setImage.
                			adView.adType = RemonUtil.AdSizeToType(imageAdSize);
                			imageAdSize = null;

                			//광고 싸이즈 코드
                			adView.sizeCode = adView.contentData.getSizeCode();
                			
                			// The height is set once, from the first successful reply: adSize.y
                			// times density, times 1.5 more when density is 1 or less. For
                			// example, a height of 50 gives 50 * 2.0 * 1.0 = 100 px at density 2.0
                			// and 50 * 1.0 * 1.5 = 75 px at density 1.0.
                			if(adView.needsLayoutSize) {
	                			Point adSize = RemonUtil.AdTypeToSize(adView.adType);

	                			float density = adView.context.getResources().getDisplayMetrics().density;
	                			float dRatio = (density <= 1 ? 1.5f : 1.0f);
	                        	RelativeLayout.LayoutParams rlp =
	                        			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (adSize.y * density * dRatio));
	                        	adView.adContainer.setLayoutParams(rlp);
	                        	
	                        	// Both containers share adContainer's LayoutParams object, so all
	                        	// three get the same height.
	                        	adView.nowContainer.setLayoutParams(adView.adContainer.getLayoutParams());
	                        	
	                        	adView.beforeContainer.setLayoutParams(adView.adContainer.getLayoutParams());
	                        	
	                        	adView.needsLayoutSize = false;
                			}
                			
                			// These fields are replaced on every success, so an ad that is not an
                			// app-install ad sets them to null.
                			adView.pkgName = adView.contentData.getInstallPkgName();
                			adView.appKey = adView.contentData.getInstallAppKey();
                			adView.adNum = adView.contentData.getAdnum();
                            
                			if(adView.pkgName != null && adView.appKey != null && adView.adNum != null && adView.sizeCode != null) {
	                			Log.getInstance().i(AdView.TAG, "########## CPI Ad ##########" 
	                					+ "\npkgname : " + adView.pkgName
	                					+ "\nkey : " + adView.appKey
	                					+ "\nadNum : " + adView.adNum
	                					+ "\nsizeCode : " + adView.sizeCode);
                			} else {
	                			Log.getInstance().d(AdView.TAG, "########## is not CPI Ad ##########");
	                			// A receiver left from an earlier app-install click is
	                			// unregistered so it stops getting package-added broadcasts;
	                			// failures are only logged.
	                			if(adView.installReceiver != null) {
	                				try  {	                					
	                					adView.context.unregisterReceiver(adView.installReceiver);
	                					adView.installReceiver = null;
	                				} catch (Exception e) {
	                					Log.getInstance().e(AdView.TAG, "installReceiver unregisterReceiver Exception : " + e.toString());	                					
	                				}
	                			}
                			}

                			//커스텀 광고 정보(ex. 디스플레이 백그라운드 색)
                			if(adView.contentData != null) {
                				String color = adView.contentData.getBackgroundColor();
                				// The previous color moves to previousBgColor only when the new ad
                				// supplies a color; otherwise both stay as they are and the new ad
                				// keeps the old color.
                				if(color != null) {
            						adView.previousBgColor = adView.currentBgColor;

                    				adView.currentBgColor = adView.contentData.getBackgroundColor();
                				}
                			}

                			// An image ad needs a phone or web link plus both an image URL and a
                			// size; otherwise markup in the reply makes it an HTML ad; otherwise
                			// it counts as NO_AD with a retry.
                			if(((adView.linkAdUrl != null) || (adView.linkAdTel != null)) 
            				&& (adView.contentData.getImageAdURL() != null) && (adView.contentData.getImageAdSize() != null)) {
                				//Default Ad
                    			Log.getInstance().i(AdView.TAG, "########## Default Ad ##########");
                    			
                    			if(adView.contentHandler == null) {
                    				Log.getInstance().e(AdView.TAG, "contentHandler null");
                    				return;
                    			}
                    			// The URL goes to contentHandler with what = 1, which starts the
                    			// download; the ad is shown only when imageHandler receives the
                    			// bitmap.
                    			Message message = adView.contentHandler.obtainMessage(1, adView.contentData.getImageAdURL());
                                adView.contentHandler.sendMessage(message);
                			}
                			else if(adView.contentData.getHtml() != null) {
                				//HTML Ad
                    			Log.getInstance().d(AdView.TAG, "########## HTML Ad ##########");

                    			// HTML ads get an opaque white background, replacing any color
                    			// from the reply; previousBgColor keeps the value set above.
                    			adView.currentBgColor = "#FFFFFFFF";

                    			//기존 WebView release 진행
                    			if(adView.nowAdWebView != null) {
                				//clearCache
	                				adView.nowAdWebView.clearCache(true);
	                				adView.nowAdWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	                				adView.nowAdWebView.destroyDrawingCache();
	
	                				//clearHistory
	                				adView.nowAdWebView.clearHistory();
	                				
	                				//clearDisappearingChildren
	                				adView.nowAdWebView.clearDisappearingChildren();
                    			}
                    			
                    			adView.clearCacheDir(null);
                    			
                    			// Built with the application context that AdView keeps.
                    			adView.nowAdWebView = new AdWebView(adView.context);
	            				
                				//clearCache
                				adView.nowAdWebView.clearCache(true);
                				adView.nowAdWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                				adView.nowAdWebView.destroyDrawingCache();

	        					// JavaScript is turned on for the ad markup.
	        					adView.nowAdWebView.getSettings().setJavaScriptEnabled(true);

                				//Remove Horizontal ScrollBar
	        					adView.nowAdWebView.getSettings().setLoadWithOverviewMode(true);
	        					adView.nowAdWebView.setVerticalScrollBarEnabled(false);
	        					adView.nowAdWebView.setVerticalScrollbarOverlay(true);
	        					adView.nowAdWebView.setHorizontalScrollBarEnabled(false);
	        					adView.nowAdWebView.setHorizontalScrollbarOverlay(true);

	            				//HONEYCOMB 이상에서는 소프트웨어 렌더링 사용
	            				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            					// From API 11 the WebView draws with a software layer.
	            					adView.nowAdWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	            				}

		        				adView.nowAdWebView.loadDataWithBaseURL("file:///android_asset/", adView.contentData.getHtml(), "text/html", "UTF-8", null);
	            				adView.nowAdWebView.setWebViewClient(new HtmlAdWebViewClient(NetworkHandler.this));
                			} else {
                				//Error
                				adView.updateStateWithError(ADState.AdError, ADErrorCode.NO_AD);
                    			adView.stopRefreshTimer();
                    			adView.stopRetryTimer();
                    			// A paused view does not get a retry timer here.
                    			if(adView.adRunning && adView.getState() != ADState.AdPause) {
                    				adView.startRetryTimer();
                    			}
                			}
                		} else if("0".equals(resultCode)) {
                			//광고 없음
                			adView.updateStateWithError(ADState.AdError, ADErrorCode.NO_AD);
                			adView.stopRefreshTimer();
                			adView.stopRetryTimer();
                			
                			if(adView.adRunning && adView.getState() != ADState.AdPause) {
                				adView.startRetryTimer();
                			}
                		} else if("1".equals(resultCode)) {
                			// Codes 1, 2 and 4 report configuration errors only: the timers are
                			// left as they are and no retry is started.
                			adView.updateStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID);
                		} else if("2".equals(resultCode)) {
                			adView.updateStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID_OR_PACKAGENAME);
                		} else if("4".equals(resultCode)) {
                			adView.updateStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID_OR_UNSERVICEABLE_SDK_VERSION);
                		} else {
        		    		// Any other code is reported as a connection error and follows the
        		    		// same stop-and-retry rule as no-ad.
        		    		adView.updateStateWithError(ADState.AdError, ADErrorCode.CONNECTION_ERROR);
        	    			adView.stopRefreshTimer();
        	    			adView.stopRetryTimer();
        	    			if(adView.adRunning && adView.getState() != ADState.AdPause) {
        	    				adView.startRetryTimer();
        	    			}
                		}
                		
                        is.close();
                        xr.setContentHandler(null);
                    } catch (Exception e1) {
                		// Any exception from parsing or from the success path, such as an empty
                		// list or a missing layout, is reported as LOAD_AD_ERROR with the same
                		// retry rule.
                		adView.updateStateWithError(ADState.AdError, ADErrorCode.LOAD_AD_ERROR);
            			Log.getInstance().e(AdView.TAG, "Exception : " + e1.toString());
            			adView.stopRefreshTimer();
            			adView.stopRetryTimer();
                		if(adView.adRunning && adView.getState() != ADState.AdPause) {
                			adView.startRetryTimer();
                		}
                    }
                    str = null;                    
                    break;
                case RemonHttpConnection.DID_ERROR:
                	err = (Exception) msg.obj;
                	Log.getInstance().e(AdView.TAG, "networkHandler DID_ERROR : " + err.toString());
            		// A failed request follows the same stop-and-retry rule as an unknown result
            		// code.
            		adView.updateStateWithError(ADState.AdError, ADErrorCode.CONNECTION_ERROR);
                	adView.stopRefreshTimer();
                	adView.stopRetryTimer();
                	if(adView.adRunning && adView.getState() != ADState.AdPause) {
                		adView.startRetryTimer();
                	}
                	break;
                default:
                	break;
            }
            

		}
	}
