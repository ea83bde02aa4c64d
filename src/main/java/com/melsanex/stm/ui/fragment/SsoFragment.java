/*
 * Runs single sign-on login in two phases. Without a reference id it loads the SSO providers into
 * an autocomplete field, lets the user pick one and opens that provider's authorization URL in a
 * browser. With a reference id it takes one of two paths. If the stored SSO login params have
 * sendOktaIDP set, it exchanges the id as an authorization code for an access token on a
 * background thread and verifies that token. Otherwise it verifies the id with the server
 * directly. Both verification paths report through handleAsync("Login response") with an
 * errorCode, and onHandleAsync then sets up the user and either shows terms of service or moves
 * on. The browser launch and the later token exchange share state only through the login params
 * stored on the init manager.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.epocweb.HttpRequestKit;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.model.STSSOLoginParams;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.auth.NetReqAcceptTos;
import com.melsanex.stm.io.net.regpro.NetReqSsoProvider;
import com.melsanex.stm.io.net.regpro.NetReqVerifyRefId;
import com.melsanex.stm.io.net.regpro.NetReqVerifyUIAMToken;
import com.melsanex.stm.ui.IntroActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormAutoCompleteField;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoFragment extends STBaseFragment {
	/**
	 * Fragment-manager tag for every dialog that showError shows.
	 */
	private static final String SSO_ERROR = "SsoFragment:error";

	/**
	 * Bus notification text that the Close and OK buttons of some error dialogs send on the
	 * fragment bus; it is public so receivers can match it.
	 */
	public static final String SSO_UNAVAILABLE = "SsoFragment.SsoUnavailable";

	/**
	 * Values passed to showError to choose which dialog to build; showError ignores any other
	 * value and shows nothing.
	 */
	private static final int ERROR_TYPE_SSO_UNAVAILABLE = 1;

	private static final int ERROR_TYPE_PROVIDER_UNAVAILABLE = 2;

	private static final int ERROR_TYPE_SSO_FAILED = 3;

	private static final int ERROR_TYPE_ATHENANET_SSO_LOGIN_FAILED = 4;

	private static final int ERROR_TYPE_ANET_SSO_SESSION_EXPIRED = 5;

	private static final int ERROR_TYPE_ANET_SSO_NETWORK = 6;

	private View viewMain;

	private STFormAutoCompleteField mOrg;
	private SsoProviderAdapter mAdap = null;

	private View mSubmit;

	/**
	 * Provider picked in the autocomplete field. Any text edit clears it, and validate() tests it
	 * to decide whether submit is enabled.
	 */
	private NetReqSsoProvider.Response selectedSSOProvider = null;

	/**
	 * Copied from the picked provider's errorText by selectItem. While it is non-null, performSso
	 * shows the provider-unavailable dialog instead of opening a browser.
	 */
	private String mErrorMessage = null;

	/**
	 * Reference id from the fragment arguments. On the sendOktaIDP path it is posted as the
	 * authorization code.
	 */
	private String mRefId = null;

	/**
	 * Last request that failed. The Try again buttons in showError call retry on it.
	 */
	private NetworkRequest mReq = null;
	/**
	 * Host activity, cast in onAttach. showError does nothing while it is null.
	 */
	private STBaseFragmentActivity mActivity;

	/**
	 * A null refId leaves the arguments unset, so onCreateView takes the provider-picking path
	 * instead of a verification path.
	 */
	public static SsoFragment newInstance(String refId) {
		SsoFragment result = new SsoFragment();

		if(refId != null) {
			Bundle args = new Bundle();
			args.putString("refID", refId);
			result.setArguments(args);
		}

		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		viewMain = inflater.inflate(R.layout.frag_sso, container, false);

		if (getArguments() != null && getArguments().containsKey("refID")) {
			mRefId = getArguments().getString("refID");
		}

		// Three cases. With no id, build the picker. With an id and a login mode other than 1, run
		// one of the two verification paths. With an id and login mode 1, go back to the intro
		// screen.
		if(mRefId == null) {
			setupFields();
		} else if (STAppControl.getInstance().getSelectedLoginMode() != 1) {
			// These params were stored by checkForOktaAndReturnUrl before the browser was opened,
			// so they carry the token URL, redirect URI and code verifier that belong to this
			// code.
			STSSOLoginParams ssoLoginParams = STAppControl.getInstance().getInitManager().getSsoLoginParams();
			if (ssoLoginParams != null && ssoLoginParams.isSendOktaIDP()) {
				// Progress is shown with details because verification runs without any form on
				// screen.
				showProgress(true, true);
				getAccessTokenFromCode();
			} else {
				verifyRefId();
			}
		} else {
			// Login mode 1 does not use a reference id here; restart from the intro screen
			startIntroActivity();
		}

		return viewMain;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (STBaseFragmentActivity)activity;
		setupBus();
	}

	/**
	 * Builds the form body for an OAuth authorization-code exchange with a PKCE verifier. The
	 * verifier has to match the challenge that checkForOktaAndReturnUrl appended to the
	 * authorization URL. Any failure returns null.
	 */
	public String getPostData(String code, String redirectUri, String codeVerifier) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("grant_type", "authorization_code");
			jsonObject.put("client_id", STMUtil.getOktaClientId());
			jsonObject.put("redirect_uri", redirectUri);
			jsonObject.put("code", code);
			jsonObject.put("code_verifier", codeVerifier);

			return getPostDataString(jsonObject);
		} catch (JSONException e) {
			EPOCLogger.e("NetReqChangeAthenaNetPassword", "Error while creating json object in getPostData()", e);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins every key as key=value, separated by &, and URL-encodes both sides in UTF-8. For
	 * example, the keys code "a b" and grant_type "x" become "code=a+b&grant_type=x". Pairs are
	 * written in the order the JSONObject iterator gives the keys.
	 */
	public String getPostDataString(JSONObject params) throws Exception {

		StringBuilder result = new StringBuilder();
		boolean first = true;

		Iterator<String> itr = params.keys();

		while (itr.hasNext()) {

			String key = itr.next();
			Object value = params.get(key);

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value.toString(), "UTF-8"));

		}
		return result.toString();
	}

	/**
	 * The content type matches the form-encoded body from getPostDataString. The accept header
	 * asks for JSON because the response is parsed with JSONObject.
	 */
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("accept", "application/json");
		headers.put("cache-control", "no-cache");
		headers.put("content-type", "application/x-www-form-urlencoded");
		return headers;
	}

	/**
	 * The blocking HTTP post runs on a new thread, and the outcome is posted back to the UI thread
	 * with runOnUiThread. If the fragment is no longer attached, getActivity() returns null and
	 * the result is dropped.
	 */
	protected void getAccessTokenFromCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final STSSOLoginParams ssoLoginParams = STAppControl.getInstance().getInitManager().getSsoLoginParams();
					String response = HttpRequestKit.post(ssoLoginParams.getTokenUrl(), null, getPostData(mRefId, ssoLoginParams.getRedirectUrl(), ssoLoginParams.getCodeVerifier()), getHeaders());
					// A response body that is not JSON throws here and ends up in the catch
					// block's failure path.
					final JSONObject jsonResponse = new JSONObject(response);
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// optString returns "" for a missing key, so the isEmpty test is
								// what catches a response without a token.
								String accessToken = jsonResponse.optString("access_token");
								if (accessToken != null && !accessToken.isEmpty()) {
									verifyAccessToken(accessToken);
								} else {
									logLoginFailEvent("Login:Fail", ERROR_TYPE_SSO_FAILED, "There is problem is getting access token");
									showError(ERROR_TYPE_SSO_FAILED);
								}
							}

						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The activity is read once, so the null check and the runOnUiThread call use
					// the same instance.
					final Activity host = getActivity();
					if (host != null) {
						host.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logLoginFailEvent("Login:Fail", ERROR_TYPE_SSO_FAILED, "There is problem is getting access token");
								showError(ERROR_TYPE_SSO_FAILED);
								Bundle bundle = new Bundle();
								// Any non-zero errorCode makes onHandleAsync hide the progress
								// overlay instead of completing login.
								bundle.putInt("errorCode", 73);
								handleAsync("Login response", bundle);
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Verifies the access token with the server. Success reports errorCode 0 through handleAsync.
	 * An error stores the request so Try again can retry it, then shows the failure dialog and
	 * reports a non-zero code.
	 */
	protected void verifyAccessToken(String accessToken) {
		NetworkRequest req = new NetReqVerifyUIAMToken(accessToken).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			@Override
			public void onSuccess(NetworkRequest req, Object response) {
				logLoginSuccessEvent("Login:Success");
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 0);
				handleAsync("Login response", bundle);
			}

			@Override
			public boolean onError(NetworkRequest req, STError error) {
				mReq = req;
				showError(ERROR_TYPE_SSO_FAILED);
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 73);
				handleAsync("Login response", bundle);
				logLoginFailEvent("Login:Fail", error.getCode(), "Invalid UIAM Token");
				return true;
			}
		});
		showProgress(true, true);
		req.send();
	}

	/**
	 * True when the selected login mode is 2 or the anet login URL setting is 2. This decides the
	 * aNet-or-SSO label in analytics, how verifyRefId errors are handled and whether onHandleAsync
	 * shows terms of service.
	 */
	private boolean isAthenaNetSSOUser() {
		return STAppControl.getInstance().getSelectedLoginMode() == 2 ||
				    		   STAppControl.getInstance().getAnetLoginUrl() == 2;
	}
	protected void verifyRefId() {
		NetworkRequest req = new NetReqVerifyRefId(mRefId, isAthenaNetSSOUser()).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			@Override
			public void onSuccess(NetworkRequest req, Object response) {
				logLoginSuccessEvent("Login:Success");
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", 0);
				handleAsync("Login response", bundle);
			}

			@Override
			public boolean onError(NetworkRequest req, STError error) {
				int errorCode = error.getCode();
				mReq = req;
				String reason = "";
				// On the aNet path, code 105 shows the session-expired dialog, code 106 only sends
				// a bus notification with no dialog, and any other code shows the connection-error
				// dialog. None of these three branches calls handleAsync.
				if(isAthenaNetSSOUser()) {
					if(errorCode == 105) {
						showError(ERROR_TYPE_ANET_SSO_SESSION_EXPIRED);
					}else if(errorCode == 106) {
						getFragmentBus().send(new STBusNotify("Launch_AthenaNet_No_Enterprise_Account"));
					} else {
						reason = getResources().getString(R.string.connection_error);
						showError(ERROR_TYPE_ANET_SSO_NETWORK);
					}
				} else {
					// The SSO path names the picked organisation when there is one, then reports a
					// non-zero code so the progress overlay is hidden.
					reason = "Unable to log in to organization " + (selectedSSOProvider != null ? selectedSSOProvider.enterprise : "");
					showError(ERROR_TYPE_SSO_FAILED);
					Bundle bundle = new Bundle();
					bundle.putInt("errorCode", 73);
					handleAsync("Login response", bundle);
				}
				// For codes 105 and 106 the reason stays empty, so logLoginFailEvent records the
				// numeric code as the reason.
				logLoginFailEvent("Login:Fail",errorCode,reason);
				return true;
			}
		});

		STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMSingleSignOnTransitionView);
		showProgress(true, true);
		req.send();
	}

	/**
	 * Sends a success analytics event. The Mode is aNet or SSO. In aNet mode it adds aNetUrl for
	 * setting values 2 and 1. In SSO mode it adds the organisation name and the sendOktaIDP flag
	 * from the stored params, if there are any.
	 */
	private void logLoginSuccessEvent(String eventname) {
		HashMap<String,Object> parameters =  new HashMap<>();
		String loginmode = isAthenaNetSSOUser()? "aNet" :
										 "SSO";
		parameters.put("Mode",loginmode);

			int anetloginUrl = STAppControl.getInstance().getAnetLoginUrl();
			if(loginmode == "aNet") {
				if(anetloginUrl == 2) {
					parameters.put("aNetUrl", "Okta");
				}
				else if(anetloginUrl == 1) {
					parameters.put("aNetUrl","Pingfed");
				}
			}

		if(loginmode == "SSO") {
			STSSOLoginParams ssoLoginParams = STAppControl.getInstance().getInitManager().getSsoLoginParams();
			if(ssoLoginParams != null) {
				parameters.put("OrganizationName", ssoLoginParams.getName());
				parameters.put("SendOktaIDP", ssoLoginParams.isSendOktaIDP());
			}
		}

		STMUtil.trackAmplitudeEvent(eventname,parameters);
	}


	/**
	 * Sends a failure analytics event. The ErrorReason is the text reason when one is given,
	 * otherwise the code. With an empty reason and code 0, no ErrorReason is set. Unlike the
	 * success event, organisation details are added in both modes.
	 */
	private void logLoginFailEvent(String eventname,int errorcode, String reason) {
		HashMap<String,Object> parameters =  new HashMap<>();
		String loginmode = isAthenaNetSSOUser()? "aNet" :
												 "SSO";
		parameters.put("Mode",loginmode);
		if (reason != null && !reason.isEmpty()) {
			parameters.put("ErrorReason", reason);
		} else if (errorcode != 0) {
			parameters.put("ErrorReason", errorcode);
		}
		STSSOLoginParams ssoLoginParams = STAppControl.getInstance().getInitManager().getSsoLoginParams();
		if(ssoLoginParams != null) {
			parameters.put("OrganizationName", ssoLoginParams.getName());
			parameters.put("SendOktaIDP", ssoLoginParams.isSendOktaIDP());
		}

		int anetloginUrl = STAppControl.getInstance().getAnetLoginUrl();
		if(loginmode == "aNet") {
			if(anetloginUrl == 2) {
				parameters.put("aNetUrl", "Okta");
			}
			else if(anetloginUrl == 1) {
				parameters.put("aNetUrl","Pingfed");
			}
		}


		STMUtil.trackAmplitudeEvent(eventname,parameters);
	}


    /**
     * Hides the soft keyboard before covering the screen. show controls the wait overlay, and
     * showDetails controls its title and text separately, so setupFields can show a bare spinner
     * while the list loads.
     */
    protected void showProgress(boolean show, boolean showDetails) {
	    STMUtil.hideSoftKeyboard(activity(), viewMain.findViewById(R.id.sso_org_name));
        viewMain.findViewById(R.id.wait).setVisibility(show ? View.VISIBLE : View.GONE);
        viewMain.findViewById(R.id.wait_title).setVisibility(showDetails ? View.VISIBLE : View.GONE);
        viewMain.findViewById(R.id.wait_text).setVisibility(showDetails ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by the item-selected and item-click listeners. It keeps the provider and its error
     * text, recomputes submit from validate() and hides the keyboard.
     */
    private void selectItem(NetReqSsoProvider.Response resp) {
	    this.selectedSSOProvider = resp;
	    mErrorMessage = this.selectedSSOProvider.errorText;
	    mSubmit.setEnabled(validate());
	    STMUtil.hideSoftKeyboard(activity(), mOrg);
    }

	private void setupFields() {
		Button needHelp = (Button)viewMain.findViewById(R.id.reg_need_help);
		if(needHelp != null) {
			needHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					STMUtil.openEmailSupport(true, getActivity());
				}
			});
		}

		mOrg = (STFormAutoCompleteField)viewMain.findViewById(R.id.sso_org_name);
		mOrg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				mSubmit.setEnabled(true);
				NetReqSsoProvider.Response provider = (NetReqSsoProvider.Response) mAdap.getItem(position);
				selectItem(provider);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		mOrg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				NetReqSsoProvider.Response provider = (NetReqSsoProvider.Response)mAdap.getItem(position);
				selectItem(provider);
			}
		});
		// Starts with an empty list that the provider request fills later. A threshold of 1 shows
		// suggestions after the first typed character.
		mAdap = new SsoProviderAdapter(activity(),
				R.layout.adap_stm_simple_spinner, new ArrayList<NetReqSsoProvider.Response>());
		mOrg.setAdapter(mAdap);
		mOrg.setThreshold(1);

		mSubmit = viewMain.findViewById(R.id.submit_btn);
		mSubmit.setEnabled(false);

        // Any text change, including typing after a pick, clears the selection and disables
        // submit. Submit therefore stays enabled only while an item listener has set a provider
        // since the last edit.
        TextWatcherAdapter watcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                mSubmit.setEnabled(false);
                selectedSSOProvider = null;
            }
        };

        mOrg.getTextField().addTextChangedListener(watcher);

        mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMSingleSignOnSubmitView, CLControl.SubmitButton, mOrg.getText(), "Organization");
				performSso();
			}
		});

        // The spinner is shown without details while the provider list loads.
        showProgress(true, false);

	    NetworkRequest req = new NetReqSsoProvider().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
		    @Override
		    public void onSuccess(NetworkRequest req, Object response) {
			    // The response is cast to a list of providers without a check, so a response of
			    // any other type would throw here.
			    ArrayList<NetReqSsoProvider.Response> provList = (ArrayList<NetReqSsoProvider.Response>)response;

			    for(NetReqSsoProvider.Response resp : provList) {
				    EPOCLogger.e("SSO: " + resp.enterprise + " " + resp.url);
			    }
		        // Resets the selection state before the list arrives, so nothing picked earlier
		        // survives.
		        selectedSSOProvider = null;
		        mErrorMessage = null;
			    mAdap.addAll(provList);
			    showProgress(false, false);
			    STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMSingleSignOnSubmitView);
		    }

		    @Override
		    public boolean onError(NetworkRequest req, STError error) {
		        selectedSSOProvider = null;
		        mReq = req;
			    showError(ERROR_TYPE_SSO_UNAVAILABLE);
			    return true;
		    }
	    });

	    req.send();
	}

	protected boolean validate() {
        return (selectedSSOProvider != null);
    }

    /**
     * Checks run in order: first the provider's error text, then that a provider with a URL is
     * picked. If the URL is valid it is opened with ACTION_VIEW. If no browser can handle it, a
     * toast is shown. An invalid URL falls through with no dialog.
     */
    protected void performSso() {
        if(mErrorMessage != null) {
            showError(ERROR_TYPE_PROVIDER_UNAVAILABLE);
        }
        else if(selectedSSOProvider != null && selectedSSOProvider.url != null) {
            String authUrl = checkForOktaAndReturnUrl();
            if(URLUtil.isValidUrl(authUrl)) {
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse(authUrl));
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "Url scheme is not correct to open in any browser", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
        	showError(ERROR_TYPE_SSO_UNAVAILABLE);
        }
    }

	/**
	 * For providers flagged sendOktaIDP, reads redirect_uri from the provider URL and builds login
	 * params that produce the PKCE challenge. It stores the params on the init manager so
	 * getAccessTokenFromCode can find them when the fragment comes back with the code. It then
	 * appends the challenge, the S256 method and the client id with &. For example, a URL ending
	 * in ?redirect_uri=R ends in
	 * ?redirect_uri=R&code_challenge=C&code_challenge_method=S256&client_id=ID. If an exception
	 * occurs, the params are not stored and the provider URL is returned unchanged.
	 */
	private String checkForOktaAndReturnUrl() {
        String authUrl = selectedSSOProvider.url;
		if(selectedSSOProvider.sendOktaIDP) {
			try {
				Uri url = Uri.parse(selectedSSOProvider.url);
				String redirectUri = url.getQueryParameter("redirect_uri");
				STSSOLoginParams ssoLoginParams = new STSSOLoginParams(selectedSSOProvider.sendOktaIDP, selectedSSOProvider.url,
						selectedSSOProvider.tokenUrl, redirectUri, selectedSSOProvider.enterprise);
				String codeChallenge = ssoLoginParams.generateCodeChallenge();
				STAppControl.getInstance().getInitManager().setSsoLoginParams(ssoLoginParams);
                authUrl += "&code_challenge=" + codeChallenge + "&code_challenge_method=S256&client_id=" + STMUtil.getOktaClientId();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
        return authUrl;
    }

    /**
     * Returns without showing anything when the fragment is detached or not active. Otherwise it
     * builds one dialog per error type, attaches the button listeners and shows it under
     * SSO_ERROR.
     */
    protected void showError(int type) {
        STAlertDialog d = null;
        if((mActivity == null) || !isActive()) {
            return;
        }
        switch(type) {
            case ERROR_TYPE_SSO_UNAVAILABLE:
                d = new STAlertDialog.Builder(mActivity)
                        .addPositiveButton(R.string.try_again)
                        .addNegativeButton(R.string.close)
                        .addText("Unable to access single sign-on.").create();
                d.setPositiveButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mReq is null until a request has failed, so Try again then only logs the
                        // click.
                        if (mReq != null)
                            mReq.retry();
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMSingleSignOnErrorView, CLControl.TryAgainButton ,"null","ErrorType");
                    }
                });
                d.setNegativeButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close sends SSO_UNAVAILABLE on the fragment bus, when there is one.
                        if (getFragmentBus() != null) {
                            getFragmentBus().send(new STBusNotify(SSO_UNAVAILABLE));
                        }
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMSingleSignOnErrorView, CLControl.CloseButton, "null", "ErrorType");
                    }
                });
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMSingleSignOnErrorView, "null", "ErrorType");
            break;
            case ERROR_TYPE_PROVIDER_UNAVAILABLE:
                // The title uses the picked provider's enterprise name and the text uses its
                // stored error text.
                d = new STAlertDialog.Builder(mActivity)
                        .addPositiveButton(R.string.okButton)
                        .addTitle(selectedSSOProvider.enterprise + " unavailable.")
                        .addText(mErrorMessage).create();
                break;
            case ERROR_TYPE_SSO_FAILED:
                d = new STAlertDialog.Builder(mActivity)
                        .addPositiveButton(R.string.try_again)
                        .addNegativeButton(R.string.close)
                        .addText("Unable to log in to athenaText").create();
                d.setPositiveButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mReq != null)
                            mReq.retry();
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMSingleSignOnTransitionErrorView, CLControl.TryAgainButton);
                    }
                });
                d.setNegativeButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendBusEvent(new STBusNotify(SSO_UNAVAILABLE));
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMSingleSignOnTransitionErrorView, CLControl.CloseButton);

                    }
                });
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMSingleSignOnTransitionErrorView);
                break;
	        case ERROR_TYPE_ATHENANET_SSO_LOGIN_FAILED:
		        d = new STAlertDialog.Builder(mActivity)
				        .addPositiveButton(R.string.ok)
				        .addText("Unable to log in to athenaText").create();
		        d.setPositiveButtonListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        sendBusEvent(new STBusNotify(SSO_UNAVAILABLE));
			        }
		        });
		        break;
	        // OK on the session-expired and network dialogs restarts at the intro screen and
	        // finishes this activity.
	        case ERROR_TYPE_ANET_SSO_SESSION_EXPIRED:
		        d = new STAlertDialog.Builder(mActivity)
				        .addPositiveButton(R.string.ok)
				       .addText(R.string.anet_sso_session_expired_error).create();
		        d.setPositiveButtonListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        startIntroActivity();
			        }
		        });
            break;
	        case ERROR_TYPE_ANET_SSO_NETWORK:
		        d = new STAlertDialog.Builder(mActivity)
				        .addPositiveButton(R.string.ok)
				        .addText(R.string.connection_error).create();
		        d.setPositiveButtonListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        startIntroActivity();
			        }
		        });
		        break;
            default:
                return;
        }

	    if (d != null) {
		    d.show(getFragmentManager(), SSO_ERROR);
	    }
    }

	/**
	 * errorCode 0 refreshes the current user's authorization, or loads a new user when there is
	 * none, and records the login mode. aNet users then go through terms of service; other users
	 * go straight to goNext. Any other code hides the progress overlay.
	 */
	@Override
	public void onHandleAsync(String what, Bundle bundle) {
		if (what.equals("Login response")) {
			if (bundle.getInt("errorCode") == 0) {
				EPOCLogger.v("AUTHENTICATED");
				if(STUser.getCurrentUser() != null) {
					STUser.getCurrentUser().updateAuthorizationFromLogin();
				} else {
					STUser.initSingeltonUserFromLoad();
				}

				STUser.getCurrentUser().setLoginMode(this.isAthenaNetSSOUser() ? "aNet" : "SSO");

				if(isAthenaNetSSOUser()) {
					showTos();
				} else {
					goNext();
				}
			} else {
				enableControls(true);
				EPOCLogger.v("NOT AUTHENTICATED");
				showProgress(false, false);
			}
		}

	}
	
	/**
	 * Lets the init manager choose the next step when agreements are not yet accepted. Otherwise
	 * it announces a successful login on the fragment bus.
	 */
	private void goNext() {
		// Agreements not yet accepted: let the init manager pick the next step
		if(!STUser.getCurrentUser().areAgreementsAccepted()) {
			STAppControl.getInstance().getInitManager().goNextStep(activity());
		} else {
			if(getFragmentBus() != null) {
	    		getFragmentBus().send(new STBusNotify("LoginFragment.LoginSuccessful"));
			}
		}
    }

	private void enableControls(boolean enable) {

	}
	
  	/**
  	 * Registered from onAttach, so the receiver exists before any terms sheet opens. Accepting
  	 * reports acceptance to the server, and rejecting logs out.
  	 */
  	private void setupBus() {
  		registerBusReceiver(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                STBusNotify notice = (STBusNotify) event;

                if(notice.getText().equals("TosBottomActionSheet.TosAccepted"))
                	reportTosAcceptance();
                else if(notice.getText().equals("TosBottomActionSheet.TosRejected")) {
                	STAppControl.getInstance().logout();
                }
                return null;
            }
        });
    }

    /**
     * Skips the sheet and moves on when there is no user or the agreements are already accepted.
     * Otherwise the sheet's answer arrives through the receiver registered in setupBus.
     */
    private void showTos() {
    	if(STUser.getCurrentUser() == null || STUser.getCurrentUser().areAgreementsAccepted()) {
    		goNext();
    	} else {
        	TosBottomActionSheet tos = new TosBottomActionSheet();
        	tos.show(getFragmentManager(), "TOS");
    	}
    }
    
    /**
     * An unauthenticated or missing user moves on without a server call. Otherwise it sends the
     * user's EULA and disclaimer text versions, moves on when that succeeds and passes any error
     * to handleError.
     */
    private void reportTosAcceptance() {
    	if(STUser.getCurrentUser() == null || !STUser.getCurrentUser().authenticated()) {
    		goNext();
    		return;
    	}

        new NetReqAcceptTos(STUser.getCurrentUser().geteulaTextVersion(), STUser.getCurrentUser().getdisclaimerTextVersion())
       .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest req, Object response) {
            	goNext();
            }

            @Override
            public boolean onError(NetworkRequest req, STError error) {
                return handleError(error, req);
            }
        })
       .send();
    }

	/**
	 * CLEAR_TOP removes activities above the intro screen, and finishing the host keeps this
	 * screen from staying in the back stack.
	 */
	private void startIntroActivity() {
		Intent intent = new Intent(mActivity, IntroActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		mActivity.finish();
	}

	/**
	 * Shows each provider with the given layout. Each row is tagged with its displayed text, and
	 * item ids equal list positions.
	 */
	public class SsoProviderAdapter extends ArrayAdapter {
		ArrayList<NetReqSsoProvider.Response> mProviders;
		public SsoProviderAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The plain ArrayAdapter view is cast to a TextView, so the row layout's root has to
			// be a TextView.
			TextView tv = (TextView)super.getView(position, convertView, parent);
			tv.setTag(tv.getText());
			return tv;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

}
