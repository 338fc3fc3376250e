/*
 * Provides the shared login screen that subclasses specialise through getLoginType, getLoginTitle,
 * loginSuccess and loginFailed. onCreate builds the form, loads saved credentials for the login
 * type, and picks which messages and help links to show from the parsed Security config and the
 * ActivityPicker mode flags. Submitting posts the form through an AsyncRequestTask that is given
 * this activity as its listener. The isInReqPwd flag tells onDataReceived whether a reply belongs
 * to a login or to a password request sent from the request dialog. In isIsPrivateBlackBoard mode,
 * stored token expiry times decide whether to offer a link into a separate login activity, and an
 * expired access token with a live refresh token starts a token refresh.
 */
package com.talredex.Mirivex.Common.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivex.groupchat.utilities.DeviceUtils;
import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Security;
import com.talredex.Mirivex.FeedDownloader.AsyncRequestTask;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnDataReceivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SkyApiLogin.activity.LoginSkyApi;
import com.talredex.Mirivex.SkyApiLogin.models.ExchangeCode;
import com.talredex.Mirivex.SkyApiLogin.services.AsyncExchangeCodeForToken;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoginActivity extends BaseFrameActivity implements OnDataReceivedListener
{
	protected TextView tvLoginMesage1, tvLoginMesage2, backBaudText, backBaudTexts;
	protected TextView helpText, needhelpText;

	protected View submitButton;
	protected View reqPwd;
	protected ProgressBar submitProgress;
	protected EditText editTextPassword = null;
	protected EditText editTextUsername = null;
	protected String password = null;
	protected String username = null;
	/**
	 * Read from the "isLoginFailed" intent extra in onCreate; false when the extra is absent.
	 */
	protected boolean isLoginFailed;
	protected boolean dontStoreCredentials = false;
	/**
	 * Holds the latest request only; each login or password request replaces it.
	 */
	private AsyncRequestTask asyncRequestTask;
	protected Security security;
	private AlertDialog reqPwdDialog;
	private RelativeLayout reqPasswordView;
	protected ImageView loginlogo;
	protected RelativeLayout loginLayout;
	private TextView  reqPasswordDes;
	private EditText reqPwdText;
	private String deviceUUID;
	/**
	 * True while the last request sent is a password request. submitReqPassword sets it, and
	 * submitData and onDataReceived clear it, so onDataReceived can route the reply.
	 */
	private boolean isInReqPwd;
	/**
	 * Loaded from R.string.ShowReqDialog. Any casing of "true" shows the in-place request dialog;
	 * any other value opens CommonReqPassActivity instead.
	 */
	private String showReqDialog = "true";
	private RelativeLayout loginBoxLayout;
	private boolean showLogo = true;
	private String dirPrivateReqString = "";
	private String backbaudString;
	protected SharedPreferences prefsLoginDetails;
	/**
	 * Result of the checkIfTokenExpired call made in handleIntent.
	 */
	private boolean tokenExpired;
	
	/**
	 * Selects which pair of saved-credential keys onCreate reads; DINING_LOGIN reads none, so
	 * username and password stay null for it.
	 */
	public static enum LoginType
	{
		DISCUSSION_LOGIN,
		DIRECTORY_LOGIN,
		GROUPS_LOGIN,
		DINING_LOGIN,
		COMMON_GROUP_LOGIN,
		CONTACT_LOGIN,
		BULLETINS_LOGIN
	}

	/**
	 * Subclasses supply the type and title read in onCreate, and the reactions onDataReceived
	 * calls after a login reply.
	 */
	abstract protected LoginType getLoginType();
	abstract protected String getLoginTitle();
	abstract protected void loginSuccess();
	abstract protected void loginFailed();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentPane(R.layout.common_login_main);

		setActivityTitle(getLoginTitle());

		tvLoginMesage1 = (TextView) findViewById(R.id.common_login_loginmessage1);
		tvLoginMesage2 = (TextView) findViewById(R.id.common_login_loginmessage2);
		backBaudText=(TextView) findViewById(R.id.common_login_blackbaud_text);
		backBaudTexts=(TextView) findViewById(R.id.common_login_blackbaud_texts);
		helpText=(TextView) findViewById(R.id.common_login_help_text);
		needhelpText=(TextView) findViewById(R.id.common_login_need_help);
		backbaudString=getResources().getString(R.string.backbaudString);
		security = configFeedParser.getParsedData().getSecurity();
		showReqDialog = getResources().getString(R.string.ShowReqDialog);
		dirPrivateReqString=getResources().getString(R.string.directoryprivaterequest);
		showLogo = getResources().getBoolean(R.bool.showLoginLogo);

		isLoginFailed = getIntent().getBooleanExtra("isLoginFailed", false);
		submitButton = findViewById(R.id.tv_common_login_submit);

		// Both gradient stops use the same theme colour, so the shape draws as a flat fill with a
		// 2px white border and rounded corners. One drawable instance is set on both the submit
		// button and backBaudTexts.
		GradientDrawable shape = new GradientDrawable
				(GradientDrawable.Orientation.BL_TR, new int[] {ThemeManager.getCustomColor("hilite_blue"),ThemeManager.getCustomColor("hilite_blue")});
		shape.setStroke(2, 0xffffffff);
		shape.setCornerRadius(7);
		submitButton.setBackground(shape);
		backBaudTexts.setBackground(shape);
		
		submitProgress = (ProgressBar) findViewById(R.id.common_login_progressBar);
		submitButton.setFocusableInTouchMode(false);
		loginBoxLayout = (RelativeLayout) findViewById(R.id.common_login_layout);
		loginLayout	= (RelativeLayout) findViewById(R.id.common_login_mainlayout);
		editTextPassword = (EditText) findViewById(R.id.common_login_password);
		editTextUsername = (EditText) findViewById(R.id.common_login_username);
		editTextUsername.setHint(context.getResources().getString(R.string.loginUser));
		editTextPassword.setHint(context.getResources().getString(R.string.loginPassword));
		loginlogo = (ImageView) findViewById(R.id.common_login_logo);
		loginlogo.setImageDrawable(Utils.getCustomDrawable(context, R.drawable.loginlogo));
		if (ApplicationController.isXXHighResolution) {
			loginlogo.setImageDrawable(Utils.resizeToXXhdpi(context, loginlogo.getDrawable()));
		}
		if(showLogo)
			loginlogo.setVisibility(View.VISIBLE);
		else
			loginlogo.setVisibility(View.GONE);

		// With text in the field, this hides the keyboard and submits but returns false, so
		// default handling still runs. With an empty field it submits only on IME_NULL (the Enter
		// key), and submitData then shows the missing-credentials toast.
		editTextPassword.setOnEditorActionListener((textView1, id, keyEvent) -> {
			if(editTextPassword.getText().length() > 0)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
				submitData();
			}
			else
			{
				if(id == EditorInfo.IME_NULL)
				{
					editTextPassword.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
					submitButton.requestFocus();
					submitData();
					return true;
				}
			}
			return false;
		});
		// Enter on the username field moves focus to the password field instead of submitting.
		editTextUsername.setOnEditorActionListener((textView, id, keyEvent) -> {
			if(id == EditorInfo.IME_NULL)
			{
				editTextUsername.clearFocus();
				editTextPassword.requestFocus();
				return true;
			}
			return false;
		});

		submitButton.setOnClickListener(v -> {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
			submitData();
		});

		getWindow().setSoftInputMode
			(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(this);
		deviceUUID = uuidFactory.getDeviceUuid();

		// A key that is absent yields the string "Null", so after this switch username and
		// password are non-null for every type except DINING_LOGIN.
		prefsLoginDetails = getSharedPreferences("", Context.MODE_PRIVATE);
		// Retrieve username and password stored for this login type
		switch (getLoginType()) {
			case DISCUSSION_LOGIN:
				username = prefsLoginDetails.getString("discussion_username", "Null");
				password = prefsLoginDetails.getString("discussion_password", "Null");
				break;
			case DIRECTORY_LOGIN:
				username = prefsLoginDetails.getString("directory_username", "Null");
				password = prefsLoginDetails.getString("directory_password", "Null");
				break;
			case GROUPS_LOGIN:
				username = prefsLoginDetails.getString("groups_username", "Null");
				password = prefsLoginDetails.getString("groups_password", "Null");
				break;
			case DINING_LOGIN:
				break;
			case COMMON_GROUP_LOGIN:
				username = prefsLoginDetails.getString("common_group_username", "Null");
				password = prefsLoginDetails.getString("common_group_password", "Null");
				break;
			case CONTACT_LOGIN:
				username = prefsLoginDetails.getString("contact_username", "Null");
				password = prefsLoginDetails.getString("contact_password", "Null");
				break;
			case BULLETINS_LOGIN:
				username = prefsLoginDetails.getString("bulletins_username", "Null");
				password = prefsLoginDetails.getString("bulletins_password", "Null");
				break;
		}
		reqPwd = (View)findViewById(R.id.common_login_requestpassword);
		// Inflated once and reused by the request-password dialog, which createReqPwdDialog also
		// builds only once.
		reqPasswordView= (RelativeLayout) context.getLayoutInflater().inflate(R.layout.common_login_reqpassword, null);
		reqPasswordDes = (TextView) reqPasswordView.findViewById(R.id.common_login_request_title);
		reqPwdText = (EditText) reqPasswordView.findViewById(R.id.common_login_req_password);
		reqPwdText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
			{
				// Hides the invalid-email error as soon as the user edits the address again.
				reqPasswordView.findViewById(R.id.common_login_email_error).setVisibility(View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

			@Override
			public void afterTextChanged(Editable editable) {}
		});
		
		// Group mode with a group submit link hides the username field; submitData skips the
		// username check in group mode, so a password alone is enough.
		if(security != null && security.getGroupSubmitLink()!=null &&
				(ActivityPicker.isGroup()))
		{	
			editTextUsername.setVisibility(View.GONE);
			tvLoginMesage1.setVisibility(View.VISIBLE);
			tvLoginMesage1.setMovementMethod(LinkMovementMethod.getInstance());
			tvLoginMesage1.setText(context.getResources().getString(R.string.login_u360social));
			tvLoginMesage2.setVisibility(View.GONE);
		}
		if(security != null)
		{
			if(ActivityPicker.isPrivate())
			{
				tvLoginMesage1.setVisibility(View.VISIBLE);
				tvLoginMesage1.setMovementMethod(LinkMovementMethod.getInstance());
				tvLoginMesage1.setText(Html.fromHtml(context.getResources().getString(R.string.login_u360social)));
				tvLoginMesage2.setVisibility(View.GONE);
				// A non-empty backbaudString with the flag false uses the two-view layout with a
				// separate clickable backBaudTexts. Otherwise backBaudText alone becomes the
				// clickable line.
				boolean backbaudisLink = getResources().getBoolean(R.bool.backbaudtype);
				if(!TextUtils.isEmpty(backbaudString) && !backbaudisLink){
					backBaudText.setVisibility(View.VISIBLE);
					backBaudTexts.setVisibility(View.VISIBLE);
					backBaudText.setText("Having trouble logging in or using your BlackBaud ID?");
					backBaudTexts.setText("BlackBaud ID");
					backBaudTexts.setOnClickListener(backbaudListener);
				}else{
					backBaudText.setVisibility(View.VISIBLE);
					SpannableString content = new SpannableString("Having trouble logging in or using your BlackBaud ID?");
					// The span end 53 equals the length of the literal above, so underline and
					// bold cover the whole sentence.
					content.setSpan(new UnderlineSpan(), 0, 53, 0);
					content.setSpan(new StyleSpan(Typeface.BOLD), 0, 53, 0);
					backBaudText.setMovementMethod(LinkMovementMethod.getInstance());
					backBaudText.setText(content);
					backBaudText.setClickable(true);
					backBaudText.setOnClickListener(backbaudListener);
                }
				// In private mode, "Need Help?" opens the private help link through
				// websiteListener.
				helpText.setVisibility(View.VISIBLE);
				helpText.setText("Need Help?");
				helpText.setOnClickListener(websiteListener);
				
			}else
				if(ActivityPicker.isIsPrivateBlackBoard()){
					if( getIntent() != null ){
						handleIntent(getIntent());
					}
				}
			
		}
		// Runs after the blocks above, so when protected mode also holds, its texts replace any
		// set earlier on tvLoginMesage1.
		if(security != null && security.getProtectedReqLink()!=null && ActivityPicker.isProtected())
		{
			tvLoginMesage1.setMovementMethod(LinkMovementMethod.getInstance());
			tvLoginMesage1.setText(Html.fromHtml(context.getResources().getString(R.string.login_u360social)));
			tvLoginMesage2.setMovementMethod(LinkMovementMethod.getInstance());
			tvLoginMesage2.setText(Html.fromHtml(context.getResources().getString(R.string.login_u360social1)));
			reqPwd.setVisibility(View.GONE);
			helpText.setVisibility(View.VISIBLE);
			needhelpText.setVisibility(View.VISIBLE);
			helpText.setText("Get Access");
			needhelpText.setText("Need Help?");
			// "Get Access" either shows the cached request dialog or opens CommonReqPassActivity
			// with the Security object, depending on showReqDialog.
			helpText.setOnClickListener(view -> {
				if(showReqDialog.equalsIgnoreCase("true")){
					if(reqPwdDialog == null ){
						reqPwdDialog = createReqPwdDialog(security);
					}
					reqPwdDialog.show();
					// The button is only available after show(). Its listener is replaced here so
					// an invalid email keeps the dialog open, where the builder's own button
					// handling would dismiss it.
					Button b = reqPwdDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(reqPwdSubmitListener);
				}else{
					Intent intent = new Intent(BaseLoginActivity.this, CommonReqPassActivity.class);
					intent.putExtra("Security",security);
					startActivity(intent);
				}
			});

			// Opens an email chooser addressed to the support address, with the body prefilled
			// with the device name and OS release. The type message/rfc822 limits the choice to
			// apps that handle email.
			needhelpText.setOnClickListener(view -> {
				String supportEmail = getResources().getString(R.string.support_email_address);
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
				String deviceInformation ="Device: "+DeviceUtils.getDeviceName();
				String osVersion = "OS Version: " + Build.VERSION.RELEASE;
				emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + deviceInformation + "\n" + osVersion + "\n");
				emailIntent.setType("message/rfc822");
				emailIntent = Intent.createChooser(emailIntent, getResources().getString(R.string.email));
				startActivity(emailIntent);
			});
		}
		setFocusFlowRightToBB(submitButton, R.id.tv_common_login_submit);
	}

	/**
	 * Decides whether to show the help link that leads into goToLogin. checkIfTokenExpired is
	 * called first and may start a token refresh as a side effect.
	 */
	private void handleIntent(Intent intent) {
        if( intent != null){
            tokenExpired = checkIfTokenExpired();
            // Counts as logged in unless a previous check stored the "expired" flag in mPrefs.
            boolean loggedin = !mPrefs.getBoolean("expired", false);
            final SharedPreferences.Editor editor = prefsLoginDetails.edit();
            // The link is shown when the expired flag is set or the token check reports expiry;
            // when both say valid, nothing changes on screen.
            if (!(loggedin && !tokenExpired)) {

                backBaudText.setVisibility(View.VISIBLE);
				SpannableString content = new SpannableString("Having trouble logging in or using your BlackBaud ID?");
				content.setSpan(new UnderlineSpan(), 0, 53, 0);
				content.setSpan(new StyleSpan(Typeface.BOLD), 0, 53, 0);
				backBaudText.setMovementMethod(LinkMovementMethod.getInstance());
				backBaudText.setText(content);
				backBaudText.setClickable(true);

				backBaudText.setOnClickListener(v -> {
					// The stored feature name is cleared first; goToLogin then stores the one
					// parsed from the intent, or "" if none is found.
					editor.putString("featureName",null);
					goToLogin(intent);
				});

            }
            editor.apply();
        }
    }

	/**
	 * Stores the feature name from the launching intent, opens LoginSkyApi and finishes this
	 * screen. commit writes the value before startActivity runs.
	 */
	private void goToLogin(Intent intent) {
		final Intent loginIntent = new Intent(this, LoginSkyApi.class);
		if(intent != null){
			String featureName = parseNameFromIntent(intent);
			final SharedPreferences.Editor editor = prefsLoginDetails.edit();
			editor.putString("featureName",featureName);
			editor.commit();
		}
		startActivity(loginIntent);
		finish();
	}

	private String parseNameFromIntent(Intent intent)
	{
        Uri uri = intent.getData();
        
        if(uri != null){

        	String [] splitUri = uri.toString().split("\\?");
        	String param = null;
        	if(splitUri.length>1){
        		param = splitUri[1].replace("%20", " ");
        	}
        	if(param == null){
        		return "";
        	}
            try {
				JSONObject jsonParams = new JSONObject(paramJson(param));
				return jsonParams.getString("featureName");
			} catch (JSONException e) {
				return "";
			}
        }
      
		return "";
    }

	/**
	 * Turns a query string into JSON text with string values by swapping "=" and "&" for JSON
	 * separators. Example: "a=1&b=2" becomes {"a":"1","b":"2"}. Values are not escaped.
	 */
	public static String paramJson(final String param) {
        final StringBuilder jsonParams = new StringBuilder();
        jsonParams.append("{\"");
        jsonParams.append(param.replaceAll("=", "\":\"").replaceAll("&","\",\""));
        jsonParams.append("\"}");
        return jsonParams.toString();
    }	  

	/**
	 * Returns true when no "expires" time is stored, or when both the access and refresh times
	 * have passed; in the second case it also saves "expired"=true. If only the access time has
	 * passed, it starts a refresh with the stored refresh token and returns false. It also returns
	 * false when the access time has not passed or a stored time fails to parse.
	 */
	protected Boolean checkIfTokenExpired()
    {
        String expires = mPrefs.getString("expires",null);
        if(expires != null){
            SimpleDateFormat sdf3 = new SimpleDateFormat("yy:MM:dd HH:mm", Locale.US);
            try{
                // Formatting and re-parsing the current time drops seconds, so it compares with
                // the stored "yy:MM:dd HH:mm" values at minute precision. For example, 10:15:40
                // becomes 10:15 and is not after a stored 10:15.
                Date today = sdf3.parse(sdf3.format(new Date()));
                Date lastrefresh = sdf3.parse(expires);
                if(today != null) {
                    if (lastrefresh == null || today.after(lastrefresh)) {
                        String refreshTokenExpired = mPrefs.getString("refreshTokenExpires", null);
                        Date tokenDate = sdf3.parse(refreshTokenExpired);

                        if(tokenDate != null && today.after(tokenDate)){
							final SharedPreferences.Editor editor = mPrefs.edit();
							editor.putBoolean("expired", true);
							editor.apply();
                            return true;
                        }
						// Access token expired but refresh token still valid: request a new token
						final ExchangeCode exchangeCode = new ExchangeCode(getApplicationContext() , null ,  mPrefs.getString("refresh_token",null),
								"refresh_token",null);
                        new AsyncExchangeCodeForToken().execute(exchangeCode);
                    } else
                    	return false;
                }
            }catch (ParseException e) {
                return false;
            }
            return false;
        }
        // No stored expiry is treated as expired, which makes handleIntent show the login link.
        return true;
    }
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Builds the request dialog around the shared reqPasswordView and fills its description from
	 * getProtectedReqStr. It must only be built once, because that view can have one parent only.
	 */
	AlertDialog createReqPwdDialog(Security security)
	{
		AlertDialog.Builder builder;
		final AlertDialog alertDialog;

		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("Request Password");
		reqPasswordDes.setText(security.getProtectedReqStr());
		builder.setView(reqPasswordView);
		// Left empty on purpose: the real submit handler is attached to the button after show().
		builder.setPositiveButton("Submit", (dialog, id) -> {

		}).setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());
		alertDialog = builder.create();
        return alertDialog;
	}
	/**
	 * Validates the trimmed address with Patterns.EMAIL_ADDRESS. A match sends the request and
	 * closes the dialog; a failure shows the inline error and leaves the dialog open.
	 */
	private final View.OnClickListener reqPwdSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(reqPwdText.getWindowToken(), 0);
			String email = reqPwdText.getText().toString().trim();
			if(Patterns.EMAIL_ADDRESS.matcher(email).matches())
			{
				submitReqPassword(email);
				reqPwdDialog.dismiss();
			}
			else
				reqPasswordView.findViewById(R.id.common_login_email_error).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Posts only the fields named in getProtectedReqParams ("email" and "i") to the protected
	 * request link, using request id 200. isInReqPwd is set before sending, so the reply goes to
	 * the password branch of onDataReceived.
	 */
	void submitReqPassword(String email)
	{
		ArrayList<NameValuePair> submitData = null;
		byte[] postData;
		isInReqPwd = true;
		submitData = new ArrayList<>();
		if(security.getProtectedReqParams().contains("email"))
			submitData.add(new BasicNameValuePair("email", email));
		if(security.getProtectedReqParams().contains("i"))
			submitData.add(new BasicNameValuePair("i", getResources().getString(R.string.instanceName)));
		postData = Utils.encodePostBody(submitData).getBytes();
		asyncRequestTask = new AsyncRequestTask(this, 200, security.getProtectedReqLink(), postData, this);
		asyncRequestTask.execute();
	}

	/**
	 * Opens the private help link in URLWebView, or dirPrivateReqString when the config has none.
	 */
	protected View.OnClickListener websiteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(BaseLoginActivity.this, URLWebView.class);
			
			if(security.getPrivateHelpLink() !=null)
				intent.putExtra("Link",security.getPrivateHelpLink() );
			else
				intent.putExtra("Link",dirPrivateReqString);
			intent.putExtra("Title", getResources().getString(R.string.login_help));
			BaseLoginActivity.this.startActivityForResult(intent, 0);
		}
	};
	/**
	 * Opens backbaudString in URLWebView under the R.string.backbaudHeader title.
	 */
	protected View.OnClickListener backbaudListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
				Intent intent = new Intent(BaseLoginActivity.this, URLWebView.class);
					intent.putExtra("Link",backbaudString);
					intent.putExtra("Title", getResources().getString(R.string.backbaudHeader));
				BaseLoginActivity.this.startActivityForResult(intent, 0);

		}
	};
	/**
	 * Reads and trims both fields, checks them, then posts a form whose fields and target come
	 * from the config for the active mode. The request uses id 1 and clears isInReqPwd so the
	 * reply is handled as a login.
	 */
	protected void submitData()
	{
		ArrayList<NameValuePair> submitData = null;
		byte[] postData;

		username = editTextUsername.getText().toString().trim();
		password = editTextPassword.getText().toString().trim();

		// Blocks submission when the password is empty, or when the username is empty outside
		// group mode. The form stays visible in that case.
		if((!ActivityPicker.isGroup()&& username.length() == 0) | password.length() == 0)
		{
			Toast.makeText(context, "Please Enter Credentials", Toast.LENGTH_SHORT).show();
			return;
		}
		submitProgress.setVisibility(View.VISIBLE);
		submitButton.setVisibility(View.INVISIBLE);
		submitData = new ArrayList<>();
		List<String> submitParams = new ArrayList<>();
		String submitLink=null;
		// The first mode with a non-empty param list and a link wins, checked in order protected,
		// private, group. If none matches, submitParams stays empty and submitLink null.
		if(ActivityPicker.isProtected() && !security.getProtectedSubParams().isEmpty()&& security.getProtectedSubmitLink() != null
				&& security.getProtectedSubmitLink().length() > 0  ){
			
			submitParams =security.getProtectedSubParams();
			submitLink = security.getProtectedSubmitLink();
		}else
			if(ActivityPicker.isPrivate() && !security.getPrivateParams().isEmpty() && security.getPrivateLink() != null
					&& security.getPrivateLink().length() > 0   ){
				submitParams =security.getPrivateParams();
				submitLink = security.getPrivateLink();
				}
			else
				if(ActivityPicker.isGroup() && !security.getGroupsubmitParams().isEmpty() && !TextUtils.isEmpty(security.getGroupSubmitLink())
						)
				{
					submitParams =security.getGroupsubmitParams();
					submitLink = security.getGroupSubmitLink();
					}
		// The username goes under each of the names "username", "uname" and "email" that the
		// config lists, and the password under "pass" and "password". The device UUID goes under
		// "ClientId" and "clientguid". For example, the list [email, pass, i] sends email, pass
		// and the instance name.
		if(!submitParams.isEmpty()){
			
			if(submitParams.contains("username"))
				submitData.add(new BasicNameValuePair("username", username));
			if(submitParams.contains("uname"))
				submitData.add(new BasicNameValuePair("uname", username));
			if(submitParams.contains("email"))
				submitData.add(new BasicNameValuePair("email", username));
			if(submitParams.contains("pass"))
				submitData.add(new BasicNameValuePair("pass", password));
			if(submitParams.contains("password"))
				submitData.add(new BasicNameValuePair("password", password));
			if(submitParams.contains("i"))
				submitData.add(new BasicNameValuePair("i", getResources().getString(R.string.instanceName)));
			if(submitParams.contains("ClientId"))
				submitData.add(new BasicNameValuePair("ClientId", deviceUUID));
			if(submitParams.contains("clientguid"))
				submitData.add(new BasicNameValuePair("clientguid", deviceUUID));
		}else{
			submitData.add(new BasicNameValuePair("username", editTextUsername.getText().toString().trim()));
			submitData.add(new BasicNameValuePair("password", editTextPassword.getText().toString().trim()));
			submitData.add(new BasicNameValuePair("ClientId", deviceUUID));
		}
			
		postData = Utils.encodePostBody(submitData).getBytes();
		// Defaults to the directoryLogin feed URL; a non-empty submitLink from the config replaces
		// it.
		String authUrl = Utils.buildFeedUrl(this, R.string.directoryLogin);
		 isInReqPwd = false;
		 if(submitLink != null && submitLink.length()>0)
				 authUrl=submitLink;
		 asyncRequestTask = new AsyncRequestTask(this, 1, authUrl, postData, this);
		 asyncRequestTask.execute();

	}

	/**
	 * Restores the submit button and hides the spinner so the user can retry.
	 */
	@Override
	public void onDataReceiveError(int status, int errId, String errString)
	{
			Toast.makeText(context, "Unable to login, Please try again!", Toast.LENGTH_SHORT).show();
			submitButton.setVisibility(View.VISIBLE);
			submitProgress.setVisibility(View.INVISIBLE);

	}
	@Override
	public void onDataReceived(int status, String htmlData)
	{
		// A password-request reply counts as success only on status 200. In both cases the flag is
		// cleared so the next reply is treated as a login.
		if(isInReqPwd)
		{
			if(status == 200)
			{
				reqPwdDialog.cancel();
				Toast.makeText(context, security.getProtectedResponseStr(), Toast.LENGTH_SHORT).show();
				isInReqPwd = false;
			}
			else
			{
				Toast.makeText(context, "Unable to RequestPassword, Please try again!", Toast.LENGTH_SHORT).show();
				isInReqPwd = false;
			}
		}
		else
		if(htmlData.trim().equals("1"))
		{
			submitProgress.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), "Login Success.", Toast.LENGTH_SHORT).show();
				loginSuccess();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Login Failed, Please try again!", Toast.LENGTH_SHORT).show();
			submitProgress.setVisibility(View.INVISIBLE);
			loginFailed();
		}
	}
	
}
